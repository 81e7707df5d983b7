// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** A full-screen ad. A load yields a placeholder on the main thread; show() reports opened, then closed.
 * Each is logged (tag "Ads"). */
public class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loading, loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener l) {
        listener = l;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null)
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        loading = true;
        main.post(() -> {
            loading = false;
            loaded = true;
            Log.i("Ads", "interstitial loaded");
            if (listener != null) listener.onAdLoaded();
        });
    }

    /** A loaded ad is shown once; without one nothing happens. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(() -> {
            Log.i("Ads", "interstitial shown");
            if (listener != null) listener.onAdOpened();
        });
        // This closes right after opening, while the SDK reports closed only when the user
        // dismisses the ad.
        main.post(() -> {
            Log.i("Ads", "interstitial closed");
            if (listener != null) listener.onAdClosed();
        });
    }
}
