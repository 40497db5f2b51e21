// Stand-in for TopOn's CustomSplashEventListener (com.anythink SDK), which no registry serves: the
// splash events this plug-in forwards, nothing more. Plain stand-in, not the real library.
package com.anythink.splashad.unitgroup.api;

import com.anythink.core.api.AdError;

public interface CustomSplashEventListener {

    void onSplashAdShow();

    void onSplashAdShowFail(AdError adError);

    void onSplashAdClicked();

    void onSplashAdDismiss();
}
