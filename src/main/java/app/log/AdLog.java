/*
 * Logs through android.util.Log behind one static switch and tag prefix that init sets for every
 * method; each call checks the switch, then logs at its own level under prefix plus tag.
 */
package app.log;

import android.util.Log;

/** android.util.Log with an app tag prefix, switched off by init(tag, false). Logs before init. */
public class AdLog {
    private static String prefix = "";
    private static boolean enabled = true;

    public static void init(String tag, boolean enabled) {
        // A null or empty tag leaves the prefix empty, while a tag of "App" makes log("Map", msg)
        // log under "App:Map".
        AdLog.prefix = tag == null || tag.isEmpty() ? "" : tag + ":";
        AdLog.enabled = enabled;
    }

    public static void log(String tag, String msg) {
        if (enabled) Log.v(prefix + tag, msg);
    }

    public static void d(String tag, String msg) {
        if (enabled) Log.d(prefix + tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(prefix + tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(prefix + tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        if (enabled) Log.e(prefix + tag, msg, t);
    }
}
