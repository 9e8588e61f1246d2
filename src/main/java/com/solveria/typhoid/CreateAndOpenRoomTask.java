/*
 * Creates a room on the server, fetches its full data, stores it in the shared app state and opens
 * it in the activity. start records every input and sends the create request at once; its callback
 * passes the returned id to getRoom, and every path ends in allDone. allDone reports the status to
 * the optional callback, dismisses the spinner and toasts an error on failure, and calls enterRoom
 * unless the status is a cancellation. The id from a successful create is kept for
 * getCreatedRoomId.
 */
package com.solveria.typhoid;

import com.solveria.typhoid.model.Room;

import java.util.List;

public class CreateAndOpenRoomTask {
  private static final String TAG = Util.getLogTag(CreateAndOpenRoomTask.class);

  // Required inputs.
  private MainActivity  mAct;
  private Rpc.StatusCallback mCallback;

  // Boolean options
  private boolean mCancelled = false;
  private boolean mAdminLocked = false;

  // Actual data.
  private Room mRoom;
  private List<String> mUserIds;
  private String mTitle;
  private String mDescription = "";
  private boolean mIsGroup = true;
  private boolean mIsPublic = true;
  private String mRoomId = "";  // null or empty: no public id is sent

  // Used when returning after creation
  private String mOnSuccessCreatedRoomId;

  /**
   * Overwrites all the defaults above and sends the request immediately, so the task is driven
   * entirely by this call's arguments.
   */
  public void start(
      MainActivity act,
      Rpc.StatusCallback callback,
      List<String> userIds,
      String title,
      String description,
      boolean isGroup,
      boolean isPublic,
      String roomId,
      boolean isAdminLocked) {
    mAct = act;
    mCallback = callback;
    mUserIds = userIds;
    mTitle = title;
    mDescription = description;
    mIsGroup = isGroup;
    mIsPublic = isPublic;
    mRoomId = roomId;
    mAdminLocked = isAdminLocked;

    sendCreateRpc();
  }

  private void initAndShowSpinner() {
    // Shown before the request is built so it covers both the create and the fetch; allDone
    // dismisses it on failure.
    mAct.showProgress(false, true,
        mAct.getString(R.string.creating_room_prompt));
  }

  private void sendCreateRpc() {
    initAndShowSpinner();
    Pickleback.CreateRoomRequest.Builder req = Pickleback.CreateRoomRequest.newBuilder()
        .addAllUserIds(mUserIds);
    // A null title leaves the field unset rather than sending an empty value.
    if (mTitle != null) {
      req.setTitle(mTitle);
    }
    req.setIsGroup(mIsGroup);
    req.setIsPublic(mIsPublic);
    // For example, null or "" sends no public id, while "lobby" is sent as the public id.
    if (mRoomId != null && !mRoomId.isEmpty()) {
      req.setPublicId(mRoomId);
    }
    if (mDescription != null && !mDescription.isEmpty()) {
      req.setDescription(mDescription);
    }
    req.setIsAdminLocked(mAdminLocked);
    PicklebackClient.INSTANCE.CreateRoom(req.build(), new Rpc.Callback<Pickleback.CreateRoomResponse>() {
      @Override
      public void done(Status status, Pickleback.CreateRoomResponse response) {
        // The cancel path takes the room id from the response so that a room the server did create
        // can be left.
        if (mCancelled) {
          // Server may have made a room for us.  Leave it if so.
          onCancelled(response.getRoomId());
          return;
        }
        OKLog.i(TAG, "CreateRoom: " + status + ": " + response);
        // A failed create skips the fetch, and allDone reports the server's status.
        if (!status.ok()) {
          allDone(status);
          return;
        }

        // Saved before the fetch, so getCreatedRoomId returns the id even if the fetch later
        // fails.
        mOnSuccessCreatedRoomId = response.getRoomId();
        getRoom(response.getRoomId());
      }
    });
  }

  // Task has been cancelled. Leave the room. Show a toast to user that we've cancelled.
  private void onCancelled(String roomId) {
    AppState.INSTANCE.leaveRoom(roomId);
    Util.shortToast("Cancelled new room creation");
    allDone(new Status(PBError.ErrorCode.CANCELLED, ""));
  }

  private void getRoom(String roomId) {
    Pickleback.GetRoomRequest req = Pickleback.GetRoomRequest.getDefaultInstance();
    PicklebackClient.INSTANCE.GetRoom(roomId, req, new Rpc.Callback<Pickleback.GetRoomResponse>() {
      @Override
      public void done(Status status, Pickleback.GetRoomResponse response) {
        if (mCancelled) {
          // Server may have made a room for us.  Leave it if so.
          allDone(new Status(PBError.ErrorCode.CANCELLED, ""));
          onCancelled(roomId);
          return;
        }
        OKLog.i(TAG, "GetRoom: " + status + ": " + response);
        if (!status.ok()) {
          allDone(status);
          return;
        }

        // The room object comes from shared app state, so the data written here is visible
        // wherever that room is used.
        mRoom = AppState.INSTANCE.getOrInsertRoom(roomId);
        mRoom.updateData(response.getRoom(), true);
        allDone(Status.OK);
      }
    });
  }

  private void allDone(Status status) {

    // The callback is optional; the UI steps below run whether or not one was given.
    if (mCallback != null) {
      mCallback.done(status);
    }
    if (!status.ok()) {
      mAct.dismissProgress();
      // A cancellation returns before the error toast and before enterRoom.
      if (status.code == PBError.ErrorCode.CANCELLED)
        return;
      String errorPrompt = mAct.getResources().getString(R.string.error_creating_room);
      Util.longToast(errorPrompt);
    }
    mAct.enterRoom(mRoom, 0);
  }

  /**
   * Returns null until a create request has succeeded.
   */
  public String getCreatedRoomId() {
    return mOnSuccessCreatedRoomId;
  }
}
