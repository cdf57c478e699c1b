/*
 * Holds one row as an insertion-ordered map of column names to text values.
 */
package com.melvovio.app.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/** One row of data: column name to text value. */
public class PostData {

    /**
     * LinkedHashMap keeps columns in the order they were put; the map is public, so callers may
     * also write to it directly.
     */
    public final Map<String, String> values = new LinkedHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public String getOrDefault(String key, String fallback) {
        String value = values.get(key);
        // A key that is stored with a null value also gives the fallback.
        return value == null ? fallback : value;
    }

    public boolean has(String key) {
        // This is true for a key stored with null, even though get returns null for it.
        return values.containsKey(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
