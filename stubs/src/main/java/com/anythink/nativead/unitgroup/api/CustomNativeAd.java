// Stand-in for TopOn's CustomNativeAd (com.anythink SDK), which no registry serves: the members
// this plug-in overrides or calls, nothing more. The host's event listener is set through a plain
// setter. Plain stand-in, not the real library.
package com.anythink.nativead.unitgroup.api;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.core.api.BaseAd;
import com.anythink.nativead.api.ATNativePrepareInfo;

import java.util.List;

/**
 * A native ad that a custom adapter hands to the host. The adapter reports impressions and clicks
 * through notifyAdImpression/notifyAdClicked, which reach the host's listener.
 */
public abstract class CustomNativeAd extends BaseAd {

    /**
     * The host's side of a native ad's events.
     */
    public interface NativeEventListener {
        void onAdImpressed(CustomNativeAd ad);

        void onAdClicked(CustomNativeAd ad);
    }

    private NativeEventListener mNativeEventListener;

    public void setNativeEventListener(NativeEventListener listener) {
        mNativeEventListener = listener;
    }

    public abstract String getIconImageUrl();

    public abstract String getTitle();

    public abstract String getDescriptionText();

    public abstract String getCallToActionText();

    public abstract boolean isNativeExpress();

    public abstract ViewGroup getCustomAdContainer();

    public abstract View getAdMediaView(Object... object);

    public abstract void prepare(View view, ATNativePrepareInfo nativePrepareInfo);

    /**
     * Called by the host with the container and click views it shows; the base class attaches
     * nothing of its own, the ad wires its views in prepare.
     */
    public void registerListener(View container, List<View> clickViews, FrameLayout.LayoutParams layoutParams) {
    }

    public final void notifyAdImpression() {
        NativeEventListener listener = mNativeEventListener;
        if (listener != null) {
            listener.onAdImpressed(this);
        }
    }

    public final void notifyAdClicked() {
        NativeEventListener listener = mNativeEventListener;
        if (listener != null) {
            listener.onAdClicked(this);
        }
    }

    /**
     * Drops the host's listener, so no event is forwarded after the ad is destroyed.
     */
    public void destroy() {
        mNativeEventListener = null;
    }
}
