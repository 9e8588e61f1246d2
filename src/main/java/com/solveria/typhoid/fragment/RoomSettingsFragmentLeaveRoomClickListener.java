/*
 * Forwards a click on the leave button to the fragment's onLeaveRoomButtonClicked, which asks
 * first for group rooms.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Leave room button handler; delegates to onLeaveRoomButtonClicked.
 */
class RoomSettingsFragmentLeaveRoomClickListener implements android.view.View.OnClickListener {

    final RoomSettingsFragment fragment;

    RoomSettingsFragmentLeaveRoomClickListener(RoomSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onLeaveRoomButtonClicked();
    }

}
