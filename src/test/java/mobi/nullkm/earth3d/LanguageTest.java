package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import app.ads.LanguageManager;
import app.map.AppBootstrap;
import app.map.MapData;
import device.Device;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 10 (1/2): with no choice the texts follow the device (English here) and the names are English;
 * the settings dialog's language row picks German, which is stored and restarts the app (GermanStartTest). */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void germanIsPickedAndStored() throws Exception {
        Device d = Games.start();
        try {
            LanguageManager picker = AppBootstrap.activity.languagePicker;
            assertNull(picker.selectedLang);
            assertNotNull(d.find("Settings"));
            assertEquals("Germany", name("DE"));
            d.tap("Settings");
            d.waitMs(1000);
            d.tap("Language");
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Deutsch", list.getListView().getAdapter().getItem(1).toString());
            // The confirmation's OK queues GLView.fatalError(true) (System.exit) on the GL thread, which the
            // device runs with its next frame: no frame after it.
            Object glThread = ReflectionHelpers.getField(d.view, "mGLThread");
            shadowOf(list).clickOnItem(1);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Sprache", shadowOf(confirm).getTitle().toString());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("DE", d.activity.getSharedPreferences("lang", 0).getString("code", null));
            assertEquals(1, ((List<?>) ReflectionHelpers.getField(glThread, "mEventQueue")).size());
        } finally {
            d.close();
        }
    }

    static String name(String code) {
        for (MapData.Country c : MapData.getInstance().countries) if (c.code.equals(code)) return c.currentName.name;
        return null;
    }
}
