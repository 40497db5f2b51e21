/*
 * Holds raw bytes for a POST body together with a content type that is settled once at
 * construction, so contentType() returns the same finished string on every call.
 */
package com.dravivan.sdk.utils.request.network;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * A binary body, such as gzip-compressed JSON, with its own content type.
 */
public class ByteRequestBody implements RequestBody {

    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    private final byte[] mBody;
    private final String mContentType;

    /**
     * @param body        the bytes to send; null sends an empty body
     * @param charset     charset of the text the bytes encode; added to the content type when it
     *                    names none
     * @param contentType media type of the bytes, e.g. "application/gzip"
     */
    public ByteRequestBody(byte[] body, Charset charset, String contentType) {
        // The array is kept, not copied: changing it afterwards changes what getBody() returns.
        this.mBody = body == null ? new byte[0] : body;
        String type = TextUtils.isEmpty(contentType) ? DEFAULT_CONTENT_TYPE : contentType;
        // Example: "application/gzip" with UTF-8 becomes "application/gzip; charset=UTF-8", while
        // a type already holding "Charset=" in any case stays as given.
        if (charset != null && !type.toLowerCase(Locale.US).contains("charset=")) {
            type = type + "; charset=" + charset.name();
        }
        this.mContentType = type;
    }

    public byte[] getBody() {
        return mBody;
    }

    @Override
    public String contentType() {
        return mContentType;
    }
}
