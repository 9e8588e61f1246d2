/*
 * A BlueButton that joins the room whose id is tagged on it under R.string.join_room_id, sending
 * an empty join request and showing progress until the reply arrives. A successful reply either
 * records that the room needs admin approval or, when it carries room data, stores that data in
 * the app-wide room cache, and in both cases the button turns off. A failure turns it back on.
 */
package com.solveria.typhoid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.model.Room;

public class JoinRoomButton extends BlueButton {

    /**
     * This is set from a successful reply and never reset, so once it is true every later off()
     * shows the request-sent label.
     */
    private boolean mIsAdminApproval;

    public JoinRoomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public JoinRoomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JoinRoomButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v.getTag(R.string.join_room_id) != null) {
                    showProgress();

                    final String roomId = (String)v.getTag(R.string.join_room_id);

                    Pickleback.JoinRoomRequest.Builder req = Pickleback.JoinRoomRequest.newBuilder();
                    PicklebackClient.INSTANCE.JoinRoom(roomId, req.build(), new Rpc.Callback<Pickleback.JoinRoomResponse>() {
                        @Override
                        public void done(Status status, Pickleback.JoinRoomResponse resp) {
                            hideProgress();
                            if (status.ok()) {
                                if (resp.hasIsAdminOnlyApproval()) {
                                    mIsAdminApproval = resp.getIsAdminOnlyApproval();
                                } else if (resp.hasRoom()) {
                                    Room newRoom = AppState.INSTANCE.getOrInsertRoom(roomId);
                                    newRoom.updateData(resp.getRoom(), true);
                                }
                                off();
                            } else {
                                on();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * BlueButton's constructor sets the initial state through setOnOffState directly, so this
     * override runs only for explicit off() calls, such as the one after a successful join.
     */
    @Override
    public void off() {
        super.off();

        if (mIsAdminApproval) {
            mButtonOffLabel.setText(R.string.admin_only_request_sent);
        }
    }
}
