/*
 * Holds the state of one room or people search: its type, query, paging values, and the latest
 * page of results. Changing the type or the query resets the paging and results through reset. The
 * two setResponse overloads drop responses that no longer match the current query or type, or that
 * are for an earlier page than the last one fetched. They replace the stored results with entries
 * not already known to AppState, pass them to the callback, and clear the fetching flag. The
 * paging size and total change only through their setters and reset.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.Pickleback;

import java.util.ArrayList;
import java.util.List;

public class RoomListSearch {
    private static final String TAG = RoomListSearch.class.getName();

    public enum SearchType {
        ROOM, PEOPLE
    }

    private SearchType mType;
    private String mQuery;
    private boolean mIsFetching;
    private boolean mFetchedAll;
    private boolean isLocalSearchDone;

    private List<Contact> people = new ArrayList<>();
    private List<Room> rooms = new ArrayList<>();

    private int mLastPageFetched = 0;
    private int mLastPageSizeFetched = 0;
    private int mTotal;

    public SearchType getType() {
        return mType;
    }

    public void setType(SearchType type) {
        // reset runs before the new type is stored, so the results and paging from the old type
        // are discarded.
        if (!type.equals(mType)) {
            reset();
        }
        this.mType = type;

    }

    public int getmLastPageFetched() {
        return mLastPageFetched;
    }

    public void setmLastPageFetched(int mLastPageFetched) {
        this.mLastPageFetched = mLastPageFetched;
    }

    public int getmLastPageSizeFetched() {
        return mLastPageSizeFetched;
    }

    public void setmLastPageSizeFetched(int mLastPageSizeFetched) {
        this.mLastPageSizeFetched = mLastPageSizeFetched;
    }

    public int getmTotal() {
        return mTotal;
    }

    public void setmTotal(int mTotal) {
        this.mTotal = mTotal;
    }

    public List<Contact> getPeople() {
        return people;
    }

    public void setPeople(List<Contact> people) {
        this.people = people;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public void setRooms(List<Room> rooms) {
        this.rooms = rooms;
    }

    public boolean isFetching() {
        return mIsFetching;
    }

    public void setFetching(boolean isFetching) {
        this.mIsFetching = isFetching;
    }

    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        // A null query skips reset but still replaces mQuery with null.
        if (query != null && !query.equals(mQuery)) {
            reset();
        }
        this.mQuery = query;

    }

    /**
     * mQuery, mType and isLocalSearchDone are left untouched here.
     */
    private void reset() {
        mIsFetching = false;
        mFetchedAll = false;
        mLastPageFetched = 0;
        mLastPageSizeFetched = 0;
        mTotal = 0;
        people = new ArrayList<>();
        rooms = new ArrayList<>();
    }

    /**
     * A response is dropped if its query or type no longer match, or if its page is older than the
     * last one fetched. For example, with page 3 fetched, page 2 is ignored, but page 3 again is
     * accepted.
     */
    public void setResponse(String query, Pickleback.GetRoomSearchPeopleResponse response, AppState.RoomSearchPeopleCallback callback) {
        if (!query.equals(mQuery) ||
                !mType.equals(RoomListSearch.SearchType.PEOPLE) ||
                response.getPage() < mLastPageFetched)  return;

        mLastPageFetched = response.getPage();
        // Either an empty page or a short page marks the end of the people results.
        mFetchedAll = response.getResultsList().size() == 0 || response.getResultsList().size() < response.getPageSize();
        // The list is replaced, not appended to, so it holds only this page. People already known
        // to AppState as contacts are left out.
        people = new ArrayList<>();
        for (Pickleback.Contact contact : response.getResultsList()) {
            if (AppState.INSTANCE.getContact(contact.getUserId()) == null) {
                people.add(new Contact(contact));
            }
        }

        if (callback != null) {
            callback.appendUsers(query, people);
        }

        mIsFetching = false;
    }

    public void setResponse(String query, Pickleback.GetRoomSearchRoomResponse response, AppState.RoomSearchRoomsCallback callback) {
        if (!query.equals(mQuery) ||
                !mType.equals(SearchType.ROOM) ||
                response.getPage() < mLastPageFetched)  return;

        mLastPageFetched = response.getPage();
        // For rooms, a reported total of 0 or a short page marks the end of the results.
        mFetchedAll = (response.hasTotal() && response.getTotal() == 0) || response.getResultsList().size() < response.getPageSize();
        rooms = new ArrayList<>();
        for (Pickleback.Room room : response.getResultsList()) {
            // Rooms AppState already holds are left out, so only rooms new to the user are passed
            // to the callback.
            if (AppState.INSTANCE.getRoom(room.getId()) == null) {
                rooms.add(Room.newRoom(room));
            }
        }

        if (callback != null) {
            callback.appendRooms(query, rooms);
        }

        mIsFetching = false;

    }

    public boolean isFetchedAll() {
        return mFetchedAll;
    }

    public void setFetchedAll(boolean fetchedAll) {
        this.mFetchedAll = fetchedAll;
    }

    public boolean isLocalSearchDone() {
        return isLocalSearchDone;
    }

    public void setLocalSearchDone(boolean localSearchDone) {
        isLocalSearchDone = localSearchDone;
    }
}
