/*
 * Binds contact search results into rows with avatar, display name, @username, a relationship line
 * and an add-friend button. The relationship line is chosen in priority order: the active user,
 * then mutual friends, then followers, then an existing friend, then someone who can be added. The
 * same self and friend checks decide whether the add button shows.
 */
package com.solveria.typhoid.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.views.ThumbnailView;
import com.solveria.typhoid.widgets.BlueButton;

public class RoomListPeopleSearchAdapter extends ArrayAdapter<Contact> {

    private static class ViewHolder {
        ThumbnailView mThumbnailView;
        TextView mUserFullName;
        TextView mUserName;
        TextView mUserRelationship;
        BlueButton mAddFriendButton;
    }

    public RoomListPeopleSearchAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Contact contact = getItem(position);

        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.search_result_people_row, null);
            holder = new ViewHolder();
            holder.mThumbnailView = (ThumbnailView)convertView.findViewById(R.id.userAvatarView);
            holder.mUserFullName = (TextView)convertView.findViewById(R.id.userFullName);
            holder.mUserName = (TextView)convertView.findViewById(R.id.userName);
            holder.mUserRelationship = (TextView)convertView.findViewById(R.id.userRelationship);
            holder.mAddFriendButton = (BlueButton)convertView.findViewById(R.id.addFriendButton);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.mUserFullName.setText(contact.getDisplayName());
        holder.mThumbnailView.setUserId(contact.getUserId(), true);

        if (!Util.isNullOrEmpty(contact.getUsername())) {
            holder.mUserName.setText("@" + contact.getUsername());
        } else {
            // Cleared explicitly so a recycled row does not keep the previous contact's handle.
            holder.mUserName.setText("");
        }

        Pickleback.Contact pbContact = contact.getPbContact();
        String relationship;

        // Self is detected by comparing the active user's id with the contact's user id.
        boolean self = AppState.INSTANCE.getActiveUser().getId().equals(contact.getUserId());
        boolean isFriend = AppState.INSTANCE.hasFriendWithId(contact.getUserId());
        if (self) {
            relationship = "You";
        } else if (pbContact.hasFriendsFollowCount() && pbContact.getFriendsFollowCount() > 0) {
            relationship = getContext().getString(R.string.people_mutual_friends,pbContact.getFriendsFollowCount());
            // The plural is made by appending s to the formatted string, so a count of 3 gets a
            // trailing s while a count of 1 keeps the resource text unchanged.
            if (pbContact.getFriendsFollowCount() > 1) relationship += "s";
        } else if (pbContact.hasPeopleFollowCount() && pbContact.getPeopleFollowCount() > 0) {
            relationship = getContext().getString(R.string.people_followers,pbContact.getPeopleFollowCount());
            if (pbContact.getPeopleFollowCount() > 1) relationship += "s";
        } else if (isFriend) {
            relationship = getContext().getString(R.string.people_existing_friend, contact.getDisplayName());
        } else {
            relationship = getContext().getString(R.string.people_can_add_friend, contact.getDisplayName());
        }

        // When the relationship is empty, the label is not set.
        if (!Util.isNullOrEmpty(relationship)) {
            holder.mUserRelationship.setText(relationship);
        }

        //add friend button
        holder.mAddFriendButton.setTag(R.string.add_friend_id, contact.getUserId());

        // Hidden for the active user and for existing friends. Otherwise on() is called each time
        // before the button is shown.
        if (self || isFriend) {
            holder.mAddFriendButton.setVisibility(View.GONE);
        } else {
            holder.mAddFriendButton.on();
            holder.mAddFriendButton.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
