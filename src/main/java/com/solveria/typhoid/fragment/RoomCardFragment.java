/*
 * Shows one room's card, built from a Room passed through the fragment arguments. onCreate
 * rebuilds the room and starts a server fetch; updateRoomInfo fills the views whenever they exist.
 * The join button either enters a room AppState already holds or asks the navigation listener to
 * join, and joinDone handles the result: a request sent for admin approval, a room to enter, or an
 * error that re-enables the button.
 */
package com.solveria.typhoid.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.FragmentUtils;
import com.solveria.typhoid.NavigationInteractionListener;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.views.RoomAvatarView;

/**
 * The card of a room the user is usually not in: picture, title, #id, description, members (a tap
 * opens them) and a join button that lands in the room. The room is refreshed from the server on
 * open.
 */
public class RoomCardFragment extends Fragment {
    /**
     * Rebuilt from the arguments in onCreate, so it is set before any view exists.
     */
    Room mRoom;
    NavigationInteractionListener mNavigationInteractionListener;
    private View mRoot;

    public static RoomCardFragment newInstance(Room room) {
        RoomCardFragment fragment = new RoomCardFragment();
        Bundle args = new Bundle();
        // Paired with Room.loadFromBundle in onCreate; the room travels through the arguments,
        // which survive fragment recreation.
        room.writeToBundle(args);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mNavigationInteractionListener = FragmentUtils.getParent(this, NavigationInteractionListener.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoom = Room.loadFromBundle(getArguments());
        // Started once per fragment creation rather than per view, so its result may arrive before
        // or after the view is built.
        PicklebackClient.INSTANCE.GetFetchRoom(mRoom.getId(), Pickleback.GetRoomRequest.getDefaultInstance(),
                new RoomCardFragmentFetchRoomCallback(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.room_card, container, false);
        mRoot.findViewById(R.id.member_count_ll).setOnClickListener(new RoomCardFragmentMemberCountClickListener(this));
        mRoot.findViewById(R.id.join_button).setOnClickListener(new JoinClickListener());
        updateRoomInfo();
        return mRoot;
    }

    class JoinClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            joinRoom();
        }
    }

    void updateRoomInfo() {
        // Before onCreateView there are no views to fill; onCreateView calls this once the layout
        // exists.
        if (mRoot == null) {
            return;
        }
        ((RoomAvatarView) mRoot.findViewById(R.id.roomAvatarView)).setRoom(mRoom);
        ((TextView) mRoot.findViewById(R.id.room_title)).setText(mRoom.getTitle());
        ((TextView) mRoot.findViewById(R.id.room_id)).setText(Util.isNullOrEmpty(mRoom.getPublicId()) ? "" : "#" + mRoom.getPublicId());
        ((TextView) mRoot.findViewById(R.id.room_description)).setText(mRoom.getDescription());
        // For example, one member reads "1 member" and four read "4 members"; zero friends leaves
        // the friends line empty.
        int members = mRoom.getPeopleMemberCount();
        ((TextView) mRoot.findViewById(R.id.member_count)).setText(members + " " + Util.pluralize("member", "members", members));
        int friends = mRoom.getFriendsMemberCount();
        ((TextView) mRoot.findViewById(R.id.friends_in_room_text)).setText(friends == 0 ? ""
                : friends + " " + Util.pluralize("friend", "friends", friends) + " in this room");
        Button join = (Button) mRoot.findViewById(R.id.join_button);
        // A join on its way or a request sent (the button off until a join fails) keeps its text.
        if (join.isEnabled()) {
            // "Enter room" when AppState already holds the room, which is also the case joinRoom
            // checks.
            join.setText(AppState.INSTANCE.getRoom(mRoom.getId()) != null ? "Enter room" : "Join room");
        }
    }

    /**
     * A room I'm already in is just entered. Joining one that needs an admin's approval sends the
     * request and says so.
     */
    void joinRoom() {
        Room held = AppState.INSTANCE.getRoom(mRoom.getId());
        // A held room is entered directly, with no server call.
        if (held != null) {
            mNavigationInteractionListener.enterRoom(held, 0);
            return;
        }
        final Button join = (Button) mRoot.findViewById(R.id.join_button);
        // Disabled before the request so further taps cannot send a second join; only the failure
        // branch of joinDone enables it again.
        join.setEnabled(false);
        mNavigationInteractionListener.joinRoom(mRoom.getId(), "roomcard", new JoinCallback(join));
    }

    class JoinCallback implements Rpc.Callback<Pickleback.JoinRoomResponse> {
        /**
         * The button to update once the join finishes.
         */
        final Button mJoin;

        JoinCallback(Button join) {
            mJoin = join;
        }

        @Override
        public void done(Status status, Pickleback.JoinRoomResponse response) {
            joinDone(status, response, mJoin);
        }
    }

    private void joinDone(Status status, Pickleback.JoinRoomResponse response, Button join) {
        // Approval is checked first: an ok response needing an admin leaves the button disabled
        // with the request-sent text.
        if (status.ok() && response.getIsAdminOnlyApproval()) {
            join.setText(R.string.admin_only_request_sent);
        } else if (status.ok() && response.hasRoom()) {
            // Inserting into AppState makes later cards for this room show "Enter room".
            Room room = AppState.INSTANCE.getOrInsertRoom(response.getRoom().getId());
            room.updateData(response.getRoom(), true);
            mNavigationInteractionListener.enterRoom(room, 0);
        } else {
            join.setEnabled(true);
            Util.shortToast(join.getContext().getString(R.string.error_joining_room));
            // The logged message includes the status of the failed call.
            Util.logException(new Throwable(join.getContext().getString(R.string.crashlytics_error_joining_room) + ": " + status));
        }
    }
}
