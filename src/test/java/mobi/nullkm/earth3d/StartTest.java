/*
 * Starts a new Device directly, not through Games.start, so the first-start age keypad shows; taps
 * 2, 5 and OK on it, then waits for 10/10 and 3 s more before checking the loading steps, that the
 * current screen is MainMenuScreen in state 201, and the menu's texts.
 */
package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.map.ButtonLabels;
import app.scene.MainMenuScreen;
import device.Device;
import mobi.teldebex.gamelib.GLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: splash, loading 1/10 to 10/10 (with the age keypad of a first start), then the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startEndsOnTheMainMenu() throws Exception {
        Device d = new Device(System.out).start();
        try {
            d.until("1/10", 5000);
            // The keypad's OK must be drawn before its digits are tapped.
            d.until("OK", 5000);
            d.waitMs(1000);
            d.tap("2");
            d.tap("5");
            d.tap("OK");
            d.until("10/10", 5000);
            d.waitMs(3000);
            // Checked against d.seen rather than the last frame, since by now only the menu is
            // drawn.
            for (int i = 1; i <= 10; i++) assertTrue(i + "/10 shown", d.seen.contains(i + "/10"));
            MainMenuScreen menu = (MainMenuScreen) GLView.currentScreen;
            assertEquals(201, menu.state);
            assertEquals(1, menu.menuScene.currentState);
            for (String b : ButtonLabels.gameTypeNames) assertDrawn(d, b);
            assertDrawn(d, ButtonLabels.btnSets);
            assertDrawn(d, ButtonLabels.titleGameName);
        } finally {
            d.close();
        }
    }

    /**
     * Compares exact texts among the draws of the last frame only.
     */
    static void assertDrawn(Device d, String text) {
        assertTrue(text + " drawn", d.last.stream().anyMatch(x -> text.equals(x.text)));
    }
}
