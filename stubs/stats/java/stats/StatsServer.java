/*
 * Stand-in for two outside services that cannot be had here: the maker's stats server
 * (https://stats.example/earth3d/{reg,sets,loc}.php, https://api.example/earth3d/newvers.php) and the
 * ip-api.com location service (http://ip-api.com/csv/). It listens on 127.0.0.1:443 (https) and
 * 127.0.0.1:80 (http); the JVM is pointed at it with -Djdk.net.hosts.file=stubs/stats/hosts and trusts its
 * certificate (made by the build into target/) with -Djavax.net.ssl.trustStore. Binding 80/443 needs root.
 * Answers are built from each request in the "KEY#value#KEY" form StatsReporter.extractField reads, and
 * every request is kept in received().
 */
package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StatsServer {
    /** One request as it arrived: host, method, path and its parameters (query, then body) in order. */
    public static final class Request {
        public final String host, method, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public String answer;

        Request(String host, String method, String path) {
            this.host = host;
            this.method = method;
            this.path = path;
        }

        public String toString() {
            return method + " " + host + path + " " + params + " -> " + answer;
        }
    }

    /** ip-api's fields in the order its csv answers give them, and the bit of each in a numeric fields= value. */
    static final String[] FIELDS = {"status", "message", "continent", "continentCode", "country", "countryCode",
            "region", "regionName", "city", "district", "zip", "lat", "lon", "timezone", "offset", "currency",
            "isp", "org", "as", "asname", "reverse", "mobile", "proxy", "hosting", "query"};
    static final int[] BITS = {16384, 32768, 1048576, 2097152, 1, 2, 4, 8, 16, 524288, 32, 64, 128, 256,
            33554432, 8388608, 512, 1024, 2048, 4194304, 4096, 65536, 131072, 16777216, 8192};
    /** The IPAPI setting sets.php hands out: ip-api's default field set (status..query). */
    public static final int ipApiFields = 61439;
    /** Newest version code any client reported; sets.php answers it as ACTVRS. */
    public static int newestVersion;

    static final List<Request> received = new ArrayList<>();
    static HttpServer http;
    static HttpsServer https;

    /** Starts both listeners once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (http != null) return;
        // The dispatcher threads inherit daemon status from the thread that starts them, so the
        // servers never keep a finished JVM alive.
        Exception[] failed = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                String file = System.getProperty("stats.keystore", "target/stats-server.p12");
                char[] pass = System.getProperty("stats.keystore.password", "statsstub").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    ks.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stats.address", "127.0.0.1"), 443), 0);
                s.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.createContext("/", StatsServer::handle);
                HttpServer h = HttpServer.create(new InetSocketAddress(System.getProperty("stats.address", "127.0.0.1"), 80), 0);
                h.createContext("/", StatsServer::handle);
                s.start();
                h.start();
                https = s;
                http = h;
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        t.setDaemon(true);
        t.start();
        t.join();
        if (failed[0] != null) throw failed[0];
    }

    /** A copy of what was sent so far, oldest first. */
    public static List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public static void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    static void handle(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            Request r = new Request(host, ex.getRequestMethod(), ex.getRequestURI().getPath());
            parse(r.params, ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                parse(r.params, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            r.answer = answer(r, ex.getRemoteAddress().getAddress().getHostAddress(),
                    ex.getRemoteAddress().getAddress().getCanonicalHostName());
            synchronized (received) {
                received.add(r);
            }
            byte[] body = (r.answer == null ? "not found" : r.answer).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(r.answer == null ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** "k=v&k=v" into map; the app sends most values unescaped, so a value that does not decode is kept as sent. */
    static void parse(Map<String, String> map, String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception keep) {
            }
            map.put(k, v);
        }
    }

    static String field(String key, Object value) {
        return key + "#" + value + "#" + key;
    }

    /** The answer for one request, or null (404) for a path the services do not have. */
    static synchronized String answer(Request r, String ip, String reverse) {
        String p = r.path;
        // Only the caller's own address is looked up: ip-api also takes an address after /csv/,
        // which gets a 404 here.
        if (p.equals("/csv/") || p.equals("/csv")) return location(r.params.get("fields"), ip, reverse);
        if (!p.startsWith("/earth3d/")) return null;
        try {
            newestVersion = Math.max(newestVersion, Integer.parseInt(r.params.getOrDefault("pkgVrsC", "0")));
        } catch (NumberFormatException ignored) {
        }
        switch (p.substring(9)) {
            case "reg.php":
                return r.params.containsKey("pkgNam") ? field("INSTID", UUID.randomUUID().toString().replace("-", "")) : "";
            case "sets.php":
                return r.params.containsKey("instId") ? field("ACTVRS", newestVersion) + "\n" + field("IPAPI", ipApiFields) : "";
            case "loc.php":
            case "newvers.php":
                return field("SSOK", r.params.isEmpty() ? "" : "1");
            default:
                return null;
        }
    }

    /**
     * ip-api's csv line for the asked fields (a bit mask, as the app sends it; none = its default set).
     * A loopback caller is placed where this machine is: its default locale's country, its time zone
     * and currency; with no country known it gets ip-api's answer for such addresses, "reserved range".
     */
    static String location(String fields, String ip, String reverse) {
        // Only a numeric mask is read; a comma list of field names, which ip-api also takes,
        // throws here.
        int mask = fields == null || fields.isEmpty() ? ipApiFields : Integer.parseInt(fields);
        Locale loc = Locale.getDefault();
        boolean ok = !loc.getCountry().isEmpty();
        TimeZone tz = TimeZone.getDefault();
        String currency = "";
        try {
            currency = Currency.getInstance(loc).getCurrencyCode();
        } catch (Exception ignored) {
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < FIELDS.length; i++) {
            String f = FIELDS[i];
            // A failed lookup carries only status, message and query, as ip-api's does.
            if ((mask & BITS[i]) == 0 || (!ok && !f.equals("status") && !f.equals("message") && !f.equals("query"))
                    || (ok && f.equals("message"))) continue;
            String v;
            switch (f) {
                case "status": v = ok ? "success" : "fail"; break;
                case "message": v = "reserved range"; break;
                case "country": v = loc.getDisplayCountry(Locale.ENGLISH); break;
                case "countryCode": v = loc.getCountry(); break;
                case "timezone": v = tz.getID(); break;
                case "offset": v = "" + tz.getOffset(System.currentTimeMillis()) / 1000; break;
                case "currency": v = currency; break;
                case "reverse": v = reverse.equals(ip) ? "" : reverse; break;
                // Always false here, where ip-api sets them for each address.
                case "mobile": case "proxy": case "hosting": v = "false"; break;
                case "query": v = ip; break;
                // Other fields, such as city, zip, lat, lon and isp, stay empty here, where ip-api
                // fills them on success.
                default: v = "";
            }
            if (v.contains(",") || v.contains("\"")) v = "\"" + v.replace("\"", "\"\"") + "\"";
            line.append(line.length() == 0 ? "" : ",").append(v);
        }
        return line.toString();
    }
}
