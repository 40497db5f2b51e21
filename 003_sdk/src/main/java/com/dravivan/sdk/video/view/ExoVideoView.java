/*
 * Abstract ad video view that ties one bid response to a media player created by reflection. It
 * lays out a video layer and a cover layer, and turns player callbacks into tracking URLs,
 * measurement events and listener callbacks. init must run first: it stores the bid data, builds
 * both layers and creates the player, whose callbacks arrive through PlayerEventListenerImpl.
 * Progress callbacks drive the remaining-time listener, the rewarded start callback and the
 * quartile events, while errors and completion both end in complete(). The flags isCompletion,
 * isError and trackedEvents make completion, error reporting and most tracking events fire at most
 * once per view; subclasses supply the surface and the release, pause and resume steps.
 */
package com.dravivan.sdk.video.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.WorkerThread;

import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;
import com.dravivan.sdk.ad.utils.ImageUtils;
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
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.video.manager.IVideoPlayer;
import com.dravivan.sdk.video.util.ContextHolder;
import com.dravivan.sdk.video.util.Dips;
import com.dravivan.sdk.video.util.Utils;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ExoVideoView extends FrameLayout {

    protected static final String TAG = "ExoVideoAdView";

    /**
     * Receives remaining playback time: the full duration on the first forward progress step,
     * duration minus position after each further second or so of playback, and 0 once complete()
     * runs.
     */
    public static interface ProgressListener {

        public void onProgress(long progress);
    }

    protected Bidresp bidresp;

    protected VideoResp videoResp;

    protected RewardedVideoListener rewardedVideoListener;

    /**
     * Tracking URLs per event type from the video response; while null, processEvent returns at
     * once and sends neither URLs nor measurement events.
     */
    protected Map<TrackEventType, String[]> mTrackingEventMap;

    protected String mediaPath;

    protected String imageUrl;

    /**
     * Last size reported by the player, kept so onSizeChanged can redo the surface sizing once the
     * container itself has a size.
     */
    protected int mVideoWidth;

    protected int mVideoHeight;

    /**
     * Latest duration from the player, treated as milliseconds by the 30 * 1000 check in
     * handleOmEvent; also sent with VAST error reports.
     */
    protected long videoDuration;

    /**
     * Position seen at the previous progress callback; 0 means no progress yet, which is how
     * updateProgress recognises the first step.
     */
    protected  int savedPosition = 0 ;

    /**
     * Keeps the rewarded started callback to a single call.
     */
    protected boolean isVideoStart = false;

    /**
     * Set by complete(); blocks a second completion and tells destroy whether a shown ad ended
     * early.
     */
    protected boolean isCompletion = false;

    protected boolean isVideoReady = false;

    protected boolean isShowCompanion = false;

    /**
     * Derived in init from the ad type; banners get no bottom progress bar and use a different
     * sizing rule in changeVideoSize.
     */
    protected boolean isBanner;

    /**
     * Event types already reported; mute, unmute, pause and resume are never added, so those can
     * be reported again.
     */
    protected final Set<TrackEventType> trackedEvents = new HashSet<>();

    protected ProgressListener progressListener;

    protected IVideoPlayer.PlayerEventListener playerEventListener;
    /**
     * Whether the ad has been shown; selects show-failed or load-failed on error and gates the
     * close events and skip signal in destroy.
     */
    protected boolean isCallbackAdShow = false;
    /**
     * Playback milliseconds accumulated since the last remaining-time callback; reset to 0 each
     * time it passes 1000.
     */
    private int currentDiffVal = 0;
    /**
     * Index of the next quartile event, 0 for start through 3 for third quartile; it reaches 4
     * after that.
     */
    private int mQuartile = 0;
    /**
     * Must be set before init for the overlay views to be registered as friendly obstructions;
     * while null, every measurement call is skipped.
     */
    public OmSession omSession;
    protected ImageView muteImage;

    /**
     * Starts muted; setVolume compares its argument against this value to detect a change.
     */
    protected boolean isMute = true;

    protected boolean autoplayEnabled = true;

    protected boolean wwanPlayEnabled = true;

    protected ProgressBar loadingProgressBar;

    protected ProgressBar progressBar;

    protected FrameLayout videoLayout, functionLayout;

    protected ImageView playBtnImage;

    /**
     * Flipped once by processErrorEvent; compareAndSet lets only the first error, even with
     * concurrent callers, produce any report.
     */
    protected AtomicBoolean isError = new AtomicBoolean(false);

    protected Context context;
    /**
     * Created in createMediaPlayer; most control and cache methods return early or give a default
     * while it is null.
     */
    protected IVideoPlayer mMediaPlayer;

    public ExoVideoView(Context context) {
        super(context);
        this.context = context;
        // Black fills the bars left around a surface scaled to keep the video's aspect ratio.
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }

    public void setPlayerEventListener(IVideoPlayer.PlayerEventListener playerEventListener) {
        this.playerEventListener = playerEventListener;
    }

    /**
     * Called once during init to place the rendering surface in the video layer; getSurfaceView
     * must then return that same view for prepare, start and sizing.
     */
    abstract View createSurfaceView();

    abstract void releaseMe();
    abstract void pauseMe();
    abstract void resumeMe();

    abstract View getSurfaceView();

    public String getVideoPath(){
        return mediaPath;
    }

    /**
     * These cache queries return false or 0 until a player exists.
     */
    @WorkerThread
    public boolean existsCache(){

        return (mMediaPlayer != null && mMediaPlayer.isMediaCached());
    }

    @WorkerThread
    public float getCachePercent(){
        return (mMediaPlayer != null ? mMediaPlayer.getCachePercent() : 0);
    }

    @WorkerThread
    public boolean isMoovAtStart(){
        return (mMediaPlayer != null && mMediaPlayer.isMoovAtStart());
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setVideoAdListener(RewardedVideoListener rewardedVideoListener) {
        this.rewardedVideoListener = rewardedVideoListener;
    }
    public boolean isCallbackAdShow() {
        return isCallbackAdShow;
    }

    public void setCallbackAdShow(boolean callbackAdShow) {
        isCallbackAdShow = callbackAdShow;
    }

    /**
     * Both setters redraw at once through initialDisplay, which touches views built in init, so
     * they must be called after init.
     */
    public void setAutoPlayEnabled(boolean autoPlayEnabled) {
        this.autoplayEnabled = autoPlayEnabled;
        initialDisplay(ContextHolder.getGlobalAppContext());
    }
    public void setWWANPlayEnabled(boolean wwanPlayEnabled) {
        this.wwanPlayEnabled = wwanPlayEnabled;
        initialDisplay(ContextHolder.getGlobalAppContext());
    }

    /**
     * Bridges player callbacks into this view: errors, preparation, cache and play progress,
     * completion and size changes go to the view's own handlers, while download errors are only
     * forwarded to the external listener.
     */
    public class PlayerEventListenerImpl implements IVideoPlayer.PlayerEventListener{

        @Override
        public void onPlayError(int type, int code, String errorMsg, String errorInfo) {
            ExoVideoView.this.error(type, code, errorMsg, errorInfo);
        }

        @Override
        public void onDownloadError(String errorMsg, String errorInfo) {
            if (playerEventListener != null) {
                playerEventListener.onDownloadError(errorMsg, errorInfo);
            }
        }

        @Override
        public void onPrepared() {
            ExoVideoView.this.prepared();
        }

        @Override
        public void onCacheProgress(int cacheType, float percent) {
            // The float percent is truncated, so 42.9 becomes 42.
            ExoVideoView.this.bufferingUpdate(cacheType, (int) percent);
        }
        @Override
        public void onPlayProgress(long duration, long currentPosition, float percent) {
            updateProgress(duration, currentPosition, percent);
        }

        @Override
        public void onCompletion() {
            ExoVideoView.this.completion();
        }

        @Override
        public void onVideoSizeChanged(int videoWidth, int videoHeight) {
            ExoVideoView.this.videoSizeChanged(videoWidth, videoHeight);
        }

    }

    /**
     * Validates and stores the bid, then builds the layers and the player in that order: the
     * layout reads isBanner, and the player constructor reads mediaPath.
     */
    public void init(Bidresp bidresp, Map<String, Object> adParams) throws Exception {
        try{
            this.bidresp = bidresp;
            // adParams is stored before validation so the error tracking in the catch block can
            // send it.
            this.adParams = adParams;
            // Any missing piece, including an empty media file list, becomes an init error.
            if(bidresp == null || bidresp.getVideoResp() == null || bidresp.getMediaFiles() == null || bidresp.getMediaFiles().isEmpty()){
                throw new RuntimeException("adBean is error");
            }
            videoResp = bidresp.getVideoResp();
            // Only the first media file is played.
            mediaPath = bidresp.getMediaFiles().get(0);
            if(videoResp.getCompanion() != null) {
                imageUrl = videoResp.getCompanion().getStaticResource();
            }
            //  progress bar configuration
            isBanner = bidresp.getAdType().equals("banner-video") || bidresp.getAdType().equals("banner");
            mTrackingEventMap = videoResp.getTrackEvent();

            DeveloperLog.LogD( TAG + " media file -> " + mediaPath);
        } catch(Exception e){
            DeveloperLog.LogE( TAG + " initialize Exception ->", e);
            // Reports the init error as what -1, extra 1001 before rethrowing, so listeners hear
            // of it even if the caller swallows the exception.
            processErrorEvent(-1, 1001);
            throw new RuntimeException(e);
        }

        // Outside the try: a reflection failure in createMediaPlayer propagates to the caller
        // without an error report.
        initialLayout(context);
        createMediaPlayer();
    }

    /**
     * Turns play progress into remaining-time callbacks, the one-time started callback, quartile
     * events and progress bar updates; any throwable is logged and dropped so a callback cannot
     * break playback.
     */
    private void updateProgress(long duration, long currentPosition, float percent){
        try{
            videoDuration = duration;
            // Example: with savedPosition 300, an update at 1500 adds 1200, which passes 1000, so
            // the listener gets duration - 1500 and the counter resets to 0.
            currentDiffVal += (int) (currentPosition - savedPosition);
            // The first forward step from 0 sends the full duration and the rewarded start; if
            // that step already exceeds 1000 ms, the next block also sends the remaining time in
            // the same call.
            if (savedPosition == 0 && progressListener != null && currentDiffVal > 0) {
                DeveloperLog.LogD( TAG + " first call onProgress currentPosition=" + currentPosition + ", currentDiffVal=" + currentDiffVal + ", hashCode=" + hashCode());
                progressListener.onProgress(duration);
                if (rewardedVideoListener != null && !this.isVideoStart) {
                    rewardedVideoListener.onRewardedVideoAdStarted(bidresp == null? null: bidresp.getPid());
                }
                this.isVideoStart = true;
            }
            if (currentDiffVal > 1000 && progressListener != null) {
                progressListener.onProgress(duration - currentPosition);
                currentDiffVal = 0;
            }
            savedPosition = (int) currentPosition;
            DeveloperLog.LogD( TAG + " updateProgress savedPosition=" + savedPosition + ", currentDiffVal=" + currentDiffVal + ", hashCode=" + hashCode());
            // A zero duration gives no usable percent, so quartiles and the bar wait until the
            // duration is known.
            if (duration != 0) {
                quartilePercent((int) (percent));
                if (progressBar != null) {
                    progressBar.setProgress((int) (percent));
                }
            }
        } catch (Throwable e){
            DeveloperLog.LogE(TAG, e);
        }
    }

    private void initialLayout(Context context){
        videoLayout = new FrameLayout(getContext());
        functionLayout = new FrameLayout(context);
        addView(videoLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(functionLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        initVideoLayout(context);
        initFunctionLayout(context);
    }

    /**
     * Does nothing when a player already exists; the class is loaded by name and must offer a
     * (Context, PlayerEventListener, String) constructor, otherwise a ReflectiveOperationException
     * is thrown.
     */
    protected void createMediaPlayer() throws ReflectiveOperationException {
        if (mMediaPlayer != null) return;
        Class<?> clazz = Class.forName("com.dravivan.sdk.video.manager.VideoPlayerImpl");
        Constructor<?> constructor = clazz.getConstructor(Context.class, IVideoPlayer.PlayerEventListener.class, String.class);
        // The player receives the media path, which is why init sets mediaPath before calling
        // this.
        Object instance = constructor.newInstance(context, new PlayerEventListenerImpl(), getVideoPath());
        mMediaPlayer = (IVideoPlayer) instance;
    }

    /**
     * The surface is added first so the loading spinner and progress bar draw over it.
     */
    private void initVideoLayout(Context context){
        // Clipping keeps an oversized banner surface inside the video layer.
        videoLayout.setClipChildren(true);
        videoLayout.addView(createSurfaceView());
        // 加载框，缓冲loading
        loadingProgressBar = new ProgressBar(context);
        LayoutParams loadingProgressBarLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loadingProgressBarLP.gravity = Gravity.CENTER;
        videoLayout.addView(loadingProgressBar, loadingProgressBarLP);
        // Overlays are registered as friendly obstructions so measurement does not count them as
        // covering the ad; without omSession this does nothing.
        addFriendlyObstructionView(new OmFriendlyViewBean(
                loadingProgressBar, FriendlyObstructionPurpose.OTHER
        ));

        if (!isBanner) {
            // Horizontal bar with max 100, matching the whole-number percents passed to
            // setProgress and setSecondaryProgress; only non-banner ads get it.
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            LayoutParams progressBarLayoutParams = new LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Dips.dpTopx(2));
            progressBarLayoutParams.gravity = Gravity.BOTTOM;
            videoLayout.addView(progressBar, progressBarLayoutParams);
            addFriendlyObstructionView(new OmFriendlyViewBean(
                    progressBar, FriendlyObstructionPurpose.OTHER
            ));

        }


        // Hidden until initialDisplay or start shows it.
        videoLayout.setVisibility(GONE);
    }

    protected void initFunctionLayout(Context context){
        // 封面背景
        ImageView backgroundImage = new ImageView(context);
        // The cover image is not kept in a field; showEndPage reveals this layer with the play
        // button hidden.
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        functionLayout.addView(backgroundImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addFriendlyObstructionView(new OmFriendlyViewBean(
            backgroundImage, FriendlyObstructionPurpose.NOT_VISIBLE
        ));
        // 播放图标
        playBtnImage = new ImageView(context);
        // Play button image embedded as a base64 PNG; a click runs start(), which only changes
        // visibility.
        Drawable playButton = ImageUtils.base64ToDrawable("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAIQAAACECAYAAABRRIOnAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA4ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMTM4IDc5LjE1OTgyNCwgMjAxNi8wOS8xNC0wMTowOTowMSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDo4YmQzYWIyYS04N2M3LTQ2NmMtYTkyZC00YWFmYmU1YzdkNDQiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6NDhGNzI5N0EyMDIwMTFFOEE5RjVDNzk2MjA4RjZBRUIiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6NDhGNzI5NzkyMDIwMTFFOEE5RjVDNzk2MjA4RjZBRUIiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTcgKE1hY2ludG9zaCkiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDoyZjg1YzEyZS0xZGVlLTQ0NmMtOGJlNy05OGE5YzY1NjhkYjQiIHN0UmVmOmRvY3VtZW50SUQ9ImFkb2JlOmRvY2lkOnBob3Rvc2hvcDo5NTlkMDI2Zi02ODBkLTExN2ItOGM3ZC1mYmFjMTg4YzRjNGEiLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz6bWtsWAAAMzUlEQVR42uxdbUyU2RW+DAPDl4AuBhBYWNEtVO2uW1NAUnerC8q2hRisixJjaVSKGmO60T+U3ajxx6L+EdngnzWpKXYhtVYsVrCU6MQPGt0Aq7CEb5CFFRUGURi+eo5zx+A44Mzwzsx73zlP8mSy7szw3nufOfecc+89140pF27AAGAg0B/oB/QFegE1/NUdqAJ68M+MASeBE8AR4Ch/HQY+BeqAA8BB4JRSO00pwMEPBoYAg4Dz+YDbAyiYJ8B+YC+wj4uEBOFE4K88HBjBX32c/DzPgQ+AncBubllIEHYGmvkoYDRwkYyfH6eTHmALsF0kcbgJ8oxoAWKAkXzOFwnok3QAG7nlmCJB2AYPLoLlwHkK8XOGgN9xcYyRICyfFt4DxgI9FRoB6YENwFq5TSdyEgQ6iT/jFsGDuQbGuMWo4yEuCYL7BD8FrlKwRbDEYtwB3uM+h8sKIgy4mucMCIbcxg0evrqUIHB6SAC+SxowiybgTWdMI84QBIaOa4DeNO6zAhNd13jIqkhBqIHx3F8gWI77wFvAcSUJAtcZkoALaHxtwmNgJXPAeokjBIFTxK9cOIKQMhKpZoZUuN3gbudGvA/80AF/xxWAfRjNw9Je0QSBuYVfMkPGkSB9qI77OrqYHdZF7DFloPP4MfBtGju7ApfZr0rtbEptITDlvIEZVicJ9nfUcUNQG5Mwu+kusRg+AYbSWDkMuAqM+0JapRKFVIJQc8tAYnA8/LilkEQUUghCxXMMNE0411K8xUUx5WxBJAKX0JjIwqfw4s6m0wTxPidBHljIDDvCe50hiChmWKQiyC9P8YgZzo84TBBonlIYZSDliggejo46QhAYUfyae7cEecKdW4omayMPWwSBO5woCyl/4H4TjbVOprWCwJXLBOproZxMPG44aA9BoNowE+lB/Syck/k9jz4kFQSuXoZQ/woH/AHjudd2KQURRlOF0MAsJuYmht70RkvOSeJ7EqlPhUeiJeNtiYVYBlxK/Sk8MK2NxwZ/nIuFQEfy59SXisEqPqY2W4gPGK1iKgk43sbaFVZbCDQxy6kPFYflfGytthA4VSyi/lOklUA8sEYQGLuuZYIsXu3duzd69+7dK5YuXaqpq6sb0Ov1UzTuswIPTJk9aT7Trmus0xAvQssOHz68Ii8vb4+xLcPDw7pqwL59+6paW1uf09jPCDweWGeJIPDfMpggZXyam5v3RUdHLzP999HR0WdlZWXlYDmqHz58OEbj/xqw7uY5ZrLlzpxTGc4EqukUEhISYTZe1mh8NgFaWloOFxQU/MLDw8ONNPAK/MxFkOY6CTfMviNKqyYnJ4vcAG96X19fX9eJEydKjh071kRaeAncRFM5m4XAcCRSIOvgaYkYEMHBwRH5+fmfNTQ0/DElJWUhaeEFIk1DUFNBRDGB6kAGBASorf1MTEzMyosXL35RUVGRFh4ernFxQaj4mM8oiGiRWhMaGuply+fUarVHUlLSJ42NjUdOnToVp1KpXNm/iJ5JENi5QiWi5s+fP6eaE76+vgF79uz5Q3t7+2dbt2511RT9ounThsokuhDql+Lt7a2W4nsiIiKWnj17Nler1X66ZMkSHxcThNv0aGO6ICJEa8nChQu9pPoumDZUiYmJa2traw+dPn16tYtNIxEzWQiXh4+Pj/+uXbu2d3Z2Hty+fXuEizT7NQuBt84IVyYwMDDQblFCWFjY4jNnzuTevHlza2xsrK/CBYFjHzBdEMEitsLd3d2uITLmOOLj4z+8e/fuoa+++ipe4dNIiPCCgCjBIUcCvLy85uXk5GS1tLTsT01NDVaoIIKnCyJIxBZ4enqqHfn3oqKiYs6fP59XXl7+G39/f7XCBBFkFIQb9yEIlk1THikpKb9ta2v7/MCBA0qq1Y0acFNxZ0JItYMpd9opsgULFgTn5+f/CfyL7StWrFDCwWfUQIBKZOug0WicLWS3lStXrq6pqTlUVFSUoACnMxAFQcf6526p/LKzs3/f2tq6f/369UECN8UPBeFPQyoNIiMjYy5duvRFaWnpx2C9VAI2wR8f2peGUsKJWK323LRp0+/A6TywefNm0Xat+6IgNDSM0iM0NHRxcXFx7oULFzb4+PiIYi1emDVhb7bx8/PzkvPzQYiqTktL29jc3Hxw48aNIpRS8EZBeIkqCFG8erAW75SUlPz53Llza2X+zC8sBFWSc4xv4ZGRkfGpVqvNkPNjGjOVBAchISHho6KiIrkegnqRqaSaUQ7Ghg0b5FqNx0MlcsfiLicRn1sPkG2fMpneUm8JIJwTMmQuLS29LtNHG0NB0ElpB6KysvJybm5unUwfbwoFMUHDZH9MTk6OFxcX/y05OfmCjB9zHAUxQsNlXzx+/PiHHTt2fJmZmflfmT/qKC4fYw2F+TRs9kFNTc21tLS00t7eXr0Aj/scLcSoqJ397Nkz2Vq34eHhwSNHjpyKi4v7qyBieGkhhgWel2XpENfV1d3OyMj4pqGhQbS+HUZB6MiwS2axdIWFhcUHDx78VtAm6FAQT2ko547a2tpb4DSW3Lt3b1jgZjxFQQzQcM7hJ6XT9R8/frwY/IV7CmjOIAoCL9fA+6OF23mt1+vHnfW3p6amJrVabRX4Chd7enpGFSAG7MsBY6ZSSCsxMjLilLR7f39/d3Z29pdr1qwpVYgYGNfAlNEq4DU8QYww+09ofHzs8uXL/wKrcAUcyEmFNQ818PIoXx+FnbOjq6urKT09/UhqauplBYrhpQbUIgtiaGjI7okpmJaGi4uL/75z584bcs172EMQOH9gCtubEV76jXfu3LmRlZV1vr6+Xumh+XOjHzl9g0m3aK148uSJXWpZg9P4YP/+/cdXrVr1FxcQwytjPz3U7GKCXaU0NjY2KfH3jZaVlV3atm3bVYX6CTO6SOYE0c1DUGE23ep0OslCvsbGxm9zcnJKqqurH7va1DiThUAHDa/eCROlJY8ePRqRQFT9J0+e/CYvL6+OuSZ62LQ9MabZyRaRBNHX12ezICYmJsarqqoqMjMzy138+oSW6f9humu5nVl5m7wz0dvba5Mgmpub61NTUw8lJyf/08XFMMlMbvw1tRDYwR1MkOsROjo6rBLE4ODgjwUFBaUuPD281oXMZAuluQWtRlEEAfP/uF6vf+7p6Tlr/oSnnMuzsrIqwe+g23VeHWs225RhjDaGRGlRT09P+2z/v6Gh4W5SUtLnMEWUkxhewVNmJvc000FfFIoQpY69vb0H1q1bF2d6kQo4nJ1Hjx79esuWLVfa29vpMrbXcZeZWbKYSRAYiy9jApwM12q1/TAltIaFhXnhjXxgEeoLCwv/kZ6efuH69ev9NO5mgZt+q5gV1zQi4oDvUd8pErXA2zNNDTMBPXGac5WHMWbmvs43TRkvnHNmKBUQSn2oKNTzcJNZayGMVkJPfago36F2tje8yWmc4JYigvpSEUC/4YfZ3mBJwY37jLbqKwEDfCzZXCwEwrgr+13qU6HxH2bBKT1L8wyYucT7wN+ifhUSTdyZZFIJgvG55yeMipSJBszSXmEWFoaxRhD4hXjKawn1sVDAjOQjS99sbWoaBYEri3SZuhi4b+lUYasgELjlKorRln254wnwKrNyw5MtgsA/8IBHHVQWWZ7ABFQ58Jm1H7R1QEd5KBpNfS9bv6HXlg/O5Rc+wB3NMOp/WaGGmdkJ5QhBMK5CH3IyZQMUwu25fIEUPkA3F0QAjYdTgaevsA7mlLMFgQ/QzgxXBc+jcXEKMPKrYBJUJZYqSsDIow2Il47RtY+OBe6L/DczrEozuQjCKIpWshQOtwwoBsl2tkmdRzCKIoh8Cof4DBVSWQZ7CWK6KHwZ1a2yF77nuQbJbzKwV6YRHc0OLg7KU0iL/wFvMTvdc+KIWhBRwI+AnjSWcwKmo6uZyeFcEQXBuD+RBFxA42oTcKGqkjlgK6Mjq8XgwWK8jS6WxtcqNABvSu08ykEQRkQC1zBaPn8TcKfTNTbLGQqlCAKB10vjZaa0cdc8mrjj6PALYpxdYAwjkNWMrnia7ivg9OC0EpFyqDiHZ0OWAz9w4UgEIwg8nv8dc3JJJzmVIMRLWfG0OZYhcJWd3Zhyxns28HidLKrqy7EmpRcXRqyCLYaeRw913HmUDeRcpBTFEMOnE6WsoD7l00Ijk+khahGq1uIzhnNxRDLLzqPKCegTdHKLYKwWLOvOFgk4nWCFvMXMsPdCrs+Pg44n3bAoaBsT6PZk0QRhKg60HG/z8NXZiS70BR5wa9DNBL1CW2RBmCKQGTbnIIN4bsNeq7kTPGeARc36OBVRMkFJgjCX3/DnwsBXX+6carh10XDBII0FXMf5YE/wMHCEv6IziPdx6rgQdEygEtDW4P8CDADyImhr1gItiQAAAABJRU5ErkJggg==");
        playBtnImage.setImageDrawable(playButton);
        LayoutParams playBtnLP = new LayoutParams(Dips.dpTopx(50), Dips.dpTopx(50));
        playBtnLP.gravity = Gravity.CENTER;
        playBtnImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
        functionLayout.addView(playBtnImage, playBtnLP);
        addFriendlyObstructionView(new OmFriendlyViewBean(
                playBtnImage, FriendlyObstructionPurpose.NOT_VISIBLE
        ));
        // Hidden until initialDisplay or showEndPage decides which page to show.
        functionLayout.setVisibility(GONE);
    }

    private void addFriendlyObstructionView(OmFriendlyViewBean data) {
        if (this.omSession == null || data == null || data.view == null) return;
        this.omSession.addOmidFriendlyObstructionView(data);
    }

    /**
     * With autoplay, the video shows at once on Wi-Fi, or on any network when WWAN play is
     * enabled; otherwise the cover with the play button is shown.
     */
    private void initialDisplay(Context context){
        if(autoplayEnabled){
            int networkType = Utils.getNetworkType(context);
            if(networkType == ConnectivityManager.TYPE_WIFI || wwanPlayEnabled){
                showVideoPage();
            } else{
                showStartPage();
            }
        } else{
            showStartPage();
        }
    }

    private void showStartPage(){
        videoLayout.setVisibility(GONE);
        playBtnImage.setVisibility(VISIBLE);
        functionLayout.setVisibility(VISIBLE);
    }

    public void showVideoPage(){
        functionLayout.setVisibility(GONE);
        if(progressBar != null){
            progressBar.setVisibility(VISIBLE);
        }
        videoLayout.setVisibility(VISIBLE);
    }

    /**
     * Removes the video layer from the hierarchy, so later showVideoPage calls change a detached
     * view; then reports the companion creativeView URLs.
     */
    public void showEndPage(){
        isShowCompanion = true;
        videoLayout.setVisibility(GONE);
        removeView(videoLayout);
        playBtnImage.setVisibility(GONE);
        functionLayout.setVisibility(VISIBLE);
        processEventForCompanion();
    }

    /**
     * Only makes the video layer and surface visible; playback itself is driven by the player.
     */
    public void start() {
        showVideoPage();
        if (getSurfaceView() != null) {
            getSurfaceView().setVisibility(VISIBLE);
        }
    }

    /**
     * A prepare failure is reported as what -2, extra 1002.
     */
    public void prepareMediaPlayer(){
        if (mMediaPlayer == null) return;
        try {
            mMediaPlayer.prepareVideo(getSurfaceView());
        } catch (Exception e) {
            DeveloperLog.LogE(TAG, e);
            processErrorEvent(-2, 1002);
        }
    }

    public void startDownload() {
        // startDownload and the two download callback toggles pass straight to the player and are
        // silently skipped while no player exists.
        if (mMediaPlayer == null) return;
        mMediaPlayer.startDownload();
    }

    public void openDownloadCallback() {
        if (mMediaPlayer == null) return;
        mMediaPlayer.openDownloadCallback();
    }

    public void disableDownloadCallback() {
        if (mMediaPlayer == null) return;
        mMediaPlayer.disableDownloadCallback();
    }
    // event
    public void downloadError(String errorMsg, String errorInfo){
        // Download failures use what -5, which processErrorEvent maps to the download error code.
        error(-5, 1007, errorMsg, errorInfo);
    }

    public boolean error(int what, int extra) {
        return error(what, extra, "", "");
    }

    /**
     * Always reports, ends the playback state through complete(), and returns true as handled.
     */
    public boolean error(int what, int extra, String errorMsg, String errorInfo) {

        DeveloperLog.LogE(TAG + " entered onError -- (MediaPlayer callback): " + what + " -- " + extra + ", hashCode:" + hashCode());
        processErrorEvent(what, extra, errorMsg, errorInfo);
        complete();
        return true;
    }

    /**
     * Returns early once complete() has run, for example after an error, so a late completion
     * sends no reward callback and no complete tracking.
     */
    public void completion() {
        DeveloperLog.LogD(TAG + " entered onCompletion -- (MediaPlayer callback)");
        if (isCompletion) return ;
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onRewardedVideoAdCompleted(bidresp.getPid());
        }
        processEvent(TrackEventType.complete);
        complete();
    }

    /**
     * The secondary progress on the bar shows how much is cached, next to the play progress.
     */
    public void bufferingUpdate(int cacheType, int percent) {
        DeveloperLog.LogD(TAG + " entered onBufferingUpdate -- (MediaPlayer callback); bufferingProgress -> " + percent);
        if(progressBar != null) {
            progressBar.setSecondaryProgress(percent);
        }
        if (playerEventListener != null) {
            playerEventListener.onCacheProgress(cacheType, percent);
        }
    }

    /**
     * Stores the size before sizing so onSizeChanged can reuse it if the container has no size
     * yet.
     */
    public void videoSizeChanged(int width, int height) {
        DeveloperLog.LogD(TAG + " entered onVideoSizeChanged -- (MediaPlayer callback): " + width + " -- " + height + ", hashCode:" + hashCode());
        mVideoWidth = width;
        mVideoHeight = height;
        changeVideoSize(width, height);
    }

    /**
     * The spinner always hides, but isVideoReady is set only after an external listener was told,
     * and stays false when none is attached.
     */
    protected void prepared() {
        loadingProgressBar.setVisibility(GONE);
        if (playerEventListener == null) return;
        playerEventListener.onPrepared();
        this.isVideoReady = true;
    }

    /**
     * The first call marks completion and sends 0 remaining time; later calls return at once, so
     * errors and normal completion cannot both finish the view.
     */
    protected void complete() {
        try {
            if (isCompletion) return ;
            isCompletion = true;
            if (progressListener != null) {
                progressListener.onProgress(0);
            }
        } catch (Exception e) {
            DeveloperLog.LogE(TAG + " releaseMe Exception -> ", e);
        }
    }

    public void setVolume() {
        setVolume(isMute);
    }

    /**
     * True until the first setVolume call that reaches a player.
     */
    boolean isFirstVolume = true;
    /**
     * Applies the mute state to the icon and the player volume (0 or 1), then reports mute or
     * unmute when the state changed.
     */
    public void setVolume(boolean isMute){
        // Computed before the field is overwritten; passing the current state gives false, so the
        // no-argument setVolume reports nothing after the first call.
        boolean isChange = isMute != this.isMute;
        this.isMute = isMute;
        if(muteImage != null){
            // One of two embedded base64 images is chosen by the new mute state.
            Drawable mute = ImageUtils.base64ToDrawable(isMute ?
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAAXNSR0IArs4c6QAABnRJREFUeAHtmHlsFVUUh1ulbinWDapAqSJUcEciBBeouKJgBTSogQSIqKj8gbUo2iAUIlGBBJGSoALFBYwsgkKMUSKowa1YBQJKCyKuFS2lCrhU8Puc98Lw+tp5b+a9eb7wTXLzmzn3nN/53TP3zJ0bs3PnTrJRLstu7Gx0D+QEeAlwE+Al4A9A1lOAtAjfuXMnqF/PP6kPLb8C37LNN8CXwP7Ocea1vBIY+6WsEsD4p4GDwCXAuvIJuAM4Jl5BzwTmA60AA/8G3vfCJYZTWoosY9djhyJmKxA7lPjZM7oF0FWeABMAAz9uwbUlvleBH3DiUOAeYEc5VZoAHIrwSZz7EMhJ0bkA6ANcB9wKLATGASuB5xP6aQPcBmjCTcBCcZsGfAr0BMYDW4BZwCLgwinJINAEPAG8C6zBSxywJ7AWGAJMBg6Icz/L2TuBcVAFVx2QBxwDtAN+AX4EvgFWARtrd8I56ZbqfgrQGdgrB7b7EgQPaVugD/ARsAHYBwSS8JKgh5PANLi95NRtcjXnvAGcCBYBvYGrgWVmXBtk/Ec4PCwtFQFwDBgLHA+8BUjx0cBm4FSnG29ZfMdFmwiomwhLCYDjgLlAgdMTzTrAWcAO4BZgIGiAS0As1UtCAP1YXThzVdlHlj6UCHrNSIRgQtJjhNNC3iN1OUIQ8V3hwTc9DSIA+fIt7JJuXrauTom55w1gBfAb8Avw3TR09GzDCWCIY3Q3sB3wLQF1squBB4GLrBvTwbXA74FQ+xYKzE9etpzuMRTXB/fAFBHQNxGWEgD/AFOAJsBo4LBzY6q/FvMf4RxgWhoCYD8wFjgNmCP5WbMOcA6wDRgJXABa4DKQCP5mLyEB9GNN4cxVZR9Z+lAiqNojEYIJSY8RQQuZj9TlCEHEd4UH38oCEQB8+VZ2STcvW1enxNzzBqAqfgN+Ab4HNqahoxsnAhAIk4DvgJ+ADwlQnqsTYoCzgO5WpjOkAY6N4Vm3POcTcCLQGGggFmQXNAPautXwD8nEAWCbpOMrwOxUnEng7xtsdOntxWA3MLDmZ9ViPpLqdjoQglTz5pS9CGpNbo4Wk/3xZMTQ923w40QAAqHcB1U1sNtJ/6qBHcAnwH2g9ccpxA+cRu6Wy3cBLYBZDGbPjAU2QqgxB+TpeKPk816p/IJg+dIYCdogoJd7KU6HEwEIhG89LCXXA2cCVwKbXQomo4/F/Cc4AbgJ2G8Gc2f1wLWOUZcYBFLOXOBW4DZgHHCwVqWTKIB+rCk8GZy1quwjSx9KBE17JEIwIekxQmkhS5G6HCGI+K7w4FeZCAC+fCu7pJuXravJHI9nBYBzTUoc/8cO1Bs7Bmm/tvZhkPZnazEAjJEztCusB5oAM4EbLHiIPiaQ/8/PuGrswsl8B7B5BFg+URdEAKx3zmPs5AtWKEcUPQRx4InzWwOzlhPpXHk5M+5Qx32W9AI082cmvhGimqUju/aHcK/5MvfGiYBkjSEwF2hjXcZVKxV4JYFbEVMH0KGEg2ro17C+cN7meTedCMBmx1gPIsFYCfwDvGxW7plxwBfAIWA3oEBPaSmSzytlZgXQNqJvM2kYsOwLi63LZpwIQM9C3jl3R3BS7j+vZsYd7JjPgr5KJVsEOAds5/FyYPbVgTuAOcAF1oVlE7AUOAAY5E20FBkwj5TwJcpMCqDwesB04CPrwgtABVAeFldDUFise8Cn0UYwPDbCqEiZaMAsFRplKMFzvJV4LWTe0a7USuAtYAuwB/ha2iE6hlHOE3DCGEEw/naAaUAB0JJ/99F7gF+B72UIlkIPY4AbgdFAL+Aj4KMwcblhnPME/BG/2KkuFXp+Ar4VP8uZ0UBj4AXgU+CzOPuzjH0HGAykfwFB0Bs4BBwX8b4CVACbDsM3Azi8Rviobdtd4FdgI9CB2OalhqIt0zkBFAsb2ABsSFU4GXUsZj8iCIxv3bKyTwQgED0x/gbgC6AiWeH6igC7GDkSOB7o53bkuD4iIDkU6rm6S3IwmY7Bj8jYCJLDOnJ1RwSkA7SP8Hs7+FojnAU+dzowRJgAJuCWW8maXwQ4CTBH6wVdJOM3A7OAi4iz0suxOUWAw0FKOReaAM8CTYFRwBpZEWdD/peeE3ArCGoH/BXX/1rgOXmjplnP3HIB0eK/Xfvv8RIH7AuMlSXlZ+B1oBVwMEVwLeUt8XgQx4UNBwCkZDkD5AkYk2IcI4B7ZaaWCi1bU+XM8XiQOi5UC5gUQLHwNqBAUYrTjLcsvuOiThpiNoGxY0JPB0TALdEJ8tfAu8bOQdqvrf7O/b8Ao1Of1YXM8XiQB1gKDB6s/ZL6P8ahvW2GNnKpLxP12IshXrEUjQ9SRoDLVEwV4eSMjF/Fx/QREXLfFXPK6+5n3ohRuIc9IZTbUdDb1LhFA05Riy/EuDZJno83aobw4pU0XrqlXxfgDUnL2uPG859tJQK8jjJvCCtnsSEXwH+APQ5Tc6mcC5EAAAAASUVORK5CYII="
                    :"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAAXNSR0IArs4c6QAABERJREFUeAHtWVuITlEU9ruXDLmFQfNCGJcXPIgkyb2RJ+VBGbmkJnkizVBEE/LkHoUaInnBC0ZehppSaHhhTG7lATU1qBnG99V/Zs4sa/699/nPf+bo36vW7L2+s/baa69/7b3XOZPp7OzsV8zUv5gXz7X7APgMKPII+C1Q5AngD0G/BfwWKPII+C1Q5AngbwG/BfwWSC4CQzFVFfg0eGVy0+aeKZPQB5FyuMHFT8y68w3t5mzfpZkL5XfgVpdBuXQH5noY07O1sLNd2GoXskkcDYWD4DJwG/gEuBGcNxXyEBwE7/aA5eLpdAf/OBDtlGX1h6GtAc/Iynk1hQrAdHh1Frw0L++6B0/q7nb1atEb3iVF7BQiAOvhyzHwuIg+acMuK2AGGOfJi+IMwGB4Ug2uzMsjfXA94NvKo1Jg6xTcGoorAOWY8QJ4gfXM7oqXMOS5MmwbsDEKbgXZ3AITYGlDaBL5jwSm4jyr2cxKPDiXg3lNPlXUDwNjoEeKZxWQLwrMSjQFYASsnATz5C00jcIEPNjGZye6g/Zcth80v9BhJvBWCNMqCHXgn2HQpm/aAltgJInF01censHiKbN+2MSOoEeQmwU2BPIagVmJpgBMsbISjxIPUUkbAUyWIORbCjZLwYyQKQBMuaToLiaS5wvn3q848FLRnQZsgKKbEzIFIOfgmB9+gL19is1SYDILvgN7IXRZFDlXh2kKANfTBG5gR9AKIVNsVLD/PgBc03mw3ArzlcW+VTC+NDlR2jKAzn8FfxSrYC1SIrBWIVPUDlJFrRtKYwDoHfd4mFhsyQD8Ditk+yyknCitAdD8+uO0MktlbSLLoQVVY8qHqR0Cy+Mwab829ZwojQHgC5U8zFj5yZpkrLLSHwqWE0pjAHYqHj9WMH50kfRZAiY5bQHYCoe1V9sHykIWKZgsjhSVnpApAM6lZU/zTtJCaFcoIx4Ck295ZcCCL8zBkE/oyOszeNZrm6YAaB9TuPBTivdLFOyNghkhUwDuGS3Ep/BKMXUAmDzZ+TGEr86S6iVgI5s+iDD9ZoOX2RjLU+c+xvP1m5nAKq8O/BosieeE9LsF2DOpaCPb/mdoJoxNBTNjwgUJa3aeE/wkNgdsS9yvO2yVQ3p8J6gJyUH3CDpPAsGltQ2AjU1eX6ttFKETJQB83b0Clr/+e2C7wJHIdAa4GD0D5aPgDpdBDrrHoSsXz+G1Djb+UY0zADTeAGZqN1GIkapgS157NH8DzAyITHEHgI58Ae8F8xCLixYrhlj0XFVwJ6gQAQgcuIYOt4Ss4YPnLu1NodwMuVpgkURtT0Uy1MsgbgkWKLvBvE4DKgk6li1TvQ3MK7IFfB0cvo0gRqM4bwGTB5VQYD3BoPOr7iFwn1OSAejzxWoOFPIM0OZLHeYDkLqfJGGHfAYkHPDUTeczIHU/ScIO+QxIOOCpm85nQOp+koQdKvoM+AsQUIz8BOFMAgAAAABJRU5ErkJggg==");
            muteImage.setImageDrawable(mute);
        }
        if (mMediaPlayer != null) {
            float volume = isMute ? 0.0f : 1.0f;
            mMediaPlayer.setVolume(volume);
            // The first call with a player always sends the mute event and returns without the
            // change check.
            if (isFirstVolume) {
                processEvent(TrackEventType.mute);
                isFirstVolume = false;
                return;
            }
            if (!isChange) return;
            if (isMute) {
                processEvent(TrackEventType.mute);
            } else {
                processEvent(TrackEventType.unmute);
            }
        }
    }
    /**
     * Sends at most one quartile event per call; the threshold is 25 times the next index.
     * Example: at index 0 the threshold is 0, so the first known-duration update sends start;
     * percent 30 then sends firstQuartile; a jump straight to 80 sends only midpoint, and
     * thirdQuartile follows on the next update.
     */
    protected void quartilePercent(int percentPosition) {

        if(percentPosition >= 25*mQuartile){
            DeveloperLog.LogD(TAG + " quartilePercent: mQuartile -> " + mQuartile);
            if(mQuartile == 0) {
                DeveloperLog.LogD( TAG + " Video at start: (" + percentPosition + "%), hashCode:" + hashCode() );
                processEvent(TrackEventType.start);
            } else if(mQuartile == 1) {
                DeveloperLog.LogD( TAG + " Video at first quartile: (" + percentPosition + "%), hashCode:" + hashCode() );
                processEvent(TrackEventType.firstQuartile);
            } else if(mQuartile == 2) {
                DeveloperLog.LogD( TAG + " Video at midpoint: (" + percentPosition + "%), hashCode:" + hashCode() );
                processEvent(TrackEventType.midpoint);
            } else if(mQuartile == 3) {
                DeveloperLog.LogD( TAG + " Video at third quartile: (" + percentPosition + "%), hashCode:" + hashCode() );
                processEvent(TrackEventType.thirdQuartile);
            }
            // After index 3 the counter rises once more at 100 percent with no event; the
            // threshold of 125 is then never met.
            mQuartile++;
        }
    }

    public void processErrorEvent(int what, int extra) {
        processErrorEvent(what, extra, "", "");
    }

    /**
     * Notifies the listener, fires the error URLs and sends a VAST error report, all at most once
     * per view.
     */
    public void processErrorEvent(int what, int extra, String errorMsg, String errorInfo) {
        if (!isError.compareAndSet(false, true)) return;
        DeveloperLog.LogD( TAG + " entered processErrorEvent");
        if (rewardedVideoListener != null) {
            // init with no bid gives no placement id.
            String pid = bidresp == null ? null : bidresp.getPid();
            String tag = "error what:" + what + ", extra:" + extra + ", msg:" + errorMsg;
            // After the ad was shown, errors are show failures with code 413; before that, what -5
            // gives download code 213 and everything else buffer code 412, both as load failures.
            if (isCallbackAdShow) {
                Error error = ErrorBuilder.build(413, "play " + tag);
                rewardedVideoListener.onRewardedVideoAdShowFailed(pid, error);
            } else {
                Error error;
                if (what == -5) {
                    error = ErrorBuilder.build(213, "download " + tag);
                } else {
                    error = ErrorBuilder.build(412, "buffer " + tag);
                }
                rewardedVideoListener.onRewardedVideoAdLoadFailed(pid, error);
            }
        }
        if (videoResp != null && videoResp.getError() != null) {
            String[] errorEvents = videoResp.getError();
            for(String url : errorEvents){
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                // The error code macro becomes 400, and what and extra are appended with ? or &
                // depending on an existing query; a URL without a query gets ?what=-5&extra=1007
                // for a download error.
                url = url.replace("[ERRORCODE]", "400");
                StringBuilder sb = new StringBuilder(url);
                if (url.contains("?")) {
                    sb.append("&what=").append(what).append("&extra=").append(extra);
                } else {
                    sb.append("?what=").append(what).append("&extra=").append(extra);
                }
                AdReport.reportTrack(sb.toString(), "error", adParams, null);
            }
        }
        VastErrorReport.reportErrorForVideo(bidresp, mediaPath, videoDuration, savedPosition, what, extra, errorMsg, 1);
    }

    /**
     * Sends the measurement event and the tracking URLs for one event type.
     */
    public void processEvent(TrackEventType eventName) {
        if(trackedEvents.contains(eventName) || mTrackingEventMap == null){
            return;
        }
        // Pause is left out here, so ad_video_pause goes out only when handleOmEvent is called
        // directly.
        if (eventName != TrackEventType.pause) {
            handleOmEvent(eventName);
        }
        String[] urls = mTrackingEventMap.get(eventName);
        // With no URLs the event is not recorded, so a repeat call sends the measurement event
        // again.
        if (urls == null) {
            return;
        }

        DeveloperLog.LogD( TAG + " entered Processing Event: " + eventName + "-->" + Arrays.toString(urls));
        AdReport.reportTracks(urls, eventName.name(), adParams, null);
        // Mute, unmute, pause and resume stay repeatable; every other event is recorded and so is
        // reported once.
        if (eventName == TrackEventType.unmute || eventName == TrackEventType.mute || eventName == TrackEventType.pause || eventName == TrackEventType.resume) {
        } else {
            trackedEvents.add(eventName);
        }
    }

    public boolean isVideoReady(){
        return isVideoReady;
    }

    public void handleOmEvent(TrackEventType eventName) {
        if (omSession == null) return;
        if (eventName == TrackEventType.start) {
            // Rewarded ads also send a load event carrying 30 when the duration exceeds 30000 ms
            // and 0 otherwise.
            if (bidresp != null && bidresp.getAdType().equals("reward")) {
                omSession.sendEvent(new OmEvent("ad_load", true, videoDuration > 30 * 1000 ? 30 : 0));
            }
            // Start carries the duration and a volume of 0 or 1 from the mute flag, followed at
            // once by a buffer start and end pair.
            omSession.sendEvent(new OmEvent("ad_video_start", (int)videoDuration, isMute ? 0.0f : 1.0f));
            omSession.sendEvent(new OmEvent("ad_video_buffer_start"));
            omSession.sendEvent(new OmEvent("ad_video_buffer_end"));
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

    /**
     * Companion views are not recorded, so each showEndPage call sends these URLs again.
     */
    public void processEventForCompanion(){
        String[] urls;
        if(videoResp == null || videoResp.getCompanion() == null || videoResp.getCompanion().getTrackEvent() == null || (urls = videoResp.getCompanion().getTrackEvent().get(TrackEventType.creativeView)) == null){
            return;
        }
        DeveloperLog.LogD( TAG + " entered Processing Event-companion: " + TrackEventType.creativeView + "-->" + Arrays.toString(urls));
        AdReport.reportTracks(urls, TrackEventType.creativeView.name(), adParams, null);
    }

    /**
     * Close events go out only if the ad was shown; processEvent records them, so later calls send
     * nothing.
     */
    public void fireEventClose(){
        if (isCallbackAdShow) {
            processEvent(TrackEventType.closeLinear);
            processEvent(TrackEventType.close);
        }
    }
    /**
     * Close events and the skip signal go out before releaseMe; the listeners are cleared
     * afterwards, so later player callbacks reach no one.
     */
    public void destroy(){
        DeveloperLog.LogD( TAG + " destroy hashCode:" + hashCode());
        fireEventClose();
        // A shown ad destroyed before completion is reported as skipped.
        if (isCallbackAdShow && !isCompletion && omSession != null) {
            omSession.sendEvent(new OmEvent("ad_video_skip"));
        }

        releaseMe();
        isVideoReady = false;
        rewardedVideoListener = null;
        progressListener = null;
        playerEventListener = null;
    }

    public void clickTrack(){
        // Click trackers are sent with the click track type, unlike the icon view and
        // impression-style reports.
        if(videoResp != null && videoResp.getClickTrackers() != null)
            AdReport.reportTracks(videoResp.getClickTrackers(), "video_click", adParams, AdReport.TrackType.click);
    }

    public void clickCompanionTrack(){
        if(videoResp != null && videoResp.getCompanion() != null && videoResp.getCompanion().getClickTrackers() != null)
            AdReport.reportTracks(videoResp.getCompanion().getClickTrackers(), "companion_click", adParams, AdReport.TrackType.click);
    }

    public void clickIconTrack(){
        // Only the first icon's trackers are used.
        if(videoResp != null && videoResp.getIcon() != null && videoResp.getIcon().length != 0 && videoResp.getIcon()[0] != null)
            AdReport.reportTracks(videoResp.getIcon()[0].getClickTracking(), "icon_click", adParams, null);
    }

    public void viewIconTrack(){
        if(videoResp != null && videoResp.getIcon() != null && videoResp.getIcon().length != 0 && videoResp.getIcon()[0] != null)
            AdReport.reportTrack(videoResp.getIcon()[0].getViewTracking(), "icon_view", adParams, null);
    }

    /**
     * Extra parameters passed with every tracking report; set in init.
     */
    private Map<String, Object> adParams;
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Returning false leaves touches to the children, such as the play button.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The video size can arrive before layout; this reapplies the stored size once the
        // container has real dimensions.
        if (w > 0 && h > 0) {
            changeVideoSize(mVideoWidth, mVideoHeight);
        }
    }

    /**
     * Sizes the centered surface from the video and container sizes; any zero dimension skips the
     * work until both are known.
     */
    protected void changeVideoSize(int videoWidth, int videoHeight) {
        int containerWidth = getWidth();
        int containerHeight = getHeight();
        if (containerWidth == 0 || containerHeight == 0) return;
        if (videoWidth == 0 || videoHeight == 0) return;
        int surfaceViewW, surfaceViewH;
        // Landscape banner video grows both sides by the aspect difference. Example: a 320x50
        // container (6.4) and 1920x1080 video (1.778) give dValue 4.622, so the surface becomes
        // 1799x281 and is clipped by the video layer; portrait video just fills the container.
        if (isBanner) {
            boolean landscapeVideo = videoWidth > videoHeight;
            if (landscapeVideo) {
                float dValue = Math.abs((float) containerWidth / containerHeight - (float) videoWidth / videoHeight);
                surfaceViewW = (int) (containerWidth + containerWidth * dValue);
                surfaceViewH = (int) (containerHeight + containerHeight * dValue);
            } else {
                surfaceViewW = containerWidth;
                surfaceViewH = containerHeight;
            }
        } else {
            // Other ads fit inside the container. Example: 1920x1080 video in a 1080x1920
            // container has the wider ratio, so width is 1080 and height 1080 * 1080 / 1920 = 607.
            if ((float) videoWidth / videoHeight > (float) containerWidth / containerHeight) {
                surfaceViewW = containerWidth;
                surfaceViewH = surfaceViewW * videoHeight / videoWidth;
            } else {
                surfaceViewH = containerHeight;
                surfaceViewW = surfaceViewH * videoWidth / videoHeight;
            }
        }
        DeveloperLog.LogD(TAG + " changeVideoSize: videoCreative >>" + videoWidth + "--" + videoHeight);
        DeveloperLog.LogD(TAG + " changeVideoSize: Container >>" + containerWidth + "--" + containerHeight);
        DeveloperLog.LogD(TAG + " changeVideoSize: SurfaceView >>" + surfaceViewW + "--" + surfaceViewH);
        LayoutParams videoLP = new LayoutParams(surfaceViewW, surfaceViewH);
        videoLP.gravity = Gravity.CENTER;
        if (getSurfaceView() != null) {
            getSurfaceView().setLayoutParams(videoLP);
        }
    }
}
