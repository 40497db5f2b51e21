/*
 * Wraps a Dravivan native image so AdMob's image interface reads its drawable and URL from it,
 * with a fixed scale.
 */
package com.dravivan.sdk.mediation.admob;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;

/**
 * Adapts a Dravivan native image to the AdMob image type.
 */
public class ZDravivanImage extends NativeAd.Image {

    private com.dravivan.sdk.ad.nativead.NativeAd.ImageContent zImage;

    public ZDravivanImage(com.dravivan.sdk.ad.nativead.NativeAd.ImageContent image) {
        zImage = image;
    }

    @Override
    public double getScale() {
        // Fixed at 1; no scale is read from the wrapped image.
        return 1d;
    }

    @Override
    public Drawable getDrawable() {
        return zImage.getDrawable();
    }

    @Override
    public Uri getUri() {
        // The wrapped URL string is parsed again on every call.
        return Uri.parse(zImage.getUrl());
    }
}
