/*
 * Opens the member list for the room a RoomCardFragment currently shows when the member count is
 * tapped; taps before a room is set do nothing.
 */
package com.solveria.typhoid.fragment;

import android.view.View;

class RoomCardFragmentMemberCountClickListener implements View.OnClickListener {

    final RoomCardFragment fragment;

    RoomCardFragmentMemberCountClickListener(RoomCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if(fragment.mRoom != null)
            fragment.mNavigationInteractionListener.showRoomMembers(fragment.mRoom.getId());
    }

}
