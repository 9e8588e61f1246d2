// Stand-in for the GCM client helper (gcm.jar, com.google.android.gcm.GCMRegistrar). Push itself is a
// stand-in: with no GCM service to ask, register() issues the registration id here and delivers it the
// way GCM does, as a REGISTRATION broadcast to this package, whose receiver hands it to the app's
// GCMIntentService. The id is kept in the helper's own preferences, like gcm.jar keeps it.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
