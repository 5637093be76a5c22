// Stand-in for the Google Mobile Ads SDK (not served by any registry): why an ad did not load.
package com.google.android.gms.ads;

public final class LoadAdError {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int mCode;
    private final String mMessage;
    private final String mDomain;

    public LoadAdError(int code, String message, String domain) {
        mCode = code;
        mMessage = message;
        mDomain = domain;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDomain() {
        return mDomain;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + mCode + ", message=" + mMessage + ", domain=" + mDomain + "}";
    }
}
