package mobi.nullkm.earth3d;

import static mobi.nullkm.earth3d.Games.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import app.earth.GlobeView;
import app.map.ButtonLabels;
import app.map.MapData;
import app.scene.GameScene;
import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: game type, region, difficulty row with the best record; the game starts framed on the region. */
@RunWith(RobolectricTestRunner.class)
public class ChooseGameTest {
    /** Frames until the menu screen is in state s (at most ms). */
    static void awaitState(Device d, int s, int ms) {
        // The screen is fetched again on every check, since it may be replaced.
        Games.until(d, () -> menu().state == s, ms);
    }

    /** Taps the text, checks the state right after the tap, then waits for the settled state. */
    static void tap(Device d, String text, int during, int after) {
        d.tap(text);
        // Checks the transitional state seen right after the tap, before the transition settles.
        assertEquals(d.state(), during, menu().state);
        awaitState(d, after, 3000);
        d.waitMs(1000);
    }

    /** Every text and sprite of the last frame is on the screen with a positive size. */
    static void assertOnScreen(Device d) {
        for (Device.Draw x : d.last) {
            // Globe sprites are skipped because the map reaches past the screen edges.
            if (x.atlas != null && x.atlas.startsWith("Earth/")) continue;
            assertTrue("on screen: " + x, x.w > 0 && x.h > 0 && x.x >= -1 && x.y >= -1
                    && x.x + x.w <= Device.WIDTH + 1 && x.y + x.h <= Device.HEIGHT + 1);
        }
    }

    @Test
    public void countriesOfEuropeEasyStartsFramedOnEurope() throws Exception {
        // A stored best record for game type 2 (Countries), region 1 (Europe), difficulty 0 (Easy).
        RuntimeEnvironment.getApplication().getSharedPreferences("Recs", 0).edit()
                .putLong("Rec_2_1_0_T", 1L).putInt("Rec_2_1_0_C", 5).putFloat("Rec_2_1_0_S", 42.5f).commit();
        Device d = Games.start();
        try {
            tap(d, ButtonLabels.gameTypeNames[2], 202, 203);
            for (String r : ButtonLabels.regionShort) assertNotNull(r, d.find(r));
            assertNotNull(d.find(ButtonLabels.selectRegionTitle));
            assertOnScreen(d);

            tap(d, ButtonLabels.regionShort[1], 204, 206);
            int easy = MapData.countriesByLevel[1][0].size();
            for (String s : ButtonLabels.difficultNames) assertNotNull(s, d.find(s));
            assertNotNull(d.find(ButtonLabels.regionFull[1]));
            assertNotNull("best record", d.find("5/" + easy));
            assertNotNull(d.find("42.50 " + ButtonLabels.levelTimeUnit));
            assertNotNull("no record", d.find("0/" + MapData.countriesByLevel[1][1].size()));
            assertOnScreen(d);

            // The Play button of the first (Easy) row: the topmost one.
            Device.Draw play = null;
            // The smallest y is the topmost row.
            for (Device.Draw x : d.last) if (ButtonLabels.btnPlay.equals(x.text) && (play == null || x.y < play.y)) play = x;
            d.tap(play.centerX(), play.centerY());
            assertEquals(d.state(), 207, menu().state);
            awaitState(d, 209, 3000);
            d.waitMs(1000);
            GameScene game = menu().game;
            assertEquals(2, game.mode);
            assertEquals(1, game.subMode);
            assertEquals(0, game.difficulty);
            assertEquals(easy, game.levelCount);

            // Europe's map rectangle is framed: inside the screen, filling most of its width or height.
            Rect r = MapData.regionRects[1];
            GlobeView g = game.globe;
            float z = GlobeView.zoom * GlobeView.zoomFactor, w = g.map.width;
            // The double modulo keeps x in [0, w) even for a negative difference. With w = 1000, a
            // difference of -200 gives 800.
            float left = ((r.left - g.offsetX) % w + w) % w * z, top = (r.top - g.offsetY) * z;
            float rw = r.width() * z, rh = r.height() * z;
            System.out.println("framed: " + left + "," + top + " " + rw + "x" + rh);
            assertTrue(left >= -1 && top >= -1 && left + rw <= Device.WIDTH + 1 && top + rh <= Device.HEIGHT + 1);
            assertTrue(rw > 0.7f * Device.WIDTH || rh > 0.7f * Device.HEIGHT);
        } finally {
            d.close();
        }
    }
}
