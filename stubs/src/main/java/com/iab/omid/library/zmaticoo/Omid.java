// Stand-in for the OM SDK's Omid entry point (partner build "zmaticoo"): it records activation
// and measures nothing. Plain stand-in, not the real library.
package com.iab.omid.library.zmaticoo;

import android.content.Context;

public final class Omid {

    private static volatile Context sApplicationContext;

    private Omid() {
    }

    /**
     * Activates the SDK once per process; later calls keep the first context.
     *
     * @throws IllegalArgumentException when the context is null
     */
    public static void activate(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        // Only stores the context; the real activate also starts the SDK's measurement services.
        if (sApplicationContext == null) {
            sApplicationContext = applicationContext.getApplicationContext() != null
                    ? applicationContext.getApplicationContext() : applicationContext;
        }
    }

    /**
     * True once {@link #activate(Context)} has run. Sessions can only be created after that.
     */
    public static boolean isActive() {
        return sApplicationContext != null;
    }

    /**
     * The app's last user-facing activity; the stand-in keeps nothing of it.
     */
    public static void updateLastActivity() {
    }
}
