/*
 * Title click handler; it reads mRoomId when clicked, not when built, and does the same as
 * RoomFragmentMemberCountClickListener.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Opens this room's member list by id.
 */
class RoomFragmentTitleClickListener implements View.OnClickListener {

    final RoomFragment fragment;

    RoomFragmentTitleClickListener(RoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mNavigationInteractionListener.showRoomMembers(fragment.mRoomId);
    }

}
