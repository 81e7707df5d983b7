/*
 * From the main menu, opens the help dialog by tapping the logo sprite, closes it with Cancel,
 * then opens it again and taps Open. openHelp checks view 304 and both texts each time. Cancel
 * must start no activity, while Open must start a view intent to the store address; both leave
 * rootMenu empty. Back then shows the exit dialog, and Yes ends the app through Device.Ended with
 * exit status 0 and no restart.
 */
package mobi.nullkm.earth3d;

import static mobi.nullkm.earth3d.Games.menu;
import static mobi.nullkm.earth3d.MenuBackTest.assertExitDialog;
import static mobi.nullkm.earth3d.MenuBackTest.tapSprite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import app.map.ButtonLabels;
import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the help dialog (the logo on the main menu) and its store link; the exit dialog's Yes ends the app. */
@RunWith(RobolectricTestRunner.class)
public class HelpExitTest {
    void openHelp(Device d) {
        tapSprite(d, "Gui/logo_glow", 1);
        d.waitMs(1000);
        assertEquals(304, menu().rootMenu.current.viewId);
        assertNotNull(d.find(ButtonLabels.marketTitle));
        assertNotNull(d.find(ButtonLabels.btnCancel));
    }

    @Test
    public void helpLinkAndExit() throws Exception {
        Device d = Games.start();
        try {
            d.waitMs(500); // the logo button works once the logo has come to rest (LogoSplash phase 3)
            openHelp(d);
            d.tap(ButtonLabels.btnCancel);
            d.waitMs(1000);
            assertTrue(menu().rootMenu.empty);
            // Cancel starts nothing; checking it here also means the intent read after Open can
            // only come from Open.
            assertNull(shadowOf(d.activity).getNextStartedActivity());

            openHelp(d);
            d.tap(ButtonLabels.btnOpen);
            // Robolectric's getNextStartedActivity takes the intent off its queue, so each call
            // sees only what was started since the previous one.
            Intent link = shadowOf(d.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertTrue(link.getDataString(), link.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
            d.waitMs(1000);
            assertTrue(menu().rootMenu.empty);

            d.key(KeyEvent.KEYCODE_BACK);
            assertExitDialog(d);
            // After catchEnd, the end of the app is expected to come out of the tap as
            // Device.Ended; reaching fail means Yes did not end it.
            d.catchEnd();
            try {
                d.tap(ButtonLabels.btnYes);
                fail("Yes did not end the app");
            } catch (Device.Ended e) {
                assertEquals("exit status 0, no restart scheduled", e.getMessage());
                // Besides the exit status, the activity itself must be finishing.
                assertTrue(d.activity.isFinishing());
            }
        } finally {
            d.close();
        }
    }
}
