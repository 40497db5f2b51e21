/*
 * Drives the interact ad, a floating entrance icon that opens a full-screen page, through
 * DravivanAdNetworkManager inside a Robolectric activity. load records every listener callback as
 * a string in calls and keeps the ready view in entrance. Tests then compare the order of calls,
 * touch the icon, step the opened InteractAdActivity, and check what the local server recorded
 * under /ad/load, /track/click and /bi. PNG and GIF serve entrances with image icons, while
 * NO_ENTRANCE serves an HTML creative whose load fails. tearDown destroys the placement loaded
 * last, so the next test starts with no live entrance.
 */
package com.dravivan.sdk.core.imp.interact;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravivan.sdk.R;
import com.dravivan.sdk.ad.interact.InteractAdListener;
import com.dravivan.sdk.ad.interact.InteractAdOptions;
import com.dravivan.sdk.ad.utils.DownloadManager2;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;
import com.dravivan.sdk.view.GifImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

@RunWith(RobolectricTestRunner.class)
public class InteractAdTest {

    private static final String PNG = "1005";
    private static final String GIF = "1055";
    private static final String NO_ENTRANCE = "1056";

    /**
     * Listener callbacks append from SDK threads while waitFor reads from the test thread, so a
     * copy-on-write list avoids concurrent modification.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Holds the most recent ready view, which is replaced when the next ad becomes ready after a
     * close.
     */
    private final AtomicReference<View> entrance = new AtomicReference<>();
    private StandInAdServer server;
    private Activity app;
    /**
     * Remembered only so tearDown can destroy the same placement.
     */
    private String placementId;

    @Before
    public void setUp() throws Exception {
        SdkTesting.reset();
        server = SdkTesting.startServer(new Placement(PNG, 5, Creative.INTERACT),
                new Placement(GIF, 5, Creative.INTERACT_GIF), new Placement(NO_ENTRANCE, 5, Creative.HTML));
        SdkTesting.init("myKey");
        // setup() takes the activity through create, start and resume, so its content view exists
        // for the entrance to attach to.
        app = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        DravivanAdNetworkManager.getInstance().destroyInteractAd(placementId);
        server.stop();
    }

    @Test
    public void floatingEntranceOpensItsPageAndComesBackWithTheNextAdAfterClose() {
        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        // The origin lies past the right edge and above the top. The test expects it pulled back
        // inside the screen: x becomes the width minus the 100 px entrance, and y becomes 0. For
        // example, a 320 px screen gives a left margin of 220.
        load(PNG, new Point(screenWidth, -5));
        // Waits for entranceShowed rather than ready, because the expected order puts
        // entranceShowed first.
        SdkTesting.waitFor(() -> calls.contains("entranceShowed"), SdkTesting.TIMEOUT_MS);
        ViewGroup content = app.findViewById(android.R.id.content);
        // The entrance is added directly to the activity's content frame.
        assertSame(content, entrance.get().getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) entrance.get().getLayoutParams();
        assertEquals(screenWidth - 100, params.leftMargin);
        assertEquals(0, params.topMargin);
        // The icon's drawable is already set when the entrance shows.
        assertNotNull(((ImageView) entranceIcon()).getDrawable());

        AdPageTesting.tap(entranceIcon());
        ActivityController<? extends Activity> page = AdPageTesting.startNextActivity();
        assertTrue(page.get() instanceof InteractAdActivity);
        // Clicking the entrance pings the click tracker exactly once.
        SdkTesting.waitFor(() -> server.received("/track/click").size() == 1, SdkTesting.TIMEOUT_MS);
        // The native close button, added over the page last.
        ViewGroup root = page.get().findViewById(R.id.layout_ad_root);
        root.getChildAt(root.getChildCount() - 1).performClick();
        // The page's lifecycle is completed once close finishes it.
        AdPageTesting.destroyWhenFinished(page);

        // After the page closes, the manager loads a second ad, giving two /ad/load requests and
        // six callbacks, the last two being a fresh entranceShowed and ready.
        SdkTesting.waitFor(() -> server.received("/ad/load").size() == 2 && calls.size() == 6, SdkTesting.TIMEOUT_MS);
        assertEquals(List.of("entranceShowed", "ready", "entranceClicked", "closed", "entranceShowed", "ready"), calls);
        assertSame(content, entrance.get().getParent());
        // BI events are sent asynchronously, so the test waits for them. The position field tells
        // which control closed the page.
        SdkTesting.waitFor(() -> biContains("\"position\":\"native_close_btn\"")
                && biContains("\"#event_name\":\"interact_entrance_show\"")
                && biContains("\"#event_name\":\"interact_entrance_click\""), SdkTesting.TIMEOUT_MS);
    }

    @Test
    public void dragIsNoClickAndBackWalksThePagesHistoryBeforeClosing() {
        // A null origin leaves the entrance in its default position.
        load(GIF, null);
        SdkTesting.waitFor(() -> calls.contains("ready"), SdkTesting.TIMEOUT_MS);
        // The GIF creative yields a GifImageView icon instead of a plain ImageView.
        assertTrue(entranceIcon() instanceof GifImageView);
        assertNotNull(((ImageView) entranceIcon()).getDrawable());

        long now = SystemClock.uptimeMillis();
        View icon = entranceIcon();
        // The gesture goes down at (10,10), moves to (60,70) and lifts there, a drag of 50 px in x
        // and 60 px in y, which must not count as a tap.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 70, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 60, 70, 0));
        // Flushes any click handling posted to the main looper, so the negative checks below are
        // meaningful.
        ShadowLooper.idleMainLooper();
        assertFalse(calls.contains("entranceClicked"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // The entrance follows the finger: a translationX of 50 equals 60 minus 10.
        assertEquals(50f, entrance.get().getTranslationX(), 0f);

        AdPageTesting.tap(icon);
        ActivityController<? extends Activity> page = AdPageTesting.startNextActivity();
        WebView webView = AdPageTesting.find(page.get().getWindow().getDecorView(), WebView.class);
        // The page went on to a second page of its own.
        shadowOf(webView).pushEntryToHistory(webView.getUrl());
        shadowOf(webView).pushEntryToHistory(server.url() + "/creative/more.html");
        // With history present, the first back press steps the WebView back and leaves the page
        // open.
        page.get().onBackPressed();
        assertFalse(page.get().isFinishing());
        // With no history left, the second back press finishes the page.
        page.get().onBackPressed();
        AdPageTesting.destroyWhenFinished(page);
        SdkTesting.waitFor(() -> calls.contains("closed"), SdkTesting.TIMEOUT_MS);
        SdkTesting.waitFor(() -> biContains("\"position\":\"back_btn\""), SdkTesting.TIMEOUT_MS);
    }

    @Test
    public void failedLoadRetriesAfterTheAnswersInterval() {
        load(NO_ENTRANCE, null);
        SdkTesting.waitFor(() -> !calls.isEmpty(), SdkTesting.TIMEOUT_MS);
        // The HTML placement has no entrance, so the load reports failure code 209 and nothing
        // else.
        assertEquals(List.of("failed 209"), calls);

        // The answer's refresh_interval (3 s) rather than the placement's 5 s.
        ShadowLooper.idleMainLooper(2900, MILLISECONDS);
        // At 2900 ms the retry has not fired yet.
        assertEquals(1, server.received("/ad/load").size());
        // The remaining 100 ms reaches 3000 ms, which triggers the second load and its callback.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        SdkTesting.waitFor(() -> calls.size() == 2, SdkTesting.TIMEOUT_MS);
        assertEquals(2, server.received("/ad/load").size());
    }

    /** An entrance destroyed while its icon downloads stays off the screen. */
    @Test
    public void entranceDestroyedWhileItsIconDownloadsIsNotDrawn() throws InterruptedException {
        // PENDING is read by reflection; holding its monitor keeps drawAd from starting the icon
        // download.
        Map<?, ?> downloads = ReflectionHelpers.getStaticField(DownloadManager2.class, "PENDING");
        synchronized (downloads) { // drawAd waits here to start the icon's download
            load(PNG, null);
            // Scans every thread's stack for a drawAd frame, which shows the loading thread has
            // reached the blocked point.
            SdkTesting.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .anyMatch(frame -> frame.getMethodName().equals("drawAd")), SdkTesting.TIMEOUT_MS);
            // Destroys the ad while drawAd is parked, then runs any main-thread work the destroy
            // posted.
            DravivanAdNetworkManager.getInstance().destroyInteractAd(PNG);
            ShadowLooper.idleMainLooper();
        }
        // Once the lock is released, waits until the server has served the icon and the pending
        // map is empty, meaning the download finished.
        SdkTesting.waitFor(() -> !server.received("/media/" + PNG + "-icon.png").isEmpty() && downloads.isEmpty(),
                SdkTesting.TIMEOUT_MS);
        Thread.sleep(200); // the download's thread posts its callback right after
        ShadowLooper.idleMainLooper();

        // The content view has no children, so the finished download never attached the destroyed
        // entrance.
        assertEquals(0, ((ViewGroup) app.findViewById(android.R.id.content)).getChildCount());
    }

    private View entranceIcon() {
        // The icon is the entrance container's first child.
        return ((ViewGroup) entrance.get()).getChildAt(0);
    }

    private boolean biContains(String text) {
        // Substring match on raw request bodies, so the quoted JSON fragment must match the exact
        // serialisation, with no spaces.
        return server.received("/bi").stream().anyMatch(r -> r.body().contains(text));
    }

    private void load(String id, Point origin) {
        placementId = id;
        // The 100 px size is what the margin arithmetic in the first test relies on.
        InteractAdOptions options = new InteractAdOptions.Builder().setEnableFloating(true)
                .setOriginPosition(origin).setSize(100, 100).build();
        DravivanAdNetworkManager.getInstance().loadInteractAd(app, id, options, new InteractAdListener() {
            @Override
            public void onInteractAdReady(String placementId, View view) {
                entrance.set(view);
                calls.add("ready");
            }

            @Override
            public void onInteractAdFailed(String placementId, Error error) {
                calls.add("failed " + error.getCode());
            }

            @Override
            public void onInteractAdEntranceShowed(String placementId) {
                calls.add("entranceShowed");
            }

            @Override
            public void onInteractAdEntranceShowFailed(String placementId, Error error) {
                calls.add("entranceShowFailed " + error.getCode());
            }

            @Override
            public void onInteractAdEntranceClicked(String placementId) {
                calls.add("entranceClicked");
            }

            @Override
            public void onInteractAdShowed(String placementId) {
                calls.add("showed");
            }

            @Override
            public void onInteractAdShowFailed(String placementId, Error error) {
                calls.add("showFailed " + error.getCode());
            }

            @Override
            public void onInteractAdClosed(String placementId) {
                calls.add("closed");
            }
        });
    }
}
