/*
 * Forwards a click on the Instagram button to the fragment's onShareRoomToInstagram, which saves
 * the room image and shares it.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Instagram share button handler; delegates to onShareRoomToInstagram.
 */
class RoomSettingsFragmentInstagramClickListener implements android.view.View.OnClickListener {

    final RoomSettingsFragment fragment;

    RoomSettingsFragmentInstagramClickListener(RoomSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onShareRoomToInstagram();
    }

}
