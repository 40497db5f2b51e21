/*
 * Callback pair through which one init attempt reports success, or an InternalError, to the app.
 */
package com.dravivan.sdk.core;

import com.dravivan.sdk.utils.error.InternalError;

/**
 * Result of {@link DravivanAds#init}. Both methods are called on the UI thread, and exactly one of
 * them is called per init attempt that gets started.
 */
public interface InitCallback {

    void onSuccess();

    void onError(InternalError result);
}
