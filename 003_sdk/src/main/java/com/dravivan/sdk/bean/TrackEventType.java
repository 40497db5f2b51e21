/*
 * Each constant's identifier matches its JSON key exactly, so VideoResp maps a key with valueOf
 * and skips any name not declared here.
 */
package com.dravivan.sdk.bean;

/**
 * VAST tracking events of a video ad. The names are the keys of the ad response's "tracking"
 * objects (see {@link VideoResp}) and are sent as the event name when the URLs are fired.
 */
public enum TrackEventType {
    /** The companion (end card) was shown. */
    creativeView,
    start,
    firstQuartile,
    midpoint,
    thirdQuartile,
    complete,
    mute,
    unmute,
    pause,
    resume,
    /** The linear (video) part was closed. */
    closeLinear,
    close
}
