/*
 * Forwards a click on the share-link row to the fragment's onShareRoomLinkClicked, which opens a
 * text share chooser.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Share room link handler; delegates to onShareRoomLinkClicked.
 */
class RoomSettingsFragmentShareLinkClickListener implements android.view.View.OnClickListener {

    final RoomSettingsFragment fragment;

    RoomSettingsFragmentShareLinkClickListener(RoomSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onShareRoomLinkClicked();
    }

}
