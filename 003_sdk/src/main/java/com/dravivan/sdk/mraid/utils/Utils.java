package com.dravivan.sdk.mraid.utils;

import android.content.res.Resources;

/**
 * Helpers of the MRAID and hybrid views.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Density-independent pixels to pixels at the screen's density, rounded: 30 dp is 90 px at
     * density 3. Negative values convert the same way.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
