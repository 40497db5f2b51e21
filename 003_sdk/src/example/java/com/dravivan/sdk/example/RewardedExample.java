/*
 * Runs a rewarded video through load, show and close, with the SDK's page driven step by step from
 * outside. run() starts its own server with one more placement than CoreExample's, registers
 * playable media for CoreExample's placements only, and polls a state string that the listener
 * sets. The public page helpers each idle the main looper after acting, so queued handlers run
 * before the next step. The media provider matches sources against the running server's URLs, so
 * it must be set after that server starts.
 */
package com.dravivan.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.webview.JsBridge;
import com.dravivan.sdk.ad.video.RewardedVideoAd;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.core.AdView;
import com.dravivan.sdk.core.imp.video.VideoAdActivity2;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;
import com.dravivan.sdk.videocache.HttpProxyCacheServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

/**
 * {@code rewarded <placement>}: loads and shows a rewarded video and prints each callback. The
 * example plays the device: Robolectric's MediaPlayer plays the media of CoreExample's placements
 * (3 s long); 1013, a video placement only this example serves, has media the device cannot play.
 * Robolectric's WebView runs no script and calls no page-finished callback: the example makes
 * those calls, and delivers the page's messages (window load, page_ready, the reward after the
 * video, a click and close) through JsBridge, as the page would.
 */
public final class RewardedExample {

    public static final long VIDEO_MS = 3000;

    private RewardedExample() {
    }

    static void run(String placementId) throws Exception {
        // Robolectric marks windows visible, as a device does, only when asked.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // CoreExample.PLACEMENTS is copied into a mutable list so that 1013 can be added without
        // changing the shared array; playMedia below still gets only the original array.
        List<Placement> served = new ArrayList<>(List.of(CoreExample.PLACEMENTS));
        served.add(new Placement("1013", 3, Creative.VIDEO));
        StandInAdServer server = CoreExample.init("myKey", served.toArray(new Placement[0]));
        playMedia(server, CoreExample.PLACEMENTS);

        // Empty until a callback arrives. "loaded" or "failed" ends the load wait, only "loaded"
        // leads to showAd, and "closed" ends the show wait.
        AtomicReference<String> state = new AtomicReference<>("");
        RewardedVideoAd.setAdListener(placementId, new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdLoadSuccess(String id) {
                print("onRewardedVideoAdLoadSuccess " + id);
                state.set("loaded");
            }

            @Override
            public void onRewardedVideoAdLoadFailed(String id, Error error) {
                print("onRewardedVideoAdLoadFailed " + id + " " + error.getCode() + " " + error.getMessage());
                state.set("failed");
            }

            @Override
            public void onRewardedVideoAdShowed(String id) {
                print("onRewardedVideoAdShowed " + id);
            }

            @Override
            public void onRewardedVideoAdShowFailed(String id, Error error) {
                print("onRewardedVideoAdShowFailed " + id + " " + error.getCode() + " " + error.getMessage());
            }

            @Override
            public void onRewardedVideoAdStarted(String id) {
                print("onRewardedVideoAdStarted " + id);
            }

            @Override
            public void onRewardedVideoAdCompleted(String id) {
                print("onRewardedVideoAdCompleted " + id);
            }

            @Override
            public void onRewardedVideoAdRewarded(String id) {
                print("onRewardedVideoAdRewarded " + id);
            }

            @Override
            public void onRewardedVideoAdClicked(String id) {
                print("onRewardedVideoAdClicked " + id);
            }

            @Override
            public void onRewardedVideoAdClosed(String id) {
                print("onRewardedVideoAdClosed " + id);
                state.set("closed");
            }
        });
        RewardedVideoAd.loadAd(placementId);
        SdkTesting.waitFor(() -> !state.get().isEmpty(), SdkTesting.TIMEOUT_MS);
        if (state.get().equals("loaded")) {
            RewardedVideoAd.showAd(placementId);
            // The page that showAd started is built and driven with the server's landing link; the
            // two-argument watch passes rewarded as true, so the reward message is sent.
            watch(startPage(), server.url() + "/landing");
            SdkTesting.waitFor(() -> state.get().equals("closed"), SdkTesting.TIMEOUT_MS);
        }
        server.stop();
    }

    /**
     * The shown video page (a rewarded video's, or a video interstitial's or splash's) and the
     * user: the page loads and places the player, the video plays to its end, the page grants
     * the reward (when {@code rewarded}), the user taps the end card, whose link the page opens,
     * and the page closes; a page that finished itself is taken through the rest of its life.
     * {@code before} hears each step before it is taken: "load", "tap", or the page's message
     * (method and data).
     */
    public static void watch(ActivityController<? extends Activity> page, String link, boolean rewarded,
                             BiConsumer<String, String> before) {
        // The page's view is the first child of its content frame and must be an AdView; its web
        // view and bridge drive every later step.
        AdView view = (AdView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        before.accept("load", null);
        JsBridge bridge = pageLoaded(view);
        post(bridge, "page_ready", null, before);
        // Idles 3500 ms in 250 ms steps, which is half a second past the 3000 ms video, so
        // playback has run to its end before the reward message.
        idle(VIDEO_MS + 500);
        if (rewarded) {
            post(bridge, "ad_rewarded", null, before);
        }
        before.accept("tap", null);
        AdPageTesting.tap(view.getWebview());
        post(bridge, "click", "{\"position\":\"end_fullscreen\",\"url\":\"" + link + "\"}", before);
        post(bridge, "close", "{\"position\":\"close_btn\"}", before);
        // Only a page that finished itself after the close message is paused, stopped and
        // destroyed; a page still running is left to the caller.
        if (page.get().isFinishing()) {
            page.pause().stop().destroy();
        }
    }

    /**
     * {@link #watch(ActivityController, String, boolean, BiConsumer)} for a rewarded video, whose
     * steps no one hears.
     */
    public static void watch(ActivityController<? extends Activity> page, String link) {
        watch(page, link, true, (step, data) -> { });
    }

    private static void post(JsBridge bridge, String method, String data, BiConsumer<String, String> before) {
        before.accept(method, data);
        post(bridge, method, data);
    }

    /**
     * The device decodes the media the server serves for these placements (from the URL, or from
     * the SDK's video cache once the file is there): a 3 s video. Others it cannot open.
     */
    public static void playMedia(StandInAdServer server, Placement... placements) {
        HttpProxyCacheServer cache = HttpProxyCacheServer.getInstance(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (Placement p : placements) {
                // Each placement's media URL is the server URL plus "/media/", the id and ".mp4".
                // A source equal to that URL, or to the cache's proxy URL for it, gets a 3000 ms
                // duration, and any other source gets null.
                String url = server.url() + "/media/" + p.id() + ".mp4";
                if (source.equals(DataSource.toDataSource(url))
                        || source.equals(DataSource.toDataSource(cache.getProxyUrl(url)))) {
                    return new MediaInfo((int) VIDEO_MS, 0);
                }
            }
            return null;
        });
    }

    /**
     * Builds the page that show() started, as the device would, and brings it on screen.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<VideoAdActivity2> startPage() {
        // Casts whatever activity started next to VideoAdActivity2 without a check; run() calls it
        // right after showAd.
        return (ActivityController<VideoAdActivity2>) AdPageTesting.startNextActivity();
    }

    /**
     * The WebView finishes loading the view's page and the page's window load event fires; returns
     * the page's bridge.
     */
    public static JsBridge pageLoaded(AdView view) {
        // The order matters: the web view's page load is played first, then the bridge's load
        // callback, and then the main looper runs their queued work before the bridge is returned.
        AdPageTesting.pageLoaded(view.getWebview());
        view.getJsBridge().callOnLoad();
        shadowOf(Looper.getMainLooper()).idle();
        return view.getJsBridge();
    }

    /**
     * The page's message, as its script posts it.
     */
    public static void post(JsBridge bridge, String method, String data) {
        // Builds the message JSON. post(bridge, "close", "{\"position\":\"close_btn\"}") sends
        // {"method":"close","data":{"position":"close_btn"}}, and null data leaves the data key
        // out, as in {"method":"page_ready"}. The looper then idles so the handlers run before the
        // next step.
        bridge.postMessage("{\"method\":\"" + method + "\"" + (data == null ? "" : ",\"data\":" + data) + "}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper's clock run, in steps, as time passes on the device.
     */
    public static void idle(long ms) {
        // Advances in 250 ms slices and rounds up: idle(3500) runs 14 slices, idle(100) still runs
        // one full 250 ms slice, and idle(0) runs none.
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
