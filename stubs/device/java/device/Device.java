/* The device stand-in: plays the phone the app runs on, under Robolectric. It starts the stats
 * stand-in, builds MainActivity, drives the GL view's renderer as its GL thread would (surface
 * created, surface changed to a landscape 1280x720, then one frame per 16 ms of the Robolectric
 * clock), feeds taps, drags, pinches and keys, and reads back what each frame drew (FrameLog). */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.atlas.TextureAtlas;
import app.atlas.TextureAtlasManager;
import app.map.AppBootstrap;
import app.scene.MainMenuScreen;
import app.ui.dialog.Widget;
import app.view.InputHandler;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mobi.nullkm.earth3d.MainActivity;
import mobi.teldebex.gamelib.GLView;

import org.robolectric.Robolectric;

public class Device {
    public static final int WIDTH = 1280, HEIGHT = 720, FRAME_MS = 16;

    /** One draw of a frame: a text (text != null) or a textured sprite (atlas name or handle, frame). */
    public static class Draw {
        public String text, atlas;
        public int frame, x, y, w, h;

        public float centerX() { return x + w / 2f; }
        public float centerY() { return y + h / 2f; }

        public String toString() {
            return text != null ? String.format("text %d,%d %dx%d \"%s\"", x, y, w, h, text)
                    : String.format("sprite %s#%d %d,%d %dx%d", atlas, frame, x, y, w, h);
        }
    }

    static volatile String step = "start";
    static volatile boolean finished;

    public final PrintStream out;
    public MainActivity activity;
    public GLView view;
    public GLView.GLRenderer renderer;
    /** What the last frame drew, in drawing order. */
    public List<Draw> last = new ArrayList<>();
    /** Every text drawn since the start. */
    public final Set<String> seen = new LinkedHashSet<>();
    public int frames;
    long downTime;

    public Device(PrintStream out) {
        this.out = out;
    }

    public Device start() throws Exception {
        // GLView.fatalError ends the process with System.exit; say where, so it is not silent.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!finished) System.out.println("device: the app ended the process during `" + step + "`");
        }));
        stats.StatsServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = AppBootstrap.glView;
        renderer = view.new GLRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        return this;
    }

    /** The script is over: a process end after this is not the app's. */
    public void close() {
        finished = true;
    }

    public void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        FrameLog.take();
        renderer.onDrawFrame(null);
        last = parse(FrameLog.take());
        frames++;
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    public void waitMs(int ms) {
        frames(Math.max(1, ms / FRAME_MS));
    }

    List<Draw> parse(String log) {
        List<Draw> list = new ArrayList<>();
        for (String line : log.split("\n")) {
            String[] f = line.split(" ", 6);
            if (f.length < 6) continue;
            Draw d = new Draw();
            if (f[0].equals("text")) {
                d.text = f[5];
                seen.add(d.text);
            } else {
                int handle = Integer.parseInt(f[1]);
                TextureAtlas a = TextureAtlasManager.getAtlas(handle);
                d.atlas = a != null ? a.name : f[1];
                String[] res = d.atlas.split(":");
                // Sprite.slice names its textures "res:<drawable id>:<w>x<h>".
                if (res.length == 3 && res[0].equals("res")) {
                    d.atlas = activity.getResources().getResourceEntryName(Integer.parseInt(res[1])) + ":" + res[2];
                }
                d.frame = Integer.parseInt(f[2]);
                f = line.split(" ");
                f = new String[]{f[0], f[3], f[4], f[5], f[6]};
            }
            d.x = Integer.parseInt(f[1]);
            d.y = Integer.parseInt(f[2]);
            d.w = Integer.parseInt(f[3]);
            d.h = Integer.parseInt(f[4]);
            list.add(d);
        }
        return list;
    }

    /** The last text of the last frame equal to s (else containing it): drawn last, it lies on top. */
    public Draw find(String s) {
        Draw found = null;
        for (Draw d : last) if (d.text != null && d.text.equals(s)) found = d;
        if (found == null) for (Draw d : last) if (d.text != null && d.text.contains(s)) found = d;
        return found;
    }

    void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(3);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(3);
    }

    public void tap(String text) {
        Draw d = find(text);
        if (d == null) throw new AssertionError("no text \"" + text + "\" in the last frame");
        tap(d.centerX(), d.centerY());
    }

    public void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frame();
        for (int i = 1; i <= 8; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
            frame();
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(3);
    }

    /** Two fingers on a horizontal line through (x, y), their distance going from d1 to d2. */
    public void pinch(float x, float y, float d1, float d2) {
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, x - d1 / 2, y);
        frame();
        touch(MotionEvent.ACTION_POINTER_DOWN | second, x - d1 / 2, y, x + d1 / 2, y);
        frame();
        for (int i = 1; i <= 8; i++) {
            float d = d1 + (d2 - d1) * i / 8;
            touch(MotionEvent.ACTION_MOVE, x - d / 2, y, x + d / 2, y);
            frame();
        }
        touch(MotionEvent.ACTION_POINTER_UP | second, x - d2 / 2, y, x + d2 / 2, y);
        frame();
        touch(MotionEvent.ACTION_UP, x - d2 / 2, y);
        frames(3);
    }

    public void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frame();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(3);
    }

    /** Frames until a text equal to (or containing) s is drawn, at most ms; fails past that. */
    public void until(String s, int ms) {
        for (int t = 0; find(s) == null; t += FRAME_MS) {
            if (t > ms) throw new AssertionError("no text \"" + s + "\" within " + ms + " ms; " + state());
            frame();
        }
    }

    /** Runs one script line: tap <text> | tap x y | drag x1 y1 x2 y2 | pinch x y d1 d2 |
     * key back|menu | wait <ms> | frames <n> | until <text> [ms]; blank lines and # comments skipped. */
    public void run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        step = line;
        String[] a = line.split("\\s+");
        String rest = line.substring(a[0].length()).trim();
        switch (a[0]) {
            case "tap":
                if (a.length == 3 && isNumber(a[1]) && isNumber(a[2])) tap(num(a[1]), num(a[2]));
                else tap(rest);
                break;
            case "drag": drag(num(a[1]), num(a[2]), num(a[3]), num(a[4])); break;
            case "pinch": pinch(num(a[1]), num(a[2]), num(a[3]), num(a[4])); break;
            case "key": key(a[1].equals("menu") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK); break;
            case "wait": waitMs((int) num(a[1])); break;
            case "frames": frames((int) num(a[1])); break;
            case "until":
                boolean limit = a.length > 2 && isNumber(a[a.length - 1]);
                until(limit ? rest.substring(0, rest.lastIndexOf(' ')).trim() : rest, limit ? (int) num(a[a.length - 1]) : 10000);
                break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        print(line);
    }

    static boolean isNumber(String s) {
        return s.matches("-?[0-9]+(\\.[0-9]+)?");
    }

    static float num(String s) {
        return Float.parseFloat(s);
    }

    /** The top screen's state and the sub-state that matters in it, and the open dialog. */
    public String state() {
        InputHandler s = GLView.currentScreen;
        if (!(s instanceof MainMenuScreen)) return "screen " + (s == null ? "none" : "" + s.state);
        MainMenuScreen m = (MainMenuScreen) s;
        String sub;
        switch (m.state) {
            case 2: sub = " loadStep " + m.loadStep; break;
            case 200: case 201: sub = " menu " + m.menuScene.currentState; break;
            case 202: case 205: sub = " menu " + m.menuScene.currentState + " regions " + m.modeScreen.state; break;
            case 203: case 211: sub = " regions " + m.modeScreen.state; break;
            case 204: case 208: sub = " regions " + m.modeScreen.state + " difficulty " + m.setupScreen.state; break;
            case 206: case 207: sub = " difficulty " + m.setupScreen.state; break;
            case 209: sub = " game " + m.game.state; break;
            default: sub = "";
        }
        Widget w = m.rootMenu.current;
        return "screen " + m.state + sub + (w == null ? "" : " dialog " + w.getClass().getSimpleName() + " " + w.viewId + " state " + w.state);
    }

    public void print(String title) {
        out.println("== " + title + "  (frame " + frames + ", " + frames * FRAME_MS + " ms) " + state());
        for (int i = 0, j; i < last.size(); i = j) {
            // A run of more than 4 sprites of one atlas (the globe's tiles) is shown as one line.
            Draw d = last.get(i);
            j = i + 1;
            while (d.text == null && j < last.size() && d.atlas.equals(last.get(j).atlas)) j++;
            if (j - i > 4) out.println("  sprite " + d.atlas + " x" + (j - i) + " (frames " + d.frame + ".." + last.get(j - 1).frame + ", first at " + d.x + "," + d.y + ")");
            else for (int k = i; k < j; k++) out.println("  " + last.get(k));
        }
    }
}
