/*
 * Static view-layer helpers: reading an asset into bytes, scaling lengths by the screen's
 * densityDpi, decimal rounding and collecting distinct characters. Both density conversions share
 * one lazily cached DisplayMetrics, so the first call needs GLView.activity set.
 */
package app.view;

import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import app.log.AdLog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;

import mobi.teldebex.gamelib.GLView;

public class AppUtils {

	public static Cipher cipher = null;
	public static final byte[] hexDigitBytes = "fedcba9876543210".getBytes(); 
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Skips skip bytes, sizes the buffer from available() and reads until it is full or the stream
	 * ends; any exception is logged and yields null.
	 */
	public static byte[] loadAssetBytes (String name, int skip) {
        try {
        	AssetManager am = GLView.activity.getAssets();
    		InputStream is = am.open(name);
    		is.skip(skip);
    		byte[] loaded = new byte[is.available()];
    		int bytesRead = 0;
    		int byteSrc = 0;
    		while (byteSrc >= 0 && bytesRead < loaded.length) {
    			byteSrc = is.read(loaded, bytesRead, loaded.length - bytesRead);
    			bytesRead += byteSrc;
    		}
    		is.close();
    		return loaded;
        } catch (Exception fnfexc) {
        	AdLog.log("loadByteArray", "Can't to load file: '" + name + "'");
        	return null;
        }
	}

	public static float scale = -1;
	public static DisplayMetrics displayMetrics = null;
	
	public static float dpToPx(float dp){
		if (displayMetrics == null)
			displayMetrics = GLView.activity.getResources().getDisplayMetrics();
	    // Scales by pixels per millimetre: densityDpi 254 and input 10 give 254 * 10 / 25.4 = 100;
	    // pxToDp is the inverse.
	    return displayMetrics.densityDpi * dp / 25.4f;
	}

	public static float roundTo(float value, int scale) {
	    // Going through Float.toString rounds the printed decimal, so roundTo(2.345f, 2) gives
	    // 2.35.
	    return new BigDecimal(Float.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
	}
	public static String uniqueChars (String value) {
		Set<Character> set = new HashSet<Character>();
		for (char chstr : value.toCharArray()) {
			set.add(chstr);
		}
		String res = "";
		for (Character c : set) {
			res += c;
		}
		return res;
	}
	
	public static float pxToDp(float px){
		if (displayMetrics == null)
			displayMetrics = GLView.activity.getResources().getDisplayMetrics();
	    return 25.4f * px / displayMetrics.densityDpi;
	}
	
}
