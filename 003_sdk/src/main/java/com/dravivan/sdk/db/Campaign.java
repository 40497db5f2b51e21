/*
 * Plain holder for one row of the campaign table: CampaignManager fills it either from a loaded
 * AdBean or from a query and writes each field to its column.
 */
package com.dravivan.sdk.db;

/**
 * One cached ad of the campaign table: the ad response it came from and whether it may still be
 * served.
 */
public class Campaign {

    /** May be served. */
    public static final int STATUS_AVAILABLE = 1;
    /** Shown already, or otherwise used up. */
    public static final int STATUS_INVALID = 2;

    private String mId;
    private String mPlacementId;
    private String mAdType;
    private String mCampaignData;
    /**
     * New campaigns start as available.
     */
    private int mStatus = STATUS_AVAILABLE;
    /**
     * The price ranks cached ads: the manager serves the highest price first.
     */
    private float mPrice;
    private long mCreateTime;
    /**
     * Derived by the manager as the load time plus the bid's expire seconds times 1000.
     */
    private long mExpireTime;

    /**
     * The ad's id: the server's unique id of the answer, so the same ad always maps to the same
     * row.
     */
    public String getId() {
        // When the ad has no unique id, CampaignManager builds one as an MD5 of the placement, the
        // creative id and the load time.
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    /**
     * The bid's ad type, e.g. "interstitial-banner".
     */
    public String getAdType() {
        return mAdType;
    }

    public void setAdType(String adType) {
        mAdType = adType;
    }

    /**
     * The ad response JSON (with the SDK's receive time); AdBean.toAdBean reads it back.
     */
    public String getCampaignData() {
        return mCampaignData;
    }

    public void setCampaignData(String campaignData) {
        mCampaignData = campaignData;
    }

    /**
     * {@link #STATUS_AVAILABLE} or {@link #STATUS_INVALID}.
     */
    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float price) {
        mPrice = price;
    }

    /**
     * Epoch milliseconds at which the ad was received.
     */
    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    /**
     * Epoch milliseconds after which the ad may no longer be served.
     */
    public long getExpireTime() {
        return mExpireTime;
    }

    public void setExpireTime(long expireTime) {
        mExpireTime = expireTime;
    }

    @Override
    public String toString() {
        // The campaign data and the create time are left out of the text.
        return "Campaign{id=" + mId + ", placementId=" + mPlacementId + ", adType=" + mAdType
                + ", status=" + mStatus + ", price=" + mPrice + ", expireTime=" + mExpireTime + "}";
    }
}
