/*
 * With no language chosen, checks English texts and country names. It then picks Deutsch in the
 * settings dialog's language row. The confirmation dialog already has a German title, and its OK
 * ends the app with a restart of MainActivity scheduled. It also leaves "DE" under "code" in the
 * lang preferences, which GermanStartTest starts from; name() is shared with that test.
 */
package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import app.ads.LanguageManager;
import app.map.AppBootstrap;
import app.map.MapData;
import device.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10 (1/2): with no choice the texts follow the device (English here) and the names are English;
 * the settings dialog's language row picks German, which is stored and restarts the app (GermanStartTest). */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void germanIsPickedAndStored() throws Exception {
        Device d = Games.start();
        try {
            LanguageManager picker = AppBootstrap.activity.languagePicker;
            // No language picked yet, so the texts follow the device.
            assertNull(picker.selectedLang);
            assertNotNull(d.find("Settings"));
            assertEquals("Germany", name("DE"));
            d.tap("Settings");
            d.waitMs(1000);
            d.tap("Language");
            d.tap("Deutsch");
            // The title is read before OK is tapped, so the German title comes from tapping
            // Deutsch alone.
            assertEquals("Sprache", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            d.catchEnd();
            try {
                d.tap("OK");
                fail("OK did not restart the app");
            } catch (Device.Ended e) {
                assertEquals("exit status 0, restart of .MainActivity scheduled", e.getMessage());
            }
            // The pick is still in the lang preferences after the app has ended.
            assertEquals("DE", d.activity.getSharedPreferences("lang", 0).getString("code", null));
        } finally {
            d.close();
        }
    }

    static String name(String code) {
        // Looks the code up in the loaded map data and returns null if no country has it;
        // currentName follows the active language, e.g. "Germany" here and "Deutschland" after a
        // German start.
        for (MapData.Country c : MapData.getInstance().countries) if (c.code.equals(code)) return c.currentName.name;
        return null;
    }
}
