/*
 * Stores header values under case-insensitive names in one map guarded by the instance lock, and
 * flattens them into one string per name when a request is written. add, set, get and toString are
 * synchronized, and the static getRequestHeaders locks on the same instance, so a flatten never
 * sees a half-made change. Insertion order of the map is the order headers are written out.
 */
package com.dravivan.sdk.utils.request.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP headers as names with one or more values. Names compare case-insensitively and keep the
 * spelling and order of their first use.
 */
public class Headers {

    /**
     * Keyed by the lower-case name; each entry keeps the name as first written and its values.
     */
    private final Map<String, Entry> mHeaders = new LinkedHashMap<>();

    private static final class Entry {
        final String name;
        final List<String> values = new ArrayList<>();

        Entry(String name) {
            this.name = name;
        }
    }

    public Headers() {
    }

    /**
     * Locale.US keeps the lowering the same whatever the device locale, so a name such as "ID"
     * maps to one key on every device.
     */
    private static String key(String name) {
        return name.toLowerCase(Locale.US);
    }

    /**
     * Adds a value after any values the name already has. Empty names and null values are ignored.
     */
    public synchronized Headers add(String name, String value) {
        if (TextUtils.isEmpty(name) || value == null) {
            return this;
        }
        String key = key(name);
        Entry entry = mHeaders.get(key);
        if (entry == null) {
            // The first spelling wins: add("Accept", "a") then add("accept", "b") leaves one entry
            // named "Accept" with values [a, b].
            entry = new Entry(name);
            mHeaders.put(key, entry);
        }
        entry.values.add(value);
        return this;
    }

    /**
     * Replaces all values of the name with this one. A null value removes the name.
     */
    public synchronized Headers set(String name, String value) {
        if (TextUtils.isEmpty(name)) {
            return this;
        }
        // Removing first lets the new spelling replace the old one and moves the name to the end
        // of the order, e.g. set("ACCEPT", "x") after "Accept" leaves a single "ACCEPT" entry
        // last; the nested add takes the same lock again, which Java allows.
        mHeaders.remove(key(name));
        if (value != null) {
            add(name, value);
        }
        return this;
    }

    /**
     * The values of the name in the order they were added, or null when it has none.
     */
    public synchronized List<String> get(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Entry entry = mHeaders.get(key(name));
        if (entry == null) {
            return null;
        }
        // A fresh copy, so values added later never show up in a list a caller already holds.
        return Collections.unmodifiableList(new ArrayList<>(entry.values));
    }

    /**
     * The first value of the name, or null.
     */
    public synchronized String getFirst(String name) {
        List<String> values = get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * One value per name, for writing a request: several values of one name are joined with ", ",
     * except Cookie, whose values are joined with "; ".
     */
    public static Map<String, String> getRequestHeaders(Headers headers) {
        Map<String, String> result = new LinkedHashMap<>();
        if (headers == null) {
            return result;
        }
        synchronized (headers) {
            for (Entry entry : headers.mHeaders.values()) {
                if (entry.values.isEmpty()) {
                    continue;
                }
                // Example: Accept [a, b] becomes "a, b", while Cookie [x=1, y=2] becomes "x=1;
                // y=2"; the name is written with its stored spelling.
                String separator = "cookie".equalsIgnoreCase(entry.name) ? "; " : ", ";
                result.put(entry.name, TextUtils.join(separator, entry.values));
            }
        }
        return result;
    }

    @Override
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder("Headers{");
        boolean first = true;
        for (Entry entry : mHeaders.values()) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(entry.name).append('=').append(entry.values);
        }
        return builder.append('}').toString();
    }
}
