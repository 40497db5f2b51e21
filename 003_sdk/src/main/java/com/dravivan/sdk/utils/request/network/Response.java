/*
 * Wraps the status, headers and OkHttp body of one finished call and controls access to that body.
 * getBodyStream hands out the raw or unzipped stream, getBodyString reads it all once and caches
 * the text, and close releases it once. All three lock on the instance and share the mClosed and
 * mBodyString state, so a read racing a close either finishes or sees the closed flag. Instances
 * come only from newBuilder().build(), since the constructor is private.
 */
package com.dravivan.sdk.utils.request.network;

import com.dravivan.sdk.utils.IOUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.request.network.connect.OkhttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

/**
 * A response of the SDK's HTTP layer: status code, headers and the OkHttp body. The body is read
 * once; {@link #getBodyString()} keeps the text, so it can be asked for again. The receiver must
 * close the response ({@code IOUtil.closeQuietly(response)}) to free the connection.
 */
public class Response implements Closeable {

    private final String mRequestUrl;
    private final boolean mIsOkhttp;
    private final int mCode;
    private final Headers mHeaders;
    /**
     * May be null; then every read yields an empty result and close has nothing to release.
     */
    private final ResponseBody mOkHttpBody;
    private final OkhttpConnection mConnection;

    /**
     * Null until the first successful getBodyString; once set it is returned even after close,
     * because the cache check comes before any stream is opened.
     */
    private String mBodyString;
    private boolean mClosed;

    private Response(Builder builder) {
        this.mRequestUrl = builder.requestUrl;
        this.mIsOkhttp = builder.isOkhttp;
        this.mCode = builder.code;
        // Null headers become an empty set so isGzipEncoded can read them without a null check.
        this.mHeaders = builder.headers == null ? new Headers() : builder.headers;
        this.mOkHttpBody = builder.okHttpBody;
        this.mConnection = builder.okhttpConnection;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int code() {
        return mCode;
    }

    /**
     * The body as a stream, for large bodies such as downloads. It is unzipped when the server sent
     * it gzip-encoded. A response without a body gives an empty stream.
     */
    public synchronized InputStream getBodyStream() throws IOException {
        // getBodyString reaches this only when nothing is cached and a body exists, so on a closed
        // response it throws this same IOException.
        if (mClosed) {
            throw new IOException("response is closed: " + mRequestUrl);
        }
        if (mOkHttpBody == null) {
            return new java.io.ByteArrayInputStream(new byte[0]);
        }
        InputStream in = mOkHttpBody.byteStream();
        // OkHttp unzips by itself only when it added Accept-Encoding. The SDK's headers ask for
        // gzip explicitly, and then the body arrives still encoded.
        if (isGzipEncoded()) {
            in = new GZIPInputStream(in);
        }
        return in;
    }

    /**
     * The body as text, read on the first call and kept for later ones. The charset comes from
     * the Content-Type, UTF-8 by default. A response without a body gives "".
     */
    public synchronized String getBodyString() throws IOException {
        if (mBodyString != null) {
            return mBodyString;
        }
        // Checked before getBodyStream, so a response without a body yields "" even after close.
        if (mOkHttpBody == null) {
            mBodyString = "";
            return mBodyString;
        }
        InputStream in = null;
        try {
            in = getBodyStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded only after the whole body is buffered, so a multi-byte character split
            // across two 8192-byte reads is not broken.
            mBodyString = new String(out.toByteArray(), charset());
        } catch (java.io.EOFException e) {
            // A gzip header on an empty body, as some servers send with 204.
            mBodyString = "";
        } finally {
            // Runs on every outcome, including the empty-gzip case; the Response's own mClosed
            // flag is left unchanged, so close() is still needed.
            IOUtil.closeQuietly(in);
        }
        return mBodyString;
    }

    private boolean isGzipEncoded() {
        // Headers.get matches the name in any case, and any value containing "gzip", such as
        // "GZIP" or "x-gzip", counts as encoded.
        List<String> encodings = mHeaders.get("Content-Encoding");
        if (encodings == null) {
            return false;
        }
        for (String encoding : encodings) {
            if (encoding != null && encoding.toLowerCase(Locale.US).contains("gzip")) {
                return true;
            }
        }
        return false;
    }

    private Charset charset() {
        MediaType type = mOkHttpBody == null ? null : mOkHttpBody.contentType();
        // MediaType.charset(null) returns null when the type names no charset, so
        // "application/json" falls back to UTF-8 while "text/plain; charset=ISO-8859-1" gives
        // ISO-8859-1.
        Charset charset = type == null ? null : type.charset(null);
        return charset == null ? StandardCharsets.UTF_8 : charset;
    }

    /**
     * Closes the body, which returns the connection to the pool. Calling it again does nothing.
     */
    @Override
    public synchronized void close() {
        if (mClosed) {
            return;
        }
        // Flagged before closing, so a second call returns at once even when the first close
        // threw.
        mClosed = true;
        if (mOkHttpBody == null) {
            return;
        }
        try {
            mOkHttpBody.close();
        } catch (Throwable e) {
            DeveloperLog.LogD("Response close error, url = " + mRequestUrl, e);
            // The body could not release the call; cancelling it frees the connection instead.
            if (mConnection != null) {
                try {
                    mConnection.cancel();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Response{code=" + mCode + ", url=" + mRequestUrl + ", okhttp=" + mIsOkhttp + "}";
    }

    /**
     * Unset fields stay null, false or 0 and build() checks none of them, so a Response with code
     * 0 and no body can be built.
     */
    public static final class Builder {
        private String requestUrl;
        private boolean isOkhttp;
        private int code;
        private Headers headers;
        private ResponseBody okHttpBody;
        private OkhttpConnection okhttpConnection;

        private Builder() {
        }

        public Builder requestUrl(String requestUrl) {
            this.requestUrl = requestUrl;
            return this;
        }

        public Builder isOkhttp(boolean isOkhttp) {
            this.isOkhttp = isOkhttp;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder headers(Headers headers) {
            this.headers = headers;
            return this;
        }

        public Builder okHttpBody(ResponseBody body) {
            this.okHttpBody = body;
            return this;
        }

        public Builder okhttpConnection(OkhttpConnection connection) {
            this.okhttpConnection = connection;
            return this;
        }

        public Response build() {
            return new Response(this);
        }
    }
}
