/*
 * Keeps a paged list of the followers returned by GetFollowers, with no repeats. fetchFollowers
 * either refreshes from page 0 and inserts new followers at the top, or asks for the page after
 * the last one fetched and appends them. Each successful response updates the total, the paging
 * position and whether the end has been reached. Only one request runs at a time, and a follower
 * already held, matched by user id, is never added twice. Callers receive just the newly added
 * followers, and any change in the total is broadcast through NotificationCenter.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FollowersList {
    /**
     * Marks that no response has arrived yet, so the first successful fetch normally sees a
     * changed total and fires the notification.
     */
    public static final int FOLLOWERS_UNINITIALIZED_TOTAL = -1;
    private static final String TAG = Util.getLogTag(FollowersList.class);

    private boolean mRequestInFlight;
    private List<Contact> mFollowers = new ArrayList<>();
    /**
     * Indexed by user id so duplicate checks need no scan of the list. addNewFollower is the only
     * place that adds to this map or to mFollowers, and it adds to both together, so the two stay
     * in step.
     */
    private Map<String, Contact> mFollowersIdsMap = new HashMap<>();

    private int mPageFetched = 0;
    private int mPageSizeFetched = 0;
    private int mTotal = FOLLOWERS_UNINITIALIZED_TOTAL;
    private boolean mFetchedAll = false;

    private void setRequestInFlight(boolean inFlight) {
        mRequestInFlight = inFlight;
    }

    private boolean getRequestInFlight() {
        return mRequestInFlight;
    }

    private Contact addNewFollower(Pickleback.Contact follower, boolean addToTop) {
        Contact c = new Contact(follower);
        mFollowersIdsMap.put(follower.getUserId(), c);
        if (addToTop) {
            mFollowers.add(0, c);
        } else {
            mFollowers.add(c);
        }
        return c;
    }

    public interface FollowersCallback {
        void onNewFollowers(List<Contact> followers);
    }

    public void fetchFollowers(final boolean fromTheTop, final FollowersCallback callback) {
        // Requests that arrive during a fetch are dropped rather than queued, and their callback
        // is never called.
        if (getRequestInFlight()) {
            // Another request is in flight, skip for now
            OKLog.i(TAG, "Skipping fetching followers. Another request is in flight");
            return;
        }

        // Paging further after the end has been reached does nothing, but a refresh from the top
        // is still allowed.
        if (!fromTheTop && mFetchedAll) {
            // Fetched all and asked for more
            OKLog.i(TAG, "Fetched all followers already " + mFollowers.size() + " " + mTotal);
            return;
        }

        final Pickleback.GetFollowersRequest gfr =
                Pickleback.GetFollowersRequest.newBuilder()
                        .setPage(fromTheTop ? 0 : mPageFetched + 1)
                        .build();

        final long start = Util.now();
        setRequestInFlight(true);
        PicklebackClient.INSTANCE.GetFollowers(gfr, new Rpc.Callback<Pickleback.GetFollowersResponse>() {
            @Override
            public void done(Status status, Pickleback.GetFollowersResponse response) {
                // Cleared first so that a failed response also unblocks later fetches. On failure
                // nothing else changes and the callback is not called.
                setRequestInFlight(false);

                if (!status.ok()) {
                    OKLog.w(TAG, "Followers request failed " + gfr + " " + status + " took " + (Util.now() - start) + " ms");
                    Util.logException(new Throwable("Error fetching followers"));
                } else {
                    final int oldTotal = mTotal;
                    mTotal = response.getTotal();
                    // Paging down always records the page received. A top refresh records it only
                    // when the total grew by more than a page: a total going from 40 to 55 with
                    // pages of 10 gives 15 > 10, so mPageFetched becomes 0 and the next page-down
                    // asks for page 1.
                    if (!fromTheTop || mTotal - oldTotal > response.getPageSize()) {
                        mPageFetched = response.getPage();
                    }
                    mPageSizeFetched = response.getPageSize();
                    // A page shorter than the page size marks the end, for example 7 results when
                    // the page size is 20.
                    mFetchedAll = mPageSizeFetched > response.getResultsList().size();

                    List<Contact> newFollowers = new ArrayList<>();
                    for (Pickleback.Contact follower : response.getResultsList()) {
                        if (mFollowersIdsMap.containsKey(follower.getUserId())) {
                            OKLog.w(TAG, "Follower " + follower.getUserId() + " already present in list");
                            continue;
                        }

                        // From the top, each follower is inserted at index 0, so the response's
                        // last new follower ends up first in the list.
                        newFollowers.add(addNewFollower(follower, fromTheTop));
                    }
                    if (oldTotal != mTotal) {
                        NotificationCenter.fire("followersTotalChanged", null, new Integer(mTotal), null);
                    }
                    if (callback != null) {
                        callback.onNewFollowers(newFollowers);
                    }
                }
            }
        });
    }

    public List<Contact> getFollowers() {
        return mFollowers;
    }

    public int getTotalFollowers() {
        return mTotal;
    }
}
