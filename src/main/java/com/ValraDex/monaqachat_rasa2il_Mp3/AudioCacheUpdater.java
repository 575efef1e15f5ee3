/*
 * Marks one URL as downloaded in a named cache file, on a worker thread. It prefers the map the
 * service already holds for that name, so the change shows in memory at once. Otherwise it reads
 * the file or starts from an empty map. The result is written back with AudioCacheSaver.write.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ValraDex.monaqachat_rasa2il_Mp3.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED: extras KEY = URL, PATH = file) in the cache file
 * named by extra AUDIO_CACHE_FILENAME, which is not the service's current one: in its map if the
 * service holds it, else in the file itself. Broadcasts SAVED or ERROR with all the extras it was
 * given. It is started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.ValraDex.monaqachat_rasa2il_Mp3.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A missing file starts an empty map, so the first download creates the file with one
            // record. An unreadable file ends as ERROR and is not rewritten.
            if (map == null) map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setKeep(key, true);
            // Path and keep are set before the state. When setState notifies a status listener
            // (here on this worker thread), isCached already holds for the key.
            map.setState(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(map, file);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // All incoming extras are copied, KEY and PATH included, so receivers know which download
        // was recorded.
        done.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
