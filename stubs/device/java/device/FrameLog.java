/* Part of the device stand-in (the phone the app runs on, under Robolectric): what the renderer
 * stand-in (stubs/renderer/MyGLCore.c) drew since the last call, one line a draw at its screen box:
 * "text x y w h text", "sprite atlas frame x y w h" or "line x y w h"; and the viewport it maps to. */
package device;

public class FrameLog {
    public static native String take();

    /** The viewport, its top left corner counted from the screen's top (DeviceGLES20). */
    public static native void viewport(int x, int top, int w, int h);
}
