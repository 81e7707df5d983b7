/*
 * Shows the interstitial if it has loaded; otherwise it starts a load when none is running, so a
 * later run can show it. manager.interstitial must already exist.
 */
package app.ads;

import com.google.android.gms.ads.AdRequest;

public class InterstitialShowTask implements Runnable {
    public final AdManager manager;

    public InterstitialShowTask(AdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.interstitial.isLoaded())
            manager.interstitial.show();
        else if (!manager.interstitial.isLoading())
            manager.interstitial.loadAd(new AdRequest.Builder().build());
    }
}
