package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Notifications button handler; delegates to onNotificationsButtonClicked.
 */
class RoomSettingsFragment$2 implements android.view.View.OnClickListener {

    final RoomSettingsFragment fragment;

    RoomSettingsFragment$2(RoomSettingsFragment roomsettingsfragment) {
        fragment = roomsettingsfragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onNotificationsButtonClicked();
    }

}
