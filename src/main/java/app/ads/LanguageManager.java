package app.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

import java.util.Locale;

import app.map.AppBootstrap;
import app.view.BaseActivity;
import mobi.teldebex.gamelib.GLView;

/**
 * The language picker. The languages are the ones the app's resources hold (res/values English,
 * res/values-de German); the player's choice is kept in the "lang" prefs under "code". With no
 * choice, {@link #selectedLang} is null and the device's language is used.
 */
public class LanguageManager {
    /** Resource ids set by BaseActivity.onCreate and AppBootstrap (configure). */
    public static int englishNameRes;
    /**
     * These stay 0 until configure runs, and the dialogs need them set by then.
     */
    public static int titleRes;
    public static int subtitleRes;
    public static int itemLayoutRes;
    public static int itemTextRes;

    /** One language: its code as the map data's "Nm" keys spell it, its locale and its own name. */
    public static class LangItem {
        public final String code;
        public final Locale locale;
        public final String name;

        public LangItem(String code) {
            this.code = code;
            // The locale takes the lower-case code, e.g. "DE" becomes "de".
            this.locale = new Locale(code.toLowerCase(Locale.ROOT));
            String n = locale.getDisplayLanguage(locale);
            // Upper-cases the first letter by the language's own rules, so the list shows each
            // name as a title.
            this.name = n.substring(0, 1).toUpperCase(locale) + n.substring(1);
        }

        /** The list row shows this (ArrayAdapter). */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The list shows languages in this order, and a click's index counts into this same array.
     */
    public final LangItem[] languages = { new LangItem("EN"), new LangItem("DE") };
    public final SharedPreferences prefs;
    /** The chosen language, null while the player has chosen none. */
    public LangItem selectedLang;

    public LanguageManager(BaseActivity activity) {
        prefs = activity.getSharedPreferences("lang", Context.MODE_PRIVATE);
        // A stored code matching no item, or no stored code, leaves selectedLang null, so the
        // device language applies.
        selectedLang = find(prefs.getString("code", null));
    }

    public static void configure(int englishName, int title, int subtitle, int itemLayout, int itemText) {
        englishNameRes = englishName;
        titleRes = title;
        subtitleRes = subtitle;
        itemLayoutRes = itemLayout;
        itemTextRes = itemText;
    }

    private LangItem find(String code) {
        for (LangItem item : languages) {
            // Case-insensitive, so a stored "de" finds "DE". equalsIgnoreCase(null) is false, so a
            // null code finds nothing.
            if (item.code.equalsIgnoreCase(code)) return item;
        }
        return null;
    }

    /** A Context whose resources use lang's locale; with null, the activity itself (the device's language). */
    public Context createLocaleContext(Activity activity, LangItem lang) {
        if (lang == null) return activity;
        // Works on a copy, so the activity's own configuration keeps its locale.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(lang.locale);
        return activity.createConfigurationContext(config);
    }

    /** Stores the choice; it applies from the next start (texts and map names are read once per process). */
    public void select(LangItem lang) {
        selectedLang = lang;
        // commit, not apply: the process ends right after this.
        prefs.edit().putString("code", lang.code).commit();
    }

    /**
     * Opens the list of languages and then asks to confirm the pick. Callers are on the GL thread,
     * so the dialogs are built on the UI thread. On confirm the choice is stored and the app restarts
     * through GLView.exitOrRestart(true), queued on the GL thread that owns the textures it frees.
     */
    public void show(final BaseActivity activity) {
        // AlertDialog must be built on the UI thread. Here it runs asynchronously, after show has
        // already returned.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The adapter shows each item's toString, its own name. itemTextRes must be a
                // TextView in itemLayoutRes.
                ArrayAdapter<LangItem> adapter = new ArrayAdapter<LangItem>(activity, itemLayoutRes, itemTextRes, languages);
                new AlertDialog.Builder(activity)
                        .setTitle(createLocaleContext(activity, selectedLang).getResources().getString(titleRes))
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the row index, and the adapter is backed by languages,
                                // so this is the clicked item.
                                confirm(activity, languages[which]);
                            }
                        })
                        .show();
            }
        });
    }

    /** The confirmation, worded in the picked language. */
    void confirm(final BaseActivity activity, final LangItem lang) {
        // Resources in the picked language, so the question reads in the language being chosen.
        Resources res = createLocaleContext(activity, lang).getResources();
        // Cancel just closes the dialog. Nothing is stored and the current language stays.
        new AlertDialog.Builder(activity)
                .setTitle(res.getString(titleRes))
                .setMessage(res.getString(subtitleRes))
                .setPositiveButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the restart is queued, so the next start reads the new
                        // code.
                        select(lang);
                        AppBootstrap.glView.queueEvent(new Runnable() {
                            public void run() {
                                GLView.exitOrRestart(true);
                            }
                        });
                    }
                })
                .setNegativeButton(res.getString(android.R.string.cancel), null)
                .show();
    }
}
