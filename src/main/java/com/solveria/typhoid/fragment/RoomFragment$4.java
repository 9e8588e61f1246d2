package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Summon-all button handler; delegates to onSummonAllClick.
 */
class RoomFragment$4 implements android.view.View.OnClickListener {

    final RoomFragment fragment;

    RoomFragment$4(RoomFragment roomfragment) {
        fragment = roomfragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onSummonAllClick();
    }

}
