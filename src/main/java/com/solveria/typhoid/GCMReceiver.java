/*
 * Wakes the push library's broadcast handling and directs it to GCMIntentService by fully
 * qualified class name, which must be updated if that class is renamed or moved.
 */
package com.solveria.typhoid;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.solveria.typhoid.GCMIntentService";
    }
}
