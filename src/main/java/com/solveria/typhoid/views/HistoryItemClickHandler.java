/*
 * A callback for when a message in a room's history is clicked.
 */
package com.solveria.typhoid.views;

import com.solveria.typhoid.model.Room;

public interface HistoryItemClickHandler {
	
	public abstract void handleHistoryItemClick(Room.Message message);

}
