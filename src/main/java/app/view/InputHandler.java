/*
 * Base for input-receiving screens; each constructor call overwrites the static size and viewport
 * shared by all handlers and enables GL blending, so it needs a current GL context.
 */
package app.view;

import android.opengl.GLES20;
import android.view.KeyEvent;

public abstract class InputHandler {

	public static int screenWidth, screenHeight, viewportX, viewportY;
	public static boolean justLoaded;

	public int state = -1;
	public int nextState = -1;
	
	public InputHandler(int width, int height, int x, int y) {
		screenWidth = width;
		screenHeight = height;
		viewportX = x;
		viewportY = y;
		GLES20.glEnable(GLES20.GL_BLEND);
	}
	
	public abstract boolean onTouchDown(int pointer, float x, float y);
    
	public abstract boolean onTouchMove (int pointer, float x, float y);
	
	public abstract boolean onBack ();
    
    /**
     * Back goes to onBack, menu is consumed, other keys return false.
     */
    public final boolean handleKey (int code) {
    	switch (code) {
    	case KeyEvent.KEYCODE_BACK:
    		return onBack();
    	case KeyEvent.KEYCODE_MENU:
    		return true;
    	}
    	return false;
    }
    
}
