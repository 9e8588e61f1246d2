/*
 * Static view helpers: bulk click-listener wiring and dp/px conversion with a floor of 1. Also
 * holds the callback interface UserAvatarView uses to report a new avatar bitmap.
 */
package com.solveria.typhoid.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class ViewUtils {
	
	/**
	 * Skips a null parent, and any id not found under it.
	 */
	public static void setViewOnClick(View parent,
			android.view.View.OnClickListener listener, Integer... idList) {
		
		if (parent != null) {
			for (int id : idList) {
				
				View v = parent.findViewById(id);
				if (v != null) {
					v.setOnClickListener(listener);
				}
				
			}
		}
		
	}
	/**
	 * Divides by display density and truncates. A result of 0 becomes 1, e.g. 1 px at density 2
	 * gives 0.5, truncated to 0, returned as 1.
	 */
	public static int dpFromPx(Context c, float pixels){
		int val = (int) (pixels / c.getResources().getDisplayMetrics().density);
		if (val == 0) {
			val = 1;
		}
		return val;
	}
	/**
	 * Multiplies by density and truncates, with the same floor of 1, e.g. 0.3 dp at density 3
	 * gives 0.9, returned as 1.
	 */
	public static int pxFromDp(Context c, float dp){
		int val = (int) (dp * c.getResources().getDisplayMetrics().density);
		if (val == 0) {
			val = 1;
		}
		return val;
	}

	public interface ImageUpdateListener {
		public void onImageUpdate(Bitmap bmp);
	}

}
