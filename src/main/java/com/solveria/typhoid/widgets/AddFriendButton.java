/*
 * A BlueButton that, when clicked, sends an add-friend request for the user id stored as a view
 * tag under R.string.add_friend_id and shows the progress spinner while it waits. The result sets
 * the final state: success switches the button off, which shows the off view and makes it
 * unclickable, and failure switches it back on so the user can retry.
 */
package com.solveria.typhoid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Status;

public class AddFriendButton extends BlueButton {
    public AddFriendButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AddFriendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddFriendButton(Context context) {
        super(context);
        init();
    }

    /**
     * This runs after the BlueButton constructor has already tied clickability to the initial
     * on/off state, so that state must survive the listener being set below.
     */
    private void init() {
        // Setting a listener makes the view clickable; an off button stays unclickable.
        boolean clickable = isClickable();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Without this tag the click does nothing, so the caller must tag the button with
                // a user id before it can act.
                if (v.getTag(R.string.add_friend_id) != null) {
                    showProgress();
                    String userId = (String)v.getTag(R.string.add_friend_id);
                    AppState.INSTANCE.addFriend(userId, null, new AppState.UserGraphOpCallback() {
                        @Override
                        public void onAddedUser(Status status, String userId) {
                            hideProgress();
                            if (status.ok()) {
                                off();
                            } else {
                                on();
                            }
                        }

                        @Override
                        public void onRemovedUser(Status status, String userId) { }

                        @Override
                        public void onBlockedUser(Status status, String userId) { }

                        @Override
                        public void onUnblockedUser(Status status, String userId) { }
                    });
                }
            }
        });
        setClickable(clickable);
    }
}
