/*
 * Runs one HTTP GET or POST on a thread of its own and leaves the result in fields for the caller
 * to poll. enqueue appends a task to the static queue, and next starts the head of the queue and
 * records it as current. run writes response and responseCode before setting the volatile done
 * flag, so a thread that sees done also sees the results. The callback is only stored; run never
 * calls it.
 */
package app.ads;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.log.AdLog;

public class HttpRequestTask implements Runnable {
    /**
     * next always runs index 0 and never removes it, so callers must remove finished tasks.
     */
    public static final ArrayList<HttpRequestTask> queue = new ArrayList<>();
    /**
     * The task that next most recently started; it is null if next found the queue empty.
     */
    public static HttpRequestTask current;
    public final DownloadCallback callback;
    public final int requestId;
    public final String url;
    public final boolean useGet;
    public final String payload;
    /**
     * Set last in run, after the result fields are written.
     */
    public volatile boolean done;
    /**
     * Stays null on any failure, and responseCode stays -1 if the failure came before the status
     * was read.
     */
    public byte[] response;
    public int responseCode;

    public HttpRequestTask(DownloadCallback callback, int requestId, String url, boolean useGet, String payload) {
        this.callback = callback;
        this.requestId = requestId;
        this.url = url;
        this.useGet = useGet;
        this.payload = payload;
        this.response = null;
        this.done = false;
    }

    public static HttpRequestTask enqueue(DownloadCallback callback, int requestId, String url, boolean useGet, String payload) {
        HttpRequestTask result = new HttpRequestTask(callback, requestId, url, useGet, payload);
        queue.add(result);
        return result;
    }

    /**
     * With no current task, only id 0 matches; for example, isCurrent(0) is true and isCurrent(5)
     * is false.
     */
    public static boolean isCurrent(int requestId) {
        if (current == null) return requestId == 0;
        return current.requestId == requestId;
    }

    /**
     * Counts 2xx and 3xx codes as success: 204/100=2 gives true, 302/100=3 gives true, and
     * 404/100=4 gives false; -1 marks a request with no response.
     */
    public static boolean isSuccessCode(int errCode) {
        if (errCode == -1) return false;
        int div = errCode / 100;
        return div == 2 || div == 3;
    }

    /**
     * Returns "" for a null buffer, and also if UTF-8 were unsupported.
     */
    public static String bytesToString(byte[] buf) {
        String ret = "";
        if (buf == null)
            return ret;

        try {
            ret = new String(buf, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return ret;
    }

    public static void next() {
        if (queue.isEmpty()) {
            current = null;
            return;
        }
        HttpRequestTask params = queue.get(0);
        current = params;
        // Cleared before the thread starts so that a poller cannot see done from an earlier run of
        // this task.
        params.done = false;
        Thread downTask = new Thread(params);
        downTask.start();
    }

    @Override
    public void run() {
        // Only spaces are encoded; every other character goes into the URL as it is.
        String url = this.url.replaceAll(" ", "%20");
        boolean useGet = this.useGet;
        String parameters = this.payload;
        InputStream is = null;
        DataInputStream dis = null;
        int code = -1;

        byte[] result = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // GET requests carry the payload as the query string
            if (useGet && parameters != null && !parameters.equals("")) {
                url = url + "?" + parameters;
            }

            URL urll = new URL(url);

            final HttpURLConnection con = (HttpURLConnection) urll.openConnection();

            // This is a static setting that applies to HttpURLConnection objects across the whole
            // process; without redirects a 3xx response comes back as it is, and isSuccessCode
            // accepts it.
            HttpURLConnection.setFollowRedirects(false);
            if (!useGet) {
                con.setRequestMethod("POST");
                // setDoOutput is required before getOutputStream; the body is sent only when the
                // payload is not empty.
                con.setDoOutput(true);
                con.setDoInput(true);
                if (parameters != null && !parameters.equals("")) {
                    con.setRequestProperty("Content-Length", "" + Integer.toString(parameters.getBytes().length));
                    con.getOutputStream().write(parameters.getBytes("UTF-8"));
                }
            }

            // A timeout throws, which leaves response null.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.connect();

            code = con.getResponseCode();
            is = con.getInputStream();
            dis = new DataInputStream(is);

            // Is -1 when the server sends no length, and then the size check below always passes.
            int filesize = con.getContentLength();
            byte[] packet = new byte[8192];
            int cnt;

            while ((cnt = is.read(packet)) != -1)
                baos.write(packet, 0, cnt);

            // For example, a Content-Length of 1000 with only 900 bytes read throws, so response
            // stays null.
            if (baos.size() < filesize) {
                AdLog.error("HTTPC", "* Exc: baos.size= " + baos.size() + "; lenght = " + filesize);
                throw new Exception();
            }
            result = baos.toByteArray();

        } catch (Exception exc) {
            AdLog.error("HTTPC", "* Exc: " + exc.toString());
        } finally {
            try {
                if (dis != null) dis.close();
                if (is != null) is.close();
            } catch (Exception ignored) {
            }
        }
        // These are written on success and on failure, so callers must check response and
        // responseCode.
        response = result;
        responseCode = code;
        done = true;
    }

    public interface DownloadCallback {
        void onDownloaded(HttpRequestTask task, int requestId, int responseCode, byte[] response);
    }

}
