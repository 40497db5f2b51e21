/*
 * Hosts the full-screen web page of an interact ad on top of AdActivity. It loads the page and
 * adds a native close button, which is registered with the OM session as a friendly obstruction.
 * The page's close message, the button and the back key all lead into closePage, which sends the
 * display and close reports once and then finishes. onDestroy then keeps the manager out of
 * AdActivity's teardown, ends the OM session, closes the ad and, for an InteractImp, asks for a
 * refresh.
 */
package com.dravivan.sdk.core.imp.interact;

import android.view.View;

import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.AdActivity;
import com.dravivan.sdk.om.OmFriendlyViewBean;
import com.dravivan.sdk.utils.ViewUtils;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import org.json.JSONObject;

/**
 * The page an interact entrance opens when it is tapped. It shows the interact ad's web page full
 * screen with a native close button; the page's own "close" message, the close button and the
 * back key (once the page has no history left) close it.
 *
 * Unlike the other ad pages, closing does not destroy the manager: the entrance stays on the
 * app's screen, so the page only reports the close and asks the entrance for a new ad.
 */
public class InteractAdActivity extends AdActivity {

    private View closeView;
    /**
     * Set by the first closePage call, so the reports go out once even when a page message and a
     * button tap both arrive.
     */
    private boolean isClosing = false;

    @Override
    protected void initViewAndLoad(String impUrl) {
        try {
            super.initViewAndLoad(impUrl);
            loadAdUrl(impUrl);
            callbackTempShowLayout();
            // Runs last: it does nothing while mAdRootView is null, and when it does run the
            // button becomes the root's last child.
            addCloseView();
        } catch (Exception e) {
            // Any failure during setup is reported as a show failure with code 307 and the
            // exception's message.
            DeveloperLog.LogE(e.getMessage());
            callbackAdShowFailedOnUIThread(ErrorBuilder.build(307, e.getMessage()));
            CrashUtil.getSingleton().reportSDKException(e);
        }
    }

    private void addCloseView() {
        if (mAdRootView == null || closeView != null) {
            return;
        }
        closeView = ViewUtils.createCloseView(this);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage("native_close_btn");
            }
        });
        mAdRootView.addView(closeView);
        if (mAdsManager != null) {
            // Registered as a close-ad obstruction so that viewability measurement does not count
            // the button as covering the ad.
            mAdsManager.addOmidFriendlyObstructionView(
                    new OmFriendlyViewBean(closeView, FriendlyObstructionPurpose.CLOSE_AD));
        }
    }

    @Override
    public void onReceiveMessage(String method, JSONObject json) {
        super.onReceiveMessage(method, json);
        if ("close".equals(method)) {
            // The page may say where the close came from; without a message body or a position
            // field, the report says click.
            String position = "click";
            if (json != null) {
                position = json.optString("position", position);
            }
            final String closePosition = position;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closePage(closePosition);
                }
            });
        }
    }

    @Override
    protected void onH5Clicked() {
        super.onH5Clicked();
        // A tap inside the page is also forwarded to the app's listener as an ad click, on the UI
        // thread.
        callbackAdClickOnUIThread();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's own history, then closes the page.
        if (mAdWebView != null && mAdWebView.canGoBack()) {
            mAdWebView.goBack();
            return;
        }
        closePage("back_btn");
    }

    private void closePage(String position) {
        if (isClosing) {
            return;
        }
        isClosing = true;
        DeveloperLog.LogD("InteractAdActivity, close, position = " + position);
        if (mAdsManager != null) {
            mAdsManager.reportDisplayEvent();
            AdsUtil.callAdCloseReport(mAdBean, position, null, mAdsManager.getEventCommonParams());
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // AdActivity would close and destroy the manager here, which would also take the entrance
        // off the app's screen. The manager is taken away from it first and closed here instead.
        AbstractAdsManager manager = mAdsManager;
        mAdsManager = null;
        super.onDestroy();
        // A page recreated for a configuration change is still open: nothing is closed.
        if (manager == null || isChangingConfigurations()) {
            return;
        }
        if (manager.getOmSession() != null) {
            manager.getOmSession().end();
        }
        manager.onAdsClosed();
        // The shown ad is used up (onAdsClosed cleared it), so the entrance loads the next one.
        if (manager instanceof InteractImp) {
            ((InteractImp) manager).refresh();
        }
    }
}
