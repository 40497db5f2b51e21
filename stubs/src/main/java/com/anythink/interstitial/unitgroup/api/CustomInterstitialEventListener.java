// Stand-in for TopOn's CustomInterstitialEventListener (com.anythink SDK), which no registry
// serves: the interstitial events this plug-in forwards, nothing more. Plain stand-in, not the
// real library.
package com.anythink.interstitial.unitgroup.api;

public interface CustomInterstitialEventListener {

    void onInterstitialAdShow();

    void onInterstitialAdVideoError(String errorCode, String errorMsg);

    void onInterstitialAdClicked();

    void onInterstitialAdClose();
}
