/*
 * Handles banner ad events by updating the shared AdManager. A click increments the saved count of
 * opened ads. Load, open and failure events report to stateCallback, which is notified only when
 * one is set. After a load, the banner's appearance is refreshed on the UI thread.
 */
package app.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import app.log.AdLog;

public class BannerAdListener extends AdListener {
    public final AdManager manager;

    public BannerAdListener(AdManager manager) {

        this.manager = manager;
    }

    @Override
    public void onAdClicked() {
        // The in-memory count grows even when there is no editor to save it; it is saved under the
        // key the AdManager constructor reads.
        manager.adOpenCount++;
        if (manager.prefsEditor != null) {
            manager.prefsEditor.putInt("cntAdOpened", manager.adOpenCount);
            manager.prefsEditor.commit();
        }
        if (manager.stateCallback != null)
            manager.stateCallback.onStateChanged(true);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        int errCode = error.getCode();
        AdLog.d("Admob", "banner faild to load: " + errCode);
        // Passes true only for a no-fill error; any other error code passes false.
        if (manager.stateCallback != null)
            manager.stateCallback.onStateChanged(errCode == AdRequest.ERROR_CODE_NO_FILL);
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLeftApplication() {
    }

    @Override
    public void onAdLoaded() {
        AdLog.d("Admob", "banner loaded");
        if (manager.stateCallback != null)
            manager.stateCallback.onStateChanged(true);
        // The view calls are posted with runOnUiThread so they run on the UI thread, and
        // requestLayout makes the container measure the loaded banner again.
        manager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                manager.banner.setBackgroundColor(manager.activity.getResources().getColor(android.R.color.transparent));
                manager.banner.requestLayout();
            }
        });
    }

    @Override
    public void onAdOpened() {
        if (manager.stateCallback != null)
            manager.stateCallback.onStateChanged(true);
    }
}
