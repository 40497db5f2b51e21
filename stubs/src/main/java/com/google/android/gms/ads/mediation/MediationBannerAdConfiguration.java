// Stand-in for the Google Mobile Ads MediationBannerAdConfiguration (mediation API), which no registry serves whole:
// the context, server parameters and mediation extras of a banner request, set by the host through
// the constructor. Plain stand-in, not the real library.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public class MediationBannerAdConfiguration {

    private final Context context;
    private final Bundle serverParameters;
    private final Bundle mediationExtras;

    /**
     * @param serverParameters the ad unit's parameters for this network (the plug-in reads the
     *                         placement id from "parameter")
     * @param mediationExtras  the app's extras for this network, or null
     */
    public MediationBannerAdConfiguration(Context context, Bundle serverParameters, Bundle mediationExtras) {
        // Keeps three fields only; the real configuration also carries the ad size, bid response
        // and other request data.
        this.context = context;
        this.serverParameters = serverParameters;
        this.mediationExtras = mediationExtras;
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
}
