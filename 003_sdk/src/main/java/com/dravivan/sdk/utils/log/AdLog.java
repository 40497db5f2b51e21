/*
 * Writes developer-facing lines through android.util.Log. The debug overloads are gated on one
 * volatile flag of the singleton, error lines bypass it, and all output goes through print, which
 * never throws.
 */
package com.dravivan.sdk.utils.log;

import android.util.Log;

/**
 * The SDK's public log for app developers, under the tag "DravivanAds". Errors are always written;
 * other lines only after {@code isDebug(true)} (mediation adapters turn it on).
 */
public final class AdLog {

    private static final String TAG = "DravivanAds";

    /**
     * Volatile, so a change made on one thread takes effect at once for logging on others.
     */
    private volatile boolean mDebug = false;

    private AdLog() {
    }

    private static final class Holder {
        private static final AdLog INSTANCE = new AdLog();
    }

    public static AdLog getSingleton() {
        return Holder.INSTANCE;
    }

    /**
     * Turns the debug lines on or off.
     */
    public void isDebug(boolean debug) {
        mDebug = debug;
    }

    public void LogD(String msg) {
        if (mDebug) {
            print(Log.DEBUG, msg);
        }
    }

    /**
     * Logs an event with its details, e.g. {@code LogD("Ad_Load_Start", placement)}.
     */
    public void LogD(String event, String msg) {
        if (mDebug) {
            print(Log.DEBUG, event + ": " + msg);
        }
    }

    /**
     * Logs a failure with its cause, e.g. {@code LogE("DravivanAds_Init_Failed", error)}.
     */
    public void LogE(String event, Object error) {
        // There is no debug check here, and a null error is printed as "null" by the string
        // concatenation.
        print(Log.ERROR, event + ": " + error);
    }

    private static void print(int priority, String msg) {
        try {
            // A null message prints as "null", and any exception from Log.println is swallowed, so
            // logging never fails the caller.
            Log.println(priority, TAG, msg == null ? "null" : msg);
        } catch (Throwable ignored) {
        }
    }
}
