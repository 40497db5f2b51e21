/*
 * Plays MAX's part towards DravivanMediationAdapter for one ad format. run initializes, gives the
 * ad a fresh call record, dispatches by format, and ends with onDestroy. Each format method works
 * the same way. It loads through the adapter, passing the MaxHost.Calls proxy as listener, and
 * waits for a loaded or a failed call. On success it puts the ad on screen and plays the page's
 * and the user's parts: an impression message through the bridge, then a tap on the link. It then
 * waits for the displayed and clicked calls. The public format methods all use the field ad, so it
 * must be set before any of them is called directly.
 */
package com.dravivan.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.dravivan.sdk.DravivanMediationAdapter;
import com.dravivan.sdk.R;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

/**
 * MAX's order of calls on the adapter for one format: initialize, the versions, load, show (or
 * put the view on screen), then onDestroy. Each listener's calls are kept for the caller.
 */
public final class MaxAds {

    private final DravivanMediationAdapter adapter;
    private final Activity activity;
    private final MaxHost.Params params;
    private final boolean print;
    /**
     * Records the completion listener's calls. It is made in the constructor, so initialize can
     * run before any format has been chosen.
     */
    public final MaxHost.Calls init;
    /**
     * Public and reassignable. run sets a fresh record before each format, and callers that skip
     * run must set it themselves, otherwise the first ad.adView() or ad.interstitial() call
     * dereferences null.
     */
    public MaxHost.Calls ad;
    /**
     * Appended to the "dravivan.server.url" system property to form the link that a tap on the
     * page follows.
     */
    private static final String LANDING = "/landing";

    public MaxAds(DravivanMediationAdapter adapter, Activity activity, MaxHost.Params params, boolean print) {
        this.adapter = adapter;
        this.activity = activity;
        this.params = params;
        this.print = print;
        this.init = new MaxHost.Calls(print);
    }

    /** The stand-in server's placement for a format: its ad type and creative. */
    public static Placement placement(String id, String format) {
        // Only interstitial, rewarded and native have their own cases. Banner, leader, mrec,
        // native-banner and any unknown format all fall to the default placement, so
        // "native-banner" loads from an HTML placement of type 1.
        return switch (format) {
            case "interstitial" -> new Placement(id, 2, Creative.HTML);
            case "rewarded" -> new Placement(id, 3, Creative.VIDEO);
            case "native" -> new Placement(id, 4, Creative.NATIVE);
            default -> new Placement(id, 1, Creative.HTML);
        };
    }

    public void run(String format) {
        initialize();
        // A separate record from init, so the ad's call list starts empty and holds only the ad's
        // calls.
        ad = new MaxHost.Calls(print);
        switch (format) {
            case "banner" -> adView(MaxAdFormat.BANNER);
            case "leader" -> adView(MaxAdFormat.LEADER);
            case "mrec" -> adView(MaxAdFormat.MREC);
            case "interstitial" -> interstitial();
            case "rewarded" -> rewarded();
            case "native" -> nativeAd(null);
            case "native-banner" -> nativeAd("Banner");
            // An unknown format loads nothing, but run still goes on to onDestroy below.
            default -> print("unknown format " + format);
        }
        print("MAX -> adapter: onDestroy");
        adapter.onDestroy();
    }

    /** MAX's initialize, waiting for the completion, then the versions MAX reads. */
    public void initialize() {
        print("MAX -> adapter: initialize, app_id " + params.getServerParameters().getString("app_id"));
        adapter.initialize(params, activity, init.completion());
        // Waits only until onCompletion arrives, whatever its status, so the versions are read
        // after a failed initialization too.
        SdkTesting.waitFor(() -> init.has("onCompletion"), SdkTesting.TIMEOUT_MS);
        print("MAX -> adapter: getSdkVersion = " + adapter.getSdkVersion() + ", getAdapterVersion = " + adapter.getAdapterVersion());
    }

    /**
     * MAX's banner/leader/MREC: loadAdViewAd, then the loaded view goes into MAX's container on
     * screen, where the SDK shows it.
     */
    public void adView(MaxAdFormat format) {
        print("MAX -> adapter: loadAdViewAd " + format.getLabel() + " " + params.getThirdPartyAdPlacementId());
        adapter.loadAdViewAd(params, format, activity, ad.adView());
        // Ends on either outcome, so a failed load does not wait the whole timeout; after a
        // failure nothing is shown.
        SdkTesting.waitFor(() -> ad.has("onAdViewAdLoaded") || ad.has("onAdViewAdLoadFailed"), SdkTesting.TIMEOUT_MS);
        if (ad.has("onAdViewAdLoaded")) {
            // The first argument of onAdViewAdLoaded is the view MAX is to show; the tests find it
            // to be a BannerAd.
            View view = (View) ad.first("onAdViewAdLoaded")[0];
            activity.addContentView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The impression message comes first; the displayed call is expected only after it.
            pageSays(view, "{\"method\":\"image_imp\"}");
            SdkTesting.waitWithClock(() -> ad.has("onAdViewAdDisplayed"), SdkTesting.TIMEOUT_MS);
            tapPage(view);
            SdkTesting.waitWithClock(() -> ad.has("onAdViewAdClicked"), SdkTesting.TIMEOUT_MS);
        }
    }

    /**
     * MAX's interstitial: loadInterstitialAd, then showInterstitialAd; the SDK's ad page comes on
     * screen, shows the ad, the user taps it and later closes it with the close button.
     */
    public void interstitial() {
        print("MAX -> adapter: loadInterstitialAd " + params.getThirdPartyAdPlacementId());
        adapter.loadInterstitialAd(params, activity, ad.interstitial());
        SdkTesting.waitFor(() -> ad.has("onInterstitialAdLoaded") || ad.has("onInterstitialAdLoadFailed"), SdkTesting.TIMEOUT_MS);
        // Without a loaded ad there is nothing to show; run still calls onDestroy afterwards.
        if (!ad.has("onInterstitialAdLoaded")) {
            return;
        }
        print("MAX -> adapter: showInterstitialAd");
        adapter.showInterstitialAd(params, activity, ad.interstitial());
        ActivityController<? extends Activity> page = startedPage();
        // No activity was started by the show, so there is no page to interact with.
        if (page == null) {
            return;
        }
        // The decor view is the root searched for the page's WebView and the bridge inside it.
        View root = page.get().getWindow().getDecorView();
        pageSays(root, "{\"method\":\"image_imp\"}");
        SdkTesting.waitWithClock(() -> ad.has("onInterstitialAdDisplayed"), SdkTesting.TIMEOUT_MS);
        tapPage(root);
        SdkTesting.waitWithClock(() -> ad.has("onInterstitialAdClicked"), SdkTesting.TIMEOUT_MS);
        // Looked up before the wait so the lambda can poll its visibility until the close button
        // appears.
        View close = root.findViewById(R.id.iv_ad_close);
        SdkTesting.waitWithClock(() -> close.getVisibility() == View.VISIBLE, SdkTesting.TIMEOUT_MS);
        print("user taps close");
        // The click goes to layout_ad_close, the container, while visibility is read from the icon
        // iv_ad_close.
        root.findViewById(R.id.layout_ad_close).performClick();
        // Takes the page activity through pause, stop and destroy as the device would once it
        // closes; the hidden call is awaited only after that.
        page.pause().stop().destroy();
        SdkTesting.waitWithClock(() -> ad.has("onInterstitialAdHidden"), SdkTesting.TIMEOUT_MS);
    }

    /**
     * MAX's rewarded ad: loadRewardedAd, then showRewardedAd; the SDK's video page comes on
     * screen, the video plays to its end, the page grants the reward, the user taps the end card
     * and closes the page. The device's part (media, page) is RewardedExample's, the core's.
     */
    public void rewarded() {
        print("MAX -> adapter: loadRewardedAd " + params.getThirdPartyAdPlacementId());
        adapter.loadRewardedAd(params, activity, ad.rewarded());
        SdkTesting.waitFor(() -> ad.has("onRewardedAdLoaded") || ad.has("onRewardedAdLoadFailed"), SdkTesting.TIMEOUT_MS);
        if (!ad.has("onRewardedAdLoaded")) {
            return;
        }
        print("MAX -> adapter: showRewardedAd");
        adapter.showRewardedAd(params, activity, ad.rewarded());
        RewardedExample.watch(RewardedExample.startPage(), System.getProperty("dravivan.server.url") + LANDING, true,
                (step, data) -> {
                    if (step.equals("tap")) {
                        print("user taps the end card");
                    } else if (!step.equals("load")) {
                        print("page -> sdk: " + step + (data == null ? "" : " " + data));
                    }
                });
        // The hidden call marks the end of the show once the page has been closed.
        SdkTesting.waitWithClock(() -> ad.has("onRewardedAdHidden"), SdkTesting.TIMEOUT_MS);
    }

    /** The activity the SDK started for a show, as the device brings it on screen; null if none. */
    private ActivityController<? extends Activity> startedPage() {
        // Called with a condition that already holds and no time allowed, so it returns at its
        // first check, before the started activity is read.
        SdkTesting.waitFor(() -> true, 0);
        // Robolectric hands out each started activity's intent once, so this reads the one the
        // show just started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // Builds the activity from the SDK's own intent, so the page gets the extras the SDK put
        // in it.
        ActivityController<? extends Activity> page = AdPageTesting.build(intent);
        print("started " + page.get().getClass().getSimpleName());
        // setup drives the activity through create, start and resume until it is visible.
        return page.setup();
    }

    /**
     * MAX's native ad: loadNativeAd with the ad unit's template ("Banner" for the banner
     * template) in the custom parameters; MAX then binds the loaded ad to its ad view.
     */
    public void nativeAd(String template) {
        if (template != null) {
            // Written into the shared custom bundle, so the template stays set for later loads
            // that use the same params. A null template leaves "adType" absent.
            params.custom.putString("adType", template);
        }
        print("MAX -> adapter: loadNativeAd " + params.getThirdPartyAdPlacementId() + ", template " + template);
        adapter.loadNativeAd(params, activity, ad.nativeAd());
        SdkTesting.waitFor(() -> ad.has("onNativeAdLoaded") || ad.has("onNativeAdLoadFailed"), SdkTesting.TIMEOUT_MS);
        if (ad.has("onNativeAdLoaded")) {
            // The first argument of onNativeAdLoaded is the MaxNativeAd that MAX binds.
            MaxNativeAd loaded = (MaxNativeAd) ad.first("onNativeAdLoaded")[0];
            MaxNativeAdView view = nativeAdView();
            view.renderCustomNativeAdView(loaded);
            print("MAX -> ad: prepareViewForInteraction, then the ad view goes on screen");
            // prepareViewForInteraction runs after rendering and before the view is attached.
            loaded.prepareViewForInteraction(view);
            activity.addContentView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only an ad whose view holds a WebView, such as the banner template's BannerAd media
            // view, has a page to send the impression message; a plain native ad gets none.
            if (AdPageTesting.find(view, WebView.class) != null) {
                pageSays(view, "{\"method\":\"image_imp\"}");
            }
            SdkTesting.waitWithClock(() -> ad.has("onNativeAdDisplayed"), SdkTesting.TIMEOUT_MS);
            if (AdPageTesting.find(view, WebView.class) != null) {
                // A web page is tapped like the other formats. Otherwise the click goes to the
                // bound call-to-action button.
                tapPage(view);
            } else {
                print("user taps the call to action");
                view.getCallToActionButton().performClick();
            }
            SdkTesting.waitWithClock(() -> ad.has("onNativeAdClicked"), SdkTesting.TIMEOUT_MS);
        }
    }

    /** The app's own layout for MAX's native ads (a manual template), as MAX binds it. */
    private MaxNativeAdView nativeAdView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Filled in the same order as views: icon, title, body, media container, call to action.
        // The binder below reads the ids by that index, so both arrays must keep that order.
        int[] ids = new int[5];
        View[] views = {new ImageView(activity), new TextView(activity), new TextView(activity),
                new FrameLayout(activity), new Button(activity)};
        for (int i = 0; i < views.length; i++) {
            // Generated ids are unique within the process, so the binder's lookups cannot hit
            // another view in the layout.
            ids[i] = View.generateViewId();
            views[i].setId(ids[i]);
            layout.addView(views[i]);
        }
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(layout).setIconImageViewId(ids[0])
                .setTitleTextViewId(ids[1]).setBodyTextViewId(ids[2]).setMediaContentViewGroupId(ids[3])
                .setCallToActionButtonId(ids[4]).build();
        return new MaxNativeAdView(binder, activity);
    }

    /**
     * Robolectric's WebView runs no script: a message of the creative's page reaches the SDK
     * through the bridge the SDK put into the page's WebView ("sdk"), as the page would send it.
     */
    public void pageSays(View root, String message) {
        print("page -> sdk: " + message);
        // Robolectric's WebView runs no script, so the message is posted straight to the bridge
        // object named "sdk" found under root.
        AdPageTesting.bridge(root, "sdk").postMessage(message);
    }

    /**
     * The user taps the ad's page and the page follows its link (the landing page): the touch
     * reaches the WebView, the navigation its WebViewClient, as on a device.
     */
    public void tapPage(View root) {
        print("user taps the page, which opens " + LANDING);
        // Uses the first WebView found under root and the full landing URL, so the SDK's
        // WebViewClient sees the navigation a real tap would make.
        AdPageTesting.tapLink(AdPageTesting.find(root, WebView.class), System.getProperty("dravivan.server.url") + LANDING);
    }

    private void print(String line) {
        if (print) {
            System.out.println(line);
        }
    }
}
