/* Part of the device stand-in (the phone the app runs on, under Robolectric): what the renderer
 * stand-in (stubs/renderer/MyGLCore.c) drew since the last call, one line a draw:
 * "text x y w h text" or "sprite atlas frame x y w h". */
package device;

public class FrameLog {
    public static native String take();
}
