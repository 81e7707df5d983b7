package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import app.map.ButtonLabels;
import app.map.LevelTables;
import device.Device;
import mobi.nullkm.earth3d.Games;
import java.io.File;
import mobi.teldebex.gamelib.GLView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the sound buttons and the settings dialog switch the sound, a muted event is silent, the switch is kept. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    Device d;

    /** The frame of the sound icon drawn last (Gui/btns 1 = on, 0 = off); the tap point is kept in icon. */
    Device.Draw icon;

    /**
     * Returns -1 when no on/off frame was drawn. Frames above 1 are other buttons of the same
     * atlas. The loop keeps the last match, since that one lies on top.
     */
    int soundIcon() {
        icon = null;
        for (Device.Draw x : d.last) if ("Gui/btns".equals(x.atlas) && x.frame <= 1) icon = x;
        return icon == null ? -1 : icon.frame;
    }

    boolean played(String name) {
        return shadowOf(Settings2.pool).wasPathPlayed(new File(d.activity.getCacheDir(), "Sounds/" + name).getPath());
    }

    /**
     * Taps the icon found in the last frame, so an undrawn icon fails here. Both the flag and the
     * redrawn frame must then agree with offAfter.
     */
    void tapIcon(boolean offAfter) {
        soundIcon();
        d.tap(icon.centerX(), icon.centerY());
        assertEquals(offAfter, Settings2.soundOff);
        assertEquals(offAfter ? 0 : 1, soundIcon());
    }

    @Test
    public void buttonsSwitchTheSoundAndTheSwitchIsKept() throws Exception {
        d = Games.start();
        try {
            // Region menu, then the difficulty panel: each shows the switch and flips it.
            d.tap(ButtonLabels.gameTypeNames[0]);
            d.waitMs(1500);
            assertEquals(1, soundIcon());
            tapIcon(true);
            d.tap(ButtonLabels.regionShort[0]);
            d.waitMs(1500);
            assertEquals(0, soundIcon());
            // Cleared just before sound goes on, so the click asserted next can only come from
            // this tap.
            shadowOf(Settings2.pool).clearPlayed();
            tapIcon(false);
            assertTrue("turning the sound on clicks", played("click.wav"));
            tapIcon(true);
            shadowOf(Settings2.pool).clearPlayed();
            d.key(KeyEvent.KEYCODE_BACK);
            d.waitMs(1500);
            d.key(KeyEvent.KEYCODE_BACK);
            d.waitMs(1500);
            // Settings dialog: its sound row shows the switch as the other screens left it.
            d.tap(ButtonLabels.btnSets);
            d.waitMs(1000);
            // Opening the settings would click, and Back would sound, if the switch were not kept
            // off.
            assertFalse("muted: no sound", played("click.wav") || played("back.wav"));
            assertEquals(0, soundIcon());
            d.tap(ButtonLabels.settingsBtns[0]);
            assertFalse(Settings2.soundOff);
            assertEquals(1, soundIcon());
            assertTrue(played("click.wav"));
            d.tap(ButtonLabels.settingsBtns[0]);
            assertTrue(Settings2.soundOff);
            shadowOf(Settings2.pool).clearPlayed();
            d.tap(ButtonLabels.btnOk);
            assertFalse(played("click.wav"));
            // Leaving the app stores the switch; the next start reads it back (load step 0).
            d.pause();
            assertTrue(GLView.prefs.getBoolean("soundOff", false));
            // Forced to the wrong value so the load has to restore it from the preferences rather
            // than pass unchanged.
            Settings2.soundOff = false;
            Settings2.loadSounds(LevelTables.sounds);
            assertTrue(Settings2.soundOff);
            // The app's own exit stores it too: sound on in the settings, then Back and Yes.
            d.resume();
            d.waitMs(1000);
            d.tap(ButtonLabels.btnSets);
            d.waitMs(1000);
            d.tap(ButtonLabels.settingsBtns[0]);
            d.tap(ButtonLabels.btnOk);
            d.waitMs(1000);
            d.key(KeyEvent.KEYCODE_BACK);
            d.waitMs(1000);
            d.catchEnd();
            try {
                d.tap(ButtonLabels.btnYes);
                fail("Yes did not end the app");
            } catch (Device.Ended e) {
                // The default is true, so only a stored false passes.
                assertFalse(GLView.prefs.getBoolean("soundOff", true));
            }
        } finally {
            d.close();
        }
    }
}
