/*
 * Keeps an in-memory AudioCacheMap from download URLs to cached audio files for one selected cache
 * file, and coordinates helper services around it. FileDownloader fetches files, AudioCacheLoader
 * and AudioCacheSaver read and write cache files, and AudioCacheUpdater records a download in a
 * cache file that is not current. Requests go out as service intents, and results come back as
 * local broadcasts to four inner receivers that are registered in onCreate and unregistered in
 * onDestroy. A static registry maps file names to maps so they outlive the service instance.
 * Status changes are rebroadcast and mark the map changed for saveIfChanged, while activeUrls and
 * pendingCount decide when the service leaves the foreground.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ValraDex.monaqachat_rasa2il_Mp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that manages the AudioCacheMap of each cache file
public class AudioCacheService extends Service implements AudioCacheController {
    private AudioCacheSaverReceiver saverReceiver; // broadcast-receiver to receive message from AudioCacheSaver
    private FileDownloaderReceiver downloaderReceiver; // broadcast-receiver to receive message from FileDownloader
    private AudioCacheLoaderReceiver loaderReceiver; // broadcast-receiver to receive message from AudioCacheLoader
    private AudioCacheUpdaterReceiver updaterReceiver; // broadcast-receiver to receive message from AudioCacheUpdater
    /**
     * Starts empty; setCurrentFile treats an empty value as having no previous map, and
     * FileDownloaderReceiver compares each broadcast's AUDIO_CACHE_FILENAME against it to decide
     * whether the event belongs to the current map.
     */
    private String currentFile = ""; // filename associated with the current AudioCacheMap
    /**
     * Guard for startSaver: a save for the name held here is not started again. onCreate and
     * onDestroy set it to an empty string, and the saver receiver clears it on SAVED, CANCELLED or
     * ERROR for the same name, ignoring replies for other names.
     */
    private String savingFile; // filename associated with the current AudioCacheSaver
    /**
     * Guard for startLoader, set when a load starts and cleared by the loader receiver on a LOADED
     * for the current file, or on a CANCELLED, non-merge FILE_NOT_FOUND or non-merge ERROR for
     * this name. Loads started by preloadFile do not set it.
     */
    private String loadingFile; // filename associated with the current AudioCacheLoader
    /**
     * Cleared by startLoader when that name starts loading; after each saver reply for savingFile,
     * a non-empty value here is loaded and then cleared.
     */
    private String queuedFile = ""; // filename of the next AudioCacheMap to load from file
    private StatusListener listener; // to be notified of changes to the current AudioCacheMap
    /**
     * Static, so registered maps survive the service instance for the life of the process;
     * putCache creates it on first use, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // list of active AudioCacheMap's
    LocalBroadcastManager localBroadcastManager; // reference to LocalBroadcastManager
    /**
     * Set by statusListener on every status change and by the loader receiver to force a save;
     * hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime; // time when AudioCacheMap was last changed
    /**
     * Set only when AudioCacheSaver reports SAVED for savingFile, not when the save starts, so a
     * cancelled or failed save leaves the map counted as changed.
     */
    private long lastSaveTime; // time when AudioCacheMap was last saved
    /**
     * Created on the first add and set back to null by the receivers when the last URL is removed,
     * so a null set means no URL is active.
     */
    private Set<String> activeUrls; // list of URL's that are downloading to this AudioCache
    private int pendingCount; // number of downloads that keep the service in the foreground
    private NotificationManager notificationManager; // object used to create system notifications
    /**
     * Built once by getNotificationBuilder and shared by startDownload and the PROGRESS handler.
     */
    private NotificationCompat.Builder notificationBuilder; // object used to create system notifications

    // constructor
    public AudioCacheService() {
    }

    // listener implementations
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // The map reports each delete through this listener; a failure becomes an ERROR broadcast
        // whose message is formatted with the file.
        @Override
        public void onDelete(String key, String file, boolean success) {
            if (success) {
                broadcastDeleted(key, file);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Created with deleteListener but without statusListener. onCreate attaches statusListener,
     * and replaces this map first if it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener); // current AudioCacheMap object

    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            // Stamping lastChangeTime here is what makes hasChangedSinceSave true, so every status
            // change leads the next saveIfChanged to write the map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, and the key goes under the FILE extra rather
            // than FROM_URI.
            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.STATUS", state.name());
            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // The broadcast goes out first; listener is then called directly when one is set.
            if (listener != null) listener.onStatusChanged(key, state);
        }
    };

    // interface methods
    public CacheItem getCacheItem(String key) {
        // Each accessor below delegates to the current map and falls back to an empty item, NONE,
        // -1, false or an empty path when cache is null, as it is after onDestroy.
        if (cache!= null) return cache.getItem(key);
        return CacheItem.empty();
    }

    public boolean isRegistered(String key) {
        if (cache != null) return cache.contains(key);
        return false;
    }

    @Override
    public CacheState getState(String key) {
        if (cache != null) return cache.getState(key);
        return CacheState.NONE;
    }

    public void setState(String key, CacheState state) {
        // Setters do nothing without a map, so calls made after onDestroy are dropped without
        // notice.
        if (cache != null) cache.setState(key, state);
    }

    @Override
    public int getProgress(String key) {
        if (cache != null) return cache.getProgress(key);
        return -1;
    }

    public void setProgress(String key, int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    public void setProgressState(String key, int progress, CacheState state) {
        if (cache != null) cache.setProgressState(key, progress, state);
    }

    public boolean hasCachedFile(String key) {
        if (cache != null) return cache.isCached(key);
        return false;
    }

    public void setKeep(String key, boolean keep) {
        if (cache != null) cache.setKeep(key, keep);
    }

    public String getFilePath(String key) {
        if (cache != null) return cache.getPath(key);
        return "";
    }

    /**
     * A plain request that is never forced and carries no PendingIntent to fire on completion; see
     * startDownload for the meaning of the result.
     */
    public boolean download(String url, boolean autoPlay) {
        return startDownload(url, false, autoPlay, null);
    }

    /**
     * Returns false for a null or empty key, when external storage is unavailable, or when the key
     * is not cached. Otherwise it returns true before any deletion finishes, because the outcome
     * is reported later as a DELETED or ERROR broadcast.
     */
    public boolean deleteCachedFile(final String key) {
        if (cache == null || key == null || key.length() <= 0) return false;
        if (!StorageUtils.isExternalStorageAvailable()) return false;
        if (!cache.isCached(key)) return false;
        final String path = cache.getPath(key);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // FileDeleteTask runs through execute, so the callback fires later; only on
                // success does it clear keep, put the entry back to READY and broadcast DELETED
                // with the path.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                        if (result) {
                            cache.setKeep(key, false);
                            cache.setState(key, CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
            } else {
                // The file is already gone, so the entry is reset at once and no broadcast is
                // sent.
                cache.setKeep(key, false);
                cache.setState(key, CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING entries and changes no state itself; the entry becomes
     * CANCELLED only when a FileDownloader CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public void cancelDownload(String key) {
        if (cache == null || key == null || key.length() <= 0) return;
        CacheState state = cache.getState(key);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", key);
            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TIMESTAMP", System.currentTimeMillis());
            // currentFile lets the downloader's replies be matched to the map that is current when
            // they arrive.
            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * An empty name or the current name changes nothing. On the first real switch, with
     * currentFile empty, the entries gathered so far are merged into the new map. Otherwise the
     * old map is registered and saved under its name before the switch, with no merge. Example:
     * with current 'a', setCurrentFile('b') registers and saves 'a', then switchCache('b', false)
     * either adopts a map registered under 'b' or creates an empty one and starts loading it.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            // change caches from old to new
            if (cache != null) {
                if (filename.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Registering and saving must happen before switchCache, because queueSave saves
                // this.cache and switchCache replaces it.
                putCache(currentFile, this.cache);
                queueSave(currentFile);
            }
            // Also reached when cache is null, in which case nothing is saved first.
            switchCache(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE; the loader receiver
     * then folds it into the current map and deletes the file. The current file is skipped, and so
     * are names flagged by markFileNotFound in the 'AudioCacheService' preferences.
     */
    public void preloadFile(String filename) {
        if (filename.length() > 0) {
            // do not try to reload non-existent files
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences data = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (data != null) notFound = data.getBoolean("notfound_" + filename, false);
            }
            // load a different cache file so that it is merged into the current cache and then deleted
            if (!notFound && !filename.equals(currentFile)) {
                // Started directly rather than through startLoader, so loadingFile and queuedFile
                // stay untouched, and the merge path of the loader receiver does not clear them
                // either.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME", filename);
                intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /* *************************************************************
     * static and public methods
     */

    static void requestSaveCache(Context context, AudioCacheService service) {
        // Static entry point for callers holding a service reference that may be null. A live
        // service saves at once if the map has changed. Otherwise the service is started with
        // SAVE_CACHE and ONLY_IF_CHANGED but no FILENAME, so onStartCommand falls back to
        // currentFile. A null context does nothing.
        if (context == null) return;
        if (service != null) {
            // service is running - save through it
            service.saveIfChanged();
        } else {
            // start the service with a save request
            Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.SAVE_CACHE", null,
                        context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    // get single instance of AudioCacheMap for filename
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, for an unregistered name, or before putCache has
        // created the registry.
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    // add/remove instance of AudioCacheMap
    public static void putCache(String filename, AudioCacheMap cache) {
        // Empty names are never registered. Passing a null map removes the entry instead, since
        // ConcurrentHashMap accepts no null values.
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (cache != null)
            cacheMaps.put(filename, cache);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns true when the URL is already active, already cached with its file present, or handed
     * to FileDownloader. Returns false for a null or empty URL, when there is no current map, or
     * when external storage is unavailable. force only skips the cached-file check here.
     */
    public boolean startDownload(String url, boolean force, boolean autoPlay, PendingIntent resultIntent) {
        // An early return here leaves pendingCount alone, since the active download already holds
        // its slot.
        if (isActiveUrl(url)) return true; // already downloading
        // create a notification
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        Notification notification = notificationBuilder
                .setContentText("")
                .build();
        // start the notification
        pendingCount++;
        // Every call that gets past the active-URL check adds one to pendingCount and puts the
        // service in the foreground, before the URL or the cache is checked. The DOWNLOADED, ERROR
        // and CANCELLED receivers and the updater receivers each remove one, a call that starts no
        // download removes its own at the end, and the service leaves the foreground when the
        // count reaches zero.
        startForeground(R.id.audio_download_notification, notification);
        boolean result = false;
        if (cache != null && url != null && url.length() > 0) {
            // Example: a URL cached at a path whose file has since been removed fails the exists()
            // check, so it is downloaded again even without force.
            if (force || !cache.isCached(url) || !(new File(cache.getPath(url))).exists()) {
                // queue the URL for download to the cache directory
                if (StorageUtils.isExternalStorageAvailable()) {
                    // QUEUED is set before the downloader starts, so cancelDownload can act on the
                    // entry straight away.
                    cache.setState(url, CacheState.QUEUED);
                    // ensure directory exists
                    (new File(cache.getDirectory())).mkdirs();
                    // use a temporary path for the download
                    cache.setPath(url, cache.getTempPath(url));
                    // start the FileDownloader
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", url);
                    // Read after setPath, so the downloader receives the temporary path; the
                    // DOWNLOADED handler later stores the TO_PATH that the downloader reports.
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TO_PATH", cache.getPath(url));
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", autoPlay);
                    // Stamped with the file that is current now. If the current file changes
                    // before the reply arrives, FileDownloaderReceiver sees a mismatch and records
                    // the result through AudioCacheUpdater.
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (resultIntent != null)
                        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY_INTENT", resultIntent);
                    // The downloader is always told not to overwrite, even when force is set.
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // start the service, and return true
                    startService(intent);
                    // Marked active after startService, so the check at the end keeps this call's
                    // pendingCount slot for a receiver to release.
                    addActiveUrl(url);
                    result = true;
                }
            } else {
                // don't re-download file if already downloaded
                String file = cache.getPath(url);
                // Already cached: the entry is put back to READY and ALREADY_IN_CACHE carries the
                // stored path. The URL is not marked active, so the slot taken above is released
                // at the end.
                cache.setState(url, CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", url);
                intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TO_PATH", file);
                localBroadcastManager.sendBroadcast(intent);
                result = true;
            }
        } // end if
        // Example: one download is active with pendingCount 1; a call for a cached URL raises the
        // count to 2 and drops it back to 1 here, so the foreground notification stays.
        if (!isActiveUrl(url) && --pendingCount <= 0) {
            pendingCount = 0;
            stopForeground(true);
        }
        return result;
    }

    /* *******************************************************
     * private methods
     */
    private void switchCache(String filename, boolean create) {
        // insert cache
        AudioCacheMap newCache = getCache(filename);
        // When no map is registered under filename, a new map becomes current, holding this.cache's
        // entries when create is set, and a load from disk is started. Its LOADED broadcast calls
        // back here with create set. When a map is registered, it is adopted, and this.cache is
        // merged into it only when create is set and it is a different object.
        if (newCache == null) {
            // create new cache
            newCache = new AudioCacheMap(deleteListener);
            // mergeFrom is called on the new map with the outgoing one, so entries collected
            // before the first switch carry over.
            if (create && this.cache != null) newCache.mergeFrom(this.cache);
            this.cache = newCache;
            // Attached here so that status changes of the new map are broadcast and stamp
            // lastChangeTime.
            this.cache.statusListener = statusListener;
            // Registered before the loader starts, so the LOADED handler's call back into
            // switchCache finds this map by name. If the same object is still registered at that
            // point, no merge happens.
            putCache(filename, this.cache);
            startLoader(filename);
        } else {
            // switch curCache to newCache:
            //  - merge curCache into newCache if requested
            //  - update cache reference
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (create && this.cache != null && newCache != this.cache)
                newCache.mergeFrom(this.cache); // don't merge cache into itself
            this.cache = newCache;
        }
        // Set last; FileDownloaderReceiver and onStartCommand read it as the name of the current
        // map.
        currentFile = filename;
    }

    /**
     * Does nothing for a null or empty name, or while a load of the same name is pending.
     * loadingFile is set before startService, so a second request for that name is refused.
     */
    final void startLoader(String filename) {
        // do nothing if this filename is already loading
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME", filename);
            loadingFile =  filename;
            startService(intent);
            // clear the queued file if it is the one now loading
            if (filename.equals(queuedFile)) queuedFile = "";
        }
    }

    /**
     * Saves whichever map is current at call time under filename; setCurrentFile relies on this by
     * calling it before switching.
     */
    private void queueSave(final String filename) {
        startSaver(filename, this.cache);
    }

    /**
     * Uses currentFile; with an empty name, startSaver returns without saving.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Returns without starting anything for an empty name, a null map, or a name already being
     * saved. The map is registered under filename before the saver starts, so it can be found by
     * name through getCache.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        // if already saving, do nothing
        if (filename == null || filename.length() <= 0) return;
        if (cache == null) return;
        if (filename.equals(savingFile)) return; // don't save this file if it is already saving
        final Intent i = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        i.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME", filename);
        savingFile = filename;
        // Started with startForegroundService; from Android O on, the platform expects the started
        // service to call startForeground shortly afterwards.
        ContextCompat.startForegroundService(this, i);
    }

    private boolean hasChangedSinceSave() {
        // Example: a status change stamped 1000 after a save confirmed at 900 gives true; a save
        // confirmed at 1200 then gives false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Static and given a Context so the receivers can call it with AudioCacheService.this. It
     * writes the same 'notfound_' key, in the same preferences file, that preloadFile reads, and
     * apply writes it to disk in the background.
     */
    private static void markFileNotFound(Context context, String filename) {
        // remember in SharedPreferences that this cache file does not exist
        String key;
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences data = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (data != null) {
            SharedPreferences.Editor editor = data.edit();
            if (editor != null) {
                key = "notfound_" + filename;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    final boolean isActiveUrl(String url) {
        // False whenever the set is null, which the receivers make it once it is emptied.
        return this.activeUrls != null && url != null && this.activeUrls.contains(url);
    }

    private void addActiveUrl(String url) {
        // ArraySet ignores duplicates, so a URL added by startDownload and again by the
        // DOWNLOADING handler is held once, and a single remove clears it.
        if (this.activeUrls == null) this.activeUrls = new ArraySet<>();
        this.activeUrls.add(url);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // 'audio_cache' matches the channel created in onCreate on Android O and later. The
            // ongoing, alert-once and no-timestamp settings keep repeated progress updates quiet.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /* *******************************************************
     * Service methods
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the LocalBroadcastManager for sending intents to the activity
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // get the system notification manager and create the notification channel
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; this one has low importance, with lights,
        // vibration, badge and lock-screen display turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String description = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", description, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create a default AudioCacheMap if there is none
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        // Attached after the map is settled, because the field initializer left statusListener
        // unset.
        cache.statusListener = statusListener;

        // register a broadcast receiver for broadcast messages from FileDownloader
        if (downloaderReceiver == null) {
            // create an intent filter to receive the broadcast messages from FileDownloader
            IntentFilter filter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // register a broadcast receiver for broadcast messages from AudioCacheSaver
        if (saverReceiver == null) {
            // create an intent filter to receive the broadcast messages from AudioCacheSaver
            IntentFilter filter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to empty so that startSaver's equals check and the receiver's matching
                // start with no save in progress.
                savingFile = "";
            }
        }

        // register a broadcast receiver for broadcast messages from AudioCacheLoader
        if (loaderReceiver == null) {
            // create an intent filter to receive the broadcast messages from AudioCacheLoader
            IntentFilter filter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // register a receiver for broadcast messages from AudioCacheUpdater
        if (updaterReceiver == null) {
            // create an intent filter to receive the broadcast messages from AudioCacheUpdater
            IntentFilter filter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START needs nothing beyond creating the service, which registers the receivers in
        // onCreate.
        if (action.equals("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.START")) {
            // nothing to do: starting the service is enough
        } else if (action.equals("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // Defaults to false, so a SAVE_CACHE without the extra always saves; requestSaveCache
            // sets it to true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                // With no FILENAME and no currentFile, filename stays null and startSaver returns
                // without saving.
                queueSave(filename);
            }
        } else if (action.equals("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // Goes through startLoader, so a load of a name that is already loading is not
            // repeated.
            startLoader(filename);
        } else if (action.equals("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.SET_ITEM")) {
            // not handled by the service
        } else if (action.equals("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD")) {
            // download a single file from the internet
            String key = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
            // OVERWRITE becomes startDownload's force flag.
            boolean force = intent.getBooleanExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY_INTENT");
            // The true or false result is dropped; the outcome reaches listeners through
            // broadcasts.
            startDownload(key, force, autoPlay, autoPlayIntent);
        } else if (action.equals("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DELETE")) {
            // delete a single file from the cache
            String key = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed unless new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        // Memory pressure and task removal are left to the default Service handling.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // unregister broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered before cache is set to null, so no broadcast handler runs
            // against a missing map.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saved while cache is still set; the saver's reply is no longer heard, because its
        // receiver is already gone.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in the static registry, so its listeners are cleared to stop it
            // calling into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /* *******************************************************
     * public classes
     */

    // Receives the broadcast messages of AudioCacheLoader.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // file was loaded
                String filename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
                // A LOADED for the current file adopts the loaded map through switchCache with
                // create set. A LOADED for any other file without MERGE_AND_DELETE is ignored.
                if (filename != null && filename.length() > 0) {
                    // A MERGE_AND_DELETE load comes from preloadFile. It is merged only when its
                    // name differs from currentFile and a map is registered under that name when
                    // this broadcast arrives.
                    if (intent.getBooleanExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache map with the current one, then delete its file
                        boolean mergeOK = false;
                        // Example: with current 'b', preloadFile('a') leads here. Map 'a' takes in
                        // the entries of map 'b' and becomes current under the name 'b'. File 'a'
                        // is then deleted and flagged, and 'a' leaves the registry.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // if the cache is in memory, merge it with the current cache
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    // mergeFrom is called on the loaded map with the current one.
                                    // The loaded object then becomes current and is registered
                                    // under currentFile, so later saves write it under the current
                                    // name.
                                    if (map != cache && cache != null) map.mergeFrom(cache);
                                    cache = map;
                                    putCache(currentFile, cache);
                                }
                                // delete the file
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flagged so that preloadFile does not load this name again, and
                                // its registry entry is removed so that only currentFile points at
                                // the merged map.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                mergeOK = true;
                            }
                        }
                        if (mergeOK) {
                            lastChangeTime = System.currentTimeMillis(); // force a save, to be sure
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // switch to the loaded AudioCacheMap
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) queuedFile = ""; // clear queued filename from queue
                        lastChangeTime = System.currentTimeMillis(); // force a save, to be sure
                        broadcastLoaded(filename);
                        loadingFile = ""; // clear loadingFile
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // file load was cancelled
                final String filename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
                // Replies for names other than loadingFile, including those for merge loads, are
                // ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = ""; // clear loadingFile
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file did not exist
                final String filename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
                // A missing merge source is only flagged, so preloadFile skips it later. A missing
                // file for a normal load reports a generic error and is not flagged.
                if (intent.getBooleanExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = ""; // clear loadingFile
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // error occurred
                final String filename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
                // Errors from merge loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = ""; // clear loadingFile
                    }
                }
            }
        }
    }

    // Receives the broadcast messages of AudioCacheSaver.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // file was saved
                String filename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
                // Replies are matched against savingFile; a reply for any other name changes
                // nothing.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent iBroadcast = new Intent();
                    iBroadcast.setAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.SAVED");
                    iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    iBroadcast.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(iBroadcast);
                    savingFile = ""; // clear savingFile
                    // The same queued-load step follows SAVED, CANCELLED and ERROR, so a pending
                    // load waits for the save to end but not for it to succeed.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // if a filename has been queued, start loading it now
                        startLoader(queuedFile);
                        queuedFile = ""; // clear queued filename
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // file was not saved: the saver was cancelled
                String filename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // lastSaveTime is not updated here, so the map still counts as changed and the
                    // next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFile = ""; // clear savingFile
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // if a filename has been queued, start loading it now
                        startLoader(queuedFile);
                        queuedFile = ""; // clear queued filename
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // file was not saved. An error occurred.
                String filename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // A failed save reports a generic ERROR without a file name; as with
                    // CANCELLED, the map stays marked as changed.
                    broadcastError();
                    savingFile = ""; // clear savingFile
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // if a filename has been queued, start loading it now
                        startLoader(queuedFile);
                        queuedFile = ""; // clear queued filename
                    }
                }
            }
        }
    }

    // Receives the broadcast messages of FileDownloader.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // check whether the message is for the current AudioCacheMap
            String filename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUDIO_CACHE_FILENAME");
            // fileOK is true when the download was started for the file that is current now.
            // Otherwise each branch's update of the current map still applies when that map
            // contains the URL.
            boolean fileOK = filename != null && filename.equals(AudioCacheService.this.currentFile);
            // The action checks are separate ifs, but an intent carries a single action, so at
            // most one branch runs.
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // file is starting to download
                // mark cache-entry as downloading, and broadcast a message to the activity to update any GUI elements
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileOK || cache.contains(fromUri))) {
                    // set entry state to downloading
                    String toPath = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TO_PATH");
                    cache.setState(fromUri, CacheState.DOWNLOADING);
                    // Marks the URL active even if startDownload did not, so the end events treat
                    // it as holding a slot.
                    addActiveUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // file just finished downloading
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileOK || cache.contains(fromUri)) {
                        // update cache-entry file path and state, and broadcast a message to the activity to update any GUI elements
                        String toPath = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TO_PATH");
                        // Replaces the temporary path set in startDownload with the final path the
                        // downloader reports, before the state change is broadcast.
                        cache.setPath(fromUri, toPath);
                        cache.setKeep(fromUri, true);
                        cache.setState(fromUri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false)) {
                            PendingIntent resultIntent = intent.getParcelableExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY_INTENT");
                            if (resultIntent != null) {
                                // A cancelled PendingIntent is ignored and the request is dropped.
                                try {
                                    resultIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // holdsSlot records whether the download was
                        // started for the current map, or was started through startDownload and is
                        // still active, and so holds a pending slot. It must be read before the
                        // URL is removed from activeUrls below.
                        boolean holdsSlot = false;
                        if (fileOK || isActiveUrl(fromUri)) holdsSlot = true;
                        if (AudioCacheService.this.activeUrls != null) {
                            AudioCacheService.this.activeUrls.remove(fromUri);
                            if (AudioCacheService.this.activeUrls.isEmpty())
                                AudioCacheService.this.activeUrls = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Example: pendingCount is 2 with two downloads running. This one brings
                        // it to 1 and the service stays in the foreground; the other's end brings
                        // it to 0, saves if changed and removes the notification.
                        if (holdsSlot) {
                            AudioCacheService.this.pendingCount--;
                            if (AudioCacheService.this.pendingCount <= 0) {
                                AudioCacheService.this.pendingCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // record the download in its own cache file, if that is not the current one
                    if (!fileOK) {
                        // When the download belongs to another cache file, AudioCacheUpdater
                        // records it there. This runs even if the branch above also updated the
                        // current map because that map held the URL.
                        String toPath = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent iUpdater = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied, including AUTOPLAY and its
                            // PendingIntent; the file, key and path are then set under the
                            // updater's own extra names.
                            if (intent != null) iUpdater.putExtras(intent.getExtras());
                            iUpdater.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUDIO_CACHE_FILENAME", filename);
                            iUpdater.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.KEY", fromUri);
                            iUpdater.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PATH", toPath);
                            // If the URL is still active at this point, the updater's SAVED,
                            // CANCELLED or ERROR reply releases its slot. If the branch above
                            // already removed it, the SAVED reply only rebroadcasts DOWNLOADED.
                            ContextCompat.startForegroundService(AudioCacheService.this, iUpdater);
                        }
                    }
                }
            }
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update notification progress-bar
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileOK || cache.contains(fromUri))) {
                    long numBytes = intent.getLongExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PROGRESS_BYTES", 0);
                    long numTotalBytes = intent.getLongExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String toPath = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TO_PATH");
                    if (toPath != null) {
                        // Example: '/dir/a.mp3' gives 'a.mp3'. A backslash is searched for only
                        // when there is no slash, and a path with neither is shown whole.
                        int i = toPath.lastIndexOf('/');
                        if (i < 0) i = toPath.lastIndexOf('\\');
                        if (i >= 0) {
                            fileName = toPath.substring(i + 1);
                        } else {
                            fileName = toPath;
                        }
                    }
                    // create a notification
                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    // The long byte counts are cast to int for a determinate bar, with the total
                    // as maximum and the received bytes as current value. Posting under the
                    // foreground notification's id updates that notification in place.
                    Notification notification = notificationBuilder
                            .setContentText(fileName)
                            .setProgress((int) numTotalBytes, (int) numBytes, false)
                            .build();
                    // start the notification
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileOK || cache.contains(fromUri))) {
                    // set error-state for this cache entry and notify the activity
                    cache.setState(fromUri, CacheState.ERROR);
                    // A message from the downloader is forwarded together with the URL; without
                    // one, a generic ERROR with an empty FILE is sent.
                    String message = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent iBroadcast = new Intent();
                        iBroadcast.setAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ERROR");
                        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        iBroadcast.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE", message);
                        iBroadcast.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", fromUri);
                        localBroadcastManager.sendBroadcast(iBroadcast);
                    } else
                        broadcastError();
                    // Same slot release as in DOWNLOADED, checked before the URL leaves
                    // activeUrls.
                    if (fileOK || isActiveUrl(fromUri)) {
                        if (AudioCacheService.this.activeUrls != null) {
                            AudioCacheService.this.activeUrls.remove(fromUri);
                            if (AudioCacheService.this.activeUrls.isEmpty())
                                AudioCacheService.this.activeUrls = null;
                        }
                        AudioCacheService.this.pendingCount--;
                        if (AudioCacheService.this.pendingCount <= 0) {
                            AudioCacheService.this.pendingCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // file download was cancelled
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileOK || cache.contains(fromUri))) {
                    // This CANCELLED broadcast carries FROM_URI, unlike broadcastCancelled, which
                    // reports a cache file under FILENAME.
                    cache.setState(fromUri, CacheState.CANCELLED);
                    localBroadcastManager.sendBroadcast(new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.CANCELLED")
                            .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", fromUri));
                    if (fileOK || isActiveUrl(fromUri)) {
                        if (AudioCacheService.this.activeUrls != null) {
                            AudioCacheService.this.activeUrls.remove(fromUri);
                            if (AudioCacheService.this.activeUrls.isEmpty())
                                AudioCacheService.this.activeUrls = null;
                        }
                        AudioCacheService.this.pendingCount--;
                        if (AudioCacheService.this.pendingCount <= 0) {
                            AudioCacheService.this.pendingCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Receives the broadcast messages of AudioCacheUpdater.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // file was saved
                String key = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PATH");
                    // AUTOPLAY and its PendingIntent are read from the updater's reply, and a
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false)) {
                        PendingIntent resultIntent = intent.getParcelableExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY_INTENT");
                        if (resultIntent != null) {
                            try {
                                resultIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. Only a URL that is still active releases
                    // a pendingCount slot, so a slot already released by FileDownloaderReceiver is
                    // not released twice.
                    if (isActiveUrl(key)) {
                        if (AudioCacheService.this.activeUrls != null) {
                            AudioCacheService.this.activeUrls.remove(key);
                            if (AudioCacheService.this.activeUrls.isEmpty())
                                AudioCacheService.this.activeUrls = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.pendingCount--;
                        if (AudioCacheService.this.pendingCount <= 0) {
                            AudioCacheService.this.pendingCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // file was not saved. save was cancelled.
                String key = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.KEY");
                // Cancel and error replies send no broadcast of their own; they only release the
                // slot of an active URL.
                if (key != null && key.length() > 0 && isActiveUrl(key)) {
                    if (AudioCacheService.this.activeUrls != null) {
                        AudioCacheService.this.activeUrls.remove(key);
                        if (AudioCacheService.this.activeUrls.isEmpty())
                            AudioCacheService.this.activeUrls = null;
                    }
                    AudioCacheService.this.pendingCount--;
                    if (AudioCacheService.this.pendingCount <= 0) {
                        AudioCacheService.this.pendingCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // file was not saved. An error occurred.
                String key = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.KEY");
                if (key != null && key.length() > 0 && isActiveUrl(key)) {
                    if (AudioCacheService.this.activeUrls != null) {
                        AudioCacheService.this.activeUrls.remove(key);
                        if (AudioCacheService.this.activeUrls.isEmpty())
                            AudioCacheService.this.activeUrls = null;
                    }
                    AudioCacheService.this.pendingCount--;
                    if (AudioCacheService.this.pendingCount <= 0) {
                        AudioCacheService.this.pendingCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /* *********************************************************
     * broadcast messages
     */

    final void broadcastError() {
        // Generic error: FILE is set to an empty string and no message is attached.
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes under both FILE and FROM_URI, next to the message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILE", key);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that it has started, after the entry has become
     * DOWNLOADING.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by FileDownloaderReceiver and by AudioCacheUpdaterReceiver, the latter for
     * downloads recorded in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load for the current file has been adopted, and after a merge load succeeds,
     * with the loaded file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled cache-file load or save, identified by FILENAME.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file is removed, either by deleteCachedFile's callback or by the map's
     * deleteListener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

}
