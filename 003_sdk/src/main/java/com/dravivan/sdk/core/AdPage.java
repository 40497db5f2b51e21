package com.dravivan.sdk.core;

/**
 * A full-screen page of this SDK. AbstractAdsManager uses it to tell whether the activity on top
 * is an ad page, and whether that page belongs to a given manager.
 */
public interface AdPage {

    /**
     * The manager that opened this page, or null once the page has let it go.
     */
    AbstractAdsManager getAdsManager();
}
