/*
 * Click handler that reads the fragment's navigation listener and room id when clicked, not when
 * built, so it always uses whichever room the fragment holds at that moment.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Opens this room's pending join requests by id.
 */
class RoomFragmentJoinRequestsClickListener implements android.view.View.OnClickListener {

    final RoomFragment fragment;

    RoomFragmentJoinRequestsClickListener(RoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mNavigationInteractionListener.showRoomJoinRequests(fragment.mRoomId);
    }

}
