/*
 * Converts density-independent pixels to whole pixels, reading the display metrics again on every
 * call.
 */
package com.dravivan.sdk.video.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * dp to px for the video views, with the display metrics of the application (or of the system
 * when there is no application yet).
 */
public final class Dips {

    private Dips() {
    }

    /**
     * Rounds to the nearest pixel: 2 dp at density 2.625 gives 5 px.
     */
    public static int dpTopx(int dp) {
        // density is a float, so the product is rounded rather than cut off: 1 dp at density 1.5
        // gives 2 px, not 1.
        return Math.round(dp * getMetrics().density);
    }

    private static DisplayMetrics getMetrics() {
        Context context = ContextHolder.getGlobalAppContext();
        if (context != null) {
            return context.getResources().getDisplayMetrics();
        }
        return Resources.getSystem().getDisplayMetrics();
    }
}
