/*
 * Forwards a click on the notifications row to the fragment's onNotificationsButtonClicked, which
 * opens the mute choices dialog.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Notifications button handler; delegates to onNotificationsButtonClicked.
 */
class RoomSettingsFragmentNotificationsClickListener implements android.view.View.OnClickListener {

    final RoomSettingsFragment fragment;

    RoomSettingsFragmentNotificationsClickListener(RoomSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onNotificationsButtonClicked();
    }

}
