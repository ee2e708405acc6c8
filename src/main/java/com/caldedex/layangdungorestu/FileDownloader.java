/*
 * Fetches one URL over HTTP into a local file on the IntentService worker thread, handling queued
 * requests one after another. Cancellation is shared between threads through the cancelled set.
 * onStartCommand adds a key as soon as a cancel request arrives, and the download loop checks that
 * set before each read. Every outcome is a local broadcast that carries the request's own extras,
 * so receivers can tell which download it concerns.
 */
package com.caldedex.layangdungorestu;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with the extras of the request.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.caldedex.layangdungorestu.FileDownloader.action.CANCEL";
    /**
     * Prefix of the result actions; the outcome name, such as DOWNLOADED, is appended.
     */
    private static final String BROADCAST = "com.caldedex.layangdungorestu.FileDownloader.broadcast.";

    /**
     * Keys whose cancel has arrived; onStartCommand runs on the main thread while a download runs
     * on the worker thread.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded here, before the intent is queued, so a download already running sees it
            // without waiting for the cancel's own turn in the queue.
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(Intent result, Intent request) {
        // Copies all extras of the request into the result, so each broadcast carries whatever
        // FROM_URI, TO_PATH and other extras the request had.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Queued behind the download it cancels; a cancel that came too late is forgotten here.
            cancelled.remove(from);
            return;
        }
        final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A cancel that arrived while this request was still queued skips the connection entirely
        // and goes straight to the CANCELLED branch.
        boolean cancel = cancelled.remove(from);
        HttpURLConnection connection = null;
        try {
            if (!cancel) {
                broadcast(new Intent(BROADCAST + "DOWNLOADING"), intent);
                connection = (HttpURLConnection) new URL(from).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("com.caldedex.layangdungorestu.extra.ACCEPT_HEADER"));
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                final String type = connection.getContentType();
                final ArrayList<String> refused = intent.getStringArrayListExtra("com.caldedex.layangdungorestu.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared: a header of audio/mpeg; charset=x becomes
                // audio/mpeg before the lookup.
                if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable MIME type: " + type);
                }
                // getContentLength gives -1 when the length is unknown, and that value is reported
                // as TOTAL_BYTES unchanged.
                final long total = connection.getContentLength();
                long bytes = 0;
                long lastProgress = 0;
                final byte[] buffer = new byte[8192];
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(file);
                try {
                    // The cancel check comes first, so a cancel stops the loop before the next
                    // read. At end of stream read returns -1, and cancel stays false from the last
                    // check.
                    for (int n; !(cancel = cancelled.remove(from)) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // At most two progress reports a second.
                        if (System.currentTimeMillis() - lastProgress >= 500) {
                            lastProgress = System.currentTimeMillis();
                            broadcast(new Intent(BROADCAST + "PROGRESS")
                                    .putExtra("com.caldedex.layangdungorestu.extra.PROGRESS_BYTES", bytes)
                                    .putExtra("com.caldedex.layangdungorestu.extra.TOTAL_BYTES", total), intent);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
            if (cancel) {
                file.delete();
                broadcast(new Intent(BROADCAST + "CANCELLED"), intent);
            } else {
                broadcast(new Intent(BROADCAST + "DOWNLOADED"), intent);
            }
        } catch (IOException e) {
            // Removes whatever is at TO_PATH, partial or not, since the failure may come from
            // connecting, the status check, the type check or the copy.
            file.delete();
            broadcast(new Intent(BROADCAST + "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()), intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
