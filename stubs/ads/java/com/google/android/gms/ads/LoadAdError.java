// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads;

/** Why a load failed, e.g. AdRequest.ERROR_CODE_NO_FILL. */
public class LoadAdError {
    /**
     * This is always 0 here, while the SDK's error carries the failure's code.
     */
    private int code;

    public int getCode() {
        return code;
    }
}
