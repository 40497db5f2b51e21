/*
 * Routes each public ad call to the ads manager registered for its placement id. Full-screen
 * managers are created lazily here; banner, native and interact managers are built through their
 * own entry points. The registry, the per-type listeners and extras, and the last-request times
 * are concurrent maps on one lazily built singleton, so calls can come from any thread. A
 * full-screen flow is setAdListener or setLocalExtra, then loadAd, then isReady and showAd, and
 * finally destroy, after which the manager leaves the registry through delAdsManager. Most entries
 * the app calls catch exceptions and report them through CrashUtil instead of throwing.
 */
package com.dravivan.sdk.core;

import android.content.Context;
import android.widget.FrameLayout;

import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.banner.BannerAdOptions;
import com.dravivan.sdk.ad.interact.InteractAdListener;
import com.dravivan.sdk.ad.interact.InteractAdOptions;
import com.dravivan.sdk.ad.nativead.NativeAdOptions;
import com.dravivan.sdk.ad.video.VideoOptions;
import com.dravivan.sdk.core.imp.banner.BannerImp;
import com.dravivan.sdk.core.imp.interact.InteractImp;
import com.dravivan.sdk.core.imp.interstitial.InterstitialImp;
import com.dravivan.sdk.core.imp.nativead.NativeImp;
import com.dravivan.sdk.core.imp.splash.SplashImp;
import com.dravivan.sdk.core.imp.video.VideoAdImp;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the ad managers, one per placement id, behind the public ad classes. Ad types: 1
 * banner, 2 interstitial, 3 rewarded video, 4 native, 5 interact, 6 splash.
 * <p>
 * A lookup by type only returns a manager of that type, so calls for one ad type never act on a
 * manager of another type registered under the same id. Creating a manager of another type for an
 * id replaces the registry entry; the old manager keeps working for whoever still holds it.
 * <p>
 * The app's listener and extras of a full-screen placement are kept here too, per type and id, and
 * handed to each manager made for it: a manager leaves the registry when its ad closes.
 */
public final class DravivanAdNetworkManager {

    private static final String TAG = "DravivanAdNetworkManager";

    public static final int AD_TYPE_BANNER = 1;
    public static final int AD_TYPE_INTERSTITIAL = 2;
    public static final int AD_TYPE_REWARDED_VIDEO = 3;
    public static final int AD_TYPE_NATIVE = 4;
    public static final int AD_TYPE_INTERACT = 5;
    public static final int AD_TYPE_SPLASH = 6;

    /**
     * One manager per placement key whatever its type; the type is checked on each read, so a
     * second ad type under the same id overwrites the entry rather than sitting beside it.
     */
    private final Map<String, AbstractAdsManager> mAdsManagers = new ConcurrentHashMap<>();
    /**
     * Start time of the last ad request per placement, in epoch milliseconds.
     */
    private final Map<String, Long> mLastRequestTimes = new ConcurrentHashMap<>();
    /**
     * Keyed by typedKey ("type:id"), so an interstitial and a rewarded listener on the same id
     * stay apart and outlive the manager being dropped and recreated.
     */
    private final Map<String, AdListener> mListeners = new ConcurrentHashMap<>();
    /**
     * Uses the same typed keys as mListeners; a null extra is never stored, so an earlier map
     * stays until it is replaced.
     */
    private final Map<String, Map<String, Object>> mLocalExtras = new ConcurrentHashMap<>();

    private DravivanAdNetworkManager() {
    }

    /**
     * Holder idiom: the class loader builds INSTANCE once, on the first getInstance call, with no
     * explicit lock.
     */
    private static final class Holder {
        private static final DravivanAdNetworkManager INSTANCE = new DravivanAdNetworkManager();
    }

    public static DravivanAdNetworkManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Called when SDK initialisation starts. The request-interval records of an earlier session are
     * dropped so the first load after init is never throttled. Registered managers stay, with their
     * listeners and loaded ads.
     */
    public void init() {
        mLastRequestTimes.clear();
        DeveloperLog.LogD(TAG + ", init, managers = " + mAdsManagers.size());
    }

    /**
     * Starts a silent load (loadType 2) for a full-screen placement, creating its manager when
     * needed. Only types 2, 3 and 6 can be preloaded.
     */
    public void preLoad(int adType, String placementId) {
        try {
            if (adType != AD_TYPE_INTERSTITIAL && adType != AD_TYPE_REWARDED_VIDEO && adType != AD_TYPE_SPLASH) {
                DeveloperLog.LogD(TAG + ", preLoad, unsupported adType = " + adType);
                return;
            }
            AbstractAdsManager manager = getOrCreateAdsManager(adType, placementId);
            if (manager != null) {
                DeveloperLog.LogD(TAG + ", preLoad, adType = " + adType + ", placementId = " + placementId);
                manager.preLoad();
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "preLoad");
        }
    }

    /**
     * Drops the registry entry of a placement. Called by a manager when it is destroyed; entries
     * registered under another key (e.g. a test key) for a manager with this id are dropped too.
     */
    public void delAdsManager(String placementId) {
        String key = keyOf(placementId);
        mAdsManagers.remove(key);
        // Removing through the entry-set iterator is allowed on a ConcurrentHashMap and never
        // throws ConcurrentModificationException; each manager's id goes through keyOf so a null
        // id matches the empty key.
        Iterator<Map.Entry<String, AbstractAdsManager>> iterator = mAdsManagers.entrySet().iterator();
        while (iterator.hasNext()) {
            AbstractAdsManager manager = iterator.next().getValue();
            if (manager != null && key.equals(keyOf(manager.getPlacementId()))) {
                iterator.remove();
            }
        }
        DeveloperLog.LogD(TAG + ", delAdsManager, placementId = " + placementId);
    }

    /**
     * Returns 0 when the placement has not requested an ad since init.
     */
    public long getLastRequestTime(String placementId) {
        // A missing entry comes back as a null Long, so it is checked before unboxing; a placement
        // that has never loaded gives 0.
        Long time = mLastRequestTimes.get(keyOf(placementId));
        return time == null ? 0L : time;
    }

    public void recordLastRequestTime(String placementId) {
        // Wall-clock time, so changing the device clock shifts any interval worked out from it;
        // each call replaces the earlier value for the key.
        mLastRequestTimes.put(keyOf(placementId), System.currentTimeMillis());
    }

    /**
     * The registered manager of the placement if it has this ad type, otherwise null.
     */
    public AbstractAdsManager getAdsManager(int adType, String placementId) {
        // Looks up by id only, then filters on type: a banner registered under "p1" makes
        // getAdsManager(2, "p1") return null rather than the banner.
        AbstractAdsManager manager = mAdsManagers.get(keyOf(placementId));
        if (manager != null && manager.getAdType() == adType) {
            return manager;
        }
        return null;
    }

    /**
     * The registered manager of the placement with this ad type, created and registered when
     * missing. Creates managers for types 2, 3 and 6 only (banner, native and interact managers
     * need a view or options and have their own create methods); returns null for other types.
     */
    public AbstractAdsManager getOrCreateAdsManager(int adType, String placementId) {
        String key = keyOf(placementId);
        // The lock makes check-then-create atomic, so two threads asking for the same placement
        // get a single manager; only this method takes the lock, while the banner, native and
        // interact paths put into the map directly.
        synchronized (mAdsManagers) {
            // key is already normalised, and keyOf leaves it unchanged on this second pass.
            AbstractAdsManager manager = getAdsManager(adType, key);
            if (manager != null) {
                return manager;
            }
            switch (adType) {
                case AD_TYPE_INTERSTITIAL:
                    manager = new InterstitialImp(key);
                    break;
                case AD_TYPE_REWARDED_VIDEO:
                    manager = new VideoAdImp(key);
                    break;
                case AD_TYPE_SPLASH:
                    manager = new SplashImp(key);
                    break;
                default:
                    DeveloperLog.LogE(TAG + ", getOrCreateAdsManager, adType " + adType + " needs its own create method");
                    return null;
            }
            // The stored listener and extras are copied into the new manager, so a placement
            // recreated after its ad closed keeps the app's callbacks; either may be null when
            // none was set.
            manager.setListener(mListeners.get(typedKey(adType, key)));
            manager.setLocalExtra(mLocalExtras.get(typedKey(adType, key)));
            // Registered only after setup, so a reader never finds a manager that has no listener
            // yet.
            mAdsManagers.put(key, manager);
            return manager;
        }
    }

    // ---- full-screen placements (types 2, 3, 6), used by InterstitialAd, RewardedVideoAd, SplashAd

    public void setAdListener(int adType, String placementId, AdListener listener) {
        try {
            AbstractAdsManager manager;
            // A null listener removes the stored one, so later managers start without it; the
            // current manager's listener is cleared below as well.
            if (listener == null) {
                mListeners.remove(typedKey(adType, placementId));
                // Clearing a listener never creates a manager.
                manager = getAdsManager(adType, placementId);
            } else {
                mListeners.put(typedKey(adType, placementId), listener);
                // Setting a listener creates the manager when needed, so the listener is in place
                // before the first load reports back.
                manager = getOrCreateAdsManager(adType, placementId);
            }
            if (manager != null) {
                manager.setListener(listener);
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "setAdListener");
        }
    }

    public void setLocalExtra(int adType, String placementId, Map<String, Object> localExtra) {
        try {
            // A null extra is not stored and leaves any earlier map in place, yet null is still
            // passed to the manager below, which is created here if missing.
            if (localExtra != null) {
                mLocalExtras.put(typedKey(adType, placementId), localExtra);
            }
            AbstractAdsManager manager = getOrCreateAdsManager(adType, placementId);
            if (manager != null) {
                manager.setLocalExtra(localExtra);
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "setLocalExtra");
        }
    }

    /**
     * requestId is a won bid's request id (null or empty for a normal load); params are extra
     * request parameters for this load only (may be null).
     */
    public void loadAd(int adType, String placementId, String requestId, Map<String, Object> params) {
        try {
            // Every load goes through getOrCreateAdsManager, so a full-screen placement loads even
            // when no listener was set; for types 1, 4 and 5 it only finds a manager already
            // registered with that type and never creates one.
            AbstractAdsManager manager = getOrCreateAdsManager(adType, placementId);
            if (manager == null) {
                return;
            }
            DeveloperLog.LogD(TAG + ", loadAd, adType = " + adType + ", placementId = " + placementId + ", requestId = " + requestId);
            manager.loadAds(requestId, params);
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "loadAd");
        }
    }

    /**
     * Shows the loaded ad. The manager reports a show failure (e.g. 305 when nothing is ready) to
     * its listener. Without a manager there is no listener to tell, so the call is only logged.
     */
    public void showAd(int adType, String placementId) {
        try {
            // Only looks up and never creates, because a new manager would have nothing loaded.
            AbstractAdsManager manager = getAdsManager(adType, placementId);
            if (manager == null) {
                DeveloperLog.LogE(TAG + ", showAd, no ad loaded for placementId = " + placementId + ", adType = " + adType);
                return;
            }
            manager.showAds();
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "showAd");
        }
    }

    public boolean isReady(int adType, String placementId) {
        try {
            AbstractAdsManager manager = getAdsManager(adType, placementId);
            // Short-circuits, so a missing manager gives false without being touched; an exception
            // also gives false.
            return manager != null && manager.isReady();
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "isReady");
            return false;
        }
    }

    /**
     * The price of the ready ad, or 0 when none is ready.
     */
    public float getCachedAdPrice(int adType, String placementId) {
        try {
            AbstractAdsManager manager = getAdsManager(adType, placementId);
            // The ready check comes first, so no price is returned for an ad that is not ready: no
            // manager, or a manager still loading, both give 0f.
            if (manager == null || !manager.isReady()) {
                return 0f;
            }
            return manager.getAdPrice();
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "getCachedAdPrice");
            return 0f;
        }
    }

    /**
     * Destroys the placement's manager of this type; the manager removes itself from the registry.
     * A full-screen ad that is on screen is kept until it closes.
     */
    public void destroy(int adType, String placementId) {
        try {
            // The stored listener is removed first, so a manager made later for this placement
            // starts without the old callbacks; stored extras are kept.
            mListeners.remove(typedKey(adType, placementId));
            AbstractAdsManager manager = getAdsManager(adType, placementId);
            if (manager != null) {
                manager.destroy();
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "destroy");
        }
    }

    // ---- banner, native and interact managers

    /**
     * Creates the manager of one BannerAd, which lays the banner out in container, and registers
     * it under the options' placement id.
     */
    public BannerImp createBannerManager(BannerAdOptions options, FrameLayout container) {
        // Takes no lock and checks no type, so it replaces any manager registered under the id;
        // options must not be null, and with no try/catch any exception reaches the caller.
        BannerImp manager = new BannerImp(options, container);
        mAdsManagers.put(keyOf(options.getPlacementId()), manager);
        return manager;
    }

    /**
     * Starts one native load with a new manager, so every loaded NativeAd keeps its own manager.
     * The new manager replaces the placement's registry entry.
     */
    public void loadNativeAd(Context context, String placementId, NativeAdOptions adOptions, VideoOptions videoOptions) {
        try {
            NativeImp manager = new NativeImp(keyOf(placementId));
            manager.setViewContext(context);
            manager.setAdOptions(adOptions);
            manager.setVideoOptions(videoOptions);
            mAdsManagers.put(keyOf(placementId), manager);

            manager.setListener(adOptions.getLoadListener());
            manager.setLocalExtra(adOptions.getLocalExtra());
            DeveloperLog.LogD(TAG + ", loadNativeAd, placementId = " + placementId + ", requestId = " + adOptions.getRequestId());
            // Loading is the last step, so the listener and extras are set before any result can
            // come back.
            manager.loadAds(adOptions.getRequestId());
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "loadNativeAd");
        }
    }

    /**
     * The interact entry: loads the placement's entrance into a new FrameLayout that the listener
     * receives in onInteractAdReady. A failed load retries by itself after the placement's
     * interval, until {@link #destroyInteractAd(String)}. An earlier interact manager of the
     * placement is destroyed first.
     */
    public void loadInteractAd(Context context, String placementId, InteractAdOptions options, InteractAdListener listener) {
        try {
            // Destroying the old manager first stops its reloads; once the new entry replaces it
            // in the registry, destroyInteractAd could no longer reach it.
            AbstractAdsManager old = getAdsManager(AD_TYPE_INTERACT, placementId);
            if (old != null) {
                old.destroy();
            }
            // An activity context is needed for a floating entrance (it goes on the activity's root
            // view); the application context can only make a plain entrance view.
            Context viewContext = context != null ? context : ApplicationUtil.getInstance().getApplicationContext();
            InteractImp manager = new InteractImp(keyOf(placementId), new FrameLayout(viewContext));
            manager.setAdOptions(options);
            mAdsManagers.put(keyOf(placementId), manager);
            manager.setListener(listener);
            manager.loadAds();
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "loadInteractAd");
        }
    }

    /**
     * Stops the entrance's reloads and removes it from the screen.
     */
    public void destroyInteractAd(String placementId) {
        destroy(AD_TYPE_INTERACT, placementId);
    }

    /**
     * ConcurrentHashMap takes no null keys; a null id is kept under "" and fails its load with 203.
     */
    private static String keyOf(String placementId) {
        // keyOf(null) and keyOf("") both give "", so they name the same entry.
        return placementId == null ? "" : placementId;
    }

    /**
     * The type prefix keeps listeners of different ad types on one id apart: typedKey(3, "p1") is
     * "3:p1" and typedKey(2, null) is "2:".
     */
    private static String typedKey(int adType, String placementId) {
        return adType + ":" + keyOf(placementId);
    }
}
