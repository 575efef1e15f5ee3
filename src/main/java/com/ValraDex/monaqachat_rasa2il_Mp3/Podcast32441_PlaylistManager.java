/*
 * Background worker that loads, expands and saves playlists in response to intents, reporting each
 * outcome through local broadcasts. IntentService runs onHandleIntent for one intent at a time on
 * its worker thread. LOAD reads a file into the static current playlist, EXPAND rebuilds that
 * playlist with tracks from string-array resources, and SAVE writes it back out. Every step
 * records a PlaylistManagerStatus both in the instance and in shared preferences, so other
 * components can poll it through the static is...() helpers. CANCEL is acted on in onStartCommand
 * on the main thread, where it flags the volatile loader and expander so the worker's in-flight
 * job stops.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast32441_PlaylistManager extends IntentService {

    /**
     * Namespace for the action and broadcast names; getActionPrefix hands the same string to
     * callers.
     */
    private static final String ACTION_PREFIX = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Preference file and key under which setStatus persists the status name and readStatus reads
     * it back.
     */
    private static final String PREFS_NAME = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Last status set by this instance; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Playlist shared by all callers through getCurrentPlaylist and setCurrentPlaylist. LOAD and
     * EXPAND replace it, and EXPAND and SAVE read it, so an EXPAND or SAVE before any successful
     * LOAD finds null and reports ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * Cancellation flag and the active jobs are volatile because onStartCommand and onDestroy
     * touch them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Podcast32441_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Podcast32441_PlaylistManager");
    }

    /**
     * A LOAD intent without the max-age extra gets a one-day limit in onHandleIntent; this one
     * loads the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast32441_PlaylistManager.ACTION_LOAD, null, context, Podcast32441_PlaylistManager.class);
        intent.putExtra(Podcast32441_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast32441_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L /* don't check expiration */);
        return intent;
    }


    /**
     * Reads the file with a new PlaylistLoader, kept in this.loader so a cancel can reach it, and
     * returns the playlist or null. On null the reason is left in status: STALE, NOT_FOUND or
     * ERROR_LOADING; a loader that reports cancelled or failed without throwing leaves status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist resultPlaylist = null;
        PlaylistManagerStatus newStatus = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // Captured before the load starts, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now
                    // give age 90,000,000, so the status becomes STALE and nothing is returned. A
                    // timestamp later than now (negative age) is also STALE, and a max age of 0 or
                    // less skips the check.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                        newStatus = PlaylistManagerStatus.STALE;
                    else {
                        resultPlaylist = this.loader.getPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent publishes
                        // it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(resultPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistManagerStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistManagerStatus.ERROR_LOADING;
            }

            // Applied after the try, so each failure path above writes its status once.
            if (newStatus != null)
                setStatus(newStatus);
        }

        return (resultPlaylist);
    }

    /**
     * Returns the persisted status, so it reflects the last setStatus of any instance, or UNKNOWN
     * when nothing is stored. valueOf throws IllegalArgumentException if the stored text is not a
     * constant name, which setStatus never writes.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            result = PlaylistManagerStatus.valueOf(prefs.getString(
                    PREFS_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        return (result);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename through a PlaylistLoader and broadcasts PLAYLIST_SAVED with
     * the filename on success. A null playlist, a null or empty filename, or an IOException all
     * end in ERROR_SAVING and an error broadcast carrying the filename, if there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistManagerStatus.SAVING);

            // Kept in this.loader while saving; onDestroy leaves it alone while status is SAVING,
            // but a CANCEL in onStartCommand still marks it cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null)
                return;

            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistManagerStatus.SAVED);

                Intent bcast = new Intent();
                bcast.setAction(Podcast32441_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra(Podcast32441_PlaylistManager.EXTRA_FILENAME,
                        filename);
                this.broadcastManager.sendBroadcast(bcast);

                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Sets the in-memory status and commits its name synchronously, so readStatus from another
     * component sees it as soon as this returns.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;

        final SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name, so callers set the failure status
     * first. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(Podcast32441_PlaylistManager.BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(Podcast32441_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null)
            bcast.putExtra(Podcast32441_PlaylistManager.EXTRA_FILENAME,
                    filename);

        if (playlistId != null)
            bcast.putExtra(Podcast32441_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);

        this.broadcastManager.sendBroadcast(bcast);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * These helpers read the persisted status, so any ContextWrapper can query it without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent reaches onHandleIntent, which
        // sends every broadcast through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish, while a load is
        // stopped by marking its loader CANCELLED. A running expansion is cancelled in either
        // case.
        if (this.status != PlaylistManagerStatus.SAVING) {
            if (this.loader != null && (this.loader.isStarted() || this.loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD moves status to LOADING first and then to a result or failure status. The
            // one-day max age applies only when the intent carries no EXTRA_MAX_AGE_MILLISECS.
            if (ACTION_LOAD.equals(action)) {

                this.setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L /* 1 day */);

                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                    // Cancellation takes precedence over any result: a playlist loaded just before
                    // the cancel is dropped and CANCELLED_LOADING is reported.
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {

                            Intent bcast = new Intent();
                            bcast.setAction(Podcast32441_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published as the current playlist before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            Podcast32441_PlaylistManager.setCurrentPlaylist(playlist);
                            bcast.putExtra(Podcast32441_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            bcast.putExtra(Podcast32441_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            this.broadcastManager.sendBroadcast(bcast);

                        }
                    } else {
                        // With no playlist and no cancel, the broadcast carries the status
                        // loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell an
                        // expired file from a missing one.
                        Intent bcast = new Intent();
                        bcast.setAction(Podcast32441_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(Podcast32441_PlaylistManager.EXTRA_STATUS, this.status.name());
                        bcast.putExtra(Podcast32441_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        this.broadcastManager.sendBroadcast(bcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // EXPAND builds a new playlist from the current playlist's id, title and metadata
                // plus tracks from four string-array resources whose ids come from the intent,
                // each 0 when absent.
                this.setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist expanded = null;
                Playlist original = Podcast32441_PlaylistManager.getCurrentPlaylist();

                if (original != null) {
                    // Captured before building, so error broadcasts name the playlist that was
                    // being expanded.
                    String playlistId = original.id;
                    final Resources res = this.getResources();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this check and then fails in savePlaylist as ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point skips building entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, original.id);
                    } else if (original != null && res != null) {
                        this.expander = new Playlist.PlaylistBuilder(original.id, original.title);

                        if (this.expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descs = res.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = res.getStringArray(trackTypesResId);

                            this.expander.author = original.author;
                            this.expander.link = original.link;
                            this.expander.description = original.description;
                            this.expander.imageUrl = original.imageUrl;

                            // The four arrays go to addTracks in this order, and build produces
                            // the expanded playlist.
                            expanded = this.expander.addTracks(files, titles, descs,
                                    trackTypesArray).build();
                        }
                    }

                    // Checked after building, so a cancel during addTracks or build is reported
                    // instead of the result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // On success AudioService gets the playlist, it becomes current,
                        // PLAYLIST_EXPANDED is broadcast with its id, and only then is it saved if
                        // requested, so SAVED or ERROR_SAVING follows EXPANDED.
                        this.setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(Podcast32441_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast32441_PlaylistManager.setCurrentPlaylist(expanded);
                            bcast.putExtra(Podcast32441_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            this.broadcastManager.sendBroadcast(bcast);
                        }

                        if (save) {
                            this.savePlaylist(expanded, filename);
                        }

                    } else if (!this.cancelled) {
                        // Reached only when not cancelled, so a cancel already reported above does
                        // not also produce ERROR_EXPANDING.
                        this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, for example before any successful
                    // LOAD.
                    this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is set here and again inside savePlaylist, which writes the current
                // playlist to EXTRA_FILENAME.
                this.setStatus(PlaylistManagerStatus.SAVING);

                Playlist playlist = Podcast32441_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // The services handles this when receiving the intent
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued for the worker,
     * so a CANCEL can stop a load or expansion that onHandleIntent is still running. stopSelf
     * leads to onDestroy, and super still receives the CANCEL intent, for which onHandleIntent
     * takes no action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;   // this is tested by the thread in onHandleIntent
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
