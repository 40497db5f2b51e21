// Stand-in for the Google Mobile Ads AdError (com.google.android.gms.ads), which no registry
// serves whole: a value that holds the code, message and domain it is given. Plain stand-in, not
// the real library.
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        // A flat string here, unlike the real AdError, whose toString gives its fields as JSON.
        return "AdError{code=" + code + ", message=" + message + ", domain=" + domain + "}";
    }
}
