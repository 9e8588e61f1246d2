/*
 * Shows the member list for the RoomSettingsFragment's room when the members entry is tapped,
 * handing the fragment's stored room id to its navigation listener.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

class RoomSettingsFragmentMembersClickListener implements android.view.View.OnClickListener {

    final RoomSettingsFragment fragment;

    RoomSettingsFragmentMembersClickListener(RoomSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mNavigationInteractionListener.showRoomMembers(fragment.mRoomId);
    }

}
