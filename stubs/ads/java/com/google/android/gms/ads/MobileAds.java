// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

/** Logs the request configuration (tag "Ads", as each event of the stand-in); initialize reports
 * completion, with no adapters, on the main thread. */
public class MobileAds {
    public static void setRequestConfiguration(RequestConfiguration config) {
        Log.i("Ads", "request configuration set: max ad content rating " + config.getMaxAdContentRating()
                + ", child-directed treatment " + config.getTagForChildDirectedTreatment());
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("Ads", "initialized");
            listener.onInitializationComplete(Collections::emptyMap);
        });
    }
}
