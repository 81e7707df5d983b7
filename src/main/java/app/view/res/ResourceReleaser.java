package app.view.res;

import app.settings.Settings2;

/** Frees what the app holds outside the GL context when it pauses or ends: the sounds. */
public class ResourceReleaser {
	public static void release() {
		// May run repeatedly; the next playSound rebuilds the pool.
		Settings2.release();
	}
}
