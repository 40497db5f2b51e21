/*
 * Maps the server's ort value to an orientation request for an ad activity, and maps requested
 * orientations back to a Configuration orientation. getRequestedOrientationType pins portrait or
 * landscape for ort 1 and 2 and otherwise freezes the activity's current orientation.
 * getOrientationType reads back which orientation such a request implies.
 */
package com.dravivan.sdk.ad.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Turns the server's orientation setting (ort) into activity orientations. ort 1 is portrait,
 * 2 is landscape; anything else (0 unset, 3 "follow the ad") keeps the screen as it is.
 */
public final class OrientationUtils {

    private static final int ORT_PORTRAIT = 1;
    private static final int ORT_LANDSCAPE = 2;

    private OrientationUtils() {
    }

    /**
     * The value for {@link Activity#setRequestedOrientation(int)}. Portrait and landscape follow
     * the sensor within that orientation (both portrait or both landscape ways up). Other values
     * lock the activity to the orientation it is shown in, so the ad does not turn while it is
     * up; when that orientation is unknown the request stays unspecified.
     */
    public static int getRequestedOrientationType(Activity activity, int ort) {
        if (ort == ORT_PORTRAIT) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
        if (ort == ORT_LANDSCAPE) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        // Example: ort 3 on an activity now in landscape yields SCREEN_ORIENTATION_LANDSCAPE, so
        // rotating the device does not turn the ad. A null activity leaves current undefined and
        // the result unspecified.
        int current = Configuration.ORIENTATION_UNDEFINED;
        if (activity != null) {
            current = activity.getResources().getConfiguration().orientation;
        }
        if (current == Configuration.ORIENTATION_PORTRAIT) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if (current == Configuration.ORIENTATION_LANDSCAPE) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * The {@link Configuration#orientation} a requested orientation leads to:
     * ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE, or 0 (ORIENTATION_UNDEFINED) when the request
     * does not fix one, such as unspecified, sensor or locked.
     */
    public static int getOrientationType(int requestedOrientation) {
        // Fixed, reversed, sensor and user variants of each axis all map to that axis. SENSOR,
        // FULL_SENSOR, BEHIND and the other values fall to the default, so a caller gets 0 for
        // them.
        switch (requestedOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                return Configuration.ORIENTATION_PORTRAIT;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return Configuration.ORIENTATION_LANDSCAPE;
            default:
                return Configuration.ORIENTATION_UNDEFINED;
        }
    }
}
