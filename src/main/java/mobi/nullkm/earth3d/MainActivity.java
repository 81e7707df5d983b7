package mobi.nullkm.earth3d;

import app.map.AppBootstrap;
import app.view.BaseActivity;

/** The launcher activity; BaseActivity does all the work and fills these two fields. */
public class MainActivity extends BaseActivity {
	/**
	 * Static: any class reaches these without an activity reference; the last write wins.
	 */
	public static MainActivity activity;

	public static AppBootstrap bootstrap;
}
