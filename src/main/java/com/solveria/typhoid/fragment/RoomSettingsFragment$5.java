package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Share room link handler; delegates to onShareRoomLinkClicked.
 */
class RoomSettingsFragment$5 implements android.view.View.OnClickListener {

    final RoomSettingsFragment fragment;

    RoomSettingsFragment$5(RoomSettingsFragment roomsettingsfragment) {
        fragment = roomsettingsfragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onShareRoomLinkClicked();
    }

}
