/*
 * Shows one user's profile card above Friends, Followers and Rooms lists. newInstance stores
 * either a serialized Contact or only a user id in the arguments. onCreateView rebuilds mContact
 * from the bytes or from AppState, draws the card and the current tab at once, and then asks the
 * server for the full profile with this fragment as the callback. Each answer in done replaces
 * mContact and redraws both. The header tabs from createProfileTabs, the add-friend flow through
 * AppState, and entering or joining rooms through the parent listeners found in onAttach all read
 * the same mContact and mTab.
 */
package com.solveria.typhoid.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.FragmentUtils;
import com.solveria.typhoid.FriendsAndFollowersListener;
import com.solveria.typhoid.NavigationInteractionListener;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.RoomListListener;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.adapters.RoomAdapter;
import com.solveria.typhoid.adapters.UserAdapter;
import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.views.ThumbnailView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A user's profile card: avatar, name and bio over sticky Friends / Followers / Rooms tabs. The
 * card shows what it was given at once and then loads the full profile from the server.
 */
public class ContactCardFragment extends Fragment implements FriendsAndFollowersListener,
        AppState.UserGraphOpCallback, Rpc.Callback<Pickleback.Contact>, View.OnClickListener {
    static final String TAG = Util.getLogTag(ContactCardFragment.class);

    private static final String ARG_CONTACT = "contact";
    private static final String ARG_USER_ID = "userId";
    /**
     * Tab ids 0 to 2. mTab starts on Friends and survives redraws, so done reopens the tab the
     * user was on.
     */
    private static final int TAB_FRIENDS = 0, TAB_FOLLOWERS = 1, TAB_ROOMS = 2;

    /**
     * Null when no contact bytes were given and AppState does not know the id, and stays null
     * until the profile arrives; every reader checks for null.
     */
    Contact mContact;
    private String mUserId;
    private int mTab = TAB_FRIENDS;

    private View mCardView;
    private View mAddFriendButton;
    TextView mPublicRoomButton;
    UserAdapter mFriendsAndFollowerAdapter;
    RoomAdapter mRoomAdapter;
    StickyListHeadersListView mEnhancedUserList;

    NavigationInteractionListener mNavigationInteractionListener;
    RoomListListener mRoomListListener;

    /**
     * A Bundle cannot hold a Contact directly, so the contact is written out as bytes. If writing
     * fails the bytes are left out, but the user id is still stored, and the card falls back to
     * looking the user up by id.
     */
    public static ContactCardFragment newInstance(Contact contact) {
        ContactCardFragment frag = new ContactCardFragment();
        Bundle args = new Bundle();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            contact.writeTo(os);
            args.putByteArray(ARG_CONTACT, os.toByteArray());
        } catch (IOException e) {
            Util.logException(e);
        }
        args.putString(ARG_USER_ID, contact.getUserId());
        frag.setArguments(args);
        return frag;
    }

    public static ContactCardFragment newInstance(String userId) {
        ContactCardFragment frag = new ContactCardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Looked up on each attach; enterRoom, joinRoom and openSettings call through these.
        mNavigationInteractionListener = FragmentUtils.getParent(this, NavigationInteractionListener.class);
        mRoomListListener = FragmentUtils.getParent(this, RoomListListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUserId = getArguments().getString(ARG_USER_ID);
        byte[] contactBytes = getArguments().getByteArray(ARG_CONTACT);
        if (contactBytes != null) {
            mContact = new Contact(new ByteArrayInputStream(contactBytes));
        } else {
            // A friend is known already; anyone else appears once the profile arrives.
            mContact = AppState.INSTANCE.getContact(mUserId);
        }

        View view = inflater.inflate(R.layout.activity_enhanced_contact_card, container, false);
        mEnhancedUserList = (StickyListHeadersListView) view.findViewById(R.id.enhancedList);
        // Inflated against the wrapped list without being attached to it, then added as the list's
        // header so that the card scrolls with the rows.
        mCardView = inflater.inflate(R.layout.user_card_view, mEnhancedUserList.getWrappedList(), false);
        mEnhancedUserList.addHeaderView(mCardView);

        mAddFriendButton = mCardView.findViewById(R.id.addFriendButton);
        mAddFriendButton.setOnClickListener(new ContactCardFragmentAddFriendClickListener(this));
        mCardView.findViewById(R.id.inviteToRoomsButton).setOnClickListener(new ContactCardFragmentInviteClickListener(this));
        mCardView.findViewById(R.id.account_settings).setOnClickListener(new ContactCardFragmentSettingsClickListener(this));
        mPublicRoomButton = (TextView) mCardView.findViewById(R.id.publicRoomButton);
        mPublicRoomButton.setOnClickListener(new BroadcastRoomClickListener(this, getActivity()));

        // Both adapters are created once, and showTab switches the list between them.
        mFriendsAndFollowerAdapter = new UserAdapter(getActivity(), R.layout.user_friend_follower, this);
        mFriendsAndFollowerAdapter.setProfileFragment(this);
        mRoomAdapter = new RoomAdapter(getActivity(), R.layout.user_room_row, mRoomListListener);
        mRoomAdapter.setProfileFragment(this);
        mRoomAdapter.setEmptyViewText(getString(R.string.empty_rooms));

        // Draws right away from whatever mContact holds, before the server answers.
        updateCard();
        showTab(mTab);

        PicklebackClient.INSTANCE.GetUserProfile(mUserId, Pickleback.EmptyRequest.getDefaultInstance(), this);
        // Only on the user's own card. The callback is registered under this and removed in
        // onDestroyView.
        if (mUserId.equals(AppState.INSTANCE.getMyId())) {
            // My followers' total changed: the profile brings the new count.
            NotificationCenter.register(Constants.FOLLOWERS_TOTAL_CHANGED, this, new NotificationCenter.Callback() {
                @Override
                public void receive(Object arg1, Object arg2) {
                    PicklebackClient.INSTANCE.GetUserProfile(mUserId, Pickleback.EmptyRequest.getDefaultInstance(), ContactCardFragment.this);
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        NotificationCenter.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void done(Status status, Pickleback.Contact response) {
        // On failure the card keeps what it already shows.
        if (!status.ok()) {
            Util.logException(new Throwable("Cannot load the profile of " + mUserId + ": " + status));
            return;
        }
        mContact = new Contact(response);
        // If the fragment was detached before the answer came, the new contact is kept but nothing
        // is drawn.
        if (getActivity() != null) {
            updateCard();
            showTab(mTab);
        }
    }

    private void updateCard() {
        // The buttons depend only on the id, so they are right even before the profile arrives. On
        // your own card only settings shows. On anyone else's card, add-friend is hidden if they
        // are already a friend.
        boolean isSelf = mUserId.equals(AppState.INSTANCE.getMyId());
        ((ThumbnailView) mCardView.findViewById(R.id.userAvatarView)).setUserId(mUserId, true);
        mAddFriendButton.setVisibility(isSelf || AppState.INSTANCE.hasFriendWithId(mUserId) ? View.GONE : View.VISIBLE);
        mCardView.findViewById(R.id.inviteToRoomsButton).setVisibility(isSelf ? View.GONE : View.VISIBLE);
        mCardView.findViewById(R.id.account_settings).setVisibility(isSelf ? View.VISIBLE : View.GONE);
        // Without a contact the name, bio and public-room button stay empty or hidden.
        if (mContact == null) {
            mPublicRoomButton.setVisibility(View.GONE);
            return;
        }
        ((TextView) mCardView.findViewById(R.id.userFullName)).setText(mContact.getDisplayName());
        ((TextView) mCardView.findViewById(R.id.bio)).setText(mContact.getBio());
        ((TextView) mCardView.findViewById(R.id.mutualFriends)).setText(isSelf ? "" : mContact.getMutualFriendsReadable());
        String broadcastRoomId = mContact.getBroadcastRoomId();
        if (Util.isNullOrEmpty(broadcastRoomId)) {
            mPublicRoomButton.setVisibility(View.GONE);
        } else {
            mPublicRoomButton.setVisibility(View.VISIBLE);
            mPublicRoomButton.setEnabled(true);
            // Says "go to" when AppState already holds the room and "join" when it does not.
            mPublicRoomButton.setText(AppState.INSTANCE.getRoom(broadcastRoomId) != null
                    ? R.string.go_to_public_room : R.string.join_public_room);
        }
    }

    /**
     * Friends and followers share one adapter and item listener; rooms swap in the room adapter
     * and its listener.
     */
    private void showTab(int tab) {
        // mTab is set first so that updateProfileTabs draws the matching indicator. Each adapter
        // is cleared before it is refilled, so repeated calls do not duplicate rows.
        mTab = tab;
        if (tab == TAB_ROOMS) {
            mRoomAdapter.clear();
            if (mContact != null) {
                // Sorts the contact's own room list in place before copying it into the adapter.
                Collections.sort(mContact.getEnhancedRooms(), new ContactCardFragmentRoomComparator(this));
                mRoomAdapter.addAll(mContact.getEnhancedRooms());
            }
            mEnhancedUserList.setAdapter(mRoomAdapter);
            mEnhancedUserList.setOnItemClickListener(new ContactCardFragmentRoomItemClickListener(this));
        } else {
            mFriendsAndFollowerAdapter.clear();
            mFriendsAndFollowerAdapter.setEmptyViewText(getString(tab == TAB_FRIENDS ? R.string.empty_friends : R.string.empty_followers));
            if (mContact != null) {
                // The list is sorted in place and belongs to mContact, so the order persists in
                // the contact.
                List<Contact> people = tab == TAB_FRIENDS ? mContact.getEnhancedFriends() : mContact.getEnhancedFollowersList();
                Collections.sort(people, new ContactCardFragmentContactComparator(this));
                mFriendsAndFollowerAdapter.addAll(people);
            }
            mEnhancedUserList.setAdapter(mFriendsAndFollowerAdapter);
            mEnhancedUserList.setOnItemClickListener(new ContactCardFragmentFriendsItemClickListener(this));
        }
    }

    public View createProfileTabs(ViewGroup parent) {
        // Each of the three count buttons routes to onClick with this fragment as the listener.
        View tabs = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_tabs, parent, false);
        tabs.findViewById(R.id.friendCountButton).setOnClickListener(this);
        tabs.findViewById(R.id.followersCountButton).setOnClickListener(this);
        tabs.findViewById(R.id.roomCountButton).setOnClickListener(this);
        updateProfileTabs(tabs);
        return tabs;
    }

    public void updateProfileTabs(View tabs) {
        ((TextView) tabs.findViewById(R.id.friendCount)).setText(String.valueOf(mContact != null ? mContact.getEnhancedFriendCount() : 0));
        ((TextView) tabs.findViewById(R.id.followersCount)).setText(String.valueOf(mContact != null ? mContact.getEnhancedFollowerCount() : 0));
        ((TextView) tabs.findViewById(R.id.roomCount)).setText(String.valueOf(mContact != null ? mContact.getEnhancedRoomCount() : 0));
        tabs.findViewById(R.id.friendsIndicator).setVisibility(mTab == TAB_FRIENDS ? View.VISIBLE : View.INVISIBLE);
        tabs.findViewById(R.id.followersIndicator).setVisibility(mTab == TAB_FOLLOWERS ? View.VISIBLE : View.INVISIBLE);
        tabs.findViewById(R.id.roomsIndicator).setVisibility(mTab == TAB_ROOMS ? View.VISIBLE : View.INVISIBLE);
    }

    /** A tab of the profile tabs was tapped. */
    @Override
    public void onClick(View v) {
        // Only these three buttons use this listener, so any other id means the Rooms tab.
        if (v.getId() == R.id.friendCountButton) {
            showTab(TAB_FRIENDS);
        } else if (v.getId() == R.id.followersCountButton) {
            showTab(TAB_FOLLOWERS);
        } else {
            showTab(TAB_ROOMS);
        }
    }

    void enterRoom(Room room, int flags) {
        mNavigationInteractionListener.enterRoom(room, flags);
    }

    void joinRoom(String roomId, String source, Rpc.Callback<Pickleback.JoinRoomResponse> cb) {
        mRoomListListener.joinRoom(roomId, source, cb);
    }

    void onAddFriendButtonClicked() {
        // Without a contact there is nobody to add, so the tap does nothing.
        if (mContact == null) {
            return;
        }
        // Disabled so a second tap cannot send another request; onAddedUser enables it again.
        mAddFriendButton.setEnabled(false);
        AppState.INSTANCE.addFriend(mContact, this);
    }

    void openSettings() {
        mNavigationInteractionListener.showEditProfile();
    }

    @Override
    public void onFriendAddComplete() {
        mFriendsAndFollowerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAddedUser(Status status, String userId) {
        // The answer may arrive after the fragment has left its activity; then nothing is touched.
        if (getActivity() == null) {
            return;
        }
        mAddFriendButton.setEnabled(true);
        if (status.ok()) {
            // A successful add hides the button for the rest of this card's life; on failure it
            // stays visible and can be tapped again.
            mAddFriendButton.setVisibility(View.GONE);
            mFriendsAndFollowerAdapter.notifyDataSetChanged();
        } else {
            Util.shortToast("There was a problem adding that friend. Please try again later.");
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
}
