/*
 * Holds the settings given once at SDK start-up: an app key, a logging flag and an optional map of
 * extras. The Builder collects the values in mutable fields, and build passes the builder to the
 * private constructor, which copies them into final fields. Values set on the builder after build
 * do not reach an already built configuration.
 */
package com.dravivan.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What the app hands to {@link com.dravivan.sdk.core.DravivanAds#init}: the app key issued for the
 * app, whether the SDK logs for the developer, and free-form extras (the "mediation" entry names
 * the mediation platform that starts the SDK). Built with {@link Builder}; immutable afterwards.
 */
public class InitConfiguration {

    private final String mAppKey;
    private final boolean mLogEnable;
    private final Map<String, Object> mLocalExtra;

    private InitConfiguration(Builder builder) {
        this.mAppKey = builder.mAppKey;
        this.mLogEnable = builder.mLogEnable;
        // Null stays null, so getLocalExtra can tell "no extras" apart from an empty map.
        // Otherwise the map is copied before it is wrapped, so later changes to the caller's map
        // are not seen.
        this.mLocalExtra = builder.mLocalExtra == null
                ? null
                : Collections.unmodifiableMap(new HashMap<>(builder.mLocalExtra));
    }

    public String getAppKey() {
        return mAppKey;
    }

    public boolean isLogEnable() {
        return mLogEnable;
    }

    /**
     * A read-only copy of the extras given to the builder, or null when none were given.
     */
    public Map<String, Object> getLocalExtra() {
        return mLocalExtra;
    }

    @Override
    public String toString() {
        return "InitConfiguration{appKey=" + mAppKey + ", logEnable=" + mLogEnable
                + ", localExtra=" + mLocalExtra + "}";
    }

    public static class Builder {
        /**
         * Null until appKey is called; build does not check it.
         */
        private String mAppKey;
        /**
         * False until logEnable(true) is called.
         */
        private boolean mLogEnable;
        private Map<String, Object> mLocalExtra;

        public Builder appKey(String appKey) {
            this.mAppKey = appKey;
            return this;
        }

        public Builder logEnable(boolean logEnable) {
            this.mLogEnable = logEnable;
            return this;
        }

        /**
         * The map is copied when {@link #build()} runs, so later changes by the caller are not
         * seen.
         */
        public Builder localExtra(Map<String, Object> localExtra) {
            this.mLocalExtra = localExtra;
            return this;
        }

        public InitConfiguration build() {
            return new InitConfiguration(this);
        }
    }
}
