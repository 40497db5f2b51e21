/*
 * Wraps a MediaPlayer in a FrameLayout and turns its callbacks into ad reporting: VAST tracking
 * URLs through AdReport, OM events through omSession, and calls on a RewardedVideoListener and a
 * ProgressListener. State is kept in boolean flags (isPrepared, isPlayRequested, isShowCompanion,
 * isCompletion, isDestroyed, isError). updatePlayState combines these flags with on-screen checks
 * each time one of them or the view's visibility changes, so every start and pause decision is
 * made in one place. While playing, a repeating progress task drives the bar, the quartile events
 * and the remaining-time reports. Failures go through processErrorEvent, which acts only on the
 * first one; after it, updatePlayState no longer starts or pauses the player.
 */
package com.dravivan.sdk.video.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.bean.TrackEventType;
import com.dravivan.sdk.bean.VideoResp;
import com.dravivan.sdk.om.OmEvent;
import com.dravivan.sdk.om.OmFriendlyViewBean;
import com.dravivan.sdk.om.OmSession;
import com.dravivan.sdk.report.AdReport;
import com.dravivan.sdk.report.VastErrorReport;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.video.util.Dips;
import com.dravivan.sdk.videocache.HttpProxyCacheServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A video ad player on Android's {@link MediaPlayer}, drawing on a {@link TextureView}. It plays
 * the bid's first media file, from the SDK's video cache when the file is there, and reports the
 * VAST tracking events, OM events and the listener callbacks of the playback.
 * <p>
 * Order of use: {@link #init}, then {@link #prepareMediaPlayer()} (which may wait for the cache),
 * then {@link #showVideoPage()} once the ad is on screen. Playback starts when the player is
 * prepared, the video page has been asked for and the view is actually shown; it pauses while the
 * view is hidden and carries on when it comes back. Everything runs on the UI thread.
 * <p>
 * Subclasses decide how the picture fills the view and whether a progress bar is drawn.
 */
public abstract class BaseVideoView extends FrameLayout {

    protected static final String TAG = "BaseVideoView";

    /**
     * Value of the player field in VAST error reports for this MediaPlayer-based player.
     */
    private static final int PLAYER_TYPE = 0;
    /**
     * Period of the progress task in milliseconds, which gives four ticks a second.
     */
    private static final long PROGRESS_INTERVAL = 250L;
    /**
     * Minimum played distance, in milliseconds, between two remaining-time reports. It is compared
     * against playback positions, not wall time, so a pause delays the next report.
     */
    private static final long REPORT_INTERVAL = 1000L;

    public interface ProgressListener {
        /**
         * @param remainProgress milliseconds left to play; the full duration when playback
         *                       starts, about once a second after that, and 0 at the end (or on
         *                       a failure)
         * @param duration       the video's length in milliseconds
         */
        void onProgress(long remainProgress, long duration);
    }

    /**
     * Set before {@link #init} to have the player's own overlays registered as friendly
     * obstructions, and OM video events sent.
     */
    public OmSession omSession;

    /**
     * True once playback has really started.
     */
    public boolean isStartPlayer = false;

    private Bidresp bidresp;
    private VideoResp videoResp;
    private Map<String, Object> adParams;
    private Map<TrackEventType, String[]> mTrackingEventMap;
    /**
     * Guards the one-shot events; processEvent fills it after sending an event's trackers.
     */
    private final Set<TrackEventType> trackedEvents = new HashSet<>();

    /**
     * The bid's media URL.
     */
    private String mediaPath;

    /**
     * What the player opens: the cached file when there is one, else the media URL.
     */
    private String videoPath;

    private RewardedVideoListener rewardedVideoListener;
    private ProgressListener progressListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    private FrameLayout videoLayout;
    private FrameLayout endLayout;
    private TextureView textureView;
    private ProgressBar loadingProgressBar;
    private ProgressBar progressBar;

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;

    private int mVideoWidth;
    private int mVideoHeight;
    private long videoDuration;
    /**
     * Last known position in milliseconds. It is kept so that error reports and currentPosition
     * still have a value once the player is gone or throws.
     */
    private int savedPosition;
    /**
     * Position at the last ProgressListener report. It starts at 0, so the first periodic report
     * comes once playback passes 1000 ms.
     */
    private long lastReportPosition;
    /**
     * Next quartile to report: 0 before start, 1 to 3 for the first quartile, midpoint and third
     * quartile, and 4 once all have been sent.
     */
    private int mQuartile = 0;

    private boolean isPrepared = false;
    /**
     * Set by showVideoPage and never cleared; together with isShowCompanion it decides whether a
     * prepared player that is on screen should run.
     */
    private boolean isPlayRequested = false;
    private boolean isPlaying = false;
    /**
     * True after a reported pause, so the next start counts as a resume; a pause for the end page
     * leaves it false.
     */
    private boolean isPausedByView = false;
    private boolean isCompletion = false;
    private boolean isShowCompanion = false;
    private boolean isDestroyed = false;
    /**
     * Starts muted, so the player is created at volume 0 unless setVolume(false) ran first.
     */
    private boolean isMute = true;
    /**
     * Lets applyVolumeEvent send the initial mute or unmute event once, at the first start.
     */
    private boolean isFirstVolume = true;
    /**
     * compareAndSet gives processErrorEvent a single winner for the first failure; once it is set,
     * updatePlayState stops driving the player.
     */
    private final AtomicBoolean isError = new AtomicBoolean(false);

    /**
     * Kept as one instance so that the same object can be removed before it is posted again.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public BaseVideoView(Context context) {
        super(context);
        // Black shows around the picture wherever measureVideo leaves it smaller than the view.
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Size of the picture for a container and a video of the given sizes, as {width, height};
     * it is centred in the container, and whatever goes beyond it is cut off.
     */
    protected abstract int[] measureVideo(int containerWidth, int containerHeight, int videoWidth, int videoHeight);

    /**
     * Whether a thin played-share bar is drawn along the bottom.
     */
    protected abstract boolean hasProgressBar();

    /**
     * Reads the bid's video (first media file, tracking events) and builds the views. A bid
     * without a video is reported once as (-1, 1001) and thrown.
     */
    public void init(Bidresp bidresp, Map<String, Object> adParams) throws Exception {
        this.bidresp = bidresp;
        this.adParams = adParams;
        try {
            // Both failures go to the catch below, which reports them before rethrowing.
            if (bidresp == null || bidresp.getVideoResp() == null) {
                throw new IllegalArgumentException("bid has no video");
            }
            List<String> mediaFiles = bidresp.getMediaFiles();
            if (mediaFiles == null || mediaFiles.isEmpty() || TextUtils.isEmpty(mediaFiles.get(0))) {
                throw new IllegalArgumentException("bid has no media file");
            }
            videoResp = bidresp.getVideoResp();
            mediaPath = mediaFiles.get(0);
            mTrackingEventMap = videoResp.getTrackEvent();
            // The cache is resolved once here; resetVideoPath repeats the lookup later.
            videoPath = getCacheServer().getProxyUrl(mediaPath);
            DeveloperLog.LogD(TAG + " media file -> " + mediaPath + ", play -> " + videoPath);
        } catch (Exception e) {
            DeveloperLog.LogE(TAG + " init error", e);
            // processErrorEvent sets isError, so after a failed init updatePlayState never starts
            // a player.
            processErrorEvent(-1, 1001, e.getMessage());
            throw e;
        }
        // Views are built only after a successful parse, so a bid that failed leaves this view
        // empty.
        initLayout(getContext());
    }

    private void initLayout(Context context) {
        videoLayout = new FrameLayout(context);
        // Clipping keeps a TextureView that measureVideo makes larger than the view inside this
        // layer.
        videoLayout.setClipChildren(true);
        addView(videoLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                // A Surface from an earlier texture is released first, so only one Surface is
                // live. A player that already exists gets the new one; otherwise
                // prepareMediaPlayer picks up mSurface later.
                releaseSurface();
                mSurface = new Surface(surface);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(mSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                if (mMediaPlayer != null) {
                    try {
                        // Detaches the player before the surface is released.
                        mMediaPlayer.setSurface(null);
                    } catch (Exception ignored) {
                    }
                }
                releaseSurface();
                // Returning true tells the TextureView that the SurfaceTexture may be released
                // now.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
        videoLayout.addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        loadingProgressBar = new ProgressBar(context);
        videoLayout.addView(loadingProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Obstructions are registered only if omSession was set before init; a session set later
        // does not get these views.
        addFriendlyObstructionView(loadingProgressBar, FriendlyObstructionPurpose.OTHER);

        if (hasProgressBar()) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // A maximum of 100 matches the percent values that updateProgress and the buffering
            // listener set.
            progressBar.setMax(100);
            videoLayout.addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, Dips.dpTopx(2), Gravity.BOTTOM));
            addFriendlyObstructionView(progressBar, FriendlyObstructionPurpose.OTHER);
        }

        // The end page: a plain cover over the last frame once the companion takes over.
        endLayout = new FrameLayout(context);
        endLayout.setBackgroundColor(Color.BLACK);
        endLayout.setVisibility(GONE);
        addView(endLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Registered as NOT_VISIBLE because it covers the video while the end page shows.
        addFriendlyObstructionView(endLayout, FriendlyObstructionPurpose.NOT_VISIBLE);
    }

    private void addFriendlyObstructionView(View view, FriendlyObstructionPurpose purpose) {
        if (omSession == null || view == null) {
            return;
        }
        omSession.addOmidFriendlyObstructionView(new OmFriendlyViewBean(view, purpose));
    }

    private HttpProxyCacheServer getCacheServer() {
        return HttpProxyCacheServer.getInstance(getContext());
    }

    /**
     * Whether the whole media file is in the SDK's video cache.
     */
    public boolean existsCache() {
        // Asks the cache by media URL on each call; the answer is false before init, while
        // mediaPath is still null.
        return !TextUtils.isEmpty(mediaPath) && getCacheServer().isCached(mediaPath);
    }

    /**
     * The bid's media URL, the key of the video cache.
     */
    public String getMediaPath() {
        return mediaPath;
    }

    /**
     * What the player opens.
     */
    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Plays the given file or URL instead, for example a copy found in another cache. A player
     * already built for another source, and not yet playing, is dropped so that the next
     * {@link #prepareMediaPlayer()} opens the new one.
     */
    public void setVideoPath(String path) {
        // The same path does nothing, so resetVideoPath can run repeatedly without rebuilding the
        // player.
        if (TextUtils.isEmpty(path) || path.equals(videoPath)) {
            return;
        }
        DeveloperLog.LogD(TAG + " setVideoPath " + path);
        videoPath = path;
        // A player that has started is left alone, and the new path is only stored.
        if (mMediaPlayer != null && !isStartPlayer) {
            // releasePlayer clears mMediaPlayer and isPrepared, which lets prepareMediaPlayer
            // build a player again.
            releasePlayer();
        }
    }

    /**
     * Looks the media up in the video cache again, typically once it has been fully cached, and
     * plays the cached file from then on.
     */
    public void resetVideoPath() {
        if (TextUtils.isEmpty(mediaPath)) {
            return;
        }
        setVideoPath(getCacheServer().getProxyUrl(mediaPath));
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void setVideoAdListener(RewardedVideoListener rewardedVideoListener) {
        this.rewardedVideoListener = rewardedVideoListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The layer that holds the picture, for viewability measurement.
     */
    public View getVideoPlayContainerView() {
        return videoLayout;
    }

    /**
     * Opens the video and prepares it in the background. Does nothing when a player exists
     * already, after destroy, or before init. A source the player refuses is reported once as
     * (-2, 1002).
     */
    public void prepareMediaPlayer() {
        // A non-null mMediaPlayer means a prepare is in flight or done, so repeated calls do not
        // open the source twice.
        if (isDestroyed || mMediaPlayer != null || TextUtils.isEmpty(videoPath)) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            // Each listener compares mp with mMediaPlayer, so callbacks from a player that has
            // since been replaced are ignored.
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
            player.setOnInfoListener(infoListener);
            player.setOnBufferingUpdateListener(bufferingListener);
            player.setOnVideoSizeChangedListener(sizeChangedListener);
            player.setDataSource(videoPath);
            // When no surface exists yet, onSurfaceTextureAvailable hands it to the player later.
            if (mSurface != null) {
                player.setSurface(mSurface);
            }
            // The volume follows isMute at creation, so a setVolume call made before prepare still
            // takes effect.
            float volume = isMute ? 0f : 1f;
            player.setVolume(volume, volume);
            // Stored before prepareAsync so that the prepared callback's identity check matches
            // this player.
            mMediaPlayer = player;
            isPrepared = false;
            if (loadingProgressBar != null) {
                loadingProgressBar.setVisibility(VISIBLE);
            }
            DeveloperLog.LogD(TAG + " prepare " + videoPath + ", hashCode=" + hashCode());
            player.prepareAsync();
        } catch (Exception e) {
            DeveloperLog.LogE(TAG + " prepareMediaPlayer error", e);
            mMediaPlayer = null;
            try {
                // The failed player is dropped from mMediaPlayer and released here, so it is not
                // left open.
                player.release();
            } catch (Exception ignored) {
            }
            // In the usual order isStartPlayer is still false here, and what is -2 rather than -5,
            // so the listener hears a load failure with code 412.
            processErrorEvent(-2, 1002, e.getMessage());
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Ignores callbacks from a player that was released or replaced.
            if (mp != mMediaPlayer) {
                return;
            }
            DeveloperLog.LogD(TAG + " onPrepared, hashCode=" + hashCode());
            isPrepared = true;
            if (loadingProgressBar != null) {
                loadingProgressBar.setVisibility(GONE);
            }
            // getDuration can be -1 when the length is unknown; it is clamped to 0, and
            // updateProgress tries again later.
            videoDuration = Math.max(0, mp.getDuration());
            if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                // Zero sizes are skipped; sizeChangedListener delivers the size when it becomes
                // known.
                onVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            }
            MediaPlayer.OnPreparedListener listener = onPreparedListener;
            if (listener != null) {
                listener.onPrepared(mp);
            }
            // Playback begins here if showVideoPage has run and the view is on screen; otherwise
            // it waits for whichever of these comes next.
            updatePlayState();
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // isCompletion is also set by an error, so a completion that follows an error is
            // ignored.
            if (mp != mMediaPlayer || isCompletion) {
                return;
            }
            DeveloperLog.LogD(TAG + " onCompletion, hashCode=" + hashCode());
            isPlaying = false;
            if (progressBar != null) {
                progressBar.setProgress(100);
            }
            if (rewardedVideoListener != null) {
                // The listener hears the completion before the complete tracker and before the
                // report of 0 time left.
                rewardedVideoListener.onRewardedVideoAdCompleted(bidresp.getPid());
            }
            processEvent(TrackEventType.complete);
            complete();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            DeveloperLog.LogE(TAG + " onError (MediaPlayer): " + what + " -- " + extra + ", hashCode=" + hashCode());
            if (mp != mMediaPlayer) {
                // Returning true for an old player also suppresses its completion callback.
                return true;
            }
            isPlaying = false;
            if (loadingProgressBar != null) {
                loadingProgressBar.setVisibility(GONE);
            }
            // Passes the player's own what and extra; processErrorEvent picks a show or a load
            // failure from isStartPlayer.
            processErrorEvent(what, extra, "MediaPlayer error");
            complete();
            // Handled: no completion callback follows.
            return true;
        }
    };

    private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (loadingProgressBar == null) {
                // Returning false leaves the info event unhandled, since these branches only
                // toggle the spinner.
                return false;
            }
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                loadingProgressBar.setVisibility(VISIBLE);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                    || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // The first rendered frame also hides the spinner, even without a buffering-end
                // event.
                loadingProgressBar.setVisibility(GONE);
            }
            return false;
        }
    };

    private final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (progressBar != null) {
                // Secondary progress shows the buffered percent, 0 to 100, on the same scale as
                // playback progress.
                progressBar.setSecondaryProgress(percent);
            }
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            onVideoSize(width, height);
        }
    };

    private void onVideoSize(int width, int height) {
        DeveloperLog.LogD(TAG + " video size " + width + "x" + height);
        mVideoWidth = width;
        mVideoHeight = height;
        applyVideoSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes from intermediate layout passes are skipped.
        if (w > 0 && h > 0) {
            applyVideoSize();
        }
    }

    private void applyVideoSize() {
        // Needs both the view's size and the video's size, so whichever arrives last applies the
        // layout.
        if (textureView == null || getWidth() == 0 || getHeight() == 0 || mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }
        int[] size = measureVideo(getWidth(), getHeight(), mVideoWidth, mVideoHeight);
        LayoutParams lp = new LayoutParams(size[0], size[1], Gravity.CENTER);
        textureView.setLayoutParams(lp);
    }

    /**
     * Shows the video layer and lets playback start (or carry on) as soon as the player is
     * prepared and the view is on screen.
     */
    public void showVideoPage() {
        // Sticky: nothing clears it, so later visibility changes keep resuming playback.
        isPlayRequested = true;
        if (endLayout != null) {
            endLayout.setVisibility(GONE);
        }
        if (videoLayout != null) {
            videoLayout.setVisibility(VISIBLE);
        }
        updatePlayState();
    }

    /**
     * Replaces the video by the end page (the companion is shown by the page around this view):
     * playback stops and the companion's creativeView trackers are sent, on every call.
     */
    public void showEndPage() {
        // Set before pausing so that any later visibility change leaves the player paused.
        isShowCompanion = true;
        // Passing false sends no pause tracker and leaves isPausedByView false, so no resume
        // follows.
        pausePlayer(false);
        if (videoLayout != null) {
            videoLayout.setVisibility(GONE);
        }
        if (endLayout != null) {
            endLayout.setVisibility(VISIBLE);
        }
        processEventForCompanion();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Covers the view or one of its ancestors being hidden or shown; isShown in
        // updatePlayState checks the whole chain.
        updatePlayState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The window going to the background pauses playback, and its return resumes it.
        updatePlayState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching can resume a player that was paused when the view was detached.
        updatePlayState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Reported as a pause, so a later reattach sends resume.
        pausePlayer(true);
        super.onDetachedFromWindow();
    }

    /**
     * Starts, resumes or pauses playback to match what is asked for and what is on screen.
     */
    private void updatePlayState() {
        // Does nothing until the player is prepared, and nothing after completion, destroy or any
        // error, so no start or pause tracker fires in those states.
        if (mMediaPlayer == null || !isPrepared || isDestroyed || isCompletion || isError.get()) {
            return;
        }
        // All three must hold: the view is attached, every ancestor is visible, and the window
        // itself is visible.
        boolean onScreen = isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE;
        if (isPlayRequested && !isShowCompanion && onScreen) {
            startPlayer();
        } else {
            pausePlayer(true);
        }
    }

    private void startPlayer() {
        // Repeated visibility callbacks reach this point; the flag stops duplicate start calls and
        // duplicate events.
        if (isPlaying) {
            return;
        }
        try {
            // A failed start, such as an IllegalStateException from a wrong player state, is
            // reported as (-3, 1004), which blocks any later start.
            mMediaPlayer.start();
        } catch (Exception e) {
            DeveloperLog.LogE(TAG + " start error", e);
            processErrorEvent(-3, 1004, e.getMessage());
            return;
        }
        isPlaying = true;
        // On the first real start this sends start and the initial volume state, and arms the
        // quartiles by setting mQuartile to 1.
        if (!isStartPlayer) {
            isStartPlayer = true;
            DeveloperLog.LogD(TAG + " playback started, hashCode=" + hashCode());
            // Posted, so that the show the caller reports right after showVideoPage comes first.
            MatThreadUtil.getInstance().runOnUiThread(() -> {
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onRewardedVideoAdStarted(bidresp.getPid());
                }
            }, 0);
            if (progressListener != null) {
                // Reports the full duration as the time left, for example (15000, 15000) for a 15
                // s video, or (0, 0) while the duration is unknown.
                progressListener.onProgress(videoDuration, videoDuration);
            }
            // The volume event goes out before start, so the trackers see the mute state first.
            applyVolumeEvent();
            processEvent(TrackEventType.start);
            mQuartile = 1;
        } else if (isPausedByView) {
            processEvent(TrackEventType.resume);
            handleOmEvent(TrackEventType.resume);
        }
        isPausedByView = false;
        // Cancels any pending tick before posting, so only one progress loop runs.
        MatThreadUtil.getInstance().removeFromUIThread(progressRunnable);
        MatThreadUtil.getInstance().runOnUiThread(progressRunnable, PROGRESS_INTERVAL);
    }

    /**
     * @param trackPause whether the pause is reported (a pause for the end page is not)
     */
    private void pausePlayer(boolean trackPause) {
        // The tick is cancelled even when nothing is playing.
        MatThreadUtil.getInstance().removeFromUIThread(progressRunnable);
        if (!isPlaying || mMediaPlayer == null) {
            return;
        }
        try {
            mMediaPlayer.pause();
        } catch (Exception e) {
            DeveloperLog.LogD(TAG + " pause error: " + e.getMessage());
        }
        isPlaying = false;
        // Saved so that reports still have the position if the player later fails or is released.
        savedPosition = currentPosition();
        if (trackPause) {
            isPausedByView = true;
            processEvent(TrackEventType.pause);
            handleOmEvent(TrackEventType.pause);
        }
    }

    private int currentPosition() {
        try {
            return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : savedPosition;
        } catch (Exception e) {
            return savedPosition;
        }
    }

    /**
     * Runs every 250 ms while playing: moves the bar, sends the quartile events, and reports the
     * time left to the progress listener about once a second.
     */
    private void updateProgress() {
        if (!isPlaying || mMediaPlayer == null) {
            return;
        }
        int position = currentPosition();
        savedPosition = position;
        // A duration unknown at prepare is read again on every tick until it becomes positive.
        if (videoDuration <= 0) {
            try {
                videoDuration = Math.max(0, mMediaPlayer.getDuration());
            } catch (Exception ignored) {
            }
        }
        if (videoDuration > 0) {
            // Long arithmetic avoids overflow, and the result is capped at 100 in case the
            // position passes the duration. For example, 7500 ms of 30000 ms gives 25, which
            // triggers firstQuartile.
            int percent = (int) Math.min(100, position * 100L / videoDuration);
            if (progressBar != null) {
                progressBar.setProgress(percent);
            }
            quartilePercent(percent);
            // Counted in played time. With lastReportPosition at 0, a tick at position 1000
            // reports 29000 left of 30000, and the next report needs position 2000 or later.
            if (progressListener != null && position - lastReportPosition >= REPORT_INTERVAL) {
                lastReportPosition = position;
                progressListener.onProgress(Math.max(0, videoDuration - position), videoDuration);
            }
        }
        // Reposts itself. The loop stops when pausePlayer, complete or destroy removes it, or when
        // isPlaying is false at the next tick.
        MatThreadUtil.getInstance().runOnUiThread(progressRunnable, PROGRESS_INTERVAL);
    }

    /**
     * Sends firstQuartile, midpoint and thirdQuartile at 25, 50 and 75 percent, one step per
     * call (start was sent when playback began).
     */
    private void quartilePercent(int percent) {
        // 25 * mQuartile gives thresholds of 25, 50 and 75. Only one event goes out per call, so a
        // jump from 10 to 80 percent sends firstQuartile now and midpoint and thirdQuartile on the
        // next two ticks.
        if (mQuartile < 1 || mQuartile > 3 || percent < 25 * mQuartile) {
            return;
        }
        if (mQuartile == 1) {
            processEvent(TrackEventType.firstQuartile);
        } else if (mQuartile == 2) {
            processEvent(TrackEventType.midpoint);
        } else {
            processEvent(TrackEventType.thirdQuartile);
        }
        mQuartile++;
    }

    /**
     * Idempotent: stops the progress updates and reports 0 left.
     */
    private void complete() {
        // Reached from both completion and errors; setting isCompletion also stops
        // updatePlayState.
        if (isCompletion) {
            return;
        }
        isCompletion = true;
        isPlaying = false;
        MatThreadUtil.getInstance().removeFromUIThread(progressRunnable);
        if (progressListener != null) {
            progressListener.onProgress(0, videoDuration);
        }
    }

    /**
     * Mutes or unmutes. The player follows at once when there is one; mute and unmute are
     * reported when the state changes during playback (and the state at the start of playback
     * once).
     */
    public void setVolume(boolean isMute) {
        // Compares with the old value before overwriting it, so setting the same state twice sends
        // nothing.
        boolean changed = isMute != this.isMute;
        this.isMute = isMute;
        if (mMediaPlayer != null) {
            float volume = isMute ? 0f : 1f;
            try {
                mMediaPlayer.setVolume(volume, volume);
            } catch (Exception e) {
                DeveloperLog.LogD(TAG + " setVolume error: " + e.getMessage());
            }
        }
        // Before playback starts no event is sent; applyVolumeEvent sends the state in effect at
        // start instead.
        if (isStartPlayer && changed) {
            processEvent(isMute ? TrackEventType.mute : TrackEventType.unmute);
        }
    }

    private void applyVolumeEvent() {
        if (isFirstVolume) {
            isFirstVolume = false;
            processEvent(isMute ? TrackEventType.mute : TrackEventType.unmute);
        }
    }

    /**
     * Reports a tracking event: each once, except mute, unmute, pause and resume, which may
     * repeat. The OM counterpart goes out first (pause and resume are sent by the caller).
     */
    private void processEvent(TrackEventType eventName) {
        // Without a tracking map, for example after a failed init, neither a tracker nor an OM
        // event is sent.
        if (trackedEvents.contains(eventName) || mTrackingEventMap == null) {
            return;
        }
        // The OM pause and resume events are sent by the callers, so they are skipped here to
        // avoid sending them twice.
        if (eventName != TrackEventType.pause && eventName != TrackEventType.resume) {
            handleOmEvent(eventName);
        }
        String[] urls = mTrackingEventMap.get(eventName);
        // An event with no tracker URLs in the bid stops here, after its OM event.
        if (urls == null) {
            return;
        }
        DeveloperLog.LogD(TAG + " Processing Event: " + eventName + "-->" + Arrays.toString(urls));
        AdReport.reportTracks(urls, eventName.name(), adParams, null);
        if (eventName != TrackEventType.unmute && eventName != TrackEventType.mute
                && eventName != TrackEventType.pause && eventName != TrackEventType.resume) {
            trackedEvents.add(eventName);
        }
    }

    private void handleOmEvent(TrackEventType eventName) {
        if (omSession == null) {
            return;
        }
        if (eventName == TrackEventType.start) {
            if (bidresp != null && "reward".equals(bidresp.getAdType())) {
                // For a reward ad, ad_load carries 30 when the video is longer than 30000 ms and 0
                // otherwise; for example, 45000 ms gives 30.
                omSession.sendEvent(new OmEvent("ad_load", true, videoDuration > 30 * 1000 ? 30 : 0));
            }
            // The duration is passed as int milliseconds, and the volume as 0 when muted and 1
            // otherwise.
            omSession.sendEvent(new OmEvent("ad_video_start", (int) videoDuration, isMute ? 0.0f : 1.0f));
        } else if (eventName == TrackEventType.firstQuartile) {
            omSession.sendEvent(new OmEvent("ad_video_first_quartile"));
        } else if (eventName == TrackEventType.midpoint) {
            omSession.sendEvent(new OmEvent("ad_video_mid_point"));
        } else if (eventName == TrackEventType.thirdQuartile) {
            omSession.sendEvent(new OmEvent("ad_video_third_quartile"));
        } else if (eventName == TrackEventType.complete) {
            omSession.sendEvent(new OmEvent("ad_video_complete"));
        } else if (eventName == TrackEventType.pause) {
            omSession.sendEvent(new OmEvent("ad_video_pause"));
        } else if (eventName == TrackEventType.resume) {
            omSession.sendEvent(new OmEvent("ad_video_resume"));
        }
    }

    private void processEventForCompanion() {
        String[] urls;
        // The assignment inside the condition reads the creativeView URLs only after every link of
        // the chain has proved non-null.
        if (videoResp == null || videoResp.getCompanion() == null || videoResp.getCompanion().getTrackEvent() == null
                || (urls = videoResp.getCompanion().getTrackEvent().get(TrackEventType.creativeView)) == null) {
            return;
        }
        DeveloperLog.LogD(TAG + " Processing Event-companion: " + TrackEventType.creativeView + "-->" + Arrays.toString(urls));
        AdReport.reportTracks(urls, TrackEventType.creativeView.name(), adParams, null);
    }

    /**
     * Handles a failure: only the first one counts. The listener hears a show failure (413) once
     * playback has started, before that a load failure (213 for a download error, what == -5;
     * 412 otherwise). The VAST error trackers get [ERRORCODE] 400 plus what and extra, and the
     * failure is sent to the error report.
     */
    public void processErrorEvent(int what, int extra, String errorMsg) {
        // Only the first caller passes; every later failure, from the player or from elsewhere,
        // returns here.
        if (!isError.compareAndSet(false, true)) {
            return;
        }
        DeveloperLog.LogD(TAG + " processErrorEvent what=" + what + ", extra=" + extra + ", msg=" + errorMsg);
        if (rewardedVideoListener != null && bidresp != null) {
            String tag = "error what:" + what + ", extra:" + extra + ", msg:" + errorMsg;
            if (isStartPlayer) {
                Error error = ErrorBuilder.build(413, "play " + tag);
                rewardedVideoListener.onRewardedVideoAdShowFailed(bidresp.getPid(), error);
            } else if (what == -5) {
                rewardedVideoListener.onRewardedVideoAdLoadFailed(bidresp.getPid(), ErrorBuilder.build(213, "download " + tag));
            } else {
                rewardedVideoListener.onRewardedVideoAdLoadFailed(bidresp.getPid(), ErrorBuilder.build(412, "buffer " + tag));
            }
        }
        if (videoResp != null && videoResp.getError() != null) {
            for (String url : videoResp.getError()) {
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                // A URL ending in ?c=[ERRORCODE] becomes ?c=400&what=-2&extra=1002, and a URL
                // without a query gets ? in place of &.
                String errorUrl = url.replace("[ERRORCODE]", "400");
                StringBuilder sb = new StringBuilder(errorUrl);
                sb.append(errorUrl.contains("?") ? "&" : "?");
                sb.append("what=").append(what).append("&extra=").append(extra);
                AdReport.reportTrack(sb.toString(), "error", adParams, null);
            }
        }
        reportErrorForVideo(what, extra, errorMsg);
    }

    /**
     * Sends the failure to the error report only, without the listener or trackers, and without
     * ending playback.
     */
    public void reportErrorForVideo(int what, int extra, String errorMsg) {
        // A null message becomes an empty string; the position is savedPosition, as last stored by
        // a pause or a progress tick.
        VastErrorReport.reportErrorForVideo(bidresp, mediaPath, videoDuration, savedPosition, what, extra,
                errorMsg == null ? "" : errorMsg, PLAYER_TYPE);
    }

    public void clickTrack() {
        if (videoResp != null && videoResp.getClickTrackers() != null) {
            // Video and companion click trackers are sent with TrackType.click, while the icon
            // click trackers pass null.
            AdReport.reportTracks(videoResp.getClickTrackers(), "video_click", adParams, AdReport.TrackType.click);
        }
    }

    public void clickCompanionTrack() {
        if (videoResp != null && videoResp.getCompanion() != null && videoResp.getCompanion().getClickTrackers() != null) {
            AdReport.reportTracks(videoResp.getCompanion().getClickTrackers(), "companion_click", adParams, AdReport.TrackType.click);
        }
    }

    /**
     * Only the first icon's trackers are used.
     */
    public void clickIconTrack() {
        if (videoResp != null && videoResp.getIcon() != null && videoResp.getIcon().length != 0 && videoResp.getIcon()[0] != null) {
            AdReport.reportTracks(videoResp.getIcon()[0].getClickTracking(), "icon_click", adParams, null);
        }
    }

    public void viewIconTrack() {
        if (videoResp != null && videoResp.getIcon() != null && videoResp.getIcon().length != 0 && videoResp.getIcon()[0] != null) {
            AdReport.reportTrack(videoResp.getIcon()[0].getViewTracking(), "icon_view", adParams, null);
        }
    }

    /**
     * Releases the player. If playback had started, closeLinear and close are sent, and OM hears
     * a skip when the video did not play to its end. Listeners get nothing afterwards. The views
     * stay, so the end page can still be shown; a second call does nothing.
     */
    public void destroy() {
        if (isDestroyed) {
            return;
        }
        DeveloperLog.LogD(TAG + " destroy hashCode:" + hashCode());
        // Close trackers go out only if playback began; a view destroyed before the start sends
        // nothing here.
        if (isStartPlayer) {
            processEvent(TrackEventType.closeLinear);
            processEvent(TrackEventType.close);
            if (!isCompletion && omSession != null) {
                // ad_video_skip goes out only if neither completion nor an error happened, since
                // complete() runs for both.
                omSession.sendEvent(new OmEvent("ad_video_skip"));
            }
        }
        // Set before the player is released, so prepareMediaPlayer and updatePlayState cannot
        // build or restart a player afterwards.
        isDestroyed = true;
        isPlaying = false;
        MatThreadUtil.getInstance().removeFromUIThread(progressRunnable);
        releasePlayer();
        releaseSurface();
        // Cleared so that a callback still in flight, including the start callback posted by
        // startPlayer, finds no listener.
        rewardedVideoListener = null;
        progressListener = null;
        onPreparedListener = null;
    }

    private void releasePlayer() {
        // Fields are cleared before teardown, so the identity checks in the callbacks reject
        // anything this player still delivers.
        MediaPlayer player = mMediaPlayer;
        mMediaPlayer = null;
        isPrepared = false;
        isPlaying = false;
        if (player == null) {
            return;
        }
        try {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnVideoSizeChangedListener(null);
            // reset sits in its own try, so a failure there still lets release run.
            player.reset();
        } catch (Exception ignored) {
        }
        try {
            player.release();
        } catch (Exception e) {
            DeveloperLog.LogD(TAG + " release error: " + e.getMessage());
        }
    }

    private void releaseSurface() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }
}
