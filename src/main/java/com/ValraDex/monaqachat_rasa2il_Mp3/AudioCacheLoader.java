/*
 * Loads a saved cache file into memory on the service's worker thread and reports the outcome by
 * local broadcast. onHandleIntent takes the file name from the intent, parses the file with read,
 * and passes the resulting map to AudioCacheService.putCache under that same name. Nothing here
 * acts on MERGE_AND_DELETE; it is only echoed, so the receiver of the broadcast decides what to
 * do.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ValraDex.monaqachat_rasa2il_Mp3.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache file (extra FILENAME, in the app's private files) on the service thread, puts the
 * map it holds under that name with AudioCacheService.putCache and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.ValraDex.monaqachat_rasa2il_Mp3.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCache(filename, read(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "FILENAME", filename);
        done.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    // reads what AudioCacheSaver.write wrote: a line per URL, "url<TAB>state<TAB>progress<TAB>keep<TAB>path"
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                // The limit of 5 keeps a trailing empty path field, so a record written with no
                // file, "u<TAB>S<TAB>0<TAB>false<TAB>", still splits into 5 fields with fields[4]
                // empty. A tab inside the path also stays in fields[4].
                String[] fields = line.split("\t", 5);
                if (fields.length < 5) throw new IOException("bad line in " + file);
                CacheItem item = new CacheItem();
                item.state = CacheState.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
                item.keep = Boolean.parseBoolean(fields[3]);
                item.fileName = fields[4];
                map.items.put(fields[0], item);
            }
        } finally {
            reader.close();
        }
        return map;
    }
}
