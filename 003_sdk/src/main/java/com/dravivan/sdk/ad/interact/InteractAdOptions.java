/*
 * Holds how an interact entrance is placed: whether it floats, at which top-left point and at what
 * size. All four values are fixed once built. Width and height are stored as given, with no check
 * for zero or negative values.
 */
package com.dravivan.sdk.ad.interact;

import android.graphics.Point;

/**
 * Options of an interact entrance. With floating enabled the SDK puts the entrance on the current
 * activity's root view at the origin position (pixels, kept on screen) with the given size
 * (pixels), and the user can drag it. Build with {@link Builder}.
 */
public class InteractAdOptions {

    /**
     * Defaults to false; the origin and the size apply only when it is true.
     */
    private final boolean mEnableFloating;
    private final Point mOriginPosition;
    private final int mWidth;
    private final int mHeight;

    private InteractAdOptions(Builder builder) {
        mEnableFloating = builder.mEnableFloating;
        mOriginPosition = builder.mOriginPosition;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
    }

    public boolean isEnableFloating() {
        return mEnableFloating;
    }

    /**
     * Top-left corner of a floating entrance, or null for the screen's top-left corner.
     */
    public Point getOriginPosition() {
        // Hands out a copy, so a caller that moves the returned point does not change these
        // options.
        return mOriginPosition == null ? null : new Point(mOriginPosition);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public static class Builder {
        private boolean mEnableFloating = false;
        private Point mOriginPosition;
        /**
         * With no setSize call the entrance is 200x200 pixels.
         */
        private int mWidth = 200;
        private int mHeight = 200;

        public Builder setEnableFloating(boolean enableFloating) {
            mEnableFloating = enableFloating;
            return this;
        }

        public Builder setOriginPosition(Point originPosition) {
            // Copied on the way in, so later changes to the caller's Point are not seen; null
            // means the screen's top-left corner.
            mOriginPosition = originPosition == null ? null : new Point(originPosition);
            return this;
        }

        /**
         * Size of a floating entrance in pixels. Defaults to 200x200.
         */
        public Builder setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        public InteractAdOptions build() {
            return new InteractAdOptions(this);
        }
    }
}
