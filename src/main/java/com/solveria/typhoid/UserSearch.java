/*
 * Keeps a per-query cache of user-search results and fetches pages of them from Pickleback.
 * searchUser marks a query as in flight, asks the server to skip the contacts it already holds,
 * and merges new contacts into the cached list by user id. getResults returns a copy of that list.
 * Three static structures are shared across all calls: the in-flight set, the set of queries whose
 * paging reached an empty page, and an access-ordered map capped at ten queries.
 */
package com.solveria.typhoid;

import com.solveria.typhoid.model.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserSearch {
    private static final String TAG = Util.getLogTag(UserSearch.class);

    public static final int WAIT_BEFORE_SEARCH_MS = 500;
    private static final int MAX_SEARCH_RESULTS_IN_CACHE = 10;

    private static HashSet<String> sSearchingQueries = new HashSet<String>();
    private static HashSet<String> sSearchPagedTillEnd = new HashSet<String>();
    /**
     * The true flag sets access order, so the least recently read or written query counts as
     * eldest. When an insert brings the count to 11, that query is evicted and its end-of-paging
     * mark is dropped, so a later search starts fresh.
     */
    private static LinkedHashMap<String, List<Contact>> sSearchResults = new LinkedHashMap<String, List<Contact>>(5, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            if (size() <= MAX_SEARCH_RESULTS_IN_CACHE)
                return false;

            sSearchPagedTillEnd.remove(eldest.getKey());
            return true;
        }
    };

    public static void searchUser(final String query, boolean paging, final Rpc.StatusCallback callback) {
        // A non-paging call is answered by any cached list, including an empty one whose search is
        // still running.
        if (!paging && sSearchResults.containsKey(query))
        {
            // If not paging and already query results exist, return.
            if (callback != null)
                callback.done(new Status());
            return;
        }
        else if (sSearchingQueries.contains(query))
        {
            // We are already in process of finding matching users for this query. Ignore this.
            return;
        }
        else if (sSearchPagedTillEnd.contains(query))
        {
            if (callback != null)
                callback.done(new Status(PBError.ErrorCode.UNKNOWN, "Fetched all users"));
            return;
        }
        // The query is marked before the request, so overlapping calls for it return early until
        // the reply clears the mark.
        sSearchingQueries.add(query);

        // Start an empty result list for a query that has none cached.
        if (!sSearchResults.containsKey(query))
            sSearchResults.put(query, new ArrayList<Contact>());

        // For example, with 20 contacts cached a paging call sends skip 20, while a non-paging
        // call sends 0.
        int skip = 0;
        if (paging)
            skip = sSearchResults.get(query).size();

        // When paging, skip the results already fetched.
        Pickleback.UserSearchRequest.Builder b = Pickleback.UserSearchRequest.newBuilder().setQuery(query).setLimit(0).setSkip(skip);
        // The reply appends directly into this cached list. The id set built from it drops
        // contacts already held, and also duplicates within a single reply.
        final List<Contact> searchResults = sSearchResults.get(query);
        final HashSet<String> existingContactIds = new HashSet<String>();
        for (Contact c: searchResults)
            existingContactIds.add(c.getUserId());

        Rpc.Callback<Pickleback.UserSearchResponse> searchCallback = new Rpc.Callback<Pickleback.UserSearchResponse>() {
            @Override
            public void done(Status status, Pickleback.UserSearchResponse response) {
                // Cleared first, on both success and failure, so the query can be searched again.
                sSearchingQueries.remove(query);
                if (status.ok())
                {
                    List<Pickleback.Contact> newSearchResults = response.getResultsList();
                    // An empty page marks the query as fully paged, and later paging calls then
                    // get UNKNOWN "Fetched all users" until the query is evicted.
                    if (newSearchResults.size() == 0)
                        sSearchPagedTillEnd.add(query);

                    for (Pickleback.Contact resultRpcContact: newSearchResults)
                    {
                        if (!existingContactIds.contains(resultRpcContact.getUserId()))
                        {
                            searchResults.add(new Contact(resultRpcContact));
                            existingContactIds.add(resultRpcContact.getUserId());
                        }
                    }
                }
                else if (searchResults.isEmpty())
                {
                    // Nothing was fetched, so drop the empty list and let the query be searched again.
                    sSearchResults.remove(query);
                }
                if (callback != null)
                    callback.done(status);
            }
        };

        PicklebackClient.INSTANCE.UserSearch(b.build(), searchCallback);
    }

    public static List<Contact> getResults(String query) {
        List<Contact> results = new ArrayList<Contact>();
        if (sSearchResults.containsKey(query)) {
            for (Contact c: sSearchResults.get(query)) {
                results.add(c);
            }
        }
        return results;
    }
}
