/*
 * Downloads one URL at a time on the IntentService worker thread. The body is written to the
 * destination path plus the partial suffix, and that file is renamed into place only when the
 * whole body arrived and no cancel came. onStartCommand runs on the main thread for every intent,
 * so a cancel lands in cancelledUris at once and the read loop in download sees it. The same
 * cancel intent is also queued, and it clears the URI when the worker reaches it. Every outcome is
 * a local broadcast built by response, which carries the request's extras back.
 */
package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP on a worker thread, first to its partial path and then to its
 * destination, and reports through local broadcasts that carry the request's extras.
 * <p/>
 * Extras of a download: FROM_URI, TO_PATH, ACCEPT_HEADER, OVERWRITE, UNACCEPTABLE_MIME_TYPES and
 * those handed back (AUDIO_CACHE_FILENAME, TIMESTAMP, AUTOPLAY, AUTOPLAY_INTENT). ACTION_CANCEL
 * with FROM_URI stops that download, running or queued.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.action.CANCEL";

    /**
     * Each action below is sent through response, so receivers get the request's extras; PROGRESS
     * adds byte counts and ERROR adds the message.
     */
    static final String BROADCAST_DOWNLOADING = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.FileDownloader.broadcast.ERROR";

    // The least time between two progress broadcasts.
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    // URIs whose downloads are to stop; written on the main thread, read on the worker thread.
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        // The name given to super becomes the worker thread's name.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel acts here, on the main thread, to reach the download in progress: it stops
        // before its next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        // The cancel intent is still passed on, so it is queued behind every download already
        // queued, and onHandleIntent later clears its URI.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // The URI is read before the action test so that a cancel can remove it; no broadcast is
        // sent for the cancel itself.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before the cancel has been handled by now.
            cancelledUris.remove(fromUri);
            return;
        }
        if (fromUri == null) {
            return;
        }
        // A download queued before its cancel reaches this point after the cancel was added, so it
        // ends as CANCELLED without touching the network. One queued after the cancel intent finds
        // the URI removed and runs.
        if (cancelledUris.contains(fromUri)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        final File toFile = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing destination counts as done unless OVERWRITE is true, so a second request for
        // a downloaded song broadcasts DOWNLOADED at once.
        if (toFile.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }
        // The body goes to the partial file, so a failed or cancelled download never leaves a
        // truncated file at the destination path.
        final File partialFile = new File(toFile.getPath() + AudioCacheMap.PARTIAL_SUFFIX);
        broadcast(BROADCAST_DOWNLOADING, intent);
        try {
            download(intent, fromUri, partialFile);
            // download also returns normally when its loop stopped on a cancel, so the set is
            // checked again before the rename, and a cancelled partial file is deleted.
            if (cancelledUris.contains(fromUri)) {
                partialFile.delete();
                broadcast(BROADCAST_CANCELLED, intent);
            } else if (partialFile.renameTo(toFile)) {
                broadcast(BROADCAST_DOWNLOADED, intent);
            } else {
                // A failed rename is reported like a network error through the catch below, which
                // also deletes the partial file.
                throw new IOException("Unable to move " + partialFile + " to " + toFile);
            }
        } catch (IOException e) {
            partialFile.delete();
            // An exception that comes after a cancel was requested is reported as CANCELLED, not
            // ERROR.
            if (cancelledUris.contains(fromUri)) {
                broadcast(BROADCAST_CANCELLED, intent);
            } else {
                final Intent error = response(BROADCAST_ERROR, intent);
                // Some exceptions have a null message, and toString, which names the exception
                // class, is used for those.
                error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(error);
            }
        }
    }

    private void download(final Intent intent, final String fromUri, final File partialFile) throws IOException {
        // openConnection does not connect yet; getResponseCode sends the request, so the Accept
        // header must be set before it.
        final HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            final String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            // Any status but 200 fails, e.g. a 404 reply raises an IOException whose message
            // starts with "HTTP 404".
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = http.getContentType();
            final List<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The media type is compared without its parameters: "text/html; charset=utf-8" splits
            // to "text/html", which then matches a refused "text/html".
            if (contentType != null && refused != null && refused.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable MIME type " + contentType + ": " + fromUri);
            }
            // getContentLengthLong gives -1 when the server sends no length; then progress ==
            // total never holds and only the time interval triggers progress broadcasts.
            final long total = http.getContentLengthLong();
            long progress = 0;
            long lastBroadcast = 0;
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(partialFile)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The cancel set is checked before every read, so a cancel stops the loop within
                // one 8192-byte buffer; the loop also ends at end of stream, where read returns
                // -1.
                while (!cancelledUris.contains(fromUri) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    final long now = System.currentTimeMillis();
                    // lastBroadcast starts at 0, so the first chunk always broadcasts; after that
                    // at most one goes every 500 ms, plus one when the last byte of a known length
                    // arrives. A 20000-byte body read as 8192, 8192 and 3616 bytes within 500 ms
                    // broadcasts at 8192 and at 20000.
                    if (now - lastBroadcast >= PROGRESS_INTERVAL_MILLISECS || progress == total) {
                        lastBroadcast = now;
                        final Intent progressIntent = response(BROADCAST_PROGRESS, intent);
                        progressIntent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress);
                        progressIntent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            }
        } finally {
            // disconnect also runs when the status or type check throws, so the connection is
            // released on every path.
            http.disconnect();
        }
    }

    // A broadcast that hands back the request's extras (also the cache workers' replies).
    static Intent response(final String action, final Intent request) {
        final Intent response = new Intent(action);
        // Every response carries the DEFAULT category, so a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to match it.
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras, such as FROM_URI and the autoplay ones, are copied into the
        // response.
        response.putExtras(request);
        return response;
    }

    private void broadcast(final String action, final Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(response(action, request));
    }
}
