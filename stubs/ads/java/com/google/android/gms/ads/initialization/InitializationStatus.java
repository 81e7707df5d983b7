// Stand-in for the Google Mobile Ads SDK (the real one is not served by any registry here).
package com.google.android.gms.ads.initialization;

import java.util.Map;

/** The state of each mediation adapter, by adapter class name. */
public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
