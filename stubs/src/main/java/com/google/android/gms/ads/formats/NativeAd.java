// Stand-in for the Google Mobile Ads formats.NativeAd (com.google.android.gms.ads.formats), which
// no registry serves whole: only its Image type, which the AdMob plug-in extends. Plain stand-in,
// not the real library.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {

    /**
     * An image asset of a native ad.
     */
    public abstract static class Image {

        public abstract Drawable getDrawable();

        public abstract Uri getUri();

        public abstract double getScale();
    }
}
