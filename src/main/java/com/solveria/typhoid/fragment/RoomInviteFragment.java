/*
 * Lists, for one person given by user id, the group rooms the user has that the person is not yet
 * in, plus a create-room row built from the person's name. newInstance stores both values as
 * arguments and onCreateView reads them back, fills a RoomInviteAdapter once from AppState and
 * attaches it to the list. In this file only the create-room row reacts to a list click; it starts
 * CreateAndOpenRoomTask with that one user.
 */
package com.solveria.typhoid.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.CreateAndOpenRoomTask;
import com.solveria.typhoid.MainActivity;
import com.solveria.typhoid.R;
import com.solveria.typhoid.adapters.RoomInviteAdapter;
import com.solveria.typhoid.model.Room;

import java.util.Collections;

/**
 * Picks the rooms to invite one person to: the user's group rooms that person is not in, each
 * with an invite button, under a row that starts a new room with them instead.
 */
public class RoomInviteFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static final String ARG_USER_ID = "userId";
    private static final String ARG_NAME = "name";

    public static RoomInviteFragment newInstance(String userId, String name) {
        RoomInviteFragment frag = new RoomInviteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_NAME, name);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is null unless the fragment was built through newInstance, so any other
        // construction fails here.
        final String userId = getArguments().getString(ARG_USER_ID);
        View root = inflater.inflate(R.layout.room_invite, container, false);
        ListView list = (ListView) root.findViewById(R.id.roomInviteList);
        final RoomInviteAdapter adapter = new RoomInviteAdapter(getActivity(), R.layout.room_invite_row, userId);
        // Inflated against the list so it gets the list's layout params, but not attached; it is
        // handed to the adapter below.
        View createRoom = inflater.inflate(R.layout.create_room_row, list, false);
        ((TextView) createRoom.findViewById(R.id.create_room_prompt)).setText(
                getString(R.string.create_new_room_desc, getArguments().getString(ARG_NAME)));
        adapter.setCreateRoomView(createRoom);
        for (Room room : AppState.INSTANCE.getRooms()) {
            // Only group rooms that do not already include the person; for example, a group with
            // members a and b is listed for user c but not for user a.
            if (room.isGroupRoom() && !room.getAllUserIds().contains(userId)) {
                adapter.add(room);
            }
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on room rows do nothing here; only the create-room row starts a room.
                if (adapter.createRoomRow(position)) {
                    // Singleton list holding just the chosen user; the cast requires the host
                    // activity to be a MainActivity.
                    new CreateAndOpenRoomTask().start((MainActivity) getActivity(), null, Collections.singletonList(userId),
                            null, null, true, false, null, false);
                }
            }
        });
        return root;
    }
}
