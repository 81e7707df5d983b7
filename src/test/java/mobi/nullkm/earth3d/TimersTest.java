package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ads.AdStats;
import app.map.StatsReporter;
import app.view.InputHandler;
import device.Device;

import java.time.Duration;
import mobi.teldebex.gamelib.GLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GLView.onDrawFrame's clocks and timers: the capped step, the stats clocks, the 10 s save and the 60 s report,
 * the frame counter and the touch trace. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    Device d;

    /** One frame gapMs after the last; the clocks' advance as {globalTime, statGlobalTime, statRunTime}. */
    long[] frameAfter(int gapMs) {
        long g = AdStats.globalTime, sg = AdStats.statGlobalTime, sr = AdStats.statRunTime;
        // d.frame() itself adds FRAME_MS, so the whole gap is gapMs: 3000 idles 2984 ms, then the
        // frame adds 16.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gapMs - Device.FRAME_MS));
        d.frame();
        return new long[]{AdStats.globalTime - g, AdStats.statGlobalTime - sg, AdStats.statRunTime - sr};
    }

    static String s(long[] a) {
        return a[0] + " " + a[1] + " " + a[2];
    }

    @Test
    public void clocksSavesAndReports() throws Exception {
        d = new Device(System.out).start();
        try {
            d.until("OK", 5000); // the age keypad of a first start: loading waits, the timers run
            // Let registration and the settings fetch finish, so that only the probe below moves the state.
            for (int i = 0; i < 1000 && StatsReporter.state != 3; i++) {
                d.frame();
                Thread.sleep(10);
            }
            // From here on only the probes below set and read this state.
            assertEquals(3, StatsReporter.state);

            // Game and total time advance by the step, capped at 1 s (50 ms on the frame after a load);
            // the run time by the real time gone.
            assertEquals("40 40 40", s(frameAfter(40)));
            assertEquals("1000 1000 3000", s(frameAfter(3000)));
            InputHandler.justLoaded = true;
            assertEquals("50 50 3000", s(frameAfter(3000)));
            // The frame that used the 50 ms cap cleared the flag, so the next frame steps by the
            // real gap again.
            assertFalse(InputHandler.justLoaded);
            assertEquals("30 30 30", s(frameAfter(30)));

            // Saved every 10 s of steps, the surplus carried over.
            AdStats.saveTimer = 8990;
            // 8990 + 1000 = 9990 ms, short of 10 s, so nothing is saved yet.
            frameAfter(1000);
            assertNotEquals(AdStats.globalTime, AdStats.prefs.getLong("globTm", 0));
            // The gap is capped to a 1000 ms step: 10990 ms, so one save happens and 990 ms
            // carries over.
            frameAfter(3000);
            assertEquals(990, AdStats.saveTimer);
            assertEquals(AdStats.globalTime, AdStats.prefs.getLong("globTm", 0));
            assertEquals(AdStats.statRunTime, AdStats.prefs.getLong("statRTm", 0));
            assertEquals(AdStats.statGlobalTime, AdStats.prefs.getLong("statGTm", 0));

            // Reported once per 60 s of steps: state 2 (waiting for a stats report) ends at the next report.
            AdStats.reportTimer = 0;
            StatsReporter.state = 2;
            frameAfter(1000);
            assertEquals(4, StatsReporter.state);
            StatsReporter.state = 2;
            // Each 3000 ms gap steps only 1000 ms, so this makes 59 s, short of the 60 s.
            for (int i = 0; i < 59; i++) frameAfter(3000);
            assertEquals(2, StatsReporter.state);
            frameAfter(1000);
            assertEquals(4, StatsReporter.state);

            // The frame counter shows nothing until its first second is counted, then its rate.
            GLView.fpsEnabled = true;
            // One frame starts the count, and 1100 ms later a full second has been counted.
            d.frame();
            d.waitMs(1100);
            assertTrue(d.last.stream().anyMatch(t -> t.text != null && t.text.matches("\\d+\\.\\d")));
            GLView.fpsEnabled = false;
            // Recorded touches are drawn as lines from each point to the next: one for each of the drag's eight moves.
            GLView.recordingTouch = true;
            d.drag(100, 100, 300, 200);
            // Each move goes (300 - 100) / 8 = 25 px right, which is the width of its line.
            assertEquals(8, d.last.stream().filter(t -> t.text == null && t.atlas == null && t.w == 25).count());
        } finally {
            // These flags are static, so they are reset even when an assertion fails.
            GLView.fpsEnabled = GLView.recordingTouch = false;
            d.close();
        }
    }
}
