package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Send button handler; the Enter key path in RoomFragmentEnterKeyListener calls the same method.
 */
class RoomFragmentSendClickListener implements android.view.View.OnClickListener {

    final RoomFragment fragment;

    RoomFragmentSendClickListener(RoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onSendClick();
    }

}
