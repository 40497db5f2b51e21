/*
 * Holds process-wide debug switches that the receiver in DebugSwitchApi writes and other SDK code
 * reads.
 */
package com.dravivan.sdk.utils.debug;

/**
 * Debug switches, process-wide. They start off (resource preloading starts on) and are changed
 * by the broadcasts {@link DebugSwitchApi} listens to.
 */
public class DravivanDebugUtils {

    /**
     * Turns the developer log on whatever the server configuration says.
     */
    public static volatile boolean debugMode = false;

    /**
     * Test environment: placement ids may carry a test suffix (see
     * {@link com.dravivan.sdk.test.TestCallBackManager}) and loads report when they go idle.
     */
    public static volatile boolean testEnv = false;

    /**
     * Private with a package-private setter, so only code in this package, such as the debug
     * receiver, can change it.
     */
    private static volatile boolean preloadResource = true;

    /**
     * Only static members; no instances.
     */
    private DravivanDebugUtils() {
    }

    /**
     * Whether an ad's resources are downloaded before the ad counts as loaded.
     */
    public static boolean isPreloadResource() {
        return preloadResource;
    }

    static void setPreloadResource(boolean preload) {
        preloadResource = preload;
    }
}
