package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ads.AdStats;
import app.map.StatsReporter;
import device.Device;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import mobi.teldebex.gamelib.GLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stats.StatsServer;

/** Job 13: a first start registers, fetches the settings and forwards the location; a second start does not register. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    @Test
    public void firstStartRegistersAndReportsSecondStartDoesNot() throws Exception {
        Device d = Games.start();
        try {
            // The location goes out at the next minute's report: play on in 1 s frames.
            List<String> paths = framesUntil(d, () -> StatsReporter.state == 4);
            assertEquals("[/earth3d/reg.php, /earth3d/sets.php, /csv/, /earth3d/loc.php]", paths.toString());
            StatsServer.Request reg = StatsServer.received().get(0), loc = StatsServer.received().get(3);
            assertEquals("mobi.nullkm.earth3d", reg.params.get("pkgNam"));
            assertEquals("MyGLCore stand-in", reg.params.get("glRNm"));
            String id = reg.answer.split("#")[1];
            assertEquals(id, d.activity.getSharedPreferences("stats", 0).getString("instId", null));
            assertEquals(id, StatsServer.received().get(1).params.get("instId"));
            assertEquals("" + StatsServer.ipApiFields, StatsServer.received().get(2).params.get("fields"));
            assertEquals(StatsServer.received().get(2).answer, loc.params.get("resp"));

            // A second start. The app ends its process on exit; here the process stays, so drop what a new one lacks.
            StatsServer.clear();
            d.close();
            MainActivity.bootstrap = null;
            GLView.currentScreen = null;
            AdStats.reportTimer = 0;
            d = new Device(System.out).start();
            d.until("10/10", 5000);
            paths = framesUntil(d, () -> StatsReporter.state == 3);
            assertEquals("[/earth3d/sets.php]", paths.toString());
            assertEquals(id, StatsServer.received().get(0).params.get("instId"));
        } finally {
            d.close();
        }
    }

    /** Frames of 1 s each (the capped step) until done, at most 3 minutes; the paths the stand-in got. */
    static List<String> framesUntil(Device d, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 180 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 - Device.FRAME_MS));
            d.frame();
            Thread.sleep(10); // the requests run on threads of their own
        }
        return StatsServer.received().stream().map(r -> r.path).collect(Collectors.toList());
    }
}
