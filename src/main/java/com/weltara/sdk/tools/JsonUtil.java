/*
 * Converts a JSONObject by copying the map that Utils.toMap builds into a new HashMap, so callers
 * always get that concrete type.
 */
package com.weltara.sdk.tools;

import com.privotix.unityplugin.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * Nested objects become maps and arrays lists, as Utils.toMap converts them.
     */
    public static HashMap<String, Object> jsonToHashMap(JSONObject json) throws JSONException {
        return new HashMap<>(Utils.toMap(json));
    }
}
