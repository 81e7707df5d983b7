/*
 * Plays whole name-card runs with Games.play(d, 3, 1, 0) and reads the result board's cell texts
 * from the last frame. It checks the record kept in the "Recs" preferences under Rec_3_1_0_C (the
 * count) and Rec_3_1_0_S (the seconds). The three runs share one Device and one preference file,
 * so their order matters: the first sets the record, the second finds fewer and leaves it, and the
 * third finds as many in less time and replaces it. Between runs the rate dialog is checked for a
 * view intent.
 */
package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import app.map.ButtonLabels;
import app.map.MapData;
import app.map.RecordStore;
import app.map.StatsReporter;
import app.scene.GameScene;
import app.scene.MainMenuScreen;
import app.scene.ResultBoard;
import app.scene.UpgradePanel;
import app.ui.dialog.Button;
import device.Device;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 5: the result board's rows and when a run replaces the saved record, the rate dialog's store link,
 * the record in the difficulty rows. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    /**
     * Colour of record rows not held by the current run; rows that hold it read -1 instead.
     */
    static final int GREY = -4210753;

    /** A name-card run on Europe/Easy with `right` right answers, each after `pause` ms; the board's cell texts. */
    static List<String> run(Device d, int right, int pause) {
        // Each question waits for state 0, pauses, taps a card, waits for state 3 and goes on with
        // stageButtons[0]; state 5 follows the last question.
        GameScene g = Games.play(d, 3, 1, 0);
        for (int q = 0; q < g.levelCount; q++) {
            Games.until(d, () -> g.state == 0, 5000);
            d.waitMs(pause);
            // The first `right` questions get the card whose userData is the asked country and the
            // rest get any other card, so right 5 answers every question after the fifth wrong.
            boolean ok = q < right;
            Button card = Arrays.stream(((GameScene.CardPanel) g.panel).cards)
                    .filter(b -> (b.userData == g.panel.country) == ok).findFirst().get();
            Games.tap(d, card);
            Games.until(d, () -> g.state == 3, 5000);
            Games.tap(d, GameScene.stageButtons[0]);
        }
        Games.until(d, () -> g.state == 5, 10000);
        List<String> cells = new ArrayList<>();
        // The board's twelve cells follow the last drawing of answerTypes[3], so the sublist runs
        // from that index plus 1 to that index plus 12.
        for (Device.Draw s : d.last) if (s.text != null) cells.add(s.text);
        return cells.subList(cells.lastIndexOf(ButtonLabels.answerTypes[3]) + 1, cells.lastIndexOf(ButtonLabels.answerTypes[3]) + 13);
    }

    /**
     * Builds the found-count text the board shows, n over the size of countriesByLevel[1][0].
     */
    static String found(int n) {
        return n + "/" + MapData.countriesByLevel[1][0].size();
    }

    /**
     * Waits for menu state 203 with modeScreen state 1, so that the next run starts from the same
     * menu.
     */
    static void leave(Device d) {
        Games.tap(d, GameScene.stageButtons[3]);
        Games.until(d, () -> Games.menu().state == 203 && Games.menu().modeScreen.state == 1, 10000);
    }

    @Test
    public void resultsAreShownRatedAndKept() throws Exception {
        Device d = Games.start();
        try {
            MainMenuScreen m = Games.menu();
            SharedPreferences recs = d.activity.getSharedPreferences("Recs", 0);
            // A first run is the record: both columns show it, in the normal colour, and it is saved.
            List<String> a = run(d, 6, 1000);
            ResultBoard board = m.game.effects;
            assertEquals(Arrays.asList(ButtonLabels.paramRegion, ButtonLabels.regionFull[1], ButtonLabels.paramDifficult,
                    ButtonLabels.difficultNames[0], ButtonLabels.currentGame, ButtonLabels.privateRecord, ButtonLabels.foundCountLabel,
                    found(6), found(6), ButtonLabels.levelTime), a.subList(0, 10));
            // Cell 10 is this run's time and cell 11 the record's; equal values mean this run is
            // the record.
            assertEquals(a.get(10), a.get(11));
            assertEquals(UpgradePanel.ROW_COLORS[0], board.difficultyRow.color);
            assertEquals(-1, board.bestTimeRow.color);
            assertEquals(6, recs.getInt("Rec_3_1_0_C", -1));
            float seconds = recs.getFloat("Rec_3_1_0_S", -1);
            assertTrue(a.get(10), seconds > 8);

            d.tap(ButtonLabels.inGameBtns[4]);
            Games.until(d, () -> !m.rootMenu.empty && m.rootMenu.current.viewId == 301 && m.rootMenu.current.state == 2, 3000);
            assertTrue(Games.drawn(d, ButtonLabels.rateTitle));
            ShadowActivity activity = shadowOf(d.activity);
            // Drains intents already started, so the next call returns the one that Rate now
            // starts.
            while (activity.getNextStartedActivity() != null) { }
            d.tap(ButtonLabels.btnRateNow);
            Intent link = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertTrue(link.getDataString().endsWith(StatsReporter.packageKey));
            Games.until(d, () -> m.rootMenu.empty, 3000);
            leave(d);

            // Fewer found: the record stays, shown in grey beside this run.
            List<String> b = run(d, 5, 0);
            // Index 7 holds this run's count and index 8 the record's.
            assertEquals(Arrays.asList(found(5), found(6)), b.subList(7, 9));
            assertEquals(a.get(11), b.get(11));
            assertEquals(GREY, board.bestCountRow.color);
            assertEquals(GREY, board.bestTimeRow.color);
            // An unchanged seconds value shows the record was not replaced.
            assertEquals(seconds, recs.getFloat("Rec_3_1_0_S", -1), 0);
            leave(d);

            // As many found in less time: the new record, shown afterwards in the difficulty rows.
            List<String> c = run(d, 6, 0);
            assertEquals(c.get(10), c.get(11));
            assertEquals(-1, board.bestCountRow.color);
            // Same count of 6 but less time than the first run, so the stored seconds go down.
            assertTrue(recs.getFloat("Rec_3_1_0_S", -1) < seconds);
            assertEquals(6, recs.getInt("Rec_3_1_0_C", -1));
            leave(d);
            // Tapping the region opens the difficulty rows, which must draw the saved count and
            // time.
            d.tap(ButtonLabels.regionShort[1]);
            Games.until(d, () -> m.state == 206 && m.setupScreen.state == 1, 10000);
            assertTrue(Games.drawn(d, found(6)));
            assertTrue(Games.drawn(d, c.get(10)));
            // A difficulty with no record reads as none found in no time.
            assertEquals(0, RecordStore.getCount(3, 1, 1));
            assertEquals(0, RecordStore.getScore(3, 1, 1), 0);
        } finally {
            d.close();
        }
    }
}
