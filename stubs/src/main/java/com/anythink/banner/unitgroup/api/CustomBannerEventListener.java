// Stand-in for TopOn's CustomBannerEventListener (com.anythink SDK), which no registry serves: the
// banner events this plug-in forwards, nothing more. Plain stand-in, not the real library.
package com.anythink.banner.unitgroup.api;

public interface CustomBannerEventListener {

    void onBannerAdClicked();

    void onBannerAdShow();

    void onBannerAdClose();
}
