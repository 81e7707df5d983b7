package app.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Static run-time statistics shared process-wide, saved to preferences on demand.
 */
public class AdStats {
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    public static int saveTimer;
    public static int reportTimer;
    public static boolean active;
    public static long globalTime;
    public static long lastElapsedMs;
    public static long statRunTime;
    public static long statGlobalTime;
    public static Hook listener;

    /**
     * Opens the "adStats" preferences and loads the times saveStats wrote. The real-time baseline
     * starts at the current elapsedRealtime, because the saved one may be from an earlier boot.
     */
    public static void init(Activity activity) {
        prefs = activity.getSharedPreferences("adStats", 0);
        prefsEditor = prefs.edit();
        globalTime = prefs.getLong("globTm", 0L);
        statRunTime = prefs.getLong("statRTm", 0L);
        statGlobalTime = prefs.getLong("statGTm", 0L);
        lastElapsedMs = SystemClock.elapsedRealtime();
    }

    public static void saveStats() {
        // Does nothing until an editor is assigned, so no stats are written before setup.
        if (prefsEditor == null) return;
        prefsEditor.putLong("globTm", globalTime);
        prefsEditor.putLong("lastElMSec", lastElapsedMs);
        prefsEditor.putLong("statRTm", statRunTime);
        prefsEditor.putLong("statGTm", statGlobalTime);
        // commit writes synchronously, so avoid calling this on the UI thread.
        prefsEditor.commit();
    }

    public interface Hook {
    }

}
