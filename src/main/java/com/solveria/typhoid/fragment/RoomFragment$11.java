package com.solveria.typhoid.fragment;

import android.view.View;

import com.solveria.typhoid.OKLog;

/**
 * Add-media button handler; logs the click, then opens the media chooser.
 */
class RoomFragment$11 implements View.OnClickListener {

    final RoomFragment fragment;

    RoomFragment$11(RoomFragment roomfragment) {
        fragment = roomfragment;
    }

    @Override
    public void onClick(View view) {
        OKLog.i("okh_RoomFragment", "Clicked on add media button");
        fragment.showMediaChooser();
    }

}
