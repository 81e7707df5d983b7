// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads;

/** A banner size in dp. */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
