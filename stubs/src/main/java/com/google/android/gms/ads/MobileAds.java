// Stand-in for the Google Mobile Ads MobileAds entry point (com.google.android.gms.ads), which no
// registry serves whole: the request configuration, held as plain state that the host sets. Plain
// stand-in, not the real library.
package com.google.android.gms.ads;

public class MobileAds {

    private static volatile RequestConfiguration sRequestConfiguration =
            new RequestConfiguration(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED);

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        // Takes null as given, with no check, unlike the real MobileAds, which rejects a null
        // configuration.
        sRequestConfiguration = requestConfiguration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return sRequestConfiguration;
    }
}
