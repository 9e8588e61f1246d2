/*
 * Binds room search results into rows with avatar, title, member count, a suggestion reason and a
 * join button. The reason comes from a decision chain. It checks first for rooms the active user
 * created, then for friends in the room when the creator is not a friend, then for the user's
 * local membership state, and finally uses a creator-is-friend message. The join button appears
 * only for group rooms the user is neither in nor pending on.
 */
package com.solveria.typhoid.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.views.RoomAvatarView;
import com.solveria.typhoid.widgets.BlueButton;

public class RoomListRoomSearchAdapter extends ArrayAdapter<Room> {

    private static class ViewHolder {
        RoomAvatarView mRoomAvatarView;
        TextView mRoomTitle;
        TextView mRoomCount;
        TextView mRoomSuggestionReason;
        BlueButton mJoinButton;
    }

    public RoomListRoomSearchAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Room room = getItem(position);

        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.search_result_room_row, null);
            holder = new ViewHolder();
            holder.mRoomAvatarView = (RoomAvatarView) convertView.findViewById(R.id.roomAvatarView);
            holder.mRoomTitle = (TextView)convertView.findViewById(R.id.roomTitle);
            holder.mRoomCount = (TextView)convertView.findViewById(R.id.roomCount);
            holder.mRoomSuggestionReason = (TextView)convertView.findViewById(R.id.roomSuggestionReason);
            holder.mJoinButton = (BlueButton)convertView.findViewById(R.id.joinButton);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.mRoomAvatarView.setRoom(room);
        holder.mRoomTitle.setText(room.getTitle());

        int memberCount = room.getPeopleMemberCount();
        if (memberCount != 0) {
            // One member reads 1 person and 5 members read 5 people. Zero clears the text so a
            // recycled row does not show an old count.
            holder.mRoomCount.setText(String.valueOf(memberCount) + (memberCount == 1 ? " person" : " people"));
        } else {
            holder.mRoomCount.setText("");
        }

        String reason;

        // Rooms created by the active user get a fixed string and skip the rest of the reason
        // logic.
        if (AppState.INSTANCE.getActiveUser().getId().equals(room.getCreatorId())) {
            holder.mRoomSuggestionReason.setText(R.string.room_created_self);
        } else {
            boolean isFriendWithCreator = AppState.INSTANCE.hasFriendWithId(room.getCreatorId());
            if (!isFriendWithCreator) {
                int friendsMemberCount = room.getFriendsMemberCount();
                if (friendsMemberCount > 0) {
                    // X friend(s) in room
                    reason = getContext().getString(R.string.room_joined_by_friend, friendsMemberCount);
                    // Pluralised by appending s: 2 friends gives the resource text plus s, while 1
                    // friend keeps it unchanged.
                    reason += (friendsMemberCount == 1 ? "" : "s");
                } else {
                    // we aren't friends with the creator, nor are we friends with the members of the room
                    // decoration message, depending on whether we are a member or not
                    Room localRoom = AppState.INSTANCE.getRoom(room.getId());
                    if (localRoom != null) {
                        if (localRoom.isPending()) {
                            // we are pending in this room
                            // list the creator name if we know it
                            String friendName = AppState.INSTANCE.getFriendNameWithId(room.getCreatorId());
                            // The creator's name is used only when AppState has a non-empty friend
                            // name for the creator; otherwise a generic invited message is shown.
                            if (!Util.isNullOrEmpty(friendName)) {
                                // invited by a known friend
                                reason = getContext().getString(R.string.room_invited_by_known_friend, friendName);
                            } else {
                                // a friend invited you to this room
                                reason = getContext().getString(R.string.room_invited_by_unknown_friend);
                            }

                        } else {
                            reason = getContext().getString(R.string.room_self_present);
                        }
                    } else {
                        reason = getContext().getString(R.string.room_self_joinable);
                    }
                }
            } else {
                String friendName = AppState.INSTANCE.getFriendNameWithId(room.getCreatorId());
                // Falls back to the literal Friend when the friend's name is missing or empty.
                if (Util.isNullOrEmpty(friendName)) friendName = "Friend";
                reason = getContext().getString(R.string.room_created_by_friend, friendName);
            }

            // Every branch above assigns reason. An empty result leaves the label as it was.
            if (!Util.isNullOrEmpty(reason)) {
                holder.mRoomSuggestionReason.setText(reason);
            }
        }

        // The keyed tag attaches the room id to the button, replacing any id left from a recycled
        // row.
        holder.mJoinButton.setTag(R.string.join_room_id, room.getId());

        // Both the local AppState record and the search result's pending flag are checked, so
        // either one hides the button. A room that is not a group room also hides it.
        if (AppState.INSTANCE.getRoom(room.getId()) == null && !room.isPending() && room.isGroupRoom()) {
            holder.mJoinButton.on();
            holder.mJoinButton.setVisibility(View.VISIBLE);
        } else {
            holder.mJoinButton.setVisibility(View.GONE);
        }

        return convertView;
    }
}
