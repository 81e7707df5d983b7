// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

/** Keeps the request configuration; initialize reports completion, with no adapters, on the main thread. */
public class MobileAds {
    private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();

    public static void setRequestConfiguration(RequestConfiguration config) {
        configuration = config;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return configuration;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(Collections::emptyMap));
    }
}
