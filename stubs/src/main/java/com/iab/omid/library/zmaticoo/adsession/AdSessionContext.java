// Stand-in for the OM SDK's AdSessionContext: the partner, the measured web view or native
// script, and the verification scripts of one session. Nothing is injected or run. Plain
// stand-in, not the real library.
package com.iab.omid.library.zmaticoo.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSessionContext {

    private static final int MAX_CUSTOM_REFERENCE_DATA_LENGTH = 256;

    private final Partner partner;
    private final WebView webView;
    private final String omidJsScriptContent;
    private final List<VerificationScriptResource> verificationScriptResources;
    private final String contentUrl;
    private final String customReferenceData;

    private AdSessionContext(Partner partner, WebView webView, String omidJsScriptContent,
                             List<VerificationScriptResource> verificationScriptResources,
                             String contentUrl, String customReferenceData) {
        this.partner = partner;
        this.webView = webView;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = verificationScriptResources;
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
    }

    /**
     * A context for an HTML creative measured inside its own web view.
     *
     * @throws IllegalArgumentException when the partner or web view is null, or the reference
     *                                  data is longer than 256 characters
     */
    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
                                                              String contentUrl,
                                                              String customReferenceData) {
        if (partner == null) {
            throw new IllegalArgumentException("Partner is null");
        }
        if (webView == null) {
            throw new IllegalArgumentException("WebView is null");
        }
        checkReferenceData(customReferenceData);
        return new AdSessionContext(partner, webView, null,
                Collections.<VerificationScriptResource>emptyList(), contentUrl, customReferenceData);
    }

    /**
     * A context for a natively rendered creative (video), measured by the OM SDK script and the
     * given verification scripts.
     *
     * @throws IllegalArgumentException when the partner, script or list is null, or the reference
     *                                  data is longer than 256 characters
     */
    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
                                                                List<VerificationScriptResource> verificationScriptResources,
                                                                String contentUrl,
                                                                String customReferenceData) {
        if (partner == null) {
            throw new IllegalArgumentException("Partner is null");
        }
        if (omidJsScriptContent == null) {
            throw new IllegalArgumentException("OM SDK JS script content is null");
        }
        if (verificationScriptResources == null) {
            throw new IllegalArgumentException("VerificationScriptResources is null");
        }
        checkReferenceData(customReferenceData);
        return new AdSessionContext(partner, null, omidJsScriptContent,
                Collections.unmodifiableList(new ArrayList<>(verificationScriptResources)),
                contentUrl, customReferenceData);
    }

    private static void checkReferenceData(String customReferenceData) {
        if (customReferenceData != null && customReferenceData.length() > MAX_CUSTOM_REFERENCE_DATA_LENGTH) {
            throw new IllegalArgumentException("CustomReferenceData is greater than 256 characters");
        }
    }

    @Override
    public String toString() {
        return "AdSessionContext{" + partner + ", " + (webView != null ? "html" : "native")
                + ", verifications=" + verificationScriptResources.size() + "}";
    }
}
