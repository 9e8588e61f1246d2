/*
 * Saves the "referrer" extra of a received broadcast into the private "prefs" SharedPreferences
 * under the key "installReferrer".
 */
package com.solveria.typhoid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
  private static final String TAG = Util.getLogTag(InstallReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing extra gives null and nothing is written; commit() writes synchronously before
    // onReceive returns.
    String referrer = intent.getExtras().getString("referrer", null);
    Log.w(TAG, "onReceive, referrer=" + referrer);
    if (referrer != null) {
      SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
      prefs.edit()
           .putString("installReferrer", referrer)
           .commit();
    }
  }
}
