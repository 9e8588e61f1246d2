/*
 * Toggles the RoomFragment's sticker tray on each tap of the sticker button, and records a
 * tray_displayed analytics event only when the tap is about to open the tray.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

import com.solveria.typhoid.Analytics;

class RoomFragmentStickerClickListener implements android.view.View.OnClickListener {

    @Override
    public void onClick(View view) {
        if(!fragment.mStickerTrayShowing)
            Analytics.track("tray_displayed", "type", "sticker");
        fragment.setStickerTrayShowing(!fragment.mStickerTrayShowing);
    }

    final RoomFragment fragment;

    RoomFragmentStickerClickListener(RoomFragment fragment) {
        this.fragment = fragment;
    }
}
