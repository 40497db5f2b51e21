package com.dravivan.sdk.utils.request.network;

/**
 * Body of a POST request. {@link com.dravivan.sdk.utils.request.network.connect.OkhttpConnection}
 * writes the content of {@link StringRequestBody} and {@link ByteRequestBody}.
 */
public interface RequestBody {

    /**
     * The Content-Type header value of this body.
     */
    String contentType();
}
