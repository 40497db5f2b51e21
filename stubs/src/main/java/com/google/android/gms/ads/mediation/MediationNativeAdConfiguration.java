// Stand-in for the Google Mobile Ads MediationNativeAdConfiguration (mediation API), which no registry serves whole:
// the context, server parameters, mediation extras and native options of a native request, set by
// the host through the constructor. Plain stand-in, not the real library.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.nativead.NativeAdOptions;

public class MediationNativeAdConfiguration {

    private final Context context;
    private final Bundle serverParameters;
    private final Bundle mediationExtras;
    private final NativeAdOptions nativeAdOptions;

    /**
     * @param serverParameters the ad unit's parameters for this network (the plug-in reads the
     *                         placement id from "parameter")
     * @param mediationExtras  the app's extras for this network, or null
     * @param nativeAdOptions  the request's native options, or null
     */
    public MediationNativeAdConfiguration(Context context, Bundle serverParameters, Bundle mediationExtras,
                                          NativeAdOptions nativeAdOptions) {
        // Keeps four fields only; the real configuration also carries the bid response,
        // test-request flag and other request data.
        this.context = context;
        this.serverParameters = serverParameters;
        this.mediationExtras = mediationExtras;
        this.nativeAdOptions = nativeAdOptions;
    }

    public Context getContext() {
        return context;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    public Bundle getMediationExtras() {
        return mediationExtras;
    }

    public NativeAdOptions getNativeAdOptions() {
        return nativeAdOptions;
    }
}
