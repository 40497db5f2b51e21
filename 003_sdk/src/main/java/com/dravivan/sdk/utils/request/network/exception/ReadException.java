/*
 * Separates failures on the response side from body-writing failures, which WriteException
 * reports, while both remain IOExceptions.
 */
package com.dravivan.sdk.utils.request.network.exception;

import java.io.IOException;

/**
 * Reading a response failed, or the server answered with an error status (400 and above).
 */
public class ReadException extends IOException {

    public ReadException(String message) {
        super(message);
    }

    public ReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
