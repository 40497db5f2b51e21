/*
 * Carries one OM measurement event from the ad code to OmSession: an event name plus two untyped
 * values, with null standing for a value that is not given. SINGLE_EVENT names the events that
 * must not repeat.
 */
package com.dravivan.sdk.om;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One OM measurement event for {@link OmSession#sendEvent(OmEvent)}: its name and up to two
 * values. The values each event expects are listed in OmSession.sendEventImpl, for example
 * "ad_load" takes (Boolean isVideo, Integer skipOffset) and "ad_video_start" takes (Integer
 * duration, Float volume).
 */
public class OmEvent {

    /**
     * Events that OmSession sends at most once per session start: the load and impression, and
     * the video's start, quartiles, completion and skip. Pause, resume, volume, click and buffer
     * events may repeat.
     */
    public static final Set<String> SINGLE_EVENT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "ad_load",
            "ad_impression",
            "ad_video_start",
            "ad_video_first_quartile",
            "ad_video_mid_point",
            "ad_video_third_quartile",
            "ad_video_complete",
            "ad_video_skip")));

    public final String event;
    public final Object data1;
    public final Object data2;

    /**
     * The shorter constructors fill the missing values with null.
     */
    public OmEvent(String event) {
        this(event, null, null);
    }

    public OmEvent(String event, Object data1) {
        this(event, data1, null);
    }

    /**
     * The values are stored as given; nothing here checks that they match the types the event
     * expects.
     */
    public OmEvent(String event, Object data1, Object data2) {
        this.event = event;
        this.data1 = data1;
        this.data2 = data2;
    }

    @Override
    public String toString() {
        return "OmEvent{" + event + ", " + data1 + ", " + data2 + "}";
    }
}
