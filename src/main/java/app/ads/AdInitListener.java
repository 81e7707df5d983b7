/*
 * Runs once the Mobile Ads SDK has finished initializing. It logs each adapter's status, then
 * reads the configuration, which must be an AppBootstrap. For each unit id that is set, it creates
 * that ad format, stores it on the shared AdManager and starts loading it. A banner is placed in a
 * LinearLayout container. An interstitial is tied to the GL view so that its ready flag can be
 * posted to the GL thread. A rewarded ad is loaded with a callback that the manager keeps. The
 * other listeners later read and change these AdManager fields.
 */
package app.ads;

import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.Map;

import app.log.AdLog;
import app.map.AppBootstrap;
import mobi.nullkm.earth3d.MyGLView;

public class AdInitListener implements OnInitializationCompleteListener {

    /**
     * Kept only to be cast to AppBootstrap in onInitializationComplete, so any other ConfigHolder
     * implementation fails there with a ClassCastException.
     */
    public final AdManager.ConfigHolder config;

    public AdInitListener(AdManager manager, AdManager.ConfigHolder holder) {

        // Only the holder is kept; the manager used later is the one reached through the config's
        // adManager field.
        config = holder;
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        AdLog.d("Admob", "onInitializationComplete");
        // The map is keyed by adapter class name, and the loop below only logs each adapter's
        // description.
        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
        for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
            String adapterClass = entry.getKey();
            AdapterStatus status = entry.getValue();
            AdLog.d("Admob", "onInitializationComplete: Key: " + adapterClass + " Value: " + status.getDescription());
        }

        // Throws ClassCastException unless the holder given to the constructor is an AppBootstrap.
        AppBootstrap param = (AppBootstrap) config;
        if (param.bannerUnitId != null) {
            AdManager manager = param.adManager;
            // Concatenation never yields null, so the inner null check always passes; a null appId
            // becomes the text "null".
            String unitId = param.appId + "/" + param.bannerUnitId;
            int containerId = param.adViewId;
            // Each non-null id field enables one format: bannerUnitId banner, secondaryUnitId
            // interstitial, secondaryExtra rewarded.
            if (unitId != null) {
                // The banner is stored on the manager because BannerVisibilityTask and
                // BannerAdListener reach it only through that field.
                manager.banner = new AdView(manager.activity);
                manager.banner.setAdSize(AdSize.BANNER);
                manager.banner.setAdUnitId(unitId);
                ((LinearLayout) manager.activity.findViewById(containerId)).addView(manager.banner);
                // Shows and enables the banner on the UI thread; its load flag is false because
                // loadAd is called directly below.
                manager.activity.runOnUiThread(new BannerVisibilityTask(manager, true, false));
                manager.banner.setBackgroundColor(manager.activity.getResources().getColor(android.R.color.transparent));
                manager.banner.getAdSize().getHeight();
                // Reads the screen density from the activity's display metrics.
                float density = manager.activity.getResources().getDisplayMetrics().density;
                AdRequest request = new AdRequest.Builder().build();
                manager.banner.loadAd(request);
                AdLog.d("Admob", "banner inited");
                // The listener is attached after loadAd, within the same callback run.
                manager.banner.setAdListener(new BannerAdListener(manager));
            }
        }

        if (param.secondaryUnitId != null) {
            AdManager manager = param.adManager;
            MyGLView view = AppBootstrap.glView;
            String unitId = param.appId + "/" + param.secondaryUnitId;
            // Must be set before the interstitial loads, because onAdLoaded calls updateGlFlag,
            // which queues its task on this view.
            manager.glView = view;
            if (unitId != null) {
                manager.interstitial = new InterstitialAd(manager.activity);
                manager.interstitial.setAdUnitId(unitId);
                // Cleared before the first request; it becomes true only when onAdLoaded queues a
                // ShowFlagTask on the GL thread.
                manager.interstitialReady = false;
                manager.interstitial.loadAd(new AdRequest.Builder().build());
                manager.interstitial.setAdListener(new InterstitialAdListener(manager));
            }
        }

        if (param.secondaryExtra != null) {
            AdManager manager = param.adManager;
            String unitId = param.appId + "/" + param.secondaryExtra;
            if (unitId != null) {
                // The callback is stored before the ad is created, and its load results set
                // rewardedLoaded on this manager.
                manager.rewardedCallback = new RewardedLoadCallback(manager);
                manager.rewarded = new RewardedAd(manager.activity, unitId);
                manager.rewarded.loadAd(new AdRequest.Builder().build(), manager.rewardedCallback);
            }
        }
    }
}
