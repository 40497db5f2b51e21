/*
 * Holds an SDK failure as an immutable code and message, plus a changeable flag saying whether the
 * failure may be reported as an event.
 */
package com.dravivan.sdk.utils.error;

/**
 * An SDK-internal failure, such as an init error, with a numeric code and a readable message.
 * The report flag says whether the failure may be sent to the server as an event; it is on by
 * default.
 */
public class InternalError {

    private final int mErrorCode;
    private final String mErrorMessage;
    /**
     * The only mutable field; callers may clear it to keep a failure from being sent.
     */
    private boolean mReportEvent = true;

    public InternalError(int errorCode, String errorMessage) {
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean getReportEvent() {
        return mReportEvent;
    }

    /**
     * Can be set at any time and is read when the error is handled.
     */
    public void setReportEvent(boolean reportEvent) {
        this.mReportEvent = reportEvent;
    }

    /**
     * Adapters pass this text on as the failure message, e.g.
     * "InternalError{code=135, message=Init Request Error: timeout}".
     */
    @Override
    public String toString() {
        return "InternalError{code=" + mErrorCode + ", message=" + mErrorMessage + "}";
    }
}
