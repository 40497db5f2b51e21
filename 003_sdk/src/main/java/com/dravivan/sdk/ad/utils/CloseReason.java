/*
 * Lists the reasons a user can pick when closing an ad, pairing each with the fixed string sent in
 * the close report and the English label shown to the user. Declaration order is the enum's
 * ordinal order.
 */
package com.dravivan.sdk.ad.utils;

/**
 * Why the user closed an ad through its close panel. getReason() is the value sent with the close
 * report; getText() is the label shown to the user.
 */
public enum CloseReason {
    NOT_INTERESTED("not_interested", "Not interested"),
    SEEN_TOO_OFTEN("seen_too_often", "Seen this ad too often"),
    INAPPROPRIATE("inappropriate", "Inappropriate content"),
    COVERS_CONTENT("covers_content", "Ad covers content"),
    OTHER("other", "Other");

    private final String mReason;
    private final String mText;

    CloseReason(String reason, String text) {
        mReason = reason;
        mText = text;
    }

    public String getReason() {
        return mReason;
    }

    public String getText() {
        return mText;
    }
}
