/*
 * Supplies what MAX gives a mediation adapter. Params carries the parameter bundles, the placement
 * id and the local extras through both the init and the response parameter interfaces. Calls is
 * one dynamic proxy that implements every listener interface MAX hands out. It records each call's
 * name and arguments in two parallel lists, which callers then poll with has and read with first
 * or list. describe gives MAX's error, reward and native ad values, and views, a readable form for
 * printing.
 */
package com.dravivan.sdk.example;

import android.os.Bundle;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * MAX's side of the adapter, which MAX itself plays on a device: the parameters it hands the
 * adapter and the listeners it gives it. For the MAX example and the adapter's tests.
 */
public final class MaxHost {

    private MaxHost() {
    }

    /**
     * The parameters MAX builds for one network: server parameters ("app_id" for init), custom
     * parameters (the native template's "adType"), the third-party placement id and the app's
     * local extras.
     */
    public static final class Params implements MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
        /**
         * Final, though its contents change: app_id goes in when the key is given.
         */
        public final Bundle server = new Bundle();
        /**
         * Not final, so a caller can set it to null to act as MAX sending no custom parameters.
         */
        public Bundle custom = new Bundle();
        public final Map<String, Object> localExtras = new HashMap<>();
        private final String placementId;

        public Params(String appKey, String placementId) {
            this.placementId = placementId;
            // A null key leaves "app_id" absent from the server bundle.
            if (appKey != null) {
                server.putString("app_id", appKey);
            }
        }

        @Override public String getThirdPartyAdPlacementId() { return placementId; }
        /**
         * No bid response and a zero expiry, so every load is a plain, non-bidding request.
         */
        @Override public String getBidResponse() { return null; }
        @Override public long getBidExpirationMillis() { return 0; }
        @Override public String getAdUnitId() { return "max-ad-unit"; }
        @Override public Map<String, Object> getLocalExtraParameters() { return localExtras; }
        @Override public Bundle getServerParameters() { return server; }
        @Override public Bundle getCustomParameters() { return custom; }
        /**
         * The three consent flags and the consent string all return null here; the tests set
         * consent through AppLovinPrivacySettings instead.
         */
        @Override public Boolean hasUserConsent() { return null; }
        @Override public Boolean isAgeRestrictedUser() { return null; }
        @Override public Boolean isDoNotSell() { return null; }
        @Override public String getConsentString() { return null; }
        @Override public boolean isTesting() { return false; }
    }

    /**
     * One object for every listener MAX hands an adapter; each call is recorded (name and
     * arguments) and, when {@code print} is set, printed as it arrives.
     */
    public static final class Calls {
        /**
         * names and args are parallel lists: index i in both belongs to the same call.
         * Copy-on-write lets a waiting thread read them while listener calls are appended.
         */
        public final List<String> names = new CopyOnWriteArrayList<>();
        public final List<Object[]> args = new CopyOnWriteArrayList<>();
        public final Object listener;
        private final boolean print;

        public Calls(boolean print) {
            this.print = print;
            // One proxy implements all five listener interfaces, so the same object serves as
            // completion, ad view, interstitial, rewarded or native listener, and the accessors
            // below are plain casts.
            listener = Proxy.newProxyInstance(MaxHost.class.getClassLoader(), new Class<?>[]{
                    MaxAdapter.OnCompletionListener.class, MaxAdViewAdapterListener.class,
                    MaxInterstitialAdapterListener.class, MaxRewardedAdapterListener.class,
                    MaxNativeAdAdapterListener.class}, (proxy, method, a) -> {
                // A no-argument method arrives with null arguments; an empty array keeps the
                // recording and the printing uniform.
                Object[] values = a == null ? new Object[0] : a;
                switch (method.getName()) {
                    // Object's own methods are answered here without being recorded, so a hashCode
                    // or toString call never shows up as a listener call. equals compares by
                    // identity.
                    case "toString": return "MaxHost.Calls";
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == values[0];
                    default: break;
                }
                names.add(method.getName());
                args.add(values);
                if (this.print) {
                    System.out.println(method.getName() + "(" + Arrays.stream(values).map(MaxHost::describe)
                            .collect(Collectors.joining(", ")) + ")");
                }
                // Every listener method returns void, so null is returned for all of them.
                return null;
            });
        }

        public MaxAdapter.OnCompletionListener completion() { return (MaxAdapter.OnCompletionListener) listener; }
        public MaxAdViewAdapterListener adView() { return (MaxAdViewAdapterListener) listener; }
        public MaxInterstitialAdapterListener interstitial() { return (MaxInterstitialAdapterListener) listener; }
        public MaxRewardedAdapterListener rewarded() { return (MaxRewardedAdapterListener) listener; }
        public MaxNativeAdAdapterListener nativeAd() { return (MaxNativeAdAdapterListener) listener; }

        /** Whether a call of that name has arrived. */
        public boolean has(String name) {
            return names.contains(name);
        }

        /** The arguments of the first call of that name. */
        public Object[] first(String name) {
            // Reads from the first matching index. If no call of that name has arrived, indexOf
            // gives -1 and get throws, so callers check has first.
            return args.get(names.indexOf(name));
        }

        public List<String> list() {
            // A copy, so later calls do not change a list a caller has already taken.
            return new ArrayList<>(names);
        }
    }

    /**
     * Anything not matched by the cases below, null included, is printed through String.valueOf.
     */
    static String describe(Object value) {
        if (value instanceof com.applovin.mediation.MaxError e) {
            return "MaxAdapterError{code=" + e.getCode() + ", message=" + e.getMessage()
                    + ", mediatedNetworkErrorCode=" + e.getMediatedNetworkErrorCode() + "}";
        }
        if (value instanceof com.applovin.mediation.MaxReward r) {
            return "MaxReward{" + r.getAmount() + " " + r.getLabel() + "}";
        }
        if (value instanceof com.applovin.mediation.nativeAds.MaxNativeAd n) {
            return "MaxNativeAd{title=" + n.getTitle() + ", body=" + n.getBody() + ", cta=" + n.getCallToAction()
                    + ", mediaView=" + (n.getMediaView() == null ? null : n.getMediaView().getClass().getSimpleName()) + "}";
        }
        if (value instanceof android.view.View v) {
            return v.getClass().getSimpleName();
        }
        return String.valueOf(value);
    }
}
