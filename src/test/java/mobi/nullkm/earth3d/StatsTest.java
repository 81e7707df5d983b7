package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import app.ads.AdStats;
import app.ads.HttpRequestTask;
import app.map.StatsReporter;
import device.Device;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import mobi.teldebex.gamelib.GLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stats.StatsServer;

/** Job 13: a first start registers, fetches the settings and forwards the location; a second start does not register.
 * Then StatsReporter's rules: what waits for the next report, the answers that move it on, extractField. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    @Test
    public void firstStartRegistersAndReportsSecondStartDoesNot() throws Exception {
        Device d = Games.start();
        try {
            // The location goes out at the next minute's report: play on in 1 s frames.
            List<String> paths = framesUntil(d, () -> StatsReporter.state == 4);
            // Order: register, settings, the IP lookup at /csv/, then the location.
            assertEquals("[/earth3d/reg.php, /earth3d/sets.php, /csv/, /earth3d/loc.php]", paths.toString());
            StatsServer.Request reg = StatsServer.received().get(0), loc = StatsServer.received().get(3);
            assertEquals("mobi.nullkm.earth3d", reg.params.get("pkgNam"));
            assertEquals("MyGLCore stand-in", reg.params.get("glRNm"));
            // The id is the field after the first '#' of the register answer. It is stored as
            // instId and sent with the settings request.
            String id = reg.answer.split("#")[1];
            SharedPreferences prefs = d.activity.getSharedPreferences("stats", 0);
            assertEquals(id, prefs.getString("instId", null));
            assertEquals(id, StatsServer.received().get(1).params.get("instId"));
            assertEquals("GET", StatsServer.received().get(2).method);
            // The lookup is a GET naming its fields; its answer goes on verbatim as the location's
            // resp.
            assertEquals("" + StatsServer.ipApiFields, StatsServer.received().get(2).params.get("fields"));
            assertEquals(StatsServer.received().get(2).answer, loc.params.get("resp"));

            // A second start, counted. The app ends its process on exit; here the process stays, so drop what a new one lacks.
            StatsServer.clear();
            d.close();
            // Static state survives close; reset it so the new start acts as a new process.
            MainActivity.bootstrap = null;
            GLView.currentScreen = null;
            AdStats.reportTimer = 0;
            d = new Device(System.out).start();
            d.until("10/10", 5000);
            // On a second start, only settings is requested, reusing the stored id, and nSess
            // counts 2.
            paths = framesUntil(d, () -> StatsReporter.state == 3);
            assertEquals("[/earth3d/sets.php]", paths.toString());
            assertEquals(id, StatsServer.received().get(0).params.get("instId"));
            assertEquals(2, prefs.getInt("nSess", 0));

            // The rules, on that reporter with no more frames (nothing is sent). A request under way is not asked again;
            // a failed answer leaves the state as it was, for the next report to retry.
            StatsReporter r = StatsReporter.instance;
            List<HttpRequestTask> queue = HttpRequestTask.queue;
            queue.clear();
            // A current task means a request under way; sendPending must not queue another.
            HttpRequestTask.current = new HttpRequestTask(r, 5, "", false, "");
            StatsReporter.sendPending();
            // An error body, a failed status (-1) or a null body for requests 4 and 5 leaves state
            // 3.
            r.onDownloaded(null, 4, 500, b("error"));
            r.onDownloaded(null, 5, -1, null);
            assertEquals(3, StatsReporter.state);
            StatsReporter.state = 0;
            HttpRequestTask.current = new HttpRequestTask(r, 2, "", false, "");
            StatsReporter.sendPending();
            // A 404 and an "error" body while in state 0 keep the state and the stored installId.
            r.onDownloaded(null, 2, 404, null);
            r.onDownloaded(null, 2, 200, b("error"));
            assertEquals(0, StatsReporter.state);
            assertEquals(id, StatsReporter.installId);
            StatsReporter.state = 1;
            // A failed settings answer (6) leaves state 1.
            r.onDownloaded(null, 6, -1, null);
            assertEquals(1, StatsReporter.state);
            assertTrue(queue.isEmpty());

            // Settings: a bad version keeps the stored one, no IPAPI ends reporting; a newer version is an update,
            // an IPAPI value leads to the location, which waits for the next report.
            int stored = StatsReporter.remoteVersion;
            // A non-numeric ACTVRS keeps the stored version in memory and prefs; with no IPAPI,
            // reporting moves to state 4.
            r.onDownloaded(null, 6, 200, b("ACTVRS#x#ACTVRS"));
            assertEquals(stored, StatsReporter.remoteVersion);
            assertEquals(stored, prefs.getInt("ACTVRS", -1));
            assertEquals(4, StatsReporter.state);
            // A higher version than versionCode flags an update and is stored; IPAPI present leads
            // to state 3, waiting for the location.
            r.onDownloaded(null, 6, 200, b("ACTVRS#" + (StatsReporter.versionCode + 1) + "#ACTVRS\nIPAPI#123#IPAPI"));
            assertEquals(3, StatsReporter.state);
            assertTrue(StatsReporter.updateAvailable);
            assertEquals(StatsReporter.versionCode + 1, prefs.getInt("ACTVRS", 0));
            assertTrue(queue.isEmpty());

            // Request 3: an accepted report zeroes the reported times; state 2 waits for it.
            AdStats.statRunTime = 5000;
            AdStats.statGlobalTime = 4000;
            // SSOK is empty here, so the times stay, but PKN4U is still stored.
            r.onDownloaded(null, 3, 200, b("PKN4U#key2#PKN4U SSOK##SSOK"));
            assertEquals(5000, AdStats.statRunTime);
            assertEquals("key2", prefs.getString("PKN4U", null));
            StatsReporter.state = 2;
            // In state 2, an SSOK value zeroes both times, in memory and in prefs, and moves to 4.
            r.onDownloaded(null, 3, 200, b("SSOK#1#SSOK"));
            assertEquals(0, AdStats.statRunTime + AdStats.statGlobalTime);
            assertEquals(0, AdStats.prefs.getLong("statRTm", -1) + AdStats.prefs.getLong("statGTm", -1));
            assertEquals(4, StatsReporter.state);
            StatsReporter.state = 2;
            // With request 3 under way, state 2 waits; once nothing is current, sendPending moves
            // to 4.
            HttpRequestTask.current = new HttpRequestTask(r, 3, "", false, "");
            StatsReporter.sendPending();
            assertEquals(2, StatsReporter.state);
            HttpRequestTask.current = null;
            StatsReporter.sendPending();
            assertEquals(4, StatsReporter.state);
        } finally {
            d.close();
        }
    }

    @Test
    public void extractFieldRules() {
        assertEquals("abc", StatsReporter.extractField("INSTID#abc#INSTID", "INSTID"));
        assertEquals("1", StatsReporter.extractField("x SSOK# 1 #SSOK y", "SSOK")); // trimmed, text around ignored
        assertEquals("7", StatsReporter.extractField("ACTVRS#5#ACTVRS\nIPAPI#7#IPAPI", "IPAPI")); // several per answer
        assertEquals("1", StatsReporter.extractField("K#1#K K#2#K", "K")); // the first wins
        // The value ends at the first "#K", so a '#' inside it is kept.
        assertEquals("a#b", StatsReporter.extractField("K#a#b#K", "K"));
        // Missing start or end marker, or an empty value: "".
        for (String s : new String[]{"", "SSOK", "SSOK#1", "1#SSOK", "SSOK##SSOK", "OK#1#OK"})
            assertEquals(s, "", StatsReporter.extractField(s, "SSOK"));
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Frames of 1 s each (the capped step) until done, at most 3 minutes; the paths the stand-in got. */
    static List<String> framesUntil(Device d, BooleanSupplier done) throws InterruptedException {
        // At most 180 steps, 3 minutes in total. Idling 1000 - FRAME_MS and then one frame makes
        // each step a full second.
        for (int i = 0; i < 180 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 - Device.FRAME_MS));
            d.frame();
            Thread.sleep(10); // the requests run on threads of their own
        }
        return StatsServer.received().stream().map(r -> r.path).collect(Collectors.toList());
    }
}
