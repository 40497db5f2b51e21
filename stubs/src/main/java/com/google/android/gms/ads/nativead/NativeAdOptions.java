// Stand-in for the Google Mobile Ads NativeAdOptions (com.google.android.gms.ads.nativead), which
// no registry serves whole: the video options the AdMob plug-in reads from a native request, held
// as given. Plain stand-in, not the real library.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {

    private final VideoOptions videoOptions;

    public NativeAdOptions(VideoOptions videoOptions) {
        // Public here; the real class is built only through its Builder.
        this.videoOptions = videoOptions;
    }

    /**
     * Null when the request set none.
     */
    public VideoOptions getVideoOptions() {
        return videoOptions;
    }
}
