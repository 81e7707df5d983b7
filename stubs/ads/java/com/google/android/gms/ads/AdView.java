// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/** A banner view. loadAd shows a plain placeholder of the ad size and reports it loaded on the main thread;
 * loads, showing, hiding, pause and resume are logged (tag "Ads"). */
public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdListener(AdListener l) {
        listener = l;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        // This always reports a load and never onAdFailedToLoad, unlike the SDK, which fetches an
        // ad and can fail.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getChildCount() == 0) {
                float d = getResources().getDisplayMetrics().density;
                View ad = new View(getContext());
                ad.setBackgroundColor(Color.DKGRAY);
                addView(ad, new LayoutParams((int) (adSize.getWidth() * d), (int) (adSize.getHeight() * d)));
            }
            Log.i("Ads", "banner loaded");
            if (listener != null) listener.onAdLoaded();
        });
    }

    @Override
    public void setVisibility(int visibility) {
        Log.i("Ads", visibility == VISIBLE ? "banner shown" : "banner hidden");
        super.setVisibility(visibility);
    }

    /** The stand-in has no refresh timer, so pause and resume only log. */
    public void pause() {
        Log.i("Ads", "banner paused");
    }

    public void resume() {
        Log.i("Ads", "banner resumed");
    }
}
