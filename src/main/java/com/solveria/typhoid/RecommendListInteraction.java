/*
 * Callbacks reporting whether ignoring a room succeeded or failed.
 */
package com.solveria.typhoid;

public interface RecommendListInteraction {
	public void onRoomIgnoreSuccess();

	public void onRoomIgnoreFailure();
}
