/*
 * Drives the SDK's ad activities under Robolectric where the platform would. It takes the intent
 * the SDK started and builds and resumes its activity. It then lets a test fire the web view
 * client's load and navigation callbacks, the script bridge's messages and touch events by hand.
 * The class keeps no state of its own: everything goes through Robolectric's shadows of the
 * application and the WebView. A usual order is startNextActivity, pageLoaded, bridge messages,
 * then taps or navigate, and destroyWhenFinished last. find walks the view tree to reach the views
 * these calls need.
 */
package com.dravivan.sdk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.dravivan.sdk.ad.utils.webview.JsBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * The system's part around the SDK's ad pages under Robolectric, which only records the intents
 * of started activities and loads no page: starting the page, its web view's load, the page
 * script's bridge messages, finishing, taps; and finding a page's views.
 */
public final class AdPageTesting {

    private AdPageTesting() {
    }

    /**
     * Creates and resumes the activity the SDK started last.
     */
    public static ActivityController<? extends Activity> startNextActivity() {
        // Polling with peek leaves the intent queued, and get on the next line removes it, so one
        // call takes one started intent. waitFor runs the main looper between checks, so a start
        // the SDK posts there still arrives.
        SdkTesting.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null,
                SdkTesting.TIMEOUT_MS);
        // setup drives the controller through create, start, resume and visible in one step.
        return build(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /**
     * The activity a started intent names, built with the intent as the system would build it;
     * not yet created.
     */
    public static ActivityController<? extends Activity> build(Intent intent) {
        try {
            // The class comes from the intent's explicit component. An unknown class name becomes
            // an AssertionError, so the test fails right here.
            Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(page, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The bridge the page's web view exposes to its script as {@code window.<name>} ("sdk", or
     * "adBridge" for interact pages), through which a test sends what the script would.
     */
    public static JsBridge bridge(Activity page, String name) {
        // Starts at the decor view so the search covers the whole window, not just the content
        // view.
        return bridge(page.getWindow().getDecorView(), name);
    }

    /**
     * The same for the first web view in the tree under {@code root}.
     */
    public static JsBridge bridge(View root, String name) {
        WebView webView = find(root, WebView.class);
        // Robolectric's shadow keeps each object given to addJavascriptInterface under its name.
        // The cast fails if the object under that name is not a JsBridge.
        return (JsBridge) shadowOf(webView).getJavascriptInterface(name);
    }

    /**
     * What the web view tells its client once the page it was given has started and finished
     * loading, as a WebView does (Robolectric's loads nothing).
     */
    public static void pageLoaded(WebView web) {
        // The last URL handed to the web view, so call this after the page has asked it to load
        // something.
        String url = shadowOf(web).getLastLoadedUrl();
        // Started comes before finished, as a client expects; the favicon argument is null.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /**
     * Takes a page that finished itself through the rest of its life, as the system would.
     */
    public static void destroyWhenFinished(ActivityController<? extends Activity> page) {
        // Waits, running the main looper, until the page calls finish itself. Only then does it
        // drive pause, stop and destroy, which the controller does not run by itself.
        SdkTesting.waitFor(page.get()::isFinishing, SdkTesting.TIMEOUT_MS);
        page.pause().stop().destroy();
    }

    /**
     * A finger's tap on the view: down, then up at the same place.
     */
    public static void tap(View view) {
        // Both events share the down time, and the up comes 50 ms later, well short of a long
        // press. The point (10, 10) is in the view's own coordinates, near its top-left corner.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * The user taps the ad's page and the page follows its link: the touch reaches the web view,
     * the navigation its client, as on a device.
     */
    public static void tapLink(WebView web, String url) {
        // The touch comes first, so the view has seen a user's touch before its client gets a
        // navigation marked with a gesture.
        tap(web);
        navigate(web, url, true);
    }

    /**
     * The page's main frame navigates to the url, after the user's tap when {@code gesture}: the
     * web view asks its client with the navigation's request, as a WebView does.
     */
    public static void navigate(WebView web, String url, boolean gesture) {
        Uri uri = Uri.parse(url);
        // The return value is dropped; whether the client took the load over shows only in what it
        // did, such as an activity it started.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            // An anonymous request with only what a client reads: main frame, no redirect, GET, no
            // headers.
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /**
     * The first view of the type in the tree, depth first, or null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        // A null text matches any view of the type.
        return find(view, type, null);
    }

    /**
     * The first view of the type in the tree, depth first, with the text when one is given (the
     * type then a TextView), or null.
     */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        // The TextView cast runs only when a text is given and the view already has the type. For
        // example, find(root, Button.class, "Open") compares each Button's text with "Open".
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return type.cast(view);
        }
        // A view is tested before its children, so a matching group wins over a matching child,
        // and children are searched in index order.
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached for a non-group that doesn't match, or a group with no match anywhere below it.
        return null;
    }
}
