package mobi.nullkm.earth3d;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts ACRA, which BaseActivity and KeyframeTween hand their silent exceptions to. No form URI and
 * no mail address: reports are written on the device and sent nowhere.
 */
@ReportsCrashes(formUri = "", mailTo = "", mode = ReportingInteractionMode.SILENT)
public class MainApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// In onCreate so reporting runs before any activity starts.
		ACRA.init(this);
	}
}
