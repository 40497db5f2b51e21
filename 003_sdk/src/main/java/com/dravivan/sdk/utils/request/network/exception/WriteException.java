/*
 * IOException subtype wrapping the cause when sending a request body fails.
 */
package com.dravivan.sdk.utils.request.network.exception;

import java.io.IOException;

/**
 * Writing a request body failed.
 */
public class WriteException extends IOException {

    public WriteException(Throwable cause) {
        super(cause);
    }
}
