/*
 * Wraps a recommended Room proto and builds display text about mutual friends.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.Util;

import java.util.List;

public class RecommendedRoom extends Room {
    private static final String TAG = Util.getLogTag(RecommendedRoom.class);

    private static final long ONE_DAY_IN_MS = 1000 * 60 * 60 * 24;

    public RecommendedRoom(Pickleback.Room room) {
        super(room);
    }

    public String getSuggestionReason() {
        return "blah";
    }

    /**
     * For example, with 2 listed friend IDs and a total of 5, the text from Util gets " and 3
     * others are in this room." appended; with a total of 0, nothing is appended.
     */
    public String getMutualsFriendsReadable() {
        List<String> mfs = mRoom.getMutualFriendIdsList();
        int total = mRoom.getMutualFriendTotal();
        String out = Util.getMutualFriendsReadable(mfs, total);
        if (total > 0) {
            if (total > mfs.size()) out += " and " + (total - mfs.size()) + " others";
            out += total > 1 ? " are" : " is";
            out += " in this room.";
        }
        return out;
    }
}
