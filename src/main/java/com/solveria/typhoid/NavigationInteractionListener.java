/*
 * Callbacks through which a host lets navigation components open screens such as profile, rooms,
 * friends, search and contact cards, act on rooms, and show or dismiss a progress indicator,
 * without the components depending on the host's class.
 */
package com.solveria.typhoid;

import com.solveria.typhoid.model.Contact;
import com.solveria.typhoid.model.Room;

/**
 * Handles callbacks for navigation components.
 */
public interface NavigationInteractionListener {
    void showEditProfile();
    void showProfile();
    void showPrivacySettings();

    void showRooms();

    void showFindFriends();
    void showYoutubeSearch();
    void showFriends(AppState.Network incomingCall);
    void showOnlyAddFriends();
    void showAllFriends();

    /**
     * The result is delivered later through finishCallback rather than returned.
     */
    public void joinRoom(String roomCode, String fullDomain, final Rpc.Callback<Pickleback.JoinRoomResponse> finishCallback);
    public void enterRoom(Room room, int flags);
    public void showRoomJoinRequests(String id);
    public void showRoomMembers(String id);
    public void showRoomSettings(String id);
    public void invitePeopleToRoom(String id);
    public void showRoom(Room room);
    void showProgress(boolean b, boolean cancellable, String message);

    void dismissProgress();

    void invitePersonToRooms(String user_uuid, String s);

    /**
     * Two overloads: one takes a Contact object, the other takes a string key.
     */
    public void showContactCard(Contact c);
    public void showContactCard(String ck);
}
