/*
 * Each request reaches handle in arrival order on the shared worker, after the base class has
 * queued it. A cancel request only writes cancelTimes in onStartCommand on the calling thread. The
 * worker reads cancelTimes in handle and inside fetch's read loop, so a cancel can stop a download
 * that is already running. handle answers cached or cancelled requests at once. Otherwise fetch
 * streams the body into a ".part" file beside the target and renames it only after every check
 * passes.
 */
package com.zenvetec.musicedcosta;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another. It broadcasts DOWNLOADING
 * when a request starts, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES as long; TOTAL_BYTES 0 when
 * unknown) while it runs, and then exactly one of DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). Every broadcast carries all extras of the request. The file is written under a
 * temporary name and renamed once complete.
 */
public class FileDownloader extends CacheHelperService {
    private static final String BROADCAST = "com.zenvetec.musicedcosta.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.zenvetec.musicedcosta.FileDownloader.action.CANCEL";
    /**
     * Static and single-threaded, so requests keep their order even when the service is stopped
     * and started again between them.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * TIMESTAMP of the last CANCEL by source URI; requests for the URI made up to then are
     * cancelled.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    ExecutorService worker() {
        return WORKER;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect at once, stopping the running download at its next read; it is
        // still queued, as a no-op, so the service stops only after the last request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // With no TIMESTAMP the value is Long.MAX_VALUE, and since every timestamp is at
                // most that, the cancel covers all requests for this URI, including ones sent
                // later.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String fromUri, long timestamp) {
        final Long cancelTime = cancelTimes.get(fromUri);
        // Example: after a cancel stamped 1000, a request stamped 900 is cancelled and one stamped
        // 1100 runs; a request without TIMESTAMP reads as 0 and is covered by any cancel.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    void handle(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        final String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        final long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            reply(BROADCAST + "CANCELLED", request);
            return;
        }
        final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target counts as already downloaded unless OVERWRITE is set, so no request
        // is made.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            reply(BROADCAST + "DOWNLOADED", request);
            return;
        }
        reply(BROADCAST + "DOWNLOADING", request);
        try {
            fetch(request, fromUri, timestamp, target);
            reply(BROADCAST + "DOWNLOADED", request);
        } catch (IOException | RuntimeException e) {
            // A cancel seen in the read loop arrives here as an IOException, so the map is checked
            // again to report CANCELLED rather than ERROR.
            if (isCancelled(fromUri, timestamp)) {
                reply(BROADCAST + "CANCELLED", request);
            } else {
                // Adds the message to a copy, leaving the request untouched; a null message
                // becomes the text "null".
                reply(BROADCAST + "ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
            }
        }
    }

    private void fetch(Intent request, String fromUri, long timestamp, File target) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        final File temp = new File(target.getPath() + ".part");
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ";" is compared, lowercased, so "Text/HTML;
            // charset=utf-8" matches a listed "text/html"; list entries must be lowercase to
            // match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = 0;
            try {
                // A missing header makes parseLong throw NumberFormatException, so total stays 0,
                // meaning unknown length.
                total = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (NumberFormatException ignored) {
            }
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[16384];
                long done = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before each chunk is written, so a cancel stops the download within
                    // one read.
                    if (isCancelled(fromUri, timestamp)) {
                        throw new IOException("Cancelled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // one PROGRESS per 64 KB
                    if (done - reported >= 65536) {
                        reported = done;
                        reply(BROADCAST + "PROGRESS", new Intent(request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
                // Only enforced when the length is known; a body that ends short of Content-Length
                // must not be renamed into place.
                if (total > 0 && done != total) {
                    throw new IOException("Incomplete download");
                }
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
        } finally {
            connection.disconnect();
            // After a successful rename the temporary file no longer exists; after a failure this
            // removes the partial data.
            temp.delete();
        }
    }
}
