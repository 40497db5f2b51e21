/*
 * Wraps a string as a POST body whose content type is always UTF-8 JSON, whatever the text holds;
 * toString returns the body text itself.
 */
package com.dravivan.sdk.utils.request.network;

/**
 * A text body, sent as UTF-8 JSON.
 */
public class StringRequestBody implements RequestBody {

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final String mBody;

    public StringRequestBody(String body) {
        // A null body is sent as an empty one.
        this.mBody = body == null ? "" : body;
    }

    public String getBody() {
        return mBody;
    }

    @Override
    public String contentType() {
        return CONTENT_TYPE;
    }

    @Override
    public String toString() {
        return mBody;
    }
}
