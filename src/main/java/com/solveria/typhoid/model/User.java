/*
 * Holds a Pickleback.User message alongside three editable copies of its list fields: blocked ids,
 * watching ids and per-room history start times. updateData rebuilds those collections from a
 * message and drops any local edits. writeTo folds them back into the message before writing it
 * length-delimited, and parseFrom is the matching reader. Until writeTo runs, getData returns the
 * message without the collection edits, and the profile setters rebuild the message while skipping
 * null or empty inputs.
 */
package com.solveria.typhoid.model;

import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class User implements SerializableModel {
  private static final String TAG = Util.getLogTag(User.class);

  /**
   * Immutable message, replaced by each builder-based setter and by writeTo.
   */
  private Pickleback.User mUser;

  private HashSet<String> mBlockedUserIds = new HashSet<String>();
  private HashSet<String> mWatchingUserIds = new HashSet<String>();
  /**
   * Maps room id to start time. Repeated room ids in the message collapse to the last one read.
   */
  private HashMap<String, Long> mHistoryStartTimes =
      new HashMap<String, Long>();

  public User(Pickleback.User user) {
    updateData(user);
  }

  public void updateData(Pickleback.User user) {
    mUser = user;

    // Clearing first makes this a full replace, so the sets and the map match the new message
    // exactly instead of merging with earlier data.
    mBlockedUserIds.clear();
    mHistoryStartTimes.clear();
    mWatchingUserIds.clear();

    for (Pickleback.User.HistoryStartTime hst : user.getHistoryStartTimeList()) {
      mHistoryStartTimes.put(hst.getRoomId(), hst.getStartTime());
    }

    for (String userId : user.getBlockedUserIdsList()) {
      mBlockedUserIds.add(userId);
    }

    for (String userId : user.getWatchingUserIdsList()) {
      mWatchingUserIds.add(userId);
    }
  }

  @Override
  public void writeTo(OutputStream os) throws IOException {
    // Each list field is cleared before the local collection is added, so removals made through
    // removeBlockedUser or removeWatchingUserId reach the written message. Entries come out in
    // hash order, not in the order they arrived.
    Pickleback.User.Builder builder = mUser.toBuilder();
    // Put the updated collections into the builder.
    builder.clearBlockedUserIds();
    builder.addAllBlockedUserIds(mBlockedUserIds);

    builder.clearHistoryStartTime();
    for (String roomId : mHistoryStartTimes.keySet()) {
      builder.addHistoryStartTime(
          Pickleback.User.HistoryStartTime.newBuilder()
          .setRoomId(roomId)
          .setStartTime(mHistoryStartTimes.get(roomId))
          );
    }

    builder.clearWatchingUserIds();
    builder.addAllWatchingUserIds(mWatchingUserIds);

    // Write to the stream.
    mUser = builder.build();
    mUser.writeDelimitedTo(os);
  }

  public static User parseFrom(InputStream is) throws IOException {
    // Reads one length-prefixed message, the counterpart of writeDelimitedTo in writeTo.
    return new User(Pickleback.User.parseDelimitedFrom(is));
  }

  public String getId() {
    return mUser.getId();
  }

  public String getAuthKey() {
    return mUser.getAuthKey();
  }

  public String getDisplayName() {
    // With an empty last name the result still ends in a space, for example "Ann ".
    return mUser.getFirstName() + " " + mUser.getLastName();
  }

  public String getFirstName() {
    return mUser.getFirstName();
  }

  public String getLastName() {
    return mUser.getLastName();
  }

  public String getUsername() {
    return mUser.getUsername();
  }

  public Pickleback.User getData() {
    return mUser;
  }

  public String getFbId() {
    return mUser.getFbId();
  }

  public void updateFbId(String fbId) {
    Pickleback.User.Builder builder = mUser.toBuilder();
    // A null or empty id leaves the existing one in place, so the id can't be cleared through this
    // method.
    if (!Util.isNullOrEmpty(fbId)) {
      builder.setFbId(fbId);
    }
    mUser = builder.build();
  }

  public String getMixpanelId() {
    return mUser.getMixpanelId();
  }

  public boolean isBlockingUserId(String userId) {
    return mBlockedUserIds.contains(userId);
  }

  public void addBlockedUser(String userId) {
    mBlockedUserIds.add(userId);
  }

  public void removeBlockedUser(String userId) {
    mBlockedUserIds.remove(userId);
  }

  public Long getHistoryStartTime(String roomId) {
    // Returns null, not 0, for a room with no recorded start time.
    return mHistoryStartTimes.get(roomId);
  }

  public void setHistoryStartTime(String roomId, long startTime) {
    mHistoryStartTimes.put(roomId, startTime);
  }

  public void addWatchingUserId(String userId) {
    mWatchingUserIds.add(userId);
  }

  public void removeWatchingUserId(String userId) {
    mWatchingUserIds.remove(userId);
  }

  public boolean isWatchingUserId(String userId) {
    return mWatchingUserIds.contains(userId);
  }

  public void updateProfile(String firstName, String lastName,
                            String username) {
    Pickleback.User.Builder builder = mUser.toBuilder();

    // Each field is set only when non-empty, so passing null or "" keeps its current value.
    if (null != firstName && firstName.length() > 0) {
      builder.setFirstName(firstName);
    }

    if (null != lastName && lastName.length() > 0) {
      builder.setLastName(lastName);
    }

    if (null != username && username.length() > 0) {
      builder.setUsername(username);
    }

    mUser = builder.build();
  }

  public void updateBio(String bio) {
    Pickleback.User.Builder builder = mUser.toBuilder();
    if (!Util.isNullOrEmpty(bio)) {
      builder.setBio(bio);
    }

    mUser = builder.build();
  }

  public String getBio() {
    return mUser.getBio();
  }

  public String getOneVerifiedPhoneNumber() {
    List<String> phones = mUser.getVerifiedPhoneNumbersList();
    // Gives the first listed number, or an empty string when none is verified, and
    // getOneVerifiedEmail below does the same for emails.
    return phones.size() > 0 ? phones.get(0) : "";
  }

  public String getOneVerifiedEmail() {
    List<String> email = mUser.getVerifiedEmailsList();
    return email.size() > 0 ? email.get(0) : "";
  }

  public List<String> getVerifiedEmails() {
    return mUser.getVerifiedEmailsList();
  }

  public List<String> getUnVerifiedEmails() {
    return mUser.getUnverifiedEmailsList();
  }

  public List<String> getVerifiedPhoneNumbers() {
    return mUser.getVerifiedPhoneNumbersList();
  }

  public List<String> getUnverifiedPhoneNumbers() {
    return mUser.getUnverifiedPhoneNumbersList();
  }

  @Override
  public String toString() {
    return "User:" + mUser.toString();
  }
}
