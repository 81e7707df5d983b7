package mobi.nullkm.earth3d;

import android.content.Context;
import android.util.AttributeSet;

import mobi.teldebex.gamelib.GLView;

/** The GL view of layout/main.xml (id glSurface). */
public class MyGLView extends GLView {
	/**
	 * The (Context, AttributeSet) constructor is the one layout inflation calls.
	 */
	public MyGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
