/*
 * Loads one native ad on the visible activity through AdLoader and waits on the listener's
 * references for the outcome. It then builds a view tree for the ad by hand and registers the
 * title, icon and button as its interaction views. The impression and click are checked by
 * counting the requests the server recorded on its tracker paths, and the ad is destroyed last.
 * The SDK must already be initialized against the server passed in, which CoreExample.run does
 * before calling run.
 */
package com.dravivan.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivan.sdk.ad.nativead.AdLoader;
import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.nativead.NativeAdOptions;
import com.dravivan.sdk.ad.nativead.SimpleNativeAdListener;
import com.dravivan.sdk.ad.nativead.view.MediaView;
import com.dravivan.sdk.ad.nativead.view.NativeAdView;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.testing.SdkTesting;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stub.adserver.StandInAdServer;

/**
 * {@code native <placement>}: loads a native ad, binds it to a small view tree of an activity
 * (title, body, icon, media, call-to-action button in a NativeAdView), taps the button, destroys
 * the ad, and prints each callback, the ad's fields and the trackers the stand-in server got.
 */
final class NativeExample {

    private NativeExample() {
    }

    static void run(StandInAdServer server, String placementId) {
        Activity activity = SdkTesting.visibleActivity();
        AtomicReference<NativeAd> loaded = new AtomicReference<>();
        AtomicReference<Error> failed = new AtomicReference<>();
        AtomicBoolean displayed = new AtomicBoolean();
        SimpleNativeAdListener listener = new SimpleNativeAdListener() {
            @Override
            public void onAdLoadSuccess(String placementId, NativeAd nativeAd) {
                System.out.println("onAdLoadSuccess: " + placementId);
                loaded.set(nativeAd);
            }

            @Override
            public void onAdLoadFailed(String placementId, Error error) {
                System.out.println("onAdLoadFailed: " + placementId + " " + error);
                failed.set(error);
            }

            @Override
            public void onAdDisplayed(String placementId) {
                System.out.println("onAdDisplayed: " + placementId);
                displayed.set(true);
            }

            @Override
            public void onAdDisplayFailed(String placementId, Error error) {
                System.out.println("onAdDisplayFailed: " + placementId + " " + error);
            }

            @Override
            public void onAdClicked(String placementId) {
                System.out.println("onAdClicked: " + placementId);
            }
        };
        // Title and icon are the required elements. The icon's getters below are read without a
        // null check, while the media content is checked for null.
        NativeAdOptions options = new NativeAdOptions.Builder().setLoadListener(listener)
                .setRequiredElements(Arrays.asList(NativeAdOptions.AdElement.TITLE, NativeAdOptions.AdElement.ICON))
                .build();
        new AdLoader.Builder(activity, placementId).setNativeAdOptions(options).build().loadAd();
        SdkTesting.waitFor(() -> loaded.get() != null || failed.get() != null, SdkTesting.TIMEOUT_MS);
        NativeAd ad = loaded.get();
        // A failed load, or a wait that ran out, leaves loaded empty, and the example ends without
        // building any views.
        if (ad == null) {
            return;
        }
        NativeAd.MediaContent media = ad.getMediaContent();
        System.out.println("headline: " + ad.getHeadline() + ", body: " + ad.getBody()
                + ", callToAction: " + ad.getCallToAction());
        System.out.println("icon: " + ad.getIcon().getUrl() + " " + ad.getIcon().getWidth() + "x" + ad.getIcon().getHeight());
        System.out.println("media: " + (media == null ? null : media.getMainImage().getUrl() + " aspect "
                + media.getAspectRatio() + ", video " + media.hasVideoContent()));

        NativeAdView adView = new NativeAdView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText(ad.getHeadline());
        TextView body = new TextView(activity);
        body.setText(ad.getBody());
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(ad.getIcon().getDrawable());
        MediaView mediaView = new MediaView(activity);
        Button cta = new Button(activity);
        cta.setText(ad.getCallToAction());
        column.addView(title);
        column.addView(body);
        // The icon is laid out at 64 by 64 and the media view at 320 by 180 pixels; the other
        // children take the default LinearLayout parameters.
        column.addView(icon, new LinearLayout.LayoutParams(64, 64));
        column.addView(mediaView, new LinearLayout.LayoutParams(320, 180));
        column.addView(cta);
        adView.addView(column);
        // The ad is set on the NativeAdView, and that view becomes the activity's content before
        // registration, so the registered views are already on screen when the impression wait
        // starts.
        adView.setNativeAd(ad);
        activity.setContentView(adView);

        // Only the title, icon and button are passed as interaction views and the body is left
        // out. The later performClick on the button is what produces the click tracker request.
        ad.registerViewForInteraction(adView, mediaView, Arrays.asList(title, icon, cta));
        // The impression needs the view on screen for a second of the main looper's clock.
        SdkTesting.waitWithClock(displayed::get, SdkTesting.TIMEOUT_MS);
        // Both tracker paths must show exactly one request; a second impression report would keep
        // the condition false until the timeout.
        SdkTesting.waitFor(() -> server.received("/track/nimp").size() == 1
                && server.received("/track/imp").size() == 1, SdkTesting.TIMEOUT_MS);
        System.out.println("impression trackers: " + paths(server, "/track/imp", "/track/nimp"));
        System.out.println("tap " + cta.getText());
        cta.performClick();
        SdkTesting.waitFor(() -> server.received("/track/click").size() == 1, SdkTesting.TIMEOUT_MS);
        // The activity the click started carries the landing link as its data string.
        System.out.println("click opened: " + shadowOf(activity).getNextStartedActivity().getDataString()
                + ", click trackers: " + paths(server, "/track/click"));
        ad.destroy();
        // Prints true when destroy has removed the button's click listener, because the check is
        // negated.
        System.out.println("destroyed; the button's click listener is gone: " + !cta.hasOnClickListeners());
    }

    /**
     * Joins each path with its request count. For example, paths(server, "/track/imp",
     * "/track/nimp") after one request of each gives "/track/imp x1, /track/nimp x1". The
     * separator is added only once out is non-empty.
     */
    private static String paths(StandInAdServer server, String... paths) {
        StringBuilder out = new StringBuilder();
        for (String path : paths) {
            out.append(out.length() > 0 ? ", " : "").append(path).append(" x").append(server.received(path).size());
        }
        return out.toString();
    }
}
