package com.dravivan.sdk.core;

import android.view.View;

/**
 * A rendered ad held by a manager: the web and hybrid views, and the MRAID view.
 */
public interface BaseAdView {

    /**
     * True once the view has rendered far enough to be shown.
     */
    boolean isReady();

    /**
     * Starts loading the ad content. Views that failed while being built do nothing here.
     */
    void loadPage();

    /**
     * The view to put into a layout or an activity.
     */
    View getAdView();

    /**
     * The view that OM measurement registers as the ad's main view.
     */
    View getOmRegisterView();

    /**
     * Releases the view, its web view and its timers. The view is not usable afterwards.
     */
    void onDestroy();
}
