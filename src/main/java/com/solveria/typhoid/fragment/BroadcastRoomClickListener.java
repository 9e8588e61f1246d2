/*
 * Opens the contact's broadcast room from the contact card when clicked.
 */
package com.solveria.typhoid.fragment;

import android.app.Activity;
import android.view.View;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.model.Room;

class BroadcastRoomClickListener implements View.OnClickListener {
    final ContactCardFragment fragment;
    final Activity activity;
    
    BroadcastRoomClickListener(ContactCardFragment p,
            Activity s) {
        fragment = p;
        activity = s;
    }

    @Override
    public void onClick(View v) {
        String roomId = fragment.mContact.getBroadcastRoomId();
        Room r = AppState.INSTANCE.getRoom(roomId);
        // A room AppState already holds is entered directly. Otherwise it is joined with source
        // "contactcard", and BroadcastRoomJoinCallback either enters it or reports the failure.
        if (r != null) {
            fragment.enterRoom(r, 0);
        } else {
            fragment.joinRoom(roomId, "contactcard", new BroadcastRoomJoinCallback(this));
        }
    }
}
