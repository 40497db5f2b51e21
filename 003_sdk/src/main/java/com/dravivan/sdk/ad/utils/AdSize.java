/*
 * Holds a width and height in dp in volatile fields, so a value set on one thread is read on any
 * other thread without locking.
 */
package com.dravivan.sdk.ad.utils;

import androidx.annotation.NonNull;

/**
 * An ad size in dp. The size is mutable: the banner manager writes the placement's configured size
 * into {@link #BANNER} before it lays the banner out.
 */
public class AdSize {

    /**
     * The standard banner, 320x50 dp; a placement's own size does not change it.
     */
    public static final AdSize BANNER = new AdSize(320, 50);

    private volatile int mWidth;
    private volatile int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    @NonNull
    @Override
    public String toString() {
        // Example: BANNER, while unchanged, prints as AdSize{320x50}.
        return "AdSize{" + mWidth + "x" + mHeight + "}";
    }
}
