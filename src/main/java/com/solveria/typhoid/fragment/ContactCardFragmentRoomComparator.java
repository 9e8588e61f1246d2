/*
 * Orders rooms for the contact card. Rooms AppState already holds come before others, and rooms it
 * lacks sort by member count, largest first. Among held rooms, private ones lead, then rooms with
 * exactly two members, then non-public before public, then largest first.
 */
package com.solveria.typhoid.fragment;

import com.solveria.typhoid.AppState;
import com.solveria.typhoid.model.Room;

import java.util.Comparator;

class ContactCardFragmentRoomComparator implements Comparator<Room> {
    final ContactCardFragment fragment;
    
    ContactCardFragmentRoomComparator(ContactCardFragment p) {
        fragment = p;
    }

    @Override
    public int compare(Room lhs, Room rhs) {
        int answer = -1;
        if (AppState.INSTANCE.getRoom(lhs.getId()) != null && AppState.INSTANCE.getRoom(rhs.getId()) == null) {
            answer = -1;
        } else if (AppState.INSTANCE.getRoom(lhs.getId()) == null && AppState.INSTANCE.getRoom(rhs.getId()) != null) {
            answer = 1;
        } else if (AppState.INSTANCE.getRoom(lhs.getId()) == null || AppState.INSTANCE.getRoom(rhs.getId()) == null) {
           answer = rhs.getTotalMemberCount() - lhs.getTotalMemberCount();
        } else if (lhs.isPrivateRoom() && !rhs.isPrivateRoom()) {
            answer = -1;
        } else if (!lhs.isPrivateRoom() && rhs.isPrivateRoom()) {
            answer = 1;
        } else if (lhs.getTotalMemberCount() == 2 && rhs.getTotalMemberCount() != 2) {
            answer = -1;
        } else if (lhs.getTotalMemberCount() != 2 && rhs.getTotalMemberCount() == 2) {
            answer = 1;
        } else if (lhs.isPublic() && !rhs.isPublic()) {
            answer = 1;
        } else if (!lhs.isPublic() && rhs.isPublic()) {
            answer = -1;
        } else {
            // Example: two held rooms with the same flags and 12 and 5 members, with lhs the
            // 12-member room, give 5 - 12 = -7, so the larger room sorts first.
            answer = rhs.getTotalMemberCount() - lhs.getTotalMemberCount();
        }
        return answer;
    }
}
