/*
 * Handles download requests one at a time on the IntentService worker thread: each HTTP response
 * is streamed into a .part file, which is renamed onto the target once complete. Cancels are
 * recorded in onStartCommand as they arrive, keyed by uri, and isCancelled compares them with the
 * request's timestamp before, during and after the transfer. Every outcome goes out as a local
 * broadcast that copies the request's extras, so a receiver can tell which request it concerns.
 */
package com.valvoria.aishanahlaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to a temporary file, then moves it to TO_PATH. It answers DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.valvoria.aishanahlaoffline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Bytes that must build up between PROGRESS broadcasts; with full 8192-byte reads, reports go
     * out at 65536, 131072 and so on.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * The time of the latest cancel of each uri. A download asked for before then is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, on arrival, so that it reaches the download that runs now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, whereas
        // onHandleIntent would see a cancel only after the current download had ended. A cancel
        // with no timestamp counts as made now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request stamped 1000 is cancelled by a cancel stamped 1000 or later, but not by one
        // stamped 900; a request without a timestamp reads as 0, so any cancel for its uri stops
        // it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already recorded in onStartCommand and need nothing more here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Bytes land in toPath plus .part, so the target only ever holds a finished download.
        File temporaryFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // A status of 400 or above counts as failure, and its message goes out through the
            // catch below.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Only the part before any parameters is compared, lower-cased, so "Audio/MPEG;
                // charset=x" is checked as "audio/mpeg"; nothing has been written yet, so no
                // partial file is left.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.error_unacceptable_type, mimeType));
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as the
            // total.
            long total = connection.getContentLength();
            long progress = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temporaryFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked before each write, so a cancel stops the transfer within one buffer.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress - reported >= PROGRESS_STEP_BYTES) {
                        broadcastProgress(intent, progress, total);
                        reported = progress;
                    }
                }
            }
            // This second check catches both the break above and a cancel that arrives after the
            // last read; the partial file is removed.
            if (isCancelled(intent)) {
                temporaryFile.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // A final report carries the full byte count, which the step-based reports may have
            // skipped.
            broadcastProgress(intent, progress, total);
            File target = new File(toPath);
            // Clears any old target so that the rename does not meet an existing file.
            target.delete();
            if (!temporaryFile.renameTo(target)) {
                throw new IOException("Unable to move the download to " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            temporaryFile.delete();
            broadcastError(intent, getString(R.string.error_download_failed, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        // putExtras copies every request extra, including FROM_URI, TO_PATH and TIMESTAMP, into
        // the broadcast.
        broadcast(new Intent(BROADCAST_PREFIX + "PROGRESS").putExtras(request)
                .putExtra(EXTRA_PROGRESS_BYTES, progress)
                .putExtra(EXTRA_TOTAL_BYTES, total));
    }

    private void broadcastError(Intent request, String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtras(request)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent request, String name) {
        broadcast(new Intent(BROADCAST_PREFIX + name).putExtras(request));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
