/*
 * Every constant pairs a key with a default and a Codec. getValue, setValue and resetValue are all
 * synchronized on the instance, and together they keep an in-memory copy in step with one private
 * SharedPreferences file. mLoaded records that memory already holds the value to return, so
 * storage is read at most once per instance. Writes update memory before handing the change to the
 * editor's apply.
 */
package com.dravivan.sdk.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.helper.ConfigurationHelper;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;

/**
 * A typed value persisted in the SDK's SharedPreferences, with a default for when nothing is
 * stored. The value is also kept in memory: it is read from storage on the first access that has
 * an application context, and every write updates memory at once and storage asynchronously.
 * Without a context (very early, or outside an app) values live in memory only.
 *
 * @param <T> type of the value
 */
public final class Preference<T> {

    /**
     * All constants share this one file, opened in private mode.
     */
    private static final String PREFS_NAME = "dravivan_sdk_prefs";

    public static final Preference<String> APP_KEY =
            new Preference<>("app_key", "", Codec.STRING);
    /**
     * Device id of this app install, generated locally by DeviceUtil and kept across launches.
     */
    public static final Preference<String> APP_SET_ID =
            new Preference<>("app_set_id", "", Codec.STRING);
    /**
     * Advertising id. Google Play services are not used, so it stays empty.
     */
    public static final Preference<String> GAID =
            new Preference<>("gaid", "", Codec.STRING);
    public static final Preference<String> BI_URL =
            new Preference<>("bi_url", "", Codec.STRING);
    public static final Preference<String> SERVER_EVENT_URL =
            new Preference<>("server_event_url", "", Codec.STRING);
    /**
     * The last configuration from the server; stored as the server's JSON.
     */
    public static final Preference<Configurations> CONFIGURATION =
            new Preference<>("configuration", null, Codec.CONFIGURATIONS);
    /**
     * Connect timeout of API requests, in milliseconds.
     */
    public static final Preference<Integer> SSL_TIMEOUT =
            new Preference<>("ssl_timeout", 5000, Codec.INTEGER);
    /**
     * Read timeout of API requests, in milliseconds.
     */
    public static final Preference<Integer> NETWORK_READ_TIMEOUT =
            new Preference<>("network_read_timeout", 12000, Codec.INTEGER);
    /**
     * Whole-call budget of tracking requests, in milliseconds.
     */
    public static final Preference<Integer> FAIL_TIMEOUT =
            new Preference<>("fail_timeout", 6000, Codec.INTEGER);
    public static final Preference<Boolean> USE_OKHTTP =
            new Preference<>("use_okhttp", true, Codec.BOOLEAN);
    public static final Preference<Integer> CURRENT_FAIL_REQUEST_AD_TIMES =
            new Preference<>("current_fail_request_ad_times", 0, Codec.INTEGER);
    /**
     * Epoch milliseconds of the last change of CURRENT_FAIL_REQUEST_AD_TIMES.
     */
    public static final Preference<Long> LAST_UPDATE_FAIL_REQUEST_AD =
            new Preference<>("last_update_fail_request_ad", 0L, Codec.LONG);
    /**
     * The WebView user agent, kept so that later launches need no WebView to know it.
     */
    public static final Preference<String> USER_AGENT =
            new Preference<>("user_agent", "", Codec.STRING);
    /**
     * Epoch milliseconds of the first time the SDK ran in this app install.
     */
    public static final Preference<Long> FIRST_LAUNCH_TIME =
            new Preference<>("first_launch_time", 0L, Codec.LONG);

    private final String mKey;
    private final T mDefaultValue;
    private final Codec<T> mCodec;
    /**
     * Starts as the default and then holds the last value that was loaded, set or reset.
     */
    private T mValue;
    /**
     * Becomes true after a load with storage reachable, a set or a reset. Once it is true,
     * getValue never reads storage again.
     */
    private boolean mLoaded;

    private Preference(String key, T defaultValue, Codec<T> codec) {
        this.mKey = key;
        this.mDefaultValue = defaultValue;
        this.mCodec = codec;
        this.mValue = defaultValue;
    }

    /**
     * The current value, or the default when none is stored. Only CONFIGURATION can return null.
     */
    public synchronized T getValue() {
        if (!mLoaded) {
            SharedPreferences sp = getSharedPreferences();
            if (sp != null) {
                try {
                    // Without this check the numeric codecs would return their own fallback
                    // instead of this Preference's default; for example, SSL_TIMEOUT would read 0
                    // rather than 5000. When the key is absent, mValue stays the default.
                    if (sp.contains(mKey)) {
                        T stored = mCodec.read(sp, mKey);
                        // A codec returns null when it cannot turn the stored form into a value,
                        // as CONFIGURATIONS does for empty text, and the default is used instead.
                        mValue = stored == null ? mDefaultValue : stored;
                    }
                } catch (Exception e) {
                    DeveloperLog.LogD("Preference read " + mKey + " failed: " + e);
                    // A failed read, such as a key stored under another type causing a
                    // ClassCastException, falls back to the default and still counts as loaded.
                    mValue = mDefaultValue;
                }
                // Set only when storage was reachable, so a getValue made before a context exists
                // is tried again on the next call.
                mLoaded = true;
            }
        }
        return mValue;
    }

    /**
     * Stores the value. Null stands for "nothing stored", as {@link #resetValue()} does.
     */
    public synchronized void setValue(T value) {
        // Null never reaches a codec; CONFIGURATIONS would otherwise call getSourceJson on it.
        if (value == null) {
            resetValue();
            return;
        }
        mValue = value;
        // Marking the value loaded stops a later getValue from replacing it with an older stored
        // value, including when no context exists yet.
        mLoaded = true;
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            try {
                SharedPreferences.Editor editor = sp.edit();
                mCodec.write(editor, mKey, value);
                // apply writes to disk in the background, while the in-memory value is already
                // current for every caller.
                editor.apply();
            } catch (Exception e) {
                // A failed write leaves memory changed but storage as it was, so the next process
                // start reads the old value.
                DeveloperLog.LogD("Preference write " + mKey + " failed: " + e);
            }
        }
    }

    /**
     * Removes the stored value, so the default applies again.
     */
    public synchronized void resetValue() {
        // A reset counts as loaded, so getValue returns the default without checking storage.
        mValue = mDefaultValue;
        mLoaded = true;
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            sp.edit().remove(mKey).apply();
        }
    }

    @Override
    public String toString() {
        return "Preference{" + mKey + "}";
    }

    /**
     * Returns null until ApplicationUtil has an application context, and every caller then works
     * on memory only.
     */
    private static SharedPreferences getSharedPreferences() {
        Context context = ApplicationUtil.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Converts a value to and from its SharedPreferences form.
     */
    private interface Codec<T> {

        T read(SharedPreferences sp, String key);

        void write(SharedPreferences.Editor editor, String key, T value);

        Codec<String> STRING = new Codec<String>() {
            @Override
            public String read(SharedPreferences sp, String key) {
                return sp.getString(key, null);
            }

            @Override
            public void write(SharedPreferences.Editor editor, String key, String value) {
                editor.putString(key, value);
            }
        };

        Codec<Integer> INTEGER = new Codec<Integer>() {
            @Override
            public Integer read(SharedPreferences sp, String key) {
                // The 0 is never returned, because getValue calls read only for keys that exist.
                return sp.getInt(key, 0);
            }

            @Override
            public void write(SharedPreferences.Editor editor, String key, Integer value) {
                editor.putInt(key, value);
            }
        };

        Codec<Long> LONG = new Codec<Long>() {
            @Override
            public Long read(SharedPreferences sp, String key) {
                return sp.getLong(key, 0L);
            }

            @Override
            public void write(SharedPreferences.Editor editor, String key, Long value) {
                editor.putLong(key, value);
            }
        };

        Codec<Boolean> BOOLEAN = new Codec<Boolean>() {
            @Override
            public Boolean read(SharedPreferences sp, String key) {
                return sp.getBoolean(key, false);
            }

            @Override
            public void write(SharedPreferences.Editor editor, String key, Boolean value) {
                editor.putBoolean(key, value);
            }
        };

        /**
         * Stored as the server's JSON text and parsed again on read; text that no longer parses
         * reads as null.
         */
        Codec<Configurations> CONFIGURATIONS = new Codec<Configurations>() {
            @Override
            public Configurations read(SharedPreferences sp, String key) {
                String json = sp.getString(key, null);
                // Empty text is read as nothing stored, so getValue falls back to the null
                // default.
                if (json == null || json.isEmpty()) {
                    return null;
                }
                return ConfigurationHelper.parseFormServerResponse(json);
            }

            @Override
            public void write(SharedPreferences.Editor editor, String key, Configurations value) {
                // Stores the JSON the Configurations was parsed from, so a read after a restart
                // parses the same input again.
                editor.putString(key, value.getSourceJson());
            }
        };
    }
}
