/*
 * Sets up the app's ad, stats and settings services from the given activity, and publishes itself
 * and that activity in static fields for other classes to read. The constructor creates the
 * AdManager, initialises AdStats, installs a new StatsReporter, opens the private "settings"
 * preferences and gives LanguageManager its resource ids. pause and resume then pass lifecycle
 * calls on to the banner.
 */
package app.map;

import android.content.Context;
import android.content.SharedPreferences;

import app.ads.AdManager;
import app.ads.AdStats;
import app.ads.LanguageManager;
import app.view.BaseActivity;

import mobi.nullkm.earth3d.MyGLView;
import mobi.nullkm.earth3d.R;

public final class AppBootstrap implements AdManager.ConfigHolder {
    public static AppBootstrap instance;

    public final AdManager adManager;
    public static BaseActivity activity;

    public static MyGLView glView = null;
    public static SharedPreferences settings = null;
    public String appId;
    public Long bannerExtra;
    public Long bannerUnitId;
    public int adViewId;
    public Long secondaryUnitId;
    public Long secondaryExtra;

    public AppBootstrap(BaseActivity baseActivity) {
        // The static fields are set first, so a second construction replaces the instance and
        // activity that every other class sees.
        instance = this;
        activity = baseActivity;
        adManager = new AdManager(activity);
        AdStats.init(activity);
        StatsReporter.instance = new StatsReporter();

        settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int rateItCountLevs = settings.getInt("rateItCountLevs", 0);
        boolean rateItDone = settings.getBoolean("rateItDone", false);
        
        // LanguageManager gets only resource ids here: the loading text, the confirm dialog's
        // title and message, and the list row layout with its text view.
        LanguageManager.configure(R.string.loading,
                R.string.dialog_confirm_lang_title, R.string.dialog_confirm_lang_msg,
                R.layout.list_item_languages, R.id.tvLanguage);
    }

    /** Called from BaseActivity.onPause before the GL view pauses: saves the stats and pauses the banner. */
    public void pause() {
        AdStats.saveStats();
        // The banner may be absent, so both lifecycle methods skip it when it is null.
        if (adManager.banner != null) {
            adManager.banner.pause();
        }
    }

    /** Called from BaseActivity.onResume after the GL view resumes. */
    public void resume() {
        if (adManager.banner != null) {
            adManager.banner.resume();
        }
    }

}
