/*
 * Fetches the status page from the same scheme, host and port as the stream uri, collecting bytes
 * until the end or until the task is cancelled, and decodes them as ISO-8859-1. parse looks for a
 * body holding six comma-separated integers followed by a title. A match becomes a ShoutcastInfo,
 * otherwise the raw page text is returned, and an IOException or RuntimeException is returned as
 * the result object instead of being thrown.
 */
package com.valvoria.aishanahlaoffline;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page "/7.html" of the server of a live stream. The result is a ShoutcastInfo,
 * or the page's text when it holds no status line.
 */
public class ShoutcastInfoLoader extends InfoLoaderTask<String> {
    /**
     * The title group is lazy and followed by \s*, so whitespace before the closing tag is
     * dropped; DOTALL lets the title span lines, and case is ignored for the tags.
     */
    private static final Pattern STATUS_LINE =
            Pattern.compile("<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public ShoutcastInfoLoader(Listener listener) {
        super(listener);
    }

    /**
     * The status of a page like "&lt;body&gt;3,1,10,100,2,128,Song&lt;/body&gt;", or null.
     */
    static ShoutcastInfo parse(String html) {
        // find accepts the body anywhere in the page. For the example, groups 1 to 6 give
        // currentListeners 3, streamStatus 1, peakListeners 10, maxListeners 100, uniqueListeners
        // 2 and bitrate 128, and group 7 gives Song.
        Matcher matcher = STATUS_LINE.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // A number too large for an int throws NumberFormatException, which doInBackground catches
        // and returns as its result.
        info.currentListeners = Integer.parseInt(matcher.group(1));
        info.streamStatus = Integer.parseInt(matcher.group(2));
        info.peakListeners = Integer.parseInt(matcher.group(3));
        info.maxListeners = Integer.parseInt(matcher.group(4));
        info.uniqueListeners = Integer.parseInt(matcher.group(5));
        info.bitrate = Integer.parseInt(matcher.group(6));
        info.songTitle = matcher.group(7);
        return info;
    }

    @Override
    protected Object doInBackground(String... uris) {
        Uri stream = Uri.parse(uris[0]);
        HttpURLConnection connection = null;
        try {
            // Only scheme, host and port are kept, so the stream's own path and query are dropped;
            // a uri without a port gives -1, which URL takes as the scheme's default port.
            connection = (HttpURLConnection) new URL(stream.getScheme(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            // Shoutcast servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // Cancellation stops reading after the current chunk; the partial page is still
                // parsed and returned.
                while ((count = in.read(buffer)) >= 0 && !isCancelled()) {
                    page.write(buffer, 0, count);
                }
            }
            // ISO-8859-1 maps every byte to one char, so decoding never fails whatever charset the
            // page really uses.
            String html = new String(page.toByteArray(), StandardCharsets.ISO_8859_1);
            ShoutcastInfo info = parse(html);
            return info != null ? info : html;
        } catch (IOException | RuntimeException e) {
            return e;
        } finally {
            // Runs on success, failure and cancellation alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
