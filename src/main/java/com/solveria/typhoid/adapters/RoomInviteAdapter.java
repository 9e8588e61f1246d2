/*
 * Binds rooms into rows whose invite button targets one fixed user, optionally preceded by a
 * caller-supplied create-room view at position 0. The create row exists only while a create view
 * is set and search mode is off. getCount, getItemViewType and getView all test that same
 * condition, so positions line up. Each invite button is tagged with the room id and invitee, and
 * it is switched off when AppState already records a pending invite for that pair.
 */
package com.solveria.typhoid.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.views.RoomAvatarView;
import com.solveria.typhoid.widgets.RoomInviteButton;

public class RoomInviteAdapter extends RoomAdapter {
	private static final String TAG = Util.getLogTag(RoomInviteAdapter.class);

    protected View mCreateRoomView;
    protected boolean mInSearchMode;

    /**
     * Separate from RoomAdapter's holder because this row layout has an invite button instead of
     * the join controls.
     */
    private static class ViewHolder {
        RoomAvatarView rav;
        TextView roomTitle;
		TextView roomDescription;
		RoomInviteButton roomInviteButton;
		TextView roomId;
        View memberCountContainer;
        TextView memeberCount;
    }

    /**
     * User id that every row's invite button targets.
     */
    private String mInvitee;
    
    public RoomInviteAdapter(
        Context ctx,
        int resource,
        String userId) {
        super(ctx, resource);
        mInvitee = userId;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // For example, with a create view set, search mode off and 3 rooms, the count is 4.
        return count + (showCreateRoom() ? 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        return 2; // 2 types: create room and invite to room
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the create row and type 1 is every room row, matching the two declared types,
        // so recycled room rows are offered only to room rows.
        return createRoomRow(position) ? 0 : 1;
    }

    public boolean createRoomRow(int position) {
        return position == 0 && showCreateRoom();
    }
    
    private boolean showCreateRoom() {
        // no create room row while searching
        return mCreateRoomView != null && !mInSearchMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        
        if (createRoomRow(position)) {
            // this is the first row
            view = mCreateRoomView;
        } else {

            // Shifts the list position to a room index when the create row occupies position 0. In
            // the 4-row example, position 2 becomes room index 1.
            if (showCreateRoom()) position--;

            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.room_invite_row, null);
                AQuery aq = new AQuery(convertView);
				holder = new ViewHolder();
				holder.rav = (RoomAvatarView) aq.id(R.id.roomAvatarView).getView();
				holder.roomTitle = (TextView)aq.id(R.id.room_title).getView();
				holder.roomDescription = aq.id(R.id.room_description).getTextView();
				holder.roomInviteButton = (RoomInviteButton) aq.id(R.id.roomInviteButton).getView();
				holder.roomId = aq.id(R.id.room_id).getTextView();
				holder.memberCountContainer = aq.id(R.id.member_count_ll).getView();
				holder.memeberCount = aq.id(R.id.member_count).getTextView();
				convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            Room room = getItem(position);

            holder.rav.setRoom(room);
            holder.roomTitle.setText(room.getTitle());
            
            String desc = room.getDescription();

            if (desc != null && !desc.isEmpty()) {
				holder.roomDescription.setText(desc);
                holder.roomDescription.setVisibility(View.VISIBLE);
            } else {
				holder.roomDescription.setVisibility(View.GONE);
            }
            
            String roomPublicId = room.getPublicId();
            if (!roomPublicId.isEmpty()) {
                holder.roomId.setText(Util.prefixHash(roomPublicId));
                holder.roomId.setVisibility(View.VISIBLE);
            } else {
                holder.roomId.setVisibility(View.GONE);
            }

            int memberCount = room.getTotalMemberCount();
            holder.memberCountContainer.setVisibility(memberCount != 0 ? View.VISIBLE : View.GONE);
            if (memberCount != 0) {
                holder.memeberCount.setText(String.valueOf(memberCount));
            }

            // Keyed tags attach the room id and the invitee to the button, replacing any values
            // left from a recycled row.
            holder.roomInviteButton.setTag(R.string.invite_to_room_room, room.getId());
            holder.roomInviteButton.setTag(R.string.invite_to_room_user, mInvitee);
            // Either on or off is called on every bind, so a recycled button never keeps another
            // room's state.
            if (AppState.INSTANCE.getPendingRoomInvites().isUserInvitedToRoom(mInvitee, room.getId())) {
                holder.roomInviteButton.off();
            } else {
                holder.roomInviteButton.on();
            }
            view = convertView;
        }      
        
        return view;
    }

    public void setCreateRoomView(View v) {
        mCreateRoomView = v;
    }

    public void setInSearchMode(boolean mode) {
        // Only a real change triggers notifyDataSetChanged, because the create row then appears or
        // disappears and every room position shifts by one.
        boolean changed = mInSearchMode != mode;
        mInSearchMode = mode;

        if (changed) {
            notifyDataSetChanged();
        }
    }
}
