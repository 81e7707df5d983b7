/*
 * Drives the age keypad on a first start and checks what the age leaves in the "ads" preferences
 * and in the ads configuration line read from Device.outside(). The first test enters digits by
 * tapping and checks the refused entry, the two-digit cap and the stored time. The second test
 * stores an age beforehand and starts the app once for each row of a table of ages, expected
 * ratings and child-directed values. Every start goes through start(), which clears statics left
 * by an earlier start in the same JVM.
 */
package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.ViewGroup;

import app.ads.AdStats;
import app.map.AppBootstrap;
import app.scene.MainMenuScreen;
import device.Device;
import java.util.List;
import mobi.teldebex.gamelib.GLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 2: the age keypad on a first start, the stored age, the ads' rating bands, the ads' start. */
@RunWith(RobolectricTestRunner.class)
public class AgeTest {
    /**
     * The preferences the age is read from: keys UAA (age), UAV and UAT, opened in private mode 0.
     */
    static SharedPreferences ads() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ads", 0);
    }

    /** A fresh start of the app (the statics of an earlier start in this JVM dropped). */
    static Device start() throws Exception {
        // These statics outlive a closed Device in the JVM; clearing them makes the next start
        // build its bootstrap and screen again.
        MainActivity.bootstrap = null;
        GLView.currentScreen = null;
        return new Device(System.out).start();
    }

    @Test
    public void keypadAgeIsStoredAndStartsTheAds() throws Exception {
        Device d = start();
        try {
            d.until("OK", 5000);
            d.waitMs(1000);
            MainMenuScreen m = (MainMenuScreen) GLView.currentScreen;
            d.tap("0");
            d.tap("OK");
            d.waitMs(500);
            // A lone 0 is refused: loadStep stays at 1, the keypad stays open and UAA is still
            // unset.
            assertEquals("empty entry (no leading 0) refused", 1, m.loadStep);
            assertNotNull("keypad still open", d.find("OK"));
            assertEquals(-1, ads().getInt("UAA", -1));
            // Digits 1, 5 and 7 give 15, because the third digit is dropped, as the assert below
            // shows.
            d.tap("1");
            d.tap("5");
            d.tap("7");
            // globalTime is read before OK so that the stored UAT can be checked to lie after this
            // moment and no later than now; before > 0 shows that play time was already counting.
            long before = AdStats.globalTime;
            d.tap("OK");
            d.until("10/10", 5000);
            assertEquals("two digits at most", 15, ads().getInt("UAA", -1));
            assertEquals(1, ads().getLong("UAV", -1));
            long uat = ads().getLong("UAT", -1);
            assertTrue("play time when the age was taken", before > 0 && before < uat && uat <= AdStats.globalTime);
            // Age 15 falls in the band rated T with child-directed -1, matching the rows for 13
            // and 17 in the second test.
            assertTrue(d.outside().contains("ads: request configuration set: max ad content rating T, child-directed treatment -1"));
            ViewGroup box = d.activity.findViewById(R.id.adView);
            assertEquals("banner placed by the initialised ads", AppBootstrap.instance.adManager.banner, box.getChildAt(0));
            assertNotNull(AppBootstrap.instance.adManager.interstitial);
        } finally {
            d.close();
        }
    }

    /** An age stored by an earlier start: no keypad, and the rating follows the bands at their edges. */
    @Test
    public void storedAgeSetsTheRatingBands() throws Exception {
        // Each row holds the stored age, the expected maximum rating and the expected
        // child-directed value. The ages sit on both sides of each change, e.g. 12 and 13 are both
        // T, but the child-directed value changes from 1 to -1 between them.
        Object[][] bands = {{6, "G", 1}, {7, "PG", 1}, {11, "PG", 1}, {12, "T", 1}, {13, "T", -1}, {17, "T", -1}, {18, "MA", -1}};
        for (Object[] b : bands) {
            ads().edit().putInt("UAA", (Integer) b[0]).commit();
            // Clearing the log keeps lines from the previous row's start out of outside().
            ShadowLog.clear();
            Device d = start();
            try {
                MainMenuScreen m = (MainMenuScreen) GLView.currentScreen;
                // Frames are pumped until loadStep passes 1, for at most about 500 frames, instead
                // of waiting a fixed time.
                for (int t = 0; m.loadStep < 2; t++) {
                    if (t > 500) throw new AssertionError("load step 1 not passed; " + d.state());
                    d.frame();
                }
                // With an age already stored, no age dialog is created.
                assertEquals(null, m.ageDialog);
                List<String> did = d.outside();
                assertTrue("age " + b[0] + ": " + did, did.contains("ads: request configuration set: max ad content rating " + b[1] + ", child-directed treatment " + b[2]));
            } finally {
                d.close();
            }
        }
    }
}
