package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.ads.AdStats;
import app.ads.HttpRequestTask;

import java.nio.charset.StandardCharsets;
import java.util.List;

import mobi.nullkm.earth3d.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** StatsReporter's states and their answers, good and bad, through its own code (the queue is not pumped here). */
@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {
    final List<HttpRequestTask> queue = HttpRequestTask.queue;
    MainActivity activity;
    StatsReporter r;
    SharedPreferences prefs;

    @Before
    public void firstStart() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdStats.init(activity);
        r = StatsReporter.instance = new StatsReporter();
        prefs = activity.getSharedPreferences("stats", 0);
        queue.clear();
        HttpRequestTask.current = null;
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    HttpRequestTask sent(int id) {
        assertEquals(1, queue.size());
        HttpRequestTask t = queue.remove(0);
        assertEquals(id, t.requestId);
        return t;
    }

    @Test
    public void registrationThenSettingsLocationAndForwarding() {
        assertEquals(0, StatsReporter.state);
        HttpRequestTask.current = new HttpRequestTask(r, 2, "", false, "");
        StatsReporter.sendPending(); // registration already under way
        assertTrue(queue.isEmpty());
        HttpRequestTask.current = null;
        StatsReporter.sendPending();
        HttpRequestTask t = sent(2);
        assertTrue(t.url.endsWith("/reg.php") && !t.useGet && t.payload.contains("pkgNam=mobi.nullkm.earth3d"));

        r.onDownloaded(t, 2, 404, null); // refused: registers again at the next report
        r.onDownloaded(t, 2, 200, b("error"));
        assertEquals(0, StatsReporter.state);
        assertNull(prefs.getString("instId", null));
        r.onDownloaded(t, 2, 200, b("INSTID# id1 #INSTID"));
        assertEquals(1, StatsReporter.state);
        assertEquals("id1", prefs.getString("instId", null));
        t = sent(6); // the settings are asked at once
        assertTrue(t.url.endsWith("/sets.php") && t.payload.contains("instId=id1"));

        r.onDownloaded(t, 6, -1, null);
        assertEquals(1, StatsReporter.state);
        r.onDownloaded(t, 6, 200, b("ACTVRS#" + (StatsReporter.versionCode + 1) + "#ACTVRS\nIPAPI#123#IPAPI"));
        assertEquals(3, StatsReporter.state);
        assertTrue(StatsReporter.updateAvailable);
        assertEquals(StatsReporter.versionCode + 1, prefs.getInt("ACTVRS", 0));
        assertTrue(queue.isEmpty()); // the location waits for the next report

        StatsReporter.sendPending();
        t = sent(4);
        assertEquals("http://ip-api.com/csv/ true fields=123", t.url + " " + t.useGet + " " + t.payload);
        HttpRequestTask.current = new HttpRequestTask(r, 5, "", false, "");
        StatsReporter.sendPending(); // a forwarding under way
        assertTrue(queue.isEmpty());
        HttpRequestTask.current = null;
        r.onDownloaded(t, 4, 500, b("error"));
        assertTrue(queue.isEmpty());
        r.onDownloaded(t, 4, 200, b("success,Germany,DE"));
        t = sent(5);
        assertEquals("resp=success%2CGermany%2CDE", t.payload);
        r.onDownloaded(t, 5, -1, null);
        assertEquals(3, StatsReporter.state);
        r.onDownloaded(t, 5, 200, b("SSOK#1#SSOK"));
        assertEquals(4, StatsReporter.state);
        StatsReporter.sendPending();
        assertTrue(queue.isEmpty());

        // The next start goes straight to the settings, counting the session.
        int sessions = StatsReporter.sessionCount;
        new StatsReporter();
        assertEquals(1, StatsReporter.state);
        assertEquals(sessions + 1, prefs.getInt("nSess", 0));
    }

    @Test
    public void settingsWithoutLocationAndTheStatsReport() {
        StatsReporter.state = 1;
        int stored = StatsReporter.remoteVersion;
        r.onDownloaded(null, 6, 200, b("ACTVRS#x#ACTVRS"));
        assertEquals(stored, StatsReporter.remoteVersion);
        assertFalse(prefs.contains("ACTVRS"));
        assertEquals(4, StatsReporter.state); // no IPAPI: reporting ends

        // Request 3: an accepted report zeroes the reported times; state 2 waits for it.
        AdStats.statRunTime = 5000;
        AdStats.statGlobalTime = 4000;
        r.onDownloaded(null, 3, 200, b("PKN4U#key2#PKN4U SSOK##SSOK"));
        assertEquals(5000, AdStats.statRunTime);
        assertEquals("key2", prefs.getString("PKN4U", null));
        StatsReporter.state = 2;
        r.onDownloaded(null, 3, 200, b("SSOK#1#SSOK"));
        assertEquals(0, AdStats.statRunTime + AdStats.statGlobalTime);
        assertEquals(0, AdStats.prefs.getLong("statRTm", -1) + AdStats.prefs.getLong("statGTm", -1));
        assertEquals(4, StatsReporter.state);
        StatsReporter.state = 2;
        HttpRequestTask.current = new HttpRequestTask(r, 3, "", false, "");
        StatsReporter.sendPending();
        assertEquals(2, StatsReporter.state);
        HttpRequestTask.current = null;
        StatsReporter.sendPending();
        assertEquals(4, StatsReporter.state);
    }

    @Test
    public void extractFieldRules() {
        assertEquals("abc", StatsReporter.extractField("INSTID#abc#INSTID", "INSTID"));
        assertEquals("1", StatsReporter.extractField("x SSOK# 1 #SSOK y", "SSOK")); // trimmed, text around ignored
        assertEquals("7", StatsReporter.extractField("ACTVRS#5#ACTVRS\nIPAPI#7#IPAPI", "IPAPI")); // several per answer
        assertEquals("1", StatsReporter.extractField("K#1#K K#2#K", "K")); // the first wins
        assertEquals("a#b", StatsReporter.extractField("K#a#b#K", "K"));
        // Missing start or end marker, or an empty value: "".
        for (String s : new String[]{"", "SSOK", "SSOK#1", "1#SSOK", "SSOK##SSOK", "OK#1#OK"})
            assertEquals(s, "", StatsReporter.extractField(s, "SSOK"));
    }
}
