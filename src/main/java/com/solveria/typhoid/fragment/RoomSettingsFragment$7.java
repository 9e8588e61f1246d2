package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Instagram share button handler; delegates to onShareRoomToInstagram.
 */
class RoomSettingsFragment$7 implements android.view.View.OnClickListener {

    final RoomSettingsFragment fragment;

    RoomSettingsFragment$7(RoomSettingsFragment roomsettingsfragment) {
        fragment = roomsettingsfragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onShareRoomToInstagram();
    }

}
