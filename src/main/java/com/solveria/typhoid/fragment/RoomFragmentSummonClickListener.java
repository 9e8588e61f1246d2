/*
 * Any change to summoning belongs in RoomFragment.onSummonAllClick; this listener only holds the
 * fragment and forwards each click, ignoring the clicked view.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Summon-all button handler; delegates to onSummonAllClick.
 */
class RoomFragmentSummonClickListener implements android.view.View.OnClickListener {

    final RoomFragment fragment;

    RoomFragmentSummonClickListener(RoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onSummonAllClick();
    }

}
