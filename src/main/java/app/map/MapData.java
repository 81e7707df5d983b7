/*
 * Loads the encrypted world-map asset, decrypts it with AES/CBC, parses the JSON and builds a map
 * projection and a table of countries with outlines, names and label points from it. The
 * constructor reads the map size and latitude spacing and derives the quadratic latitude curve
 * used by latToY. It then builds one Country per JSON entry (each parsing its MapFragments), picks
 * each display name from the language selected in AppBootstrap.activity, and fills the static
 * region lists, level lists and region rects. getInstance builds a single shared instance on first
 * use, and AppBootstrap must already exist because the name lookup reads its static activity.
 */
package app.map;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import app.ads.LanguageManager;
import app.view.AppUtils;
import app.log.AdLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mobi.teldebex.gamelib.GLView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapData {
    public static final float[][] regionCenters = {
            {0.0f, 0.0f},
            {3.0f, 205.0f},
            {7.0f, 430.0f},
            {1.0f, 557.5f},
            {23.0f, 287.5f},
            {26.0f, 705.0f},
            {13.0f, 700.0f},
            {0, 1130}
    };
    /**
     * Indexed by region: slot 0 covers the whole map and slots 1–6 hold the union of their
     * countries' bounds; a region with no countries keeps a null rect.
     */
    public static final Rect[] regionRects = new Rect[7];
    /**
     * Highest districtIndex seen per region, with slot 0 holding the maximum over all regions;
     * values are only ever raised.
     */
    public static final int[] maxLevels = new int[7];
    public static final ArrayList<Country>[] regionCountries = new ArrayList[7];
    /**
     * Indexed by region and district level; slot [0][level] collects every grouped country at that
     * level, and the three level slots mean districtIndex is used as an index from 0 to 2.
     */
    public static final ArrayList<Country>[][] countriesByLevel = new ArrayList[7][3];
    public static MapData instance = null;
    public static final Rect tmpRect = new Rect();
    public final int width;
    public final int height;
    public final int centerX;
    public final int centerY;
    /**
     * Pixel distances from the equator to 30° and from 30° to 60° of latitude; the projection
     * passes exactly through them, so latToY(30) = centerY − lat0to30.
     */
    public final int lat0to30;
    public final int lat30to60;
    public final float curvature;
    public final float slope;
    public final int countryCount;
    public final Country[] countries;

    public static class LocalName {
        public final String name;
        public final String capital;

        /**
         * Cn is required and Cp optional, so capital is null for entries without Cp.
         */
        public LocalName(JSONObject node) throws JSONException {
            name = node.getString("Cn");
            if (node.has("Cp"))
                capital = node.getString("Cp");
            else capital = null;
        }
    }

    public static class Country {
        public final String code;
        public final PointF center;
        public final int group;
        public final int districtIndex;
        public final double area;
        public final Long population;
        public final String description;
        public final HashMap<String, LocalName> localNames;
        public LocalName currentName;
        public final LocalName englishName;
        public final Rect clipRect;
        public final MapFragment[] fragments;
        public final Point[] labelPoints;

        public Country(MapData that, JSONObject node) throws JSONException {
            // Codes are upper-cased and trimmed, so the exact "US" comparison in bounds matches
            // whatever the case or spacing in the data.
            this.code = node.getString("Cd").toUpperCase().trim();
            // A center is projected only when both coordinates are present; otherwise it stays at
            // the origin (0, 0).
            if (node.has("Lt") && node.has("Ln")) {
                double lat = node.getDouble("Lt");
                double lng = node.getDouble("Ln");
                float x = that.lonToX(lng);
                float y = that.latToY(lat);
                this.center = new PointF(x, y);
            } else {
                this.center = new PointF(0.0f, 0.0f);
            }

            int rg = node.getInt("Rg");
            // Rg 0 is remapped to 7, which is outside the seven region slots, so MapData keeps
            // such countries out of every region and level list.
            this.group = rg == 0 ? 7 : rg;
            if (node.has("Df")) {
                this.districtIndex = node.getInt("Df");
            } else {
                this.districtIndex = -1;
            }

            this.area = node.getDouble("Ar");
            // Population and description are optional and stay null when their keys are absent.
            if (node.has("Pp")) {
                this.population = node.getLong("Pp");
            } else {
                this.population = null;
            }

            if (node.has("Dp")) {
                this.description = node.getString("Dp");
            } else {
                this.description = null;
            }

            JSONArray lngs = node.getJSONArray("Lng");
            this.localNames = new HashMap();
            String CODE_EN = "EN";
            LocalName localEnglish = null;
            int n = lngs.length();

            for (int i = 0; i < n; ++i) {
                JSONObject jlng = lngs.getJSONObject(i);
                // Language keys are upper-cased to match the upper-cased selected-language code
                // that MapData looks up; a repeated key replaces the earlier entry.
                String key2 = jlng.getString("Nm").toUpperCase();
                LocalName localName = new LocalName(jlng);
                this.localNames.put(key2, localName);
                if (CODE_EN.equals(key2)) {
                    localEnglish = localName;
                }
            }

            if (localEnglish != null) {
                this.currentName = localEnglish;
                this.englishName = localEnglish;
            } else {
                // The division below throws ArithmeticException, which propagates out of this
                // constructor and out of MapData's constructor.
                this.currentName = localEnglish = null;
                this.englishName = localEnglish;
                // every country needs an English name: fail on purpose
                int fail = 1 / 0;
            }

            JSONArray jclipRect = node.getJSONArray("Cr");
            int x = jclipRect.getInt(0);
            int y = jclipRect.getInt(1);
            int w = jclipRect.getInt(2);
            int h = jclipRect.getInt(3);
            // Cr and the fragment Rc arrays hold x, y, width, height and become a Rect with
            // exclusive right and bottom; for example [10, 20, 30, 40] becomes (10, 20, 40, 60).
            this.clipRect = new Rect(x, y, x + w, y + h);
            JSONArray frags = node.getJSONArray("Fr");
            n = frags.length();
            this.fragments = new MapFragment[n];

            for (int i = 0; i < n; ++i) {
                JSONObject jfrag = frags.getJSONObject(i);
                this.fragments[i] = new MapFragment(jfrag);
            }

            if (node.has("Hl")) {
                JSONArray jhl = node.getJSONArray("Hl");
                n = jhl.length();
                // points must come in triples: fail on purpose otherwise
                if (n % 3 != 0) {
                    int fail = 1 / 0;
                }

                // Each Hl entry is one [x, y] pair, so n points are stored rather than n / 3
                // triples.
                this.labelPoints = new Point[n];

                for (int i = 0; i < n; ++i) {
                    JSONArray pa = jhl.getJSONArray(i);
                    int xx = pa.getInt(0);
                    int yx = pa.getInt(1);
                    this.labelPoints[i] = new Point(xx, yx);
                }
            } else {
                this.labelPoints = null;
            }
        }

        public Rect bounds(int width) {
            // "US" gets a fixed horizontal span; a group 6 country in the left half of the map is
            // shifted right by one map width (width 2000 moves 100..300 to 2100..2300); every
            // other country returns its own clipRect object rather than a copy.
            return this.code.equals("US") ? new Rect(-451, this.clipRect.top, 2620, this.clipRect.bottom) : (this.group == 6 && this.clipRect.right < width / 2 ? new Rect(this.clipRect.left + width, this.clipRect.top, this.clipRect.right + width, this.clipRect.bottom) : this.clipRect);
        }
    }

    public static class MapFragment {
        public final Rect bounds;
        public final int textureId;
        public final Point textureCenter;
        public final int[][] triangles;
        public final Point[] vertices;

        /**
         * Rc gives the fragment's rect, Tx an integer texture number, Tc a point, Tr a list of
         * integer triples and Vx a list of [x, y] points; each key is required and a missing one
         * throws JSONException.
         */
        public MapFragment(JSONObject node) throws JSONException {
            JSONArray bc = node.getJSONArray("Rc");
            int x = bc.getInt(0);
            int y = bc.getInt(1);
            int w = bc.getInt(2);
            int h = bc.getInt(3);
            this.bounds = new Rect(x, y, x + w, y + h);
            this.textureId = node.getInt("Tx");
            JSONArray tc = node.getJSONArray("Tc");
            this.textureCenter = new Point(tc.getInt(0), tc.getInt(1));
            JSONArray tr = node.getJSONArray("Tr");
            int n = tr.length();
            this.triangles = new int[n][3];

            int i;
            for (i = 0; i < n; ++i) {
                JSONArray tri = tr.getJSONArray(i);
                this.triangles[i][0] = tri.getInt(0);
                this.triangles[i][1] = tri.getInt(1);
                this.triangles[i][2] = tri.getInt(2);
            }

            JSONArray vr = node.getJSONArray("Vx");
            n = vr.length();
            this.vertices = new Point[n];

            for (i = 0; i < n; ++i) {
                JSONArray vertex = vr.getJSONArray(i);
                int xx = vertex.getInt(0);
                int yx = vertex.getInt(1);
                this.vertices[i] = new Point(xx, yx);
            }
        }
    }

    public MapData() throws JSONException {
        int n;
        JSONObject root;
        JSONObject jmap;
        // Only w starts at 0, so it is definitely assigned after the catch block, which assigns
        // the other five itself.
        int w = 0;
        int h;
        int cx;
        int cy;
        int lat_0_30;
        int lat_30_60;
        String path = "Earth/p/m3";
        byte[] raw = AppUtils.loadAssetBytes(path, 0);
        // A missing asset is passed to GLView.exitOrRestart(false).
        if (raw == null) GLView.exitOrRestart(false);

        String strJSON = null;

        byte[] mapData;
        try {
            byte[] ka = KeyHolder.key;
            SecretKeySpec key = new SecretKeySpec(ka, "AES");
            // The Cipher is created once and kept in AppUtils.cipher for later loads.
            if (AppUtils.cipher == null) {
                AppUtils.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            }

            // The shared cipher is re-initialised on every load, so reuse elsewhere must init it too.
            AppUtils.cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(AppUtils.hexDigitBytes));
            mapData = AppUtils.cipher.doFinal(raw);
        } catch (Exception e) {
            GLView.exitOrRestart(false);
            // If exitOrRestart returns, parsing goes on with the raw bytes as they were read.
            mapData = raw;
        }

        try {
            // Decodes the plaintext with a charset name built at runtime; an
            // UnsupportedEncodingException goes to exitOrRestart and leaves strJSON null.
            strJSON = new String(mapData, new StringBuilder("T").append("U").reverse().append("F").toString() + "-8");
        } catch (UnsupportedEncodingException e) {
            GLView.exitOrRestart(false);
        }
        AdLog.d("mapData", "strJSON= " + strJSON);
        root = new JSONObject(strJSON);
        jmap = root.getJSONObject("Map");

        try {
            w = jmap.getInt("width");
            h = jmap.getInt("height");
            cx = jmap.getInt("centerX");
            cy = jmap.getInt("centerY");
            lat_0_30 = jmap.getInt("lat_0_30");
            lat_30_60 = jmap.getInt("lat_30_60");
        } catch (JSONException e) {
            h = 0;
            cx = 0;
            cy = 0;
            lat_0_30 = 0;
            lat_30_60 = 0;
            // the map cannot be laid out without these values: fail on purpose
            int fail = 1 / 0;
        }

        this.width = w;
        this.height = h;
        this.centerX = cx;
        this.centerY = cy;
        this.lat0to30 = lat_0_30;
        this.lat30to60 = lat_30_60;
        // The coefficients make offset(lat) = slope·|lat| + curvature·lat² hit lat0to30 at 30° and
        // lat0to30 + lat30to60 at 60°, so curvature = (lat30to60 − lat0to30) / 1800; values 300
        // and 360 give curvature 0.0333 and slope 9, so 30° lies 300 px and 60° lies 660 px from
        // centerY.
        this.curvature = (((float) (lat_0_30 + lat_30_60) - 0.0F) * 30.0F - 60.0F * (float) lat_0_30) / 54000.0F;
        this.slope = ((float) lat_0_30 - this.curvature * 900.0F) / 30.0F;

        // The static lists are recreated on each construction, so a new MapData drops the previous
        // lists.
        for (n = 0; n < regionCountries.length; ++n) {
            regionCountries[n] = new ArrayList();

            for (int i = 0; i < 3; ++i) {
                countriesByLevel[n][i] = new ArrayList();
            }
        }

        JSONArray jarr = root.getJSONArray("Countryes");
        this.countryCount = n = jarr.length();
        this.countries = new Country[this.countryCount];

        for (n = 0; n < this.countryCount; ++n) {
            JSONObject node = jarr.getJSONObject(n);
            Country country = new Country(this, node);
            this.countries[n] = country;
            // Reads the selection from AppBootstrap.activity; with no selection keyName is null,
            // matches no key, and the English name is used.
            LanguageManager.LangItem sel = AppBootstrap.activity.languagePicker.selectedLang;
            String keyName = sel == null ? null : sel.code.toUpperCase();
            if (country.localNames.containsKey(keyName)) {
                country.currentName = country.localNames.get(keyName);
            } else {
                country.currentName = country.englishName;
            }

            // Countries with group 7 stay in countries but enter no region list, level list or
            // maxLevels entry.
            if (country.group != 7) {
                if (maxLevels[country.group] < country.districtIndex)
                    maxLevels[country.group] = country.districtIndex;

                if (maxLevels[0] < country.districtIndex)
                    maxLevels[0] = country.districtIndex;

                // Each grouped country goes both under its own region and under region 0, which
                // gathers all regions.
                countriesByLevel[country.group][country.districtIndex].add(country);
                countriesByLevel[0][country.districtIndex].add(country);
                regionCountries[country.group].add(country);
            }
        }

        for (n = 0; n < regionCountries.length; ++n) {
            if (n == 0) {
                // Region 0 is the full map, not a union of country bounds.
                regionRects[n] = new Rect(0, 0, this.width, this.height);
            } else {
                Iterator<Country> it = regionCountries[n].iterator();

                while (it.hasNext()) {
                    Country country = it.next();
                    Rect bounds = country.bounds(this.width);
                    // The first country seeds the rect with a copy, because bounds can return the
                    // country's own clipRect and set would otherwise change it; later countries
                    // widen each side by min or max.
                    if (regionRects[n] == null) {
                        regionRects[n] = new Rect(bounds);
                    } else {
                        Rect r = regionRects[n];
                        int left = bounds.left;
                        int right = bounds.right;
                        int left2 = Math.min(r.left, left);
                        int right2 = Math.max(r.right, right);
                        int top = Math.min(r.top, bounds.top);
                        int bottom = Math.max(r.bottom, bounds.bottom);
                        regionRects[n].set(left2, top, right2, bottom);
                    }
                }
            }
        }
    }

    public static MapData getInstance() {
        // Builds the shared instance on the first call only; a JSONException is logged and then
        // turned into an ArithmeticException by the division below.
        if (instance == null) {
            try {
                instance = new MapData();
            } catch (JSONException e) {
                AdLog.error("init", "ERROR", e);
                int fail = 1 / 0;
            }
        }
        return instance;
    }

    public float latToY(double latitude) {
        double cy = (double) this.centerY;
        double sig = Math.signum(latitude);
        double c = this.curvature;
        double s = this.slope;
        double a = Math.abs(latitude);
        // |lat| feeds the linear term and lat² the quadratic one, and sig restores the hemisphere:
        // with slope 9 and curvature 0.0333, latitude 30 gives centerY − 300 and latitude −30
        // gives centerY + 300.
        double offset = a * s + c * latitude * latitude;
        return (float) (cy - sig * offset);
    }

    public float lonToX(double longitude) {
        // Adding width before the modulo keeps t positive for longitudes from −180 to 180 whenever
        // centerX exceeds −width/2, so the result lies in 0..width; 360° spans exactly one width.
        // For width 2000, centerX 1000 and longitude 90: t = 3000 + 500 = 3500, which gives 1500.
        double cx = (double) (this.centerX + this.width);
        double k = this.width / 2.0F;
        double m = k * (longitude / 180.0);
        double t = cx + m;
        double max = (double) this.width;
        return (float) ((t % max));
    }

}
