/*
 * Handles the reply to a broadcast-room join started from the contact card. It updates the card's
 * button, enters the room, or shows an error.
 */
package com.solveria.typhoid.fragment;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Room;

class BroadcastRoomJoinCallback implements
        Rpc.Callback<Pickleback.JoinRoomResponse> {
    final BroadcastRoomClickListener listener;
    
    BroadcastRoomJoinCallback(BroadcastRoomClickListener p) {
        listener = p;
    }

    @Override
    public void done(Status status, Pickleback.JoinRoomResponse rsp) {
        // This is checked before hasRoom, so a reply needing admin approval disables the button
        // and does not enter the room.
        if (status.ok() && rsp.getIsAdminOnlyApproval()) {
            listener.fragment.mPublicRoomButton.setText(R.string.admin_only_request_sent);
            listener.fragment.mPublicRoomButton.setEnabled(false);
        } else if (status.ok() && rsp.hasRoom()) {
            // The room is inserted and filled from the reply before enterRoom, so AppState holds
            // it when the room opens.
            Room r = AppState.INSTANCE.getOrInsertRoom(rsp.getRoom().getId());
            r.updateData(rsp.getRoom(), true);
            listener.fragment.enterRoom(r, 0);
        } else {
            // Reached on a failed status, and also on an ok reply that has neither approval nor a
            // room.
            Util.shortToast(listener.activity.getString(R.string.error_joining_room));
            Util.logException(new Throwable(listener.activity.getString(R.string.crashlytics_error_joining_room)));
        }
    }
}
