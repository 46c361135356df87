/*
 * Runs as an IntentService: onStartCommand sees every intent on the main thread and records
 * cancels at once, while onHandleIntent takes download intents one by one on the worker thread.
 * The synchronized cancelled set is the only state the two threads share. A mark is consumed when
 * the matching download checks it, either before connecting or before each chunk is written. A
 * cancel mid-stream or an error deletes the partial file.
 */
package com.valvoria.laguviavallenoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time, and reports each step as a local
 * broadcast carrying the AUDIO_CACHE_FILENAME, FROM_URI and TO_PATH it was given. CANCEL is acted
 * on in onStartCommand, so it reaches the download in progress or one still queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.valvoria.laguviavallenoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.valvoria.laguviavallenoffline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.valvoria.laguviavallenoffline.extra.";

    /**
     * Downloads to stop, by cache file name and URI.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Joins the two extras with a newline, so a cancel must carry the same AUDIO_CACHE_FILENAME
     * and FROM_URI as its download; file name x and URI u give x, newline, u, and a missing extra
     * joins as the text null.
     */
    private static String downloadId(Intent intent) {
        return intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME") + "\n" + intent.getStringExtra(EXTRA + "FROM_URI");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super queues the intent, so the mark is set even while the worker is
        // busy with another download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(downloadId(intent));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Names the action by suffix, so PROGRESS gives BROADCAST + "PROGRESS", and copies the three
     * identifying extras so receivers can match the broadcast to their request; callers chain
     * outcome extras onto the result.
     */
    private Intent broadcast(String name, Intent download) {
        return new Intent(BROADCAST + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", download.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"))
                .putExtra(EXTRA + "FROM_URI", download.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", download.getStringExtra(EXTRA + "TO_PATH"));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand
            return;
        }
        String id = downloadId(intent);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A cancel that came while this download waited in the queue ends it before any connection
        // or file is opened; remove also clears the mark, so a later request with the same id
        // runs.
        if (cancelled.remove(id)) {
            send(broadcast("CANCELLED", intent));
            return;
        }
        send(broadcast("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            // Request properties must be set before getResponseCode, which sends the request.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status but 200 is an error, 206 included; a 404 gives the message "404 Not
            // Found" when the server sends that reason.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Drops parameters and case before comparing, so "text/html; charset=utf-8" becomes
            // "text/html" and list entries must be bare lowercase types; a missing header or
            // missing list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // FileOutputStream creates or truncates the file at TO_PATH; if its directory is
            // absent, the IOException branch reports ERROR.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read and before writing that chunk, so a cancel takes
                    // effect once the next chunk arrives.
                    if (cancelled.remove(id)) {
                        out.close();
                        file.delete();
                        send(broadcast("CANCELLED", intent));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Sends one PROGRESS per chunk with the running total, so chunks of 8192 and
                    // 100 bytes send 8192 and then 8292.
                    send(broadcast("PROGRESS", intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // AUTOPLAY defaults to false; the Parcelable cast selects the putExtra overload for
            // the generic getParcelableExtra result, and a missing AUTOPLAY_INTENT is passed on as
            // null.
            send(broadcast("DOWNLOADED", intent)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        } catch (IOException e) {
            // Removes whatever was written before the failure; when nothing was created, delete
            // just returns false.
            file.delete();
            send(broadcast("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
