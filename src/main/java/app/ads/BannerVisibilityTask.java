/*
 * A UI-thread runnable that shows or hides the banner, and that can request a new ad when it shows
 * it.
 */
package app.ads;

import android.view.View;

import com.google.android.gms.ads.AdRequest;

public class BannerVisibilityTask implements Runnable {
    public final AdManager manager;
    public final boolean visible;
    public final boolean loadAd;

    public BannerVisibilityTask(AdManager manager, boolean visible, boolean doLoad) {
        this.manager = manager;
        this.visible = visible;
        this.loadAd = doLoad;
    }

    @Override
    public void run() {
        if (manager.banner != null) {
            // GONE removes the banner from the layout instead of leaving an empty space.
            manager.banner.setVisibility(visible ? View.VISIBLE : View.GONE);
            manager.banner.setEnabled(visible);
            // A load is requested only when showing with the flag set; hiding never loads.
            if (visible && loadAd)
                manager.banner.loadAd(new AdRequest.Builder().build());
        }
    }
}
