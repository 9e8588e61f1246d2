/*
 * Records which users have pending invites to which rooms, mapping each room id to a set of user
 * ids; entries are only added, never removed.
 */
package com.solveria.typhoid.model;

import java.util.HashMap;
import java.util.HashSet;

public class PendingRoomInvites {

    private HashMap<String, HashSet<String>> map = new HashMap();

    public void addUserToRoom(String userId, String roomId) {
        HashSet<String> pendingRoomInvites;
        if(map.containsKey(roomId)) {
            pendingRoomInvites = map.get(roomId);
        } else {
            pendingRoomInvites = new HashSet<>();
        }
        if(!pendingRoomInvites.contains(userId)) {
            pendingRoomInvites.add(userId);
        }
        // For a new room this stores the freshly created set; for a known room it puts back the
        // same set it already held.
        map.put(roomId, pendingRoomInvites);
    }

    public boolean isUserInvitedToRoom(String userId, String roomId) {
        if(map.containsKey(roomId)) {
            HashSet<String> pendingInvites = map.get(roomId);
            if (pendingInvites == null || !pendingInvites.contains(userId)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
