package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Opens this room's pending join requests by id.
 */
class RoomFragment$5 implements android.view.View.OnClickListener {

    final RoomFragment fragment;

    RoomFragment$5(RoomFragment roomfragment) {
        fragment = roomfragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mNavigationInteractionListener.showRoomJoinRequests(fragment.mRoomId);
    }

}
