package com.tortavia.clingsdk.base.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns the cloud's JSON answers into plain maps: objects become HashMaps, arrays ArrayLists,
 * JSON null becomes null and numbers and strings stay as org.json gives them.
 */
public abstract class JsonMapper {

    /**
     * Copies every key of json into map, leaving out the keys in ignoredKeys (null for none).
     */
    public static void jsonToMap(JSONObject json, Map<String, Object> map, Set<String> ignoredKeys) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (ignoredKeys == null || !ignoredKeys.contains(key)) {
                map.put(key, toValue(json.get(key)));
            }
        }
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            jsonToMap((JSONObject) value, map, null);
            return map;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
