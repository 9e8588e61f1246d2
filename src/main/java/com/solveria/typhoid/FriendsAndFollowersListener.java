package com.solveria.typhoid;

/**
 * Listener for objects listening for updates to a party's friends/followers.
 */
public interface FriendsAndFollowersListener {
  /**
   * Called when adding a friend has completed.
   */
  public void onFriendAddComplete();
}
