/*
 * Fetches and parses a SHOUTcast v1 status page. doInBackground builds the page URL from the
 * stream's host and port, reads at most 4096 chars and hands them to parse. Any failure becomes
 * null, and onPostExecute turns null into onStatsFailed and a parsed result into onStatsLoaded.
 */
package com.tallatra.onlinecollege;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its statistics: the SHOUTcast v1 page /7.html on the stream's
 * host and port, whose body is one line
 * {@code currentListeners,status,peak,max,unique,bitrate,title} (the title may hold commas),
 * often wrapped in {@code <html><body>...</body></html>}.
 */
public class ServerStatusTask extends TrackInfoTask<String, StreamStats> {

    public interface Listener {
        void onStatsLoaded(StreamStats stats);

        void onStatsFailed();
    }

    private final Listener listener;

    public ServerStatusTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... streamUris) {
        Uri stream = Uri.parse(streamUris[0]);
        // A stream URI without a port uses 80. The stream's scheme and path are dropped, and the
        // page is always requested over plain http.
        int port = stream.getPort() != -1 ? stream.getPort() : 80;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http", stream.getHost(), port, "/7.html").openConnection();
            // 10-second limits bound how long an unresponsive server can hold the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A SHOUTcast v1 server sends the audio stream instead of the page to other clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The page is one short line; reading stops at 4 KB in case a stream comes instead.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[4096];
            int length = 0;
            int n;
            // A read may return fewer chars than asked, so length advances by n and the next read
            // fills from there.
            while (length < buffer.length && (n = reader.read(buffer, length, buffer.length - length)) != -1) {
                length += n;
            }
            reader.close();
            return parse(new String(buffer, 0, length));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The statistics of a /7.html page, or null when it holds no such line. */
    static StreamStats parse(String page) {
        // Tags are stripped, and the limit of 7 keeps commas in the title:
        // "<body>12,1,40,100,30,128,A, B</body>" splits into six numbers and the title "A, B".
        String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page holds no status line, as with an error page or
        // stream bytes.
        if (parts.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            // Each of the first six fields must be a whole number, with spaces allowed around it;
            // one bad field rejects the whole page.
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The six numbers are passed in page order, followed by the untrimmed title, which keeps
        // any space after its comma.
        return new StreamStats(values[0], values[1], values[2], values[3], values[4], values[5], parts[6]);
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (stats == null) {
            listener.onStatsFailed();
        } else {
            listener.onStatsLoaded(stats);
        }
    }
}
