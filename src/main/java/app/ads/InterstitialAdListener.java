/*
 * Reacts to interstitial events by updating the shared AdManager. Clicks are counted per adState
 * and committed. Each event reports to stateCallback. onAdClosed reloads the ad and notifies
 * closeCallback on the UI thread. Only onAdLoaded passes true to updateGlFlag, so it is the only
 * event here that queues a change to interstitialReady on the GL thread.
 */
package app.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import app.log.AdLog;

/**
 * Tracks interstitial clicks by adState and keeps the GL-side interstitialReady flag and reloads in step.
 */
public class InterstitialAdListener extends AdListener {
    public final AdManager manager;

    public InterstitialAdListener(AdManager manager) {

        this.manager = manager;
    }

    @Override
    public void onAdClicked() {
        try {
            // Values other than 2, 3 and 4 change no counter; any exception, such as one from a
            // null editor, is swallowed so that the notifications below still run.
            switch (manager.adState) {
                case 2:
                    manager.winOpenCount++;
                    manager.prefsEditor.putInt("fAdOpenWin", manager.winOpenCount);
                    break;
                case 3:
                    manager.lossOpenCount++;
                    manager.prefsEditor.putInt("fAdOpenLos", manager.lossOpenCount);
                    break;
                case 4:
                    manager.breakOpenCount++;
                    manager.prefsEditor.putInt("fAdOpenBrk", manager.breakOpenCount);
                    break;
            }
        } catch (Exception exc) {
        }
        if (manager.prefsEditor != null) manager.prefsEditor.commit();
        if (manager.stateCallback != null)
            manager.stateCallback.onStateChanged(true);
        // With false, updateGlFlag queues nothing.
        AdManager.updateGlFlag(manager, false, 3);
    }

    @Override
    public void onAdClosed() {
        if (manager.stateCallback != null)
            manager.stateCallback.onStateChanged(true);
        manager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A reload is requested only if a state was set, and only when no load is already
                // running; resetting to -1 stops a later close from reloading again.
                if (manager.adState != -1) {
                    if (!manager.interstitial.isLoading())
                        manager.interstitial.loadAd(new AdRequest.Builder().build());
                    manager.adState = -1;
                }
                // Called on every close with 0, whether or not a state was set.
                if (manager.closeCallback != null)
                    manager.closeCallback.onResult(0);
            }
        });
        AdManager.updateGlFlag(manager, false, 2);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        int errCode = error.getCode();
        if (manager.stateCallback != null)
            manager.stateCallback.onStateChanged(errCode == AdRequest.ERROR_CODE_NO_FILL);
        AdLog.error("Admob", "fscr: load error code= " + errCode);
        AdManager.updateGlFlag(manager, false, 1);
    }

    @Override
    public void onAdLeftApplication() {
    }

    @Override
    public void onAdLoaded() {
        if (manager.stateCallback != null)
            manager.stateCallback.onStateChanged(true);
        // The only call in this listener that passes true, so it is what queues interstitialReady
        // = true on the GL thread.
        AdManager.updateGlFlag(manager, true, 0);
    }

    @Override
    public void onAdOpened() {
        if (manager.stateCallback != null)
            manager.stateCallback.onStateChanged(true);
        AdManager.updateGlFlag(manager, false, 4);
    }
}
