/*
 * Gives every ad page the same platform WebView settings and keeps two flags that the load and
 * script paths share. The load methods set mAwaitingPageStart whenever a new document is
 * requested. runScript reads that flag and queues scripts until BaseWebViewClient calls
 * onPageStarted, which clears it and drains the queue. destroy sets mDestroyed once, and every
 * load, script and teardown path checks it. Touch dispatch keeps its own tap state and the last
 * touch time, which the web client reads when a page opens a link.
 */
package com.dravivan.sdk.ad.utils.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The web view every ad page is rendered in. It comes configured for ad creatives (script,
 * storage, autoplaying media, cached templates under file://, no zoom or scroll bars) and adds
 * what the SDK needs around a page:
 * <ul>
 * <li>a tap on the page (down and up without moving, before a long press) calls the view's
 * OnClickListener, which a plain WebView never does;</li>
 * <li>the time of the last touch, which tells a user's click from a page that opens a link by
 * itself (WebUtil.checkRedirectAndReport);</li>
 * <li>scripts for the next page (WebUtil.loadJsCode right after a load) are held until that page
 * starts, so they run in the new document instead of the old one;</li>
 * <li>{@link #destroy(String)} and {@link #destroy()} detach the view first and can be called
 * more than once.</li>
 * </ul>
 */
public class BaseWebView extends WebView {

    private static final String TAG = "BaseWebView";
    private static final String JAVASCRIPT_SCHEME = "javascript:";

    /**
     * 0 means never touched. Set on both down and up, and read through getLastTouchTime.
     */
    private long mLastTouchTime = 0;
    /**
     * Position of the last ACTION_DOWN, the origin the move check below measures from.
     */
    private float mDownX;
    private float mDownY;
    /**
     * True from a down until the finger leaves the slop, the gesture is cancelled or it ends. Only
     * a value still true at ACTION_UP can become a click.
     */
    private boolean mTapCandidate = false;
    /**
     * Distance in pixels a finger may drift and still count as a tap. Read once from the creating
     * context's ViewConfiguration.
     */
    private final int mTouchSlop;

    /**
     * The ad type the page's bridge was set up with (JsBridge.setAdType), used for click reports;
     * -1 until then.
     */
    private int mAdType = -1;

    /**
     * True from a page load request until that page starts; scripts asked for meanwhile wait in
     * mPendingScripts.
     */
    private boolean mAwaitingPageStart = false;
    private final List<String> mPendingScripts = new ArrayList<>();
    /**
     * Set once by destroy and never cleared. It turns later loads, scripts and destroy calls into
     * no-ops.
     */
    private boolean mDestroyed = false;

    public BaseWebView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Applied in the constructor, so even a view that is created and loaded at once has these
        // settings before its first page.
        initSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        // A failure while configuring is logged and reported but not rethrown. The view stays
        // usable with whatever settings were applied before the error.
        try {
            WebSettings settings = getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            // Downloaded templates are loaded from the cache directory through file:// URLs.
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Creatives served over https often still reference http media.
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
            setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
            // Installs the console logger. A caller that sets its own WebChromeClient later
            // replaces it.
            setWebChromeClient(new LogChromeClient());
        } catch (Throwable e) {
            DeveloperLog.LogE(TAG + " init settings error", e);
            CrashUtil.getSingleton().reportSDKException(e, "BaseWebView-init");
        }
    }

    // ---------------------------- touches ----------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only tap tracking is done here; every event still reaches the WebView through super, so
        // the page sees all touches.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchTime = SystemClock.elapsedRealtime();
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTapCandidate = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaving the slop on either axis ends the tap candidate. With a 24 px slop, a 30
                // px drift cancels the click even if the finger comes back, because only a new
                // down sets the flag again.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mTapCandidate = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                mLastTouchTime = SystemClock.elapsedRealtime();
                // A tap needs the finger to stay in the slop and to lift before the long-press
                // timeout. With the usual 500 ms timeout, a 650 ms press is not a tap.
                boolean isTap = mTapCandidate
                        && ev.getEventTime() - ev.getDownTime() < ViewConfiguration.getLongPressTimeout();
                mTapCandidate = false;
                // The up reaches the page before performClick, so the page handles its own click
                // first and the listener runs after it.
                boolean handled = super.dispatchTouchEvent(ev);
                // hasOnClickListeners keeps performClick, with its click sound and accessibility
                // event, from firing when nobody listens.
                if (isTap && hasOnClickListeners()) {
                    performClick();
                }
                // Returns here so the up is not dispatched a second time by the super call at the
                // end.
                return handled;
            case MotionEvent.ACTION_CANCEL:
                mTapCandidate = false;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * {@link SystemClock#elapsedRealtime()} of the last touch down or up on this view, 0 when it was
     * never touched.
     */
    long getLastTouchTime() {
        return mLastTouchTime;
    }

    void setAdType(int adType) {
        mAdType = adType;
    }

    int getAdType() {
        return mAdType;
    }

    // ---------------------------- loading ----------------------------

    @Override
    public void loadUrl(String url) {
        if (mDestroyed) {
            DeveloperLog.LogD(TAG, "loadUrl after destroy, ignored: " + url);
            return;
        }
        // A null url is not a script URL, so it falls through to the page branch and sets the
        // waiting flag.
        if (url != null && url.startsWith(JAVASCRIPT_SCHEME)) {
            // Script URLs run in the current page; they do not start a new one.
            super.loadUrl(url);
            return;
        }
        // Set before super.loadUrl, so a runScript that arrives before the new page starts is
        // queued instead of running in the old document.
        mAwaitingPageStart = true;
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (mDestroyed) {
            return;
        }
        // Same rule as loadUrl(String): anything but a javascript: URL, null included, starts a
        // new document.
        if (url == null || !url.startsWith(JAVASCRIPT_SCHEME)) {
            mAwaitingPageStart = true;
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        if (mDestroyed) {
            return;
        }
        mAwaitingPageStart = true;
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (mDestroyed) {
            return;
        }
        mAwaitingPageStart = true;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Runs the script in the page now, or, while a requested page has not started yet, as soon as
     * it starts. Call on the UI thread.
     */
    void runScript(String script) {
        if (mDestroyed || TextUtils.isEmpty(script)) {
            return;
        }
        // Queued in call order; onPageStarted later runs them in that same order.
        if (mAwaitingPageStart) {
            mPendingScripts.add(script);
            return;
        }
        evaluate(script);
    }

    /**
     * Called by BaseWebViewClient when a page starts (and, as a fallback, when it finishes): the
     * scripts held for this page run now.
     */
    void onPageStarted() {
        // Cleared first, so runScript calls from now on go straight to evaluate instead of joining
        // the queue.
        mAwaitingPageStart = false;
        if (mPendingScripts.isEmpty()) {
            return;
        }
        // Works on a copy and clears the list before running, so the list never changes while it
        // is iterated. When onPageFinished calls this after onPageStarted already has, the list is
        // empty and no script runs twice.
        List<String> scripts = new ArrayList<>(mPendingScripts);
        mPendingScripts.clear();
        for (String script : scripts) {
            evaluate(script);
        }
    }

    private void evaluate(String script) {
        if (mDestroyed) {
            return;
        }
        try {
            // No result callback is passed, so whatever a script returns is discarded.
            evaluateJavascript(script, null);
        } catch (Throwable e) {
            DeveloperLog.LogE(TAG + " evaluate script error", e);
        }
    }

    // ---------------------------- teardown ----------------------------

    /**
     * Removes the page bridge registered under jsInterfaceName, then destroys the web view.
     */
    public void destroy(String jsInterfaceName) {
        // Checked here as well, so the interface of an already destroyed view is never touched.
        if (mDestroyed) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(jsInterfaceName)) {
                removeJavascriptInterface(jsInterfaceName);
            }
        } catch (Throwable e) {
            DeveloperLog.LogE(TAG + " removeJavascriptInterface error", e);
        }
        destroy();
    }

    /**
     * Stops the page, takes the view out of its parent (a web view must not be destroyed while
     * attached) and destroys it. Later calls do nothing.
     */
    @Override
    public void destroy() {
        if (mDestroyed) {
            return;
        }
        // Set before the teardown steps, so even if one of them throws, the view counts as
        // destroyed and a second call returns at once.
        mDestroyed = true;
        // Drops queued scripts, so they never run and their strings are released.
        mPendingScripts.clear();
        try {
            stopLoading();
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this);
            }
            removeAllViews();
            // Clearing the listener releases the object it refers to. A tap arriving after
            // teardown then has nothing to call.
            setOnClickListener(null);
            super.destroy();
        } catch (Throwable e) {
            DeveloperLog.LogE(TAG + " destroy error", e);
            CrashUtil.getSingleton().reportSDKException(e, "BaseWebView-destroy");
        }
    }

    /**
     * Sends the page's console output to the SDK log.
     */
    private static class LogChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage != null) {
                DeveloperLog.LogD(TAG, "console: " + consoleMessage.message() + " ("
                        + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
            }
            // Returning true marks the message as handled, so the platform does not also print it
            // to its own log.
            return true;
        }
    }
}
