/*
 * Letterboxes the video by overriding BaseVideoView's sizing hook with the smaller of the two
 * scale factors, and asks for the progress bar. Playback is inherited from BaseVideoView.
 */
package com.dravivan.sdk.video.view;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The full-screen video player: the whole picture is shown, as large as fits, with black bars
 * where the proportions differ, and a thin progress bar along the bottom.
 */
@SuppressLint("ViewConstructor")
public class NativeVideoAdView2 extends BaseVideoView {

    public NativeVideoAdView2(Context context) {
        super(context);
    }

    /**
     * Scales the video to fit inside the container. For example a 1280x720 video on a 1080x1920
     * screen is drawn 1080x608.
     */
    @Override
    protected int[] measureVideo(int containerWidth, int containerHeight, int videoWidth, int videoHeight) {
        // The smaller ratio keeps both sides inside the container, and small videos are scaled up
        // too. A 640x480 video on 1080x1920 gets 1.6875 from the width and is drawn 1080x810, with
        // bars above and below.
        float scale = Math.min((float) containerWidth / videoWidth, (float) containerHeight / videoHeight);
        return new int[]{Math.round(videoWidth * scale), Math.round(videoHeight * scale)};
    }

    @Override
    protected boolean hasProgressBar() {
        return true;
    }
}
