/*
 * Requests a new interstitial unless one is already loading; manager.interstitial must already
 * exist.
 */
package app.ads;

import com.google.android.gms.ads.AdRequest;

public class InterstitialLoadTask implements Runnable {
    public final AdManager manager;

    public InterstitialLoadTask(AdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.interstitial.isLoading())
            manager.interstitial.loadAd(new AdRequest.Builder().build());
    }
}
