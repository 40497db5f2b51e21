/*
 * Keeps a database-backed stock of interstitial ads for one placement, with one manager per
 * placement. Loaded ads go through adBeanToCampaign and insertCampaign, shown ads are marked with
 * updateCampaignStatus, and getCacheCampaignByType returns the best row still usable.
 * startPollIfNeeded schedules poll on the SDK thread. Each poll round deletes dead rows, loads one
 * ad through a private InterstitialImp when stock is low, and schedules the next round. The rounds
 * continue until release. All database access goes through getDatabase; when that fails, every
 * method treats it as an empty cache.
 */
package com.dravivan.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dravivan.sdk.ad.utils.Encrypter;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.InitImp;
import com.dravivan.sdk.core.imp.interstitial.InterstitialImp;
import com.dravivan.sdk.utils.PlacementUtils;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.lifecycle.ActLifecycle;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Placement;

/**
 * The campaign cache of one interstitial placement: ads kept in the database so the placement can
 * still be served when a load fails or the loaded ad has expired. While its poll runs, loaded ads
 * are stored (status 1), ads shown are marked used (status 2), and a background load every few
 * minutes keeps a few ads in stock while the app is in the foreground. Polling runs only for a
 * configured interstitial placement after init; until then {@link #isPollNotStarted()} is true and
 * the cache is not used.
 */
public class CampaignManager {

    private static final String TAG = "CampaignManager";
    /**
     * Time between two background checks of the stock.
     */
    private static final long POLL_INTERVAL_MS = 5 * 60 * 1000L;
    /**
     * A background load runs only while fewer ads than this are available.
     */
    private static final int MAX_AVAILABLE = 3;
    /**
     * Used or expired rows are kept this long before they are deleted.
     */
    private static final long KEEP_DEAD_ROWS_MS = 24 * 60 * 60 * 1000L;
    /**
     * Compared with the placement's type; only type 2 starts polling.
     */
    private static final int AD_TYPE_INTERSTITIAL = 2;

    private final Context mContext;
    private final String mPlacementId;
    /**
     * Both flags are volatile because isPollNotStarted and poll read them outside the synchronized
     * methods.
     */
    private volatile boolean mPollStarted;
    private volatile boolean mReleased;
    /**
     * Runs the background loads. It is a manager of its own, never registered with the SDK, so the
     * app's manager for this placement is not disturbed.
     */
    private AbstractAdsManager mPollAdsManager;
    /**
     * One fixed Runnable, so release can remove the pending round from the SDK thread's queue by
     * this reference.
     */
    private final Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            poll();
        }
    };

    CampaignManager(Context context, String placementId) {
        // Holds the application context when there is one, so the manager does not keep an
        // activity alive.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPlacementId = placementId;
    }

    /**
     * True until polling has started (before init, for a placement that is not an interstitial,
     * without a database) and after the manager was released.
     */
    public boolean isPollNotStarted() {
        return !mPollStarted || mReleased;
    }

    /**
     * Starts polling when it can and has not started yet. The first background load comes one
     * interval later.
     */
    synchronized void startPollIfNeeded() {
        // Released is final: once release ran, polling never starts again.
        if (mPollStarted || mReleased) {
            return;
        }
        // Each early return leaves mPollStarted false, so a later call can try again once init,
        // config or database allow it.
        if (!InitImp.isInit()) {
            return;
        }
        Placement placement = PlacementUtils.getPlacement(mPlacementId);
        if (placement == null || placement.getT() != AD_TYPE_INTERSTITIAL) {
            return;
        }
        if (getDatabase() == null) {
            return;
        }
        mPollStarted = true;
        DeveloperLog.LogD(TAG + " poll started, placementId = " + mPlacementId);
        // The first round runs one interval (5 minutes) after start, not at once.
        MatThreadUtil.getInstance().runOnMatThread(mPollTask, POLL_INTERVAL_MS);
    }

    /**
     * Stops polling for good; the stored campaigns stay for a later manager.
     */
    synchronized void release() {
        // The flag is set before the removal, so a round already running sees it and does not
        // schedule another.
        mReleased = true;
        MatThreadUtil.getInstance().removeFromMatThread(mPollTask);
        DeveloperLog.LogD(TAG + " released, placementId = " + mPlacementId);
    }

    /**
     * The campaign row for an ad; null when the ad cannot be stored (no bid or no response JSON).
     * The row id is the ad's unique id, so the same ad always gives the same row.
     */
    public Campaign adBeanToCampaign(AdBean adBean) {
        if (adBean == null) {
            return null;
        }
        Bidresp bid = adBean.getBidBean();
        String data = adBean.getSourceJson();
        // The row needs both the bid and the raw response; without either the ad is not cached.
        if (bid == null || TextUtils.isEmpty(data)) {
            return null;
        }
        String id = adBean.getUniqueId();
        if (TextUtils.isEmpty(id)) {
            // This fallback changes with the load time, so the same creative loaded twice gives
            // two rows.
            id = Encrypter.md5(mPlacementId + "|" + bid.getCrid() + "|" + adBean.getLoadTime());
        }
        Campaign campaign = new Campaign();
        campaign.setId(id);
        campaign.setPlacementId(mPlacementId);
        campaign.setAdType(bid.getAdType());
        campaign.setCampaignData(data);
        campaign.setStatus(Campaign.STATUS_AVAILABLE);
        campaign.setPrice(bid.getPrice());
        campaign.setCreateTime(adBean.getLoadTime());
        // For example, load time 1,000,000 and a bid expire of 600 give an expire time of
        // 1,600,000.
        campaign.setExpireTime(adBean.getLoadTime() + bid.getExpire() * 1000L);
        return campaign;
    }

    /**
     * Stores the campaign, replacing the row of the same ad.
     */
    public void insertCampaign(Campaign campaign) {
        if (campaign == null || TextUtils.isEmpty(campaign.getId())) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MATDBHelper.COLUMN_ID, campaign.getId());
            // A campaign without a placement is stored under this manager's placement.
            values.put(MATDBHelper.COLUMN_PLACEMENT_ID, campaign.getPlacementId() == null ? mPlacementId : campaign.getPlacementId());
            values.put(MATDBHelper.COLUMN_AD_TYPE, campaign.getAdType());
            values.put(MATDBHelper.COLUMN_CAMPAIGN_DATA, campaign.getCampaignData());
            values.put(MATDBHelper.COLUMN_STATUS, campaign.getStatus());
            values.put(MATDBHelper.COLUMN_PRICE, campaign.getPrice());
            values.put(MATDBHelper.COLUMN_CREATE_TIME, campaign.getCreateTime());
            values.put(MATDBHelper.COLUMN_EXPIRE_TIME, campaign.getExpireTime());
            // A row with the same id is replaced whole, status included, so inserting an ad again
            // resets it to the status the campaign carries.
            db.insertWithOnConflict(MATDBHelper.TABLE_CAMPAIGNS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            DeveloperLog.LogD(TAG + " insertCampaign " + campaign);
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal.
            DeveloperLog.LogD(TAG + " insertCampaign failed: " + e);
        }
    }

    public void updateCampaignStatus(String id, int status) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MATDBHelper.COLUMN_STATUS, status);
            // An id with no row changes nothing.
            db.update(MATDBHelper.TABLE_CAMPAIGNS, values, MATDBHelper.COLUMN_ID + " = ?", new String[]{id});
        } catch (Exception e) {
            DeveloperLog.LogD(TAG + " updateCampaignStatus failed: " + e);
        }
    }

    /**
     * The best available, unexpired campaign of this placement with the given bid ad type (any
     * type when null): the highest price, then the newest. Null when there is none.
     */
    public Campaign getCacheCampaignByType(Context context, String adType) {
        // A null context falls back to the manager's own context.
        SQLiteDatabase db = getDatabase(context);
        if (db == null) {
            return null;
        }
        StringBuilder selection = new StringBuilder()
                .append(MATDBHelper.COLUMN_PLACEMENT_ID).append(" = ? AND ")
                .append(MATDBHelper.COLUMN_STATUS).append(" = ? AND ")
                .append(MATDBHelper.COLUMN_EXPIRE_TIME).append(" > ?");
        // Only rows expiring after this moment count; a row expiring exactly now is excluded.
        String now = String.valueOf(System.currentTimeMillis());
        String[] args;
        // A null type adds no type filter and uses three arguments instead of four.
        if (adType != null) {
            selection.append(" AND ").append(MATDBHelper.COLUMN_AD_TYPE).append(" = ?");
            args = new String[]{mPlacementId, String.valueOf(Campaign.STATUS_AVAILABLE), now, adType};
        } else {
            args = new String[]{mPlacementId, String.valueOf(Campaign.STATUS_AVAILABLE), now};
        }
        Cursor cursor = null;
        try {
            cursor = db.query(MATDBHelper.TABLE_CAMPAIGNS, null, selection.toString(), args, null, null,
                    MATDBHelper.COLUMN_PRICE + " DESC, " + MATDBHelper.COLUMN_CREATE_TIME + " DESC", "1");
            // No matching row gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Campaign campaign = new Campaign();
            campaign.setId(cursor.getString(cursor.getColumnIndexOrThrow(MATDBHelper.COLUMN_ID)));
            campaign.setPlacementId(cursor.getString(cursor.getColumnIndexOrThrow(MATDBHelper.COLUMN_PLACEMENT_ID)));
            campaign.setAdType(cursor.getString(cursor.getColumnIndexOrThrow(MATDBHelper.COLUMN_AD_TYPE)));
            campaign.setCampaignData(cursor.getString(cursor.getColumnIndexOrThrow(MATDBHelper.COLUMN_CAMPAIGN_DATA)));
            campaign.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(MATDBHelper.COLUMN_STATUS)));
            campaign.setPrice(cursor.getFloat(cursor.getColumnIndexOrThrow(MATDBHelper.COLUMN_PRICE)));
            campaign.setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow(MATDBHelper.COLUMN_CREATE_TIME)));
            campaign.setExpireTime(cursor.getLong(cursor.getColumnIndexOrThrow(MATDBHelper.COLUMN_EXPIRE_TIME)));
            DeveloperLog.LogD(TAG + " getCacheCampaignByType " + adType + " -> " + campaign);
            return campaign;
        } catch (Exception e) {
            DeveloperLog.LogD(TAG + " getCacheCampaignByType failed: " + e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * One poll round on the SDK thread: drop dead rows, and load one ad in the background when the
     * app is in the foreground and the stock is low. Then the next round is scheduled.
     */
    private void poll() {
        if (mReleased) {
            return;
        }
        try {
            deleteDeadRows();
            // Stock is topped up only while the app is in the foreground and the SDK is
            // initialised; dead rows are cleaned either way.
            if (!ActLifecycle.isBackgroundRun() && InitImp.isInit()) {
                int available = countAvailable();
                DeveloperLog.LogD(TAG + " poll, placementId = " + mPlacementId + ", available = " + available);
                // At most one load per round: 2 available starts a load, 3 or more does not.
                if (available < MAX_AVAILABLE) {
                    if (mPollAdsManager == null) {
                        // Built once and reused by later rounds; the poll-load flag marks its
                        // loads as background ones.
                        mPollAdsManager = new InterstitialImp(mPlacementId);
                        mPollAdsManager.setAdPollLoad(true);
                    }
                    mPollAdsManager.loadAds();
                }
            }
        } catch (Exception e) {
            DeveloperLog.LogD(TAG + " poll failed: " + e);
        }
        // The next round is scheduled even after an exception; only release ends the chain.
        if (!mReleased) {
            MatThreadUtil.getInstance().runOnMatThread(mPollTask, POLL_INTERVAL_MS);
        }
    }

    private int countAvailable() {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + MATDBHelper.TABLE_CAMPAIGNS + " WHERE "
                            + MATDBHelper.COLUMN_PLACEMENT_ID + " = ? AND " + MATDBHelper.COLUMN_STATUS + " = ? AND "
                            + MATDBHelper.COLUMN_EXPIRE_TIME + " > ?",
                    new String[]{mPlacementId, String.valueOf(Campaign.STATUS_AVAILABLE),
                            String.valueOf(System.currentTimeMillis())});
            // A query failure here propagates to poll's catch.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes this placement's rows that expired or were used more than a day ago.
     */
    private void deleteDeadRows() {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        // The cut-off is now minus 24 hours.
        String limit = String.valueOf(System.currentTimeMillis() - KEEP_DEAD_ROWS_MS);
        // A row goes when it expired before the cut-off, or when it is no longer available and was
        // created before the cut-off, whenever it was used.
        db.delete(MATDBHelper.TABLE_CAMPAIGNS, MATDBHelper.COLUMN_PLACEMENT_ID + " = ? AND ("
                        + MATDBHelper.COLUMN_EXPIRE_TIME + " < ? OR (" + MATDBHelper.COLUMN_STATUS + " <> ? AND "
                        + MATDBHelper.COLUMN_CREATE_TIME + " < ?))",
                new String[]{mPlacementId, limit, String.valueOf(Campaign.STATUS_AVAILABLE), limit});
    }

    private SQLiteDatabase getDatabase() {
        return getDatabase(mContext);
    }

    private SQLiteDatabase getDatabase(Context context) {
        try {
            Context ctx = context != null ? context : mContext;
            // Any failure to open the database returns null, which each caller handles as "no
            // cache".
            return MATDBHelper.getInstance(ctx).getWritableDatabase();
        } catch (Exception e) {
            DeveloperLog.LogD(TAG + " database unavailable: " + e);
            return null;
        }
    }
}
