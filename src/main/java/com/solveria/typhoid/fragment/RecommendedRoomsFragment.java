/*
 * Shows recommended rooms in a dialog, fetching page 1 when the view is built and later pages as
 * the last row is drawn. Each response goes to done, which stores it in RecommendedRoomsList and
 * redraws the list through showRooms; that list model is the only source of rows. Ignoring a room
 * asks the server first and then removes it from the model. Tapping a row dismisses the dialog and
 * hands the room to the RoomListListener found at attach. A preference, read by showAtLaunch and
 * toggled from the dialog, decides whether it opens at launch.
 */
package com.solveria.typhoid.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Constants;
import com.solveria.typhoid.FragmentUtils;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.R;
import com.solveria.typhoid.RecommendListInteraction;
import com.solveria.typhoid.RoomListListener;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.adapters.RoomListRoomSearchAdapter;
import com.solveria.typhoid.model.RecommendedRoomsList;
import com.solveria.typhoid.model.Room;

/**
 * Popup of rooms recommended to the user (public rooms he is not in), each with a join and an
 * ignore button, paged in as the list's end shows; a tap opens the room's card. Its "show at app
 * launch" check is kept in prefs and read at launch.
 */
public class RecommendedRoomsFragment extends DialogFragment implements AdapterView.OnItemClickListener,
        Rpc.Callback<Pickleback.GetRecommendedRoomsResponse>, RecommendListInteraction {
    public static final String TAG = Util.getLogTag(RecommendedRoomsFragment.class);

    /**
     * Package-private so the show-at-launch listener can reach it.
     */
    View mShowAtLaunchCheck;
    private View mEmptyView;
    private RoomListRoomSearchAdapter mAdapter;
    private final RecommendedRoomsList mRecommendedRooms = new RecommendedRoomsList();
    private RoomListListener mRoomListListener;
    /**
     * Page last asked of the server; compared with the model's last fetched page, it keeps at most
     * one page request in flight.
     */
    private int mPageRequested = 1;

    public static RecommendedRoomsFragment newInstance() {
        return new RecommendedRoomsFragment();
    }

    /** At launch, when the user wants it (the default). */
    public static void showAtLaunch(FragmentActivity activity) {
        // Defaults to true, so the popup shows until the user turns it off.
        if (AppState.INSTANCE.getPrefs().getBoolean(Constants.SHOW_RECOMMENDED_ROOMS_ON_LAUNCH, true)) {
            FragmentUtils.showDialogFragment(activity.getSupportFragmentManager(), newInstance(), TAG);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Looked up once at attach; onItemClick relies on it.
        mRoomListListener = FragmentUtils.getParent(this, RoomListListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog gets its content, which happens
        // after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.recommended_rooms, container, false);
        ListView list = (ListView) root.findViewById(R.id.recommended_rooms_list);
        mAdapter = new RoomListRoomSearchAdapter(getActivity(), R.layout.search_result_room_row) {
            /** Rows get an ignore button; the last row asks for the next page. */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Captured at bind time so the ignore button acts on the room this row now shows,
                // even in a recycled row.
                final String roomId = getItem(position).getId();
                row.findViewById(R.id.ignore_button).setVisibility(View.VISIBLE);
                row.findViewById(R.id.ignore_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ignoreRoom(roomId);
                    }
                });
                // For example, once page 1 has arrived, both the request counter and the last
                // fetched page are 1, so drawing the last row asks for page 2 and the counter
                // becomes 2; further draws of that row see 2 against 1 and send nothing until page
                // 2 comes in.
                if (position == getCount() - 1 && !mRecommendedRooms.hasFetchedAll()
                        && mPageRequested == mRecommendedRooms.getLastPageFetched()) {
                    mPageRequested++;
                    PicklebackClient.INSTANCE.GetRecommendedRooms(
                            Pickleback.GetRecommendedRoomsRequest.newBuilder().setPage(mPageRequested).build(), RecommendedRoomsFragment.this);
                }
                return row;
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        mEmptyView = root.findViewById(R.id.recommended_rooms_empty_text);
        root.findViewById(R.id.recommended_rooms_close).setOnClickListener(new RecommendedRoomsFragmentDismissListener(this, this));
        mShowAtLaunchCheck = root.findViewById(R.id.show_at_launch_check);
        RecommendedRoomsFragmentShowAtLaunchListener showAtLaunch = new RecommendedRoomsFragmentShowAtLaunchListener(this, this);
        mShowAtLaunchCheck.setOnClickListener(showAtLaunch);
        root.findViewById(R.id.show_at_launch_text).setOnClickListener(showAtLaunch);
        // The checkmark starts from the stored preference, with the same default as showAtLaunch.
        updateShowAtAppLaunchView(AppState.INSTANCE.getPrefs().getBoolean(Constants.SHOW_RECOMMENDED_ROOMS_ON_LAUNCH, true));
        // Only page 1 is asked for here; later pages come from the last-row check in getView.
        PicklebackClient.INSTANCE.GetRecommendedRooms(Pickleback.GetRecommendedRoomsRequest.newBuilder().setPage(1).build(), this);
        return root;
    }

    @Override
    public void done(Status status, Pickleback.GetRecommendedRoomsResponse response) {
        // A response that arrives after onDestroyView is dropped, since there is no list to fill.
        if (mAdapter == null) {
            return;
        }
        if (status.ok()) {
            mRecommendedRooms.setResponse(response);
        } else {
            // Failure keeps the rooms already held and still redraws, so the empty text shows when
            // nothing is held.
            OKLog.w(TAG, "couldn't get recommended rooms: " + status);
        }
        showRooms();
    }

    private void showRooms() {
        // Rows are rebuilt in full from the model each time, so the model alone decides what is
        // listed.
        mAdapter.clear();
        mAdapter.addAll(mRecommendedRooms.getRooms());
        mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** A row's ignore button: the server stops recommending the room. */
    void ignoreRoom(final String roomId) {
        PicklebackClient.INSTANCE.DismissRecommendedRoom(roomId, Pickleback.EmptyRequest.getDefaultInstance(),
                new Rpc.Callback<Pickleback.EmptyResponse>() {
            @Override
            public void done(Status status, Pickleback.EmptyResponse response) {
                if (status.ok()) {
                    // The room leaves the model only on success; a failed ignore keeps its row.
                    mRecommendedRooms.dismiss(roomId);
                    onRoomIgnoreSuccess();
                } else {
                    onRoomIgnoreFailure();
                }
            }
        });
    }

    @Override
    public void onRoomIgnoreSuccess() {
        mRecommendedRooms.decrementTotal();
        // The ignore can finish after the view is destroyed; the model is still updated, but
        // nothing is redrawn.
        if (mAdapter != null) {
            showRooms();
        }
    }

    @Override
    public void onRoomIgnoreFailure() {
        Util.shortToast("Sorry, that room can't be hidden now. Please try again later.");
    }

    @Override
    public void onDestroyView() {
        mAdapter = null;
        super.onDestroyView();
    }

    /** A room's card, where it can be joined. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The room is read before dismiss, which leads to onDestroyView clearing mAdapter.
        Room room = mAdapter.getItem(position);
        dismiss();
        mRoomListListener.showRoom(room);
    }

    void setShowAtAppLaunch(boolean show) {
        // Same key and default that showAtLaunch and onCreateView read.
        AppState.INSTANCE.getPrefs().edit().putBoolean(Constants.SHOW_RECOMMENDED_ROOMS_ON_LAUNCH, show).apply();
    }

    void updateShowAtAppLaunchView(boolean show) {
        // The selected state is what draws the check.
        mShowAtLaunchCheck.setSelected(show);
    }
}
