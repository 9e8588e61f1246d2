/*
 * Accumulates paged suggested-friend responses into one list keyed by user id. Results for users
 * already listed or already friends are skipped. A page 1 response resets everything, and later
 * pages append. getTotal reports the server's total adjusted by the number of skipped results.
 * dismiss removes one suggestion locally and fires change notifications carrying the reduced
 * total.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SuggestedFriendsList {

    private static final String TAG = Util.getLogTag(SuggestedFriendsList.class);

    private ArrayList<Contact> mSuggestedFriends = new ArrayList<Contact>();
    /**
     * Mirrors the ids in mSuggestedFriends, giving constant-time duplicate checks.
     */
    private HashSet<String> mSuggestedFriendsIds = new HashSet<String>();

    private int mLastPageFetched = 0;
    private int mLastPageSizeFetched = 0;
    private int mTotal = -1;
    /**
     * Decremented once for each skipped result, and reset to 0 when page 1 arrives.
     */
    private int mDelta;

    private boolean mFetchedAll = false;
    // Set true once we've retrieved our first set of suggestions.
    private boolean mFetchedOnce = false;

    public SuggestedFriendsList() { }

    public void setResponse(Pickleback.GetSuggestedFriendsResponse response) {
        if (response.hasPage() && response.getPage() == 1) {
            mSuggestedFriends.clear();
            mSuggestedFriendsIds.clear();
            mDelta = 0;
            mFetchedAll = false;
        }
        mFetchedOnce = true;
        mLastPageFetched = response.getPage();
        mLastPageSizeFetched = response.getPageSize();
        // Paging ends on a short page or once the pages reach the total. For example, page 2 with
        // size 20 and total 35 gives 40 ≥ 35, so all results have been fetched.
        mFetchedAll = response.getResultsList().size() < mLastPageSizeFetched ||
                    mLastPageFetched * mLastPageSizeFetched >= response.getTotal();

        for (Pickleback.Contact c : response.getResultsList()) {
            if (mSuggestedFriendsIds.contains(c.getUserId()) ||
                    AppState.INSTANCE.hasFriendWithId(c.getUserId())) {
                // That user is already friend or has already been added, need to decrement delta
                mDelta -= 1;
            } else {
                mSuggestedFriends.add(new Contact(c));
                mSuggestedFriendsIds.add(c.getUserId());
            }
        }
        mTotal = response.getTotal();
    }

    public void dismiss(Contact c) {
        // The id set decides whether the contact was present. Only then are the list and the total
        // changed and notifications fired.
        boolean wasRemoved = mSuggestedFriendsIds.remove(c.getUserId());
        if (wasRemoved) {
            mSuggestedFriends.remove(c);
            mTotal -= 1;
            NotificationCenter.fire("badgeCountUpdated", null, 1, mTotal);
            NotificationCenter.fire("friendsSuggestsionsChanged");
        }
    }

    public int getLastPageFetched() {
        return mLastPageFetched;
    }

    public int getLastPageSizeFetched() {
        return mLastPageSizeFetched;
    }

    public int getTotal() {
        // For example, a server total of 30 with 2 skipped results reports 28.
        return mTotal + mDelta;
    }

    public List<Contact> getSuggestions() {
        return mSuggestedFriends;
    }

    public boolean hasFetchedAll() {
        return mFetchedAll;
    }

    public boolean hasFetchedOnce() {
        return mFetchedOnce;
    }
}
