/*
 * Plays one video URL into a SurfaceView or TextureView, backed by a shared media cache and a
 * download tracker, and reports progress, size, cache, completion and error events to a
 * PlayerEventListener. The constructor only stores the URL and looks up the tracker and cache;
 * prepareVideo builds the player through createPlayer and then runs downloadedPrepare, at once or
 * 200 ms later, and resumeVideo starts playback plus a 100 ms progress loop on the main looper.
 * PlayerListenerImpl advances playState and arms two delayed reset runnables, and resetPlayer uses
 * them to rebuild the player at most MAX_RETRY_COUNT times when buffering stalls or no first frame
 * appears; a CodecException also triggers a rebuild with isSoftDecode set. Most caught errors go
 * through catchHandle, which can mark the state FAILED and report an error code to the listener.
 * Cache progress reaches the listener from two places: the download broadcast receiver with source
 * 1 and CacheEventListenerImpl with source 2.
 */
package com.dravivan.sdk.video.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec.CodecException;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.dravivan.sdk.utils.HandlerUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.video.exo.A;
import com.dravivan.sdk.video.exo.A0;
import com.dravivan.sdk.video.exo.B0;
import com.dravivan.sdk.video.exo.C0;
import com.dravivan.sdk.video.exo.H0;
import com.dravivan.sdk.video.exo.M;
import com.dravivan.sdk.video.exo.N0;
import com.dravivan.sdk.video.exo.T;
import com.dravivan.sdk.video.exo.U0;
import com.dravivan.sdk.video.exo.V0;
import com.dravivan.sdk.video.exo.W0;
import com.dravivan.sdk.video.exo.extractor.ts.N;
import com.dravivan.sdk.video.exo.h0;
import com.dravivan.sdk.video.exo.j0;
import com.dravivan.sdk.video.exo.q0;
import com.dravivan.sdk.video.exo.source.I;
import com.dravivan.sdk.video.exo.source.P;
import com.dravivan.sdk.video.exo.source.s;
import com.dravivan.sdk.video.exo.source.z;
import com.dravivan.sdk.video.exo.t;
import com.dravivan.sdk.video.exo.trackselection.w;
import com.dravivan.sdk.video.exo.u0;
import com.dravivan.sdk.video.exo.upstream.D;
import com.dravivan.sdk.video.exo.upstream.F;
import com.dravivan.sdk.video.exo.upstream.H;
import com.dravivan.sdk.video.exo.upstream.cache.f;
import com.dravivan.sdk.video.exo.upstream.cache.g;
import com.dravivan.sdk.video.exo.upstream.cache.h;
import com.dravivan.sdk.video.exo.upstream.cache.i;
import com.dravivan.sdk.video.exo.upstream.cache.l;
import com.dravivan.sdk.video.exo.upstream.cache.m;
import com.dravivan.sdk.video.exo.upstream.o;
import com.dravivan.sdk.video.exo.upstream.q;
import com.dravivan.sdk.video.exo.upstream.r;
import com.dravivan.sdk.video.exo.util.W;
import com.dravivan.sdk.video.exo.util.u;
import com.dravivan.sdk.video.exo.v;
import com.dravivan.sdk.video.exo.v0;
import com.dravivan.sdk.video.exo.video.y;
import com.dravivan.sdk.video.exo.w0;
import com.dravivan.sdk.video.exo.y0;
import com.dravivan.sdk.video.exo.z0;
import com.dravivan.sdk.video.guava.a0;
import com.dravivan.sdk.video.guava.f1;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 负责核心业务逻辑
 */
public class VideoPlayerImpl implements IVideoPlayer {

    /**
     * Log tag used only for the IOException in isMoovAtStart; every other log line embeds the same
     * text in its message.
     */
    private static final String TAG = "VideoPlayerManager";

    private final Context context;

    /**
     * Receives all outward events; most call sites check it for null before use.
     */
    final IVideoPlayer.PlayerEventListener listener;

    /**
     * Gates nearly every public call: prepareVideo needs NORMAL, downloadedPrepare needs
     * PRE_PREPARE, and resumeVideo refuses NORMAL, PRE_PREPARE, FAILED and RELEASE; resetPlayer
     * calls reset() on it so a rebuilt player starts again from prepareVideo.
     */
    final PlayState playState = new PlayState();
    /**
     * Null until createPlayer runs; resetPlayer replaces it with a freshly built instance.
     */
    private N0 player;
    /**
     * Makes createPlayer run only once per cycle; resetPlayer clears it so that prepareVideo
     * builds a new player.
     */
    private boolean isCreatePlayer = false;

    /**
     * Its g field holds this instance's CacheEventListenerImpl; releasePlayer sets that field back
     * to null.
     */
    private h cacheDataSourceFactory;


    /**
     * Remembers whether the caller wants playback. resumeVideo sets it before any state check and
     * pauseVideo clears it, so downloadedPrepare, resetPlayer and the READY callback can replay
     * resumeVideo after a resume request that came too early.
     */
    boolean resume;
    /**
     * Mirrored from onIsPlayingChanged; the progress handler keeps re-posting only while this is
     * true.
     */
    private boolean mIsPlaying = false;

    /**
     * Kept so that resetPlayer can call prepareVideo again with the same output view.
     */
    private View view;


    /**
     * Added to the cache's per-key listener list in createPlayer and taken out again in
     * releasePlayer, both under the cache's monitor.
     */
    private CacheListenerImpl cacheListener;


    // 最大重试次数
    private static final int MAX_RETRY_COUNT = 2;
    /**
     * Once READY arrives without a rendered frame, renderResetPlayer runs after this many
     * milliseconds.
     */
    private static final long RENDER_RESET_DELAY = 1000L;
    /**
     * After the first BUFFERING callback of a player, bufferResetPlayer runs after this many
     * milliseconds unless READY cancels it first.
     */
    private  static final long BUFFER_RESET_DELAY = 6000L;

    /**
     * Set by the first rendered frame and never cleared; once true, both reset runnables and
     * resetPlayer do nothing, and onPrepared is not sent a second time.
     */
    private boolean isRenderFirst = false;
    /**
     * Shared by the buffer timer, the render timer and the codec-error path, so with
     * MAX_RETRY_COUNT at 2 an instance rebuilds its player at most twice in total.
     */
    private int resetRetryCount = 0;
    /**
     * Set after a CodecException; createPlayer then writes 2 into configBuilder.c for the rebuilt
     * player.
     */
    private boolean isSoftDecode = false;


    /**
     * Last position sent to the listener, clamped to the duration; updatePlayingProgress skips the
     * callback when the raw position equals it.
     */
    private long lastPosition;
    protected static final int MSG_UPDATE_PROGRESS = 1;
    /**
     * Delay in milliseconds between progress ticks; both resumeVideo and the handler use it.
     */
    protected static final int MSG_UPDATE_PROGRESS_INTERVAL = 100;


    /**
     * Shared cache obtained from DownloadUtil; several methods cast it to cache.A to reach its
     * span lookups and its listener map e.
     */
    private final com.dravivan.sdk.video.exo.upstream.cache.c videoCache;

    /**
     * Stops startDownload from calling the tracker twice; stopDownload clears it.
     */
    boolean isStartDownload = false;
    /**
     * Set once the cached bytes cover the content length, and passed to
     * DownloadUtil.createDataSourceFactory by the next createPlayer.
     */
    boolean isCache = false;
    /**
     * Latches the first time the buffer reaches 100% in READY or COMPLETED, so
     * updatePlayingProgress starts the remaining download only once per instance.
     */
    private volatile boolean isRemainDownload = false;
    /**
     * A new one is made for each player; releasePlayer passes it to this.player.a.
     */
    private PlayerListenerImpl playerListener;

    private final DownloadTracker downloadTracker;


    /**
     * The flag is set only after the tracker call returns, so a failed start leaves it false and
     * reports code 1008 through catchHandle, which also marks the state FAILED unless it is
     * COMPLETED.
     */
    public void startDownload() {
        if (isStartDownload) {
            return;
        }
        try {
            this.downloadTracker.startDownload(mVideoUrl);
            isStartDownload = true;
        } catch (Throwable e) {
            catchHandle(1008, "startDownload error", e);
        }
    }

    /**
     * Runs whatever the flag says; prepareVideo calls it before preparing, and a failure reports
     * code 1009.
     */
    public void stopDownload() {
        try {
            this.downloadTracker.stopDownload(mVideoUrl);
            isStartDownload = false;
        } catch (Throwable e) {
            catchHandle(1009, "stopDownload error", e);
        }
    }

    /**
     * Registers downloadReceiver with the tracker for this URL; disableDownloadCallback undoes it,
     * and releasePlayer calls that with exceptions swallowed.
     */
    public void openDownloadCallback() {
        this.downloadTracker.registerReceiver(downloadReceiver, mVideoUrl);
    }

    public void disableDownloadCallback() {
        this.downloadTracker.unregisterReceiver(downloadReceiver);
    }

    /**
     * Only stores collaborators; mVideoUrl is a final field declared at the end of the class, and
     * no player exists until prepareVideo.
     */
    public VideoPlayerImpl(Context context, IVideoPlayer.PlayerEventListener listener, String videoUrl) {
        this.context = context;
        this.listener = listener;
        this.mVideoUrl = videoUrl;
        this.downloadTracker = DownloadUtil.getDownloadTracker(context);
        this.videoCache = DownloadUtil.getDownloadCache(context);
    }

    @Override
    public void prepareVideo(View view) {
        // Any state other than NORMAL makes this a no-op, so repeated calls do nothing until
        // resetPlayer resets the state.
        if (playState.getState() != PlayState.State.NORMAL) {
            return;
        }
        try {
            // Throws IllegalArgumentException for a view that is neither SurfaceView nor
            // TextureView; the catch below reports it as 1010 and sets FAILED before onPrePrepare
            // can run.
            createPlayer(view);
            stopDownload();
            com.dravivan.sdk.video.exo.offline.d download = downloadTracker.getDownload(mVideoUrl);
            // download.b is read as the tracker's state for this URL, with -1 standing for no
            // record.
            int state = download != null ? download.b : -1;
            DeveloperLog.LogD("VideoPlayerManager prepareVideo video state=" + state);
            // Moved to PRE_PREPARE before either branch so the guard inside downloadedPrepare
            // passes, whether it runs now or after the delay.
            playState.onPrePrepare();
            // States -1, 3 and 1 prepare immediately; any other state defers by 200 ms on the UI
            // thread, and a release within that window makes the deferred call return early on its
            // state check.
            if (state == -1 || state == 3 || state == 1) {
                downloadedPrepare();
            } else {
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadedPrepare();
                    }
                }, 200);
            }
            DeveloperLog.LogD("VideoPlayerManager listener recycle create hashCode:" + hashCode());
        } catch (Throwable e) {
            catchHandle(1010, "Error prepareVideo", e);
        }
    }

    @Override
    public void pauseVideo() {
        resume = false;
        DeveloperLog.LogD("VideoPlayerManager Video pauseVideo, playState=" + playState.getState() + ", hashCode=" + hashCode());
        try {
            // Stopping the progress loop before calling player.a(false) keeps ticks from firing
            // for a paused player.
            videoProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
            N0 player = this.player;
            if (player != null) {
                player.a(false);
                DeveloperLog.LogD("VideoPlayerManager Video paused");
            }
        } catch (Throwable e) {
            catchHandle(1012, "Error pauseVideo", e);
        }
    }

    @Override
    public void resumeVideo() {
        DeveloperLog.LogD("VideoPlayerManager Video resumeVideo playState=" + playState.getState() + ", hashCode=" + hashCode());
        // Set even when the state check below rejects the call, which is how an early resume is
        // carried over into downloadedPrepare.
        resume = true;
        if (playState.getState() == PlayState.State.NORMAL || playState.getState() == PlayState.State.PRE_PREPARE
                || playState.getState() == PlayState.State.FAILED || playState.getState() == PlayState.State.RELEASE) {
            DeveloperLog.LogW("VideoPlayerManager prepareVideo() was not called");
            return;
        }
        try {
            // A completed video is not restarted here: the branch only seeks near the end,
            // swallows any error, and returns in every path.
            if (playState.getState() == PlayState.State.COMPLETED) {
                DeveloperLog.LogW("VideoPlayerManager player.seekTo");
                try {
                    N0 player = this.player;
                    player.c.b();
                    A playerImpl = player.b;
                    playerImpl.v();
                    playerImpl.v();
                    long durationMs;
                    // Same two-branch duration lookup that getDuration performs, repeated inline.
                    if (playerImpl.Y.b.a()) {
                        v0 playbackInfo = playerImpl.Y;
                        s periodId = playbackInfo.b;
                        playbackInfo.a.a(periodId.a, playerImpl.n);
                        durationMs = W.b(playerImpl.n.a(periodId.b, periodId.c));
                    } else {
                        U0 currentTimeline = playerImpl.l();
                        if (!currentTimeline.c()) {
                            durationMs = W.b(currentTimeline.a(playerImpl.o(), playerImpl.a, 0L).m);
                        } else {
                            durationMs = -9223372036854775807L;
                        }
                    }
                    // Durations of 2 or less skip the seek, which includes the negative sentinel
                    // -9223372036854775807L from an empty timeline.
                    if (durationMs <= 2) {
                        return;
                    }
                    // Seeks two units before the end of the current window, so a durationMs of
                    // 15000 gives 14998.
                    this.player.a(this.player.o(), durationMs - 2);
                } catch (Throwable e) {
                    return;
                }
                return;
            }
            N0 player = this.player;
            if (player != null) {
                // When this condition holds, the progress loop is not restarted either.
                if ((player.p() == 3) && (player.j() && player.h() == 0)) return;
                this.player.a(true);
                // Removing before posting keeps repeated resume calls from running two progress
                // loops at once.
                videoProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
                videoProgressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS,
                        MSG_UPDATE_PROGRESS_INTERVAL);
                DeveloperLog.LogD("VideoPlayerManager Video resumed");
            }
        } catch (Throwable e) {
            catchHandle(1013, "Error resumeVideo", e);
        }
    }

    @Override
    public void releasePlayer() {
        DeveloperLog.LogD("VideoPlayerManager Video release hashCode:" + hashCode());
        try {
            // The receiver, both pending reset runnables and the progress loop are removed even
            // when the player is already released.
            disableDownloadCallback();
            HandlerUtil.remove(bufferResetPlayer);
            HandlerUtil.remove(renderResetPlayer);
            videoProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
        } catch(Exception ignored) {}
        // Checked after the cleanup above, so a second release still unregisters the receiver and
        // cancels timers but tears down nothing else.
        if (playState.getState() == PlayState.State.RELEASE) {
            return;
        }

        try {
            // Mirrors the registration in createPlayer under the same monitor, and drops the key's
            // list entirely once no listener is left in it.
            if (cacheListener != null && this.videoCache != null) {
                String key = DownloadUtil.getCacheKey(mVideoUrl);
                // 移除缓存文件回调监听
                com.dravivan.sdk.video.exo.upstream.cache.A simpleCache = (com.dravivan.sdk.video.exo.upstream.cache.A) videoCache;
                synchronized (simpleCache) {
                    ArrayList listeners = (ArrayList) simpleCache.e.get(key);
                    if (listeners != null) {
                        listeners.remove(cacheListener);
                        if (listeners.isEmpty()) {
                            simpleCache.e.remove(key);
                        }
                    }
                }
            }

            if (cacheDataSourceFactory != null) {
                cacheDataSourceFactory.g = null;
            }

            // Without a player this returns before onRelease, so playState keeps its current value
            // and a later release repeats the steps above.
            if (player == null) {
                return;
            }

            if (playerListener != null) {
                this.player.a(playerListener);
            }
        } catch (Throwable e) {
            // isReport is false, so the listener hears nothing and playState is not set to FAILED.
            catchHandle(1015, "Error releasePlayer", e, false);
            return;
        }

        // 释放播放器不抛异常
        try {
            this.player.a(false);
        } catch (Throwable ignored) {}

        try {
            this.player.s();
        } catch (Throwable ignored) {}

        // 清除视频Surface
        try {
            // Passes a null Surface and a 0,0 size into the player twice in a row, after calling
            // v() and s().
            this.player.c.b();
            A playerImpl = this.player.b;
            playerImpl.v();
            playerImpl.s();
            playerImpl.a((Surface) null);
            playerImpl.a(0, 0);
            this.player.c.b();
            playerImpl = this.player.b;
            playerImpl.v();
            playerImpl.s();
            playerImpl.a((Surface) null);
            playerImpl.a(0, 0);
        } catch (Throwable ignored) {}

        try {
            this.player.c.b();
            this.player.b.r();
            // RELEASE is reached only when r() returns normally; a failure is logged and
            // crash-reported but not sent to the listener.
            playState.onRelease();
        } catch (Throwable e) {
            catchHandle(1015, "Error releasePlayer", e, false);
        }
    }

    @Override
    public void setVolume(float volume) {
        DeveloperLog.LogD("VideoPlayerManager setVolume");
        // createPlayer calls this with 0f on each player it builds, including rebuilt ones, so
        // every new player starts at 0; errors report 1016 without touching playState.
        try {
            N0 player = this.player;
            if (player != null) {
                player.c.b();
                player.b.a(volume);
            }
        } catch (Throwable e) {
            catchHandle(1016, "Error setVolume", e, false);
        }
    }

    @Override
    public boolean isMediaCached() {
        // Length -1 returns false. Otherwise span.c is summed over the key's cached spans; with a
        // length of 1000 and spans of 600 and 400 the sum of 1000 sets isCache and returns true.
        try {
            String cacheKey = DownloadUtil.getCacheKey(mVideoUrl);
            long contentLength = ((com.dravivan.sdk.video.exo.upstream.cache.A) videoCache).b(cacheKey).a();
            if (contentLength == -1L) {
                return false;
            }
            // 获取所有缓存的跨度
            Set<m> cachedSpans = ((com.dravivan.sdk.video.exo.upstream.cache.A) videoCache).a(cacheKey);
            long cachedBytes = 0;
            for (m span : cachedSpans) {
                cachedBytes += span.c;
            }
            isCache = cachedBytes >= contentLength;
            return isCache;
        } catch (Throwable e) {
            catchHandle(1017, "Error isMediaCached", e, false);
        }
        return false;
    }

    @Override
    public float getCachePercent() {
        float percent = 0;
        try {
            String cacheKey = DownloadUtil.getCacheKey(mVideoUrl);
            com.dravivan.sdk.video.exo.offline.d download = this.downloadTracker.getDownload(mVideoUrl);
            if (download != null) {
                percent = download.h.b;
            }
            long contentLength = ((com.dravivan.sdk.video.exo.upstream.cache.A) videoCache).b(cacheKey).a();
            // A length of -1 or 0 skips the division and falls back to the tracker percent, or to
            // -1 when that is not positive.
            if (contentLength == -1L || contentLength == 0) {
                if (percent > 0) {
                    return percent;
                }
                return -1f;
            }
            // 获取所有缓存的跨度
            Set<m> cachedSpans = ((com.dravivan.sdk.video.exo.upstream.cache.A) videoCache).a(cacheKey);
            long cachedBytes = 0;

            for (m span : cachedSpans) {
                cachedBytes += span.c;
            }

            float progress = (cachedBytes / (float)contentLength) * 100f;
            if (progress > percent) {
                percent = progress;
            }

            // 缓存进度达到100%
            if (percent >= 100) {
                isCache = true;
            }

            return percent;
        } catch (Throwable e) {
            // Any error returns -1 without a listener report.
            catchHandle(1018, "Error getCachePercent", e, false);
        }
        return -1f;
    }

    @Override
    public boolean isMoovAtStart() {
        // Only the first 1024 bytes are examined, both for the cached check and for the box walk.
        int Header_SIZE = 1024;
        try {
            boolean headerCached = false;
            com.dravivan.sdk.video.exo.offline.d download = this.downloadTracker.getDownload(mVideoUrl);
            // The tracker's download.h.a is tried first; the span scan below runs only when it is
            // under 1024 or when there is no record.
            headerCached = download != null && download.h.a >= Header_SIZE;

            if (!headerCached) {
                // 检查缓存中是否包含需要的头部区域
                Set<m> cachedSpans = ((com.dravivan.sdk.video.exo.upstream.cache.A) this.videoCache).a(mVideoUrl);
                for (m span : cachedSpans) {
                    // A span qualifies only if it starts at or before 0 and reaches 1024; a span
                    // at 0 of length 4096 passes, while a span starting at 512 does not.
                    if (span.b <= 0 && span.b + span.c >= Header_SIZE) {
                        headerCached = true;
                        break;
                    }
                }
            }

            DeveloperLog.LogD("VideoPlayerManager Header 0-" + Header_SIZE + " is cached: " + headerCached);

            l exoCacheKeyFactory = l.a;
            com.dravivan.sdk.video.exo.upstream.cache.c cache = this.videoCache;
            if (!headerCached) {
                DeveloperLog.LogD("VideoPlayerManager MoovCheck Header not cached");
                return false;
            }

            f1 upstreamDataSourceFactory = new f1();
            f cacheSinkFactory = new f(cache, 5242880L);
            // Builds a cache-backed source over the shared cache, with flag 2, to read the header
            // bytes for the box walk.
            i readOnlyCacheDataSource = new i(cache, upstreamDataSourceFactory, new D(), cacheSinkFactory, exoCacheKeyFactory, 2, null);

            // The spec starts at position 0 and asks for exactly Header_SIZE bytes.
            q dataSpec = new q(Uri.parse(mVideoUrl), 0L, 1, null, Collections.emptyMap(), 0L, Header_SIZE, null, 0);

            boolean moovAtStart = false;
            try (o inputStream = new o(readOnlyCacheDataSource, dataSpec)) {
                byte[] headerBuffer = new byte[Header_SIZE];
                // A single read may return fewer than 1024 bytes, or -1; parseMoovAtom walks only
                // bytesRead bytes, so -1 yields false.
                int bytesRead = inputStream.read(headerBuffer, 0, headerBuffer.length);

                moovAtStart = parseMoovAtom(headerBuffer, bytesRead);
                DeveloperLog.LogD("VideoPlayerManager Moov in header: " + moovAtStart);
            } catch (IOException e) {
                // Read failures log and return false without reaching catchHandle.
                DeveloperLog.LogW(TAG, e);
                return false;
            }
            return moovAtStart;
        } catch (Throwable e) {
            catchHandle(1019, "Error isMoovAtStart", e, false);
        }
        return false;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        DeveloperLog.LogD("VideoPlayerManager listener recycle 1 finalize hashCode:" + hashCode());
    }

    private void handlePlayerError(t cause) {
        // FAILED is set before any branch, so even the codec-rebuild path passes through it before
        // resetPlayer resets the state.
        playState.onFailed();
        String descption = cause.getMessage();
        int exceptionType = cause.h;
        int errorCode = cause.a;

        switch (exceptionType) {
            case 0: // 源错误
                // For type 0 the cause is cast to IOException; HTTP errors replace the message,
                // while other errors append to it with no separator, so a message "x" becomes
                // "xFILE_NOT_FOUND".
                IOException sourceException = (IOException) cause.getCause();
                if (sourceException instanceof F) {
                    // HTTP 错误
                    F httpError = ((F) sourceException);
                    if (httpError instanceof H) {
                        H invalidResponseError = (H) httpError;
                        // An H with d of 404 yields "HTTP_ERROR Status code: 404".
                        int responseCode = invalidResponseError.d;
                        descption = "HTTP_ERROR Status code: " + responseCode;
                    } else {
                        descption = "HTTP_ERROR " + sourceException.getMessage();
                    }
                } else if (sourceException instanceof FileNotFoundException) {
                    descption += "FILE_NOT_FOUND";
                } else {
                    descption += sourceException.getMessage();
                }
                DeveloperLog.LogE("VideoPlayerManager handlePlayerError Source error: " + descption, sourceException);
                break;
            case 1: // 渲染器错误
                Exception rendererException = (Exception) cause.getCause();
                DeveloperLog.LogE("VideoPlayerManager handlePlayerError Render error: " + rendererException.getMessage(), rendererException);
                if (rendererException instanceof CodecException) {
                    DeveloperLog.LogE("VideoPlayerManager handlePlayerError CodecException 1 Render error");
                    // 切换为软解后重建播放器
                    isSoftDecode = true;
                    // resetPlayer increments the counter only when it really rebuilds, so
                    // comparing it before and after shows whether a rebuild took place; after the
                    // first frame or at two retries nothing is rebuilt.
                    int retryCount = resetRetryCount;
                    resetPlayer();
                    // When resetPlayer rebuilt nothing, the listener hears of the error below.
                    if (resetRetryCount != retryCount) {
                        return;
                    }
                }
                break;
            case 2: // 意外错误
                RuntimeException unexpectedException = (RuntimeException) cause.getCause();
                DeveloperLog.LogE("VideoPlayerManager handlePlayerError Unexpected error: " + unexpectedException.getMessage(), unexpectedException);
                break;
            default: // 远程错误
                DeveloperLog.LogE("VideoPlayerManager handlePlayerError Remote error: " + cause.getMessage(), cause);
                break;
        }
        if (this.listener != null) {
            // Player errors go out with cause.h as the type and cause.a as the code, while
            // catchHandle always uses -6.
            this.listener.onPlayError(exceptionType, errorCode, descption, "");
        }
    }

    private void createPlayer(View view) {
        if (isCreatePlayer) {
            return;
        }
        // Exactly one of the two output paths near the end of this method runs, chosen by these
        // flags.
        boolean isSurfaceView = view instanceof SurfaceView;
        boolean isTextureView = view instanceof TextureView;
        if (!isSurfaceView && !isTextureView) {
            throw new IllegalArgumentException("Parameter must be either SurfaceView or TextureView");
        }
        com.dravivan.sdk.video.exo.q configBuilder =  new com.dravivan.sdk.video.exo.q(this.context);
        // A fresh config is made per build, so isSoftDecode from a codec error takes effect only
        // through resetPlayer.
        configBuilder.d = true;
        if (isSoftDecode) {
            configBuilder.c = 2;
        }
        v builder = new v(context, configBuilder);
        com.dravivan.sdk.video.exo.o loadControl = new com.dravivan.sdk.video.exo.o(new r());
        builder.b(loadControl);
        // builder 只能构建一次
        if (builder.r) {
            throw new IllegalStateException();
        }
        builder.r = true;
        this.player = new N0(builder);

        // A new listener per player also resets its isFirstBuffer, so each rebuilt player can arm
        // the buffer timer once.
        playerListener = new PlayerListenerImpl();
        player.c.b();
        // The listener is attached before the media source is set and before downloadedPrepare
        // runs.
        player.b.l.a(playerListener);

        // The isCache value from an earlier check picks the factory variant for this build.
        cacheDataSourceFactory = DownloadUtil.createDataSourceFactory(context, isCache);
        cacheDataSourceFactory.g = new CacheEventListenerImpl();

        // 缓存文件回调监听
        final String key = DownloadUtil.getCacheKey(mVideoUrl);
        this.cacheListener = new CacheListenerImpl();
        com.dravivan.sdk.video.exo.upstream.cache.A simpleCache = (com.dravivan.sdk.video.exo.upstream.cache.A) videoCache;
        // Same monitor as releasePlayer uses for removal, so the per-key list is never changed by
        // both paths at once.
        synchronized (simpleCache) {
            ArrayList listeners = (ArrayList) simpleCache.e.get(key);
            if (listeners == null) {
                listeners = new ArrayList<>();
                simpleCache.e.put(key, listeners);
            }
            listeners.add(cacheListener);
            simpleCache.a(key);
        }
        z factory = getFactory();

        T mediaItemBuilder = new T();
        mediaItemBuilder.b = Uri.parse(mVideoUrl);
        h0 mediaItem = mediaItemBuilder.a();
        // Combines the cache-backed data source factory with the extractor factory from getFactory
        // into the single source for this URL.
        I videoSource = new com.dravivan.sdk.video.exo.source.H(cacheDataSourceFactory,factory).a(mediaItem);

        // 设置媒体源
        this.player.c.b();
        A mediaPlayerImpl = this.player.b;
        mediaPlayerImpl.v();
        List<I> mediaSources = Collections.singletonList(videoSource);
        mediaPlayerImpl.v();
        mediaPlayerImpl.v();
        // With the index fixed at -1, the range check below cannot throw while timeline.h is
        // non-negative.
        int startWindowIndex = -1;
        v0 currentPlaybackInfo = mediaPlayerImpl.Y;
        if (!currentPlaybackInfo.a.c()) {
            currentPlaybackInfo.a.a(currentPlaybackInfo.b.a, mediaPlayerImpl.n);
        }
        mediaPlayerImpl.v();
        mediaPlayerImpl.b(mediaPlayerImpl.Y);
        mediaPlayerImpl.B++;
        // Clears any existing sources and compacts the shuffle array; with b = {2,0,3,1} and 2
        // removed, entries 0 and 1 drop out and the rest shift down, giving {0,1}.
        if (!mediaPlayerImpl.o.isEmpty()) {
            // 移除已有的媒体源并同步更新随机顺序
            int removedCount = mediaPlayerImpl.o.size();
            // Removing from the end keeps the remaining indices valid during the loop.
            for (int index = removedCount - 1; index >= 0; index--) {
                mediaPlayerImpl.o.remove(index);
            }
            P shuffleOrder = mediaPlayerImpl.G;
            int[] newShuffled = new int[shuffleOrder.b.length - removedCount];
            int skipped = 0;
            for (int index = 0; index < shuffleOrder.b.length; index++) {
                int value = shuffleOrder.b[index];
                if (value >= 0 && value < removedCount) {
                    skipped++;
                } else {
                    newShuffled[index - skipped] = value >= 0 ? value - removedCount : value;
                }
            }
            // The new order's Random is seeded from the old one's nextLong rather than shared.
            mediaPlayerImpl.G = new P(newShuffled, new Random(shuffleOrder.a.nextLong()));
        }
        ArrayList<q0> holders = new ArrayList<>();
        for (int index = 0; index < mediaSources.size(); index++) {
            // Each source is wrapped in a q0 built with mediaPlayerImpl.p, and the list o gets a
            // matching z at the same index.
            q0 holder = new q0((com.dravivan.sdk.video.exo.source.a) mediaSources.get(index), mediaPlayerImpl.p);
            holders.add(holder);
            mediaPlayerImpl.o.add(index, new com.dravivan.sdk.video.exo.z(holder.b, holder.a.o));
        }
        mediaPlayerImpl.G = mediaPlayerImpl.G.a(holders.size());
        H0 timeline = new H0(mediaPlayerImpl.o, mediaPlayerImpl.G);
        if (!timeline.c() && startWindowIndex >= timeline.h) {
            throw new com.dravivan.sdk.video.exo.P();
        }
        int firstWindowIndex = timeline.a(false);
        long startPositionMs = -9223372036854775807L;
        v0 newPlaybackInfo = mediaPlayerImpl.a(mediaPlayerImpl.Y, timeline,
                mediaPlayerImpl.a(timeline, firstWindowIndex, startPositionMs));
        int playbackState = newPlaybackInfo.e;
        // With one window at index 0 and a current state other than 1, the masked state becomes 2;
        // a window index that is out of range or an empty timeline gives 4.
        if (firstWindowIndex != -1 && playbackState != 1) {
            if (!timeline.c() && firstWindowIndex < timeline.h) {
                playbackState = 2;
            } else {
                playbackState = 4;
            }
        }
        v0 maskedPlaybackInfo = newPlaybackInfo.a(playbackState);
        // Posts message 17 to k.i with the holders, the shuffle order, the first window and the
        // converted start position.
        mediaPlayerImpl.k.i.a(17, new com.dravivan.sdk.video.exo.D(holders, mediaPlayerImpl.G, firstWindowIndex,
                W.a(startPositionMs))).b();
        // True only when the period uid differs and the old timeline was not empty.
        boolean periodChanged = !mediaPlayerImpl.Y.b.a.equals(maskedPlaybackInfo.b.a) && !mediaPlayerImpl.Y.a.c();
        mediaPlayerImpl.a(maskedPlaybackInfo, 0, 1, periodChanged, 4, mediaPlayerImpl.b(maskedPlaybackInfo), -1);

        // A null holder gets a null Surface and a 0,0 size; otherwise u_2 is added as the holder's
        // callback and the current surface is attached only if valid, with the frame size.
        if (isSurfaceView) {
            this.player.c.b();
            A outputPlayerImpl = this.player.b;
            outputPlayerImpl.v();
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            outputPlayerImpl.v();
            if (holder == null) {
                outputPlayerImpl.v();
                outputPlayerImpl.s();
                outputPlayerImpl.a((Surface) null);
                outputPlayerImpl.a(0, 0);
            } else {
                outputPlayerImpl.s();
                outputPlayerImpl.N_2 = true;
                outputPlayerImpl.M = holder;
                holder.addCallback(outputPlayerImpl.u_2);
                Surface surface = holder.getSurface();
                if (surface != null && surface.isValid()) {
                    outputPlayerImpl.a(surface);
                    Rect surfaceFrame = holder.getSurfaceFrame();
                    outputPlayerImpl.a(surfaceFrame.width(), surfaceFrame.height());
                } else {
                    outputPlayerImpl.a((Surface) null);
                    outputPlayerImpl.a(0, 0);
                }
            }
        }
        // Any existing SurfaceTextureListener on the view is replaced by u_2, with a warning
        // logged; an available texture is wrapped in a new Surface, kept in L, and sized from the
        // view.
        if (isTextureView) {
            TextureView textureView = (TextureView) view;
            this.player.c.b();
            A outputPlayerImpl = this.player.b;
            outputPlayerImpl.v();
            outputPlayerImpl.s();
            outputPlayerImpl.O = textureView;
            if (textureView.getSurfaceTextureListener() != null) {
                u.d("ExoPlayerImpl", "Replacing existing SurfaceTextureListener.");
            }
            textureView.setSurfaceTextureListener(outputPlayerImpl.u_2);
            SurfaceTexture surfaceTexture = textureView.isAvailable() ? textureView.getSurfaceTexture() : null;
            if (surfaceTexture == null) {
                outputPlayerImpl.a((Surface) null);
                outputPlayerImpl.a(0, 0);
            } else {
                Surface surface = new Surface(surfaceTexture);
                outputPlayerImpl.a(surface);
                outputPlayerImpl.L = surface;
                outputPlayerImpl.a(textureView.getWidth(), textureView.getHeight());
            }
        }

        setVolume(0f);
        this.view = view;
        // Set last, so an exception earlier in this method leaves the flag false.
        isCreatePlayer = true;
    }

    private void catchHandle(int code, String message, Throwable e) {
        catchHandle(code, message, e, true);
    }

    private void catchHandle(int code, String message, Throwable e, boolean isReport) {
        // The listener hears about the error only when isReport is true and the state is not
        // COMPLETED, and that same case sets FAILED; the crash report and the log happen in every
        // case.
        if (listener != null && isReport && playState.getState() != PlayState.State.COMPLETED) {
            playState.onFailed();
            listener.onPlayError(
                    -6,
                    code,
                    message,
                    ""
            );
        }
        CrashUtil.getSingleton().reportSDKException(e);
        DeveloperLog.LogE("VideoPlayerManager " + message, e);
    }

    private z getFactory() {
        // The six extractors are created once per call and shared: the returned factory ignores
        // its argument and gives each source.b a supplier of the same array.
        com.dravivan.sdk.video.exo.extractor.mp4.r mp4Extractor = new com.dravivan.sdk.video.exo.extractor.mp4.r();
        com.dravivan.sdk.video.exo.extractor.mkv.f mkvExtractor = new com.dravivan.sdk.video.exo.extractor.mkv.f();
        com.dravivan.sdk.video.exo.extractor.ogg.e oggExtractor = new com.dravivan.sdk.video.exo.extractor.ogg.e();
        com.dravivan.sdk.video.exo.extractor.flv.b flvExtractor = new com.dravivan.sdk.video.exo.extractor.flv.b();
        com.dravivan.sdk.video.exo.extractor.avi.d aviExtractor = new com.dravivan.sdk.video.exo.extractor.avi.d();
        N tsExtractor = new N();

        final com.dravivan.sdk.video.exo.extractor.q[] extractors =
                new com.dravivan.sdk.video.exo.extractor.q[]{
                        mp4Extractor, mkvExtractor, oggExtractor,flvExtractor, aviExtractor, tsExtractor
                };
        return unused -> new com.dravivan.sdk.video.exo.source.b(() -> extractors);
    }


    /**
     * Public so the deferred Runnable in prepareVideo can call it; it works only once per
     * PRE_PREPARE, moves the state on, calls player.r(), and replays a pending resume.
     */
    public final void downloadedPrepare() {
        try {
            if (player == null) {
                return;
            }
            if (playState.getState() != PlayState.State.PRE_PREPARE) {
                return;
            }
            playState.onPrepare();
            player.r();
            DeveloperLog.LogD("VideoPlayerManager downloadedPrepare prepared");
            if (resume) {
                resumeVideo();
            }
        } catch (Throwable e) {
            catchHandle(1011, "Error downloadedPrepare", e);
        }
    }


    public final void updatePlayingProgress() {
        try {
            long position = getCurrentPosition();
            long duration = getDuration();
            // Integer math, so 4500 ms of 15000 ms gives 30; a zero duration throws
            // ArithmeticException, which is reported as 1014 and sets FAILED.
            int percentage = (int) (position * 100 / duration);
            if (percentage >= 100) {
                videoProgressHandler.removeMessages(MSG_UPDATE_PROGRESS);
            }
            int bufferedPercentage = getBufferedPercentage();

            if (playState.getState() == PlayState.State.READY || playState.getState() == PlayState.State.COMPLETED) {
                // The remaining download starts only after playback is READY or COMPLETED and the
                // whole duration is buffered, and only once per instance.
                if (bufferedPercentage == 100 && !isRemainDownload) {
                    DeveloperLog.LogW("VideoPlayerManager updatePlayingProgress download the remaining parts..");
                    isRemainDownload = true;
                    startDownload();
                }
            }
            if (lastPosition == position) {
                return;
            }
            // A position of 15020 against a duration of 15000 reports 15000, and since 15020
            // differs from the stored value, the next tick reports it again.
            lastPosition = (position > duration) ? duration : position;
            if (listener != null) {
                listener.onPlayProgress(duration, lastPosition, percentage);
            }
            DeveloperLog.LogD("VideoPlayerManager updatePlayingProgress" + "："
                    + lastPosition + "ms / " + duration + "ms, percentage=" + percentage
                    + ", bufferedPercentage=" + bufferedPercentage);
        } catch (Throwable e) {
            catchHandle(1014, "Error updatePlayingProgress", e);
        }
    }



    public final void resetPlayer() {
        // Checks the retry budget first, then a rendered frame or a released state; the counter
        // grows before the rebuild, so a failed rebuild still uses up a retry.
        if (resetRetryCount >= MAX_RETRY_COUNT) {
            return;
        }
        if (isRenderFirst || playState.getState() == PlayState.State.RELEASE) {
            return;
        }
        DeveloperLog.LogD("VideoPlayerManager resetPlayer retryCount=" + resetRetryCount);
        resetRetryCount++;
        // Release, state reset and flag clear must come before prepareVideo, because prepareVideo
        // requires NORMAL and createPlayer returns early while isCreatePlayer is true.
        releasePlayer();
        playState.reset();
        isCreatePlayer = false;
        prepareVideo(view);
        if (resume) {
            resumeVideo();
        }
    }

    /**
     * Log-only cache callbacks; inside this class hashCode() refers to the listener object itself,
     * not the enclosing player wrapper, and the same holds in the other inner listeners.
     */
    public class CacheListenerImpl implements com.dravivan.sdk.video.exo.upstream.cache.b {
        @Override
        public void onSpanAdded(com.dravivan.sdk.video.exo.upstream.cache.c cache, m span) {
            DeveloperLog.LogD("VideoPlayerManager onSpanAdded span: " + span.a +", hashCode:" + hashCode() +", playState=" + playState.getState());
        }

        @Override
        public void onSpanRemoved(com.dravivan.sdk.video.exo.upstream.cache.c cache, m span) {
            DeveloperLog.LogD("VideoPlayerManager onSpanRemoved span: " + span.a + ", hashCode:" + hashCode());
        }

        @Override
        public void onSpanTouched(com.dravivan.sdk.video.exo.upstream.cache.c cache, m oldSpan, m newSpan) {
            DeveloperLog.LogD("VideoPlayerManager onSpanTouched oldSpan: " + oldSpan +
                    ", newSpan=" + newSpan + ", hashCode:" + hashCode());
        }
    }

    public class CacheEventListenerImpl implements g {
        @Override
        public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
            DeveloperLog.LogD("VideoPlayerManager onCachedBytesRead onCachedBytesRead cacheSizeBytes=" + cacheSizeBytes  +
                    ", cachedBytesRead=" + cachedBytesRead +", hashCode=" + hashCode());
        }

        @Override
        public void onCachedProgress(long contentLength, long bytesCached, float percent) {
            DeveloperLog.LogD("VideoPlayerManager onCachedProgress contentLength=" + contentLength +
                    ", bytesCached=" + bytesCached +
                    ", percent=" + percent +
                    ", hashCode=" + hashCode());
            // Posted to the UI thread with source 2 and the fraction scaled by 100, so 0.25
            // arrives as 25.
            HandlerUtil.runOnUiThread(() -> {
                if (listener != null) {
                    // 百分比
                    listener.onCacheProgress(2, percent * 100f);
                }
            });
        }

        @Override
        public void onCacheIgnored(int reason) {
            DeveloperLog.LogD("VideoPlayerManager onCacheIgnored reason=" + reason + ", hashCode=" + hashCode());
        }
    }

    /**
     * 更新播放进度的Handler
     */
    protected final Handler videoProgressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A tick that finds mIsPlaying false neither updates nor re-posts, so the loop ends
            // until resumeVideo posts a new message.
            if (msg.what == MSG_UPDATE_PROGRESS && isPlaying()) {
                updatePlayingProgress();
                sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, MSG_UPDATE_PROGRESS_INTERVAL);
            }
        }
    };

    /**
     * Uses player.q() and getDuration: 9000 of 12000 gives 75, results are clamped to 0..100, a
     * zero duration gives 100, and a sentinel or any exception, including a null player, gives 0.
     */
    private int getBufferedPercentage() {
        try {
            long bufferedPosition = player.q();
            long durationMs = getDuration();
            if (bufferedPosition != -9223372036854775807L && durationMs != -9223372036854775807L) {
                return durationMs == 0 ? 100 : Math.max(0, Math.min((int) (bufferedPosition * 100 / durationMs), 100));
            } else {
                return 0;
            }
        } catch(Throwable e) {
            return 0;
        }
    }

    /**
     * Returns -1 without a player, the sentinel -9223372036854775807L for an empty timeline, and
     * otherwise the value converted by W.b.
     */
    private long getDuration() {
        if (player != null) {
            player.c.b();
            A playerImpl = player.b;
            playerImpl.v();
            playerImpl.v();
            long durationMs;
            if (playerImpl.Y.b.a()) {
                // 广告播放时取广告时长
                v0 playbackInfo = playerImpl.Y;
                s periodId = playbackInfo.b;
                playbackInfo.a.a(periodId.a, playerImpl.n);
                durationMs = W.b(playerImpl.n.a(periodId.b, periodId.c));
            } else {
                U0 timeline = playerImpl.l();
                durationMs = timeline.c() ? -9223372036854775807L
                        : W.b(timeline.a(playerImpl.o(), playerImpl.a, 0L).m);
            }
            return durationMs;
        }

        return -1;
    }

    /**
     * 获取当前播放位置
     */
    private long getCurrentPosition() {
        // Without a player, -1 is returned.
        if (player != null) {
            return player.m();
        }
        return -1;
    }

    private long getContentDuration() {
        // Reads only the current window's m field, without the branch on Y.b.a() that getDuration
        // takes first.
        if (player != null) {
            U0 timeline = player.l();
            return timeline.c() ? -9223372036854775807L
                    : W.b(timeline.a(player.o(), player.a, 0L).m);
        }

        return -1;
    }


    public class PlayerListenerImpl implements A0 {
        /**
         * Per-player flag that lets the buffer reset timer be armed only once for each player.
         */
        private boolean isFirstBuffer = true;

        @Override
        public void onTracksChanged(W0 trackGroups) {
            // Log-only: it returns at the first format whose l field maps to "video" under
            // util.z.b, after logging q and r as width and height, and reports nothing to the
            // listener.
            a0 it = trackGroups.a.listIterator(0);
            while (it.hasNext()) {
                V0 trackGroup = (V0) it.next();
                for (int i = 0; i < trackGroup.a; i++) {
                    M format = trackGroup.b.d[i];
                    DeveloperLog.LogW("VideoPlayerManager onTracksChanged " +
                            " mimeType: " + format.l +
                            ", mimeType2: " + format.k +
                            ", isVideo:" + "video".equals(com.dravivan.sdk.video.exo.util.z.b(format.l)) );
                    String mimeType = format.l;
                    if ("video".equals(com.dravivan.sdk.video.exo.util.z.b(mimeType))) {
                        // 这是视频轨道
                        int width = format.q;
                        int height = format.r;
                        DeveloperLog.LogW("VideoPlayerManager VideoSize " +  "Width: " + width + ", Height: " + height);
                        return;
                    }
                }
            }
        }

        @Override
        public void onPlayerError(u0 cause) {
            DeveloperLog.LogE("VideoPlayerManager Player error state: " + playState.getState() + ", state2:"
                    +  player.p()
                    + ", hashCode=" + hashCode(), cause);
            // Errors after completion or release are logged but not handled; the cast to t assumes
            // every delivered u0 is a t.
            if (playState.getState() == PlayState.State.COMPLETED
                    || playState.getState() == PlayState.State.RELEASE) {
                return;
            }
            handlePlayerError((t)cause);
        }

        @Override
        public void onRenderedFirstFrame() {
            // Cancels the pending render reset; because isRenderFirst is never cleared, onPrepared
            // fires once per wrapper even across rebuilds.
            HandlerUtil.remove(renderResetPlayer);
            if (!isRenderFirst) {
                listener.onPrepared();
            }
            isRenderFirst = true;
            DeveloperLog.LogE("VideoPlayerManager onRenderedFirstFrame state:" + playState.getState());
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // With no listener, playState does not advance and no reset timers are armed.
            if (listener == null) {
                return;
            }
            if (playState.getState() == PlayState.State.RELEASE || playState.getState() == PlayState.State.COMPLETED) {
                // 不处理
                return;
            }
            String stateStr = "UNKNOWN";
            switch (playbackState) {
                case 1:
                    stateStr = "IDLE";
                    break;
                case 2:
                    stateStr = "BUFFERING";
                    playState.onBuffering();
                    // Armed only on the first BUFFERING of this listener and only while retries
                    // remain.
                    if (isFirstBuffer && resetRetryCount < MAX_RETRY_COUNT) {
                        isFirstBuffer = false;
                        HandlerUtil.runOnUiThread(bufferResetPlayer, BUFFER_RESET_DELAY);
                    }
                    break;
                case 3:
                    stateStr="READY";
                    playState.onReady();
                    // READY cancels the buffer timer and, if no frame has been rendered yet, arms
                    // the shorter render timer.
                    HandlerUtil.remove(bufferResetPlayer);
                    if (!isRenderFirst && resetRetryCount <MAX_RETRY_COUNT) {
                        HandlerUtil.runOnUiThread(renderResetPlayer, RENDER_RESET_DELAY);
                    }
                    // Replays a pending resume, which calls player.a(true) and restarts the
                    // progress loop now that the state is READY.
                    if (resume) {
                        resumeVideo();
                    }
                    break;
                case 4:
                    stateStr  = "ENDED";
                    if (playState.getState() == PlayState.State.COMPLETED) {
                        // 不处理
                        return;
                    }
                    // The listener is notified before the state becomes COMPLETED, so a call back
                    // into resumeVideo from onCompletion still sees the earlier state.
                    listener.onCompletion();
                    playState.onCompleted();
                    break;
                default:
                    break;
            }
            DeveloperLog.LogD("VideoPlayerManager onPlaybackStateChanged state=" + stateStr +
                    ", hashCode=" + hashCode());
        }

        @Override
        @Deprecated
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) { }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            DeveloperLog.LogD("VideoPlayerManager onIsPlayingChanged isPlaying=" + isPlaying + ", hashCode=" + hashCode());
            // Feeds the progress handler's loop condition.
            mIsPlaying = isPlaying;
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) { }

        @Override
        @Deprecated
        public void onLoadingChanged(boolean isLoading) { }

        @Override
        public void onEvents(C0 player, z0 events) { }

        @Override
        public void onAvailableCommandsChanged(y0 availableCommands) { }

        @Override
        public void onMediaItemTransition(h0 mediaItem, int reason) { }

        @Override
        public void onPositionDiscontinuity(int reason) {
            DeveloperLog.LogD("VideoPlayerManager onPositionDiscontinuity reason=" + reason + ", hashCode=" + hashCode());
        }

        @Override
        public void onPlaybackParametersChanged(w0 playbackParameters) { }

        public void onRepeatModeChanged(int repeatMode) { }

        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }

        @Override
        public void onPlayerErrorChanged(u0 error) { }

        @Override
        public void onPositionDiscontinuity(
                B0 oldPosition, B0 newPosition, int reason) { }

        @Override
        public void onMediaMetadataChanged(j0 mediaMetadata) { }

        public void onPlaylistMetadataChanged(j0 mediaMetadata) { }

        @Override
        public void onMetadata(com.dravivan.sdk.video.exo.metadata.c metadata) {

        }

        public void onTrackSelectionParametersChanged(w parameters) { }

        @Override
        public void onTimelineChanged(
                U0 timeline, int reason) { }

        public void onSeekBackIncrementChanged(long seekBackIncrementMs) { }

        public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) { }

        public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) { }

        public void onAudioSessionIdChanged(int audioSessionId) { }

        public void onAudioAttributesChanged(com.dravivan.sdk.video.exo.audio.i audioAttributes) { }

        @Override
        public void onVolumeChanged(float volume) { }

        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) { }

        public void onDeviceInfoChanged(com.dravivan.sdk.video.exo.s deviceInfo) { }

        public void onDeviceVolumeChanged(int volume, boolean muted) { }

        @Override
        public void onSurfaceSizeChanged(int width, int height) { }

        @Override
        public void onVideoSizeChanged(y videoSize) {
            DeveloperLog.LogD("VideoPlayerManager onVideoSizeChanged width=" + videoSize.a +", height=" + videoSize.b + ", hashCode=" + hashCode());
            if (listener != null) {
                // Passes the a and b fields through as width and height.
                listener.onVideoSizeChanged(videoSize.a, videoSize.b);
            }
        }

        @Override
        @Deprecated
        public void onCues(List cues) { }

        @Override
        public void onCues(com.dravivan.sdk.video.exo.text.d cueGroup) {

        }
    }

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 处理接收到的广播
            DownloadService.Progress progress = (DownloadService.Progress) intent.getSerializableExtra("download_progress");
            if (progress != null) {
                final float percent = Math.max(0, progress.percentDownloaded);
                if (listener != null) {
                    HandlerUtil.runOnUiThread(() -> listener.onCacheProgress(1, percent));
                }
            }
        }
    };
    private boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * The reason is worked out before resetPlayer but used only in the log, and the logged count
     * is the value after any increment.
     */
    final Runnable bufferResetPlayer = new Runnable() {
        @Override
        public void run() {
            if (isRenderFirst) {
                return;
            }
            String reason = "Unknown error";
            PlayState.State state = playState.getState();
            if (state == PlayState.State.FAILED) {
                reason = "FAILED";
            } else if (state == PlayState.State.BUFFERING) {
                reason = "BUFFERING";
            } else if (state == PlayState.State.READY) {
                reason = "READY";
            }
            resetPlayer();
            DeveloperLog.LogD("VideoPlayerManager bufferResetPlayer reason=" + reason + ", retryCount=" + resetRetryCount);
        }
    };

    final Runnable renderResetPlayer = new Runnable() {
        @Override
        public void run() {
            // A frame that arrives before the delay ends turns this into a no-op even if the
            // removal missed it.
            if (isRenderFirst) {
                return;
            }
            resetPlayer();
        }
    };

    /**
     * Walks top-level boxes as 4-byte size plus 4-byte type: an 8-byte header of length 24
     * followed by "moov" at offset 24 returns true once 32 bytes are read, and "mdat" met first
     * returns false.
     */
    private boolean parseMoovAtom(byte[] data, int length) {
        int offset = 0;
        while (offset + 8 <= length) {
            String atomType = readAtomType(data, offset + 4);
            if ("moov".equals(atomType)) {
                return true;
            } else if ("mdat".equals(atomType)) {
                return false; // 数据原子出现在moov之前,如果先遇到mdat
            }
            int atomSize = readAtomSize(data, offset);
            // A size of 0 or less ends the walk, which also stops an endless loop on a zero size.
            if (atomSize <= 0) {
                break;
            }
            offset += atomSize;
            if (offset >= length) {
                break;
            }
        }
        return false;
    }

    private int readAtomSize(byte[] data, int offset) {
        // Big-endian read, so bytes 00 00 00 18 give 24; a value with the top bit set comes out
        // negative and ends the walk.
        return ((data[offset] & 0xFF) << 24) |
                ((data[offset + 1] & 0xFF) << 16) |
                ((data[offset + 2] & 0xFF) << 8) |
                (data[offset + 3] & 0xFF);
    }

    private String readAtomType(byte[] data, int offset) {
        // The four type bytes are decoded as US-ASCII so they compare directly with "moov" and
        // "mdat".
        return new String(data, offset, 4, StandardCharsets.US_ASCII);
    }

    /**
     * Returns true at the first non-encoder in REGULAR_CODECS that lists "video/avc", compared
     * without case; it does not check whether that codec is hardware-backed, and any exception
     * gives false.
     */
    public static boolean isHardwareDecoderAvailable() {
        try {
            MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo codecInfo : codecInfos) {
                if (!codecInfo.isEncoder()) {
                    String[] types = codecInfo.getSupportedTypes();
                    for (String type : types) {
                        if (type.equalsIgnoreCase("video/avc")) {
                            return true; // 找到视频解码器
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false; // 未找到视频解码器
    }

    /**
     * Final and set in the constructor; keys the tracker, the cache lookups and the media item.
     */
    private final String mVideoUrl;
}
