/*
 * Robolectric tests of engine rules that share GLView's static state, so each test sets or clears
 * what it relies on. They cover atlas loading, frame lookup and reference counting, and the
 * fallback to program 0 when a shader row fails. They also check that the matrix and clip stacks
 * throw PlaceException with a place code, and that a reversed KeyframeTween plays back.
 */
package app.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.RectF;

import app.ads.PlaceException;
import app.map.LevelTables;
import app.view.anim.KeyframeTween;
import app.view.Rect2;
import device.Device;
import mobi.teldebex.gamelib.GLView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 3: the rules the engine classes hold (frames, program 0, the matrix and clip stacks, tweens). */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    @Test
    public void framesAreLookedUpAndAtlasesCounted() {
        GLView.activity = Robolectric.buildActivity(Activity.class).get();
        int loaded = TextureAtlasManager.loadedAtlasCount;
        // A missing atlas file returns -1 and leaves the loaded count unchanged.
        assertEquals(-1, TextureAtlasManager.loadAtlasFile("Gui/none"));
        assertEquals(loaded, TextureAtlasManager.loadedAtlasCount);

        int h = TextureAtlasManager.loadAtlasFile("Gui/btns");
        TextureAtlas btns = TextureAtlasManager.getAtlas(h);
        assertEquals(7, btns.frames.size());
        // Frame i of Gui/btns is the 64x64 square at x = 64*i, so frame 6 spans x 384 to 448.
        for (int i = 0; i < 7; i++) assertEquals(new RectF(64 * i, 0, 64 * i + 64, 64), btns.getFrameRect(i));
        Sprite s = new Sprite(0.5f, 0.5f).setTexture(h, 6);
        // The sprite takes its size from the frame it shows, here frame 6.
        assertEquals(64, s.getWidth(), 0);
        assertEquals(64, s.getHeight(), 0);
        // Without a frame list the whole image is frame 0.
        int space = TextureAtlasManager.loadAtlasFile("Earth/space");
        assertEquals(Arrays.asList(new RectF(0, 0, 128, 128)), TextureAtlasManager.getAtlas(space).frames);

        // A second load shares the atlas; it goes when the last load is freed, and comes back whole.
        loaded = TextureAtlasManager.loadedAtlasCount;
        // Loading the same path again returns the same handle instead of a new atlas.
        assertEquals(h, TextureAtlasManager.loadAtlasFile("Gui/btns"));
        // Frees down to a single reference; the atlas object and the loaded count must not change
        // in between.
        for (int refs = btns.refs; refs > 1; refs--) {
            TextureAtlasManager.freeAtlas(h);
            assertSame(btns, TextureAtlasManager.getAtlas(h));
        }
        assertEquals(loaded, TextureAtlasManager.loadedAtlasCount);
        // The last free drops the atlas: getAtlas gives null, findAtlas gives -1 and the count
        // falls by one.
        TextureAtlasManager.freeAtlas(h);
        assertNull(TextureAtlasManager.getAtlas(h));
        assertEquals(-1, TextureAtlasManager.findAtlas("Gui/btns"));
        assertEquals(loaded - 1, TextureAtlasManager.loadedAtlasCount);
        // Freeing an already freed handle, or -1, must not change the count again.
        TextureAtlasManager.freeAtlas(h);
        TextureAtlasManager.freeAtlas(-1);
        assertEquals(loaded - 1, TextureAtlasManager.loadedAtlasCount);
        // A reload reads the frames again and starts over at one reference.
        h = TextureAtlasManager.loadAtlasFile("Gui/btns");
        assertEquals(7, TextureAtlasManager.getAtlas(h).frames.size());
        assertEquals(1, TextureAtlasManager.getAtlas(h).refs);
    }

    @Test
    public void aFailedShaderFallsBackToProgramZero() throws Exception {
        // shaderPaths is the shared static table; the rows edited here are restored in finally so
        // later tests see the real shaders.
        String[][] paths = LevelTables.shaderPaths;
        String[] first = paths[0], globe = paths[3];
        paths[0] = new String[]{first[0], "missing.fsh"};
        Device d = new Device(System.out);
        try {
            // With program 0 unbuildable, start throws PlaceException "PLACE:[4,0]" and no screen
            // gets set.
            d.start();
            fail("started without program 0");
        } catch (PlaceException e) {
            assertEquals("PLACE:[4,0]", e.getMessage());
        } finally {
            paths[0] = first;
        }
        assertNull(GLView.currentScreen);
        // Row 3 gets a missing vertex shader before a surface change rebuilds every program.
        paths[3] = new String[]{"missing.vsh", globe[1]};
        try {
            d.renderer.onSurfaceChanged(null, Device.WIDTH, Device.HEIGHT);
        } finally {
            paths[3] = globe;
            d.close();
        }
        // Row 3 gets the program 0 made before the rows are loaded; every other row its own.
        GLCapability[] p = GLCapability.programs;
        assertEquals(paths.length, p.length);
        // Each other row holds its own program, distinct from the one row 3 got.
        for (int i = 0; i < p.length; i++) if (i != 3) assertTrue(p[i] != null && p[i] != p[3]);
        // The check relies on program handles rising in creation order, so the fallback made
        // earlier has a smaller handle than row 0's rebuild.
        assertTrue(p[3] != null && p[3].program < p[0].program);
        // One failed row still lets the surface change build a screen.
        assertTrue(GLView.currentScreen != null);
    }

    @Test
    public void matrixAndClipStacksRefuseWhatTheyCannotDo() {
        // Empties the matrix state, so popping with nothing pushed fails with place [0,0].
        GLView.currentState = null;
        GLView.stateStack.clear();
        assertPlace("PLACE:[0,0]", GLView::popMatrix);
        GLView.screenWidth = 1280;
        GLView.screenHeight = 720;
        GradientSprite screen = new GradientSprite(1280, 720), box = new GradientSprite(new Rect2(10, 20, 100, 50));
        GLView.pushMatrix(screen);
        // With only the screen pushed, pop refuses with [0,1] and leaves the screen current.
        assertPlace("PLACE:[0,1]", GLView::popMatrix);
        assertSame(screen, GLView.currentState);
        GLView.pushMatrix(box);
        // Pushing loads the box's matrix into GLCapability.currentMatrix, and popping puts the
        // screen's matrix back.
        assertTrue(Arrays.equals(box.matrix, GLCapability.currentMatrix));
        assertFalse(Arrays.equals(screen.matrix, GLCapability.currentMatrix));
        GLView.popMatrix();
        assertSame(screen, GLView.currentState);
        assertTrue(Arrays.equals(screen.matrix, GLCapability.currentMatrix));
        assertPlace("PLACE:[0,1]", GLView::popMatrix);

        // Rect2 keeps the width in right and the height in bottom.
        GLView.clipStack.clear();
        // A zero width or zero height is refused and pushes nothing; the stack then holds one
        // entry, the root covering the whole 1280x720 screen.
        assertFalse(GLView.beginClip(new Rect2(0, 0, 0, 50)));
        assertFalse(GLView.beginClip(new Rect2(0, 0, 50, 0)));
        assertEquals(1, GLView.clipStack.size());
        Rect2 root = GLView.clipStack.peek();
        assertEquals(Arrays.asList(0, 0, 1280, 720), Arrays.asList(root.left, root.top, root.right, root.bottom));
        // Boxes starting at the right or bottom edge, or ending at x 0 (-50 + 50), are refused.
        assertFalse(GLView.beginClip(new Rect2(1280, 0, 50, 50)));
        assertFalse(GLView.beginClip(new Rect2(100, 720, 50, 50)));
        assertFalse(GLView.beginClip(new Rect2(-50, 100, 50, 50)));
        Rect2 outer = new Rect2(100, 100, 200, 200), inner = new Rect2(250, 250, 100, 100);
        assertTrue(GLView.beginClip(outer));
        // Tested against the clip on top, not the screen.
        assertFalse(GLView.beginClip(new Rect2(400, 400, 10, 10)));
        // inner spans 250 to 350 and outer spans 100 to 300, so a partial overlap is enough to be
        // accepted.
        assertTrue(GLView.beginClip(inner));
        assertSame(inner, GLView.clipStack.peek());
        GLView.endClip();
        assertSame(outer, GLView.clipStack.peek());
        GLView.endClip();
        // The third endClip finds only the root left and keeps it.
        GLView.endClip();
        assertEquals(1, GLView.clipStack.size());
        assertSame(root, GLView.clipStack.peek());
    }

    @Test
    public void aReversedKeyframeTweenPlaysItsSegmentsBackwards() {
        // Keyframes 0, 10, 30 with two 100 ms segments; reversed, the tween starts at 30.
        KeyframeTween t = new KeyframeTween(new float[]{0, 10, 30}, new int[]{100, 100}, false);
        t.reverse = true;
        t.restart();
        assertEquals(30, t.value, 0);
        // 50 ms into 30 to 10 gives 20; 100 ms more lands halfway through 10 to 0, giving 5; the
        // last 100 ms ends at 0 and deactivates the tween.
        assertEquals(20, t.advance(50), 0.01);
        assertEquals(5, t.advance(100), 0.01);
        assertEquals(0, t.advance(100), 0);
        assertFalse(t.active);
    }

    /**
     * Passes only if r throws PlaceException with exactly this message.
     */
    static void assertPlace(String place, Runnable r) {
        try {
            r.run();
            fail("no " + place);
        } catch (PlaceException e) {
            assertEquals(place, e.getMessage());
        }
    }
}
