/*
 * Forwards a click on the tweet button to the fragment's onTweetRoomClicked, which shares the room
 * message through the Twitter app.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Tweet room button handler; delegates to onTweetRoomClicked.
 */
class RoomSettingsFragmentTweetClickListener implements android.view.View.OnClickListener {

    final RoomSettingsFragment fragment;

    RoomSettingsFragmentTweetClickListener(RoomSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onTweetRoomClicked();
    }

}
