/*
 * Binds Contact rows with a thumbnail, a name and an add-friend control, and returns the inherited
 * empty-text view when there are no contacts. Each row's button carries its current Contact as a
 * tag. A click hides the button, shows a spinner and calls AppState.addFriend. The result callback
 * checks that tag to see whether the row still shows that contact before touching its views. Every
 * result ends by calling the listener's onFriendAddComplete. Friend and in-progress state is read
 * from AppState on each bind, so recycled rows reflect the current contact.
 */
package com.solveria.typhoid.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.FriendsAndFollowersListener;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.views.ThumbnailView;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class UserAdapter extends StickyArrayAdapter<Contact> implements StickyListHeadersAdapter {
    private static final String TAG = Util.getLogTag(UserAdapter.class);
    /**
     * Told when each add-friend request finishes; on success this happens only after the check
     * animation.
     */
    private FriendsAndFollowersListener mFriendsAndFollowersListener;

    public UserAdapter(Context context, int listItemRowResource, FriendsAndFollowersListener friendsAndFollowersListener) {
        super(context, listItemRowResource);
        mFriendsAndFollowersListener = friendsAndFollowersListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View answer;
        // True only at position 0 of an empty adapter whose empty view is built, so getItem is
        // never called for that row.
        if (isEmptyViewPosition(position)) {
            answer = mEmptyView;
        } else {
            Contact contact = getItem(position);

            ViewHolder viewHolder;
            // Child views are looked up and the click listener attached once per inflated row.
            // Recycled rows reuse both through the ViewHolder stored in the view's tag.
            if (convertView == null) {
                //first time view is loaded
                convertView = View.inflate(getContext(), R.layout.user_friend_follower, null);

                viewHolder = new ViewHolder();
                viewHolder.image = (ThumbnailView) convertView.findViewById(R.id.image);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.name.setTypeface(AppState.INSTANCE.fontRegular);
                viewHolder.username = (TextView) convertView.findViewById(R.id.username);
                viewHolder.username.setTypeface(AppState.INSTANCE.fontRegular);

                viewHolder.addFriendContainer = (FrameLayout) convertView.findViewById(R.id.add_friend_container);
                viewHolder.addFriendButton = (LinearLayout) viewHolder.addFriendContainer.findViewById(R.id.add_friend_button);
                viewHolder.addFriendSpinner = (ProgressBar) viewHolder.addFriendContainer.findViewById(R.id.spinner);
                viewHolder.addFriendCheck = (ImageView) viewHolder.addFriendContainer.findViewById(R.id.add_friend_check);

                ((TextView) convertView.findViewById(R.id.addFriendText)).setTypeface(AppState.INSTANCE.fontRegular);

                viewHolder.selectedCheckbox = (ImageView) convertView.findViewById(R.id.selected_checkbox);

                // One listener serves every contact the row will ever show, so it reads the
                // contact from the button's tag at click time instead of capturing it.
                final ViewHolder finalHolder = viewHolder;
                viewHolder.addFriendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Contact c = (Contact) v.getTag();
                        if (c == null) {
                            Util.logException(new Throwable("Cannot add null contact"));
                        } else {
                            // The button and spinner swap at once so the row shows the request as
                            // pending.
                            finalHolder.addFriendButton.setVisibility(View.GONE);
                            finalHolder.addFriendSpinner.setVisibility(View.VISIBLE);
                            Util.shortToast("Adding user as your friend.");
                            AppState.INSTANCE.addFriend(c, new AppState.UserGraphOpCallback() {
                                @Override
                                public void onAddedUser(Status status, String userId) {
                                    // This is a reference comparison: the tag is still c only if
                                    // getView has not rebound this row to another contact since
                                    // the click.
                                    if (finalHolder.addFriendButton.getTag() != c) {
                                        // The row now shows another contact, so its views are left alone.
                                        if (!status.ok()) {
                                            Util.shortToast("There was a problem adding that friend. Please try again later.");
                                        }
                                        mFriendsAndFollowersListener.onFriendAddComplete();
                                        return;
                                    }
                                    finalHolder.addFriendSpinner.setVisibility(View.GONE);
                                    if (status.ok()) {
                                        finalHolder.addFriendCheck.setVisibility(View.VISIBLE);
                                        finalHolder.addFriendCheck.setAlpha(1.0f);
                                        // On success the check appears fully opaque, waits 300 ms,
                                        // then fades to 0.1 alpha over 700 ms before it is hidden.
                                        // The listener therefore hears of the add about 1 s after
                                        // the reply.
                                        finalHolder.addFriendCheck.animate().alpha(.1f).setStartDelay(300).setDuration(700).setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                finalHolder.addFriendCheck.setVisibility(View.GONE);
                                                mFriendsAndFollowersListener.onFriendAddComplete();
                                            }
                                        });
                                    } else {
                                        Util.shortToast("There was a problem adding that friend. Please try again later.");
                                        mFriendsAndFollowersListener.onFriendAddComplete();
                                    }
                                }

                                @Override
                                public void onRemovedUser(Status status, String userId) {

                                }

                                @Override
                                public void onBlockedUser(Status status, String userId) {

                                }

                                @Override
                                public void onUnblockedUser(Status status, String userId) {

                                }
                            });
                        }
                    }
                });

                convertView.setTag(viewHolder);

            } else {
                //view was cached
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Each visible part is reset on every bind because a recycled row may carry state from
            // another contact.
            viewHolder.username.setVisibility(View.GONE);
            viewHolder.addFriendContainer.setVisibility(View.VISIBLE);
            viewHolder.selectedCheckbox.setVisibility(View.GONE);
            viewHolder.image.setUserId(contact.getUserId(), true);
            viewHolder.name.setText(contact.getDisplayName());
            // The click listener and the add callback read this back to know which contact the row
            // holds.
            viewHolder.addFriendButton.setTag(contact);

            // The active user's own row hides the button and shows "You" in red; friends' rows
            // just hide the button.
            final boolean isSelf = AppState.INSTANCE.getActiveUser().getId().equals(contact.getUserId());
            if (isSelf || AppState.INSTANCE.hasFriendWithId(contact.getUserId())) {
                viewHolder.addFriendButton.setVisibility(View.GONE);
                if (isSelf) {
                    viewHolder.username.setVisibility(View.VISIBLE);
                    viewHolder.username.setText("You");
                    viewHolder.username.setTextColor(getContext().getResources().getColor(R.color.red));
                }
            } else {
                viewHolder.addFriendButton.setVisibility(View.VISIBLE);
            }

            // The spinner follows AppState, not the row, so an add still pending shows again when
            // its contact scrolls back into view.
            if (AppState.INSTANCE.isAddingFriend(contact.getUserId())) {
                viewHolder.addFriendSpinner.setVisibility(View.VISIBLE);
            } else {
                viewHolder.addFriendSpinner.setVisibility(View.GONE);
            }

            answer = convertView;
        }
        return answer;
    }

    private List<Contact> sortUserFriends(List<Contact> friends) {
        return friends;
    }

    /**
     * Caches a row's child views so getView skips findViewById when a row is recycled.
     */
    private static class ViewHolder {
        ThumbnailView image;
        TextView name;
        TextView username;

        FrameLayout addFriendContainer;
        LinearLayout addFriendButton;
        ProgressBar addFriendSpinner;
        ImageView addFriendCheck;

        ImageView selectedCheckbox;
    }
}
