/*
 * Lets every module's tests run the SDK inside one Robolectric process. The waiting loops run the
 * paused main looper, and one of them also moves its clock. The app key and the server URL go
 * where the SDK reads them, and init becomes a blocking call with a result. The SDK's static state
 * is put back between tests. A test usually calls reset, startServer, setAppKey and init, then
 * waitFor or waitWithClock to let posted work run. The class holds no fields beyond the timeout;
 * shared state lives in system properties, the application's package info and the SDK's
 * singletons.
 */
package com.dravivan.sdk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.dravivan.sdk.InitConfiguration;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.InitImp;
import com.dravivan.sdk.db.MATDBHelper;
import com.dravivan.sdk.utils.lifecycle.ActLifecycle;
import com.dravivan.sdk.utils.error.InternalError;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stub.adserver.StandInAdServer;

/**
 * Support for the tests and examples of every module, under Robolectric's paused main looper:
 * waiting while the main looper runs, a visible app window, the stand-in ad server, the app key,
 * and SDK init.
 */
public final class SdkTesting {

    /**
     * Fifteen seconds of wall-clock time, not looper time; AdmobHost's awaits use it too.
     */
    public static final long TIMEOUT_MS = 15_000;

    private SdkTesting() {
    }

    /**
     * Runs the main looper's due tasks until the condition holds; fails after {@code timeoutMs}.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // Wall clock, since the paused looper's clock moves only when idleFor advances it.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // idle runs only tasks due at the looper's current time; delayed ones need
            // waitWithClock.
            shadowOf(Looper.getMainLooper()).idle();
            // The check comes after each run of tasks and before the deadline test. A condition
            // met in the round that crosses the deadline still passes.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                // The sleep lets work on other threads progress; what they post to the main looper
                // runs in the next round.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Like {@link #waitFor}, but moves the main looper's clock on 100 ms per round, for tasks
     * posted with a delay (the banner's one-second impression, refreshes).
     */
    public static void waitWithClock(BooleanSupplier condition, long timeoutMs) {
        waitFor(() -> {
            // Each check first moves the clock 100 ms and runs what falls due. A task posted with
            // a 1000 ms delay therefore runs in the tenth round, about 100 ms of real time given
            // the 10 ms sleeps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /**
     * A started, resumed activity whose window is visible, as on a device: under Robolectric on
     * SDK 35 its window stays GONE (the stand-in window session never marks the app visible).
     */
    public static Activity visibleActivity() {
        // setup creates, starts and resumes a plain Activity before its window is shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setWindowVisible(activity, true);
        return activity;
    }

    /**
     * The activity's window shown or hidden to the app, as when the activity is started again or
     * stopped.
     */
    public static void setWindowVisible(Activity activity, boolean visible) {
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        // The hidden ViewRootImpl method is called by reflection, as the platform does on a
        // visibility change. idle then runs what the change posted.
        ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, visible));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts the app key where an app gives it to the SDK and its adapters: the application's
     * meta-data "dravivan_app_key".
     */
    public static void setAppKey(String appKey) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("dravivan_app_key", appKey);
        // Replaces the whole meta-data bundle in Robolectric's package info. Each test has a new
        // application, so every test that needs a key sets it again; a null key stores null under
        // the name.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /**
     * Starts the stand-in ad server with the placements and points the SDK at it.
     */
    public static StandInAdServer startServer(StandInAdServer.Placement... placements) throws IOException {
        StandInAdServer server = StandInAdServer.start(placements);
        // A JVM-wide property; it stays set after the server stops, until the next startServer
        // overwrites it.
        System.setProperty("dravivan.server.url", server.url());
        return server;
    }

    /**
     * {@code DravivanAds.init} with the app key, waiting for its callback: null after onSuccess,
     * else the error onError gave. Start the server first ({@link #startServer}).
     */
    public static InternalError init(String appKey) {
        AtomicBoolean done = new AtomicBoolean();
        // error stays null on success, and that null is what the method returns. onError stores
        // the error before setting done, so waitFor never sees done without it.
        AtomicReference<InternalError> error = new AtomicReference<>();
        DravivanAds.init(new InitConfiguration.Builder().appKey(appKey).build(), new InitCallback() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onError(InternalError result) {
                error.set(result);
                done.set(true);
            }
        });
        // waitFor runs the main looper, so callbacks posted there are delivered. A callback that
        // never comes fails after TIMEOUT_MS.
        waitFor(done::get, TIMEOUT_MS);
        return error.get();
    }

    /**
     * Puts the SDK's process-wide state back as a new process has it: InitImp's own unInit, the
     * privacy choices' defaults, and what is bound to the application once per process (the
     * activity callbacks, the campaign database). Robolectric keeps statics from test to test,
     * while each test has a new application.
     */
    public static void reset() {
        try {
            // Reflection because unInit is private; it is invoked with a null target as a static
            // method.
            Method unInit = InitImp.class.getDeclaredMethod("unInit");
            unInit.setAccessible(true);
            unInit.invoke(null);
            // Clearing the flag lets the next init register its activity callbacks on the new
            // application.
            Field registered = ActLifecycle.class.getDeclaredField("mRegistered");
            registered.setAccessible(true);
            ((AtomicBoolean) registered.get(ActLifecycle.getInstance())).set(false);
            Field database = MATDBHelper.class.getDeclaredField("sInstance");
            database.setAccessible(true);
            // The helper is closed and dropped only if an earlier test created it, so the next use
            // opens the database again for the new application.
            if (database.get(null) != null) {
                ((MATDBHelper) database.get(null)).close();
                database.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The privacy settings go back last. Left as a test set them, they would carry into every
        // later test.
        DravivanManager.getInstance().setDoNotSell(false);
        DravivanManager.getInstance().setGDPRConsent(true);
        DravivanManager.getInstance().setCoppa(-1);
    }

    /**
     * Sets an adapter's once-per-process init guard, its static AtomicBoolean "initialized",
     * back to false, as a new process has it.
     */
    public static void resetInitGuard(Class<?> owner) {
        // Expects a static AtomicBoolean named "initialized". Without this reset, a later test's
        // adapter init would be skipped as already done.
        ReflectionHelpers.<AtomicBoolean>getStaticField(owner, "initialized").set(false);
    }
}
