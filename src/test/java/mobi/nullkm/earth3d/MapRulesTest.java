package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.earth.GlobeView;
import app.scene.GameScene;
import device.Device;
import mobi.teldebex.gamelib.GLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7's rules: the zoom buttons, the map's limits, and handling while an answer is shown. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    /**
     * Offsets are in map units; offset change times this product gives screen pixels.
     */
    static float scale() {
        return GlobeView.zoomFactor * GlobeView.zoom;
    }

    @Test
    public void zoomButtonsAndLimits() throws Exception {
        Device d = Games.start();
        try {
            GameScene g = Games.play(d, 2, 1, 0);
            GlobeView v = g.globe;
            float w = GLView.screenWidth, h = GLView.screenHeight;
            // While an answer is shown the map still moves, but a tap picks no country; the rest is checked there.
            d.tapCountry(g.panel.code);
            Games.tap(d, GameScene.stageButtons[1]);
            Games.until(d, () -> g.state == 3, 5000);
            float x = v.offsetX;
            d.drag(w * 0.6f, h / 2, w * 0.4f, h / 2);
            // The drag must move the offset by more than 1 unit.
            assertNotEquals(x, v.offsetX, 1);
            d.tapCountry(g.panel.code);
            assertEquals(-1, v.hoverIndex);
            // The verdict stays right (0) after the extra tap.
            assertEquals(0, g.answerState);
            // "+" held zooms in, "-" zooms out, about the screen's centre.
            float z = scale(), cx = w / 2 / z + v.offsetX, cy = h / 2 / z + v.offsetY;
            Games.tap(d, g.bottomButtons[0]);
            assertTrue(scale() > z);
            assertEquals(cx, w / 2 / scale() + v.offsetX, 1);
            assertEquals(cy, h / 2 / scale() + v.offsetY, 1);
            z = scale();
            Games.tap(d, g.bottomButtons[1]);
            assertTrue(scale() < z);
            // The map stops at its top and bottom edges, goes round sideways, and zooms in at most 4 times.
            d.pinch(w / 2, h / 2, h * 0.8f, h * 0.1f);
            // The finger moves down and left four times, plus flings: offsetY clamps to exactly 0
            // and offsetX wraps within one map width.
            for (int i = 0; i < 4; i++) d.drag(w * 0.9f, h * 0.2f, w * 0.1f, h * 0.8f);
            d.waitMs(1000);
            assertEquals(0, v.offsetY, 0);
            assertTrue(Math.abs(v.offsetX) <= v.map.width);
            for (int i = 0; i < 4; i++) d.drag(w / 2, h * 0.8f, w / 2, h * 0.2f);
            d.waitMs(1000);
            // The lowest offset shows the map's bottom: map height minus the screen height in map
            // units (h / scale).
            assertEquals(v.map.height - h / scale(), v.offsetY, 0.5f);
            // Each pinch would multiply by 8; the product zoomFactor * zoom stops at exactly 4.
            for (int i = 0; i < 3; i++) d.pinch(w / 2, h / 2, h * 0.1f, h * 0.8f);
            assertEquals(4, scale(), 0);
        } finally {
            d.close();
        }
    }
}
