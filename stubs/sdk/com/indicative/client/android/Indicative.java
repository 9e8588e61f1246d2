// Stand-in for the Indicative Android client (com.indicative.client.android.Indicative), which no
// registry here serves. The vendor's client queues events and POSTs them to api.indicative.com; this one
// keeps them in memory: each recorded event carries the name, time, unique id and the super properties
// merged with its own.
package com.indicative.client.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Indicative {
    private static Indicative sInstance;

    private final String mApiKey;
    private final Map<String, Object> mProperties = new HashMap<String, Object>();
    private final List<Map<String, Object>> mEvents = new ArrayList<Map<String, Object>>();
    private String mUniqueId;

    private Indicative(String apiKey) {
        mApiKey = apiKey;
    }

    public static synchronized Indicative launch(Context context, String apiKey) {
        if (sInstance == null) {
            sInstance = new Indicative(apiKey);
        }
        return sInstance;
    }

    /** There is no endpoint to send to, so the events stay in memory. */
    public static void sendAllEvents() {
    }

    public static void addProperty(String key, boolean value) {
        put(key, value);
    }

    public static void addProperty(String key, int value) {
        put(key, value);
    }

    public static void addProperty(String key, String value) {
        put(key, value);
    }

    public static synchronized void clearProperties() {
        if (sInstance != null) {
            sInstance.mProperties.clear();
        }
    }

    public static synchronized void clearUniqueID() {
        if (sInstance != null) {
            sInstance.mUniqueId = null;
        }
    }

    public static synchronized void setUniqueID(String uniqueId) {
        if (sInstance != null) {
            sInstance.mUniqueId = uniqueId;
        }
    }

    public static synchronized void recordEvent(String eventName, String uniqueId, Map<String, Object> properties) {
        if (sInstance == null) {
            return;
        }
        Map<String, Object> props = new HashMap<String, Object>(sInstance.mProperties);
        if (properties != null) {
            props.putAll(properties);
        }
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("apiKey", sInstance.mApiKey);
        event.put("eventName", eventName);
        event.put("eventTime", System.currentTimeMillis());
        event.put("eventUniqueId", uniqueId != null ? uniqueId : sInstance.mUniqueId);
        event.put("properties", props);
        sInstance.mEvents.add(event);
    }

    private static synchronized void put(String key, Object value) {
        if (sInstance != null) {
            sInstance.mProperties.put(key, value);
        }
    }
}
