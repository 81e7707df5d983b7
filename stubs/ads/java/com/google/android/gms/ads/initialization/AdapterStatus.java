// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();
}
