/*
 * Records the outcome of each rewarded-ad load in the manager's rewardedLoaded flag.
 */
package app.ads;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedLoadCallback extends RewardedAdLoadCallback {

    public final AdManager manager;

    public RewardedLoadCallback(AdManager manager) {

        this.manager = manager;
    }

    @Override
    public void onRewardedAdLoaded() {
        // Ad successfully loaded.
        manager.rewardedLoaded = true;
    }

    /**
     * A failed later load clears a flag that an earlier success had set.
     */
    @Override
    public void onRewardedAdFailedToLoad(LoadAdError adError) {
        // Ad failed to load.
        manager.rewardedLoaded = false;
    }

}
