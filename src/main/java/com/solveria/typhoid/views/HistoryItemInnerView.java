/*
 * A contract for views drawn inside a history item: report a height for a given width, bind room
 * and item data, and expose themselves as a View.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.view.View;

import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;

public interface HistoryItemInnerView {
	
	public abstract int desiredHeight(int availableWidth);
	public abstract void convert(Context context, Room room, HistoryItem historyItem);
	public abstract View asView();
	
	
}
