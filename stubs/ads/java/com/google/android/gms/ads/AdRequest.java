// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads;

/** An ad request; the stand-in sends nothing anywhere, so a request carries no data. */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
