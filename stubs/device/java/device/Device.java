/* The device stand-in: plays the phone the app runs on, under Robolectric. It starts the stats
 * stand-in, builds MainActivity, drives the GL view's renderer as its GL thread would (surface
 * created, surface changed to a landscape 1280x720, then per 16 ms of the Robolectric clock the
 * events queued on the GL view and one frame), feeds taps, drags, pinches and keys, pauses and
 * resumes the activity, and reads back what each frame drew (FrameLog) and what the app did
 * outside the GL view. */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.QueuedWork;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListAdapter;

import app.atlas.TextureAtlas;
import app.atlas.TextureAtlasManager;
import app.earth.GlobeView;
import app.map.AppBootstrap;
import app.map.LevelTables;
import app.scene.GameScene;
import app.scene.MainMenuScreen;
import app.settings.Settings2;
import app.ui.dialog.Widget;
import app.view.InputHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import mobi.nullkm.earth3d.MainActivity;
import mobi.teldebex.gamelib.GLView;

import org.acra.ACRA;
import org.acra.ReportField;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class Device {
    public static final int WIDTH = 1280, HEIGHT = 720, FRAME_MS = 16;

    /** One draw of a frame at its screen box: a text (text != null), a textured sprite (atlas name or
     * handle, frame) or a line (both null). */
    public static class Draw {
        public String text, atlas;
        public int frame, x, y, w, h;

        public float centerX() { return x + w / 2f; }
        public float centerY() { return y + h / 2f; }

        public String toString() {
            return text != null ? String.format("text %d,%d %dx%d \"%s\"", x, y, w, h, text)
                    : atlas != null ? String.format("sprite %s#%d %d,%d %dx%d", atlas, frame, x, y, w, h)
                    : String.format("line %d,%d %d,%d", x, y, x + w, y + h);
        }
    }

    /** The app ended the process (System.exit), thrown in place of the end on the thread that asked for it. */
    public static class Ended extends SecurityException {
        public Ended(String how) {
            super(how);
        }
    }

    static volatile boolean finished;
    /** Set once the app has ended the process (scripts only, see catchEnd()). */
    static volatile Ended ended;

    public final PrintStream out;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public GLView view;
    public GLView.GLRenderer renderer;
    Object glThread;
    /** What the last frame drew, in drawing order. */
    public List<Draw> last = new ArrayList<>();
    /** Every text drawn since the start. */
    public final Set<String> seen = new LinkedHashSet<>();
    public int frames;
    long downTime, born;
    boolean paused;
    /** What the app did outside the GL view, not yet printed, and how far its sources were read. */
    final List<String> did = Collections.synchronizedList(new ArrayList<>());
    int adsLogs, statsRequests;
    SoundPool sounds;
    final Map<String, Integer> played = new HashMap<>();

    public Device(PrintStream out) {
        this.out = out;
    }

    public Device start() throws Exception {
        stats.StatsServer.start();
        ACRA.getErrorReporter().addReportSender((context, report) ->
                did.add("ACRA wrote a crash report: " + report.getProperty(ReportField.STACK_TRACE).split("\n")[0]));
        born = SystemClock.uptimeMillis();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = AppBootstrap.glView;
        // The view's own GL thread waits for a surface forever here; the device is its GL thread.
        glThread = ReflectionHelpers.getField(view, "mGLThread");
        ReflectionHelpers.callInstanceMethod(glThread, "requestExitAndWait");
        renderer = view.new GLRenderer();
        renderer.onSurfaceCreated(null, null);
        // GLView seeds its Random with the JVM's clock for each game; the phone's clock (Robolectric's)
        // seeds it here, so that a script plays the same every run.
        GLView.random = new Random() {
            public synchronized void setSeed(long seed) {
                super.setSeed(SystemClock.elapsedRealtime());
            }
        };
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        return this;
    }

    /** The script or test is over: a process end after this is not the app's. */
    public void close() {
        finished = true;
    }

    /** 16 ms of the clock, the events queued on the GL view, and a frame unless the activity is in the
     * background (its GL view paused). */
    public void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        Object lock = ReflectionHelpers.getStaticField(android.opengl.GLSurfaceView.class, "sGLThreadManager");
        List<Runnable> queue = ReflectionHelpers.getField(glThread, "mEventQueue");
        for (Runnable event; ; event.run()) {
            synchronized (lock) {
                if (queue.isEmpty()) break;
                event = queue.remove(0);
            }
        }
        if (paused) return;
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
            if (f.length < 5) continue;
            Draw d = new Draw();
            if (f[0].equals("text")) {
                d.text = f[5];
                seen.add(d.text);
            } else if (f[0].equals("sprite")) {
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

    /** Taps a text; while an Android dialog shows, its item or button of that text. */
    public void tap(String text) {
        AlertDialog dialog = dialog();
        if (dialog != null) {
            Runnable choice = choices(dialog).get(text);
            if (choice == null) throw new AssertionError("no item or button \"" + text + "\" in the dialog; " + describe(dialog));
            choice.run();
            frames(3);
            return;
        }
        Draw d = find(text);
        if (d == null) throw new AssertionError("no text \"" + text + "\" in the last frame");
        tap(d.centerX(), d.centerY());
    }

    /** The Android dialog on top, while one shows (the app's are AlertDialogs). */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    /** What a tap can pick in the dialog, by its text: its list items, then its buttons. */
    static Map<String, Runnable> choices(AlertDialog d) {
        Map<String, Runnable> map = new LinkedHashMap<>();
        ListAdapter items = d.getListView() == null ? null : d.getListView().getAdapter();
        for (int i = 0; items != null && i < items.getCount(); i++) {
            int item = i;
            map.put("" + items.getItem(i), () -> shadowOf(d).clickOnItem(item));
        }
        for (int which = AlertDialog.BUTTON_NEUTRAL; which <= AlertDialog.BUTTON_POSITIVE; which++) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == Button.VISIBLE && b.length() > 0) map.put("" + b.getText(), b::performClick);
        }
        return map;
    }

    static String describe(AlertDialog d) {
        CharSequence message = shadowOf(d).getMessage();
        return "title \"" + shadowOf(d).getTitle() + (message == null || message.length() == 0 ? "\"" : "\", message \"" + message + "\"")
                + ", items and buttons " + choices(d).keySet();
    }

    /** A screen point, clear of the game's bars, where only the given country answers a tap on the map
     * (the map's own hit test); fails when the country is not on the screen. */
    public float[] spotOf(String code) {
        GameScene g = GLView.currentScreen instanceof MainMenuScreen ? ((MainMenuScreen) GLView.currentScreen).game : null;
        if (g == null) throw new AssertionError("no game on the screen; " + state());
        GlobeView v = g.globe;
        float s = GlobeView.zoomFactor * GlobeView.zoom;
        for (float y = g.cellHeight * 1.2f; y < GLView.screenHeight - g.cellHeight * 1.5f; y += 8) {
            for (float x = 4; x < GLView.screenWidth; x += 8) {
                String hit = null;
                for (float mx : new float[] {x / s + v.offsetX, x / s + v.offsetX - v.wrapWidth}) {
                    int n = 0;
                    for (int i = 0; i < v.shapeCount; i++) {
                        if (v.shapes[i].distanceTo(mx, y / s + v.offsetY) != null) {
                            hit = v.shapes[i].source.code;
                            n++;
                        }
                    }
                    if (n > 1) hit = null;
                    if (n > 0) break;
                }
                if (code.equals(hit)) return new float[] {x, y};
            }
        }
        throw new AssertionError("country " + code + " is not on the screen");
    }

    public void tapCountry(String code) {
        float[] p = spotOf(code);
        did.add("tapped country " + code + " at " + Math.round(p[0]) + "," + Math.round(p[1]));
        tap(p[0], p[1]);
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

    /** The activity to the background (as with the home key) and back. */
    public void pause() {
        controller.pause().saveInstanceState(new Bundle()).stop();
        did.add("the activity went to the background (paused, stopped)");
        paused = true;
        frame();
    }

    public void resume() {
        controller.restart().resume();
        did.add("the activity came back (restarted, started, resumed)");
        paused = false;
        // A resumed GL view that kept its context makes a new surface: onSurfaceChanged, then frames.
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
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

    /** Runs one script line: tap <text> | tap x y | tap country <code> | drag x1 y1 x2 y2 | pinch x y d1 d2 |
     * key back|menu | pause | resume | wait <ms> | frames <n> | until <text> [ms]; blank lines and # comments
     * skipped. Then prints the step. */
    public void run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] a = line.split("\\s+");
        String rest = line.substring(a[0].length()).trim();
        switch (a[0]) {
            case "tap":
                if (a.length == 3 && isNumber(a[1]) && isNumber(a[2])) tap(num(a[1]), num(a[2]));
                else if (a.length == 3 && a[1].equals("country") && dialog() == null) tapCountry(a[2]);
                else tap(rest);
                break;
            case "drag": drag(num(a[1]), num(a[2]), num(a[3]), num(a[4])); break;
            case "pinch": pinch(num(a[1]), num(a[2]), num(a[3]), num(a[4])); break;
            case "key": key(a[1].equals("menu") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK); break;
            case "pause": pause(); break;
            case "resume": resume(); break;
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

    /** Prints the step: its state, what the app did outside the GL view, an Android dialog, the last frame. */
    public void print(String title) {
        out.println("== " + title + "  (frame " + frames + ", " + (SystemClock.uptimeMillis() - born) + " ms) " + state());
        for (String s : outside()) out.println("  did: " + s.replace("\n", "\\n"));
        if (dialog() != null) out.println("  android dialog: " + describe(dialog()));
        for (int i = 0, j; i < last.size(); i = j) {
            // A run of more than 4 sprites of one atlas (the globe's tiles), or of lines, is shown as one line.
            Draw d = last.get(i);
            j = i + 1;
            while (d.text == null && j < last.size() && last.get(j).text == null && Objects.equals(d.atlas, last.get(j).atlas)) j++;
            if (j - i > 4) out.println("  " + (j - i) + " times, the first " + d);
            else for (int k = i; k < j; k++) out.println("  " + last.get(k));
        }
    }

    /** What the app did outside the GL view since the last call, oldest first. */
    public List<String> outside() {
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null)
            did.add("started an activity: " + started.getAction() + " " + started.getDataString());
        SoundPool pool = ReflectionHelpers.getStaticField(Settings2.class, "pool");
        if (pool != sounds) played.clear();
        sounds = pool;
        for (String name : LevelTables.sounds) {
            int n = pool == null ? 0 : shadowOf(pool).getPathPlaybacks(new File(activity.getCacheDir(), name).getPath()).size();
            for (int k = played.getOrDefault(name, 0); k < n; k++) did.add("played sound " + name);
            played.put(name, n);
        }
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("Ads");
        for (; adsLogs < ads.size(); adsLogs++) did.add("ads: " + ads.get(adsLogs).msg);
        List<stats.StatsServer.Request> requests = stats.StatsServer.received();
        for (; statsRequests < requests.size(); statsRequests++) did.add("stats stand-in answered " + requests.get(statsRequests));
        synchronized (did) {
            List<String> list = new ArrayList<>(did);
            did.clear();
            return list;
        }
    }

    /** For scripts: the app's System.exit is caught (with the restart it scheduled, if any) and thrown as
     * Ended, in place of ending the JVM. */
    @SuppressWarnings("removal")
    public void catchEnd() {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                if (finished) return;
                AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).peekNextScheduledAlarm();
                ended = new Ended("exit status " + status + (restart == null ? ", no restart scheduled"
                        : ", restart of " + shadowOf(restart.operation).getSavedIntent().getComponent().getShortClassName() + " scheduled"));
                did.add("ended the process: " + ended.getMessage());
                throw ended;
            }
        });
    }

    /** Copies the app's stored data (its data folder but the caches) from folder, where it exists. */
    public static void loadData(String folder) throws IOException {
        if (folder != null && new File(folder).isDirectory())
            copy(Path.of(folder), RuntimeEnvironment.getApplication().getDataDir().toPath());
    }

    /** Writes the app's stored data back to folder. */
    public static void saveData(String folder) throws IOException {
        if (folder == null) return;
        QueuedWork.waitToFinish();
        copy(RuntimeEnvironment.getApplication().getDataDir().toPath(), Path.of(folder));
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path rel = from.relativize(p);
                if (rel.startsWith("cache") || rel.startsWith("code_cache")) continue;
                if (Files.isDirectory(p)) Files.createDirectories(to.resolve(rel));
                else Files.copy(p, to.resolve(rel), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
