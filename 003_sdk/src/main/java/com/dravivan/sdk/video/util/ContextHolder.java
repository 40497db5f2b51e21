/*
 * Forwards to the ApplicationUtil singleton on every call without storing the result, so the video
 * code always sees the application that singleton currently holds.
 */
package com.dravivan.sdk.video.util;

import android.content.Context;

import com.dravivan.sdk.utils.ApplicationUtil;

/**
 * The application context for the video code, which has no context of its own to start from.
 */
public final class ContextHolder {

    private ContextHolder() {
    }

    /**
     * The application, or null while the process has none yet.
     */
    public static Context getGlobalAppContext() {
        return ApplicationUtil.getInstance().getApplicationContext();
    }
}
