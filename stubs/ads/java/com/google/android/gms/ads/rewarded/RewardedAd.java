// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

/** A rewarded ad for one unit id; a load yields a placeholder and reports (and logs) it loaded on the main thread. */
public class RewardedAd {
    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        // This always loads, while the SDK's load can fail.
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("Ads", "rewarded loaded");
            callback.onRewardedAdLoaded();
        });
    }
}
