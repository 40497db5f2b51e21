/*
 * Drives the interact ad flow end to end on an activity that Robolectric builds. loadInteractAd
 * reports back through the listener, which records the entrance view and the latest callback line
 * in two AtomicReferences that the waits poll. Once an entrance exists, its first child is tapped
 * and the ad page it opens is started. That page's bridge gets an impression message and a close
 * message, and the page is destroyed when it finishes. destroyInteractAd runs on both the early
 * return and the normal end.
 */
package com.dravivan.sdk.example;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dravivan.sdk.ad.interact.InteractAdListener;
import com.dravivan.sdk.ad.interact.InteractAdOptions;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

/**
 * {@code interact <placement>}: loads the placement's floating entrance onto an app activity,
 * taps it, plays the opened page's {@code image_imp} and {@code close} messages through the page's
 * JsBridge (Robolectric's WebView runs no script), printing each callback up to the next entrance.
 */
final class InteractExample {

    private InteractExample() {
    }

    static void run(String placementId) {
        // Holds the most recent printed callback line, which the first wait reads to notice a load
        // failure. It starts empty so that nothing matches before a callback arrives.
        AtomicReference<String> last = new AtomicReference<>("");
        AtomicReference<View> entrance = new AtomicReference<>();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        InteractAdOptions options = new InteractAdOptions.Builder().setEnableFloating(true).build();
        DravivanAdNetworkManager.getInstance().loadInteractAd(app, placementId, options, new InteractAdListener() {
            @Override
            public void onInteractAdReady(String placementId, View view) {
                entrance.set(view);
                print(last, "onInteractAdReady " + placementId + " " + view.getClass().getSimpleName());
            }

            @Override
            public void onInteractAdFailed(String placementId, Error error) {
                print(last, "onInteractAdFailed " + placementId + " " + error);
            }

            @Override
            public void onInteractAdEntranceShowed(String placementId) {
                print(last, "onInteractAdEntranceShowed " + placementId);
            }

            @Override
            public void onInteractAdEntranceShowFailed(String placementId, Error error) {
                print(last, "onInteractAdEntranceShowFailed " + placementId + " " + error);
            }

            @Override
            public void onInteractAdEntranceClicked(String placementId) {
                print(last, "onInteractAdEntranceClicked " + placementId);
            }

            @Override
            public void onInteractAdShowed(String placementId) {
                print(last, "onInteractAdShowed " + placementId);
            }

            @Override
            public void onInteractAdShowFailed(String placementId, Error error) {
                print(last, "onInteractAdShowFailed " + placementId + " " + error);
            }

            @Override
            public void onInteractAdClosed(String placementId) {
                print(last, "onInteractAdClosed " + placementId);
            }
        });
        // Stops on whichever comes first, a ready entrance or a failure line. A null entrance
        // afterwards means the load failed or the wait ran out, and the ad is destroyed without
        // being shown.
        SdkTesting.waitFor(() -> entrance.get() != null || last.get().startsWith("onInteractAdFailed"),
                SdkTesting.TIMEOUT_MS);
        if (entrance.get() == null) {
            DravivanAdNetworkManager.getInstance().destroyInteractAd(placementId);
            return;
        }
        // The tap goes to the entrance's first child, not to the entrance itself, and the page it
        // opens is taken as the next started activity.
        AdPageTesting.tap(((ViewGroup) entrance.get()).getChildAt(0));
        ActivityController<? extends Activity> page = AdPageTesting.startNextActivity();
        JsBridge bridge = AdPageTesting.bridge(page.get(), "adBridge");
        bridge.postMessage("{\"method\":\"image_imp\"}");
        bridge.postMessage("{\"method\":\"close\"}");
        AdPageTesting.destroyWhenFinished(page);
        // Clearing the entrance makes the next wait end only when onInteractAdReady delivers a new
        // entrance after the page has closed.
        entrance.set(null);
        SdkTesting.waitFor(() -> entrance.get() != null, SdkTesting.TIMEOUT_MS);
        DravivanAdNetworkManager.getInstance().destroyInteractAd(placementId);
    }

    /**
     * Records the line in last before printing it, so the waits and the console see callbacks in
     * the same order.
     */
    private static void print(AtomicReference<String> last, String line) {
        last.set(line);
        System.out.println(line);
    }
}
