/*
 * Runs a full-screen ad page for the ads manager found by the "placementId" intent extra. onCreate
 * checks the manager, ad bean, configuration and view in turn. If any is missing it reports a show
 * failure where it can and finishes. Next it requests an orientation, and if that differs from the
 * current one it waits to attach the view until onConfigurationChanged runs or a 1.6 s timer ends.
 * The orientationChange flag links the timer, onConfigurationChanged and onDestroy. isCallFinish
 * lets onDestroy tell a finish() from other destroys, which decides between running the close or
 * failure callbacks and only detaching the view.
 */
package com.dravivan.sdk.core.imp.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;
import com.dravivan.sdk.R;
import com.dravivan.sdk.ad.utils.OrientationUtils;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.AdPage;
import com.dravivan.sdk.core.AdView;
import com.dravivan.sdk.core.AdViewHelper;
import com.dravivan.sdk.core.BaseAdView;
import com.dravivan.sdk.core.CallbackBridge;
import com.dravivan.sdk.om.OmFriendlyViewBean;
import com.dravivan.sdk.utils.DensityUtil;
import com.dravivan.sdk.utils.IdentifierGetter;
import com.dravivan.sdk.utils.ViewUtils;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;

/**
 * Implementing AdPage lets the view layer reach the manager through getAdsManager.
 */
public class VideoAdActivity2 extends Activity implements AdPage {

    protected AdBean mAdBean;
    private AbstractAdsManager mAdsManager;
    protected VideoAdView mAdRootView;

    /**
     * True from the moment a different orientation is requested until the ad view is first
     * attached; whichever of the timer's onFinish or onConfigurationChanged sees it true attaches
     * the view and clears it.
     */
    private volatile boolean orientationChange = false;
    private CountDownTimer countDown;
    /**
     * Set only in finish(), so onDestroy can tell an explicit close from a destroy during a
     * pending orientation switch.
     */
    private boolean isCallFinish = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and before any content, since
        // requestWindowFeature has no effect once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String placementId = intent.getStringExtra("placementId");
        // Without a placement id there is no manager to notify, so the page closes without any
        // callback.
        if (TextUtils.isEmpty(placementId)) {
            finish();
            return;
        }
        // A null manager also closes silently; from the bean check onward, failures are reported
        // through onAdsShowFailed with code 306 before finishing.
        mAdsManager = CallbackBridge.getListener(placementId);
        if (mAdsManager == null) {
            finish();
            return;
        }
        mAdBean = mAdsManager.getAdBean();
        if (mAdBean == null) {
            Error error = ErrorBuilder.build(306, "Show failed: mAdBean is null");
            mAdsManager.onAdsShowFailed(error);
            finish();
            return;
        }

        Configurations configurations = Preference.CONFIGURATION.getValue();
        if (configurations == null) {
            CrashUtil.getSingleton().reportSDKException("configurations is null", "VideoAdActivity2-onCreate");
            Error error = ErrorBuilder.build(306, "Show failed: configurations is null");
            mAdsManager.onAdsShowFailed(error);
            finish();
            return;
        }

        // Video managers hand over the view they already prepared; for other managers a view is
        // built here, stored on the manager and its page loaded.
        BaseAdView baseAdRootView = mAdsManager.getAdView();
        if (!mAdsManager.isVideo()) {
            baseAdRootView = AdViewHelper.createAdView(this, mAdsManager, 0);
            mAdsManager.setAdView(baseAdRootView);
            baseAdRootView.loadPage();
        }
        // Both paths must produce a VideoAdView, because the countdown, the close handling and the
        // logo below depend on it.
        if (!(baseAdRootView instanceof VideoAdView)) {
            Error error = ErrorBuilder.build(306, "Show failed: !(adView instanceof VideoAdView)");
            mAdsManager.onAdsShowFailed(error);
            finish();
            return;
        }
        mAdsManager.reportLoadUrl();
        mAdRootView = (VideoAdView) baseAdRootView;
        // closePage reports the display event and then calls finish(), which sets isCallFinish so
        // onDestroy runs the normal close sequence.
        mAdRootView.setActivityHandler(new AdView.ActivityHandler() {
            @Override
            public void closePage() {
                if (mAdsManager != null) {
                    mAdsManager.reportDisplayEvent();
                }
                finish();
            }
        });
        mAdRootView.startCountdown();
        //获取屏幕当前方向
        int currentOrientation = getResources().getConfiguration().orientation;
        //设置方向
        int requestOrientation;
        // A configuration orientation of 3 defers to the ad's own value when that is positive:
        // config 3 with ad 2 uses 2, while config 3 with ad 0 passes 3 on.
        if (configurations.getOrt() == 3 && mAdBean.getOrt() > 0) {
            requestOrientation = OrientationUtils.getRequestedOrientationType(this, mAdBean.getOrt());
        } else {
            requestOrientation = OrientationUtils.getRequestedOrientationType(this, configurations.getOrt());
        }
        setRequestedOrientation(requestOrientation);
        //获取设置方向后的当前方向
        int orientationType = OrientationUtils.getOrientationType(requestOrientation);
        //设置方向跟当前方向是否一致
        if (orientationType > 0 && currentOrientation != orientationType) {
            orientationChange = true;
            // Gives 1600 ms with 200 ms ticks. If onConfigurationChanged clears the flag first,
            // the next tick cancels the timer and onFinish never runs. If no rotation arrives,
            // onFinish attaches the view after about 1.6 s.
            countDown = new CountDownTimer(1600, 200) {
                @Override
                public void onTick(long millisUntilFinished) {
                    //需要一直监听横竖屏改变状态
                    if (!orientationChange) {
                        countDown.cancel();
                    }
                }

                @Override
                public void onFinish() {
                    // 倒计时结束时仍未收到方向变化，直接展示广告
                    if (orientationChange) {
                        orientationChange = false;
                        setContentView(mAdRootView);
                    }
                    DeveloperLog.LogE("countdown end " + System.currentTimeMillis());
                }
            };
            countDown.start();
            DeveloperLog.LogE("countdown start " + System.currentTimeMillis());
        } else {
            setContentView(mAdRootView);
        }

        // Applies the slide transition when the page opens.
        createAndCloseAnim();

        // The logo gets 12 dp left and 8 dp bottom margins when its params are FrameLayout ones.
        // It is then registered as a friendly obstruction so measurement does not treat it as
        // covering the ad.
        View largeLogoView = ViewUtils.createLargeLogoView(this);
        if (largeLogoView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams logoParams = (FrameLayout.LayoutParams) largeLogoView.getLayoutParams();
            logoParams.leftMargin = DensityUtil.dip2px(this, 12);
            logoParams.bottomMargin = DensityUtil.dip2px(this, 8);
        }
        largeLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdsManager != null) {
                    mAdsManager.clickLogo();
                }
            }
        });
        mAdRootView.addView(largeLogoView);
        addOmidFriendlyObstructionView(largeLogoView);
    }

    private void addOmidFriendlyObstructionView(View view) {
        // Does nothing when the manager or view is null; the logo is tagged with purpose OTHER.
        if (mAdsManager == null || view == null) return;
        mAdsManager.addOmidFriendlyObstructionView(new OmFriendlyViewBean(view, FriendlyObstructionPurpose.OTHER));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mAdRootView stays null when onCreate returned early, so lifecycle forwarding is guarded;
        // the view resumes its countdowns.
        if (mAdRootView != null) {
            mAdRootView.onResumed();
        }
        int orientationType = getResources().getConfiguration().orientation;
        DeveloperLog.LogD("onResume orientation=" + orientationType);
    }

    @Override
    protected void onPause() {
        if (mAdRootView != null) {
            mAdRootView.onPaused();
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The first configuration change after a new orientation request attaches the view;
        // clearing the flag stops both later changes and the timer from attaching it again.
        if (orientationChange) {
            setContentView(mAdRootView);
            orientationChange = false;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public AbstractAdsManager getAdsManager() {
        return mAdsManager;
    }

    /**
     * Empty, so the back key does not dismiss the ad.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void setContentView(View view) {
        // A view that still has a parent cannot be added elsewhere, so it is detached first; this
        // also covers the view being set as content more than once.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        super.setContentView(view);
    }

    @Override
    public void finish() {
        // The flag is set before super.finish() so onDestroy sees it; the exit transition is
        // applied afterwards.
        isCallFinish = true;
        super.finish();
        createAndCloseAnim();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer keeps its onFinish from setting content on a destroyed page.
        if (countDown !=null){
            countDown.cancel();
        }
        // 方向切换途中被销毁且不是主动关闭时，只移除广告视图
        if (orientationChange && !isCallFinish) {
            if (mAdRootView != null && mAdRootView.getParent() != null) {
                ((ViewGroup) mAdRootView.getParent()).removeView(mAdRootView);
            }
            return;
        }
        if (mAdsManager != null) {
            if (mAdRootView != null) {
                boolean isAdLoadTimeOut = mAdRootView.isAdLoadTimeOut();
                boolean isAdCloseableTimeOut = mAdRootView.isAdCloseableTimeOut();
                DeveloperLog.LogD("onDestroy, isAdLoadTimeOut:" + isAdLoadTimeOut + ", isAdCloseableTimeOut:" + isAdCloseableTimeOut);
                // A load timeout becomes a show failure (code 309) and a full destroy. Otherwise
                // the closed sequence runs, with destroy(false) between the two close
                // notifications.
                if (isAdLoadTimeOut) {
                    //广告加载超时回调广告展示失败
                    Error error = ErrorBuilder.build(309);
                    mAdsManager.onAdsShowFailed(error);
                    mAdsManager.destroy();
                } else {
                    mAdsManager.onAdsClosedNotCallback();
                    mAdsManager.destroy(false);
                    mAdsManager.onAdsClosed();
                }
            } else {
                mAdsManager.onAdsClosedNotCallback();
                mAdsManager.destroy();
                mAdsManager.onAdsClosed();
            }
        }
    }

    /**
     * The in and out animation ids come from IdentifierGetter, which is given a resource name and
     * the packaged R.anim id; the method is called on open and after finish.
     */
    public void createAndCloseAnim() {
        overridePendingTransition(IdentifierGetter.getAnimId(this,"zmaticoo_slide_in_left", R.anim.zmaticoo_slide_in_left),
                 IdentifierGetter.getAnimId(this,"zmaticoo_slide_out_right", R.anim.zmaticoo_slide_out_right));
    }
}
