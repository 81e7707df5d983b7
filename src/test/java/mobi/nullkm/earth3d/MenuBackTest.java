/*
 * Drives the menus through a Device with key presses and with taps on the drawn back buttons,
 * checking each step twice: once for the menu state right after the input, and once for the state
 * the menu settles on. The key helper does this for keys, while tapSprite finds a button by the
 * atlas and frame it was drawn with in the last frame. Both paths end on the exit dialog, which
 * assertExitDialog recognises by its view id and its three labels.
 */
package mobi.nullkm.earth3d;

import static mobi.nullkm.earth3d.ChooseGameTest.awaitState;
import static mobi.nullkm.earth3d.ChooseGameTest.tap;
import static mobi.nullkm.earth3d.Games.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.map.ButtonLabels;
import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6 (menus): back on the difficulty rows and the region menu, the menu key, back on the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuBackTest {
    /**
     * Asserts the state straight after the key against during, with d.state() as the failure
     * message, then waits up to 3 s for after and one more second before the next step; e.g. back
     * in 206 reads 208 at once and settles on 203.
     */
    static void key(Device d, int code, int during, int after) {
        d.key(code);
        assertEquals(d.state(), during, menu().state);
        awaitState(d, after, 3000);
        d.waitMs(1000);
    }

    /** Taps the centre of the last sprite of atlas/frame drawn in the last frame. */
    static void tapSprite(Device d, String atlas, int frame) {
        // The loop overwrites s on each match, so the last matching draw of the frame is the one
        // tapped.
        Device.Draw s = null;
        for (Device.Draw x : d.last) if (atlas.equals(x.atlas) && x.frame == frame) s = x;
        assertNotNull(atlas + "#" + frame, s);
        d.tap(s.centerX(), s.centerY());
    }

    /**
     * Waits a second before checking the dialog, so a tap or key press has time to open it; the
     * dialog is known by viewId 300 and by its three texts being found.
     */
    static void assertExitDialog(Device d) {
        d.waitMs(1000);
        assertEquals(300, menu().rootMenu.current.viewId);
        assertNotNull(d.find(ButtonLabels.exitConfirm));
        assertNotNull(d.find(ButtonLabels.btnYes));
        assertNotNull(d.find(ButtonLabels.btnNo));
    }

    @Test
    public void backOnEachMenuScreenAndTheMenuKey() throws Exception {
        Device d = Games.start();
        try {
            tap(d, ButtonLabels.gameTypeNames[0], 202, 203);
            tap(d, ButtonLabels.regionShort[3], 204, 206);
            // In state 206, reached by picking a region, the menu key leaves the state unchanged
            // both at once and after.
            key(d, KeyEvent.KEYCODE_MENU, 206, 206);
            key(d, KeyEvent.KEYCODE_BACK, 208, 203);
            assertNotNull(d.find(ButtonLabels.selectRegionTitle));
            assertNull(d.find(ButtonLabels.btnPlay));
            key(d, KeyEvent.KEYCODE_MENU, 203, 203);
            key(d, KeyEvent.KEYCODE_BACK, 205, 201);
            assertNull(d.find(ButtonLabels.selectRegionTitle));
            for (String b : ButtonLabels.gameTypeNames) assertNotNull(b, d.find(b));
            key(d, KeyEvent.KEYCODE_MENU, 201, 201);
            // An empty rootMenu after the menu key in 201 shows the key opens no dialog there.
            assertTrue(menu().rootMenu.empty);
            // Sent with d.key rather than key(), since here the state is not awaited; the exit
            // dialog is checked instead.
            d.key(KeyEvent.KEYCODE_BACK);
            assertExitDialog(d);
            // Back on the exit dialog closes it and the game goes on.
            d.key(KeyEvent.KEYCODE_BACK);
            d.waitMs(1000);
            assertTrue(menu().rootMenu.empty);
            assertNull(d.find(ButtonLabels.exitConfirm));
            assertFalse(d.activity.isFinishing());

            // The same through the on-screen back buttons (button events, not the key).
            tap(d, ButtonLabels.gameTypeNames[1], 202, 203);
            tap(d, ButtonLabels.regionShort[0], 204, 206);
            // Frame 4 of Gui/btns acts as back, passing through 208 to 203 as the back key did.
            tapSprite(d, "Gui/btns", 4);
            assertEquals(d.state(), 208, menu().state);
            awaitState(d, 203, 3000);
            d.waitMs(1000);
            tapSprite(d, "Gui/btns", 4);
            assertEquals(d.state(), 205, menu().state);
            awaitState(d, 201, 3000);
            d.waitMs(1000);
            // Frame 5 in state 201 opens the same exit dialog as the back key.
            tapSprite(d, "Gui/btns", 5);
            assertExitDialog(d);
            d.tap(ButtonLabels.btnNo);
            d.waitMs(1000);
            assertTrue(menu().rootMenu.empty);
            assertEquals(201, menu().state);
        } finally {
            d.close();
        }
    }
}
