/*
 * Seeds three record keys for game 1, region 0, difficulty 0 in "Recs" before the Device starts,
 * and the first check confirms that RecordStore sees them. It then opens the settings dialog (401)
 * and its reset row (402) twice, answering No the first time and Yes the second. shows matches the
 * end of d.state() against the dialog's layout and id with state 2.
 */
package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import app.map.ButtonLabels;
import app.map.RecordStore;
import device.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: the settings dialog from the main menu; its reset row gives way to a confirmation: No keeps, Yes clears the records. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    @Test
    public void resetRecordsAsksThenClears() throws Exception {
        SharedPreferences recs = RuntimeEnvironment.getApplication().getSharedPreferences("Recs", 0);
        // commit writes at once, so the values are present before the game starts.
        recs.edit().putLong("Rec_1_0_0_T", 90000L).putInt("Rec_1_0_0_C", 12).putFloat("Rec_1_0_0_S", 0.5f).commit();
        Device d = Games.start();
        try {
            assertEquals(12, RecordStore.getCount(1, 0, 0));
            d.tap(ButtonLabels.btnSets);
            d.waitMs(1000);
            shows(d, 401);
            for (String row : ButtonLabels.settingsBtns) assertNotNull(row, d.find(row));
            d.tap(ButtonLabels.settingsBtns[2]);
            d.waitMs(1000);
            shows(d, 402);
            assertNotNull(d.find(ButtonLabels.resetConfirm));
            d.tap(ButtonLabels.btnNo);
            d.waitMs(1000);
            assertNull(Games.menu().rootMenu.current);
            // After No, exactly the three seeded keys remain.
            assertEquals(3, recs.getAll().size());
            d.tap(ButtonLabels.btnSets);
            d.waitMs(1000);
            d.tap(ButtonLabels.settingsBtns[2]);
            d.waitMs(1000);
            // Yes empties the preferences and also clears the in-memory entry records[1][0][0],
            // and no dialog stays open afterwards.
            d.tap(ButtonLabels.btnYes);
            d.waitMs(1000);
            assertTrue(recs.getAll().isEmpty());
            assertNull(RecordStore.records[1][0][0]);
            assertNull(Games.menu().rootMenu.current);
        } finally {
            d.close();
        }
    }

    static void shows(Device d, int dialog) {
        // The one-second waits before each call give the dialog time to reach state 2.
        assertTrue(d.state(), d.state().endsWith("dialog ItemListLayout " + dialog + " state 2"));
    }
}
