// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads;

/** Ad events; every method does nothing unless overridden. */
public abstract class AdListener {
    public void onAdClicked() {}
    public void onAdClosed() {}
    public void onAdFailedToLoad(LoadAdError error) {}
    public void onAdLeftApplication() {}
    public void onAdLoaded() {}
    public void onAdOpened() {}
}
