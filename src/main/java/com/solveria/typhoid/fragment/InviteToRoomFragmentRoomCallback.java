/*
 * Receives the room fetched for the invite screen and hands it to the fragment.
 */
package com.solveria.typhoid.fragment;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.RoomMemberContextMenu;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.model.Room;

class InviteToRoomFragmentRoomCallback implements
        AppState.GetRoomCallback {
    final InviteToRoomFragment fragment;
    
    InviteToRoomFragmentRoomCallback(InviteToRoomFragment p) {
        fragment = p;
    }

    public void callback(Status r, Room room) {
        OKLog.i(InviteToRoomFragment.TAG, "Fetched room async for room " + fragment.mRoomId + " status " + r);
        // The room is stored whatever the status. The context menu is rebuilt for it before
        // onRoomUpdated runs, so that call sees both.
        fragment.mRoom = room;
        fragment.mRoomMemberContextMenu = new RoomMemberContextMenu(fragment.mRoom, fragment);
        fragment.onRoomUpdated();
    }
}
