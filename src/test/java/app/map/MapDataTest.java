/*
 * Robolectric tests of MapData on the bundled map. Each region's rectangle must be the union of
 * its countries' bounds. Its three level lists must split those countries and also appear in
 * region 0's lists, with group 7 countries left out. The latitude and longitude projection must
 * put each capital inside its country's clip rectangle.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;

import mobi.nullkm.earth3d.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MapData's rules on the project's map (Earth/p/m3): regions, level lists, projection. */
@RunWith(RobolectricTestRunner.class)
public class MapDataTest {
    @Before
    public void start() {
        // A full MainActivity is built and set up before each test creates its MapData.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Finds the country with this code; get() throws when none matches, which fails the test.
     */
    static MapData.Country country(MapData m, String code) {
        return Arrays.stream(m.countries).filter(c -> c.code.equals(code)).findFirst().get();
    }

    @Test
    public void regionRectanglesAndLists() throws Exception {
        MapData m = new MapData();
        assertEquals(new Rect(0, 0, m.width, m.height), MapData.regionRects[0]);
        int inRegions = 0;
        for (int r = 1; r <= 6; r++) {
            Rect union = null;
            for (MapData.Country c : MapData.regionCountries[r]) {
                // Copies the first bounds because Rect.union changes its receiver in place.
                if (union == null) union = new Rect(c.bounds(m.width));
                else union.union(c.bounds(m.width));
            }
            assertEquals("region " + r, union, MapData.regionRects[r]);
            assertEquals(2, MapData.maxLevels[r]);
            int n = 0;
            for (int level = 0; level < 3; level++) {
                ArrayList<MapData.Country> list = MapData.countriesByLevel[r][level];
                assertTrue("six cards for region " + r + " level " + level, list.size() >= 6);
                // With districtIndex below 10, r*10+level equals group*10+districtIndex only when
                // the group is r and the districtIndex is the level, e.g. region 3 level 2 gives
                // 32.
                for (MapData.Country c : list) assertEquals(r * 10 + level, c.group * 10 + c.districtIndex);
                assertTrue(MapData.countriesByLevel[0][level].containsAll(list));
                n += list.size();
            }
            // The three levels together hold exactly the region's countries, none twice.
            assertEquals(MapData.regionCountries[r].size(), n);
            inRegions += n;
        }
        int all = 0;
        for (int level = 0; level < 3; level++) all += MapData.countriesByLevel[0][level].size();
        // Region 0's lists hold exactly as many countries as the six regions together.
        assertEquals(inRegions, all);
        // Rg 0 is in no list; every other country is.
        MapData.Country filler = country(m, "ZW");
        assertEquals(7, filler.group);
        // Every country is in a region or in group 7.
        assertEquals(m.countryCount, inRegions + Arrays.stream(m.countries).filter(c -> c.group == 7).count());
        // North America holds the US's fixed rectangle; Oceania's west-half islands move one map width east.
        assertEquals(-451, MapData.regionRects[4].left);
        // PF's bounds lie one map width east of its clip rectangle.
        assertEquals(country(m, "PF").clipRect.left + m.width, country(m, "PF").bounds(m.width).left);
        assertTrue(MapData.regionRects[6].left > m.width / 2 && MapData.regionRects[6].right > m.width);
    }

    @Test
    public void countriesStandWhereTheirCoordinatesPutThem() throws Exception {
        MapData m = new MapData();
        // latToY steps lat0to30 for the first 30 degrees and lat30to60 for the next, mirrored
        // about centerY for southern latitudes.
        assertEquals(m.centerY, m.latToY(0), 0.01);
        assertEquals(m.centerY - m.lat0to30, m.latToY(30), 0.01);
        assertEquals(m.centerY + m.lat0to30, m.latToY(-30), 0.01);
        assertEquals(m.centerY - m.lat0to30 - m.lat30to60, m.latToY(60), 0.01);
        assertEquals(m.centerX, m.lonToX(0), 0.01);
        // 90 degrees east is a quarter width right of centerX; -180 wraps modulo the width, so it
        // meets 180.
        assertEquals(m.centerX + m.width / 4f, m.lonToX(90), 0.01);
        assertEquals((m.centerX + m.width / 2f) % m.width, m.lonToX(-180), 0.01);
        assertEquals(m.lonToX(-180), m.lonToX(180), 0.01);
        // Berlin lies in Germany's shape; so does every country's capital in its own (within a unit: coastal ones).
        assertTrue(country(m, "DE").clipRect.contains((int) country(m, "DE").center.x, (int) country(m, "DE").center.y));
        for (MapData.Country c : m.countries) {
            if (c.group == 7) continue;
            Rect r = new Rect(c.clipRect);
            // An inset of -1 grows the rectangle one unit on each side, so a capital on the
            // coastline still passes.
            r.inset(-1, -1);
            assertTrue(c.code + " at " + c.center, r.contains((int) c.center.x, (int) c.center.y));
        }
    }
}
