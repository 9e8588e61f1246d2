package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Send button handler; the Enter key path in RoomFragment$8 calls the same method.
 */
class RoomFragment$10 implements android.view.View.OnClickListener {

    final RoomFragment fragment;

    RoomFragment$10(RoomFragment roomfragment) {
        fragment = roomfragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onSendClick();
    }

}
