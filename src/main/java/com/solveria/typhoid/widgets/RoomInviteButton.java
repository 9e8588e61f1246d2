/*
 * A BlueButton that invites one user to one room, both identified by view tags under
 * R.string.invite_to_room_room and R.string.invite_to_room_user. A click sends an invite request
 * listing that single user and shows progress. Every result is logged. Success records the pending
 * invite in app state and turns the button off, and failure shows a short toast and turns it back
 * on for a retry.
 */
package com.solveria.typhoid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;

public class RoomInviteButton extends BlueButton {
    private static final String TAG = RoomInviteButton.class.getName();

    public static final int ROOM = 1, INVITEE = 2, INVITER = 3;

    public RoomInviteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RoomInviteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoomInviteButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both tags are required; if either one is missing, the click is ignored and no
                // spinner appears.
                if (v.getTag(R.string.invite_to_room_room) != null && v.getTag(R.string.invite_to_room_user) != null) {
                    showProgress();

                    final String roomId = (String)v.getTag(R.string.invite_to_room_room);
                    final String invitee = (String)v.getTag(R.string.invite_to_room_user);

                    Pickleback.RoomInviteRequest.Builder req = Pickleback.RoomInviteRequest.newBuilder();
                    // The request holds a list of user ids, but this button always sends exactly
                    // one.
                    req.addUserIds(invitee);
                    PicklebackClient.INSTANCE.RoomInvite(roomId, req.build(), new Rpc.Callback<Pickleback.EmptyResponse>() {
                        @Override
                        public void done(Status status, Pickleback.EmptyResponse response) {
                            OKLog.w(TAG, "room invite result: " + status + " " + response);
                            hideProgress();

                            if (status.ok()) {
                                // The invite is added to the pending list only after the request
                                // succeeds.
                                AppState.INSTANCE.getPendingRoomInvites().addUserToRoom(invitee, roomId);
                                off();
                            } else {
                                Util.shortToast("Sorry, we couldn't invite to your room right now, please try again later.");
                                on();
                            }
                        }
                    });
                }
            }
        });
    }
}
