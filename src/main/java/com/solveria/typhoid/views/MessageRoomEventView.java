/*
 * Shows a one-line grey italic caption for room events, with the text chosen by message type. When
 * the message carries an action, it turns the row into a tappable white card. convert first sets
 * the caption, then resets background, click listener, icon and padding before re-adding them if
 * needed, so a reused row does not keep an earlier action. Tapping an action card asks whether to
 * join the action's room. A room already known locally is entered directly. Otherwise a join
 * request is sent: on success the room is stored, updated and entered, and on failure a toast
 * gives the status message.
 */
package com.solveria.typhoid.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.MainActivity;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;

public class MessageRoomEventView extends RelativeLayout implements HistoryItemInnerView {
    /**
     * Padding in dp around the caption. It is converted once, and the bottom edge is doubled on
     * action cards.
     */
    private static final int PADDING = 1;

    private ImageView mIcon;
    private TextView mText;
    private int mPadding;

    public MessageRoomEventView(Context act, Room room, HistoryItem item) {
        super(act);
        mPadding = Util.getDp(act, PADDING);

        mText = new TextView(act);
        // The id lets the action icon's RIGHT_OF rule anchor to the caption.
        mText.setId(1);
        mText.setTypeface(AppState.INSTANCE.fontItalic);
        mText.setTextColor(Color.parseColor("#8f9393"));
        mText.setTextSize(12);
        mText.setSingleLine(true);
        mText.setPadding(mPadding, mPadding, mPadding, mPadding);
        mText.setGravity(Gravity.TOP);
        LayoutParams l2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        l2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        l2.addRule(RelativeLayout.ALIGN_LEFT);
        mText.setLayoutParams(l2);
        addView(mText);

        convert(act, room, item);
    }

    @Override
    public int desiredHeight(int widthConstraint) {
        // Returns the WRAP_CONTENT constant, a negative value rather than a pixel height, whatever
        // the width.
        return LayoutParams.WRAP_CONTENT;
    }

    /**
     * Loaded together with the icon on the first action bind and reused on later binds.
     */
    private Drawable mWhiteBackground;

    @Override
    public void convert(final Context act, final Room room, HistoryItem item) {
        Room.Message msg = item.message;

        // Types without a case leave the caption empty. Cases 9, 8 and 4 dereference room, so
        // those types need a non-null room passed in.
        String eventText = "";
        switch (item.message.getType()) {
            case 16: {
                eventText = msg.getFeatureMessageText();
                break;
            }
            case 6: {
                eventText = msg.getBody();
                break;
            }
            case 11: {
                eventText = msg.getBody();
                break;
            }
            case 3: {
                eventText = msg.getCalledMessageText();
                break;
            }
            case 9: {
                // Produces, for example, <name> changed the room title to "Lunch". with the new
                // title in quotes.
                eventText = room.getFromName(msg) + " changed the room title to \"" + msg.getNewTitle() + "\".";
                break;
            }
            case 8: {
                eventText = room.getFromName(msg) + " changed the room image.";
                break;
            }
            case 4: {
                // The inviter's name followed by the invited users' names, joined by
                // getCommaSeparatedNames.
                StringBuilder sb = new StringBuilder(room.getFromName(msg) + " invited ");
                sb.append(room.getCommaSeparatedNames(msg.getInvitedUserIdsList(), false));
                eventText = sb.toString();
                break;
            }
        }

        mText.setText(eventText);

        // The icon is detached before it may be added again, since addView on a child that already
        // has a parent throws IllegalStateException.
        if (mIcon != null) {
            removeView(mIcon);
        }
        // Returns the row to its plain, non-clickable appearance before deciding whether this
        // message needs the action card.
        setBackgroundDrawable(null);
        setOnClickListener(null);
        setClickable(false);
        mText.setPadding(mPadding, mPadding, mPadding, mPadding);

        final Pickleback.RoomMessage.MessageAction action = item.message.getAction();
        if (item.message.getAction() != null) {
            // The icon is built once per view. Its left margin of 8 is in raw pixels, not
            // converted through getDp.
            if (mIcon == null) {
                int iconImage = R.drawable.history_disclosure;
                mIcon = new ImageView(act);
                mIcon.setImageResource(iconImage);
                LayoutParams l3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                l3.addRule(RelativeLayout.RIGHT_OF, mText.getId());
                l3.addRule(RelativeLayout.CENTER_VERTICAL);
                l3.setMargins(8, 0, 0, 0);
                mIcon.setLayoutParams(l3);

                mWhiteBackground = act.getResources().getDrawable(R.drawable.rounded_edges_white);
            }
            addView(mIcon);
            setBackgroundDrawable(mWhiteBackground);
            mText.setPadding(mPadding, mPadding, mPadding, mPadding * 2);

            // The listener captures the final action and the context. act must be a MainActivity,
            // because both paths below cast to it.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog closeAlert = new AlertDialog.Builder(act)
                            .setTitle("Join " + action.getRoomTitle() + "?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInteface, int which) {
                                    // Checks the local room registry first, so an already-joined
                                    // room is entered without a network call.
                                    Room room = AppState.INSTANCE.getRoom(action.getRoomId());
                                    if (room != null) {
                                        ((MainActivity)act).enterRoom(room, 0);
                                    } else {
                                        // The join request uses the default instance, with no
                                        // fields set; only the room id identifies the target.
                                        Pickleback.JoinRoomRequest req = Pickleback.JoinRoomRequest.getDefaultInstance();
                                        PicklebackClient.INSTANCE.JoinRoom(action.getRoomId(), req, new Rpc.Callback<Pickleback.JoinRoomResponse>() {
                                            @Override
                                            public void done(Status status, Pickleback.JoinRoomResponse resp) {
                                                // Runs when the RPC completes. Failure shows a long
                                                // toast that includes the status message.
                                                if (!status.ok()) {
                                                    Util.longToast("Sorry, you couldn't join the room right now.  Details:" + status.message);
                                                } else {
                                                    // getOrInsertRoom creates the local room if it is
                                                    // missing. The server's room data is then applied
                                                    // before entering.
                                                    Room room = AppState.INSTANCE.getOrInsertRoom(action.getRoomId());
                                                    room.updateData(resp.getRoom(), true);
                                                    ((MainActivity)act).enterRoom(room, 0);
                                                }

                                            }
                                        });
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Declining just closes the dialog; nothing else changes.
                                    dialogInterface.dismiss();
                                }

                            }).create();
                    closeAlert.show();
                }
            });
        }
    }

    @Override
    public View asView() {
        return this;
    }
}
