package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Tweet room button handler; delegates to onTweetRoomClicked.
 */
class RoomSettingsFragment$6 implements android.view.View.OnClickListener {

    final RoomSettingsFragment fragment;

    RoomSettingsFragment$6(RoomSettingsFragment roomsettingsfragment) {
        fragment = roomsettingsfragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onTweetRoomClicked();
    }

}
