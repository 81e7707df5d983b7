/*
 * Registers a report sender that queues the stack trace of each ACRA report, and a lifecycle
 * callback that sets content on each activity before its onCreate runs. BaseActivity.onCreate then
 * calls requestWindowFeature after content exists, and the test waits for the resulting trace.
 * Finally it checks that the app still reaches its first screen text.
 */
package mobi.nullkm.earth3d;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import device.Device;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.acra.ACRA;
import org.acra.ReportField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: BaseActivity's failed requestWindowFeature reaches ACRA as a silent report; the start goes on. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Test
    public void failedWindowFeatureIsReportedSilently() throws Exception {
        BlockingQueue<String> reports = new ArrayBlockingQueue<>(4);
        // Each report's stack trace goes into the queue, where poll below waits for it.
        ACRA.getErrorReporter().addReportSender((context, data) -> reports.add(data.getProperty(ReportField.STACK_TRACE)));
        // Content set before onCreate (as a lifecycle callback may do) makes requestWindowFeature throw.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // This is the only callback with a body; the remaining ones are left empty.
            public void onActivityPreCreated(Activity a, Bundle b) { a.setContentView(new View(a)); }
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
        Device d = new Device(System.out).start();
        try {
            // poll returns null if no report comes within 20 s, and the assert message then reads
            // "null".
            String trace = reports.poll(20, SECONDS);
            assertTrue("" + trace, trace != null && trace.contains("requestFeature() must be called before adding content")
                    && trace.contains("BaseActivity.onCreate"));
            // Seeing "1/10" drawn shows that the start went on past the failed call.
            d.until("1/10", 5000);
        } finally {
            d.close();
        }
    }
}
