/*
 * Holds one verification entry as three strings and decides whether it carries everything needed
 * to register it with parameters.
 */
package com.dravivan.sdk.om;

import android.text.TextUtils;

/**
 * One OM verification script of a bid (Bidresp.getOmv()): the vendor key, the script URL and the
 * vendor's parameters. OmHelper turns each into a VerificationScriptResource.
 */
public class OmVerification {

    private final String vendor;
    private final String url;
    private final String params;

    public OmVerification(String vendor, String url, String params) {
        this.vendor = vendor;
        this.url = url;
        this.params = params;
    }

    public String getVendor() {
        return vendor;
    }

    public String getUrl() {
        return url;
    }

    public String getParams() {
        return params;
    }

    /**
     * True when the script can be registered with its vendor and parameters: vendor, URL and
     * parameters are all present. An entry with only a URL is registered without parameters.
     */
    public boolean isValidWithParameters() {
        return !TextUtils.isEmpty(vendor) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(params);
    }

    @Override
    public String toString() {
        return "OmVerification{vendor=" + vendor + ", url=" + url + ", params=" + params + "}";
    }
}
