/*
 * Links one ad page with its owner in both directions. injectJavaScript keeps the view weakly and
 * registers this object in it. The page calls postMessage or callOnLoad on a bridge thread, and
 * dispatch moves each message to the UI thread before the listener sees it. Going the other way,
 * reportEvent and reportEvent2 build a self-contained script, and runInPage passes it to
 * BaseWebView.runScript on the UI thread, where it may wait for the next page to start. release
 * cuts both directions at once, and a later injectJavaScript re-arms the bridge.
 */
package com.dravivan.sdk.ad.utils.webview;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The bridge between an ad page and the SDK. {@link #injectJavaScript(BaseWebView, String)}
 * registers it in the page as {@code window.<name>} ("sdk", or "adBridge" for ad type 5).
 * <p>
 * Page to SDK (these methods are called by the page's script, on the web view's bridge thread;
 * the listener is always called on the UI thread):
 * <ul>
 * <li>{@code window.sdk.postMessage('{"method":"click","data":{"position":"cta","url":"..."}}')}:
 * the method and its data go to {@link MessageListener#onReceiveMessage(String, JSONObject)}.
 * "data" may be an object or a string holding one; without it the listener gets null.</li>
 * <li>{@code window.sdk.callOnLoad()}: the page's window load event, delivered as "onLoad".</li>
 * <li>{@code window.sdk.getPlacementId()} and {@code window.sdk.getAdType()}: what the page is
 * shown for.</li>
 * </ul>
 * SDK to page (callable from any thread; the script runs on the UI thread):
 * <ul>
 * <li>{@link #reportEvent(String)} dispatches a DOM event of that name on {@code window}, e.g.
 * {@code window.addEventListener('resumeAd', ...)}.</li>
 * <li>{@link #reportEvent2(String, String)} calls {@code window.onSdkMessage(method, data)} when
 * the page defines it; data is the parsed JSON, or null.</li>
 * </ul>
 */
public class JsBridge {

    private static final String TAG = "JsBridge";
    private static final String PAGE_RECEIVER = "onSdkMessage";
    private static final String KEY_METHOD = "method";
    private static final String KEY_DATA = "data";

    /**
     * Receives the page's messages; implemented by AdActivity, AdView and BannerImp.
     */
    public interface MessageListener {
        /**
         * Called on the UI thread.
         *
         * @param method what the page reports, e.g. "click", "close", "image_imp", "onLoad"
         * @param data   the message's data, or null when it has none
         */
        void onReceiveMessage(String method, JSONObject data);
    }

    /**
     * volatile because the page's bridge thread, the UI thread and the owner's thread all read and
     * write these fields without a lock.
     */
    private volatile MessageListener mListener;
    /**
     * Weak, so the bridge, which the page and the owner both hold, does not keep the web view
     * alive. Null before injectJavaScript and after release.
     */
    private volatile WeakReference<BaseWebView> mWebView;
    private volatile String mPlacementId;
    /**
     * -1 until setAdType. The page reads it through getAdType, and the view uses it for click
     * reports.
     */
    private volatile int mAdType = -1;
    private volatile boolean mReleased = false;

    public void setMessageListener(MessageListener listener) {
        mListener = listener;
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    /**
     * Passed to the view as well, so calling this before or after injectJavaScript leaves view and
     * bridge agreeing. Before, injectJavaScript copies the type; after, this call does.
     */
    public void setAdType(int adType) {
        mAdType = adType;
        BaseWebView webView = getWebView();
        if (webView != null) {
            webView.setAdType(adType);
        }
    }

    /**
     * Registers this bridge in the web view's pages as {@code window.<name>}. Call on the UI thread
     * before the page is loaded; it is available from the next page on.
     */
    public void injectJavaScript(BaseWebView webView, String name) {
        if (webView == null || TextUtils.isEmpty(name)) {
            DeveloperLog.LogE(TAG + " injectJavaScript, web view or name is empty");
            return;
        }
        // Re-arms a released bridge, so the same object can serve a new web view.
        mReleased = false;
        mWebView = new WeakReference<>(webView);
        webView.setAdType(mAdType);
        // Only the web view passed last is kept for SDK-to-page calls, even if the object was
        // added to earlier views.
        webView.addJavascriptInterface(this, name);
    }

    // ---------------------------- page -> SDK ----------------------------

    /**
     * The page's message: a JSON object with "method" and optional "data". Malformed messages are
     * logged and dropped.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        // Checked on the bridge thread; dispatch checks again on the UI thread, because release
        // may happen in between.
        if (mReleased || TextUtils.isEmpty(message)) {
            return;
        }
        String method;
        JSONObject data;
        try {
            JSONObject json = new JSONObject(message);
            // A missing method becomes "" and is dropped below. A non-string value is converted,
            // so a number 5 becomes "5".
            method = json.optString(KEY_METHOD, "");
            // A data value that is neither an object nor a string, such as an array, throws. The
            // catch then drops the whole message.
            data = parseData(json.opt(KEY_DATA));
        } catch (JSONException e) {
            DeveloperLog.LogE(TAG + " postMessage, not a JSON object: " + message);
            return;
        }
        if (TextUtils.isEmpty(method)) {
            DeveloperLog.LogE(TAG + " postMessage, no method: " + message);
            return;
        }
        dispatch(method, data);
    }

    /**
     * The page's window load event.
     */
    @JavascriptInterface
    public void callOnLoad() {
        if (mReleased) {
            return;
        }
        dispatch("onLoad", null);
    }

    @JavascriptInterface
    public String getPlacementId() {
        // Never null for the page; an unset id is returned as "".
        return mPlacementId == null ? "" : mPlacementId;
    }

    @JavascriptInterface
    public int getAdType() {
        return mAdType;
    }

    private static JSONObject parseData(Object data) throws JSONException {
        // Both an absent key and an explicit "data":null mean no data.
        if (data == null || data == JSONObject.NULL) {
            return null;
        }
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        if (data instanceof String) {
            String text = ((String) data).trim();
            if (text.isEmpty()) {
                return null;
            }
            // A string must hold a complete JSON object. "{\"position\":\"cta\"}" parses, while
            // "cta" throws and the message is dropped.
            return new JSONObject(text);
        }
        throw new JSONException("data is neither an object nor a string");
    }

    private void dispatch(final String method, final JSONObject data) {
        DeveloperLog.LogD(TAG, "page message: " + method + ", data=" + data);
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read once into a local, so a release on another thread cannot null it between
                // the check and the call.
                MessageListener listener = mListener;
                if (mReleased || listener == null) {
                    return;
                }
                // A listener failure is caught and reported, so one bad message neither crashes
                // the UI thread nor blocks later ones.
                try {
                    listener.onReceiveMessage(method, data);
                } catch (Throwable e) {
                    DeveloperLog.LogE(TAG + " onReceiveMessage(" + method + ") error", e);
                    CrashUtil.getSingleton().reportSDKException(e, "JsBridge-" + method);
                }
            }
        });
    }

    // ---------------------------- SDK -> page ----------------------------

    /**
     * Dispatches a DOM event named event on the page's window, e.g. "resumeAd", "pauseAd".
     */
    public void reportEvent(String event) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        // quote turns the name into a script string literal with quotes and backslashes escaped,
        // so a name like resume"Ad stays one string.
        String name = JSONObject.quote(event);
        // Tries the Event constructor first and falls back to createEvent and initEvent where that
        // constructor is missing. Both paths create an event that neither bubbles nor can be
        // cancelled.
        runInPage("(function(){var e;try{e=new Event(" + name + ");}catch(x){"
                + "e=document.createEvent('Event');e.initEvent(" + name + ",false,false);}"
                + "window.dispatchEvent(e);})();");
    }

    /**
     * Calls the page's {@code window.onSdkMessage(method)} with no data, e.g. "sdkStartAd",
     * "notifyEndcard".
     */
    public void reportEvent2(String method) {
        reportEvent2(method, null);
    }

    /**
     * Calls the page's {@code window.onSdkMessage(method, data)}, e.g. ("notifyProgress",
     * "{\"progress\":3}"). data is JSON; anything else is passed as a string.
     */
    public void reportEvent2(String method, String data) {
        if (TextUtils.isEmpty(method)) {
            return;
        }
        // The typeof check makes the call a no-op on pages without the receiver, instead of a
        // script error. ("notifyProgress", "{\"progress\":3}") runs
        // window.onSdkMessage("notifyProgress",{"progress":3}).
        runInPage("(function(){if(typeof window." + PAGE_RECEIVER + "==='function'){window."
                + PAGE_RECEIVER + "(" + JSONObject.quote(method) + "," + toJsValue(data) + ");}})();");
    }

    /**
     * The data as a script literal: JSON re-serialised by org.json (so it cannot break out of the
     * call), anything else as a quoted string, null as null.
     */
    private static String toJsValue(String data) {
        if (data == null) {
            return "null";
        }
        String text = data.trim();
        try {
            // Only text starting with { or [ is tried as JSON. "42" or "true" arrive as the
            // strings "42" and "true", not as a number or a boolean.
            if (text.startsWith("{")) {
                return new JSONObject(text).toString();
            }
            if (text.startsWith("[")) {
                return new JSONArray(text).toString();
            }
        } catch (JSONException e) {
            DeveloperLog.LogD(TAG, "reportEvent2, data is not JSON, sent as text");
        }
        // Reached for non-JSON text and for text that failed to parse. The untrimmed original is
        // what gets quoted.
        return JSONObject.quote(data);
    }

    private void runInPage(final String script) {
        // This early check avoids posting to the UI thread after release. It is repeated there
        // because release can still happen before the task runs.
        if (mReleased) {
            return;
        }
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseWebView webView = getWebView();
                // The web view may have been collected or released in the meantime; the script is
                // then dropped.
                if (mReleased || webView == null) {
                    return;
                }
                webView.runScript(script);
            }
        });
    }

    private BaseWebView getWebView() {
        // The field is read once, so a concurrent release cannot null it between the null check
        // and get.
        WeakReference<BaseWebView> ref = mWebView;
        return ref == null ? null : ref.get();
    }

    /**
     * Stops the bridge: no more messages reach the listener and no more events reach the page.
     * The web view keeps the interface until its owner removes it or destroys the view.
     */
    public void release() {
        // This is the flag the posted tasks check, so messages and scripts already queued for the
        // UI thread are dropped too.
        mReleased = true;
        mListener = null;
        // getWebView returns null from now on, so setAdType no longer reaches the view.
        mWebView = null;
    }
}
