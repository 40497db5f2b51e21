/*
 * Decodes inline base64 image text into a Drawable backed by a decoded Bitmap.
 */
package com.dravivan.sdk.ad.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.video.util.ContextHolder;

/**
 * Image helpers.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Decodes an image given inline as base64, either bare or as a data URI
     * ("data:image/png;base64,...", the part up to the first comma is dropped). Returns null when
     * the text is empty, is not base64, or is not an image the platform can decode.
     */
    public static Drawable base64ToDrawable(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            String data = base64;
            // Example: "data:image/png;base64,AAAA" keeps only "AAAA"; text without the data:
            // prefix is decoded whole.
            if (data.startsWith("data:")) {
                int comma = data.indexOf(',');
                if (comma < 0) {
                    return null;
                }
                data = data.substring(comma + 1);
            }
            // Malformed base64 throws IllegalArgumentException, caught below. Well-formed bytes
            // that are not an image make decodeByteArray return null.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                return null;
            }
            Context context = ContextHolder.getGlobalAppContext();
            // The app's resources give the drawable the app's display metrics. System resources
            // are the fallback when no app context is held.
            Resources resources = context != null ? context.getResources() : Resources.getSystem();
            return new BitmapDrawable(resources, bitmap);
        } catch (IllegalArgumentException e) {
            DeveloperLog.LogD("ImageUtils base64ToDrawable, not base64: " + e.getMessage());
            return null;
        } catch (OutOfMemoryError e) {
            DeveloperLog.LogD("ImageUtils base64ToDrawable, out of memory");
            return null;
        }
    }
}
