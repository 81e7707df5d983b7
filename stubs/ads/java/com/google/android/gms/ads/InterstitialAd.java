// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad. A load yields a placeholder on the main thread; show() reports opened, then closed. */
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
            if (listener != null) listener.onAdLoaded();
        });
    }

    /** A loaded ad is shown once; without one nothing happens. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(() -> { if (listener != null) listener.onAdOpened(); });
        main.post(() -> { if (listener != null) listener.onAdClosed(); });
    }
}
