/*
 * Lists the results of loading an ad URL into a web view, each with the fixed message that callers
 * put into the failure they report.
 */
package com.dravivan.sdk.utils.error;

/**
 * Result of handing an ad URL to a web view (SdkUtil.loadWebView). Anything other than
 * {@link #NORMAL} means nothing was loaded; its message goes into the show or load failure the
 * caller reports.
 */
public enum WebViewLoadError {
    /** The URL was handed to the web view. */
    NORMAL("normal"),
    /** There was no web view to load into. */
    WEBVIEW_NULL("load failed: web view is null"),
    /** The ad gave no URL. */
    URL_EMPTY("load failed: url is empty"),
    /** The web view threw while loading, for example after it was destroyed. */
    LOAD_EXCEPTION("load failed: web view threw an exception");

    /**
     * Fixed per constant; NORMAL's text is not a failure message.
     */
    private final String mMessage;

    WebViewLoadError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
