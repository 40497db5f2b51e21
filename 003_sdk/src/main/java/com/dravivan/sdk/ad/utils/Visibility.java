/*
 * Checks a View visibility flag alone; parents, alpha and position on screen are not taken into
 * account.
 */
package com.dravivan.sdk.ad.utils;

import android.view.View;

/**
 * Reading of view visibility values.
 */
public final class Visibility {

    private Visibility() {
    }

    /**
     * Only {@link View#VISIBLE} counts as on screen; INVISIBLE and GONE do not.
     */
    public static boolean isScreenVisible(int visibility) {
        return visibility == View.VISIBLE;
    }
}
