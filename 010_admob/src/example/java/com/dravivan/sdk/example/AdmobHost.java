/*
 * Acts as Google Mobile Ads toward AdmobAdapter. Each call into the adapter carries a dynamic
 * proxy of the callback interface that records the method name and arguments in calls. A load
 * callback keeps the ad from onSuccess in ad and returns another recording proxy for that ad's
 * events. One list therefore shows the init, load and show events in order. show puts the ad on a
 * screen activity, or lets its showAd start one, and the await methods poll calls while running
 * the main looper.
 */
package com.dravivan.sdk.example;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravivan.sdk.mediation.admob.AdmobAdapter;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.rewarded.RewardItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays Google Mobile Ads' part for the AdMob adapter, as AdMob calls an adapter: it builds the
 * mediation configurations and hands the adapter callbacks that record (and print) every call.
 */
public final class AdmobHost {

    public final AdmobAdapter adapter = new AdmobAdapter();
    /** Every callback call, in order: "onSuccess", "onFailure(AdError{...})", "onAdOpened", ... */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** What the adapter handed to onSuccess: the MediationBannerAd, ...Ad or UnifiedNativeAdMapper. */
    public volatile Object ad;
    /** The native ad's headline view once shown, one of the clickable asset views. */
    public TextView headline;
    private final boolean print;

    public AdmobHost(boolean print) {
        this.print = print;
    }

    /**
     * An empty configuration list; the result arrives only through the recording
     * InitializationCompleteCallback.
     */
    public void initialize() {
        adapter.initialize(RuntimeEnvironment.getApplication(),
                callback(InitializationCompleteCallback.class), new ArrayList<>());
    }

    /** Loads the format ("banner", "interstitial", "rewarded", "native") for the placement. */
    public void load(String format, String placementId, Bundle extras) {
        Application app = RuntimeEnvironment.getApplication();
        // The placement id goes in the server-parameters bundle under "parameter", not in extras,
        // which may be null.
        Bundle server = new Bundle();
        server.putString("parameter", placementId);
        switch (format) {
            case "banner" -> adapter.loadBannerAd(new MediationBannerAdConfiguration(app, server, extras),
                    loadCallback(MediationBannerAdCallback.class));
            case "interstitial" -> adapter.loadInterstitialAd(
                    new MediationInterstitialAdConfiguration(app, server, extras),
                    loadCallback(MediationInterstitialAdCallback.class));
            case "rewarded" -> adapter.loadRewardedAd(new MediationRewardedAdConfiguration(app, server, extras),
                    loadCallback(MediationRewardedAdCallback.class));
            case "native" -> adapter.loadNativeAd(new MediationNativeAdConfiguration(app, server, extras, null),
                    loadCallback(MediationNativeAdCallback.class));
            // Unlike AdmobExample, which runs any unknown format as native, this rejects it.
            default -> throw new IllegalArgumentException("format: " + format);
        }
    }

    /**
     * Shows the loaded ad as an app with AdMob does: a banner's view, or a native ad's headline and
     * media view handed to trackViews, go on the app's screen; an interstitial's or rewarded ad's
     * showAd starts an activity, which is then started as the system would. Returns the activity
     * that shows the ad.
     */
    public ActivityController<? extends Activity> show() {
        // Robolectric marks windows visible, as a device does, only when asked.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // The screen is built and resumed before any branch, so the full-screen formats have an
        // activity to pass to showAd.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        if (ad instanceof MediationBannerAd banner) {
            screen.get().setContentView(banner.getView());
            return screen;
        }
        if (ad instanceof UnifiedNativeAdMapper mapper) {
            FrameLayout container = new FrameLayout(screen.get());
            headline = new TextView(screen.get());
            headline.setText(mapper.getHeadline());
            // The media view goes in first and the headline after it. Only the headline is passed
            // to trackViews as a clickable asset, with no non-clickable ones.
            container.addView(mapper.getMediaView());
            container.addView(headline);
            screen.get().setContentView(container);
            // The container is already the screen's content when the mapper gets it.
            mapper.trackViews(container, Map.of("headline", headline), Map.of());
            return screen;
        }
        // Anything that is not an interstitial is taken for a rewarded ad.
        if (ad instanceof MediationInterstitialAd interstitial) {
            interstitial.showAd(screen.get());
        } else {
            ((MediationRewardedAd) ad).showAd(screen.get());
        }
        // Under Robolectric showAd only records the start intent; startNextActivity builds that
        // activity and resumes it.
        return AdPageTesting.startNextActivity();
    }

    /** Runs the main looper until a call starting with the prefix has come. */
    public void await(String prefix) {
        // The list is copy-on-write, so this stream can iterate while a callback appends from
        // another thread. The match is by prefix, and calls from earlier steps count too, which is
        // why callers clear calls first.
        SdkTesting.waitFor(() -> calls.stream().anyMatch(c -> c.startsWith(prefix)), SdkTesting.TIMEOUT_MS);
    }

    /** The same while the ad is on screen: the main looper's clock moves on. */
    public void awaitOnScreen(String prefix) {
        // Moves the looper's clock 100 ms per round, for impressions posted with a delay.
        SdkTesting.waitWithClock(() -> calls.stream().anyMatch(c -> c.startsWith(prefix)), SdkTesting.TIMEOUT_MS);
    }

    /** A load callback: onSuccess keeps the ad and answers with a recording callback of the type. */
    @SuppressWarnings("unchecked")
    <A, C> MediationAdLoadCallback<A, C> loadCallback(Class<C> adCallbackType) {
        // The raw class makes the unchecked cast to the generic callback type.
        return callback(MediationAdLoadCallback.class, adCallbackType);
    }

    <T> T callback(Class<T> type) {
        return callback(type, null);
    }

    /** A callback of the interface that records each call with its arguments. */
    private <T> T callback(Class<T> type, Class<?> adCallbackType) {
        // One proxy per callback interface, made with the host's class loader.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    String name = method.getName();
                    // equals, hashCode and toString are answered by identity and the interface's
                    // simple name, and are never recorded.
                    if (method.getDeclaringClass() == Object.class) {
                        return name.equals("equals") ? proxy == args[0]
                                : name.equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
                    }
                    // Only load callbacks carry adCallbackType. onSuccess's single argument is the
                    // ad, kept in the volatile field for the waiting thread. The proxy returned is
                    // the one the adapter later reports show events to.
                    if (adCallbackType != null && name.equals("onSuccess")) {
                        ad = args[0];
                        record("onSuccess(" + ad.getClass().getSimpleName() + ")");
                        return callback(adCallbackType);
                    }
                    // A no-argument call records its bare name, as in "onAdOpened". A RewardItem
                    // gives "(type=, amount=0)". Anything else uses Arrays.toString, as in
                    // "onAdFailedToShow[AdError{...}]".
                    record(name + (args == null ? "" : args[0] instanceof RewardItem r
                            ? "(type=" + r.getType() + ", amount=" + r.getAmount() + ")" : Arrays.toString(args)));
                    // null fits the void callback methods recorded here.
                    return null;
                }));
    }

    private void record(String call) {
        calls.add(call);
        // The example prints and the tests do not.
        if (print) {
            System.out.println("AdMob <- " + call);
        }
    }
}
