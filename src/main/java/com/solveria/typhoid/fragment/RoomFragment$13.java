package com.solveria.typhoid.fragment;

import android.view.View;

import com.solveria.typhoid.Analytics;

class RoomFragment$13 implements android.view.View.OnClickListener {

    @Override
    public void onClick(View view) {
        // The flag is read before the toggle, so only opening the tray is tracked.
        if(!fragment.mStickerTrayShowing)
            Analytics.track("tray_displayed", "type", "sticker");
        fragment.setStickerTrayShowing(!fragment.mStickerTrayShowing);
    }

    final RoomFragment fragment;

    RoomFragment$13(RoomFragment roomfragment) {
        fragment = roomfragment;
    }
}
