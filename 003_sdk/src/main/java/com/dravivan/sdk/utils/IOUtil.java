/*
 * Closes any Closeable while swallowing every Throwable, including Errors, so a close in a cleanup
 * path can never throw past the caller.
 */
package com.dravivan.sdk.utils;

import java.io.Closeable;

/**
 * Stream helpers.
 */
public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Closes the resource, e.g. a {@link com.dravivan.sdk.utils.request.network.Response}, and
     * ignores null and any failure.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
