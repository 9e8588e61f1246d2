package com.solveria.typhoid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plain Java views of org.json values, for APIs that take maps (Indicative's event properties).
 */
public class JSON {
    /**
     * Nested objects become maps, arrays become lists and JSONObject.NULL becomes null.
     */
    public static Map<String, Object> toMap(JSONObject obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(obj.opt(key)));
        }
        return map;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
