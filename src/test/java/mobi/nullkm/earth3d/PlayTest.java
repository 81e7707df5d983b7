package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.map.ButtonLabels;
import app.map.MapData;
import app.scene.GameScene;
import app.ui.dialog.Button;
import device.Device;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: Flags, Europe, Easy played to the results as the player plays it; the questions of each game type
 * and how right, wrong and timed-out answers are judged. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Sorted, so lists compare regardless of question order.
     */
    static List<String> codes(MapData.Country[] cs) {
        return Arrays.stream(cs).map(c -> c.code).sorted().collect(Collectors.toList());
    }

    /** Waits for the answer, checks its verdict, score and map marks, then goes on to the next question or the results. */
    static void judged(Device d, GameScene g, int answer, int score, String picked, int ms) {
        String code = g.panel.code;
        Games.until(d, () -> g.state == 3, ms);
        assertEquals(answer, g.answerState);
        assertEquals(score, g.score);
        assertTrue(Games.drawn(d, ButtonLabels.answerTypes[answer]));
        assertTrue(Games.drawn(d, "" + score));
        // stickyIndex always marks the asked country; selectedIndex is -1 unless a wrong pick is
        // shown.
        assertEquals(g.globe.indexOf(code), g.globe.stickyIndex);
        assertEquals(picked == null ? -1 : g.globe.indexOf(picked), g.globe.selectedIndex);
        Games.tap(d, GameScene.stageButtons[0]);
        // State 0 is the next question, 5 the results.
        Games.until(d, () -> g.state == 0 || g.state == 5, 10000);
    }

    @Test
    public void eachGameTypeJudgesItsAnswers() throws Exception {
        Device d = Games.start();
        try {
            // Flags: the questions are the region's countries of that difficulty, each once.
            GameScene g = Games.enter(d, 0, 1);
            assertEquals(codes(MapData.countriesByLevel[1][0].toArray(new MapData.Country[0])), codes(g.countries));
            assertEquals(g.countries.length, g.levelCount);
            assertTrue(g.panel instanceof GameScene.FlagPanel);
            // The answer button waits for a pick.
            Games.tap(d, GameScene.stageButtons[1]);
            d.waitMs(500);
            assertEquals(0, g.state);
            String other = g.countries[0].code;
            for (int q = 0; q < g.levelCount; q++) {
                String code = g.panel.code;
                assertTrue(d.last.stream().anyMatch(s -> ("flag_" + code + "_Q").equals(s.atlas)));
                assertTrue(Games.drawn(d, ":" + (q + 1) + "/" + g.levelCount));
                if (q == 0) {
                    d.tapCountry(code);
                    Games.tap(d, GameScene.stageButtons[1]);
                } else if (q != 2) {
                    // The second flag is answered with another country, each pick confirmed by a second tap; the third times out.
                    String pick = q == 1 ? other : code;
                    d.tapCountry(pick);
                    d.tapCountry(pick);
                }
                // Verdicts run right, wrong, timed out, then right. Scores are 1, 1, 1, 2, 3 and
                // so on, ending at levelCount - 2.
                judged(d, g, q < 3 ? q : 0, Math.max(1, q - 1), q == 1 ? other : null, q == 2 ? 65000 : 5000);
            }
            assertTrue(Games.drawn(d, ButtonLabels.answerTypes[3]));
            // levelCount - 2 found shows in two cells: this run and, as the first run, the record.
            assertEquals(2, d.last.stream().filter(s -> (g.levelCount - 2 + "/" + g.levelCount).equals(s.text)).count());
            Games.tap(d, GameScene.stageButtons[3]);

            // Capitals: a pick left unconfirmed is judged when the time is up.
            Games.play(d, 1, 1, 0);
            assertTrue(g.panel instanceof GameScene.NameLabel);
            assertTrue(Games.drawn(d, g.panel.country.currentName.capital));
            // A single tap stays unconfirmed; when the time runs out it is judged right (0, score
            // 1).
            d.tapCountry(g.panel.code);
            judged(d, g, 0, 1, null, 65000);
            Games.quit(d, g);

            // Country names: the last pick is the answer.
            Games.play(d, 2, 1, 0);
            assertTrue(g.panel instanceof GameScene.AnswerLabel);
            assertTrue(Games.drawn(d, g.panel.country.currentName.name));
            // Two picks, then the button: only the second, the right one, counts.
            d.tapCountry(g.countries[1].code);
            d.tapCountry(g.panel.code);
            Games.tap(d, GameScene.stageButtons[1]);
            judged(d, g, 0, 1, null, 5000);
            Games.quit(d, g);

            // Name cards: six different countries, the answer among them; the map takes no pick.
            Games.play(d, 3, 1, 0);
            Button[] cards = ((GameScene.CardPanel) g.panel).cards;
            assertEquals(6, Arrays.stream(cards).map(b -> b.userData).distinct().count());
            Button right = Arrays.stream(cards).filter(b -> b.userData == g.panel.country).findFirst().get();
            // Any card but the right one; cards[0] unless that is the right one.
            Button wrong = cards[right == cards[0] ? 1 : 0];
            d.tapCountry(g.panel.code);
            assertEquals(-1, g.globe.hoverIndex);
            assertNull(g.selectedName);
            Games.tap(d, wrong);
            // A wrong card gives verdict 1, score 0, and marks its country as the wrong pick.
            judged(d, g, 1, 0, ((MapData.Country) wrong.userData).code, 5000);
            // The same cards hold the next question's countries, so the right one is looked up
            // again.
            right = Arrays.stream(cards).filter(b -> b.userData == g.panel.country).findFirst().get();
            Games.tap(d, right);
            judged(d, g, 0, 1, null, 5000);
            // The third question left alone times out: verdict 2, score still 1.
            judged(d, g, 2, 1, null, 65000);
        } finally {
            d.close();
        }
    }
}
