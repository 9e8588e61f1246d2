/*
 * Hides the RoomFragment's sticker tray whenever the watched view gains focus; losing focus leaves
 * the tray as it is.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

class RoomFragmentMessageFocusListener implements android.view.View.OnFocusChangeListener {

    final RoomFragment fragment;

    RoomFragmentMessageFocusListener(RoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if(hasFocus)
            fragment.setStickerTrayShowing(false);
    }

}
