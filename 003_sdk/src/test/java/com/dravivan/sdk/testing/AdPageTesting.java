package com.dravivan.sdk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dravivan.sdk.ad.utils.webview.JsBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The system's part around the SDK's ad pages under Robolectric, which only records the intents
 * of started activities: starting the page, the page script's bridge messages, finishing, taps.
 */
public final class AdPageTesting {

    private AdPageTesting() {
    }

    /**
     * Creates and resumes the activity the SDK started last.
     */
    public static ActivityController<? extends Activity> startNextActivity() {
        SdkTesting.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null,
                SdkTesting.TIMEOUT_MS);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(page, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The bridge the page's web view exposes to its script as {@code window.<name>} ("sdk", or
     * "adBridge" for interact pages), through which a test sends what the script would.
     */
    public static JsBridge bridge(Activity page, String name) {
        WebView webView = find(page.getWindow().getDecorView(), WebView.class);
        return (JsBridge) shadowOf(webView).getJavascriptInterface(name);
    }

    /**
     * Takes a page that finished itself through the rest of its life, as the system would.
     */
    public static void destroyWhenFinished(ActivityController<? extends Activity> page) {
        SdkTesting.waitFor(page.get()::isFinishing, SdkTesting.TIMEOUT_MS);
        page.pause().stop().destroy();
    }

    /**
     * A finger's tap on the view: down, then up at the same place.
     */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * The first view of the type in the tree, depth first, or null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
