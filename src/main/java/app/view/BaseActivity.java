/*
 * Base activity that boots the app: onCreate registers itself as MainActivity.activity, hands
 * resource ids to LanguageManager, makes the window fullscreen without a title, inflates the
 * layout, then creates or reuses the static AppBootstrap and fills in its ids. Pause and resume
 * forward to the bootstrap and GL view in mirrored order, and key presses go to
 * GLView.currentScreen. The lifecycle overrides are final, so subclasses cannot change this order.
 */
package app.view;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.map.AppBootstrap;
import app.log.AdLog;
import app.view.res.ResourceReleaser;
import app.ads.LanguageManager;

import mobi.nullkm.earth3d.MainActivity;
import mobi.nullkm.earth3d.MyGLView;
import mobi.nullkm.earth3d.R;
import mobi.teldebex.gamelib.GLView;

import org.acra.ACRA;

public abstract class BaseActivity extends Activity {
	public int rootViewId;

	public LanguageManager languagePicker;

	public BaseActivity () {
		
	}

	/**
	 * Does nothing until onCreate has set rootViewId; IMMERSIVE_STICKY is added only from API 19,
	 * where that flag exists.
	 */
	public void hideSystemUi () {
		if (rootViewId != 0) {
			View decorView = findViewById(rootViewId);
    		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    		int stdVer = android.os.Build.VERSION.SDK_INT;
    		uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
    		uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
    		uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    		uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    		if (stdVer >= 19)
        		uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    		decorView.setSystemUiVisibility(uiOptions);
		}
	}

	@Override
	public final void onCreate (Bundle savedInstanceState) {
		// The cast throws ClassCastException unless this instance is a MainActivity.
		MainActivity.activity = (MainActivity)this;
		rootViewId = R.id.main_frame;
		LanguageManager.englishNameRes = R.string.loading;
		LanguageManager.titleRes = R.string.dialog_confirm_lang_title;
		LanguageManager.subtitleRes = R.string.dialog_confirm_lang_msg;
		LanguageManager.itemLayoutRes = R.layout.list_item_languages;
		LanguageManager.itemTextRes = R.id.tvLanguage;
		AdLog.init("EARTH3D", true);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// requestWindowFeature must precede setContentView; a failure is reported silently and
		// startup continues.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {
			AdLog.log("onCrt", "Exc. in reqWndFt");
			ACRA.getErrorReporter().handleSilentException(ex);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		languagePicker = new LanguageManager(this);
		// The bootstrap is static, so a recreated activity keeps the existing one.
		if (MainActivity.bootstrap == null) {
			MainActivity.bootstrap = new AppBootstrap(MainActivity.activity);
		}
		AppBootstrap bootstrap = MainActivity.bootstrap;
		Long bannerUnitId = 0L;
		Long secondaryUnitId = 0L;
		AppBootstrap.instance = bootstrap;
		// app id prefix assembled from reversed parts
		StringBuilder builder = new StringBuilder();
		String[] parts = {"bup", "ppa", "ac"};
		for (String part : parts) {
			builder.append('-');
			builder.append(part);
		}
		builder.reverse();
		bootstrap.appId = builder.toString();
		bootstrap.appId = bootstrap.appId + "0000000000000000";
		bootstrap.bannerUnitId = bannerUnitId;
		// The lookup works only because setContentView has already run.
		AppBootstrap.glView = (MyGLView) AppBootstrap.activity.findViewById(R.id.glSurface);
		bootstrap.adViewId = R.id.adView;
		bootstrap.bannerExtra = null;
		bootstrap.secondaryUnitId = secondaryUnitId;
		bootstrap.secondaryExtra = null;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);	
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		InputHandler handler = GLView.currentScreen;
		if (handler != null) {
			handler.handleKey(keyCode);
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Returning true without calling super skips the framework's key-up handling, so the back key
	 * reaches only the current InputHandler.
	 */
	@Override
	public final boolean onKeyUp (int keyCode, KeyEvent event) {
		return true;
	}

	@Override
    public final void onPause() {
		// Pauses the bootstrap and GL view and releases resources before super.onPause; onResume
		// undoes this in reverse order after super.onResume.
		MainActivity.bootstrap.pause();
		AppBootstrap.glView.onPause();
		ResourceReleaser.release();
		super.onPause();
	}
	
	@Override
	public final void onResume () {
		super.onResume();
		hideSystemUi();
		AppBootstrap.glView.onResume();
		MainActivity.bootstrap.resume();
	}
	@Override
	public final void onStop () {
		super.onStop();
	}
	
}
