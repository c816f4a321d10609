/*
 * Builds the key/value HashMap that the SDK modules receive from the game, taking the arguments in
 * alternating key and value order.
 */
package com.weltara.sdk;

import java.util.HashMap;

/** The parameter maps that the game hands the SDK modules, keys and values in turn. */
public final class SvcMaps {
    private SvcMaps() {
    }

    /**
     * For example, map("uid", "u1", "serverId", 7) holds two entries. A repeated key keeps its
     * last value, an odd count fails on kv[i + 1], and a non-String key fails the cast.
     */
    public static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
