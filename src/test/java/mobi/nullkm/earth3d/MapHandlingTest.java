package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.earth.GlobeView;
import app.scene.GameScene;
import app.view.InputHandler;
import device.Device;
import mobi.teldebex.gamelib.GLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7 as the player does it: drag, fling and pinch the map during a question; a release reaches the screen once. */
@RunWith(RobolectricTestRunner.class)
public class MapHandlingTest {
    /**
     * Offsets are in map units, so an offset change times this product gives screen pixels.
     */
    static float scale() {
        return GlobeView.zoomFactor * GlobeView.zoom;
    }

    @Test
    public void mapIsDraggedFlungAndPinched() throws Exception {
        Device d = Games.start();
        try {
            GameScene g = Games.enter(d, 2, 1);
            GlobeView v = g.globe;
            float w = GLView.screenWidth, h = GLView.screenHeight, x0 = v.offsetX, y0 = v.offsetY;
            // The map follows the finger (a fifth of the width left, a tenth of the height up), then flies on.
            d.drag(w * 0.6f, h * 0.5f, w * 0.4f, h * 0.4f);
            // Moved pixels include the start of the fling, so the check allows 1 px less and up to
            // 60 px more than the finger's 0.2 w.
            float moved = (v.offsetX - x0) * scale();
            assertTrue(moved + " px", moved >= w * 0.2f - 1 && moved < w * 0.2f + 60);
            assertEquals(h * 0.1f, (v.offsetY - y0) * scale(), 30);
            // The drag ends with speed, so a fling starts. After 1 s it must have stopped, having
            // carried the map further the same way.
            assertTrue(v.flinging);
            float x1 = v.offsetX;
            d.waitMs(1000);
            assertFalse(v.flinging);
            assertTrue(v.offsetX > x1);
            // Two fingers spreading to twice their distance double the zoom about their midpoint.
            float zoom = scale(), mx = w / 2 / zoom + v.offsetX, my = h / 2 / zoom + v.offsetY;
            d.pinch(w / 2, h / 2, h * 0.2f, h * 0.4f);
            assertEquals(2 * zoom, scale(), 0.001f);
            assertEquals(mx, w / 2 / scale() + v.offsetX, 1);
            assertEquals(my, h / 2 / scale() + v.offsetY, 1);
            // Pinching in stops at the zoom where the map fills the screen's height.
            d.pinch(w / 2, h / 2, h * 0.8f, h * 0.1f);
            assertEquals(v.minZoom, scale(), 0.0001f);
            // Pinching hovers no country and leaves the question open.
            assertEquals(-1, v.hoverIndex);
            assertEquals(0, g.state);

            // A release the screen does not take is still handed to it once only.
            int[] ups = {0};
            // The replacement refuses every event and counts releases (phase 1). The game's screen
            // is put back before asserting, so a wrong count still closes on it.
            InputHandler game = GLView.currentScreen;
            GLView.currentScreen = new InputHandler(InputHandler.screenWidth, InputHandler.screenHeight, InputHandler.viewportX, InputHandler.viewportY) {
                public boolean onTouchDown(int phase, float x, float y) { if (phase == 1) ups[0]++; return false; }
                public boolean onTouchMove(int phase, float x, float y) { return false; }
                public boolean onBack() { return false; }
            };
            // A down the screen refuses, then the up; the up must be delivered once, not again as
            // a fallback.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                d.view.handleTouch(MotionEvent.obtain(0, 0, action, w / 2, h / 2, 0));
            }
            GLView.currentScreen = game;
            assertEquals(1, ups[0]);
        } finally {
            d.close();
        }
    }
}
