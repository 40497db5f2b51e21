package com.dravivan.sdk;

import com.applovin.mediation.adapter.MaxAdapterError;

public class Utils {
    static MaxAdapterError toMaxError(int dravivanError) {
        MaxAdapterError adapterError;
        switch (dravivanError) {
            case 131:
                adapterError = MaxAdapterError.SERVER_ERROR;
                break;
            case 135:
                adapterError = MaxAdapterError.BAD_REQUEST;
                break;
            case 111:
            case 132:
            case 133:
                adapterError = MaxAdapterError.INVALID_CONFIGURATION;
                break;
            // Every unlisted code, including 0, becomes UNSPECIFIED.
            default:
                adapterError = MaxAdapterError.UNSPECIFIED;
                break;
        }
        // The MAX category's code and message are kept, with the Dravivan code carried as the
        // third-party code and an empty third-party message.
        return new MaxAdapterError(adapterError.getErrorCode(), adapterError.getErrorMessage(), dravivanError, "");
    }
}
