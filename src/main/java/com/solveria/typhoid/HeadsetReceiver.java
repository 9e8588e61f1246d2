/*
 * Broadcast receiver that ignores the intent's contents and simply runs a callback supplied at
 * construction. The no-argument constructor leaves the callback null, so such an instance does
 * nothing on receive.
 */
package com.solveria.typhoid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetReceiver extends BroadcastReceiver {
	private static final String TAG = Util.getLogTag(HeadsetReceiver.class);
	private Runnable mRunnable;

	public HeadsetReceiver() {
	}

	/**
	 * Used when registering in code, so the caller decides what reacting to the broadcast means.
	 */
	public HeadsetReceiver(Runnable runnable) {
		mRunnable = runnable;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mRunnable != null) {
			mRunnable.run();
		}
	}
}
