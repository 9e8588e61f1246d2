package com.solveria.typhoid.fragment;

import android.view.View;

/**
 * Opens the member list for the card's current room.
 */
class RoomCardFragmentMemberCountClickListener implements View.OnClickListener {

    final RoomCardFragment fragment;

    RoomCardFragmentMemberCountClickListener(RoomCardFragment roomcardfragment) {
        fragment = roomcardfragment;
    }

    @Override
    public void onClick(View view) {
        // Clicks before a room is set do nothing.
        if(fragment.mRoom != null)
            fragment.mNavigationInteractionListener.showRoomMembers(fragment.mRoom.getId());
    }

}
