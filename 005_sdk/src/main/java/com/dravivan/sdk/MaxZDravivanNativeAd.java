/*
 * Presents a zMaticoo native ad, with its media view and AdChoices view, as an AppLovin MAX native
 * ad. prepareForInteraction binds the stored views to the container MAX supplies. release clears
 * the stored references once and then detaches the views from their parents on the UI thread, so
 * prepareForInteraction returns false after release.
 */
package com.dravivan.sdk;

import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;
import com.zmaticoo.sdk.ads.nativead.AdChoicesView;
import com.zmaticoo.sdk.ads.nativead.MediaView;
import com.zmaticoo.sdk.ads.nativead.NativeAd;
import com.zmaticoo.sdk.base.common.logging.log.AdLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MaxZDravivanNativeAd
    extends MaxNativeAd
{

    public MaxZDravivanNativeAd(com.applovin.mediation.nativeAds.MaxNativeAd.Builder builder, MediaView mediaview, AdChoicesView adchoicesview, NativeAd zmaticoonativead)
    {
        super(builder);
        released = new AtomicBoolean();
        nativeAd = zmaticoonativead;
        mediaView = mediaview;
        adChoicesView = adchoicesview;
    }

    private static void detachFromParent(View view)
    {
        // A view with no ViewGroup parent, including one never attached, is left unchanged.
        if(view.getParent() instanceof ViewGroup)
            ((ViewGroup)view.getParent()).removeView(view);
    }

    public boolean prepareForInteraction(List<View> clickableViews, ViewGroup container)
    {
        // This is also true after release, which sets the field to null.
        if(nativeAd == null)
        {
            AdLog.getSingleton().LogD("[Max] Failed to register native ad views: native ad is null.");
            return false;
        }
        nativeAd.bindViews(container, mediaView, clickableViews);
        return true;
    }

    void release()
    {
        // Only the first call gets past this check; later or concurrent calls return at once, so
        // cleanup is queued a single time.
        if(!released.compareAndSet(false, true))
            return;
        MediaView mediaview;
        AdChoicesView adchoicesview;
        // The local copies let the UI-thread task finish cleanup after the fields below are
        // nulled.
        mediaview = mediaView;
        adchoicesview = adChoicesView;
        nativeAd = null;
        mediaView = null;
        adChoicesView = null;
        AppLovinSdkUtils.runOnUiThread(new Runnable() {

            public void run()
            {
                try{
	                if(adchoicesview != null)
	                {
	                    adchoicesview.setNativeAd(null);
	                    detachFromParent(adchoicesview);
	                }
	                if(mediaview != null)
	                {
	                    mediaview.removeAllViews();
	                    detachFromParent(mediaview);
	                }
	            } catch (Throwable e) {
	                
	            }
            }
            

        });
        return;
    }

    private AdChoicesView adChoicesView;
    private NativeAd nativeAd;
    private MediaView mediaView;
    /**
     * This is set to true by the first call to release.
     */
    private final AtomicBoolean released;
    
}
