/*
 * Crops the video by overriding BaseVideoView's sizing hook with the larger of the two scale
 * factors, and switches the progress bar off. Everything else is inherited from BaseVideoView.
 */
package com.dravivan.sdk.video.view;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The inline (banner) video player: the picture fills the whole view and what does not fit is
 * cut off, as a banner slot rarely has the video's proportions. No progress bar.
 */
@SuppressLint("ViewConstructor")
public class NativeVideoAdView extends BaseVideoView {

    public NativeVideoAdView(Context context) {
        super(context);
    }

    /**
     * Scales the video up until it covers the container. For example a 1920x1080 video in a
     * 300x250 view is drawn 444x250, its sides cut off.
     */
    @Override
    protected int[] measureVideo(int containerWidth, int containerHeight, int videoWidth, int videoHeight) {
        // The larger ratio makes one side match the container and the other overshoot. A portrait
        // 720x1280 video in a 300x250 view gets 0.4167 from the width and is drawn 300x533.
        float scale = Math.max((float) containerWidth / videoWidth, (float) containerHeight / videoHeight);
        return new int[]{Math.round(videoWidth * scale), Math.round(videoHeight * scale)};
    }

    @Override
    protected boolean hasProgressBar() {
        return false;
    }
}
