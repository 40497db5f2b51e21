/*
 * Opens the SDK's single SQLite database through a lazily built helper shared by the whole
 * process. It defines the campaigns table and its lookup index. The schema is created on first
 * open. On any version change, up or down, the table is dropped and rebuilt, so cached rows never
 * outlive a schema change. The column constants let classes in this package write queries against
 * the same names.
 */
package com.dravivan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * The SDK's SQLite database. It holds the campaign cache (table {@value #TABLE_CAMPAIGNS}): ads
 * kept so a placement can be served again when a load fails or a loaded ad expires.
 */
public class MATDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "MATDBHelper";
    private static final String DB_NAME = "dravivan_sdk.db";
    private static final int DB_VERSION = 1;

    /**
     * These names are package-private so query code in this package uses the exact names the
     * schema was created with.
     */
    static final String TABLE_CAMPAIGNS = "campaigns";
    static final String COLUMN_ID = "id";
    static final String COLUMN_PLACEMENT_ID = "placement_id";
    static final String COLUMN_AD_TYPE = "ad_type";
    static final String COLUMN_CAMPAIGN_DATA = "campaign_data";
    static final String COLUMN_STATUS = "status";
    static final String COLUMN_PRICE = "price";
    static final String COLUMN_CREATE_TIME = "create_time";
    static final String COLUMN_EXPIRE_TIME = "expire_time";

    /**
     * Inserts that omit status get 1, and inserts that omit price get 0. id is the primary key, so
     * a plain insert of an existing id fails unless the caller asks for replace-on-conflict.
     */
    private static final String CREATE_CAMPAIGNS = "CREATE TABLE IF NOT EXISTS " + TABLE_CAMPAIGNS + " ("
            + COLUMN_ID + " TEXT PRIMARY KEY, "
            + COLUMN_PLACEMENT_ID + " TEXT NOT NULL, "
            + COLUMN_AD_TYPE + " TEXT, "
            + COLUMN_CAMPAIGN_DATA + " TEXT NOT NULL, "
            + COLUMN_STATUS + " INTEGER NOT NULL DEFAULT 1, "
            + COLUMN_PRICE + " REAL NOT NULL DEFAULT 0, "
            + COLUMN_CREATE_TIME + " INTEGER NOT NULL, "
            + COLUMN_EXPIRE_TIME + " INTEGER NOT NULL)";
    /**
     * The index columns go placement, then ad type, then status. It serves lookups that filter on
     * placement first. A query on ad type or status alone cannot use its leading column.
     */
    private static final String CREATE_CAMPAIGNS_INDEX = "CREATE INDEX IF NOT EXISTS idx_campaigns_lookup ON "
            + TABLE_CAMPAIGNS + " (" + COLUMN_PLACEMENT_ID + ", " + COLUMN_AD_TYPE + ", " + COLUMN_STATUS + ")";

    /**
     * volatile, so the double-checked locking in getInstance never hands another thread a
     * reference to a half-built helper.
     */
    private static volatile MATDBHelper sInstance;

    public static MATDBHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MATDBHelper.class) {
                if (sInstance == null) {
                    // The application context is stored so the singleton does not keep the first
                    // caller's activity or service alive.
                    sInstance = new MATDBHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private MATDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DeveloperLog.LogD(TAG + " onCreate");
        // The table is created before the index because the index refers to it.
        db.execSQL(CREATE_CAMPAIGNS);
        db.execSQL(CREATE_CAMPAIGNS_INDEX);
    }

    /**
     * The table only caches ads, so a new schema starts empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DeveloperLog.LogD(TAG + " onUpgrade " + oldVersion + " -> " + newVersion);
        // Every cached row is lost on a version change, which is acceptable only because the table
        // is a cache.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAMPAIGNS);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the drop-and-recreate path. Without this override, SQLiteOpenHelper
        // throws when the stored version is newer than DB_VERSION.
        onUpgrade(db, oldVersion, newVersion);
    }
}
