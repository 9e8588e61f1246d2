package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Opens the member list for the room id held by the settings fragment.
 */
class RoomSettingsFragment$4 implements android.view.View.OnClickListener {

    final RoomSettingsFragment fragment;

    RoomSettingsFragment$4(RoomSettingsFragment roomsettingsfragment) {
        fragment = roomsettingsfragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mNavigationInteractionListener.showRoomMembers(fragment.mRoomId);
    }

}
