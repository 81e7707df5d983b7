/*
 * Holds the ad state for one activity. This includes counters read from the private "ads"
 * preferences, the ad objects that AdInitListener creates, and the callbacks that the ad listeners
 * notify. The listeners change its public fields directly and save counters through the shared
 * prefsEditor using the same keys the constructor reads. Readiness changes for the interstitial
 * reach the GL thread only through updateGlFlag.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdManager {
    public final Activity activity;
    public final SharedPreferences prefs;
    public final SharedPreferences.Editor prefsEditor;
    public int userAge;
    public long uaaTime;
    public long appVersion;
    public int adOpenCount;
    public int winOpenCount;
    public int lossOpenCount;
    public int breakOpenCount;
    /**
     * Holds -1 when no context is set; InterstitialAdListener counts clicks separately for 2, 3
     * and 4, and resets the value to -1 when the ad is closed.
     */
    public int adState = -1;
    public ResultCallback closeCallback;
    public StateCallback stateCallback;
    public AdView banner;
    /**
     * Written on the GL thread by ShowFlagTask.
     */
    public boolean interstitialReady = false;
    public InterstitialAd interstitial;
    /**
     * Must be non-null before updateGlFlag is called with true.
     */
    public GLSurfaceView glView;
    public RewardedAd rewarded;
    public RewardedAdLoadCallback rewardedCallback;
    public boolean rewardedLoaded;

    public AdManager(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("ads", Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
        // Each value defaults to -1 (or 0 for the counters) when nothing has been stored under its
        // key yet.
        this.userAge = prefs.getInt("UAA", -1);
        this.uaaTime = prefs.getLong("UAT", -1);
        this.appVersion = prefs.getLong("UAV", -1);
        this.adOpenCount = prefs.getInt("cntAdOpened", 0);
        prefs.getInt("cntAdLfApp", 0);
        prefs.getLong("adsTimEn", 0L);
        prefs.getFloat("adsHideDays", 0.0F);
        prefs.getBoolean("adsHideMsg", false);
        this.winOpenCount = prefs.getInt("fAdOpenWin", 0);
        this.lossOpenCount = prefs.getInt("fAdOpenLos", 0);
        this.breakOpenCount = prefs.getInt("fAdOpenBrk", 0);
    }

    // Only a positive flag is passed on to the GL thread.
    public static void updateGlFlag(AdManager manager, boolean enable, int code) {
        // With enable true, glView must be set or this throws NullPointerException; the code
        // argument is not read.
        if (enable)
            manager.glView.queueEvent(new ShowFlagTask(manager, enable));
    }

    /**
     * InterstitialAdListener calls this with 0 each time an interstitial is closed.
     */
    public interface ResultCallback {
        void onResult(int id);
    }

    /**
     * Listeners pass true on load, click and open; on a load failure they pass true only for a
     * no-fill error.
     */
    public interface StateCallback {
        void onStateChanged(boolean visible);
    }

    public interface ConfigHolder {
    }

}
