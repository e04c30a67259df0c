/*
 * Fetches a stream server's one-line status page off the main thread and reports it to a listener.
 * doInBackground builds the page URL and reads a few kilobytes of the page. It strips the markup
 * and splits the text into six integers and a title. On any failure it returns null and leaves the
 * reason in errorCode. onPostExecute reads url and errorCode, which the background step set, so
 * the task is single-use.
 */
package com.cyrevik.souratealbaqarah;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page: GET /7.html on the stream URL's host and port, whose
 * body is one line "current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title". Started with execute(streamUrl).
 */
final class HtmlFetchTask extends TrackInfoTask<String, TrackInfo2> {

    /** Receives the status-page result on the main thread. */
    interface AudioLoadListener {
        /** The status read, or TrackInfo2.empty() after a failure. */
        void onLoaded(TrackInfo2 info);

        /**
         * Told before onLoaded(TrackInfo2.empty()) when the page of the requested URL could not be read (code -1) or
         * is not a status line (code -3).
         */
        void onLoadError(String url, int code);
    }

    /**
     * Used for both the connect and each read, so a silent server gives up after 15 s per blocking
     * step.
     */
    private static final int TIMEOUT_MS = 15000;
    /** More than a status line ever takes; a server that sends its audio instead is not read on. */
    private static final int MAX_CHARS = 4096;

    private final AudioLoadListener listener;
    /**
     * Set in doInBackground and read in onPostExecute; errorCode means something only when the
     * result is null.
     */
    private String url;
    private int errorCode;

    HtmlFetchTask(final AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(final String... urls) {
        // Only the first URL is used, so execute needs at least one.
        url = urls[0];
        final String body;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it also
            // ends as code -1.
            body = readStatusPage(new URL(url));
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        // The page's tags and entities are dropped; the song title, which may hold commas, is all the rest.
        final String[] parts = Html.fromHtml(body).toString().trim().split(",", 7);
        // Example: "12,1,30,100,8,128,Intro, Part 2" splits into seven parts, the last being
        // "Intro, Part 2"; six or fewer fields give code -3.
        if (parts.length < 7) {
            errorCode = -3;
            return null;
        }
        try {
            // Fields 0 to 5 must be plain integers; an empty or non-numeric field throws
            // NumberFormatException and is reported as code -3.
            return new TrackInfo2(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()), parts[6].trim());
        } catch (NumberFormatException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo2 info) {
        if (info != null) {
            listener.onLoaded(info);
        } else {
            // The screen remembers the URL so as not to ask it again; onLoaded still closes its progress dialog.
            listener.onLoadError(url, errorCode);
            listener.onLoaded(TrackInfo2.empty());
        }
    }

    private static String readStatusPage(final URL streamUrl) throws IOException {
        final URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            // The server sends its audio rather than the page to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final StringBuilder body = new StringBuilder();
            // HttpURLConnection throws here for an error status, which the caller turns into code
            // -1.
            final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                final char[] buffer = new char[1024];
                int n;
                // The cap is checked before each read, so up to 1023 more characters can arrive;
                // the body stays under 4096 + 1024 = 5120 characters.
                while (body.length() < MAX_CHARS && (n = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
