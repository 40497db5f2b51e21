// Stand-in for TopOn's ATNativePrepareInfo (com.anythink SDK), which no registry serves: the asset
// views the host hands to CustomNativeAd.prepare, set through plain setters. Plain stand-in, not
// the real library.
package com.anythink.nativead.api;

import android.view.View;

public class ATNativePrepareInfo {

    private View iconView;
    private View titleView;
    private View descView;
    private View ctaView;

    public View getIconView() {
        return iconView;
    }

    public View getTitleView() {
        return titleView;
    }

    public void setTitleView(View titleView) {
        this.titleView = titleView;
    }

    public View getDescView() {
        return descView;
    }

    public View getCtaView() {
        return ctaView;
    }

    public void setCtaView(View ctaView) {
        this.ctaView = ctaView;
    }
}
