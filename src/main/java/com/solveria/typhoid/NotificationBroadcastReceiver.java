/*
 * On any broadcast it removes the "unacked" key from the "prefs" shared preferences, using commit
 * so the write happens before onReceive returns.
 */
package com.solveria.typhoid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = Util.getLogTag(NotificationBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        OKLog.w(TAG, " oh shit received broadcast ");
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove("unacked").commit();
    }
}
