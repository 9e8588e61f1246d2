/*
 * Lets the user choose which friend with a broadcast room is tuned into one room, or clear that
 * choice. onCreate resolves the room from the ROOM_ID argument, collects every friend with a
 * non-empty broadcast room id into an id list and an id-to-name map, and reads the room's current
 * tuned id. The adapter reads these fields directly, so they must be filled before onCreateView
 * builds it. A row tap calls tuneIn, which toggles the choice, writes it to the room, redraws the
 * rows and fires a room notification.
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
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.Room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tunes a broadcaster into the room, from the room's menu. The broadcasters are the friends who
 * have a broadcast room; tapping one tunes it in, tapping the tuned one tunes it out.
 */
public class TuneInFragment extends Fragment {
    /**
     * Package-private so the adapter can read it; list position equals row position, so a click's
     * position indexes straight into it.
     */
    List<String> mCelebrityIds = new ArrayList<String>();
    Map<String, String> mCelebrityNamesById = new HashMap<String, String>();
    /**
     * Null means nothing is tuned in; the adapter compares each row's id against it to show the
     * marker.
     */
    String mTunedInCelebrityId;
    private Room mRoom;
    private TuneInFragmentCelebrityAdapter mAdapter;

    public static TuneInFragment newInstance(String roomId) {
        TuneInFragment fragment = new TuneInFragment();
        Bundle args = new Bundle();
        args.putString(Constants.ROOM_ID, roomId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the argument set by newInstance: without arguments getArguments() returns null and
        // this line throws.
        mRoom = AppState.INSTANCE.getOrInsertRoom(getArguments().getString(Constants.ROOM_ID));
        for (Contact c : AppState.INSTANCE.getFriends()) {
            if (!Util.isNullOrEmpty(c.getBroadcastRoomId())) {
                mCelebrityIds.add(c.getUserId());
                mCelebrityNamesById.put(c.getUserId(), c.getDisplayName());
            }
        }
        List<String> tuned = mRoom.getTunedIds();
        // Only the first of the room's tuned ids is tracked; an empty list means none.
        mTunedInCelebrityId = tuned.isEmpty() ? null : tuned.get(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_tunein, container, false);
        ((TextView) root.findViewById(R.id.tuneInPrompt)).setText(mCelebrityIds.isEmpty()
                ? "None of your friends broadcasts yet."
                : "Tune a broadcaster into " + mRoom.getTitle());
        ListView list = (ListView) root.findViewById(R.id.celebrityListView);
        mAdapter = new TuneInFragmentCelebrityAdapter(this, getActivity(), R.layout.tunein_list_row);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new CelebrityClickListener());
        return root;
    }

    class CelebrityClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            tuneIn(mCelebrityIds.get(position));
        }
    }

    void tuneIn(String celebrityId) {
        // Toggle: with "u1" tuned in, tapping u1 clears it to null, while tapping u2 replaces it
        // with u2.
        if (celebrityId.equals(mTunedInCelebrityId)) {
            mTunedInCelebrityId = null;
            mRoom.setTunedId(null, null);
        } else {
            mTunedInCelebrityId = celebrityId;
            mRoom.setTunedId(celebrityId, mCelebrityNamesById.get(celebrityId));
        }
        mAdapter.notifyDataSetChanged();
        // Listeners receive null as the tuned id when the tap cleared it.
        NotificationCenter.fire(Constants.ACTION_ROOM_TUNED_IN_STATE_UPDATED, mRoom.getId(), mTunedInCelebrityId, null);
    }
}
