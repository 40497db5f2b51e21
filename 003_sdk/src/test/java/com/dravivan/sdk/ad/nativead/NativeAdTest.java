/*
 * Runs the native ad path end to end. Each test resets the SDK, starts a test ad server that
 * serves placement "1004" as a native creative, initialises with an app key, and takes a visible
 * activity. Loads go through AdLoader, and the Recorder listener reports the outcome back to the
 * test thread. The tests check the loaded assets, binding to the app's own views and to the SDK's
 * template view, the tracking requests the server records, how clicks are routed when views are
 * registered again, release on destroy, and the failure when a required element is missing.
 */
package com.dravivan.sdk.ad.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivan.sdk.ad.nativead.NativeAdOptions.AdElement;
import com.dravivan.sdk.ad.nativead.view.MediaView;
import com.dravivan.sdk.ad.utils.AdSize;
import com.dravivan.sdk.ad.utils.Cache;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.testing.AdPageTesting;
import com.dravivan.sdk.testing.SdkTesting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stub.adserver.StandInAdServer;
import stub.adserver.StandInAdServer.Creative;
import stub.adserver.StandInAdServer.Placement;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    /**
     * A fresh server per test, stopped in tearDown, so request lists such as "/track/imp" hold
     * only this test's traffic.
     */
    private StandInAdServer server;
    private Activity activity;

    /**
     * The fields are volatile because the SDK may call back on other threads while the test thread
     * polls them in waitFor; displayed and clicked are counts so a test can expect exactly one
     * event.
     */
    static class Recorder extends SimpleNativeAdListener {
        volatile NativeAd ad;
        volatile Error error;
        volatile int displayed;
        volatile int clicked;

        @Override
        public void onAdLoadSuccess(String placementId, NativeAd nativeAd) {
            ad = nativeAd;
        }

        @Override
        public void onAdLoadFailed(String placementId, Error e) {
            error = e;
        }

        @Override
        public void onAdDisplayed(String placementId) {
            displayed++;
        }

        @Override
        public void onAdClicked(String placementId) {
            clicked++;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The order matters: reset, then a server with the placement, then init against it; a null
        // from init is success, while the failing cases in InitImpTest get an error with a code.
        SdkTesting.reset();
        server = SdkTesting.startServer(new Placement("1004", 4, Creative.NATIVE));
        assertNull(SdkTesting.init("myKey"));
        activity = SdkTesting.visibleActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the recorder as the load listener on the given options, starts one load for "1004" and
     * returns once either an ad or an error has arrived; on a timeout both stay null and the
     * caller's dereference fails.
     */
    private Recorder load(NativeAdOptions.Builder options) {
        Recorder recorder = new Recorder();
        new AdLoader.Builder(activity, "1004").setNativeAdOptions(options.setLoadListener(recorder).build())
                .build().loadAd();
        // Waiting for either outcome lets the failure test return as soon as the error comes in.
        SdkTesting.waitFor(() -> recorder.ad != null || recorder.error != null, SdkTesting.TIMEOUT_MS);
        return recorder;
    }

    @Test
    public void loadsAnAdShowsItInTheAppsViewsAndReleasesIt() {
        Recorder recorder = load(new NativeAdOptions.Builder());
        NativeAd ad = recorder.ad;
        // These are the asset values the server returns for 1004: a 64 px wide icon and 320 by 180
        // media, so the aspect ratio is 320/180 ≈ 1.78, checked within 0.01.
        assertEquals("Stand-in 1004", ad.getHeadline());
        assertEquals("A stand-in ad", ad.getBody());
        assertEquals("Open", ad.getCallToAction());
        assertEquals(64, ad.getIcon().getWidth());
        assertEquals(320f / 180f, ad.getMediaContent().getAspectRatio(), 0.01f);

        LinearLayout root = new LinearLayout(activity);
        MediaView media = new MediaView(activity);
        Button cta = new Button(activity);
        // The root becomes the activity's content, so the registered views are attached and on
        // screen for the impression awaited below.
        root.addView(media, new LinearLayout.LayoutParams(320, 180));
        root.addView(cta);
        activity.setContentView(root);
        // Registers the root as the ad's view, passes the media view and makes the button
        // clickable; the next assertion shows that the media view now holds the ad's own
        // MediaContent.
        ad.registerViewForInteraction(root, media, List.of(cta));
        assertSame(ad.getMediaContent(), media.getMediaContent());
        // The impression needs a second on screen: the main looper's clock moves on.
        SdkTesting.waitWithClock(() -> recorder.displayed == 1, SdkTesting.TIMEOUT_MS);
        // The native impression "/track/nimp" and the general "/track/imp" are each expected
        // exactly once.
        SdkTesting.waitFor(() -> server.received("/track/nimp").size() == 1
                && server.received("/track/imp").size() == 1, SdkTesting.TIMEOUT_MS);

        cta.performClick();
        SdkTesting.waitFor(() -> recorder.clicked == 1, SdkTesting.TIMEOUT_MS);
        // The click opens the landing page: the next started activity carries the server's
        // /landing URL.
        assertEquals(server.url() + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());

        // destroy takes the click listeners off both views, so the app's views no longer lead to a
        // released ad.
        ad.destroy();
        assertFalse(cta.hasOnClickListeners());
        assertFalse(media.hasOnClickListeners());
    }

    @Test
    public void clicksRouteFromTheViewsRegisteredLast() {
        // With a 320 by 250 AdSize requested, the ad offers a template view, which the test
        // attaches to its own container.
        Recorder recorder = load(new NativeAdOptions.Builder().setAdSize(new AdSize(320, 250)));
        View template = recorder.ad.getTemplateView();
        FrameLayout container = new FrameLayout(activity);
        container.addView(template);
        activity.setContentView(container);
        // Runs the work the attach posted to the main looper before the test looks for the
        // template's views.
        shadowOf(Looper.getMainLooper()).idle();

        // The template registers its own views once attached.
        TextView templateCta = AdPageTesting.find(template, TextView.class, "Open");
        assertTrue(templateCta.performClick());
        SdkTesting.waitFor(() -> recorder.clicked == 1 && server.received("/track/click").size() == 1,
                SdkTesting.TIMEOUT_MS);
        assertEquals(server.url() + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());

        Button own = new Button(activity);
        container.addView(own);
        // Registering again, with the container, no media view and the app's own button, moves the
        // routing: afterwards the template's button has no click listener (performClick false) and
        // the new button has one.
        recorder.ad.registerViewForInteraction(container, null, List.of(own));
        assertFalse(templateCta.performClick());
        assertTrue(own.performClick());
        SdkTesting.waitFor(() -> recorder.clicked == 2, SdkTesting.TIMEOUT_MS);

        // destroy also takes the template out of its parent and the listener off the app's button.
        recorder.ad.destroy();
        assertFalse(own.performClick());
        assertNull(template.getParent());
    }

    @Test
    public void aRequiredElementTheAdLacksFailsTheLoad() throws Exception {
        // A main image that does not decode (here a broken file in the download cache) is left
        // out. Robolectric decodes any bytes unless told to fail as a device does.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The broken bytes go to the path Cache gives for the main image URL, where the load reads
        // the image from.
        File image = Cache.getCacheFile(RuntimeEnvironment.getApplication(), server.url() + "/media/1004-image.png", null);
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), "not an image".getBytes());

        // With MEDIA required, the undecodable image fails the load with code 225 and a message
        // that names MEDIA.
        Error error = load(new NativeAdOptions.Builder().setRequiredElements(List.of(AdElement.TITLE, AdElement.MEDIA))).error;
        assertEquals(225, error.getCode());
        assertTrue(error.getMessage(), error.getMessage().contains("MEDIA"));

        // Native loads of a placement are at least a second apart (417).
        Thread.sleep(1000);
        // The same broken image, but with MEDIA not required: the load succeeds and the main image
        // has no drawable.
        NativeAd ad = load(new NativeAdOptions.Builder()
                .setRequiredElements(List.of(AdElement.TITLE, AdElement.ICON, AdElement.CALL_TO_ACTION))).ad;
        assertNull(ad.getMediaContent().getMainImage().getDrawable());
    }
}
