/*
 * Bridges an MRAID creative in a web view to the native ad view. Native code supplies the script
 * by answering the page's mraid.js request and by injecting it again after load. It then pushes
 * state with mraid._update and events with mraid._fire, always through runInPage. The creative's
 * calls come back through call(), which parses them on the thread the WebView uses for its bridge
 * and handles them on the UI thread as CommandListener callbacks. Pushes of viewability, geometry
 * and hidden state reach the page only after onPageFinished, because mReady gates them. After
 * release() nothing flows in either direction.
 */
package com.dravivan.sdk.mraid;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;

import com.dravivan.sdk.ad.utils.webview.BaseWebView;
import com.dravivan.sdk.ad.utils.webview.WebUtil;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The MRAID side of an {@link MraidAdView}'s web view. It serves the SDK's own mraid.js (a
 * MRAID 2.0 implementation: state, placement type, viewability, sizes, open, close,
 * useCustomClose, orientation properties; expand and resize are refused with an error event, as
 * are storePicture and createCalendarEvent), receives the creative's commands through the
 * {@code window.mraidBridge} interface and keeps the page's MRAID state in step with the view.
 * <p>
 * The page calls {@code mraidBridge.call(command, paramsJson)}; {@link #call(String, String)} is a
 * plain public method, so it can be driven directly where no script runs.
 */
public class MraidAdViewDelegate {

    private static final String TAG = "MraidAdViewDelegate";

    /** Name of the bridge object in the page. */
    static final String BRIDGE_NAME = "mraidBridge";

    /**
     * These are the values the page reads from mraid.getState(); the script starts in 'loading' by
     * itself, so STATE_LOADING is only the native side's starting value.
     */
    static final String STATE_LOADING = "loading";
    static final String STATE_DEFAULT = "default";
    static final String STATE_HIDDEN = "hidden";

    /**
     * What the activity that shows an MRAID interstitial hears from the view.
     */
    public interface ActivityListener {
        /** The user tapped the view's close button (shown once the countdown has ended). */
        void onCloseButtonClick(MraidAdView adView);

        /** The close countdown has ended: the ad may be closed from now on. */
        void countDownFinish(MraidAdView adView);
    }

    /**
     * The creative's commands, delivered to the view on the UI thread.
     */
    interface CommandListener {
        /** mraid.open(url) or mraid.playVideo(url). */
        void onMraidOpen(String url);

        /** mraid.close(). */
        void onMraidClose();

        /** mraid.useCustomClose(flag): the creative draws its own close button. */
        void onMraidUseCustomClose(boolean useCustomClose);

        /** mraid.setOrientationProperties(...) changed the wanted orientation. */
        void onMraidOrientationChanged();
    }

    private final BaseWebView mWebView;
    private final boolean mIsInterstitial;
    /**
     * Volatile because call() reads these off the UI thread, while release() and handleCommand()
     * read or write them elsewhere.
     */
    private volatile CommandListener mListener;
    private volatile boolean mReleased = false;

    /**
     * Native copies of what was last sent to the page; onPageFinished sends both in its first full
     * update.
     */
    private String mState = STATE_LOADING;
    private boolean mViewable = false;
    /**
     * False until onPageFinished; before that setViewable only records the value, and the first
     * full update carries it to the page.
     */
    private boolean mReady = false;
    /**
     * Set by the setOrientationProperties command and read by getRequestedOrientation; the
     * defaults match the script's own orientationProperties defaults.
     */
    private boolean mAllowOrientationChange = true;
    private String mForceOrientation = "none";

    MraidAdViewDelegate(BaseWebView webView, boolean isInterstitial, CommandListener listener) {
        mWebView = webView;
        mIsInterstitial = isInterstitial;
        mListener = listener;
        // The page sees this object as window.mraidBridge, and only @JavascriptInterface methods
        // (here only call) are reachable from script. A WebView applies a new interface from its
        // next page load, so the delegate must exist before the creative is loaded.
        mWebView.addJavascriptInterface(this, BRIDGE_NAME);
    }

    // ---------------------------- page -> SDK ----------------------------

    /**
     * A command of the creative's mraid object, e.g. ("open", "{\"url\":\"https://...\"}"),
     * ("close", "{}"), ("useCustomClose", "{\"useCustomClose\":true}"),
     * ("setOrientationProperties", "{\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"}").
     */
    @JavascriptInterface
    public void call(final String command, String params) {
        // An empty command is dropped without an error event, since there is no action to name in
        // one.
        if (mReleased || TextUtils.isEmpty(command)) {
            return;
        }
        JSONObject json;
        try {
            // Null or empty params become {}. Malformed JSON is logged and also becomes {}, so
            // "open" with bad params then fires "open needs a url", while "close" still closes.
            json = TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params);
        } catch (JSONException e) {
            DeveloperLog.LogE(TAG + " call " + command + ", params are not JSON: " + params);
            json = new JSONObject();
        }
        final JSONObject args = json;
        DeveloperLog.LogD(TAG, "mraid command: " + command + " " + args);
        // The command is handled on the UI thread because the listener drives views; this method
        // returns before it runs.
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A Throwable from a listener is logged and sent to crash reporting instead of
                // escaping into the UI thread's looper.
                try {
                    handleCommand(command, args);
                } catch (Throwable e) {
                    DeveloperLog.LogE(TAG + " mraid command " + command + " error", e);
                    CrashUtil.getSingleton().reportSDKException(e, "MraidAdViewDelegate-" + command);
                }
            }
        });
    }

    private void handleCommand(String command, JSONObject args) {
        // Read once into a local: release() may run after the post and before this runnable, and
        // it may null the field between the check and the switch; the local keeps the switch from
        // calling through null.
        CommandListener listener = mListener;
        if (mReleased || listener == null) {
            return;
        }
        switch (command) {
            case "open": {
                // A missing url and an empty one both end here: the page gets an error event and
                // the listener is not called.
                String url = args.optString("url", "");
                if (TextUtils.isEmpty(url)) {
                    fireError("open needs a url", "open");
                    return;
                }
                listener.onMraidOpen(url);
                break;
            }
            case "close":
                listener.onMraidClose();
                break;
            case "useCustomClose":
                listener.onMraidUseCustomClose(args.optBoolean("useCustomClose", false));
                break;
            case "setOrientationProperties":
                mAllowOrientationChange = args.optBoolean("allowOrientationChange", true);
                // Matching ignores case and unknown values fall back: "Landscape" becomes
                // "landscape", and "sideways" or a missing key becomes "none". A missing
                // allowOrientationChange counts as true.
                String force = args.optString("forceOrientation", "none").toLowerCase(Locale.US);
                mForceOrientation = ("portrait".equals(force) || "landscape".equals(force)) ? force : "none";
                // Called even when nothing changed; the listener is expected to read
                // getRequestedOrientation() for the new wish.
                listener.onMraidOrientationChanged();
                break;
            case "expand":
                // The interstitial already fills the screen; MRAID ignores expand there.
                if (!mIsInterstitial) {
                    fireError("expand is not supported", "expand");
                }
                break;
            case "resize":
                fireError("resize is not supported", "resize");
                break;
            // Any other command name, e.g. one the script sends but this switch lacks, gets an
            // error event with that name as its action.
            default:
                fireError(command + " is not supported", command);
                break;
        }
    }

    // ---------------------------- SDK -> page ----------------------------

    /**
     * The mraid.js response for a request of the page's "mraid.js", or null for any other URL.
     */
    WebResourceResponse interceptMraidJs(String url) {
        if (!isMraidJsUrl(url)) {
            return null;
        }
        // Each response gets its own stream, since the WebView consumes a stream as it reads it.
        return new WebResourceResponse("application/javascript", "UTF-8",
                new ByteArrayInputStream(MRAID_JS.getBytes(StandardCharsets.UTF_8)));
    }

    static boolean isMraidJsUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.toLowerCase(Locale.US).endsWith("mraid.js");
    }

    /**
     * Defines window.mraid in the page that just started, unless its own request for mraid.js did.
     */
    void injectMraidJs() {
        // The script returns at once when window.mraid already has _update, so injecting it a
        // second time keeps the page's state and listeners.
        WebUtil.loadJsCode(MRAID_JS, mWebView);
    }

    /**
     * The page has loaded: MRAID gets its placement type, sizes and features, goes to the default
     * state and fires "ready".
     */
    void onPageFinished() {
        if (mReleased) {
            return;
        }
        // A page that never asked for mraid.js still gets the object.
        injectMraidJs();
        mState = STATE_DEFAULT;
        mReady = true;
        // The geometry comes first and the fixed keys are added to it; if building fails part-way,
        // the partial update is still sent.
        JSONObject update = geometry();
        try {
            update.put("placementType", mIsInterstitial ? "interstitial" : "inline");
            update.put("state", mState);
            update.put("viewable", mViewable);
            JSONObject supports = new JSONObject();
            supports.put("sms", false);
            supports.put("tel", false);
            supports.put("calendar", false);
            supports.put("storePicture", false);
            supports.put("inlineVideo", true);
            update.put("supports", supports);
        } catch (JSONException e) {
            DeveloperLog.LogE(TAG + " build ready state error", e);
        }
        // _update runs before 'ready' is fired, so ready listeners already read state 'default'
        // and the sizes. The change from loading to default fires stateChange, but no sizeChange,
        // because the script skips sizeChange while the old state was 'loading'.
        runInPage("mraid._update(" + update + ");mraid._fire('ready');");
    }

    void setViewable(boolean viewable) {
        // A repeated value is ignored, so the page's viewableChange fires only on a real change.
        if (mViewable == viewable) {
            return;
        }
        mViewable = viewable;
        if (mReady) {
            runInPage("mraid._update({\"viewable\":" + viewable + "});");
        }
    }

    /**
     * The view's size or place changed: the page gets its new sizes (and a sizeChange event when
     * its own size differs).
     */
    void updateGeometry() {
        if (mReady) {
            // The script fires sizeChange only when currentPosition's width or height differ; a
            // move of the same size updates x and y without an event.
            runInPage("mraid._update(" + geometry() + ");");
        }
    }

    /** The ad was closed inside a banner: the creative is hidden. */
    void setHidden() {
        // The state is recorded even before the page is ready, but nothing is sent to the page
        // until then.
        mState = STATE_HIDDEN;
        if (mReady) {
            runInPage("mraid._update({\"state\":\"hidden\"});");
        }
    }

    void fireError(String message, String action) {
        // JSONObject.quote yields a double-quoted, escaped string literal, so quotes in the
        // message or in a page-supplied command name stay inside it. Error listeners receive
        // (message, action).
        runInPage("mraid._fire('error'," + JSONObject.quote(message) + "," + JSONObject.quote(action) + ");");
    }

    /**
     * The activity orientation the creative asks for: its forced orientation, or the current
     * one locked when it forbids turning, or null when it leaves it to the SDK.
     */
    Integer getRequestedOrientation() {
        // A forced orientation wins over the lock: with allowOrientationChange false and
        // forceOrientation "portrait", the result is SCREEN_ORIENTATION_PORTRAIT, not LOCKED.
        if ("portrait".equals(mForceOrientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if ("landscape".equals(mForceOrientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        if (!mAllowOrientationChange) {
            return ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        return null;
    }

    /** Stops the bridge: no more commands reach the view and nothing more is sent to the page. */
    void release() {
        // The flag is set first; call(), handleCommand() and runInPage() all check it, and
        // handleCommand also checks the listener.
        mReleased = true;
        mListener = null;
    }

    private void runInPage(String script) {
        if (mReleased) {
            return;
        }
        // The guard makes the script a no-op on a page where window.mraid or its _update is
        // missing, instead of a script error.
        WebUtil.loadJsCode("if(window.mraid&&window.mraid._update){" + script + "}", mWebView);
    }

    /**
     * Screen, maximum and current sizes in density-independent pixels, as MRAID measures them.
     */
    private JSONObject geometry() {
        JSONObject json = new JSONObject();
        try {
            DisplayMetrics metrics = mWebView.getResources().getDisplayMetrics();
            // A non-positive density would divide by zero or flip signs, so 1 is used instead,
            // which reports raw pixels.
            float density = metrics.density <= 0 ? 1f : metrics.density;
            // For example, 1080 px wide at density 2.75 gives 392.7, which rounds to 393 dp.
            int screenWidth = Math.round(metrics.widthPixels / density);
            int screenHeight = Math.round(metrics.heightPixels / density);
            json.put("screenSize", size(screenWidth, screenHeight));

            View root = mWebView.getRootView();
            int maxWidth = screenWidth;
            int maxHeight = screenHeight;
            // Before the root is laid out its size is 0, so the maximum size falls back to the
            // screen size.
            if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
                maxWidth = Math.round(root.getWidth() / density);
                maxHeight = Math.round(root.getHeight() / density);
            }
            json.put("maxSize", size(maxWidth, maxHeight));

            int[] location = new int[2];
            // The location is in screen pixels and, like the size, is divided by density.
            mWebView.getLocationOnScreen(location);
            JSONObject position = size(Math.round(mWebView.getWidth() / density),
                    Math.round(mWebView.getHeight() / density));
            position.put("x", Math.round(location[0] / density));
            position.put("y", Math.round(location[1] / density));
            json.put("currentPosition", position);
            // It is copied through its string form so the two keys hold separate objects.
            // defaultPosition always equals currentPosition here, recomputed on every update.
            json.put("defaultPosition", new JSONObject(position.toString()));
        } catch (JSONException e) {
            DeveloperLog.LogE(TAG + " geometry error", e);
        }
        return json;
    }

    private static JSONObject size(int width, int height) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", width);
        json.put("height", height);
        return json;
    }

    /**
     * The SDK's mraid.js. Native code updates it through mraid._update(state) and
     * mraid._fire(event, args...); the creative's calls reach {@link #call(String, String)}.
     */
    static final String MRAID_JS = "(function(){"
            + "if(window.mraid&&window.mraid._update){return;}"
            + "var listeners={};"
            + "var s={state:'loading',placementType:'inline',viewable:false,"
            + "screenSize:{width:0,height:0},maxSize:{width:0,height:0},"
            + "currentPosition:{x:0,y:0,width:0,height:0},defaultPosition:{x:0,y:0,width:0,height:0},"
            + "expandProperties:{width:-1,height:-1,useCustomClose:false,isModal:true},"
            + "orientationProperties:{allowOrientationChange:true,forceOrientation:'none'},"
            + "resizeProperties:{width:0,height:0,offsetX:0,offsetY:0,customClosePosition:'top-right',allowOffscreen:true},"
            + "supports:{}};"
            + "function copy(o){return JSON.parse(JSON.stringify(o));}"
            + "function merge(t,p){if(p){for(var k in p){if(p.hasOwnProperty(k)&&t.hasOwnProperty(k)){t[k]=p[k];}}}}"
            + "function call(c,a){try{window." + BRIDGE_NAME + ".call(c,JSON.stringify(a||{}));}catch(e){fire('error',String(e),c);}}"
            + "function fire(e){var a=Array.prototype.slice.call(arguments,1);var l=(listeners[e]||[]).slice();"
            + "for(var i=0;i<l.length;i++){try{l[i].apply(null,a);}catch(x){}}}"
            + "var mraid={"
            + "getVersion:function(){return '2.0';},"
            + "getState:function(){return s.state;},"
            + "getPlacementType:function(){return s.placementType;},"
            + "isViewable:function(){return s.viewable;},"
            + "addEventListener:function(e,f){if(!e||typeof f!=='function'){fire('error','invalid listener','addEventListener');return;}"
            + "var l=listeners[e]=listeners[e]||[];if(l.indexOf(f)<0){l.push(f);}},"
            + "removeEventListener:function(e,f){var l=listeners[e];if(!l){return;}if(!f){delete listeners[e];return;}"
            + "var i=l.indexOf(f);if(i>=0){l.splice(i,1);}},"
            + "open:function(u){call('open',{url:u});},"
            + "close:function(){call('close');},"
            + "expand:function(u){call('expand',{url:u||''});},"
            + "resize:function(){call('resize');},"
            + "useCustomClose:function(b){s.expandProperties.useCustomClose=!!b;call('useCustomClose',{useCustomClose:!!b});},"
            + "getExpandProperties:function(){return copy(s.expandProperties);},"
            + "setExpandProperties:function(p){merge(s.expandProperties,p);"
            + "if(p&&p.hasOwnProperty('useCustomClose')){mraid.useCustomClose(p.useCustomClose);}},"
            + "getOrientationProperties:function(){return copy(s.orientationProperties);},"
            + "setOrientationProperties:function(p){merge(s.orientationProperties,p);call('setOrientationProperties',s.orientationProperties);},"
            + "getResizeProperties:function(){return copy(s.resizeProperties);},"
            + "setResizeProperties:function(p){merge(s.resizeProperties,p);},"
            + "getScreenSize:function(){return copy(s.screenSize);},"
            + "getMaxSize:function(){return copy(s.maxSize);},"
            + "getCurrentPosition:function(){return copy(s.currentPosition);},"
            + "getDefaultPosition:function(){return copy(s.defaultPosition);},"
            + "supports:function(f){return !!s.supports[f];},"
            + "playVideo:function(u){call('open',{url:u});},"
            + "storePicture:function(){fire('error','storePicture is not supported','storePicture');},"
            + "createCalendarEvent:function(){fire('error','createCalendarEvent is not supported','createCalendarEvent');},"
            + "_update:function(p){var os=s.state,ov=s.viewable,ow=s.currentPosition.width,oh=s.currentPosition.height;"
            + "for(var k in p){if(p.hasOwnProperty(k)){s[k]=p[k];}}"
            + "if(s.state!==os){fire('stateChange',s.state);}"
            + "if(s.viewable!==ov){fire('viewableChange',s.viewable);}"
            + "if(os!=='loading'&&(s.currentPosition.width!==ow||s.currentPosition.height!==oh)){"
            + "fire('sizeChange',s.currentPosition.width,s.currentPosition.height);}},"
            + "_fire:fire"
            + "};"
            + "window.mraid=mraid;"
            + "})();";
}
