/*
 * Lists a room's join requests and lets an admin approve or decline them. onCreateView builds a
 * ListView with an approve-all header, asks AppState for the room and subscribes to room updates.
 * Both the room callback and each update end in refresh, which rebuilds the rows from the room's
 * sorted members that are pending contacts or pending users. Row buttons and the header button
 * share one click handler: approving sends one RoomInvite for the chosen user ids, and declining
 * picks one of two remove calls by request kind. After a server call succeeds, the local Room is
 * changed, a join-request update is fired and the list is redrawn.
 */
package com.solveria.typhoid.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.views.ThumbnailView;

import java.util.ArrayList;
import java.util.List;

/**
 * People waiting for an admin to let them into a room: the room's pending users (people a member
 * asked to invite) and pending contacts (people asking to join). Approving invites them; declining
 * drops the request.
 */
public class JoinRequestsFragment extends Fragment implements AppState.GetRoomCallback, View.OnClickListener {
    private static final String TAG = Util.getLogTag(JoinRequestsFragment.class);

    /**
     * Key under which newInstance stores the room id and onCreateView reads it back.
     */
    private static final String ARG_ROOM_ID = "roomId";

    private String mRoomId;
    /**
     * Null until the AppState callback delivers the room; refresh does nothing before then, and
     * approve and decline read it.
     */
    private Room mRoom;
    private TextView mTotal;
    private View mApproveAll;
    /**
     * Cleared in onDestroyView, which is how late callbacks reaching refresh see that the view is
     * gone.
     */
    private ArrayAdapter<Contact> mAdapter;

    public static JoinRequestsFragment newInstance(String roomId) {
        JoinRequestsFragment frag = new JoinRequestsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ROOM_ID, roomId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read from the arguments each time the view is built, so a recreated fragment still knows
        // its room.
        mRoomId = getArguments().getString(ARG_ROOM_ID);
        ListView list = new ListView(getActivity());
        View header = inflater.inflate(R.layout.join_requests_approve_all_header, list, false);
        mTotal = (TextView) header.findViewById(R.id.totalJoinRequests);
        mApproveAll = header.findViewById(R.id.approveAllButton);
        mApproveAll.setOnClickListener(this);
        // Passing false keeps the header row itself from being selectable; only its approve-all
        // button reacts.
        list.addHeaderView(header, null, false);
        mAdapter = new ArrayAdapter<Contact>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Listeners are set once per inflated row; a recycled row keeps them, and only its
                // tags are changed below.
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.join_requests_row, null);
                    convertView.findViewById(R.id.approveButton).setOnClickListener(JoinRequestsFragment.this);
                    convertView.findViewById(R.id.declineJoinRequest).setOnClickListener(JoinRequestsFragment.this);
                }
                Contact c = getItem(position);
                ((ThumbnailView) convertView.findViewById(R.id.joinRequestUserImage)).setUserId(c.getUserId(), true);
                ((TextView) convertView.findViewById(R.id.joinRequestUserName)).setText(c.getDisplayName());
                // The tags carry the row's contact to onClick, which receives only the clicked
                // view.
                convertView.findViewById(R.id.approveButton).setTag(c);
                convertView.findViewById(R.id.declineJoinRequest).setTag(c);
                return convertView;
            }
        };
        list.setAdapter(mAdapter);
        // The load can finish after the view is gone; refresh's null checks cover that case.
        AppState.INSTANCE.getRoomAsync(mRoomId, this);
        // Requests that arrive or are handled elsewhere.
        NotificationCenter.registerWithFilter(Constants.ACTION_ROOM_UPDATED, mRoomId, this, new NotificationCenter.Callback() {
            @Override
            public void receive(Object arg1, Object arg2) {
                // Both arguments are ignored; refresh rereads mRoom.
                refresh();
            }
        });
        return list;
    }

    @Override
    public void callback(Status status, Room room) {
        // On failure mRoom stays null, so the list stays empty and refresh keeps doing nothing.
        if (!status.ok()) {
            Util.shortToast("Failed to load room; please try again later.");
            return;
        }
        mRoom = room;
        refresh();
    }

    private void refresh() {
        // Either value is null when the view is destroyed or the room has not loaded yet.
        if (mAdapter == null || mRoom == null) {
            return;
        }
        List<Contact> requests = getRequests();
        mAdapter.clear();
        mAdapter.addAll(requests);
        // For example, three requests give "3 requests" and, being more than one, show
        // approve-all; with a single request the header button is hidden, since that row's own
        // button does the same.
        mTotal.setText(Util.pluralize("1 request", requests.size() + " requests", requests.size()));
        mApproveAll.setVisibility(requests.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private List<Contact> getRequests() {
        List<Contact> requests = new ArrayList<Contact>();
        for (Contact c : mRoom.getSortedRoomMembers()) {
            // A member is added once even when both tests hold, because each member is visited
            // once.
            if (mRoom.isPendingContact(c) || mRoom.isPendingUser(c.getUserId())) {
                requests.add(c);
            }
        }
        return requests;
    }

    @Override
    public void onDestroyView() {
        // Unregistering this same object stops room updates from reaching a fragment that has no
        // view.
        NotificationCenter.unregister(this);
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The tag set in getView names the contact whose decline was tapped.
        if (v.getId() == R.id.declineJoinRequest) {
            decline((Contact) v.getTag());
            return;
        }
        List<String> userIds = new ArrayList<String>();
        if (v.getId() == R.id.approveButton) {
            userIds.add(((Contact) v.getTag()).getUserId());
        } else {
            for (Contact c : getRequests()) {
                userIds.add(c.getUserId());
            }
        }
        approve(userIds);
    }

    /**
     * Approving is inviting them; the room then takes the approval itself, as it takes a decline
     * (a room fetched now could come back after a later decline and bring its request back).
     */
    private void approve(final List<String> userIds) {
        // All ids go into one invite request, so approve-all costs a single server round trip.
        Pickleback.RoomInviteRequest req = Pickleback.RoomInviteRequest.newBuilder().addAllUserIds(userIds).build();
        PicklebackClient.INSTANCE.RoomInvite(mRoomId, req, new Rpc.Callback<Pickleback.EmptyResponse>() {
            @Override
            public void done(Status status, Pickleback.EmptyResponse response) {
                if (!status.ok()) {
                    Util.shortToast("There was a problem approving that request. Please try again later.");
                    return;
                }
                // The local room changes only after the server confirms, so a failed call leaves
                // the rows as they were.
                mRoom.approvePendingUsers(userIds);
                updated();
            }
        });
    }

    private void decline(final Contact c) {
        // A request that is not a pending contact is handled as a pending user and removed from
        // the room by user id.
        if (!mRoom.isPendingContact(c)) {
            Pickleback.RemoveRoomUserRequest req = Pickleback.RemoveRoomUserRequest.newBuilder().setUserId(c.getUserId()).build();
            PicklebackClient.INSTANCE.RemoveRoomUser(mRoomId, req, new Rpc.Callback<Pickleback.EmptyResponse>() {
                @Override
                public void done(Status status, Pickleback.EmptyResponse response) {
                    if (!status.ok()) {
                        Util.shortToast("There was a problem declining that request. Please try again later.");
                        return;
                    }
                    // Mirrors the server removal locally so refresh drops the row without
                    // refetching.
                    mRoom.removeRoomMember(c.getUserId());
                    updated();
                }
            });
            return;
        }
        // Pending contacts are named by their pending contact id, not by user id.
        Pickleback.RoomRemovePendingInviteRequest req = Pickleback.RoomRemovePendingInviteRequest.newBuilder()
                .setRemoveId(c.getPendingContactId()).build();
        PicklebackClient.INSTANCE.RoomRemovePendingInvite(mRoomId, req, new Rpc.Callback<Pickleback.RoomRemovePendingInviteResponse>() {
            @Override
            public void done(Status status, Pickleback.RoomRemovePendingInviteResponse response) {
                if (!status.ok()) {
                    Util.shortToast("There was a problem declining that request. Please try again later.");
                    return;
                }
                // This call returns the room, whose data replaces the local copy instead of an
                // edit by hand.
                mRoom.updateData(response.getRoom(), true);
                updated();
            }
        });
    }

    private void updated() {
        // Fires with the room as payload before redrawing this list.
        NotificationCenter.fire(Constants.ACTION_ROOM_JOIN_REQUEST_UPDATE, mRoomId, mRoom, null);
        refresh();
    }
}
