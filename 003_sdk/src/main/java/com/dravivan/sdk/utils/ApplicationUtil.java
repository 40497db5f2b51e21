/*
 * Hands out the current Application from anywhere by calling ActivityThread.currentApplication()
 * through reflection. The reflected method is looked up once and reused. A missing class or method
 * is remembered so later calls skip reflection. The last application seen is kept as the answer
 * for calls where the framework returns nothing.
 */
package com.dravivan.sdk.utils;

import android.app.Application;

import com.dravivan.sdk.utils.log.DeveloperLog;

import java.lang.reflect.Method;

/**
 * Gives the application context without anyone having to hand it over: it comes from the
 * framework's {@code ActivityThread.currentApplication()}, which also works under Robolectric.
 */
public final class ApplicationUtil {

    /**
     * Volatile so a lookup done by one thread is reused by others; two racing threads may both
     * look it up, and each stores the same method.
     */
    private volatile Method mCurrentApplication;
    /**
     * Set only when the class or method does not exist; after that every call returns null at
     * once. Failures of the invoke itself leave it false, so they are retried on the next call.
     */
    private volatile boolean mLookupFailed;
    /**
     * The last application seen, answered when the framework has none to give.
     */
    private volatile Application mApplication;

    private ApplicationUtil() {
    }

    /**
     * The instance is built on the first getInstance call, and class initialisation makes that
     * happen exactly once.
     */
    private static final class Holder {
        private static final ApplicationUtil INSTANCE = new ApplicationUtil();
    }

    public static ApplicationUtil getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The application, or null while the process has none yet (very early start-up, or a plain
     * JVM). It is asked for on every call rather than kept, because a test environment replaces
     * the application between tests.
     */
    public Application getApplicationContext() {
        Application application = currentApplication();
        if (application != null) {
            mApplication = application;
            return application;
        }
        return mApplication;
    }

    private Application currentApplication() {
        if (mLookupFailed) {
            return null;
        }
        try {
            Method method = mCurrentApplication;
            if (method == null) {
                method = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
                mCurrentApplication = method;
            }
            // The target is static, so invoke takes no receiver; a result that is not an
            // Application counts as none.
            Object application = method.invoke(null);
            return application instanceof Application ? (Application) application : null;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            mLookupFailed = true;
            DeveloperLog.LogD("ApplicationUtil, no ActivityThread.currentApplication: " + e);
        } catch (Throwable e) {
            DeveloperLog.LogD("ApplicationUtil, currentApplication failed: " + e);
        }
        return null;
    }
}
