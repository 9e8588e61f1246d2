/*
 * Sends app analytics events to two backends, a Mixpanel client and the Indicative library,
 * keeping all shared state in static fields. init must run first: it builds the Mixpanel client
 * only when its token resource is non-empty, caches device information, creates the local
 * super-property store, then sets the tracking id. Setting the id identifies the user to both
 * backends and uploads a snapshot of super properties plus device defaults through
 * PicklebackClient. Every track overload funnels into track(String, JSONObject), which sends to
 * Mixpanel when a client exists and to Indicative with the current tracking id. Super properties
 * go to both backends, but the local copy read by checkSuperPropertyChanged and the upload is only
 * written when the Mixpanel client exists.
 */
package com.solveria.typhoid;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.indicative.client.android.Indicative;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.solveria.typhoid.model.Room;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {
    /**
     * isEnabled returns this constant, and flush, track, clearSuperProperties,
     * checkSuperPropertyChanged, sendTrackingProperties and addDefaultEventProperties are all
     * gated on it.
     */
    public static final boolean INDICATIVE_ENABLED = true;

    public static boolean isEnabled() {
        return INDICATIVE_ENABLED;
    }

    /**
     * Event names passed to track and trackRoomEvent; the string value is what both backends
     * record, and a constant's name doesn't always match it, e.g.
     * EVENT_RECOMMENDED_ROOMS_DISPLAYED sends rooms_interstitial_displayed.
     */
    public static final String EVENT_ADD_MEDIA_PRESSED = "add_media_pressed";
    public static final String EVENT_FIND_FRIENDS_LOADED = "find_friends_loaded";
    public static final String EVENT_FRIEND_ADDED = "friend_added";
    public static final String EVENT_INVITE_SENT_SMS = "invite_sent_sms";
    public static final String EVENT_INVITE_BANNER_DISPLAYED = "invite_banner_displayed";
    public static final String EVENT_INVITE_BANNER_CLICKED = "invite_banner_clicked";
    public static final String EVENT_NEW_ROOM_PRESSED = "new_room_pressed";
    public static final String EVENT_RECOMMENDED_ROOMS_DISPLAYED = "rooms_interstitial_displayed";
    public static final String EVENT_ROOM_LIST_LOADED = "room_list_loaded";
    public static final String EVENT_CONTACT_LIST_LOADED = "contact_list_loaded";
    public static final String EVENT_ROOM_LIST_SPINNER = "room_list_spinner";
    public static final String EVENT_ROOM_LOADED = "room_loaded";
    public static final String EVENT_ROOM_SHARED = "room_shared";
    public static final String EVENT_PROFILE_SHARED = "profile_shared";
    public static final String EVENT_SUPER_AVATAR_CHOSEN = "super_avatar_chosen";
    public static final String EVENT_SUPER_AVATAR_ON = "super_avatar_on";
    public static final String EVENT_SUPER_AVATAR_OFF = "super_avatar_off";
    public static final String EVENT_TRAY_DISPLAYED = "tray_displayed";
    public static final String EVENT_VIDEO_CHAT_CONNECTED = "video_chat_connected";
    public static final String EVENT_VIDEO_CHAT_SUBSCRIBED = "video_chat_subscribed";
    public static final String EVENT_VIDEO_CHAT_ACTION_SHEET = "video_chat_action_sheet";
    public static final String EVENT_STARTED_PUBLISHING = "started_publishing";
    public static final String EVENT_STOPPED_PUBLISHING = "stopped_publishing";
    public static final String EVENT_STARTED_PUBLISHING_FAILED = "start_publish_fail";
    public static final String EVENT_APP_LAUNCHED = "app_launched";
    public static final String EVENT_SIGNUP_LOADED = "signup_loaded";
    public static final String EVENT_SIGNUP_FIELD_FOCUSED = "signup_field_focused";
    public static final String EVENT_SIGNUP_FIELD_ERROR = "signup_field_error";
    public static final String EVENT_SIGNUP_CONNECT_FACEBOOK = "signup_connect_facebook";
    public static final String EVENT_SIGNUP_USE_FACEBOOK_INFO = "signup_use_facebook_info";
    public static final String EVENT_SIGNUP_USE_EMAIL_INSTEAD = "signup_use_email_instead";
    public static final String EVENT_SIGNUP_CHANGE_AVATAR_TAPPED = "signup_change_avatar_tapped";
    public static final String EVENT_SIGNUP_CHANGE_AVATAR_CHANGED = "signup_change_avatar_changed";
    public static final String EVENT_SIGNUP_ADD_FRIENDS = "signup_add_friends";
    public static final String EVENT_SIGNIN_LOADED = "signin_loaded";
    public static final String EVENT_SIGNIN_FIELD_FOCUSED = "signin_field_focused";
    public static final String EVENT_SIGNIN_FACEBOOK_LOGIN = "signin_facebook_login";
    public static final String EVENT_SIGNIN_FORGOT_PASSWORD = "signin_forgot_password";
    public static final String EVENT_FORCE_UPGRADE_SHOWN = "force_upgrade_shown";
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_SIGNUP_PHONE_INPUT_LOADED = "signup_phone_input_loaded";
    public static final String EVENT_SIGNUP_PHONE_VERIFY_LOADED = "signup_phone_verify_loaded";
    public static final String EVENT_SIGNUP_PHONE_VERIFY_INCORRECT = "signup_phone_verify_incorrect";
    public static final String EVENT_SIGNUP_PHONE_TAKEN = "signup_phone_taken";
    public static final String EVENT_SIGNUP_RESEND_PHONE_CODE = "signup_resend_phone_code";
    public static final String EVENT_TEASER_ROOM_CREATED = "teaser_room_created";
    public static final String EVENT_BORN = "born";
    public static final String EVENT_PHONE_MODE_ENTER = "phone_mode_enter";
    public static final String EVENT_PHONE_MODE_LEAVE = "phone_mode_leave";
    public static final String EVENT_UDP_RECEIVE = "udp_receive";
    public static final String EVENT_TCP_FALLBACK = "tcp_fallback";

    /**
     * Mixpanel calls also need a non-null sInstance, which stays null when the token resource is
     * empty, so Mixpanel can be skipped even with this flag true.
     */
    public static final boolean MIXPANEL_ENABLED = true;
    private static MixpanelAPI sInstance;

    private static SystemInformation sSystemInformation;
    /**
     * Local mirror of the super properties registered with Mixpanel; null until init and reset to
     * an empty object by clearSuperProperties, so calling checkSuperPropertyChanged before init
     * dereferences null.
     */
    private static JSONObject sSuperProperties;
    /**
     * Current user id for both backends; null before init and after clearSuperProperties, in which
     * case track hands null to Indicative.
     */
    private static String sTrackingId;

    private static final String TAG = Util.getLogTag(Analytics.class);

    /**
     * Order matters here: the Mixpanel client and sSystemInformation must exist before trackingId
     * runs, because it calls identify on the client and sendTrackingProperties reads device data
     * through sSystemInformation. A null or empty trackingId throws IllegalArgumentException after
     * the other fields are already set.
     */
    public static void init(Context context, String trackingId) {
        OKLog.i("ANALYTICS", trackingId);

        String mixpanelToken = context.getString(R.string.mixpanel_token);
        OKLog.i("ANALYTICS", "mixpanel: " + (mixpanelToken != null && mixpanelToken.length() > 0 ? "set" : "unset"));
        // An empty or missing token leaves sInstance as it was, null on a first init, which turns
        // off every Mixpanel call guarded below.
        if (MIXPANEL_ENABLED && mixpanelToken != null && mixpanelToken.length() > 0) {
            sInstance = MixpanelAPI.getInstance(context, mixpanelToken);
        }

        String indicativeToken = context.getString(R.string.indicative_token);
        OKLog.i("ANALYTICS", "indicative: " + (indicativeToken != null && indicativeToken.length() > 0 ? "set" : "unset"));
        // Indicative is launched even when its token is empty; only the log line above reflects
        // the difference.
        Indicative.launch(context, indicativeToken);

        sSystemInformation = new SystemInformation(context);
        // Starting from an empty store means checkSuperPropertyChanged reports true for every key
        // until it is registered again.
        sSuperProperties = new JSONObject();
        trackingId(trackingId);
    }

    /**
     * Asks both backends to send what they hold; the Mixpanel step is skipped when no client was
     * created.
     */
    public static void flush() {
        if (isEnabled()) {
            if (MIXPANEL_ENABLED && sInstance != null) {
                sInstance.flush();
            }
            Indicative.sendAllEvents();
        }
    }

    public static String getTrackingId() {
        return sTrackingId;
    }

    /**
     * Returns true when key has no cached value or its cached int differs: cached 3 with value 4
     * gives true, with value 3 gives false. If the cached value can't be read as an int, getInt
     * throws JSONException, which is swallowed, so the result is false.
     */
    public static boolean checkSuperPropertyChanged(String key, int value) {
        boolean ret = false;
        if (isEnabled()) {
            if (!sSuperProperties.has(key)) {
                ret = true;
            } else {
                try {
                    int oldValue = sSuperProperties.getInt(key);
                    if (oldValue != value) {
                        ret = true;
                    }
                } catch (JSONException e) {
                }
            }
        }
        return ret;
    }

    /**
     * The local cache is written only when a Mixpanel client exists and after its registration
     * call returns; Indicative gets the property regardless, so without a Mixpanel token
     * checkSuperPropertyChanged never sees these values.
     */
    public static void registerSuperProperty(String key, boolean value) {
        if (MIXPANEL_ENABLED && sInstance != null) {
            try {
                JSONObject prop = new JSONObject();
                prop.put(key, value);
                sInstance.registerSuperProperties(prop);
                sSuperProperties.put(key, value);
            } catch (JSONException e) {
                OKLog.w(TAG, "Couldn't set boolean super property for " + key);
            }
        }
        Indicative.addProperty(key, value);
    }
    /**
     * Same flow as the boolean overload; int values stored here are what checkSuperPropertyChanged
     * compares against.
     */
    public static void registerSuperProperty(String key, int value) {
        if (MIXPANEL_ENABLED && sInstance != null) {
            try {
                JSONObject prop = new JSONObject();
                prop.put(key, value);
                sInstance.registerSuperProperties(prop);
                sSuperProperties.put(key, value);
            } catch (JSONException e) {
                OKLog.w(TAG, "Couldn't set int super property for " + key);
            }
        }
        Indicative.addProperty(key, value);
    }

    /**
     * Same flow as the other overloads, for string values.
     */
    public static void registerSuperProperty(String key, String value) {
        if (MIXPANEL_ENABLED && sInstance != null) {
            try {
                JSONObject prop = new JSONObject();
                prop.put(key, value);
                sInstance.registerSuperProperties(prop);
                sSuperProperties.put(key, value);
            } catch (JSONException e) {
                OKLog.w(TAG, "Couldn't set string super property for " + key);
            }
        }
        Indicative.addProperty(key, value);
    }

    /**
     * Resets identity as well as properties: Mixpanel and Indicative properties, the Indicative
     * unique id and sTrackingId all go, so the next trackingId call takes effect even with the
     * previous id.
     */
    public static void clearSuperProperties() {
        if (isEnabled()) {
            if (MIXPANEL_ENABLED && sInstance != null) {
                sInstance.clearSuperProperties();
            }
            sSuperProperties = new JSONObject();
            Indicative.clearProperties();
            Indicative.clearUniqueID();
            sTrackingId = null;
        }
    }

    /**
     * Passes an empty object rather than null, since track drops any event whose params are null.
     */
    public static void track(String event) {
        track(event, new JSONObject());
    }

    public static void track(String event, String name, String value) {
        track(event, name, value, null, null);
    }

    /**
     * A null name2 skips the second pair, which is how the three-argument form sends a single
     * property. If a put throws JSONException the event is not sent and only a warning is logged.
     */
    public static void track(String event, String name, String value, String name2, String value2) {
        JSONObject params = new JSONObject();
        try {
            params.put(name, value);
            if (name2 != null) {
                params.put(name2, value2);
            }
            track(event, params);
        } catch (JSONException e) {
            OKLog.w(TAG, "Couldn't track event " + event + " with " + name + " -> " + value);
        }
    }

    /**
     * Central send path for every overload; a null params drops the event without any log.
     * Mixpanel gets the JSONObject itself, while Indicative gets it converted by JSON.toMap and
     * tagged with sTrackingId.
     */
    public static void track(String event, JSONObject params) {
        if (isEnabled() && params != null) {
            if (MIXPANEL_ENABLED && sInstance != null) {
                sInstance.track(event, params);
            }
            Indicative.recordEvent(event, sTrackingId, JSON.toMap(params));
        }
    }

    /**
     * Uses a fresh params object, so room_type is the only property sent.
     */
    public static void trackRoomEvent(String event, Room room) {
        trackRoomEvent(event, room, new JSONObject());
    }

    /**
     * Writes room_type into the caller's own params object, so an object reused across calls keeps
     * the last room type.
     */
    public static void trackRoomEvent(String event, Room room, JSONObject params) {
        try {
            String roomType = "unknown";
            if (room != null) {
                // Support is checked before group, so a room answering true to both is labelled
                // support; a null room keeps unknown.
                if (room.isSupportRoom()) {
                    roomType = "support";
                } else if (room.isGroupRoom()) {
                    roomType = "group";
                } else {
                    roomType = "private";
                }
            }

            if (roomType != null) {
                params.put("room_type", roomType);
            }
            track(event, params);
        } catch (JSONException e) {
            OKLog.w(TAG, "Couldn't track room event " + event);
        }
    }

    /**
     * A null or empty id throws IllegalArgumentException. Repeating the current id does nothing,
     * so identify, setUniqueID and the property upload run only when the id changes.
     */
    public static void trackingId(String trackingId) {
        if (trackingId == null || trackingId.length() == 0) {
            throw new IllegalArgumentException("trackingId");
        }
        if (!trackingId.equals(sTrackingId)) {
            sTrackingId = trackingId;
            if (MIXPANEL_ENABLED && sInstance != null) {
                sInstance.identify(sTrackingId);
            }
            Indicative.setUniqueID(sTrackingId);
            // Must follow the assignment above, because the upload sends sTrackingId as the
            // Mixpanel id.
            sendTrackingProperties();
        }
    }

    /**
     * Builds a snapshot of cached super properties plus device defaults and sends it with the
     * tracking id to PicklebackClient. The snapshot is built even without a Mixpanel client, but
     * only sent when one exists; failures are only logged.
     */
    public static void sendTrackingProperties() {
        if (isEnabled()) {
            try {
                JSONObject props;
                if (sSuperProperties != null) {
                    // Round-tripping through toString gives a separate object, so the defaults
                    // added next don't end up in sSuperProperties.
                    props = new JSONObject(sSuperProperties.toString());
                } else {
                    props = new JSONObject();
                }
                addDefaultEventProperties(props);
                if (MIXPANEL_ENABLED && sInstance != null) {
                    Pickleback.TrackingPropertiesRequest.Builder builder =
                            Pickleback.TrackingPropertiesRequest
                                    .newBuilder()
                                    .setMixpanelId(sTrackingId)
                                    .setMixpanelJson(props.toString());
                    PicklebackClient.INSTANCE.TrackingProperties(
                            builder.build(),
                            new Rpc.Callback<Pickleback.EmptyResponse>() {
                                @Override
                                public void done(Status status, Pickleback.EmptyResponse result) {
                                    // Only a non-ok status is acted on, by logging it; the
                                    // response body is ignored.
                                    if (!status.ok()) {
                                        OKLog.w(TAG, "Couldn't send tracking properties " + status);
                                    }
                                }
                            }
                    );
                }
            } catch (JSONException e) {
                OKLog.w(TAG, "Couldn't send tracking properties " + e);
            }
        }
    }

    /**
     * Adds device and app fields under $-prefixed keys. Null Build fields are written as UNKNOWN,
     * while $app_version, $carrier and $wifi are added only when their source is non-null, so
     * those keys may be absent. Needs init to have created sSystemInformation.
     */
    private static void addDefaultEventProperties(JSONObject ret) throws JSONException {
        if (isEnabled()) {
            ret.put("mp_lib", "android");

            ret.put("$os", "Android");
            ret.put("$os_version", Build.VERSION.RELEASE == null ? "UNKNOWN" : Build.VERSION.RELEASE);

            ret.put("$manufacturer", Build.MANUFACTURER == null ? "UNKNOWN" : Build.MANUFACTURER);
            ret.put("$brand", Build.BRAND == null ? "UNKNOWN" : Build.BRAND);
            ret.put("$model", Build.MODEL == null ? "UNKNOWN" : Build.MODEL);

            // Screen values come from metrics captured once in the SystemInformation constructor,
            // not read fresh here.
            DisplayMetrics displayMetrics = sSystemInformation.getDisplayMetrics();
            ret.put("$screen_dpi", displayMetrics.densityDpi);
            ret.put("$screen_height", displayMetrics.heightPixels);
            ret.put("$screen_width", displayMetrics.widthPixels);

            String applicationVersionName = sSystemInformation.getAppVersionName();
            if (null != applicationVersionName) {
                ret.put("$app_version", applicationVersionName);
            }

            Boolean hasNFC = sSystemInformation.hasNFC();
            if (null != hasNFC) {
                ret.put("$has_nfc", hasNFC.booleanValue());
            }

            Boolean hasTelephony = sSystemInformation.hasTelephony();
            if (null != hasTelephony) {
                ret.put("$has_telephone", hasTelephony.booleanValue());
            }

            String carrier = sSystemInformation.getCurrentNetworkOperator();
            if (null != carrier) {
                ret.put("$carrier", carrier);
            }

            Boolean isWifi = sSystemInformation.isWifiConnected();
            if (null != isWifi) {
                ret.put("$wifi", isWifi.booleanValue());
            }

            // Bluetooth keys are skipped entirely below FROYO; the feature checks use
            // AppState.INSTANCE.context, not the context given to init.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                String bluetoothVersion = "none";
                // On API 18 and later, a device reporting bluetooth LE is labelled "ble". Other
                // ones with bluetooth get "classic", and the rest get "none".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                        AppState.INSTANCE.context.getPackageManager()
                                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    bluetoothVersion = "ble";
                } else if (AppState.INSTANCE.context.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                    bluetoothVersion = "classic";
                }
                ret.put("$bluetooth_version", bluetoothVersion);
                // If reading the adapter state throws SecurityException, $bluetooth_enabled is
                // left out while $bluetooth_version stays; a device with no default adapter also
                // omits it.
                try {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter != null) {
                        ret.put("$bluetooth_enabled", mBluetoothAdapter.isEnabled());
                    }
                } catch (SecurityException e) {
                }
            }
        }
    }


    ///	System information cache.
    private static class SystemInformation {
        /**
         * Warnings from this cache are logged under this tag rather than the outer class's TAG.
         */
        public static final String LOGTAG = "MixpanelAPI";

        /**
         * Reads the version name, NFC and telephony features and default display metrics once, and
         * the getters return these cached values; carrier and Wi-Fi state are queried again on
         * every call.
         */
        public SystemInformation(Context context) {
            mContext = context;

            PackageManager packageManager = mContext.getPackageManager();
            String foundAppVersionName = null;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                foundAppVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package leaves the version name null, which drops $app_version from
                // the defaults.
                OKLog.w(LOGTAG, "System information constructed with a context that apparently doesn't exist.");
            }
            mAppVersionName = foundAppVersionName;

            Class<? extends PackageManager> packageManagerClass = packageManager.getClass();
            Method hasSystemFeatureMethod = null;
            try {
                // hasSystemFeature is looked up and invoked by reflection; if either step fails,
                // both feature values stay null.
                hasSystemFeatureMethod = packageManagerClass.getMethod("hasSystemFeature", new Class[] { String.class });
            } catch (NoSuchMethodException e) {
            }

            Boolean foundNFC = null;
            Boolean foundTelephony = null;
            if (hasSystemFeatureMethod != null) {
                try {
                    foundNFC = (Boolean) hasSystemFeatureMethod.invoke(packageManager, "android.hardware.nfc");
                    foundTelephony = (Boolean) hasSystemFeatureMethod.invoke(packageManager, "android.hardware.telephony");
                } catch (InvocationTargetException | IllegalAccessException e) {
                    OKLog.w(LOGTAG, "System version appeared to support PackageManager.hasSystemFeature, but we were unable to call it.");
                }
            }
            mHasNFC = foundNFC;
            mHasTelephony = foundTelephony;

            // Metrics describe the default display at construction time, so later rotation or size
            // changes aren't reflected.
            mDisplayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(mDisplayMetrics);
        }

        public String getAppVersionName() {
            return mAppVersionName;
        }

        public boolean hasNFC() {
            return mHasNFC;
        }

        public boolean hasTelephony() { return mHasTelephony; }

        public DisplayMetrics getDisplayMetrics() {
            return mDisplayMetrics;
        }

        /**
         * Queried fresh on each call; null when no telephony service is returned.
         */
        public String getCurrentNetworkOperator() {
            String ret = null;
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                ret = telephonyManager.getNetworkOperatorName();
            }

            return ret;
        }

        /**
         * Returns null when the system has no Wi-Fi NetworkInfo, which leaves $wifi out of the
         * defaults.
         */
        public Boolean isWifiConnected() {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiInfo == null ? null : wifiInfo.isConnected();
        }

        private final Context mContext;
        private final String mAppVersionName;
        private final Boolean mHasNFC;
        private final Boolean mHasTelephony;
        private final DisplayMetrics mDisplayMetrics;
    } // SystemInformation
}
