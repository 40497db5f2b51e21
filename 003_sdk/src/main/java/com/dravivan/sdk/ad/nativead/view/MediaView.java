/*
 * Each setMediaContent call tears down the previous video and rebuilds the children: always an
 * image view, plus a VideoView beneath it when the content has video. Four flags track whether the
 * video is prepared, has started, has completed and is playing now. Every attach, detach and
 * visibility callback funnels into updatePlayback, which compares the wanted state with
 * mVideoPlaying and sends start, play or pause through dispatch to both listeners. releaseVideo
 * resets all flags, so a previous player cannot act on new content.
 */
package com.dravivan.sdk.ad.nativead.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.video.VideoOptions;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * Shows a native ad's main media: the video when there is one, otherwise the main image. The
 * video plays while the view is on screen and pauses when it leaves; it starts muted unless the
 * load's VideoOptions say otherwise. With a known aspect ratio and an unconstrained height, the
 * view takes the height that keeps that ratio.
 */
public class MediaView extends FrameLayout {

    private static final int PLACEHOLDER_COLOR = 0xFFE0E0E0;

    private NativeAd.MediaContent mMediaContent;
    private ImageView mImageView;
    private VideoView mVideoView;
    /**
     * Set only in onPrepared and cleared by releaseVideo; while it is null, setMuted does nothing.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * mVideoStarted tells the first start from later resumes, mVideoCompleted stops updatePlayback
     * from restarting a finished video, and mVideoPlaying records whether start or pause was sent
     * last.
     */
    private boolean mVideoPrepared = false;
    private boolean mVideoStarted = false;
    private boolean mVideoCompleted = false;
    private boolean mVideoPlaying = false;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces what the view shows; null clears it and stops any video. Call on the UI thread.
     */
    public void setMediaContent(NativeAd.MediaContent mediaContent) {
        // Release comes first so the old player stops, and its pending callbacks, which check
        // mVideoView, find it null and return.
        releaseVideo();
        removeAllViews();
        mImageView = null;
        mMediaContent = mediaContent;
        if (mediaContent == null) {
            return;
        }
        try {
            // The image is added even when a video follows, so there is always a frame behind and
            // after the video; a null image gives the placeholder.
            showImage(mediaContent.getMainImage());
            if (mediaContent.hasVideoContent()) {
                showVideo(mediaContent);
            }
        } catch (Exception e) {
            // A failure while building children is reported and leaves any views already added in
            // place; the content stays set for measuring.
            CrashUtil.getSingleton().reportSDKException(e, "MediaView-setMediaContent");
        }
        // The new content may carry a different aspect ratio, which onMeasure reads.
        requestLayout();
    }

    public NativeAd.MediaContent getMediaContent() {
        return mMediaContent;
    }

    private void showImage(NativeAd.ImageContent image) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable drawable = image != null ? image.getDrawable() : null;
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        } else {
            // Plain solid placeholder while the image is missing.
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setColor(PLACEHOLDER_COLOR);
            imageView.setImageDrawable(placeholder);
            // FIT_XY stretches the placeholder over the whole view, whereas a real image keeps
            // FIT_CENTER.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mImageView = imageView;
    }

    private void showVideo(final NativeAd.MediaContent content) {
        final VideoOptions options = content.getVideoOptions();
        VideoView videoView = new VideoView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        // Below the image, which covers the video until playback starts.
        addView(videoView, 0, params);
        mVideoView = videoView;

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // releaseVideo nulls mVideoView, so a prepare that arrives after the content was
                // cleared is ignored.
                if (mVideoView == null) {
                    return;
                }
                mMediaPlayer = mp;
                mVideoPrepared = true;
                // The starting mute state is applied as soon as the player exists, before playback
                // can begin, and the listeners are told it once.
                final boolean muted = options.isStartMuted();
                setMuted(muted);
                dispatch(content, new VideoEvent() {
                    @Override
                    public void send(VideoOptions.VideoAdListener listener) {
                        listener.onVideoMute(muted);
                    }
                });
                // The view may already be on screen when preparation finishes, so playback is
                // evaluated now instead of at the next visibility change.
                updatePlayback();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Marking completion stops updatePlayback from starting the video again on a later
                // visibility change.
                mVideoCompleted = true;
                mVideoPlaying = false;
                // The image comes back as the end frame.
                if (mImageView != null) {
                    mImageView.bringToFront();
                }
                dispatch(content, new VideoEvent() {
                    @Override
                    public void send(VideoOptions.VideoAdListener listener) {
                        listener.onVideoEnd();
                    }
                });
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The image stays as the fallback; the error is not shown to the user.
                DeveloperLog.LogE("MediaView video error, what = " + what + ", extra = " + extra);
                // Release removes the video view and resets the flags, leaving only the image in
                // the container.
                releaseVideo();
                // Returning true marks the error as handled by this listener.
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(content.getVideoUrl()));
    }

    private void setMuted(boolean muted) {
        MediaPlayer player = mMediaPlayer;
        if (player == null) {
            return;
        }
        try {
            float volume = muted ? 0f : 1f;
            // Both channels get the same volume: 0 when muted, and 1, the player's full volume,
            // otherwise.
            player.setVolume(volume, volume);
        } catch (Exception e) {
            DeveloperLog.LogD("MediaView setMuted, exception : ", e);
        }
    }

    /**
     * Plays while the view is shown in a visible window, pauses otherwise.
     */
    private void updatePlayback() {
        VideoView videoView = mVideoView;
        // Nothing to do before preparation, after completion, or once the content is cleared.
        if (videoView == null || !mVideoPrepared || mVideoCompleted || mMediaContent == null) {
            return;
        }
        // isShown requires this view and all its ancestors to be visible and attached; the window
        // visibility covers the screen going to the background.
        boolean shouldPlay = isShown() && getWindowVisibility() == View.VISIBLE;
        if (shouldPlay && !mVideoPlaying) {
            // The video is raised above the image only when it actually plays, so until then the
            // image covers it.
            videoView.bringToFront();
            videoView.start();
            mVideoPlaying = true;
            // Captured before mVideoStarted is set, so the first start sends onVideoStart and
            // every later resume sends onVideoPlay.
            final boolean first = !mVideoStarted;
            mVideoStarted = true;
            dispatch(mMediaContent, new VideoEvent() {
                @Override
                public void send(VideoOptions.VideoAdListener listener) {
                    if (first) {
                        listener.onVideoStart();
                    } else {
                        listener.onVideoPlay();
                    }
                }
            });
        } else if (!shouldPlay && mVideoPlaying) {
            videoView.pause();
            mVideoPlaying = false;
            dispatch(mMediaContent, new VideoEvent() {
                @Override
                public void send(VideoOptions.VideoAdListener listener) {
                    listener.onVideoPause();
                }
            });
        }
    }

    private interface VideoEvent {
        void send(VideoOptions.VideoAdListener listener);
    }

    /**
     * Sends a playback event to the load's VideoOptions listener and to the callbacks set on the
     * media's VideoController. A listener that throws does not stop the video.
     */
    private static void dispatch(NativeAd.MediaContent content, VideoEvent event) {
        if (content == null) {
            return;
        }
        VideoOptions.VideoAdListener optionsListener = content.getVideoOptions().getVideoAdListener();
        VideoOptions.VideoAdListener controllerListener = content.getVideoController().getVideoLifecycleCallbacks();
        // When the host gave the same listener in both places, the controller slot is cleared, so
        // each event reaches that listener once.
        if (controllerListener == optionsListener) {
            controllerListener = null;
        }
        for (VideoOptions.VideoAdListener listener : new VideoOptions.VideoAdListener[]{optionsListener, controllerListener}) {
            if (listener == null) {
                continue;
            }
            // Each listener is called in its own try, so one that throws still lets the other run.
            try {
                event.send(listener);
            } catch (Exception e) {
                DeveloperLog.LogE("MediaView video listener error: ", e);
            }
        }
    }

    private void releaseVideo() {
        VideoView videoView = mVideoView;
        // The fields are cleared before stopPlayback, so callbacks fired while stopping find no
        // video and return early.
        mVideoView = null;
        mMediaPlayer = null;
        mVideoPrepared = false;
        mVideoStarted = false;
        mVideoCompleted = false;
        mVideoPlaying = false;
        if (videoView != null) {
            try {
                videoView.stopPlayback();
            } catch (Exception e) {
                DeveloperLog.LogD("MediaView releaseVideo, exception : ", e);
            }
            removeView(videoView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updatePlayback();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once detached, isShown is false, so a playing video pauses and the listeners get
        // onVideoPause.
        updatePlayback();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updatePlayback();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updatePlayback();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        NativeAd.MediaContent content = mMediaContent;
        // A ratio of zero or below means unknown, and measuring then follows the normal
        // FrameLayout rules.
        float ratio = content == null ? 0f : content.getAspectRatio();
        if (ratio > 0f
                && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: an exact width of 1080 px with ratio 1.5 gives a height of 720; under an
            // AT_MOST limit of 600 it becomes 600.
            int height = Math.round(width / ratio);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            // The derived height is passed as EXACTLY, so the children fill exactly that box.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
