/*
 * Creates OpenGL ES 2 contexts for a GLSurfaceView and, while the view is changing configuration,
 * parks the context in the static GLView.savedEglContext instead of destroying it; the next
 * createContext returns it once and clears the slot.
 */
package app.view;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import mobi.teldebex.gamelib.GLView;

public class GlContextFactory implements GLSurfaceView.EGLContextFactory {

	public final GLView glView;
	
	public GlContextFactory (GLView glView) {
		this.glView = glView;
	}

	@Override
	public EGLContext createContext (EGL10 egl, EGLDisplay display,	EGLConfig eglConfig) {
		// reuse a context kept from the previous surface
		if (GLView.savedEglContext != null) {
			EGLContext ctx = GLView.savedEglContext;
			GLView.savedEglContext = null;
			return ctx;
		}
		// EGL_NONE terminates the attribute list.
		int[] attribList = {
			EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
			EGL10.EGL_NONE
		};
		return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
	}

	@Override
	public void destroyContext (EGL10 egl, EGLDisplay display, EGLContext context) {
		// Parking skips eglDestroyContext; otherwise a failed destroy throws with the EGL error
		// code.
		if (glView.changingConfig) {
			GLView.savedEglContext = context;
			return;
		}
		if (!egl.eglDestroyContext(display, context)) {
			throw new RuntimeException("My:egl Destroy Cnt fail: err " + egl.eglGetError());
		}

	}
}
