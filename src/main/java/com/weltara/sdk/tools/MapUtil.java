/*
 * Null-tolerant readers for loosely typed parameter maps, such as those built from JSON. A null
 * map is treated like a missing key.
 */
package com.weltara.sdk.tools;

import java.util.Map;

public class MapUtil {
    /**
     * The value as text, "" when the key is absent or its value null.
     */
    public static String getStringValue(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * The value as an int (a number, or text holding an integer), 0 when absent or not a number.
     */
    public static int getIntValue(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // trim lets " 42 " parse to 42, while "4.5" throws and gives 0; a Double 4.5
                // instead takes the Number branch and truncates to 4.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
