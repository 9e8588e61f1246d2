/*
 * Forwards a click on the contact card's add-friend button to the fragment's
 * onAddFriendButtonClicked.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

class ContactCardFragmentAddFriendClickListener implements View.OnClickListener {
    final ContactCardFragment fragment;
    
    ContactCardFragmentAddFriendClickListener(ContactCardFragment p) {
        fragment = p;
    }

    @Override
    public void onClick(View v) {
        fragment.onAddFriendButtonClicked();
    }
}
