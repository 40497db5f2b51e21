/*
 * Shows a non-video ad page full screen for a bid-controlled number of seconds, then closes it.
 * initViewAndLoad runs the steps in a fixed order: read the seconds, set up the corner skip box,
 * load the page, then start the countdown. The countdown ticks, the skip tap and the page's own
 * "close" message all end in closeSplash, which the isClosing flag lets run only once. The
 * countdown is paused and resumed with the activity lifecycle and stopped in onDestroy.
 */
package com.dravivan.sdk.core.imp.splash;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;
import com.dravivan.sdk.R;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.core.AdActivity;
import com.dravivan.sdk.om.OmFriendlyViewBean;
import com.dravivan.sdk.utils.IdentifierGetter;
import com.dravivan.sdk.utils.countdown.Countdown;
import com.dravivan.sdk.utils.countdown.CountdownListener;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import org.json.JSONObject;

/**
 * Full-screen splash for ads that are not video. The page is shown for a fixed number of seconds,
 * counted down in the corner box; tapping the box skips the rest, and the page closes by itself
 * when the countdown ends. The back key is ignored, so the app gets control back through the skip
 * box or the end of the countdown.
 */
public class SplashAdActivity extends AdActivity {

    /**
     * Used when the bid gives no countdown of its own.
     */
    private static final int DEFAULT_SPLASH_SECONDS = 5;

    private View layoutSkip;
    private ImageView skipIcon;
    private TextView skipCountdownText;
    private Countdown splashCountdown;
    /**
     * Replaced by initSplashSeconds before the skip box text and the countdown read it.
     */
    private int splashSeconds = DEFAULT_SPLASH_SECONDS;
    /**
     * Set once by closeSplash, so the skip tap, the countdown end and a page "close" message
     * together report and finish only once.
     */
    private boolean isClosing = false;

    @Override
    protected int layoutId() {
        // The interstitial layout carries the corner box used here as the skip button.
        return IdentifierGetter.getLayoutId(
                this,
                "zmaticoo_activity_interstitial_banner",
                R.layout.zmaticoo_activity_interstitial_banner);
    }

    @Override
    protected void initViewAndLoad(String impUrl) {
        try {
            super.initViewAndLoad(impUrl);
            // Must come before initSkipView and startCountdown, which both read splashSeconds.
            initSplashSeconds();
            initSkipView();
            loadAdUrl(impUrl);
            callbackTempShowLayout();
            // Started last, after the page load is requested and the layout callback has run.
            startCountdown();
        } catch (Exception e) {
            DeveloperLog.LogE(e.getMessage());
            // Any failure in the steps above reaches the app as show failure 307 instead of
            // crashing the activity.
            callbackAdShowFailedOnUIThread(ErrorBuilder.build(307, e.getMessage()));
            CrashUtil.getSingleton().reportSDKException(e);
        }
    }

    /**
     * The bid's countdown in seconds when positive, otherwise the default of 5.
     */
    private void initSplashSeconds() {
        // A missing bid or a countdown of zero or less keeps the default; for example, a bid
        // countdown of 3 gives 3 seconds.
        if (mAdBean != null && mAdBean.getBidBean() != null && mAdBean.getBidBean().getCountdown() > 0) {
            splashSeconds = mAdBean.getBidBean().getCountdown();
        }
        DeveloperLog.LogD("SplashAdActivity, splashSeconds = " + splashSeconds);
    }

    private void initSkipView() {
        layoutSkip = findViewById(IdentifierGetter.getId(this, "layout_ad_close", R.id.layout_ad_close));
        skipIcon = findViewById(IdentifierGetter.getId(this, "iv_ad_close", R.id.iv_ad_close));
        skipCountdownText = findViewById(IdentifierGetter.getId(this, "tv_ad_close_countdown", R.id.tv_ad_close_countdown));
        // The box shows the seconds left; the icon is not used by the splash.
        skipIcon.setVisibility(View.GONE);
        skipCountdownText.setVisibility(View.VISIBLE);
        skipCountdownText.setText(String.valueOf(splashSeconds));
        layoutSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSplash("skip_btn");
            }
        });
        if (mAdsManager != null) {
            // Registers the skip box with the OM session as a close-ad obstruction, so measurement
            // does not count it as covering the ad.
            mAdsManager.addOmidFriendlyObstructionView(
                    new OmFriendlyViewBean(layoutSkip, FriendlyObstructionPurpose.CLOSE_AD));
        }
    }

    private void startCountdown() {
        splashCountdown = new Countdown();
        splashCountdown.setListener(new CountdownListener() {
            @Override
            public void onCountdown(int type, long millisUntilFinished) {
                // Milliseconds left, shown rounded to whole seconds (4600 shows 5).
                int secondsLeft = Math.round(millisUntilFinished / 1000.f);
                // Less than 500 ms left rounds to 0 (400 ms gives 0.4, rounded to 0), so the page
                // closes without waiting for the finish tick.
                if (type == CountdownListener.TYPE_FINISH || secondsLeft <= 0) {
                    skipCountdownText.setText(String.valueOf(0));
                    closeSplash("countdown");
                    return;
                }
                skipCountdownText.setText(String.valueOf(secondsLeft));
            }
        });
        // Seconds to milliseconds, e.g. 5 gives 5000.
        splashCountdown.startCountDown(splashSeconds * 1000L);
    }

    /**
     * Reports the stay and the close position once, then closes the page. The close callback
     * itself comes from AdActivity.onDestroy.
     */
    private void closeSplash(String position) {
        // A second close request, for example a skip tap during the last tick, does nothing.
        if (isClosing) {
            return;
        }
        isClosing = true;
        DeveloperLog.LogD("SplashAdActivity, close, position = " + position);
        if (splashCountdown != null) {
            // Stopped first so no further tick updates the text or calls back in while the page
            // finishes.
            splashCountdown.stopCountDown();
        }
        if (mAdsManager != null) {
            mAdsManager.reportDisplayEvent();
            AdsUtil.callAdCloseReport(mAdBean, position, null, mAdsManager.getEventCommonParams());
        }
        finish();
    }

    @Override
    public void onReceiveMessage(String method, JSONObject json) {
        super.onReceiveMessage(method, json);
        // The page may close itself, e.g. from its own skip control.
        if ("close".equals(method)) {
            // Used when the message has no JSON or the JSON has no "position" field.
            String position = "click";
            if (json != null) {
                position = json.optString("position", position);
            }
            final String closePosition = position;
            // Closing is moved onto the UI thread, where the activity finishes and the views are
            // touched.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeSplash(closePosition);
                }
            });
        }
    }

    @Override
    protected void onH5Clicked() {
        super.onH5Clicked();
        // After the base handling, the click is also passed on to the app's listener.
        callbackAdClickOnUIThread();
    }

    @Override
    protected void onResume() {
        // Time spent away from the page (e.g. on a landing page after a click) is not counted.
        super.onResume();
        if (splashCountdown != null) {
            splashCountdown.resumeCountDown();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The countdown pauses with the activity, so it holds its remaining time until onResume.
        if (splashCountdown != null) {
            splashCountdown.pauseCountDown();
        }
    }

    /**
     * The empty body swallows the back key.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (splashCountdown != null) {
            // Nulled so onPause and onResume, which check for null, leave a destroyed countdown
            // alone.
            splashCountdown.stopCountDown();
            splashCountdown = null;
        }
    }
}
