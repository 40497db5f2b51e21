/*
 * Static debug logger: every public method checks one volatile flag, then hands priority, tag and
 * text to print, which splits long text into fixed-size chunks. The Throwable overloads append the
 * stack trace from Log.getStackTraceString on a new line.
 */
package com.dravivan.sdk.utils.log;

import android.util.Log;

/**
 * The SDK's internal debug log on {@link android.util.Log}, silent until debug is enabled (by the
 * server's debug flag or local debug mode). Long messages are split so logcat does not cut them.
 */
public final class DeveloperLog {

    private static final String TAG = "DravivanSDK";
    /**
     * Logcat drops what goes beyond about 4000 characters per line.
     */
    private static final int MAX_LENGTH = 3000;

    /**
     * Volatile, so enableDebug on one thread is seen by loggers on all threads.
     */
    private static volatile boolean sDebug = false;

    private DeveloperLog() {
    }

    public static void enableDebug(boolean enable) {
        sDebug = enable;
    }

    public static void LogD(String msg) {
        LogD(TAG, msg);
    }

    public static void LogD(String tag, String msg) {
        if (sDebug) {
            print(Log.DEBUG, tag, msg);
        }
    }

    public static void LogD(String msg, Throwable e) {
        if (sDebug) {
            print(Log.DEBUG, TAG, msg + "\n" + Log.getStackTraceString(e));
        }
    }

    public static void LogW(String msg) {
        if (sDebug) {
            print(Log.WARN, TAG, msg);
        }
    }

    public static void LogE(String msg) {
        if (sDebug) {
            print(Log.ERROR, TAG, msg);
        }
    }

    public static void LogE(String msg, Throwable e) {
        if (sDebug) {
            print(Log.ERROR, TAG, msg + "\n" + Log.getStackTraceString(e));
        }
    }

    private static void print(int priority, String tag, String msg) {
        String text = msg == null ? "null" : msg;
        // A null tag falls back to the default, so Log.println always gets a tag.
        String logTag = tag == null ? TAG : tag;
        try {
            if (text.length() <= MAX_LENGTH) {
                Log.println(priority, logTag, text);
                return;
            }
            // Chunks are cut by character count, not at line breaks. A 7,000-character text prints
            // as three lines of 3,000, 3,000 and 1,000 characters, all under the same tag and
            // priority.
            for (int start = 0; start < text.length(); start += MAX_LENGTH) {
                int end = Math.min(text.length(), start + MAX_LENGTH);
                Log.println(priority, logTag, text.substring(start, end));
            }
        } catch (Throwable ignored) {
            // Logging must never break the caller.
        }
    }
}
