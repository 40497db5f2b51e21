/*
 * Hosts one bound native ad at a time. setNativeAd first removes the template and logo it added
 * for the previous ad, then moves the new ad's template view in from any former parent and adds a
 * clickable logo in the corner given by the ad. onViewAdded keeps that logo above every child
 * added afterwards, including asset views the host adds itself.
 */
package com.dravivan.sdk.ad.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.nativead.NativeAdOptions;
import com.dravivan.sdk.utils.ViewUtils;
import com.dravivan.sdk.utils.crash.CrashUtil;

/**
 * Container of a native ad. setNativeAd puts the ad's template view in it, when there is one, and
 * the SDK's logo in the corner chosen by the load's ad choices placement. The logo stays on top of
 * views added later.
 */
public class NativeAdView extends FrameLayout {

    private View mTemplateView;
    private ImageView mLogoView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the ad to this container; null unbinds the previous one. Call on the UI thread.
     */
    public void setNativeAd(NativeAd nativeAd) {
        // Only views this class added are removed; children the host put in stay in place.
        if (mTemplateView != null) {
            removeView(mTemplateView);
            mTemplateView = null;
        }
        if (mLogoView != null) {
            removeView(mLogoView);
            mLogoView = null;
        }
        if (nativeAd == null) {
            return;
        }
        try {
            View template = nativeAd.getTemplateView();
            if (template != null && template != this) {
                // A view can have only one parent and addView throws otherwise, so the template is
                // detached from wherever it was first.
                if (template.getParent() instanceof ViewGroup) {
                    ((ViewGroup) template.getParent()).removeView(template);
                }
                addView(template, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mTemplateView = template;
            }
            // A template built by the SDK is itself a NativeAdView and carries its own logo.
            if (!(template instanceof NativeAdView) || template == this) {
                addLogo(nativeAd);
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "NativeAdView-setNativeAd");
        }
    }

    private void addLogo(final NativeAd nativeAd) {
        ImageView logo = ViewUtils.createSmallLogoView(getContext());
        logo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is handed to the ad, which decides what a logo click does.
                nativeAd.clickLogo();
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Any value other than the four constants falls to the top-right default branch.
        switch (nativeAd.getAdChoicesPlacement()) {
            case NativeAdOptions.ADCHOICES_TOP_LEFT:
                params.gravity = Gravity.TOP | Gravity.START;
                break;
            case NativeAdOptions.ADCHOICES_BOTTOM_RIGHT:
                params.gravity = Gravity.BOTTOM | Gravity.END;
                break;
            case NativeAdOptions.ADCHOICES_BOTTOM_LEFT:
                params.gravity = Gravity.BOTTOM | Gravity.START;
                break;
            case NativeAdOptions.ADCHOICES_TOP_RIGHT:
            default:
                params.gravity = Gravity.TOP | Gravity.END;
                break;
        }
        // Recorded so that onViewAdded can raise this logo above later children and the next
        // setNativeAd can remove it.
        mLogoView = logo;
        addView(logo, params);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        ImageView logo = mLogoView;
        // The logo's own addition is skipped; any other child, such as a title view added by the
        // host, would otherwise draw over it.
        if (logo != null && child != logo) {
            logo.bringToFront();
        }
    }
}
