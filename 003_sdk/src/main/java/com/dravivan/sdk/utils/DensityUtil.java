/*
 * Converts dp to px and reports the screen size, all from one DisplayMetrics. The metrics come
 * from the context's resources, or from the system resources when the context is null, so every
 * method also works without a context.
 */
package com.dravivan.sdk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * dp to px, and the screen size in px.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    /**
     * Rounds half up: 12 dp at density 2.625 is 31.5, giving 32 px.
     */
    public static int dip2px(Context context, float dpValue) {
        float density = getMetrics(context).density;
        // The cast truncates toward zero, so the +0.5 rounds half up only for non-negative
        // results: -1 dp at density 2 is -1.5, which truncates to -1.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * Width of the display area the context sees, in px (it follows the current orientation).
     */
    public static int getPhoneWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    /**
     * Height of the display area the context sees, in px (it follows the current orientation).
     */
    public static int getPhoneHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    private static DisplayMetrics getMetrics(Context context) {
        if (context != null) {
            return context.getResources().getDisplayMetrics();
        }
        // System resources carry no app-specific configuration, but they let callers without a
        // context still get a value.
        return Resources.getSystem().getDisplayMetrics();
    }
}
