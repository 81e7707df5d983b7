package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import device.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10 (2/2): a start with German stored (as LanguageTest's pick leaves it) shows German texts and
 * country names; a country without a German name keeps its English one. */
@RunWith(RobolectricTestRunner.class)
public class GermanStartTest {
    @Test
    public void storedGermanAppliesAtStart() throws Exception {
        // Stored before the start so the app reads German at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("lang", 0).edit().putString("code", "DE").commit();
        Device d = new Device(System.out).start();
        try {
            d.until("Dein Alter", 5000);
            d.waitMs(1000);
            // A single digit is accepted, unlike a lone "0".
            d.tap("2");
            d.tap("OK");
            d.until("10/10", 5000);
            d.waitMs(3000);
            for (String s : new String[] {"Flaggen", "Hauptstädte", "Einstellungen"}) assertNotNull(s, d.find(s));
            d.tap("Einstellungen");
            d.waitMs(1000);
            for (String s : new String[] {"Ton", "Sprache", "Rekorde löschen"}) assertNotNull(s, d.find(s));
            assertEquals("Deutschland", LanguageTest.name("DE"));
            // Albania has no German name, so the English name is kept.
            assertEquals("Albania", LanguageTest.name("AL"));
        } finally {
            d.close();
        }
    }
}
