package com.solveria.typhoid;

import com.solveria.typhoid.model.Room;

/**
 * Callbacks for room list events.
 */
public interface RoomListListener {
    /** Enters the given room. */
    void enterRoom(Room room, int chatIndex);
    /** Shows the given room. */
    void showRoom(Room room);
    /** Joins a room, reporting the result to the callback. */
    void joinRoom(String id, String password,
                  Rpc.Callback<Pickleback.JoinRoomResponse> callback);
}
