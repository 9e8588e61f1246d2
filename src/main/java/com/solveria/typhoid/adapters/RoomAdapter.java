/*
 * Binds rooms into list rows that show avatar, title, optional description, public id and member
 * count. Each row also shows either a membership label or a join button, depending on whether
 * AppState already holds the room. Positions the sticky base class reports as empty get its empty
 * view instead. Tapping join runs joinRoom, which asks the RoomListListener to join. In the
 * callback it updates shared room state and restyles the button only if the button still belongs
 * to the same row.
 */
package com.solveria.typhoid.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.R;
import com.solveria.typhoid.RoomListListener;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.views.RoomAvatarView;

public class RoomAdapter extends StickyArrayAdapter<Room> {
    private static final String TAG = Util.getLogTag(RoomAdapter.class);

    /**
     * Receives the enter and join requests made from the join button. Only the three-argument
     * constructor sets it, so joinRoom needs an adapter built that way.
     */
    protected RoomListListener mRoomListListener;

    /**
     * Caches the row's child views together with the join button's original text and background,
     * captured at inflation. A recycled row uses them to undo the text and styling a join callback
     * applied to it.
     */
    private static class ViewHolder {
        RoomAvatarView rav;
        TextView roomTitle;
        TextView roomDescription;
        TextView roomMemebershipStatus;
        TextView joinRoomButton;
        CharSequence joinButtonText;
        Drawable joinButtonBackground;
        TextView roomId;
        View memberCountContainer;
        TextView memeberCount;
    }

    public RoomAdapter(Context ctx, int resource) {
        super(ctx, resource);
    }

    public RoomAdapter(Context context,
                       int resource,
                       RoomListListener roomListListener) {
        this(context, resource);
        mRoomListListener = roomListListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // Empty-view positions skip recycling and return the base class's shared empty view.
        if (isEmptyViewPosition(position)) {
            view = mEmptyView;
        } else {
            // else we can proceed normally
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.user_room_row, null);
                AQuery aq = new AQuery(convertView);
                holder = new ViewHolder();
                holder.rav = (RoomAvatarView) aq.id(R.id.roomAvatarView).getView();
                holder.rav.setShowStageSnapshot(true);
                holder.roomTitle = aq.id(R.id.room_title).typeface(AppState.INSTANCE.fontMedium).getTextView();
                holder.roomDescription = aq.id(R.id.room_description).typeface(AppState.INSTANCE.fontRegular).getTextView();
                holder.roomMemebershipStatus = aq.id(R.id.room_membership_status).typeface(AppState.INSTANCE.fontRegular).getTextView();
                holder.joinRoomButton = aq.id(R.id.join_room_button).typeface(AppState.INSTANCE.fontRegular).getTextView();
                // Captured before any binding, so these hold the layout's defaults that are used
                // to reset the button below.
                holder.joinButtonText = holder.joinRoomButton.getText();
                holder.joinButtonBackground = holder.joinRoomButton.getBackground();
                holder.roomId = aq.id(R.id.room_id).typeface(AppState.INSTANCE.fontRegular).getTextView();
                holder.memberCountContainer = aq.id(R.id.member_count_ll).getView();
                holder.memeberCount = aq.id(R.id.member_count).typeface(AppState.INSTANCE.fontRegular).getTextView();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Room room = getItem(position);

            holder.rav.setRoom(room);
            holder.roomTitle.setText(room.getTitle());

            String desc = room.getDescription();

            if (desc != null && !desc.isEmpty()) {
                holder.roomDescription.setText(desc);
                holder.roomDescription.setVisibility(View.VISIBLE);
            } else {
                holder.roomDescription.setVisibility(View.GONE);
            }

            // A room present in AppState means the user is a member, so the label replaces the
            // join button.
            if (AppState.INSTANCE.getRoom(room.getId()) != null) {
                holder.roomMemebershipStatus.setVisibility(View.VISIBLE);
                holder.joinRoomButton.setVisibility(View.GONE);
            } else {
                holder.roomMemebershipStatus.setVisibility(View.GONE);
                holder.joinRoomButton.setVisibility(View.VISIBLE);
                // Text, enabled state, clickability and background are all restored because this
                // row may be recycled from one that a join callback disabled or restyled.
                holder.joinRoomButton.setText(holder.joinButtonText);
                holder.joinRoomButton.setEnabled(true);
                holder.joinRoomButton.setClickable(true);
                holder.joinRoomButton.setBackgroundDrawable(holder.joinButtonBackground);
                final ViewHolder buttonHolder = holder;
                // join room button
                holder.joinRoomButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The room comes from the button's tag, which is set at the end of
                        // binding, so the button joins the room the row currently shows.
                        Room room = (Room) view.getTag();
                        joinRoom(room, buttonHolder.joinRoomButton);
                    }
                });
            }

            String roomPublicId = room.getPublicId();
            // getPublicId must not return null here. An empty id hides the label; any other id is
            // shown through Util.prefixHash.
            if (!roomPublicId.isEmpty()) {
                holder.roomId.setText(Util.prefixHash(roomPublicId));
                holder.roomId.setVisibility(View.VISIBLE);
            } else {
                holder.roomId.setVisibility(View.GONE);
            }

            int memberCount = room.getTotalMemberCount();
            // A total of zero hides the whole count container. For example, 12 members shows the
            // container with the text 12.
            holder.memberCountContainer.setVisibility(memberCount != 0 ? View.VISIBLE : View.GONE);
            if (memberCount != 0) {
                holder.memeberCount.setText(String.valueOf(memberCount));
            }

            // The join callback also compares against this tag to tell whether the row was reused
            // for another room.
            holder.joinRoomButton.setTag(room);

            view = convertView;
        }

        return view;
    }

    /**
     * Joins the room through the listener and updates the given button when the reply arrives. The
     * button is passed in so the callback can change it later.
     */
    private void joinRoom(final Room room, final TextView joinButton) {
        final String roomId = room.getId();

        // If AppState already has the room, no join request is sent and the room is entered
        // instead.
        if (AppState.INSTANCE.getRoom(roomId) != null) {
            // odd - we are trying to join an already joined roomId
            OKLog.w(TAG, "Odd, we are a member of the room we want to join. Entering " + roomId);
            mRoomListListener.enterRoom(room, 0);
            return;
        }
        final Resources res = getContext().getResources();

        mRoomListListener.joinRoom(roomId, null, new Rpc.Callback<Pickleback.JoinRoomResponse>() {
            @Override
            public void done(Status status,
                             Pickleback.JoinRoomResponse response) {
                // Approval-only is checked first: the button is disabled and shows a sent request.
                // A room in the response joins directly. Any failure, or a response with neither,
                // shows a toast and is logged. A button whose row now shows another room is left
                // alone.
                boolean sameRow = (joinButton.getTag() == room);
                if (status.ok() && response.getIsAdminOnlyApproval()) {
                    if (sameRow) {
                        joinButton.setClickable(false);
                        joinButton.setEnabled(false);
                        joinButton.setText("Request Sent");
                    }
                } else if (status.ok() && response.hasRoom()) {
                    // The joined room is fetched or created in AppState and filled from the
                    // response, so later binds show the membership label for it.
                    Room r = AppState.INSTANCE.getOrInsertRoom(response.getRoom().getId());
                    r.updateData(response.getRoom(), true);
                    if (sameRow) {
                        joinButton.setText("Joined");
                        joinButton.setBackgroundColor(0x57FFFFFF);
                    }
                } else {
                    Util.shortToast(res.getString(R.string.error_joining_room));
                    Util.logException(new Throwable(res.getString(R.string.crashlytics_error_joining_room)));
                }
            }
        });
    }
}
