/*
 * Reacts to a tap on the room's add-media button by writing an info log entry and then asking the
 * RoomFragment to show its media chooser.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

import com.solveria.typhoid.OKLog;

class RoomFragmentAddContentClickListener implements View.OnClickListener {

    final RoomFragment fragment;

    RoomFragmentAddContentClickListener(RoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        OKLog.i("okh_RoomFragment", "Clicked on add media button");
        fragment.showMediaChooser();
    }

}
