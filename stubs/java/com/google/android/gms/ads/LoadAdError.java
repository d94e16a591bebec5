/*
 * Stand-in for Google Mobile Ads (play-services-ads) API that the served version 19.0.1 lacks.
 * No ad service is reached and no ad is ever served: every load ends in AdListener.onAdFailedToLoad(LoadAdError)
 * with the no-fill code.
 */
package com.google.android.gms.ads;

/** Why an ad request failed; the code is one of AdRequest.ERROR_CODE_*. */
public class LoadAdError {
    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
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
        // The text here is plain key=value, while the library's LoadAdError renders its toString
        // as a JSON object.
        return "LoadAdError{code=" + code + ", message=" + message + ", domain=" + domain + "}";
    }
}
