package com.solveria.typhoid.model;

import android.content.Context;

import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.RoomManager;
import com.solveria.typhoid.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * sorted list of rooms.
 */
public class RoomList {

    /** log tag */
    public static final String TAG = Util.getLogTag(RoomList.class);

    /** rooms by ID */
    private HashMap<String, Room> mRooms;

    /** rooms in sorted order */
    private List<Room> mSortedRooms;

    /** map room ID to number of unseen messages */
    private HashMap<String, Integer> mUnseenCounts;

    public RoomList() {
        mRooms = new HashMap<String, Room>();
        mSortedRooms = new ArrayList<>();
        mUnseenCounts = new HashMap<String, Integer>();
    }

    /**
     * Unseen counts are kept.
     */
    public void clear() {
        mRooms.clear();
        mSortedRooms.clear();
    }

    /**
     * With sort, the room goes after every room that compares equal or lower, so equal rooms keep
     * insertion order. Without sort, it is appended and stays out of place until resortRooms. An
     * id already present is replaced in the map but added again to the list, so numRooms and
     * numRoomsInMap can then differ.
     */
    public void addRoom(Room room, boolean sort) {
        mRooms.put(room.getId(), room);
        if (sort) {
            int i = 0;
            while (i < mSortedRooms.size() && room.compareTo(mSortedRooms.get(i)) >= 0) {
                i += 1;
            }
            mSortedRooms.add(i, room);
        } else {
            mSortedRooms.add(room);
        }
    }

    /**
     * An unknown id does nothing. If the disk removal fails, it is only logged, and the room is
     * already gone from memory.
     */
    public void deleteRoom(Context context, String roomId) {
        Room room = removeRoom(roomId);
        if (room != null) {
            try {
                room.removeFromDisk(context);
            } catch (IOException e) {
                OKLog.e(TAG, "failed to remove room from disk: " + e);
            }
        }
    }

    /**
     * Removes only the first list entry with this id.
     */
    private Room removeRoom(String roomId) {
        Room room = mRooms.get(roomId);
        mRooms.remove(roomId);
        for (int i = 0; i < mSortedRooms.size(); i++) {
            if (mSortedRooms.get(i).getId().equals(roomId)) {
                mSortedRooms.remove(i);
                break;
            }
        }
        return room;
    }

    public int numRoomsInMap() {
        return mRooms.size();
    }

    public int numRooms() {
        return mSortedRooms.size();
    }

    /**
     * Returns an array copy in sorted order.
     */
    public Room[] getRooms() {
        return mSortedRooms.toArray(new Room[0]);
    }

    public Room getRoom(String roomId) {
        return mRooms.get(roomId);
    }

    /** get a Room, creating it if we've never heard about it. */
    public Room getOrInsertRoom(String roomId) {
        Room room = mRooms.get(roomId);
        if (room == null) {
            room = Room.newRoom(roomId);
            addRoom(room, true);
        }
        return room;
    }

    /** get room list as set */
    public Set<String> roomIdsAsSet() {
        return new HashSet<>(mRooms.keySet());
    }

    public void resortRooms() {
        Collections.sort(mSortedRooms);
    }

    public boolean hasPrivateRoomWith(Contact contact) {
        return hasPrivateRoomWith(contact.getUserId());
    }

    public boolean hasPrivateRoomWith(String lookupUserId) {
        Room r = getPrivateRoomWith(lookupUserId);
        return r != null;
    }

    /**
     * Returns the first non-group room in sorted order whose users include the id, or null.
     */
    public Room getPrivateRoomWith(String lookupUserId) {
        for (Room room : mSortedRooms) {
            if (room.isGroupRoom()) continue;
            for (String userId : room.getUserIds()) {
                if (!lookupUserId.equals(userId)) {
                    continue;
                }

                return room;
            }
        }
        return null;
    }

    /** update unseen message counts from dict */
    public void updateUnseenCounts(Map<String, Integer> unseenDict) {
        // Merges counts: rooms missing from the dict keep their previous counts, and the room on
        // screen stays seen (the server counts its lines until the read receipt reaches it).
        for (String roomId : unseenDict.keySet()) {
            if (!roomId.equals(RoomManager.INSTANCE.getCurrentRoomId())) {
                mUnseenCounts.put(roomId, unseenDict.get(roomId));
            }
        }
    }

    /** get number of unseen messages in a room */
    public int getUnseenCount(String roomId) {
        Integer count = mUnseenCounts.get(roomId);
        return count != null ? count : 0;
    }

    /** clear number of unseen messages in a room */
    public void clearUnseen(String roomId) {
        mUnseenCounts.put(roomId, 0);
    }

    /** update on message receive */
    public void onRoomMessage(Room room, Room.Message msg) {
        // Only messages not from me, in a room not on screen, raise the count. The list is
        // re-sorted and "roomsResorted" fired for every message.
        if (!msg.isFromMe() && !room.getId().equals(RoomManager.INSTANCE.getCurrentRoomId())) {
            Integer count = mUnseenCounts.get(room.getId());
            mUnseenCounts.put(room.getId(), count != null ? (count + 1) : 1);
        }
        resortRooms();
        NotificationCenter.fire("roomsResorted");
    }
}
