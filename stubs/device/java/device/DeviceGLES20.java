/* Part of the device stand-in (the phone under Robolectric): the GPU's GL_RENDERER / GL_VENDOR
 * strings, which Robolectric's ShadowGLES20 leaves null, and the viewport, handed to the renderer
 * stand-in. Registered in src/test/resources/robolectric.properties. */
package device;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class DeviceGLES20 extends ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_RENDERER: return "MyGLCore stand-in";
            case GLES20.GL_VENDOR: return "device stand-in";
            case GLES20.GL_VERSION: return "OpenGL ES 2.0";
            default: return "";
        }
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        // Only logs; GL's bottom-up y becomes a top-down one.
        FrameLog.viewport(x, Device.HEIGHT - y - height, width, height);
    }
}
