/*
 * Supplies the native step that creates an ImageDecoder from a file descriptor, for SDK 34 and up,
 * by handing the file's bytes to Robolectric's stream decoder.
 */
package com.dravivan.sdk.testing;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Robolectric's ImageDecoder shadow lacks SDK 35's file-descriptor decoder (a null decoder, then
 * an NPE), which {@code ImageView.setImageURI} with a file URI and {@code ImageDecoder.createSource(File)}
 * reach. This one reads such a file as a stream. Registered in robolectric.properties.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 34)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) {
        // The descriptor is read as a stream from its current position, with the same source
        // passed on.
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), null, src);
    }
}
