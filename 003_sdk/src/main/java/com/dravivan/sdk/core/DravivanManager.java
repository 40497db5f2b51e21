/*
 * Singleton holding the privacy flags and the last init configuration in volatile fields, so a
 * value set on one thread is seen by readers on any other without locks. The setters only store
 * values, and other code reads them when it needs them. initInternal is the recovery path: it
 * rebuilds a configuration when needed and hands it to InitImp with no callback.
 */
package com.dravivan.sdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.dravivan.sdk.InitConfiguration;
import com.dravivan.sdk.utils.lifecycle.ActLifecycle;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.prefs.Preference;

/**
 * Process-wide SDK state that is not init state: the user's privacy choices as the app (or the
 * mediation adapter) passed them, and the configuration of the last init, used to restart init
 * when a load finds the SDK not initialised.
 *
 * Defaults until the app says otherwise: GDPR consent given, sale of data not opted out of, COPPA
 * unknown (-1).
 */
public final class DravivanManager {

    private volatile boolean mGDPRConsent = true;
    private volatile boolean mDoNotSell = false;
    private volatile int mCoppa = -1;
    /**
     * Only ever replaced by a non-null configuration, so a later init(null) does not erase it.
     */
    private volatile InitConfiguration mInitConfiguration;

    private DravivanManager() {
    }

    private static final class Holder {
        private static final DravivanManager INSTANCE = new DravivanManager();
    }

    public static DravivanManager getInstance() {
        return Holder.INSTANCE;
    }

    public void setGDPRConsent(boolean consent) {
        mGDPRConsent = consent;
    }

    /**
     * Whether device identifiers may go with requests and events.
     */
    public boolean isGDPRConsent() {
        return mGDPRConsent;
    }

    public void setDoNotSell(boolean doNotSell) {
        mDoNotSell = doNotSell;
    }

    /**
     * True when the user has opted out of the sale of their data (CCPA). The SDK then collects
     * nothing: init fails with 152, and bidding and event uploads are skipped.
     */
    public boolean isDoNotTrackStatus() {
        return mDoNotSell;
    }

    /**
     * 1 when the app is child-directed, 0 when it is not.
     */
    public void setCoppa(int coppa) {
        // Stored as given, with no range check.
        mCoppa = coppa;
    }

    /**
     * 1 child-directed, 0 not, -1 not set.
     */
    public int getCoppa() {
        return mCoppa;
    }

    void setInitConfiguration(InitConfiguration configuration) {
        if (configuration != null) {
            mInitConfiguration = configuration;
        }
    }

    /**
     * Starts init again, without a callback, with the configuration of the last init call (or
     * the stored app key when there was none in this process). Does nothing while an init is
     * running, once init has succeeded, or when no app key is known.
     */
    public void initInternal() {
        // Checked first so that repeated calls from loads return at once when init has finished or
        // is still running.
        if (InitImp.isInit() || InitImp.isInitRunning()) {
            return;
        }
        // Read once into a local, so a concurrent setInitConfiguration cannot swap it between the
        // null check and its use.
        InitConfiguration configuration = mInitConfiguration;
        if (configuration == null) {
            String appKey = Preference.APP_KEY.getValue();
            if (TextUtils.isEmpty(appKey)) {
                DeveloperLog.LogD("initInternal: no app key known, init not started");
                return;
            }
            // Built from the stored key alone; no other setting is made here, so the builder's
            // defaults apply.
            configuration = new InitConfiguration.Builder().appKey(appKey).build();
        }
        DeveloperLog.LogD("initInternal: starting init again");
        Activity activity = ActLifecycle.getInstance().getActivity();
        InitImp.init(activity, configuration, null);
    }
}
