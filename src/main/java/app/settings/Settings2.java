package app.settings;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.log.AdLog;
import mobi.teldebex.gamelib.GLView;

/**
 * The game sounds and the sound switch. The muted flag lives in GLView's "sndSets" preferences and
 * loadSounds (load step 0) reads it back. Sounds play from a SoundPool that loads the table's assets
 * by path, copied to the cache directory (under Robolectric a pool loads no sound from
 * AssetManager.openFd); release() drops the pool and the next playSound builds it again.
 */
public class Settings2 {
    private static final String KEY = "soundOff";

    /** True while the sound is switched off. */
    public static boolean soundOff;

    static SoundPool pool;
    private static String[] table;
    private static int[] ids;

    /** Keeps the sound table, reads the stored switch back and loads the sounds. */
    public static synchronized void loadSounds(String[] sounds) {
        table = sounds;
        // Never saved means sound on.
        soundOff = GLView.prefs.getBoolean(KEY, false);
        load();
    }

    @SuppressWarnings("deprecation")
    private static void load() {
        Activity activity = GLView.activity;
        // Without a table or activity the pool stays null and each playSound tries again.
        if (table == null || activity == null) return;
        // At most four sounds play at once.
        pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        ids = new int[table.length];
        byte[] buffer = new byte[4096];
        for (int i = 0; i < table.length; i++) {
            // The copy keeps the asset's relative path, e.g. cache/Sounds/pick.wav.
            File file = new File(activity.getCacheDir(), table[i]);
            file.getParentFile().mkdirs();
            try (InputStream in = activity.getAssets().open(table[i]); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                // An entry whose copy failed stays 0, and playSound skips it.
                ids[i] = pool.load(file.getPath(), 1);
            } catch (Exception e) {
                AdLog.error("Sounds", "Can't load " + table[i], e);
            }
        }
    }

    /** Plays sound {@code id} of the table unless the sound is off or the id has no sound. */
    public static synchronized void playSound(int id) {
        if (soundOff) return;
        // Rebuilds the pool dropped by release.
        if (pool == null) load();
        // Ids outside the table or without a loaded sound play nothing.
        if (pool != null && id >= 0 && id < ids.length && ids[id] != 0) {
            pool.play(ids[id], 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    /** Switches the sound off (true) or on; switching off stops what is playing. */
    public static synchronized void setSoundOff(boolean off) {
        soundOff = off;
        // Switching on resumes nothing; only later playSound calls sound again.
        if (off && pool != null) pool.autoPause();
    }

    /** Writes the switch to the preferences. */
    public static void save() {
        // Does nothing while GLView has no editor; commit writes before returning.
        if (GLView.prefsEditor != null) GLView.prefsEditor.putBoolean(KEY, soundOff).commit();
    }

    /** Frees the pool and its sounds; safe to call any number of times. */
    public static synchronized void release() {
        if (pool != null) pool.release();
        // Null marks the pool gone, so the next playSound loads again.
        pool = null;
    }
}
