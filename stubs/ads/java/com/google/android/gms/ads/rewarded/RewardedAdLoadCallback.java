// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

/** Result of a rewarded load; both methods do nothing unless overridden. */
public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {}
    public void onRewardedAdFailedToLoad(LoadAdError error) {}
}
