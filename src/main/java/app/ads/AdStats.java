package app.ads;

import android.content.SharedPreferences;

/**
 * Static run-time statistics shared process-wide, saved to preferences on demand.
 */
public class AdStats {
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    public static int pendingCount;
    public static int retryCount;
    public static boolean active;
    public static long globalTime;
    public static long lastElapsedMs;
    public static long statRunTime;
    public static long statGlobalTime;
    public static Hook statsHook;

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
