package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.map.ButtonLabels;
import app.map.StatsReporter;
import app.scene.GameScene;
import app.scene.MainMenuScreen;
import app.ui.dialog.Button;
import device.Device;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 5 as the player sees it: the result board, the rate dialog's store link, the record in the difficulty rows. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    @Test
    public void resultsAreShownRatedAndKept() throws Exception {
        Device d = Games.start();
        try {
            MainMenuScreen m = Games.menu();
            GameScene g = Games.enter(d, 3, 1);
            for (int q = 0; q < g.levelCount; q++) {
                Games.until(d, () -> g.state == 0, 5000);
                // The first card answered is a wrong one.
                Button card = Arrays.stream(((GameScene.CardPanel) g.panel).cards)
                        .filter(b -> (b.userData == g.panel.country) == (g.levelNumber > 0)).findFirst().get();
                Games.tap(d, card);
                Games.until(d, () -> g.state == 3, 5000);
                d.tap(ButtonLabels.inGameBtns[0]);
            }
            Games.until(d, () -> g.state == 5, 10000);
            String found = "7/" + g.levelCount;
            List<String> times = d.last.stream().map(s -> s.text)
                    .filter(s -> s != null && s.endsWith(" " + ButtonLabels.levelTimeUnit)).collect(Collectors.toList());
            for (String s : new String[] {ButtonLabels.regionFull[1], ButtonLabels.difficultNames[0], ButtonLabels.privateRecord}) {
                assertTrue(s, Games.drawn(d, s));
            }
            assertEquals(2, d.last.stream().filter(s -> found.equals(s.text)).count());
            assertEquals(2, times.size());
            assertEquals(times.get(0), times.get(1));

            d.tap(ButtonLabels.inGameBtns[4]);
            Games.until(d, () -> !m.rootMenu.empty && m.rootMenu.current.viewId == 301 && m.rootMenu.current.state == 2, 3000);
            assertTrue(Games.drawn(d, ButtonLabels.rateTitle));
            ShadowActivity activity = shadowOf(d.activity);
            while (activity.getNextStartedActivity() != null) { }
            d.tap(ButtonLabels.btnRateNow);
            Intent link = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertTrue(link.getDataString().endsWith(StatsReporter.packageKey));
            Games.until(d, () -> m.rootMenu.empty, 3000);

            d.tap(ButtonLabels.inGameBtns[3]);
            Games.until(d, () -> m.state == 203 && m.modeScreen.state == 1, 10000);
            d.tap(ButtonLabels.regionShort[1]);
            Games.until(d, () -> m.state == 206 && m.setupScreen.state == 1, 10000);
            assertTrue(Games.drawn(d, found));
            assertTrue(Games.drawn(d, times.get(0)));
            assertEquals(7, d.activity.getSharedPreferences("Recs", 0).getInt("Rec_3_1_0_C", -1));
        } finally {
            d.close();
        }
    }
}
