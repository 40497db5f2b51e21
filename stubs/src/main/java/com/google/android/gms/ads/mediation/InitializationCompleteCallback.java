// Stand-in for the Google Mobile Ads InitializationCompleteCallback (mediation API), which no registry serves whole:
// the two answers an adapter gives to initialize. Plain stand-in, not the real library.
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {

    void onInitializationSucceeded();

    void onInitializationFailed(String errorMessage);
}
