package com.dravivan.sdk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravivan.sdk.InitConfiguration;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.InitImp;
import com.dravivan.sdk.db.MATDBHelper;
import com.dravivan.sdk.utils.lifecycle.ActLifecycle;
import com.dravivan.sdk.utils.error.InternalError;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stub.adserver.StandInAdServer;

/**
 * Support for the tests and examples of every module, under Robolectric's paused main looper:
 * waiting while the main looper runs, the stand-in ad server, and SDK init.
 */
public final class SdkTesting {

    public static final long TIMEOUT_MS = 15_000;

    private SdkTesting() {
    }

    /**
     * Runs the main looper's due tasks until the condition holds; fails after {@code timeoutMs}.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the stand-in ad server with the placements and points the SDK at it.
     */
    public static StandInAdServer startServer(StandInAdServer.Placement... placements) throws IOException {
        StandInAdServer server = StandInAdServer.start(placements);
        System.setProperty("dravivan.server.url", server.url());
        return server;
    }

    /**
     * {@code DravivanAds.init} with the app key, waiting for its callback: null after onSuccess,
     * else the error onError gave. Start the server first ({@link #startServer}).
     */
    public static InternalError init(String appKey) {
        AtomicBoolean done = new AtomicBoolean();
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
            Method unInit = InitImp.class.getDeclaredMethod("unInit");
            unInit.setAccessible(true);
            unInit.invoke(null);
            Field registered = ActLifecycle.class.getDeclaredField("mRegistered");
            registered.setAccessible(true);
            ((AtomicBoolean) registered.get(ActLifecycle.getInstance())).set(false);
            Field database = MATDBHelper.class.getDeclaredField("sInstance");
            database.setAccessible(true);
            if (database.get(null) != null) {
                ((MATDBHelper) database.get(null)).close();
                database.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DravivanManager.getInstance().setDoNotSell(false);
        DravivanManager.getInstance().setGDPRConsent(true);
        DravivanManager.getInstance().setCoppa(-1);
    }
}
