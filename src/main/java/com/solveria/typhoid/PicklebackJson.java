package com.solveria.typhoid;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runtime of the members that src/main/proto/pickleback_extras.py adds to Pickleback: the JSON
 * forms, the keyed-list accessors, Server's null callbacks and Channel's listener registry.
 */
final class PicklebackJson {
    private PicklebackJson() {
    }

    /**
     * Merges the JSON form (lowerCamelCase keys) into b. Every key present sets its field, so its
     * has-bit too, even at the default value; absent keys and null are skipped, unknown keys
     * ignored. Keyed lists may come as an object {key: value}.
     */
    static <B extends Message.Builder> B merge(JSONObject json, B b) throws JSONException {
        JSONObject copy = new JSONObject(json.toString());
        adapt(copy, b.getDescriptorForType(), false);
        try {
            JsonFormat.parser().ignoringUnknownFields().merge(copy.toString(), b);
        } catch (InvalidProtocolBufferException e) {
            throw new JSONException(e.getMessage());
        }
        return b;
    }

    /**
     * The JSON form of a request: set fields only, int64 as numbers, keyed lists as objects.
     */
    static JSONObject toJSON(MessageOrBuilder m) {
        try {
            JSONObject json = new JSONObject(JsonFormat.printer().print(m));
            adapt(json, m.getDescriptorForType(), true);
            return json;
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns keyed lists between the object form {key: value} and the entry list that JsonFormat
     * reads and writes, in nested messages too, and on output writes int64 strings as numbers.
     */
    private static void adapt(JSONObject json, Descriptor type, boolean out) throws JSONException {
        for (FieldDescriptor f : type.getFields()) {
            String name = json.has(f.getJsonName()) ? f.getJsonName() : f.getName();
            Object v = json.opt(name);
            if (v == null) {
                continue;
            }
            boolean keyed = f.getOptions().hasExtension(Pickleback.keyed);
            if (keyed && v instanceof JSONObject) {
                json.put(name, v = entries((JSONObject) v, f.getMessageType()));
            }
            JSONArray list = v instanceof JSONArray ? (JSONArray) v : new JSONArray().put(v);
            for (int i = 0; i < list.length(); i++) {
                Object e = list.get(i);
                if (e instanceof JSONObject && f.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
                    adapt((JSONObject) e, f.getMessageType(), out);
                } else if (out && e instanceof String && f.getJavaType() == FieldDescriptor.JavaType.LONG) {
                    list.put(i, Long.valueOf((String) e));
                }
            }
            if (!(v instanceof JSONArray)) {
                json.put(name, list.get(0));
            } else if (keyed && out) {
                json.put(name, object(list, f.getMessageType()));
            }
        }
    }

    /** {k: v, ...} as [{key: k, value: v}, ...] with the entry type's field names. */
    private static JSONArray entries(JSONObject map, Descriptor entry) throws JSONException {
        JSONArray list = new JSONArray();
        FieldDescriptor value = entry.findFieldByNumber(2);
        for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
            String k = keys.next();
            JSONObject e = new JSONObject().put(entry.findFieldByNumber(1).getJsonName(), k);
            if (value != null) {
                e.put(value.getJsonName(), map.get(k));
            }
            list.put(e);
        }
        return list;
    }

    /** The reverse of entries; an entry with no value field maps to true. */
    private static JSONObject object(JSONArray list, Descriptor entry) throws JSONException {
        JSONObject map = new JSONObject();
        FieldDescriptor value = entry.findFieldByNumber(2);
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            map.put(e.optString(entry.findFieldByNumber(1).getJsonName()),
                    value != null ? e.opt(value.getJsonName()) : Boolean.TRUE);
        }
        return map;
    }

    /** The keys (entry field 1) of a keyed list, in list order. */
    static List<String> keys(List<? extends Message> entries) {
        List<String> keys = new ArrayList<String>();
        for (Message e : entries) {
            keys.add((String) e.getField(e.getDescriptorForType().findFieldByNumber(1)));
        }
        return keys;
    }

    /** A keyed list of (key, string value) entries as a map; a later entry wins. */
    static Map<String, String> asMap(List<? extends Message> entries) {
        Map<String, String> map = new HashMap<String, String>();
        for (Message e : entries) {
            Descriptor d = e.getDescriptorForType();
            map.put((String) e.getField(d.findFieldByNumber(1)), (String) e.getField(d.findFieldByNumber(2)));
        }
        return map;
    }

    /** Server methods take a null callback to mean "no one waits for the reply". */
    static <T> Rpc.Callback<T> orNoop(Rpc.Callback<T> cb) {
        return cb != null ? cb : new Rpc.Callback<T>() {
            public void done(Status status, T response) {
            }
        };
    }

    /** Channel registrations; owner and listener are held weakly. */
    private static class Registration {
        final String event;
        final String roomId;
        final WeakReference<Object> owner;
        final WeakReference<Object> listener;

        Registration(String event, String roomId, Object owner, Object listener) {
            this.event = event;
            this.roomId = roomId;
            this.owner = new WeakReference<Object>(owner);
            this.listener = new WeakReference<Object>(listener);
        }
    }

    private static final List<Registration> sRegistrations = new ArrayList<Registration>();

    /** A null roomId takes the event from every room. */
    static void register(String event, String roomId, Object owner, Object listener) {
        sRegistrations.add(new Registration(event, roomId, owner, listener));
    }

    static void unregister(Object owner) {
        for (Iterator<Registration> it = sRegistrations.iterator(); it.hasNext(); ) {
            Object o = it.next().owner.get();
            if (o == null || o == owner) {
                it.remove();
            }
        }
    }

    /** The live listeners for an event of the given room (null: not room-bound), in order. */
    static List<Object> listeners(String event, String roomId) {
        List<Object> result = new ArrayList<Object>();
        for (Iterator<Registration> it = sRegistrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            Object listener = r.listener.get();
            if (r.owner.get() == null || listener == null) {
                it.remove();
            } else if (r.event.equals(event) && (r.roomId == null || r.roomId.equals(roomId))) {
                result.add(listener);
            }
        }
        return result;
    }
}
