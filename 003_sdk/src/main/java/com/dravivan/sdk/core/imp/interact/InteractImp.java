/*
 * Shows an interactive entrance ad. It downloads the icon of a loaded ad, renders it inside a
 * caller-supplied FrameLayout as a GIF or still image, and opens InteractAdActivity when the
 * entrance is clicked. When the base class delivers the preload view, drawAd fetches the icon,
 * then renders it on the UI thread and reports ready. With floating enabled, the container is
 * moved into the root view at a position clamped to the screen. One RefreshTask on the UI thread
 * reloads the ad after load, show or entrance failures, using a delay in seconds; destroy cancels
 * it and detaches the container.
 */
package com.dravivan.sdk.core.imp.interact;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.interact.InteractAdListener;
import com.dravivan.sdk.ad.interact.InteractAdOptions;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.DownloadManager2;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.CallbackBridge;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.utils.DensityUtil;
import com.dravivan.sdk.utils.PlacementUtils;
import com.dravivan.sdk.utils.ResUtil;
import com.dravivan.sdk.utils.ViewUtils;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.InteractInfo;
import com.dravivan.sdk.utils.model.Placement;
import com.dravivan.sdk.view.GifImageView;
import com.dravivan.sdk.view.MoveAttacher;

import java.io.File;

public class InteractImp extends AbstractAdsManager {
    private InteractAdOptions adOptions;
    private RefreshTask mRefreshTask;
    /**
     * Refresh delay in seconds; 5 unless the placement's interact info supplies its own value.
     */
    private int refreshIntervalSecond = 5;
    /**
     * Container supplied by the caller; its children are replaced on each render, and destroy
     * empties and detaches it.
     */
    private FrameLayout interactAdView;

    public InteractImp(String placementId, FrameLayout interactAdView) {
        super(placementId);
        this.interactAdView = interactAdView;
        // Full width and content height by default; when floating, addAdViewToFullScreen replaces
        // these with fixed width and height.
        FrameLayout.LayoutParams lytParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.interactAdView.setLayoutParams(lytParams);
        // Created once here. After destroy sets it to null, refresh does nothing, so no reload can
        // be scheduled.
        mRefreshTask = new RefreshTask();
        Placement placement = PlacementUtils.getPlacement(mPlacementId);
        if (placement != null) {
            InteractInfo interactInfo = placement.getInteractInfo();
            if (interactInfo != null) {
                refreshIntervalSecond = interactInfo.getIntervalTime();
            }
        }
    }

    public void setAdOptions(InteractAdOptions adOptions) {
        this.adOptions = adOptions;
    }

    @Override
    public int getAdType() {
        return DravivanAdNetworkManager.AD_TYPE_INTERACT;
    }

    @Override
    public void setListener(AdListener adListener) {
        // The listener must be an InteractAdListener; any other type fails this cast with
        // ClassCastException.
        mListenerWrapper.setInteractAdListener((InteractAdListener) adListener);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mRefreshTask != null) {
            DeveloperLog.LogD("destroy, remove mRefreshTask");
            // Removing the pending task before clearing the field keeps an already queued reload
            // from running after destroy.
            MatThreadUtil.getInstance().removeFromUIThread(mRefreshTask);
            mRefreshTask = null;
        }
        // Posting to the UI thread keeps the view changes on that thread, whichever thread calls
        // destroy.
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(interactAdView.getParent() != null) {
                        ((ViewGroup)interactAdView.getParent()).removeView(interactAdView);
                    }
                    interactAdView.removeAllViews();
                } catch (Exception ignored) {

                }
            }
        });
    }

    @Override
    protected void onAdsPreloadView(AdBean adBean) {
        // Readiness is reported only after the icon is rendered, through onRenderSuccess.
        drawAd();
    }

    @Override
    public void onAdsLoadFailed(com.dravivan.sdk.ad.utils.error.Error error) {
        super.onAdsLoadFailed(error);
        // A failed load schedules a reload after the error's own interval when it is positive,
        // otherwise after refreshIntervalSecond.
        refresh(getRefreshSecond(error));
    }

    private void onEntranceShowed() {
        DeveloperLog.LogD("onEntranceShowed : " + mPlacementId);
        mListenerWrapper.onInteractAdEntranceShowed(mPlacementId);
    }

    private void onEntranceShowFailed(com.dravivan.sdk.ad.utils.error.Error error) {
        DeveloperLog.LogD("onEntranceShowFailed : " + mPlacementId + "  error msg : " + error.toString());
        mListenerWrapper.onInteractAdEntranceShowFailed(mPlacementId, error);
        // An entrance that fails to show also schedules a reload after the placement interval.
        refresh(refreshIntervalSecond);
    }

    @Override
    public void onAdsShowFailed(com.dravivan.sdk.ad.utils.error.Error error) {
        super.onAdsShowFailed(error);
        refresh(refreshIntervalSecond);
    }

    @Override
    public void onRenderSuccess() {
        // Readiness is reported with the container itself, not with the image view inside it.
        callbackAdsReady(interactAdView);
    }

    private void drawAd() {
        // Reading mAdBean into a local keeps this draw on one bean even if the field changes
        // later.
        AdBean adBean = mAdBean;
        // With no bean or no interact bean, nothing is drawn, nothing is reported and no reload is
        // scheduled.
        if (adBean != null && adBean.getInteractBean() != null) {
            final String iconUri = adBean.getInteractBean().getIconUrl();
            DownloadManager2.downloadFile(iconUri, new DownloadManager2.OnResDownloaded() {
                @Override
                public void onCompleted(final String url, final File file) {
                    // The view work is moved onto the UI thread. A missing file is reported as a
                    // load failure, which also schedules a reload.
                    if (file != null && file.exists()) {
                        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A download that ends after destroy draws and reports nothing.
                                if (adState.isDestroy()) {
                                    return;
                                }
                                try {
                                    renderEntranceFile(url, file);
                                    onRenderSuccess();
                                } catch (Exception e) {
                                    // A render exception is reported as a load failure, so it too
                                    // leads to a reload.
                                    onAdsLoadFailed(ErrorBuilder.build(221, e.getMessage()));
                                    CrashUtil.getSingleton().reportSDKException(e);
                                    DeveloperLog.LogE("InteractImp drawAd error : " + e.getMessage());
                                }
                            }
                        });
                    } else {
                        onAdsLoadFailed(ErrorBuilder.build(222));
                    }
                }
            });
        }
    }

    /**
     * Returns false only when floating is requested and no root view is found; otherwise it
     * returns true.
     */
    private boolean renderEntranceFile(String url, File entranceFile) {
        View renderView;
        // The view type is chosen from the URL as ResUtil.isGifFile judges it, not from the file
        // contents.
        if (ResUtil.isGifFile(url)) {
            renderView = renderEntranceToGifView(entranceFile);
        } else {
            renderView = renderEntranceToImageView(entranceFile);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        renderView.setLayoutParams(layoutParams);
        // Clearing the container first means each refresh shows only the latest entrance.
        interactAdView.removeAllViews();
        interactAdView.addView(renderView);
        // The show report is sent at render time, whereas onEntranceShowed waits until the view is
        // attached to a window.
        AdsUtil.reportInteractEntranceShow(mAdBean, mPlacementId);
        renderView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                try {
                    onEntranceShowed();
                    // The listener removes itself after the first successful attach, so
                    // onEntranceShowed fires once per rendered view.
                    renderView.removeOnAttachStateChangeListener(this);
                } catch (Exception e) {
                    // An exception while reporting the attach is treated as an entrance show
                    // failure, which schedules a reload.
                    onEntranceShowFailed(ErrorBuilder.build(307, e.getMessage()));
                    CrashUtil.getSingleton().reportSDKException(e);
                    DeveloperLog.LogE("InteractImp renderEntranceFile error : " + e.getMessage());
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });

        boolean result = false;
        boolean isEnableFloating = adOptions != null && adOptions.isEnableFloating();
        // The floating flag is passed through to MoveAttacher, and that object's click listener is
        // what routes taps to clickAd.
        MoveAttacher moveAttacher = new MoveAttacher(isEnableFloating, interactAdView, renderView);
        if(isEnableFloating) {
            // adOptions is non-null here, because isEnableFloating is only true when it is set.
            result = addAdViewToFullScreen();
        }else {
            result = true;
        }
        moveAttacher.setClickListener(new MoveAttacher.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAd();
            }
        });
        return result;
    }

    private View renderEntranceToImageView(File entranceFile) {
        ImageView imageView = new ImageView(interactAdView.getContext());
        imageView.setImageURI(Uri.fromFile(entranceFile));
        return imageView;
    }

    private View renderEntranceToGifView(File entranceFile) {
        GifImageView gifImageView = new GifImageView(interactAdView.getContext());
        gifImageView.setGifFile(entranceFile);
        gifImageView.play();
        return gifImageView;
    }

    /**
     * Margins are clamped to the screen. For example, with a 1080 px screen, width 300 and left
     * 900, 900 + 300 > 1080, so finalLeft becomes 780; a left of -20 becomes 0. The position
     * defaults to (0, 0) when no origin is given.
     */
    private boolean addAdViewToFullScreen(){
        int left = 0;
        int top = 0;
        if (adOptions.getOriginPosition() != null) {
            left = adOptions.getOriginPosition().x;
            top = adOptions.getOriginPosition().y;
        }
        int width = adOptions.getWidth();
        int height = adOptions.getHeight();
        Context context = interactAdView.getContext();
        FrameLayout rootView = ViewUtils.getRootView(context);
        DeveloperLog.LogD("addAdView, rootView = " + rootView);
        if (rootView != null && interactAdView != null) {
            // A view can have only one parent, so it is detached first; otherwise addView would
            // throw IllegalStateException.
            if(interactAdView.getParent() != null) {
                ((ViewGroup) interactAdView.getParent()).removeView(interactAdView);
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            int phoneWidth = DensityUtil.getPhoneWidth(context);
            int phoneHeight = DensityUtil.getPhoneHeight(context);
            int finalLeft = left;
            if (left < 0) {
                finalLeft = 0;
            } else if (left + width > phoneWidth) {
                finalLeft = phoneWidth - width;
            }
            layoutParams.leftMargin = finalLeft;

            int finalTop = top;
            if (top < 0) {
                finalTop = 0;
            } else if (top + height > phoneHeight) {
                finalTop = phoneHeight - height;
            }
            layoutParams.topMargin = finalTop;

            DeveloperLog.LogD("addAdView, finalLeft = " + finalLeft + "   finalTop = " + finalTop);
            rootView.addView(interactAdView, layoutParams);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Without a bean, a click triggers an immediate reload instead of opening the ad.
     */
    private void clickAd() {
        AdBean adBean = mAdBean;
        if (adBean == null) {
            DeveloperLog.LogD("InteractImp clickAd mAdBean == null, return");
            refresh();
            return;
        }
        try {
            onAdsClicked();
            AdsUtil.reportInteractEntranceClick(adBean, mPlacementId);

            // Registering this manager before show means the entry exists by the time
            // InteractAdActivity is started.
            CallbackBridge.addListenerToMap(mPlacementId, this);
            show(InteractAdActivity.class);
        } catch (Exception e) {
            DeveloperLog.LogE("InteractImp clickAd error : " + e.getMessage());
            CrashUtil.getSingleton().reportSDKException(e);
        }
    }

    /**
     * For example, an error interval of 30 gives a 30 s delay, while 0 or a negative value falls
     * back to refreshIntervalSecond.
     */
    private int getRefreshSecond(com.dravivan.sdk.ad.utils.error.Error error) {
        int refreshDelayTime = 0;
        if(error.getInteractAdIntervalTime() > 0) {
            refreshDelayTime = error.getInteractAdIntervalTime();
        }else {
            refreshDelayTime = refreshIntervalSecond;
        }
        return refreshDelayTime;
    }

    /**
     * Reloads with no delay; clickAd uses this when it has no bean.
     */
    void refresh() {
        refresh(0);
    }

    /**
     * Any pending reload is removed before posting, so at most one is queued and the latest delay
     * wins. Seconds are converted to milliseconds, so 5 becomes 5000.
     */
    private void refresh(long delayTime) {
        if (mRefreshTask != null) {
            DeveloperLog.LogD("Interact refresh, delayTime = " + delayTime);
            MatThreadUtil.getInstance().removeFromUIThread(mRefreshTask);
            MatThreadUtil.getInstance().runOnUiThread(mRefreshTask, delayTime * 1000l);
        }
    }

    private class RefreshTask implements Runnable {

        public RefreshTask() {

        }

        @Override
        public void run() {
            // Each run starts a new load through the base class's delayLoad.
            delayLoad(null,null,1);
        }
    }

}
