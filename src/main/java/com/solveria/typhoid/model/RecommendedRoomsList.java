/*
 * Accumulates recommended rooms across paged server responses, merging rooms by ID and tracking
 * which ones the user dismissed. setResponse merges each page and recomputes an estimated total.
 * getRooms hides dismissed rooms without removing them, so a later undismissed count stays
 * consistent.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class RecommendedRoomsList {
    private static final String TAG = Util.getLogTag(RecommendedRoomsList.class);

    private List<RecommendedRoom> mRecommendedRooms = new ArrayList<>();
    private HashMap<String, RecommendedRoom> mRecommendedRoomsMap = new HashMap<>();
    private HashSet<String> mDismissedRooms = new HashSet<>();

    /**
     * Paging values are set from every response and read by callers to choose the next page.
     */
    private int mLastPageFetched = 0;
    private int mLastPageSizeFetched = 0;
    /**
     * The value is -1 until the first setResponse call.
     */
    private int mTotal = -1; // placeholder until we know server's value, see below
    private boolean mFetchedAll = false;

    /**
     * A page with fewer results than the page size marks the end. For example, 7 results with a
     * page size of 10 sets mFetchedAll.
     */
    public void setResponse(Pickleback.GetRecommendedRoomsResponse response) {
        // are we at the end of our rainbow? (like, for these sets)
        mFetchedAll = response.getResultsList().size() < response.getPageSize();
        setLastPageFetched(response.getPage());
        setLastPageSizeFetched(response.getPageSize());

        // if we're fetching the first page again, reset entire list
         if (response.hasPage() && (response.getPage() == 1)) {
             // A first-page response drops earlier rooms, but the dismissed set is kept.
             OKLog.i(TAG, "Clearing recommended rooms");
             mRecommendedRooms.clear();
             mRecommendedRoomsMap.clear();
         }

        // load in all recommended rooms
        setRooms(response.getResultsList());

        // calculate kinda gross estimate of total rooms
        // subtract rooms we already in or dismissed
        int foundDismissed = 0, foundInRoomsList = 0;
        // For example, a server total of 20, with 2 loaded rooms dismissed and 1 already joined
        // (non-pending), gives mTotal = 17. Rooms that have not been loaded are not checked.
        for (RecommendedRoom r : mRecommendedRooms) {
            foundDismissed += mDismissedRooms.contains(r.getId()) ? 1 : 0;
            Room roomInRoomList = AppState.INSTANCE.getRoom(r.getId());
            if (roomInRoomList != null && !roomInRoomList.isPending()) {
                foundInRoomsList++;
            }
        }
        mTotal = response.getTotal()
                - foundDismissed
                - foundInRoomsList;
    }

    /**
     * Clamps the total at 0 and logs an exception if it goes below zero.
     */
    public void decrementTotal() {
        this.mTotal--;
        if (mTotal < 0) {
            this.mTotal = 0;
            Util.logException(new Throwable("Total recommended rooms is negative"));
        }
    }

    private void setRooms(List<Pickleback.Room> rooms) {
        for (Pickleback.Room pbr : rooms) {
            // A room already present keeps its list position and object, and its data is refreshed
            // in place.
            RecommendedRoom rr = mRecommendedRoomsMap.get(pbr.getId());
            if (rr == null) {
                rr = new RecommendedRoom(pbr);
                mRecommendedRooms.add(rr);
                mRecommendedRoomsMap.put(pbr.getId(), rr);
            } else {
                rr.updateData(pbr, false);
            }
        }
    }

    public void dismiss(String roomId) {
        mDismissedRooms.add(roomId);
    }

    private void setLastPageFetched(int fetched) {
        this.mLastPageFetched = fetched;
    }

    private void setLastPageSizeFetched(int pageSize) {
        this.mLastPageSizeFetched = pageSize;
    }

    public int getLastPageFetched() {
        return mLastPageFetched;
    }

    public int getLastPageSizeFetched() {
        return mLastPageSizeFetched;
    }

    public int getTotalRecommendations() {
        return mTotal;
    }

    public boolean hasFetchedAll() { return mFetchedAll; }

    /**
     * Returns a new list each call, in arrival order, leaving out dismissed rooms.
     */
    public List<RecommendedRoom> getRooms() {
        List<RecommendedRoom> rooms = new ArrayList<>();
        for (RecommendedRoom rr : mRecommendedRooms) {
            if (!mDismissedRooms.contains(rr.getId())) {
                rooms.add(rr);
            }
        }
        return rooms;
    }
}
