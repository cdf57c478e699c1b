package com.melvovio.app.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/** One row of data: column name to text value. {@code values}, {@code data} and {@code records} are one map. */
public class PostData {

    public final Map<String, String> values = new LinkedHashMap<>();
    public final Map<String, String> data = values;
    public final Map<String, String> records = values;

    public String get(String key) {
        return values.get(key);
    }

    public String getOrDefault(String key, String fallback) {
        String value = values.get(key);
        return value == null ? fallback : value;
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String opt(String key, String fallback) {
        return getOrDefault(key, fallback);
    }

    public String getValue(String key) {
        return get(key);
    }

    public String getValue(String key, String fallback) {
        return getOrDefault(key, fallback);
    }

    /** The value as stored, e.g. a description's HTML. */
    public String getRaw(String key) {
        return values.get(key);
    }

    public String get(String key, String fallback) {
        return getOrDefault(key, fallback);
    }

    public boolean contains(String key) {
        return has(key);
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, String fallback) {
        return getOrDefault(key, fallback);
    }

    public boolean hasKey(String key) {
        return has(key);
    }
}
