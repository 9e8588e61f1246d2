/*
 * Receives the result of loading a room for RoomSettingsFragment. On failure it only shows a short
 * toast. On success it stores the room on self and refreshes the fragment. For group rooms only,
 * it also wires the room-info row to a click listener that reaches back through this callback for
 * both fragment and self.
 */
package com.solveria.typhoid.fragment;

import com.androidquery.AQuery;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Room;

class RoomSettingsFragmentRoomCallback
    implements AppState.GetRoomCallback
{

    RoomSettingsFragmentRoomCallback(RoomSettingsFragment fragment, RoomSettingsFragment self, AQuery aq)
    {
        this.fragment = fragment;
        this.self = self;
        this.aq = aq;
    }

    @Override
    public void callback(Status status, Room room)
    {
        if(!status.ok())
        {
            Util.shortToast("Failed to load room; please try again later.");
        } else
        {
            self.mRoom = room;
            fragment.updateRoom();
            if(room.isGroupRoom())
                aq.id(R.id.roomInfoLayout).clicked(new RoomSettingsFragmentRoomInfoClickListener(this));
        }
    }

    final RoomSettingsFragment fragment;
    final AQuery aq;
    final RoomSettingsFragment self;

}
