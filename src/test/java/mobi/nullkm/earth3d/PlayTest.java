package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.map.ButtonLabels;
import app.scene.GameScene;
import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4 as the player plays it: Flags, Europe, Easy; each flag answered on the map, to the results. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    @Test
    public void flagGameIsPlayedToTheResults() throws Exception {
        Device d = Games.start();
        try {
            GameScene g = Games.enter(d, 0, 1);
            for (int q = 0; q < g.levelCount; q++) {
                Games.until(d, () -> g.state == 0, 5000);
                String code = g.panel.code;
                assertTrue(d.last.stream().anyMatch(s -> ("flag_" + code + "_Q").equals(s.atlas)));
                assertTrue(Games.drawn(d, ":" + (q + 1) + "/" + g.levelCount));
                if (q == 0) {
                    Games.tapCountry(d, g, code);
                    d.tap(ButtonLabels.inGameBtns[1]);
                } else {
                    // The second flag is answered with another country, each pick confirmed by a second tap.
                    String pick = q == 1 ? g.countries[2].code : code;
                    Games.tapCountry(d, g, pick);
                    Games.tapCountry(d, g, pick);
                }
                Games.until(d, () -> g.state == 3, 5000);
                assertTrue(Games.drawn(d, ButtonLabels.answerTypes[q == 1 ? 1 : 0]));
                assertTrue(Games.drawn(d, "" + (q == 0 ? 1 : q)));
                d.tap(ButtonLabels.inGameBtns[0]);
            }
            Games.until(d, () -> g.state == 5, 10000);
            assertTrue(Games.drawn(d, ButtonLabels.answerTypes[3]));
            assertEquals(2, d.last.stream().filter(s -> ("7/" + g.levelCount).equals(s.text)).count());
        } finally {
            d.close();
        }
    }
}
