/*
 * Drives the device harness through a pause and a resume. Pausing must write the ad stats and the
 * sound switch to their preferences and free the SoundPool, with no configuration change and the
 * EGL context kept. Resuming must keep the same menu screen, draw its buttons again, and let the
 * next playSound rebuild the pool.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.ads.AdStats;
import app.map.ButtonLabels;
import app.scene.MainMenuScreen;
import device.Device;
import mobi.nullkm.earth3d.Games;
import mobi.teldebex.gamelib.GLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: the activity paused and resumed: stats and sound switch saved, sounds freed, the GL screen kept. */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {
    @Test
    public void pauseSavesAndReleasesResumeContinues() throws Exception {
        Device d = Games.start();
        try {
            MainMenuScreen m = (MainMenuScreen) GLView.currentScreen;
            SharedPreferences stats = RuntimeEnvironment.getApplication().getSharedPreferences("adStats", 0);
            SharedPreferences sound = RuntimeEnvironment.getApplication().getSharedPreferences("sndSets", 0);
            assertNotNull("sounds loaded", Settings2.pool);
            // Switching the sound off changes only memory; after a frame the stored switch is
            // still false and the stored global time differs.
            Settings2.setSoundOff(true);
            d.frame();
            assertNotEquals(AdStats.globalTime, stats.getLong("globTm", -1));
            assertFalse(sound.getBoolean("soundOff", false));

            // Pausing both saves and releases, so the stored values now match memory and the pool
            // is null.
            d.pause();
            assertTrue(AdStats.globalTime > 0);
            assertEquals("stats saved", AdStats.globalTime, stats.getLong("globTm", -1));
            assertEquals(AdStats.statRunTime, stats.getLong("statRTm", -1));
            assertTrue("sound switch saved", sound.getBoolean("soundOff", false));
            assertNull("sounds released", Settings2.pool);
            assertFalse("not a configuration change", d.view.changingConfig);
            assertTrue(d.view.getPreserveEGLContextOnPause());

            d.resume();
            // Gives the resumed view time to draw before its labels are looked up.
            d.waitMs(500);
            assertSame("same screen", m, GLView.currentScreen);
            assertEquals(201, m.state);
            for (String b : ButtonLabels.gameTypeNames) assertNotNull(b + " drawn", d.find(b));
            Settings2.setSoundOff(false);
            // With the pool null, playSound loads again and rebuilds it; id 8 is Sounds/click.wav
            // in the table.
            Settings2.playSound(8);
            assertNotNull("sounds back", Settings2.pool);
        } finally {
            d.close();
        }
    }
}
