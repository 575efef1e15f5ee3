/*
 * onStartCommand runs on the main thread and records each URL in the shared sets before its intent
 * is queued. onHandleIntent then downloads on the worker thread and checks those sets between
 * blocks. The finally block clears the URL from both sets, so the sets only describe requests
 * still pending.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL per intent to the path it names, one at a time on the service thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR on the LocalBroadcastManager. Every
 * broadcast carries all the extras of its request. A CANCEL intent is handled in onStartCommand,
 * so it reaches a download that is already running.
 */
public class FileDownloader extends IntentService {
    /**
     * A broadcast's action is BROADCAST plus the result word, such as BROADCAST + "DOWNLOADED".
     * Every extra key is EXTRA plus a name: FROM_URI, TO_PATH, ACCEPT_HEADER,
     * UNACCEPTABLE_MIME_TYPES, OVERWRITE, PROGRESS_BYTES, TOTAL_BYTES or ERROR_MESSAGE.
     */
    private static final String ACTION_CANCEL = "com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ValraDex.monaqachat_rasa2il_Mp3.extra.";

    // URLs queued or downloading, and those of them asked to stop; guarded by active
    private final Set<String> active = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent that is null or has no URL skips the bookkeeping and is handed to
        // IntentService unchanged.
        String url = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (url != null) {
            synchronized (active) {
                if (!ACTION_CANCEL.equals(intent.getAction()))
                    active.add(url);
                else if (active.contains(url))
                    cancelled.add(url); // the download stops at its next block
                else
                    send(result("CANCELLED", intent)); // nothing of it runs here: it is over already
            }
        }
        // the CANCEL intent is still queued; onHandleIntent does nothing with it
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url) {
        synchronized (active) {
            return cancelled.contains(url);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (url == null) return;
        File file = null;
        HttpURLConnection connection = null;
        try {
            // A cancel that arrived while the request was still queued stops it here, before any
            // connection is made.
            if (isCancelled(url)) throw new IOException("cancelled");
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. Any status other than 200, such as 206 or 304,
            // becomes an error that carries the code and the message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(getString(R.string.download_error_http, code, connection.getResponseMessage()));
            String type = connection.getContentType() != null ? connection.getContentType() : "";
            // "audio/mpeg; charset=x" becomes "audio/mpeg". A missing Content-Type becomes "",
            // which the refused list may also name.
            type = type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type))
                throw new IOException(getString(R.string.download_error_type, type));
            // without OVERWRITE an existing file is kept and the download gets a name of its own
            String path = intent.getStringExtra(EXTRA + "TO_PATH");
            file = new File(path);
            // Numbering always starts from the requested path. If "/d/a.mp3" exists, the next
            // tries are "/d/a-1.mp3" and then "/d/a-2.mp3"; a path with no extension gets "-1"
            // added at its end.
            for (int i = 1; file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false); i++)
                file = new File(path.replaceFirst("(\\.[^./]*)?$", "-" + i + "$1"));
            // The TO_PATH extra put here replaces the requested path copied from the request, so
            // listeners learn the name actually used.
            send(result("DOWNLOADING", intent).putExtra(EXTRA + "TO_PATH", file.getPath()));
            // getContentLength gives -1 when the size is unknown, and TOTAL_BYTES is then sent as
            // 0.
            long total = connection.getContentLength();
            long done = 0;
            long step = -1; // last percent (or 256 KB block when the size is unknown) reported
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                // The loop stops when the stream ends (read returns -1) or when a cancel is seen
                // between 16 KB blocks.
                for (int n; !isCancelled(url) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With a known size of 1,000,000 bytes, 16,384 bytes done gives 1 percent.
                    // With an unknown size, 16,384 >> 18 gives 0. Because step starts at -1, the
                    // first block is always reported.
                    long now = total > 0 ? done * 100 / total : done >> 18;
                    if (now != step) {
                        step = now;
                        send(result("PROGRESS", intent).putExtra(EXTRA + "TO_PATH", file.getPath())
                                .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel seen after the loop goes through the catch block, so the partial file is
            // deleted there.
            if (isCancelled(url)) throw new IOException("cancelled");
            send(result("DOWNLOADED", intent).putExtra(EXTRA + "TO_PATH", file.getPath()));
        } catch (IOException | RuntimeException e) {
            // nothing of a failed or cancelled download is kept
            if (file != null) file.delete();
            // The cancelled set, not the exception, decides between CANCELLED and ERROR.
            if (isCancelled(url))
                send(result("CANCELLED", intent));
            else
                send(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
            // Clearing both entries means a later request for the same URL starts fresh and no old
            // cancel applies to it.
            synchronized (active) {
                active.remove(url);
                cancelled.remove(url);
            }
        }
    }

    // a broadcast of this service that repeats the extras of the request
    private static Intent result(String what, Intent request) {
        // Copies every request extra, including FROM_URI, so a listener can tell which download a
        // broadcast is about.
        Intent intent = new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        return intent;
    }

    private void send(Intent intent) {
        // The LocalBroadcastManager keeps these broadcasts inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
