/*
 * Hosts an MRAID interstitial full screen, reusing the MraidAdView that the ad manager has already
 * built and loaded. onCreate looks the manager up by the placementId extra. It finishes early when
 * something is missing, reporting show failure 306 when the ad bean or MRAID view is absent.
 * Otherwise it takes over the view's orientation, close handlers and layout. The back key stays
 * disabled until the view reports that its countdown has finished, and onDestroy hands the close
 * back to the manager and destroys it.
 */
package com.dravivan.sdk.core.imp.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.AdView;
import com.dravivan.sdk.core.BaseAdView;
import com.dravivan.sdk.core.CallbackBridge;
import com.dravivan.sdk.mraid.MraidAdView;
import com.dravivan.sdk.mraid.MraidAdViewDelegate;

public class InterstitialMActivity extends Activity {
    protected MraidAdView mAdRootView;
    protected AdBean mAdBean;
    private AbstractAdsManager mAdsManager;
    /**
     * Holds -1 until onCreate records the current orientation; onConfigurationChanged compares new
     * orientations against it.
     */
    private int mOrientation = -1;
    /**
     * Becomes true only when the view's countdownFinish fires; onBackPressed ignores the key until
     * then.
     */
    private boolean cancelable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features and flags are set before super.onCreate and before setContentView,
        // because requestWindowFeature must come before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String placementId = intent.getStringExtra("placementId");
        mAdsManager = CallbackBridge.getListener(placementId);
        // no ad info
        if (mAdsManager == null) {
            finish();
            return;
        }
        //cache ad info
        mAdBean = mAdsManager.getAdBean();
        if (mAdBean == null) {
            mAdsManager.onAdsShowFailed(ErrorBuilder.build(306, "Show failed: mAdBean is null"));
            finish();
            return;
        }
        BaseAdView adView = mAdsManager.getAdView();
        if (!(adView instanceof MraidAdView)) {
            mAdsManager.onAdsShowFailed(ErrorBuilder.build(306, "Show failed: !(adView instanceof VideoAdView)"));
            finish();
            return;
        }

        this.mAdRootView = (MraidAdView) adView;

        // Orientation follows the ad view's request, and mOrientation is read afterwards so later
        // rotations can be detected.
        setRequestedOrientation(mAdRootView.getRequestedOrientation());

        mAdRootView.setActivityHandler(new AdView.ActivityHandler() {
            @Override
            public void closePage() {
                // Both close paths finish the activity, but only closePage reports a display event
                // first.
                if (mAdsManager != null) {
                    mAdsManager.reportDisplayEvent();
                }
                finish();
            }
        });
        mOrientation = getResources().getConfiguration().orientation;

        final View view = mAdRootView.getInterstitialLayout();
        // Without an interstitial layout the activity finishes without reporting a show failure,
        // unlike the checks above.
        if (view == null) {
            finish();
            return;
        }
        mAdRootView.setContext(this);
        mAdRootView.setListener(new MraidAdViewDelegate.ActivityListener() {

            @Override
            public void onCloseButtonClick(MraidAdView adView) {
                finish();
            }

            @Override
            public void countDownFinish(MraidAdView adView) {
                cancelable = true;
            }
        });

        // The load-URL report is sent only after every check above has passed, just before the
        // view is attached.
        this.mAdsManager.reportLoadUrl();

        setContentView(view);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdRootView != null) {
            mAdRootView.onActivityResumed(this);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOrientation != newConfig.orientation) {
            // Only a real orientation change notifies the view again, through the same
            // onActivityResumed call that onResume uses.
            mAdRootView.onActivityResumed(this);
            mOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdRootView != null) {
            mAdRootView.onActivityPaused(this);
        }
    }

    @Override
    protected void onDestroy() {
        // This also runs after an early finish in onCreate whenever a manager was found. The
        // manager is told of the close without a callback, destroyed with false, and then
        // onAdsClosed runs; both references are cleared afterwards.
        if (mAdsManager != null) {
            mAdsManager.onAdsClosedNotCallback();
            mAdsManager.destroy(false);
            mAdsManager.onAdsClosed();
        }
        mAdsManager = null;
        mAdRootView = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (this.cancelable) {
            super.onBackPressed();
        }
    }
}
