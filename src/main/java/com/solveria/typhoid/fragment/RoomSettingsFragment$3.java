package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Leave room button handler; delegates to onLeaveRoomButtonClicked.
 */
class RoomSettingsFragment$3 implements android.view.View.OnClickListener {

    final RoomSettingsFragment fragment;

    RoomSettingsFragment$3(RoomSettingsFragment roomsettingsfragment) {
        fragment = roomsettingsfragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onLeaveRoomButtonClicked();
    }

}
