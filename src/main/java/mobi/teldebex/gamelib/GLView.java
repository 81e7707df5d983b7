/*
 * Runs an OpenGL ES 2 game surface: a continuously rendered GLSurfaceView whose renderer steps a
 * menu and game state machine once per frame and then draws the same states. Touch events go to
 * the current InputHandler. Shared static fields hold the surface size, the current screen, a
 * stack of scissor clipping areas and a stack of matrix states whose matrices are passed to native
 * shader code. onSurfaceChanged must run before frames do real work, because on the first surface
 * it loads fonts and shaders and creates the main screen, and on every surface it reloads the
 * localized labels. A nested EGL config chooser picks the surface format, and exitOrRestart saves
 * state and ends the process.
 */
package mobi.teldebex.gamelib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import app.view.AppUtils;
import app.view.GlContextFactory;
import app.view.InputHandler;
import app.view.Rect2;
import app.ads.AdInitListener;
import app.ads.AdManager;
import app.ads.AdStats;
import app.ads.HttpRequestTask;
import app.ads.LanguageManager;
import app.ads.PlaceException;
import app.view.anim.EasingTween;
import app.atlas.TextureAtlas;
import app.atlas.GLCapability;
import app.atlas.GradientSprite;
import app.atlas.Line2D;
import app.atlas.Sprite;
import app.atlas.TextureAtlasManager;
import app.log.AdLog;
import app.engine.view.debug.TouchRecorder;
import app.ui.dialog.AgeDialog;
import app.ui.dialog.Badge;
import app.ui.dialog.Button;
import app.ui.dialog.DialogManager;
import app.ui.dialog.Slider;
import app.ui.dialog.Widget;
import app.view.res.ResourceReleaser;
import app.settings.Settings2;
import app.engine.view.text.FontTable;
import app.view.text.TextLabel;
import app.earth.EarthRenderer;
import app.earth.GlobeView;
import app.earth.LogoSplash;
import app.earth.ShapeRegion;
import app.scene.GameScene;
import app.scene.MainMenuScreen;
import app.scene.MenuScene;
import app.scene.GlobeScreen;
import app.scene.UpgradePanel;
import app.map.AppBootstrap;
import app.map.ButtonLabels;
import app.map.LevelTables;
import app.map.MapData;
import app.map.RecordStore;
import app.map.StatsReporter;
import lib.base.util.text.TextBuilder;

import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import mobi.nullkm.earth3d.R;

/**
 * Nearly all state is static, so a second view shares these fields with the first and overwrites
 * instance and activity. The renderer reads the statics rather than its own view, except for
 * lastFrameTime and fpsAccumulator. The native drawing, font and shader calls declared at the end
 * come from the library loaded in the static block.
 */
public abstract class GLView extends GLSurfaceView {

    static { System.loadLibrary("MyGLCore-lib"); }
    
    /** Pointer id that drives the first touch, or -1. */
    public int primaryPointerId = -1;
    
    /** Pointer id that drives the second touch, or -1. */
    public int secondaryPointerId = -1;
    
    /** Touch recording mode. If {@code true}, touch events are recorded. */
    public static boolean recordingTouch = false;
    
    /** Duration of the last frame. <p> <i>Units of measurement: ms. */
    public static long frameTime;

    /** Uptime at the start of the last frame. <p> <i>Units of measurement: ms. */
    public long lastFrameTime;

    /** The current screen input processor. */
    public static InputHandler currentScreen;

    /** The surface height, in pixels. */
    public static int  screenHeight;
    
    /** The surface width, in pixels. */
    public static int screenWidth;

    /** The matrix state currently applied to the shaders. */
    public static GradientSprite currentState;

    /**
     * The context must be an Activity, otherwise the cast throws ClassCastException. GLSurfaceView
     * needs the client version, context factory and config chooser set before setRenderer, because
     * setRenderer starts the GL thread and the chooser cannot be replaced after that.
     */
    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GLView.activity = (Activity) context;
        instance = this;
        // A translucent surface keeps an alpha channel to match the 8-bit
        // alpha the config chooser asks for.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Starts false and is overwritten by each onPause.
        changingConfig = false;
        setEGLContextClientVersion(2);
        setEGLContextFactory(new GlContextFactory(this));
        // Asks for exactly 8 bits each of red, green, blue and alpha, with no minimum depth or
        // stencil size. chooseConfig returns null when no config has these exact color sizes.
        setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, 0, 0));
        // The EGL context is kept across onPause where the device allows it, so textures and
        // programs can outlive a pause.
        setPreserveEGLContextOnPause(true);
        setKeepScreenOn(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setEGLContextClientVersion(2);
        // Once the renderer is set, the GL thread calls onSurfaceCreated, then onSurfaceChanged,
        // then onDrawFrame on every frame.
        setRenderer(new GLRenderer());
        // onDrawFrame runs every frame, and all game, stats and
        // network timers advance only from there.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        // lastFrameTime is set to now, so the first frame's step is the time from construction to
        // the first frame rather than the device uptime.
        frameTime = 0L;
        lastFrameTime = SystemClock.uptimeMillis();
        screenHeight = 0;
        screenWidth = 0;
        frameCount = 0;
        fpsAccumulator = 0;
        Activity activity = GLView.activity;
        // The preferences and their editor are static and created only once. A second view reuses
        // the first "sndSets" file and editor.
        if (prefs == null) {
            prefs = activity.getSharedPreferences("sndSets", Context.MODE_PRIVATE);
        }
        if (prefsEditor == null) {
            prefsEditor = prefs.edit();
        }
    }
    
    /** Pushes a clipping area and applies it as the scissor.
     * <p> Rect2 keeps the width in {@code right} and the height in {@code bottom}.
     *
     * @param clip New clipping area in surface coordinates.
     *
     * @return Returns {@code true} if the area overlaps the current clipping area and was pushed.
     **/
    public static boolean beginClip(Rect2 clip) {
        // Create a root clipping area from the surface size.
        if (clipStack.isEmpty()) {
            clipStack.clear();
            // Rect2 stores the width and height in right and bottom, so this area covers the whole
            // surface. endClip never pops the root, so this branch runs only while the stack is
            // empty. After that, a later surface size change does not update the root.
            rootClip.set(0, 0, screenWidth, screenHeight);
            clipStack.push(rootClip);
            applyScissor(rootClip);
        }

        // An empty rectangle is never pushed.
        if (clip.right == 0 || clip.bottom == 0) {
            // A rejected area leaves both the stack and the scissor unchanged. A caller should
            // call endClip only after a true result, or it pops an area pushed by someone else.
            return false;
        }
        // Intersect with the current clipping area; skip it when nothing stays visible.
        boolean isVisible = true;
        Rect2 tmp = clipStack.peek();
        // x is the smaller of the two right edges (left plus width). The visible width is x minus
        // the larger left edge. Example: the current area spans 0 to 100 and the clip has left 90
        // and width 20, so min(110, 100) = 100 and 100 - 90 = 10 is visible. A clip with left 100
        // gives 0 and is rejected.
        int x = (((clip.left + clip.right) >= (tmp.left + tmp.right)) ? (tmp.left + tmp.right) : (clip.left + clip.right));
        isVisible &= (x - ((clip.left < tmp.left) ? tmp.left : clip.left)) > 0;
        if (!isVisible) {
            return false;
        }
        // The same overlap test is repeated vertically, using top and height.
        int y = (((clip.top + clip.bottom) >= (tmp.top + tmp.bottom)) ? (tmp.top + tmp.bottom) : (clip.top + clip.bottom));
        isVisible &= (y - ((clip.top < tmp.top) ? tmp.top : clip.top)) > 0;

        if (!isVisible) {
            return false;
        }
        // The requested area itself is pushed and used as the scissor, not the intersection. The
        // overlap only decides whether the area is pushed at all.
        clipStack.push(clip);
        applyScissor(clip);
        return true;
    }

    /** Applies an OpenGL scissor to the given clipping area.
     * <p>
     * <i><b>The scissor test is turned on at the time of the call!</b></i>
     *
     * @param clip Clipping area in screen coordinates. */
    public static void applyScissor(Rect2 clip) {
        // When scissorEnabled is false the call does nothing, so the scissor test keeps whatever
        // state it had.
        if (!scissorEnabled) return;
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        glScissorFlipped(clip);
    }

    private static void glScissorFlipped(Rect2 clip) {
        // The GL scissor origin is the bottom-left corner while Rect2 counts from the top, so y is
        // the surface height minus top minus height. Example: on an 800 px tall surface, top 100
        // and height 200 give y = 500. Width and height pass through unchanged.
        GLES20.glScissor(clip.left, screenHeight - clip.bottom - clip.top, clip.right, clip.bottom);
    }

    /** Full screen clipping area, the bottom of the clipping stack. */
    public static final Rect2 rootClip = new Rect2();
    
    /** Flag for including / excluding the scissor test. */
    public static boolean
            scissorEnabled = true;
            

    /** Whether the frames per second counter is shown. */
    public static boolean
            fpsEnabled     = false;

    /** The number of frames counted since the last fps update. */
    public static int frameCount;
    /** Number of milliseconds accumulated since the last fps update. */
    public int fpsAccumulator;
    /** Random source for shuffling. */
    public static Random random;
    /** Stack of clipping areas. */
    public static Stack<Rect2> clipStack = new Stack<Rect2>();
    /** Label that shows the frames per second. */
    public static TextLabel fpsLabel;

    /** Activity of the current application. */
    public static Activity activity;
    /** Matrix state covering the whole surface. */
    public static GradientSprite surfaceState;
    /** Stack of the previously applied matrix states. */
    public static Stack<GradientSprite> stateStack = new Stack<GradientSprite>();

    /** Makes the given matrix state current and passes its matrix to the shaders.
     * @param state The matrix state that becomes the current state. */
    public static void pushMatrix(GradientSprite state) {
        // The first push has no previous state, so nothing is saved. A popMatrix right after it
        // throws, and the stack grows only for pushes made while a state is current.
        if (currentState != null) {
            stateStack.push(currentState);
        }
        currentState = state;

        // reset runs before the matrix is read, so whatever reset does to the matrix is what
        // reaches the shaders. GLCapability.currentMatrix receives a copy, and the native program
        // receives the same values.
        state.reset();
        float[] mat = currentState.matrix;
        System.arraycopy(mat, 0, GLCapability.currentMatrix, 0, mat.length);
        ProgramInitMatrixVP(mat);
    }
    /** Restores the previous matrix state and passes its matrix to the shaders.
     *
     * @throws PlaceException when there is no current state or the state stack is empty.
     */
    public static void popMatrix() {
        // PlaceException code (0, 0) means no current state and (0, 1) means the stack is empty.
        // Both are thrown before anything changes.
        if (currentState == null) {
            throw new PlaceException(0, 0);
        }
        if (stateStack.isEmpty()) {
            throw new PlaceException(0, 1);
        }
        // The popped state is reset and sent to the shaders in the same way as in pushMatrix, so a
        // matching push and pop puts the previous matrix back into the program.
        currentState = stateStack.pop();
        currentState.reset();
        float[] mat = currentState.matrix;
        System.arraycopy(mat, 0, GLCapability.currentMatrix, 0, mat.length);
        ProgramInitMatrixVP(mat);
    }

    /** Sets the OpenGL clear color.
     * @param color Clear color in ARGB8888 format. */
    public static void setClearColor(int color) {
        // Each channel is shifted down, masked to 0 to 255 and divided by 255. Example: 0xFF000000
        // gives red, green and blue 0 and alpha 1, which is opaque black.
        float red   = ((float) ((color >> 16) & 0xFF)) / 255.0f,
              green = ((float) ((color >>  8) & 0xFF)) / 255.0f,
              blue  = ((float) ((color >>  0) & 0xFF)) / 255.0f,
              alpha = ((float) ((color >> 24) & 0xFF)) / 255.0f;
        GLES20.glClearColor(red, green, blue, alpha);
    }
    
    /** Clears the color buffer. The depth and stencil buffers are not cleared. */
    public static void clearColorBuffer() {
        // Only the color bit is set. The chosen config asks for no depth or stencil bits.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /** Decodes a value with the native decoder; the tens digit of {@code seed} picks the path, the units digit the argument order. */
    public String resolveVariant(String key, String extra, int seed) {
        byte[] op;
        // seed % 10 picks the argument order and seed / 10 picks the path. Tens 1 calls cda with
        // one of four orders and returns its bytes as text; if cda returns null, control falls
        // through to the cds call at the end. Tens 2 goes straight to that cds call. Any other
        // tens value, including 0, calls cda with the seed's decimal text and key + extra, and
        // returns the fixed fallback string when cda gives null. Example: seed 13 calls cda(key,
        // extra), and seed 22 calls cds(extra, key).
        int logic = (seed % 10);
        switch (seed / 10) {
            case 1:
                switch (logic) {
                    case 1: op = cda(extra, key); break;
                    case 2: op = cda(extra, extra); break;
                    case 3: op = cda(key, extra); break;
                    default: op = cda(key, key); break;
                }
                if (op != null) {
                    // new String(byte[]) decodes with the platform default charset.
                    return new String(op);
                }
                break;
            case 2:
                break;
            default:
                op = cda("" + seed, key + extra);
                return (op != null)? new String(op) : "16515290";
        }
        // Units 1 gives cds(extra, extra), 2 gives cds(extra, key) and 3 gives cds(key, key). Any
        // other units value also gives cds(extra, key).
        return (logic == 1)? cds(extra, extra) : ((logic == 2)? cds(extra, key) : ((logic == 3)? cds(key, key) : cds(extra, key)));
    }

    /** @return ID of the finger (cursor) responsible for the first touch. */
    public int getPointerIdFirst() {
        return primaryPointerId;
    }

    /** @return ID of the finger (cursor), responsible for extra-touch. */
    public int getPointerIdSecond() {
        return secondaryPointerId;
    }

    @Override
    public void onPause() {
        // Read before the settings are saved, while the activity still reports whether this pause
        // is part of a configuration change.
        changingConfig = getActivity().isChangingConfigurations();
        // Settings are saved and resources released before super.onPause pauses the GL thread.
        Settings2.save();
        ResourceReleaser.release();
        super.onPause();
    }

    /**
     * Holds whether the last onPause came from a configuration change.
     */
    public boolean changingConfig = false;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returning false on ACTION_DOWN makes Android stop sending the rest of that gesture to
        // this view. A screen that ignores a press therefore also misses its moves and release,
        // unless recording already made the result true.
        return handleTouch(event);
    }

    /** Forwards touch events of up to two pointers to the current screen.
     * @param event The raw event data from Android.
     * @return {@code true} if the event was consumed. */
    public final boolean handleTouch(final MotionEvent event) {
        // The masked action gives the event type. The pointer index is only meaningful for
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP, and is 0 for the other actions.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId(pointerIndex);
        boolean ret;
        // Record the received input events.
        if (recordingTouch) {
            TouchRecorder.record(action, event.getX(), event.getY());
            // While recording, every event counts as consumed, even when no screen takes it.
            ret = true;
        } else {
            ret = false;
        }
        final InputHandler screen = currentScreen;
        // With no screen, only the recording flag decides the return value.
        if (screen == null) {
            return ret;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A new gesture starts: the first finger takes the primary slot and the secondary
                // slot is cleared. Primary touches go to onTouchDown and secondary touches go to
                // onTouchMove, each with an action code: 0 on press, 2 on move and 1 on release.
                primaryPointerId = pointerId;
                secondaryPointerId = -1;

                if (screen.onTouchDown(0, event.getX(), event.getY())) {
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                final int pointerCount = event.getPointerCount();
                // With a single pointer the move is reported as a primary move without checking
                // its id.
                if (pointerCount == 1) {
                    if (currentScreen.onTouchDown(2, event.getX(), event.getY())) {
                        return true;
                    }
                }
                else {
                    // With several pointers, each one is matched to its slot by id, and a pointer
                    // that holds no slot, such as a third finger, is skipped. Unlike the other
                    // cases, results are ORed into ret and the loop continues instead of returning
                    // on the first handled pointer.
                    for (int i = 0; i < pointerCount; i++) {
                        final int movedId = event.getPointerId(i);
                        boolean handled;
                        if (movedId == primaryPointerId) {
                            handled = currentScreen.onTouchDown(2, event.getX(i), event.getY(i));
                        } else if (movedId == secondaryPointerId) {
                            handled = currentScreen.onTouchMove(2, event.getX(i), event.getY(i));
                        } else {
                            continue;
                        }
                        ret |= handled;
                    }
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A new finger fills the primary slot if that slot was freed earlier, otherwise
                // the secondary slot. A finger that arrives while both slots are held is ignored.
                if (primaryPointerId == -1) {
                    primaryPointerId = pointerId;
                    if (screen.onTouchDown(0, event.getX(pointerIndex), event.getY(pointerIndex))) {
                        return true;
                    }
                } else if (secondaryPointerId == -1) {
                    secondaryPointerId = pointerId;
                    if (screen.onTouchMove(0, event.getX(pointerIndex), event.getY(pointerIndex))) {
                        return true;
                    }
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                // First touch is lost.
                if (primaryPointerId == pointerId) {
                    if (screen.onTouchDown(1, event.getX(pointerIndex), event.getY(pointerIndex))) {
                        return true;
                    }
                }
                // Second touch was lost.
                else if (secondaryPointerId == pointerId
                        && screen.onTouchMove(1, event.getX(pointerIndex), event.getY(pointerIndex))) {
                    return true;
                }
                // Both slots are cleared so that the next ACTION_DOWN starts from a clean state.
                // Only a pointer that held neither slot is then reported as a first-pointer release.
                final boolean tracked = primaryPointerId == pointerId || secondaryPointerId == pointerId;
                primaryPointerId   = -1;
                secondaryPointerId = -1;

                // Example: the last finger up holds no slot after the primary lifted first. It is
                // still reported to onTouchDown as a release.
                if (!tracked && currentScreen.onTouchDown(1, event.getX(pointerIndex), event.getY(pointerIndex))) {
                    return true;
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // First touch is lost.
                if (primaryPointerId == pointerId) {
                    // The slot is freed before the screen is notified, so even when the screen
                    // consumes the release the next pointer down can take the slot.
                    primaryPointerId = -1;
                    if (screen.onTouchDown(1, event.getX(pointerIndex), event.getY(pointerIndex))) {
                        return true;
                    }
                }
                // Second touch was lost.
                else if (secondaryPointerId == pointerId) {
                    // The secondary slot is freed in the same way, so a later third finger becomes
                    // the new secondary touch.
                    secondaryPointerId = -1;
                    if (screen.onTouchMove(1, event.getX(pointerIndex), event.getY(pointerIndex))) {
                        return true;
                    }
                }

                break;
            }
        }
        return ret;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    /** Removes the last pushed clipping area; the root area always stays.
     * @see #beginClip(Rect2) */
    public static void endClip() {
        // endClip never pops the root area, so the scissor always falls back to at least the full
        // surface. With only the root left, the call does nothing.
        if (clipStack.size() > 1) {
            clipStack.pop();
            applyScissor(clipStack.peek());
        }
    }

    public static EGLContext savedEglContext;
    /** Trimmed GL_RENDERER string of the current context. */
    public static String glRenderer;

    /**
     * Global pointer to the current GL object (view).
     */
    public static GLView instance;
    /**
     * Shared by all views and created by the first constructor from the "sndSets" preferences
     * file.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;


    /**
     * All three callbacks run on the GL thread. Every screen update and draw happens here, so
     * screen objects are read and changed on that thread, except for the touch calls made on the
     * UI thread.
     */
    public class GLRenderer implements GLSurfaceView.Renderer {

        @Override
        public void onDrawFrame(GL10 gl) {
            // Get time step (frame duration).
            long uptimeMillis = SystemClock.uptimeMillis();
            GLView view = GLView.this;
            // frameTime is the real gap since the previous frame. The uptime is read a second time
            // for lastFrameTime, and the next gap is measured from that reading.
            GLView.frameTime = uptimeMillis - view.lastFrameTime;
            view.lastFrameTime = SystemClock.uptimeMillis();
            int tick = (int) GLView.frameTime;
            if (GLView.recordingTouch) {
                // While touches are recorded, every frame advances the logic by exactly 1 ms,
                // whatever the real time.
                tick = 1;
            }
            InputHandler screen = GLView.currentScreen;
            // The labelled block lets loading steps leave the update early with break logic. This
            // skips the loadStep increment and rootMenu.update, while the fps counter and drawing
            // still run.
            logic: {
                if (screen != null) {
                    // The step is capped at 1000 ms, or at 50 ms right after a texture load.
                    boolean justLoaded = InputHandler.justLoaded;
                    // After a load the step is the real gap only if it is 50 ms or less,
                    // otherwise 50. Without a load the gap is capped at 1000. For example, a
                    // 3000 ms gap gives 50 right after a load and 1000 otherwise.
                    int step = 50;
                    if (justLoaded) {
                        InputHandler.justLoaded = false;
                        if (tick <= 50) {
                            step = tick;
                        }
                    } else if (tick > 1000) {
                        step = 1000;
                    } else {
                        step = tick;
                    }
                    // A pending state change is applied at the start of the frame, before any
                    // update. Entering state 0 sets an opaque black clear color and builds the
                    // logo splash from the viewport size. Entering state 2 restarts the loading
                    // steps at 0.
                    int nextState = screen.nextState;
                    if (nextState != -1) {
                        // The cast assumes the current screen is the MainMenuScreen created in
                        // onSurfaceChanged. Any other InputHandler would throw ClassCastException
                        // here and in the update and draw code below.
                        MainMenuScreen menu = (MainMenuScreen) screen;
                        AdLog.d("MG:goNxSt", TextBuilder.of("").append(menu.state).append(" > ").append(nextState).toString());
                        if (nextState != 0) {
                            if (nextState == 2) {
                                menu.loadStep = 0;
                            }
                        } else {
                            GLView.setClearColor(-16777216);
                            float width = InputHandler.viewportX;
                            float height = InputHandler.viewportY;
                            float size = width * 0.125F;
                            menu.splash = new LogoSplash(menu, width, height, width * 0.25F, size, size);
                        }
                        // nextState is reset to -1 so that each requested change is applied only
                        // once.
                        screen.state = screen.nextState;
                        screen.nextState = -1;
                    }
                    MainMenuScreen menu = (MainMenuScreen) screen;
                    long delta = step;
                    // Game time advances by the capped step. statRunTime advances by the real
                    // elapsedRealtime gap, which also counts time the device spent asleep.
                    AdStats.statGlobalTime += delta;
                    AdStats.globalTime += delta;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    AdStats.statRunTime += elapsedRealtime - AdStats.lastElapsedMs;
                    AdStats.lastElapsedMs = elapsedRealtime;
                    // Stats are saved every 10 seconds.
                    int saveTimer = AdStats.saveTimer + step;
                    AdStats.saveTimer = saveTimer;
                    if (saveTimer >= 10000) {
                        // The remainder is kept rather than zeroed. Example: 9980 plus a 50 ms
                        // step gives 10030, which saves the stats and keeps 30 for the next
                        // period.
                        AdStats.saveTimer = saveTimer - 10000;
                        AdStats.saveStats();
                    }
                    // Stats are reported once a minute while a listener is set.
                    AdStats.Hook statsListener = AdStats.listener;
                    if (statsListener != null) {
                        int reportTimer = AdStats.reportTimer;
                        // The timer is checked before the step is subtracted. Once it is at zero
                        // or below, a report is sent and the timer moves 60000 ms ahead. With no
                        // listener the timer does not run.
                        if (reportTimer <= 0) {
                            AdStats.reportTimer = reportTimer + 60000;
                            StatsReporter.sendPending();
                        }
                        AdStats.reportTimer -= step;
                    }
                    // Whole seconds of run time. menu.seconds is written only when the value
                    // changes.
                    long seconds = AdStats.statRunTime / 1000L;
                    if (menu.seconds != seconds) {
                        menu.seconds = seconds;
                    }
                    // Finish the current queued task and start the next one.
                    HttpRequestTask task = HttpRequestTask.current;
                    // At most one task finishes per frame. A finished task is removed from the
                    // head of the queue, which is taken to be the current task, its callback runs
                    // here on the GL thread, and then the next task starts.
                    if (task == null) {
                        HttpRequestTask.next();
                    } else if (task.done) {
                        HttpRequestTask.queue.remove(0);
                        HttpRequestTask finished = HttpRequestTask.current;
                        HttpRequestTask.DownloadCallback callback = finished.callback;
                        if (callback != null) {
                            callback.onDownloaded(finished, finished.requestId, finished.responseCode, finished.response);
                        }
                        HttpRequestTask.next();
                    }
                    // Updates depend on the state. State 0 gets the resources, 1 waits for the
                    // splash, 2 runs the loading steps, and 200 to 209 and 211 update the menu,
                    // mode, setup and game screens. Each transition is requested through nextState
                    // and applied at the start of the next frame.
                    int state = menu.state;
                    if (state != 0) {
                        if (state != 1) {
                            if (state != 2) {
                                if (state != 211) {
                                    switch (state) {
                                        case 200:
                                            {
                                                // States 200 and 201 both advance the splash and the
                                                // menu scene. Only 200 moves on, to 201, once the
                                                // menu scene's state is 1.
                                                menu.splash.update(step);
                                                menu.menuScene.update(step, true);
                                                if (menu.menuScene.currentState == 1) {
                                                    menu.nextState = 201;
                                                }
                                                break;
                                            }
                                        case 201:
                                            {
                                                menu.splash.update(step);
                                                menu.menuScene.update(step, true);
                                                break;
                                            }
                                        case 202:
                                            // During a switch, both screens update. The move to
                                            // 203 waits until the menu scene is at 3 and the mode
                                            // screen is at 1.
                                            menu.menuScene.update(step, true);
                                            menu.modeScreen.update(step, false);
                                            if (menu.menuScene.currentState == 3 && menu.modeScreen.state == 1) {
                                                menu.nextState = 203;
                                            }
                                            break;
                                        case 203:
                                            menu.modeScreen.update(step, true);
                                            break;
                                        case 204:
                                            menu.modeScreen.update(step, true);
                                            // Moves to 206 once the mode screen has reached 3 and
                                            // the setup screen 1.
                                            menu.setupScreen.update(step, false);
                                            if (menu.modeScreen.state == 3 && menu.setupScreen.state == 1) {
                                                menu.nextState = 206;
                                            }
                                            break;
                                        case 205:
                                            menu.modeScreen.update(step, true);
                                            // Returns to 201 once the mode screen is at 3 and the
                                            // menu scene is back at 1.
                                            menu.menuScene.update(step, false);
                                            if (menu.modeScreen.state == 3 && menu.menuScene.currentState == 1) {
                                                menu.nextState = 201;
                                            }
                                            break;
                                        case 206:
                                            menu.setupScreen.update(step, true);
                                            break;
                                        case 207:
                                            {
                                                menu.setupScreen.update(step, true);
                                                UpgradePanel setup = menu.setupScreen;
                                                // A game starts only when the setup screen is at 3
                                                // and the renderer's previous state is 7. Until
                                                // then, state 207 only updates the setup screen.
                                                if (setup.state == 3) {
                                                    EarthRenderer globe = menu.animator;
                                                    if (globe.previousState == 7) {
                                                        // Set up a new game from the chosen options.
                                                        int gameType = setup.stage;
                                                        int region = setup.sector;
                                                        int difficulty = setup.mode;
                                                        int selectedId = globe.rotationIndex;
                                                        GameScene game = menu.game;
                                                        game.mode = gameType;
                                                        game.subMode = region;
                                                        game.difficulty = difficulty;
                                                        game.scrollOffset = selectedId;
                                                        Button[] buttons = game.bottomButtons;
                                                        // Every bottom button, the skip button and the menu
                                                        // button begin a press. The menu button shows its
                                                        // alternate sprite while sound is on.
                                                        for (Button button : buttons) {
                                                            button.beginPress();
                                                        }
                                                        game.skipButton.beginPress();
                                                        game.menuButton.setAltSprite(!Settings2.soundOff);
                                                        game.menuButton.beginPress();
                                                        game.globe.reset(selectedId);
                                                        GlobeView earth = game.globe;
                                                        int gameRegion = game.subMode;
                                                        // Region 0 shows every shape but type 7.
                                                        int showAll = gameRegion == 0 ? 1 : 0;
                                                        for (int i = 0; i < earth.shapeCount; i++) {
                                                            ShapeRegion[] shapes = earth.shapes;
                                                            int type = shapes[i].sourceId;
                                                            if (showAll != 0) {
                                                                shapes[i].setSelected(type != 7);
                                                            } else {
                                                                // Any region other than 0 selects only the shapes
                                                                // whose sourceId equals the region. Example: region
                                                                // 2 selects the shapes with sourceId 2 and clears
                                                                // all others.
                                                                shapes[i].setSelected(gameRegion == type);
                                                            }
                                                        }
                                                        int regionIndex = game.subMode;
                                                        // The region rectangle is copied into a shared
                                                        // scratch rect before fitting, so regionRects itself
                                                        // is not passed to fitRect.
                                                        MapData.tmpRect.set(MapData.regionRects[regionIndex]);
                                                        Rect rect = MapData.tmpRect;
                                                        // A margin of 10% of the shorter side is kept above
                                                        // and below. Example: a 1080x1920 surface gives a
                                                        // margin of 108, so the region is fitted into the
                                                        // band from 108 to 1812.
                                                        int margin = (int) (Math.min(GLView.screenWidth, GLView.screenHeight) * 0.1F);
                                                        GameScene.scratchRect.set(0, margin, GLView.screenWidth, GLView.screenHeight - margin);
                                                        float[] fitted = game.fitRect(rect, GameScene.scratchRect);
                                                        float[] target = game.cameraStart;
                                                        float[] current = game.cameraEnd;
                                                        // The three fitted values are written to both
                                                        // cameraStart and cameraEnd, so both ends of the
                                                        // camera move start out equal.
                                                        target[0] = current[0] = fitted[0];
                                                        target[1] = current[1] = fitted[1];
                                                        target[2] = current[2] = fitted[2];
                                                        // Shuffle the questions of the chosen region and difficulty.
                                                        ArrayList list = (ArrayList) MapData.countriesByLevel[region][difficulty].clone();
                                                        int size = list.size();
                                                        ArrayList shuffled = new ArrayList<>();
                                                        // The generator is reseeded from the wall clock each
                                                        // time a game starts.
                                                        GLView.random.setSeed(System.currentTimeMillis());
                                                        while (!list.isEmpty()) {
                                                            int nextInt = GLView.random.nextInt(list.size());
                                                            shuffled.add(list.get(nextInt));
                                                            list.remove(nextInt);
                                                        }
                                                        // size is read before the loop empties the clone, so
                                                        // the new array holds every shuffled entry.
                                                        shuffled.toArray(game.countries = new MapData.Country[size]);
                                                        float top = GLView.screenHeight * 0.88F;
                                                        int modeType = game.mode;
                                                        // Game type 0 shows the flag, 1 the capital, 2 the
                                                        // name and 3 the cards. The round is placed below 88% of the
                                                        // surface height.
                                                        if (modeType != 0) {
                                                            if (modeType != 1) {
                                                                if (modeType != 2) {
                                                                    if (modeType == 3) {
                                                                        game.panel = new GameScene.CardPanel(game, top);
                                                                    }
                                                                } else {
                                                                    game.panel = new GameScene.AnswerLabel(game, top);
                                                                }
                                                            } else {
                                                                game.panel = new GameScene.NameLabel(game, top);
                                                            }
                                                        } else {
                                                            game.panel = new GameScene.FlagPanel(game, top);
                                                        }
                                                        // The task text comes from gameTaskNames indexed by
                                                        // mode. The label is sized to 90% of the surface
                                                        // width and 8% of its height.
                                                        TextLabel taskLabel = TextLabel.create(ButtonLabels.gameTaskNames[game.mode], 0,
                                                                GLView.screenWidth * 0.9F, GLView.screenHeight * 0.08F, 1);
                                                        GLView.MyStringSetColor(taskLabel.handle, -8323200);
                                                        game.nameLabel = taskLabel;
                                                        // The task label sits above the panel. Example: on a
                                                        // 1920 px tall surface top is 1689.6, so a 300 px
                                                        // panel and a 150 px label give labelY 1239.6.
                                                        game.labelY = top - game.panel.height - taskLabel.getHeight();
                                                        game.labelOffsetX = game.nameLabel.getHeight() * 0.05F;
                                                        game.answerPanel = new EasingTween(GLView.screenWidth, 0.0F, 800, 7);
                                                        game.levelCount = game.countries.length;
                                                        game.score = 0;
                                                        // levelNumber is 0 only while the score labels are
                                                        // built. It is then set to -1, and the game starts
                                                        // with state -1 and nextState 1.
                                                        game.levelNumber = 0;
                                                        game.updateScoreLabels();
                                                        game.levelNumber = -1;
                                                        game.timer.reset(true);
                                                        game.state = -1;
                                                        game.nextState = 1;
                                                        Settings2.playSound(4);
                                                        // The game gets one update with a zero step in this
                                                        // frame. From the frame after the switch to 209, it
                                                        // is updated every frame with the real step.
                                                        menu.game.update(0);
                                                        menu.nextState = 209;
                                                    }
                                                }
                                                break;
                                            }
                                        case 208:
                                            menu.setupScreen.update(step, true);
                                            menu.modeScreen.update(step, false);
                                            // Returns to 203 once the setup screen is at 3 and the
                                            // renderer's previous state is 1.
                                            if (menu.setupScreen.state == 3 && menu.animator.previousState == 1) {
                                                menu.nextState = 203;
                                            }
                                            break;
                                        case 209:
                                            menu.game.update(step);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    menu.modeScreen.update(step, true);
                                    // State 211 updates only the mode screen and moves to 203 once
                                    // that screen is at 1 and the renderer's previous state is 1.
                                    if (menu.modeScreen.state == 1 && menu.animator.previousState == 1) {
                                        menu.nextState = 203;
                                    }
                                }
                            } else {
                                // Loading runs one step per frame.
                                switch (menu.loadStep) {
                                    case 0:
                                        // Registers the menu as the stats listener, which starts
                                        // the one-minute reports. Also loads the sounds and, when
                                        // no age is stored (userAge below 1), adds an age dialog
                                        // to the root menu.
                                        AdStats.listener = menu;
                                        Settings2.loadSounds(LevelTables.sounds);
                                        if ((menu.userAge = AppBootstrap.instance.adManager.userAge) < 1) {
                                            String title = ButtonLabels.ageTitle;
                                            String message = ButtonLabels.ageMsg;
                                            AgeDialog dialog = menu.ageDialog = new AgeDialog(1111, menu, 0, R.drawable.btn235,
                                                    "Gui/btns", 6, title, message);
                                            menu.rootMenu.add(dialog);
                                        }
                                        break;
                                    case 1:
                                        {
                                            // Waits for the user's age before the ads are configured.
                                            menu.rootMenu.update(step);
                                            if (menu.userAge > 0) {
                                                String packageName = GLView.activity.getApplicationContext().getPackageName();
                                                // versionCode stays -1 if the package lookup fails.
                                                // From Android P the long version code is used,
                                                // before that the int field.
                                                long versionCode = -1L;
                                                try {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                        versionCode = GLView.activity.getPackageManager().getPackageInfo(packageName, 0)
                                                                .getLongVersionCode();
                                                    } else {
                                                        versionCode = GLView.activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                                                    }
                                                } catch (PackageManager.NameNotFoundException ignored) {}
                                                AppBootstrap bootstrap = AppBootstrap.instance;
                                                int age = menu.userAge;
                                                long totalTime = AdStats.globalTime;
                                                // With no banner unit id the ad setup is skipped,
                                                // but loading still moves on to step 2.
                                                if (bootstrap.bannerUnitId != null) {
                                                    AdManager ads = bootstrap.adManager;
                                                    // The age, app version and current game time are
                                                    // stored under UAA, UAV and UAT only when the age or
                                                    // version changed. commit writes them synchronously
                                                    // on the GL thread.
                                                    if (age != ads.userAge || versionCode != ads.appVersion) {
                                                        ads.userAge = age;
                                                        ads.appVersion = versionCode;
                                                        ads.uaaTime = totalTime;
                                                        ads.prefsEditor.putInt("UAA", age).putLong("UAV", ads.appVersion).putLong("UAT", ads.uaaTime)
                                                                .commit();
                                                    }
                                                    RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
                                                    // The highest ad rating follows the age: MA for 18
                                                    // and over, T for 12 to 17, PG for 7 to 11 and G
                                                    // under 7. Under 13 the request is tagged for
                                                    // child-directed treatment (1), otherwise the tag is
                                                    // left unspecified (-1). Example: age 10 gives PG
                                                    // with the child tag.
                                                    if (age >= 18) {
                                                        builder.setMaxAdContentRating("MA");
                                                    } else if (age >= 12) {
                                                        builder.setMaxAdContentRating("T");
                                                    } else if (age >= 7) {
                                                        builder.setMaxAdContentRating("PG");
                                                    } else {
                                                        builder.setMaxAdContentRating("G");
                                                    }
                                                    if (age < 13) {
                                                        builder.setTagForChildDirectedTreatment(1);
                                                    } else {
                                                        builder.setTagForChildDirectedTreatment(-1);
                                                    }
                                                    // The request configuration is set before
                                                    // initialize, so it is in place when the ads SDK
                                                    // starts. AdInitListener receives the completion.
                                                    MobileAds.setRequestConfiguration(builder.build());
                                                    MobileAds.initialize(ads.activity, new AdInitListener(ads, bootstrap));
                                                }
                                                break;
                                            }
                                            break logic;
                                        }
                                    case 2:
                                        // Steps 2 to 8 each build one object per frame, in
                                        // dependency order. The renderer comes first because the
                                        // globe screen, menu scene, upgrade panel and game all
                                        // take it, and the GlobeView from step 7 comes before the
                                        // game in step 8.
                                        menu.animator = new EarthRenderer(menu);
                                        break;
                                    case 3:
                                        RecordStore.init();
                                        break;
                                    case 4:
                                        {
                                            EarthRenderer globe = menu.animator;
                                            LogoSplash splash = menu.splash;
                                            menu.menuScene = new GlobeScreen(menu, globe, splash);
                                            break;
                                        }
                                    case 5:
                                        {
                                            menu.modeScreen = new MenuScene(menu, menu.animator);
                                            break;
                                        }
                                    case 6:
                                        {
                                            menu.setupScreen = new UpgradePanel(menu, menu.animator);
                                            break;
                                        }
                                    case 7:
                                        menu.earth = new GlobeView();
                                        break;
                                    case 8:
                                        menu.game = new GameScene(menu, menu.animator, menu.earth);
                                        break;
                                    case 9:
                                        {
                                            // Step 9 sets the starting values of the menu scene
                                            // and the renderer before the splash finishes.
                                            menu.menuScene.pendingState = 0;
                                            menu.animator.selectedIndex = 9;
                                            menu.animator.targetState = 0;
                                            break;
                                        }
                                    case 10:
                                        {
                                            // Step 10 waits for the splash and repeats every frame
                                            // until its update returns 2 or 3. It then hides the
                                            // loading badge and asks for state 200. Both exits use
                                            // break logic, so loadStep stays at 10.
                                            int result = menu.splash.update(step);
                                            if (result != 2 && result != 3) {
                                                break logic;
                                            }
                                            menu.loadingBadge.visible = false;
                                            menu.nextState = 200;
                                            break logic;
                                        }
                                    default:
                                        break;
                                }
                                // Each completed step advances the counter, and the progress text
                                // is rebuilt as n/10 with a new TextLabel. Example: after step 0
                                // it shows 1/10.
                                menu.loadStep++;
                                menu.progressLabel = TextLabel.create(TextBuilder.of("").append(menu.loadStep).append("/10").toString(), 0,
                                        GLView.screenWidth, GLView.screenHeight / 10, 1);
                            }
                        } else if (menu.splash.update(step) == 1) {
                            Badge badge = new Badge(0, -1610612736);
                            String string = menu.resources.getString(R.string.loading);
                            String text = badge.text;
                            // The label is rebuilt only when the text differs from the badge's
                            // current text. It is half the surface width wide and a twentieth of
                            // its height tall, and its color is set to -1.
                            if (text == null || !text.equals(string)) {
                                badge.text = string;
                                TextLabel label = TextLabel.create(string, badge.layer, GLView.screenWidth * 2 / 4, GLView.screenHeight / 20, 1);
                                GLView.MyStringSetColor(label.handle, -1);
                                badge.label = label;
                            }
                            badge.visible = true;
                            menu.loadingBadge = badge;
                            menu.nextState = 2;
                        }
                    } else {
                        // State 0 only takes the activity's resources and moves to 1.
                        menu.resources = menu.activity.getResources();
                        menu.nextState = 1;
                    }
                    // The dialog manager updates every frame after the screen, except when break
                    // logic has left the block.
                    menu.rootMenu.update(step);
                }
            }

            // Frames per second counter.
            if (GLView.fpsEnabled) {
                // frameCount and fpsAccumulator grow until at least 1000 ms of ticks have passed.
                // The rate is frames * 10000 / elapsed in integer division, then divided by 10.0
                // to keep one decimal. Example: 59 frames in 1016 ms give 590000 / 1016 = 580,
                // shown as 58.0. Both counters then restart at 0.
                int frames = ++GLView.frameCount;
                GLView counter = GLView.this;
                int elapsed = counter.fpsAccumulator + tick;
                counter.fpsAccumulator = elapsed;
                if (elapsed >= 1000) {
                    String fpsValue = "" + frames * 10000 / elapsed / 10.0F;
                    int width = GLView.screenWidth;
                    TextLabel label = new TextLabel(fpsValue, 0, width, 0, 0.0F);
                    GLView.MyStringSetColor(label.handle, 0);
                    GLView.fpsLabel = label;
                    GLView.frameCount = 0;
                    counter.fpsAccumulator = 0;
                }
            }

            // Draw graphics of the current screen.
            GLView.clearColorBuffer();
            InputHandler drawScreen = GLView.currentScreen;
            // A null screen skips drawing, and so does state -1, which the screen is given when it
            // is created.
            if (drawScreen != null && drawScreen.state != -1) {
                MainMenuScreen menu = (MainMenuScreen) drawScreen;
                int state = menu.state;
                if (state != 1) {
                    if (state != 2) {
                        if (state != 211) {
                            // Drawing follows the update switch: each state draws the screens it
                            // updates, in back-to-front order.
                            switch (state) {
                                case 200:
                                case 201:
                                    menu.menuScene.draw();
                                    break;
                                case 202:
                                case 205:
                                    {
                                        menu.menuScene.draw();
                                        menu.modeScreen.draw(false);
                                        break;
                                    }
                                case 203:
                                    {
                                        menu.modeScreen.draw(true);
                                        break;
                                    }
                                case 204:
                                case 208:
                                    {
                                        // The result of the mode screen's draw decides whether the
                                        // setup screen draws with true or false.
                                        boolean covered = menu.modeScreen.draw(true);
                                        menu.setupScreen.draw(!covered);
                                        break;
                                    }
                                case 206:
                                case 207:
                                    // The game is drawn only when the setup screen's draw returns
                                    // false.
                                    if (!menu.setupScreen.draw(true)) {
                                        menu.game.draw();
                                    }
                                    break;
                                case 209:
                                    menu.game.draw();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            menu.modeScreen.draw(true);
                        }
                    } else {
                        menu.splash.draw(0.0F);
                        TextLabel label = menu.loadingBadge.label;
                        float labelHeight;
                        if (label == null) {
                            labelHeight = 0.0F;
                        } else {
                            labelHeight = label.getHeight();
                        }
                        // The badge offset is half of the splash's scaled 404 term plus the label
                        // height. Example: scale 1 and a 20 px label give (404 + 20) / 2 = 212. On
                        // a 1920 px surface the progress label then sits at 10 + 960 + 212 = 1182.
                        float offset = (menu.splash.scale * 404.0F + labelHeight) * 0.5F;
                        menu.loadingBadge.draw(false, offset);
                        if (menu.loadingBadge.visible) {
                            float y = labelHeight * 0.5F + (GLView.screenHeight / 2 + offset);
                            menu.progressLabel.draw(GLView.screenWidth / 2, y, 0, 1);
                        }
                    }
                } else {
                    // State 1 draws the badge before the splash, and its offset uses half the
                    // label height on top of the splash term.
                    float offset = menu.splash.scale * 404.0F * 0.5F;
                    Badge badge = menu.loadingBadge;
                    if (badge != null) {
                        TextLabel label = badge.label;
                        float labelHeight = label == null ? 0.0F : label.getHeight();
                        menu.loadingBadge.draw(false, labelHeight * 0.5F + offset);
                    }
                    menu.splash.draw(0.0F);
                }
                DialogManager dialogs = menu.rootMenu;
                // Dialogs are drawn last, over the screen: first the root sprite at the origin,
                // then the current widget if it is not idle.
                if (!dialogs.empty) {
                    Sprite background = dialogs.rootSprite;
                    if (background != null) {
                        GLView.Sprite2DDraw(background.handle, 0.0F, 0.0F);
                    }
                    Widget slider = dialogs.current;
                    if (!slider.isIdle()) {
                        RectF bounds = slider.bounds;
                        float left = bounds.left;
                        float top = bounds.top;
                        int mode = slider.state;
                        // In widget states 1 and 3 the top is shifted by the tween value, so the
                        // widget slides while it opens or closes.
                        if (mode == 1 || mode == 3) {
                            top += slider.tween.value;
                        }
                        float centerX = slider.bounds.centerX();
                        // The widget sprite is centred horizontally in its bounds, and vertically
                        // at the shifted top plus half the bounds height.
                        float centerY = slider.bounds.height() / 2.0F + top;
                        slider.onPause();
                        GLView.Sprite2DDraw(slider.sprite.handle, centerX, centerY);
                        Slider content = slider.background;
                        if (content != null) {
                            content.layoutIn(slider.bounds, 0.0F, slider.tween.value);
                        }
                        slider.draw(top + slider.centerOffset);
                    }
                }
            }

            if (GLView.fpsEnabled && GLView.fpsLabel != null) {
                GLView.fpsLabel.draw(0.0F, GLView.screenHeight - AppUtils.dpToPx(0.0F), 0, 4);
            }
            // The recorded points are drawn as a polyline. The shared Line2D, created once with
            // thickness 1, is set to each segment relative to its start point and drawn at that
            // point.
            if (GLView.recordingTouch && TouchRecorder.count != 0) {
                PointF[] points = TouchRecorder.points;
                float x = points[0].x;
                float y = points[0].y;
                // The trace is drawn as lines from each recorded point to the next.
                if (TouchRecorder.line == null) TouchRecorder.line = new Line2D(1.0F);
                for (int i = 1; i < TouchRecorder.count; i++) {
                    TouchRecorder.line.setLine(0.0F, 0.0F, points[i].x - x, points[i].y - y);
                    GLView.Line2DDraw(TouchRecorder.line.handle, x, y);
                    x = points[i].x;
                    y = points[i].y;
                }
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl , int width , int height) {

            // Runs on each new surface and on every resize. The sizes are stored first because
            // clipping, layout and labels below read them.
            GLView.screenWidth = width;
            GLView.screenHeight = height;
            GradientSprite state = GLView.surfaceState;
            // The first call creates the full-surface state and makes it current. Later calls
            // resize and reset it without pushing it again.
            if (state == null) {
                GLView.pushMatrix(GLView.surfaceState = new GradientSprite(width, height));
            }
            else {
                state.resize(width, height);
                GLView.surfaceState.reset();
            }

            // Clean screen.
            setClearColor(0xFF000000);

            // glGetString may return null, and an empty string is stored in that case, so
            // glRenderer is never null after this call.
            String renderer = GLES20.glGetString(GL10.GL_RENDERER);
            GLView.glRenderer = renderer;
            if (renderer == null) GLView.glRenderer = "";
            else GLView.glRenderer = renderer.trim();

            // Labels are reloaded on every surface change from a context built for the picked
            // language, so a language change appears after the next surface change.
            final LanguageManager helper = AppBootstrap.activity.languagePicker;
            final Context        locale  = helper.createLocaleContext(GLView.activity, helper.selectedLang);
            final Resources properties = locale.getResources();

            ButtonLabels.ageTitle = properties.getString(R.string.ageTitle);
            ButtonLabels.ageMsg = properties.getString(R.string.ageMsg);

            ButtonLabels.rateTitle           = properties.getString(R.string.dlg_rateit_title);
            ButtonLabels.rateMsgStars        = properties.getString(R.string.dlg_rateit_msg_stars);
            ButtonLabels.rateMsg1			 = properties.getString(R.string.dlg_rateit_msg1);
            ButtonLabels.btnRateNow			 = properties.getString(R.string.btn_ratenow);
            ButtonLabels.exitConfirm		 = properties.getString(R.string.dlg_exit_confirm);
            ButtonLabels.resetConfirm		 = properties.getString(R.string.dlg_reset_confirm);
            ButtonLabels.marketTitle	     = properties.getString(R.string.dlg_to_market_0km_title);
            ButtonLabels.marketMsg1          = properties.getString(R.string.dlg_to_market_0km_msg1);
            ButtonLabels.marketMsg2          = properties.getString(R.string.dlg_to_market_0km_msg2);

            properties.getString(R.string.dialog_noinet_title);
            properties.getString(R.string.dialog_noinet_msg);

            ButtonLabels.btnOk		 = properties.getString(R.string.dlg_btn_ok);
            ButtonLabels.btnYes      = properties.getString(R.string.dlg_btn_yes);
            ButtonLabels.btnNo		 = properties.getString(R.string.dlg_btn_no);
            properties.getString(R.string.dlg_btn_exit);
            ButtonLabels.btnLater	 = properties.getString(R.string.dlg_btn_later);
            properties.getString(R.string.dlg_btn_update);
            ButtonLabels.btnOpen     = properties.getString(R.string.dlg_btn_open);
            ButtonLabels.btnCancel   = properties.getString(R.string.dlg_btn_cancel);

            ButtonLabels.titleGameName = properties.getString(R.string.title_game_name);

            ButtonLabels.btnPlay			= properties.getString(R.string.btn_play);
            ButtonLabels.btnSets			= properties.getString(R.string.btn_sets);
            ButtonLabels.settingsBtns    = properties.getStringArray(R.array.btns_settings);
            ButtonLabels.inGameBtns   = properties.getStringArray(R.array.btns_in_game);
            ButtonLabels.mapZoomBtns  = properties.getStringArray(R.array.btns_map_zoom);
            ButtonLabels.pauseBtns         = properties.getStringArray(R.array.btns_in_pause);
            ButtonLabels. gameTypeNames   = properties.getStringArray(R.array.names_game_types);
            ButtonLabels.gameTaskNames    = properties.getStringArray(R.array.tasks_game_types);

            // Menu screens.

            ButtonLabels.selectRegionTitle       = properties.getString(R.string.title_select_region);
            ButtonLabels.regionShort =  properties.getStringArray(R.array.names_regions_short);
            ButtonLabels.regionFull =  properties.getStringArray(R.array.names_regions_full);

            properties.getString(R.string.title_select_difficult);
            ButtonLabels.difficultNames     = properties.getStringArray(R.array.names_difficults);

            ButtonLabels.countryParams = properties.getStringArray(R.array.country_params);
            ButtonLabels.areaUnit    = properties.getString(R.string.country_area_unit_km2);
            ButtonLabels.answerTypes  = properties.getStringArray(R.array.game_answers_types);
            ButtonLabels.regionCountLabel = properties.getString(R.string.param_region_num_countryes);
            ButtonLabels.foundCountLabel = properties.getString(R.string.param_num_countryes_found);
            ButtonLabels.levelTime = properties.getString(R.string.param_level_time);
            ButtonLabels.levelTimeUnit = properties.getString(R.string.param_level_time_unit_sec);

            ButtonLabels.paramRegion = properties.getString(R.string.param_region);
            ButtonLabels.paramDifficult = properties.getString(R.string.param_difficult);

            ButtonLabels.currentGame = properties.getString(R.string.title_current_game);
            ButtonLabels.privateRecord = properties.getString(R.string.title_private_record);

            final Resources localeResources = locale.getResources();
            // TextLabel.alphabet takes this value only on the first surface, below, so later calls
            // build the string without changing the font alphabet.
            String alphabet = AppUtils.uniqueChars(localeResources.getString(R.string.my_alphabet_common)
                    + localeResources.getString(R.string.my_alphabet));

            Button.useAtlasFile = true;

            // The first surface creates the fonts, shaders and the main screen.
            if (GLView.currentScreen == null) {
                Object[][] fontTable = LevelTables.fontTable;
                TextLabel.alphabet = alphabet;
                TextLabel.tableCount = fontTable.length;
                int bannerHeight = 0;
                FontTable.loaded = false;
                int length = fontTable.length;
                FontTable.names = new String[length];
                FontTable.types = new int[length];
                FontTable.flags = new boolean[length];
                FontTable.widths = new int[length];
                FontTable.heights = new int[length];
                for (int i = 0; i < length; i++) {
                    // Each font table row holds a name and a type, then an optional flag and an
                    // optional width and height. Rows shorter than 3 keep the flag false. Rows
                    // shorter than 5 get 512x512 for type 1 and 0x0 for any other type. Example: a
                    // row {name, 1} gives type 1, flag false and 512x512.
                    int entryLength = fontTable[i].length;
                    FontTable.names[i] = (String) fontTable[i][0];
                    int type = (Integer) fontTable[i][1];
                    FontTable.types[i] = type;
                    if (entryLength >= 3) {
                        FontTable.flags[i] = (Boolean) fontTable[i][2];
                    }
                    if (entryLength >= 5) {
                        FontTable.widths[i] = (Integer) fontTable[i][3];
                        FontTable.heights[i] = (Integer) fontTable[i][4];
                    } else if (type == 1) {
                        FontTable.widths[i] = 512;
                        FontTable.heights[i] = 512;
                    } else {
                        int[] widths = FontTable.widths;
                        FontTable.heights[i] = 0;
                        widths[i] = 0;
                    }
                }
                // ready is set before init. The programs then go into a new array, with index 0
                // selected.
                GLCapability.ready = true;
                GLCapability.init();
                String[][] shaderPaths = LevelTables.shaderPaths;
                int count = shaderPaths.length;
                GLCapability.programs = new GLCapability[count];
                GLCapability.programIndex = 0;
                // The first program is used in place of any program that fails to load.
                GLCapability utility = GLCapability.loadProgram(TextBuilder.of("Shaders/").append(shaderPaths[0][0]).toString(),
                        TextBuilder.of("Shaders/").append(shaderPaths[0][1]).toString());
                // If even the first program fails to load, setup stops with PlaceException(4, 0)
                // and no main screen is created.
                if (utility == null) {
                    throw new PlaceException(4, 0);
                }
                // Index 0 is loaded a second time in the loop, so programs[0] holds a second load
                // of the same shaders, or the first program if that load fails.
                for (int i = 0; i < count; i++) {
                    GLCapability useProgram = GLCapability.loadProgram(TextBuilder.of("Shaders/").append(shaderPaths[i][0]).toString(),
                            TextBuilder.of("Shaders/").append(shaderPaths[i][1]).toString());
                    if (useProgram == null) {
                        GLCapability.programs[i] = utility;
                    } else {
                        GLCapability.programs[i] = useProgram;
                    }
                }
                GLCapability.useProgram(GLCapability.programIndex);
                // Leave room for the banner when there is one.
                int cropy = GLView.screenHeight - (AppBootstrap.instance.bannerUnitId != null ? AdSize.BANNER.getHeight() : bannerHeight);
                (GLView.currentScreen = new MainMenuScreen(AppBootstrap.activity, 0, 0, GLView.screenWidth, cropy, locale)).state = -1;
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl , EGLConfig config) {
            // Dithering and the depth and stencil tests are turned off once per created surface.
            GLES20.glDisable(GLES20.GL_DITHER);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
            // Erase the OpenGL graphics buffer.
            clearColorBuffer();
            // A new Random is created for each surface, and each game start reseeds it from the
            // clock.
            GLView.random = new Random();
        }


    }


    /** Releases the loaded resources and ends the process; with {@code restart} the activity is started again a second later. */
    public static void exitOrRestart(boolean restart) {
        // Stats and settings are saved first, before the process ends (onPause won't run).
        AdStats.saveStats();
        Settings2.save();
        ResourceReleaser.release();
        // Free the textures of the loaded atlases.
        if (TextureAtlasManager.atlases != null) {
            // Null atlas slots leave 0 in the array, and glDeleteTextures skips names of 0, so the
            // whole array is deleted in one call.
            int length = TextureAtlasManager.atlasCount;
            int[] data = new int[length];
            for (int i = 0; i < TextureAtlasManager.atlasCount; i++) {
                TextureAtlas[] atlases = TextureAtlasManager.atlases;
                if (atlases[i] != null) {
                    data[i] = atlases[i].texId;
                }
            }
            GLES20.glDeleteTextures(length, data, 0);
            // The atlas list and loaded count are reset and the programs released only when
            // atlases exist. This has to run on a thread with the GL context current for the
            // deletes to take effect.
            TextureAtlasManager.atlases = null;
            TextureAtlasManager.loadedAtlasCount = 0;
            GLCapability.release();
        }
            // For a restart, an RTC alarm starts the same activity class one second from now. It
            // is set before the process ends so that it outlives the process.
            if (restart) {
                Intent restartIntent = new Intent(activity, activity.getClass());
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, restartIntent, 0);
                AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, pendingIntent);
            }
            // The activity is finished and the process is ended, so none of the code after this
            // call in the caller runs.
            activity.finish();
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
    }

    private Activity getActivity () {
        // Unwraps ContextWrapper layers until an Activity is found. A context that ends the chain
        // without one throws IllegalStateException.
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();

        if (!(context instanceof Activity)) {
            throw new IllegalStateException("My:Unable to find an activity: " + context);
        }

        return ((Activity) context);
    }

    /**
     * The native methods below are bound by name to the library loaded in the static block. The
     * long handles come from the New calls, are passed back to the draw, set and free calls, and
     * belong to the native side.
     */
    public static native void ProgramSetModeRenderLinear(boolean linear);

    public static native String stringFromJNI();

    public static String getJNI() {
        // Prints the native string to standard output before returning it.
        String retValue = stringFromJNI();
        System.out.println(retValue);
        return retValue;
    }

    public static native String cds(String t1, String t2);

    public static native byte[] cda(String t1, String t2);


    public static native void Line2DDraw(long handle, float x0, float y0);

    public static native long Line2DNew(float max_thick);

    public static native void Line2DSetColorOne(long handle, int color);

    public static native void Line2DSetLine(long handle, float x0, float y0, float x1, float y1);

    public static native void Line2DSetLineWidth(long handle, float thick);

    public static native void MyFontFree(long handle);

    public static native float MyFontGetHeight(long handle, float scale);

    public static native float MyFontGetSymbolWidth(long handle, int symbol, float scale);

    public static native long MyFontNew(int gl_particular_font, long[] for_symbols, float max_thick, int other_font_propertyes, int reserved);

    public static native void MyStringDrawLine(long handle, float x0, float y0, int align_x, int line);

    public static native void MyStringDrawLineNChars(long handle, float x0, float y0, int align_x, int line, int symbols_count);

    public static native void MyStringDrawLinesAll(long handle, float x0, float y0, int align_x);

    public static native void MyStringFree(long handle);

    public static native float MyStringGetHeightAll(long handle);

    public static native float MyStringGetHeightLine(long handle);

    public static native float MyStringGetWidthLine(long handle, int line);

    public static native float MyStringGetWidthMax(long handle);

    public static native long MyStringNew(int[][] text, long font_handle, int text_settings, float width_to_cut, float line_interval, int cut_max_lines);

    public static native void MyStringSetColor(long handle, int color);

    public static native void MyStringSetScale(long handle, float scale);

    /**
     * Receives the copied matrix on every pushMatrix and popMatrix.
     */
    public static native void ProgramInitMatrixVP(float[] matrix);

    public static native void ProgramInitShadersProgram(int program_handle, int aPostition, int aColor, int aTex, int uMVP_Matrix, int uTex, int uVal0, int uTime, int uVal1, int aPosition_without_matrix);

    public static native void ProgramResetLastBindedTextureID();

    public static native void ProgramSetParam1(float param);

    public static native void ProgramSetParam2(float param);

    public static native void ProgramSetTime(float time_ms);

    public static native float Shard2DGetHeightScaled(long handle);

    public static native float Shard2DGetWidthScaled(long handle);

    public static native float Shard2DHeight(long handle);

    public static native long Shard2DNew(float width, float height);

    public static native void Shard2DSetColorOne(long handle, int color);

    public static native void Shard2DSetColorOneNVerts(long handle, int color, float[] matrix, int indexBase);

    public static native void Shard2DSetColorOneVerts(long handle, float[] matrix, int indexBase);

    public static native void Shard2DSetColors(long handle, float[] matrix, int[] colors, float power);

    public static native void Shard2DSetScale(long handle, float scale);

    public static native void Shard2DSetTextureAtlas(long natReference, int atldId, int regId, float[] matrix, int indexBase, int textureX7);

    public static native void Shard2DSetTextureAtlasFlip(long natReference, int atldId, int regId, boolean flipX, boolean flipY, float[] map, int startType, int endRegion);

    public static native void Shard2DSetTextureAtlasNVerts(long natReference, int atldId, int regId, int vertexCount, final float[] map, final int expansion, final int valueField);

    public static native float Shard2DWidth(long handle);

    public static native void Sprite2DDraw(long handle, float x, float y);

    public static native void Sprite2DDrawRot(long handle, float x, float y, float angle);

    public static native void Sprite2DFree(long handle);

    public static native float Sprite2DGetHeightScaled(long handle);

    public static native float Sprite2DGetScale(long handle);

    public static native float Sprite2DGetWidthScaled(long handle);

    public static native float Sprite2DHeight(long handle);

    public static native long Sprite2DNew(float width, float height);

    public static native void Sprite2DSetColorOne(long handle, int color);

    public static native void Sprite2DSetColorOneVerts(long handle, float[] verts, int color4f);

    public static native void Sprite2DSetColors(long handle, float[] verts, int[] colors, float power);

    public static native void Sprite2DSetScale(long handle, float scale);

    public static native void Sprite2DSetTextureAtlas(long sprite_handle, int id_CapsType, int id_reg, float[] id_test_atlases4, int id_test_textures7, int id_test_atlases_clockwise);

    public static native void Sprite2DSetTextureAtlasFlip(long sprite_handle, int id_CapsType, int id_reg, boolean flip_hor, boolean flip_ver, float[] id_test_atlases4, int id_test_textures7, int id_test_atlases_clockwise);

    public static native float Sprite2DWidth(long handle);

    /** Picks an EGL config with exact color sizes and at least the given depth and stencil sizes. */
    public static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        /** RGB of at least 4 bits each, OpenGL ES 2 renderable. */
        public static int[] configSpec = {EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE};
        /**
         * A one-element buffer reused by every eglGetConfigAttrib read in chooseConfig, so an
         * instance is not meant for concurrent calls.
         */
        public int[] value = new int[1];
        public int redSize;
        public int greenSize;
        public int blueSize;
        public int alphaSize;
        public int depthSize;
        public int stencilSize;

        /**
         * Red, green, blue and alpha must match exactly, while depth and stencil are minimum
         * sizes.
         */
        public ConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
            this.redSize = redSize;
            this.greenSize = greenSize;
            this.blueSize = blueSize;
            this.alphaSize = alphaSize;
            this.depthSize = depthSize;
            this.stencilSize = stencilSize;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] numConfigs = new int[1];
            // The first call passes no array and only counts the matching configs. The second call
            // fills an array of that size.
            egl.eglChooseConfig(display, configSpec, null, 0, numConfigs);
            int count = numConfigs[0];
            // With zero matches, IllegalArgumentException is thrown and surface creation stops.
            if (count <= 0) {
                throw new IllegalArgumentException("My:No conf match configSpec");
            }
            EGLConfig[] configs = new EGLConfig[count];
            egl.eglChooseConfig(display, configSpec, configs, count, numConfigs);
            AdLog.info("GL_Cnfg_Chsr", String.format("%d confs", Integer.valueOf(count)));
            // Log every attribute of every matching config.
            for (int i = 0; i < count; i++) {
                AdLog.info("GL_Cnfg_Chsr", String.format("Conf %d:\n", Integer.valueOf(i)));
                EGLConfig config = configs[i];
                // The attribute and name arrays are read in parallel by index, and the inner loop
                // covers all 33 entries of both.
                int[] attributes = {12320, 12321, 12322, 12323, 12324, 12325, 12326, 12327, 12328, 12329, 12330, 12331, 12332,
                        12333, 12334, 12335, 12336, 12337, 12338, 12339, 12340, 12343, 12342, 12341, 12345, 12346,
                        12347, 12348, 12349, 12350, 12351, 12352, 12354};
                String[] names = {"EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE",
                        "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL",
                        "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH",
                        "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE",
                        "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE",
                        "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE",
                        "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA",
                        "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE",
                        "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT"};
                int[] attributeValue = new int[1];
                for (int j = 0; j < 33; j++) {
                    int attribute = attributes[j];
                    String name = names[j];
                    // A failed query leaves an EGL error pending. eglGetError is read until it
                    // reports success, so later EGL calls do not see that error.
                    if (egl.eglGetConfigAttrib(display, config, attribute, attributeValue)) {
                        AdLog.info("GL_Cnfg_Chsr", String.format("  %s: %d\n", name, Integer.valueOf(attributeValue[0])));
                    } else {
                        // Drain the error queue until it reports success.
                        while (egl.eglGetError() != EGL10.EGL_SUCCESS) {}
                    }
                }
            }
            // The first config, in the order EGL returned them, that meets the depth and stencil
            // minimums and the exact color sizes wins. Example with 8,8,8,8,0,0: a 5-6-5 config
            // fails the color check, while an 8-8-8-8 config with 24 depth bits passes because 24
            // >= 0.
            for (int i = 0; i < count; i++) {
                EGLConfig config = configs[i];
                // A failed attribute read counts as 0. For depth and stencil that passes a minimum
                // of 0, and for colors it fails any exact non-zero size.
                int depth = egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, value) ? value[0] : 0;
                int stencil = egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, value) ? value[0] : 0;
                if (depth >= depthSize && stencil >= stencilSize) {
                    int red = egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value) ? value[0] : 0;
                    int green = egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, value) ? value[0] : 0;
                    int blue = egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, value) ? value[0] : 0;
                    int alpha = egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, value) ? value[0] : 0;
                    if (red == redSize && green == greenSize && blue == blueSize && alpha == alphaSize) {
                        return config;
                    }
                }
            }
            // null is returned when no config has the exact color sizes with enough depth and
            // stencil bits.
            return null;
        }
    }
}
