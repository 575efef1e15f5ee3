/*
 * Saves an in-memory cache map to disk on a worker thread. onHandleIntent looks the map up with
 * AudioCacheService.getCache by file name and passes it to write, which writes each record as one
 * tab-separated line. write and notification are static so that AudioCacheUpdater reuses them.
 * Because write is synchronized on this class, the two services never write at the same time.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the map AudioCacheService holds under the name in extra FILENAME to that file in the
 * app's private files, then broadcasts SAVED or ERROR with FILENAME. It is started with
 * startForegroundService, so it enters the foreground as soon as it is started.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.ValraDex.monaqachat_rasa2il_Mp3.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the notification
        // appears at once, as a service started with startForegroundService must do. IntentService
        // stops itself once its queue is empty.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so a name the service holds no map for is reported as a failure
        // and the file is left untouched.
        String result = "ERROR";
        try {
            if (map != null) {
                write(map, getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException e) {
            // reported as ERROR
        }
        Intent done = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    // the foreground notification of a cache-file writer, on AudioCacheService's channel
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build();
    }

    // writes map as AudioCacheLoader.read reads it, through a temporary file; one writer at a time
    static synchronized void write(AudioCacheMap map, File file) throws IOException {
        // Writing to the .tmp file and then renaming it leaves the target with either its old
        // content or the complete new content. On failure the temp file may remain while the
        // target is unchanged.
        File temp = new File(file.getPath() + ".tmp");
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8"));
        try {
            // Iterating a ConcurrentHashMap does not throw while the service changes the map, but
            // records changed during the write may or may not be included.
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.progress + "\t" + item.keep
                        + "\t" + (item.fileName != null ? item.fileName : "") + "\n");
            }
        } finally {
            writer.close();
        }
        if (!temp.renameTo(file)) throw new IOException("unable to write " + file);
    }
}
