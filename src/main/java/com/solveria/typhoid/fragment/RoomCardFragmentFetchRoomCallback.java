/*
 * Handles the reply to a room fetch started for a RoomCardFragment. A failed status shows a short
 * toast and leaves the card unchanged. On success, if the reply matches the card's current room
 * id, a fresh Room is built from the response, stored in the fragment and the fragment redraws its
 * room info.
 */
package com.solveria.typhoid.fragment;

import android.widget.Toast;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.model.Room;

class RoomCardFragmentFetchRoomCallback implements Rpc.Callback<Pickleback.GetFetchRoomResponse> {

    final RoomCardFragment fragment;

    RoomCardFragmentFetchRoomCallback(RoomCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void done(Status status, Pickleback.GetFetchRoomResponse response) {
        if(!status.ok()) {
            Toast.makeText(AppState.INSTANCE.context, "There was a problem fetching the room. Please try again later.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Ignore responses for a room this card no longer shows
        if(fragment.mRoom.getId().equals(response.getRoom().getId())) {
            // A new Room object replaces the fragment's old one instead of the old one being
            // updated in place.
            Room room = Room.newRoom(response.getRoom().getId());
            room.updateData(response.getRoom(), false);
            fragment.mRoom = room;
            fragment.updateRoomInfo();
        }
    }

}
