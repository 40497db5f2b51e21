/*
 * Every event that can change whether the ad should play ends in updatePlayState, which picks
 * resumeMe or pauseMe from the current screen state. These events are the player being prepared, a
 * page switch, and a change in the view's or window's visibility. resumeMe and pauseMe flip
 * isResumed and return early when it already has the wanted value, so repeated callbacks neither
 * touch the player again nor report a second pause or resume. Once releaseMe has run, isReleased
 * stops every path before it reaches the player.
 */
package com.dravivan.sdk.video.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;

import com.dravivan.sdk.bean.TrackEventType;
import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * The {@link ExoVideoView} the hybrid views use: the picture is drawn on a TextureView, and
 * playback follows what is on screen. It plays while the view is shown in a visible window (and
 * the end page has not replaced it), and pauses otherwise; pauses and resumes after playback began
 * are reported. The player itself is the implementation ExoVideoView loads by name; when it is
 * absent, init throws and the hybrid views fall back to the MediaPlayer-based views.
 */
@SuppressLint("ViewConstructor")
public class ExoVideoAdView extends ExoVideoView {

    private TextureView textureView;

    /**
     * Whether playback was last asked to run.
     */
    private boolean isResumed = false;
    /**
     * Set by releaseMe and never cleared.
     */
    private boolean isReleased = false;

    public ExoVideoAdView(Context context) {
        super(context);
    }

    @Override
    View createSurfaceView() {
        textureView = new TextureView(getContext());
        textureView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return textureView;
    }

    @Override
    View getSurfaceView() {
        return textureView;
    }

    /**
     * Also applies the current mute state to the new player.
     */
    @Override
    public void prepareMediaPlayer() {
        super.prepareMediaPlayer();
        // Skipped when the superclass left no player; isMute true gives volume 0, false gives full
        // volume.
        if (mMediaPlayer != null && !isReleased) {
            mMediaPlayer.setVolume(isMute ? 0.0f : 1.0f);
        }
        // Decided right away, so a view already on screen starts without waiting for a visibility
        // callback, and one off screen stays paused.
        updatePlayState();
    }

    @Override
    public void showVideoPage() {
        super.showVideoPage();
        updatePlayState();
    }

    @Override
    public void showEndPage() {
        super.showEndPage();
        updatePlayState();
    }

    @Override
    void releaseMe() {
        if (isReleased) {
            return;
        }
        isReleased = true;
        isResumed = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.releasePlayer();
        }
    }

    @Override
    void pauseMe() {
        // Returning when isResumed is already false keeps a burst of visibility callbacks to one
        // pauseVideo call and one tracked pause.
        if (mMediaPlayer == null || isReleased || !isResumed) {
            return;
        }
        isResumed = false;
        mMediaPlayer.pauseVideo();
        // Only pauses between the video's start and its completion are tracked, so holding back a
        // view that has not started yet is not reported.
        if (isVideoStart && !isCompletion) {
            processEvent(TrackEventType.pause);
            // processEvent leaves the OM pause out.
            handleOmEvent(TrackEventType.pause);
        }
    }

    @Override
    void resumeMe() {
        if (mMediaPlayer == null || isReleased || isResumed) {
            return;
        }
        isResumed = true;
        mMediaPlayer.resumeVideo();
        if (isVideoStart && !isCompletion) {
            processEvent(TrackEventType.resume);
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updatePlayState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updatePlayState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pauses without going through updatePlayState's screen checks, so leaving the window
        // always stops playback; this runs before the superclass handles the detach.
        pauseMe();
        super.onDetachedFromWindow();
    }

    /**
     * Plays while shown on screen with the video page up; pauses otherwise.
     */
    private void updatePlayState() {
        if (mMediaPlayer == null || isReleased) {
            return;
        }
        // Any failure here counts as the video page being gone: the layout hidden, taken out of
        // this view, or a companion showing.
        boolean videoPageShown = videoLayout != null && videoLayout.getVisibility() == VISIBLE
                && videoLayout.getParent() == this && !isShowCompanion;
        // isShown needs this view and all its ancestors visible; the window check also catches the
        // whole window being hidden.
        boolean onScreen = isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE;
        // A finished video stays paused even while it is on screen.
        if (videoPageShown && onScreen && !isCompletion) {
            resumeMe();
        } else {
            pauseMe();
        }
        DeveloperLog.LogD(TAG + " updatePlayState resumed=" + isResumed + ", hashCode=" + hashCode());
    }
}
