/*
 * Holds one ad error: an immutable public code and optional sub-code, a message that callers may
 * extend, and a retry delay for interact ads. toString prints the sub-code and delay only when
 * they are set, for example Error{code=..., message='...'}.
 */
package com.dravivan.sdk.ad.utils.error;

import androidx.annotation.NonNull;

/**
 * An ad load or show error. The code is the public error code (2xx for load, 3xx for show, 4xx for
 * rendering and state errors). The optional error code is an internal sub-code that tells apart the
 * places raising the same public code; errors that carry one are left out of the load-failed
 * reports unless the configuration asks for them.
 */
public class Error {

    private final int mCode;
    private final Integer mErrorCode;
    private String mMessage;
    /**
     * In seconds. Only the interact ad uses it, as the delay before its next load attempt.
     */
    private int mInteractAdIntervalTime;

    public Error(int code, String message) {
        this(code, message, null);
    }

    public Error(int code, String message, Integer errorCode) {
        mCode = code;
        // The message is never null, which appendMessage and toString rely on; a null message
        // becomes "".
        mMessage = message == null ? "" : message;
        mErrorCode = errorCode;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * The internal sub-code, or null when the error was built without one.
     */
    public Integer getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Adds context such as "placementId:123" to the message, separated by ", ". Empty text is
     * ignored.
     */
    public synchronized void appendMessage(String text) {
        // Example: "no fill" followed by appendMessage("placementId:123") gives "no fill,
        // placementId:123". On an empty message the text is taken as it is, with no leading
        // separator. The method is synchronized so that concurrent appends do not lose text.
        if (text == null || text.isEmpty()) {
            return;
        }
        if (mMessage.isEmpty()) {
            mMessage = text;
        } else {
            mMessage = mMessage + ", " + text;
        }
    }

    public int getInteractAdIntervalTime() {
        return mInteractAdIntervalTime;
    }

    public void setInteractAdIntervalTime(int interactAdIntervalTime) {
        mInteractAdIntervalTime = interactAdIntervalTime;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Error{code=").append(mCode);
        if (mErrorCode != null) {
            sb.append(", errorCode=").append(mErrorCode);
        }
        sb.append(", message='").append(mMessage).append('\'');
        // A zero or negative delay counts as unset and is not printed.
        if (mInteractAdIntervalTime > 0) {
            sb.append(", interactAdIntervalTime=").append(mInteractAdIntervalTime);
        }
        return sb.append('}').toString();
    }
}
