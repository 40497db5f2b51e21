/*
 * Holds one analytics event as a name and a private copy of its properties.
 */
package com.dravivan.sdk.utils.event;

import com.dravivan.sdk.utils.log.DeveloperLog;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * One analytics event for the BI endpoint: a name and its own properties. The common properties
 * (device, app, time) are added when the upload body is built, not here.
 */
public class Event {

    private final String mEventName;
    private final JSONObject mProperties;

    /**
     * The properties are copied (top-level keys), so later changes to {@code properties} are not
     * seen.
     */
    public Event(String eventName, JSONObject properties) {
        // A null name becomes "", so getEventName never returns null.
        this.mEventName = eventName == null ? "" : eventName;
        // A fresh object: later changes to the caller's top-level keys do not reach it, but nested
        // JSONObject or JSONArray values are the same instances and stay shared.
        this.mProperties = new JSONObject();
        if (properties != null) {
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    mProperties.put(key, properties.opt(key));
                } catch (Exception e) {
                    // A key that fails to copy is skipped; the rest are kept.
                    DeveloperLog.LogD("Event copy property " + key + " failed: " + e);
                }
            }
        }
    }

    public String getEventName() {
        return mEventName;
    }

    /**
     * The event's own properties; never null.
     */
    public JSONObject getProperties() {
        // Returns the internal object itself, so edits made through it change this event.
        return mProperties;
    }

    @Override
    public String toString() {
        return "Event{name=" + mEventName + ", properties=" + mProperties + "}";
    }
}
