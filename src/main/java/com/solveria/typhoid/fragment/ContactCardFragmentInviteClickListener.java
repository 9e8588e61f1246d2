/*
 * Starts inviting the shown contact to rooms, passing its user id and display name to the
 * navigation listener.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Util;

class ContactCardFragmentInviteClickListener implements View.OnClickListener {
    final ContactCardFragment fragment;
    
    ContactCardFragmentInviteClickListener(ContactCardFragment p) {
        fragment = p;
    }

    @Override
    public void onClick(View v) {
        // Without a contact there is nothing to pass, so the click is only logged and reported.
        if (fragment.mContact == null) {
            OKLog.w(ContactCardFragment.TAG, "Invite to room clicked when contact is null");
            Util.logException(new Throwable("Cannot invite contact to rooms"));
        } else {
            fragment.mNavigationInteractionListener.invitePersonToRooms(fragment.mContact.getUserId(), fragment.mContact.getDisplayName());
        }
    }
}
