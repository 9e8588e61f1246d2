/*
 * Shows the user's rooms from AppState and lets the search box switch one ListView among three
 * adapters: the room list, room matches and people matches. Every edit and every tab click goes
 * through search(), which fills the chosen search adapter from local data and posts mServerSearch
 * on the shared handler; each new call cancels the pending post, so the server is queried only
 * after typing pauses. Server replies come back through appendRooms or appendUsers and are kept
 * only while their query and adapter are still on screen. The room adapter is rebuilt on room
 * notifications and whenever the fragment becomes visible.
 */
package com.solveria.typhoid.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.CreateAndOpenRoomTask;
import com.solveria.typhoid.FragmentUtils;
import com.solveria.typhoid.MainActivity;
import com.solveria.typhoid.NavigationInteractionListener;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.RoomListListener;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.UserSearch;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.adapters.RoomAdapter;
import com.solveria.typhoid.adapters.RoomListPeopleSearchAdapter;
import com.solveria.typhoid.adapters.RoomListRoomSearchAdapter;
import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.Room;
import com.solveria.typhoid.model.RoomListSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's rooms, newest activity first. Typing in the search box switches the list to a
 * search over rooms or people (two tabs): local matches show at once, the server's are appended
 * once typing pauses. The menu creates a room or opens the recommended rooms.
 */
public class RoomListFragment extends Fragment implements AppState.RoomSearchRoomsCallback,
        AppState.RoomSearchPeopleCallback {
    private static final String TAG = Util.getLogTag(RoomListFragment.class);

    /**
     * Set in onAttach from the parent; RoomAdapter gets mRoomListListener at view creation, and
     * item clicks use both.
     */
    private RoomListListener mRoomListListener;
    private NavigationInteractionListener mNavigationInteractionListener;

    private ListView mList;
    private EditText mSearchInput;
    private View mSearchTabs, mNoRooms, mNoMatches;
    private TextView mRoomSearchTab, mUserSearchTab;
    /**
     * Built once per view; search() swaps them on mList rather than refilling a single adapter.
     */
    private RoomAdapter mRoomAdapter;
    private RoomListRoomSearchAdapter mRoomSearchAdapter;
    private RoomListPeopleSearchAdapter mPeopleSearchAdapter;
    /**
     * Holds the current search type and query and receives server responses; the tab type survives
     * clearing the box, only the query is reset.
     */
    private final RoomListSearch mSearch = new RoomListSearch();

    /**
     * Rebuilds the room adapter on either registered notification, even while a search adapter is
     * the one showing.
     */
    private final NotificationCenter.Callback mRoomsChanged = new NotificationCenter.Callback() {
        @Override
        public void receive(Object arg1, Object arg2) {
            refreshRooms();
        }
    };

    /**
     * Debounced server search: typing c, a, t quickly cancels the posts for c and ca, so only cat
     * is sent, WAIT_BEFORE_SEARCH_MS after the last key.
     */
    private final Runnable mServerSearch = new Runnable() {
        @Override
        public void run() {
            searchServer();
        }
    };

    public static RoomListFragment newInstance() {
        return new RoomListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mRoomListListener = FragmentUtils.getParent(this, RoomListListener.class);
        mNavigationInteractionListener = FragmentUtils.getParent(this, NavigationInteractionListener.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the framework to call onCreateOptionsMenu and onOptionsItemSelected below.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.room_list, container, false);
        mList = (ListView) root.findViewById(R.id.list);
        mNoRooms = root.findViewById(R.id.rooms_list_empty_placeholder);
        mNoMatches = root.findViewById(R.id.searchOverlay);
        // Starts in the room-list state; search() swaps the empty view between mNoRooms and
        // mNoMatches.
        mList.setEmptyView(mNoRooms);
        mRoomAdapter = new RoomAdapter(getActivity(), R.layout.user_room_row, mRoomListListener);
        mRoomSearchAdapter = new RoomListRoomSearchAdapter(getActivity(), R.layout.search_result_room_row);
        mPeopleSearchAdapter = new RoomListPeopleSearchAdapter(getActivity(), R.layout.search_result_people_row);
        mList.setAdapter(mRoomAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are a Contact from the people search or a Room from the room list or room
                // search.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Contact) {
                    mNavigationInteractionListener.showContactCard((Contact) item);
                } else if (AppState.INSTANCE.getRoom(((Room) item).getId()) != null) {
                    mRoomListListener.enterRoom(AppState.INSTANCE.getRoom(((Room) item).getId()), 0);
                } else {
                    // A room found by search that the user is not in: its card, with join.
                    mRoomListListener.showRoom((Room) item);
                }
            }
        });
        root.findViewById(R.id.create_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateRoomDialog();
            }
        });

        mSearchTabs = root.findViewById(R.id.roomListSearchTabs);
        mRoomSearchTab = (TextView) root.findViewById(R.id.roomSearch);
        mUserSearchTab = (TextView) root.findViewById(R.id.userSearch);
        // One listener for both tabs; comparing the clicked view with mRoomSearchTab picks the
        // type, and search() redraws with it.
        View.OnClickListener tabClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearch.setType(v == mRoomSearchTab ? RoomListSearch.SearchType.ROOM : RoomListSearch.SearchType.PEOPLE);
                search();
            }
        };
        mRoomSearchTab.setOnClickListener(tabClick);
        mUserSearchTab.setOnClickListener(tabClick);
        // Rooms is the default tab, set before any text so the first search() already has a type.
        mSearch.setType(RoomListSearch.SearchType.ROOM);

        mSearchInput = (EditText) root.findViewById(R.id.searchInput);
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search();
            }
        });

        // Both notifications share mRoomsChanged; unregister(this) in onDestroyView drops both.
        NotificationCenter.register(Constants.ACTION_ROOMS_RELOADED, this, mRoomsChanged);
        NotificationCenter.register(Constants.ACTION_ROOMLIST_RESORTED, this, mRoomsChanged);
        refreshRooms();
        return root;
    }

    @Override
    public void onDestroyView() {
        NotificationCenter.unregister(this);
        // Cancels a pending server search so it cannot run after the views it reads and fills are
        // gone.
        AppState.INSTANCE.handler.removeCallbacks(mServerSearch);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Rooms created, joined or left on the screens above this one.
        if (!hidden) {
            refreshRooms();
        }
    }

    private void refreshRooms() {
        // Notification is off while clearing and adding so observers get one change instead of one
        // per call; ArrayAdapter's notifyDataSetChanged turns it back on.
        mRoomAdapter.setNotifyOnChange(false);
        mRoomAdapter.clear();
        mRoomAdapter.addAll(Arrays.asList(AppState.INSTANCE.getRooms()));
        mRoomAdapter.notifyDataSetChanged();
    }

    /* Search */

    private String getQuery() {
        // Trimmed, so a box of spaces counts as empty and search() shows the room list.
        return mSearchInput.getText().toString().trim();
    }

    /** Local matches now; the server once typing pauses. An empty box shows the rooms again. */
    private void search() {
        String query = getQuery();
        // Cancel first so a pending server search for older text never runs, including when the
        // box was just emptied.
        AppState.INSTANCE.handler.removeCallbacks(mServerSearch);
        if (query.isEmpty()) {
            mSearch.setQuery(null);
            mSearchTabs.setVisibility(View.GONE);
            mNoMatches.setVisibility(View.GONE);
            mList.setEmptyView(mNoRooms);
            mList.setAdapter(mRoomAdapter);
            return;
        }
        mSearch.setQuery(query);
        mSearchTabs.setVisibility(View.VISIBLE);
        // Hidden by hand because setEmptyView on mNoMatches leaves the previous empty view's
        // visibility as it was.
        mNoRooms.setVisibility(View.GONE);
        mList.setEmptyView(mNoMatches);
        // The tab highlight follows mSearch's type, either just set by a tab click or kept from
        // before.
        boolean rooms = mSearch.getType() == RoomListSearch.SearchType.ROOM;
        mRoomSearchTab.setSelected(rooms);
        mUserSearchTab.setSelected(!rooms);
        if (rooms) {
            // Local room matches replace whatever the search adapter showed for the previous text.
            List<Room> local = new ArrayList<Room>();
            for (Room room : AppState.INSTANCE.getRooms()) {
                if (room.matchesSearchFilter(query)) {
                    local.add(room);
                }
            }
            mRoomSearchAdapter.clear();
            mRoomSearchAdapter.addAll(local);
            mList.setAdapter(mRoomSearchAdapter);
        } else {
            List<Contact> local = new ArrayList<Contact>();
            for (Contact c : AppState.INSTANCE.getFriends()) {
                if (c.matchesSearchFilter(query)) {
                    local.add(c);
                }
            }
            mPeopleSearchAdapter.clear();
            mPeopleSearchAdapter.addAll(local);
            mList.setAdapter(mPeopleSearchAdapter);
        }
        // Posted only for a non-empty query; the empty path returned above without posting.
        AppState.INSTANCE.handler.postDelayed(mServerSearch, UserSearch.WAIT_BEFORE_SEARCH_MS);
    }

    private void searchServer() {
        // Read again when the post runs; the final copy lets each callback report which text it
        // answers.
        final String query = getQuery();
        if (query.isEmpty()) {
            return;
        }
        // The first page only: the local matches were just shown again from scratch.
        Pickleback.RoomSearchRequest req = Pickleback.RoomSearchRequest.newBuilder().setQuery(query).setPage(1).build();
        if (mSearch.getType() == RoomListSearch.SearchType.ROOM) {
            PicklebackClient.INSTANCE.GetRoomSearchRoom(req, new Rpc.Callback<Pickleback.GetRoomSearchRoomResponse>() {
                @Override
                public void done(Status status, Pickleback.GetRoomSearchRoomResponse response) {
                    // On failure only a warning is logged; the local matches stay on screen.
                    if (status.ok()) {
                        mSearch.setResponse(query, response, RoomListFragment.this);
                    } else {
                        OKLog.w(TAG, "room search failed: " + status);
                    }
                }
            });
        } else {
            PicklebackClient.INSTANCE.GetRoomSearchPeople(req, new Rpc.Callback<Pickleback.GetRoomSearchPeopleResponse>() {
                @Override
                public void done(Status status, Pickleback.GetRoomSearchPeopleResponse response) {
                    if (status.ok()) {
                        mSearch.setResponse(query, response, RoomListFragment.this);
                    } else {
                        OKLog.w(TAG, "people search failed: " + status);
                    }
                }
            });
        }
    }

    /** Rooms the server found that the user is not in. */
    @Override
    public void appendRooms(String query, List<Room> rooms) {
        // Drops stale replies: if the box now reads cats but this answer is for cat, or the user
        // switched to people or cleared the box, nothing is added. Kept results are appended after
        // the local matches.
        if (query.equals(getQuery()) && mList.getAdapter() == mRoomSearchAdapter) {
            mRoomSearchAdapter.addAll(rooms);
        }
    }

    /** People the server found who are not friends. */
    @Override
    public void appendUsers(String query, List<Contact> people) {
        // Same staleness check as appendRooms, applied to the people adapter.
        if (query.equals(getQuery()) && mList.getAdapter() == mPeopleSearchAdapter) {
            mPeopleSearchAdapter.addAll(people);
        }
    }

    /* Menu */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_room_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id goes to the default handling.
        if (item.getItemId() == R.id.new_room) {
            showCreateRoomDialog();
            return true;
        } else if (item.getItemId() == R.id.recommended_rooms) {
            FragmentUtils.showDialogFragment(getFragmentManager(), RecommendedRoomsFragment.newInstance(), RecommendedRoomsFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Title, description and public or private; then the room is created and entered. */
    private void showCreateRoomDialog() {
        // Null parent, since the dialog supplies the container for the form.
        View form = LayoutInflater.from(getActivity()).inflate(R.layout.new_room_privacy_options, null);
        final EditText title = (EditText) form.findViewById(R.id.roomTitle);
        final EditText description = (EditText) form.findViewById(R.id.roomDescription);
        final CompoundButton isPublic = (CompoundButton) form.findViewById(R.id.roomPrivacySwitch);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_new_room_title)
                .setView(form)
                .setPositiveButton(R.string.createRoom, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank or all-space title falls back to the default title string; the
                        // description is passed trimmed, even when empty.
                        String t = title.getText().toString().trim();
                        // Starts with no other users, the title, the description and the privacy
                        // switch's state; the cast requires the host activity to be a
                        // MainActivity.
                        new CreateAndOpenRoomTask().start((MainActivity) getActivity(), null, new ArrayList<String>(),
                                t.isEmpty() ? getString(R.string.create_new_room_deafult_title) : t,
                                description.getText().toString().trim(), true, isPublic.isChecked(), null, false);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
