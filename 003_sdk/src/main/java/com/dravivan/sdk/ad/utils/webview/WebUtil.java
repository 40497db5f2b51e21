/*
 * Static helpers for web view ads. One helper runs a script in a BaseWebView on the UI thread. The
 * other checks a click the page reported against the web view's last touch time, and reports and
 * rejects it when no recent touch backs it. Both return quietly on a null web view, and neither
 * keeps state between calls.
 */
package com.dravivan.sdk.ad.utils.webview;

import android.os.SystemClock;
import android.text.TextUtils;

import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.report.VastErrorReport;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * Helpers for the ad web views.
 */
public final class WebUtil {

    private static final String TAG = "WebUtil";
    /**
     * Only one leading copy of this prefix is removed, so "javascript:foo()" becomes "foo()".
     */
    private static final String JAVASCRIPT_SCHEME = "javascript:";

    /**
     * A click the page reports counts as the user's only when the web view was touched within
     * this many milliseconds before it.
     */
    static final long USER_CLICK_WINDOW_MS = 3000;

    private WebUtil() {
    }

    /**
     * Runs a script in the web view's page, with or without a leading "javascript:". Right after
     * a load has been requested, the script waits for that page to start, so it runs in the new
     * document (e.g. to add a window load listener). Callable from any thread.
     */
    public static void loadJsCode(String jsCode, final BaseWebView webView) {
        if (TextUtils.isEmpty(jsCode) || webView == null) {
            return;
        }
        final String script = jsCode.startsWith(JAVASCRIPT_SCHEME)
                ? jsCode.substring(JAVASCRIPT_SCHEME.length()) : jsCode;
        // A script that is only the prefix or only whitespace, such as "javascript:  ", is dropped
        // here instead of being posted to the UI thread.
        if (TextUtils.isEmpty(script.trim())) {
            return;
        }
        // runScript is always invoked from the posted Runnable, so a caller on a worker thread
        // never calls into the web view itself.
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.runScript(script);
            }
        });
    }

    /**
     * Checks a click the page asks for (a link to open, a "click" message) against the user's
     * touches: a page that opens a link although the user has not touched the web view in the
     * last {@value #USER_CLICK_WINDOW_MS} ms redirects by itself. Such a redirect is reported to
     * the server as "web_auto" with its URL and must not be followed.
     *
     * @return true when the click is an automatic redirect and must be dropped; false for a click
     * of the user (or when there is no web view to check)
     */
    public static boolean checkRedirectAndReport(BaseWebView webView, AdBean adBean, String url) {
        if (webView == null) {
            return false;
        }
        long lastTouch = webView.getLastTouchTime();
        // lastTouch is compared with SystemClock.elapsedRealtime(), so the web view must record
        // touches on that clock. A value of 0 means no touch yet, and such a click always counts
        // as automatic. E.g. a touch at 10000 and a click at 12500 give 2500 ms, a user click; a
        // click at 13001 gives 3001 ms and is reported.
        long sinceTouch = SystemClock.elapsedRealtime() - lastTouch;
        if (lastTouch > 0 && sinceTouch <= USER_CLICK_WINDOW_MS) {
            return false;
        }
        DeveloperLog.LogD(TAG, "checkRedirectAndReport, no touch before the click (last touch "
                + (lastTouch > 0 ? sinceTouch + " ms ago" : "never") + "), url=" + url);
        // A null bean reports a null bid, and a null url is reported as "".
        VastErrorReport.reportErrorForAuto(adBean == null ? null : adBean.getBidBean(), url == null ? "" : url);
        return true;
    }
}
