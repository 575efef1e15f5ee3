package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist load, save, expand and cancel requests
 * in a background service on a separate handler thread.
 * <p/>
 * Pending and running operations can be cancelled by sending an intent with the
 * cancel action. The status of each operation is persisted in the SharedPreferences
 * and can be checked through the {@link #readStatus(ContextWrapper)} utility method.
 */
public class Audio68782_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68782.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68782.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_PREFIX =
            "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PREFIX =
            "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68782.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * This is static, so it outlives each service instance for as long as the process runs.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, expander, flag and status are written on the worker thread and read on the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Audio68782_PlaylistManager() {
        super("Audio68782_PlaylistManager");
    }

    /**
     * Creates an intent to load the playlist from the specified file name.
     * The maximum age is set to {@code 0}, which disables the freshness test.
     *
     * @param context the service context (an activity for example)
     * @param fileName the name of the playlist file to be loaded
     * @return the new intent created from this factory method
     */
    @SuppressWarnings("unused")
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio68782_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // This must stay a long. getLongExtra does not read an int extra and would fall back to
        // the one-day default, but 0 is meant to disable the freshness test.
        final long maxAge = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Loads the specified playlist in the current execution thread. The
     * returned playlist may be {@code null} if an error occurs during
     * load or if the loaded playlist is detected to be stale.
     * <p/>
     * @param fileName the name of the playlist file to be loaded
     * @param maxAge   the maximum time interval with respect to the current time
     *                 for the playlist to be considered fresh or {@code 0}
     *                 to disable the freshness test.
     * @return the current (possibly {@code null}) playlist
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try { // to load the playlist.
                // The time is taken before loading, so the time spent reading the file is not
                // added to the playlist's age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load sets no status here. The caller's LOADING status
                // stays and the method returns null.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    final long lastModified = loader.timestamp;
                    final long age = currentTime - lastModified;
                    // The freshness test only applies when maxAge is positive. A negative age,
                    // meaning a timestamp in the future, also counts as stale. With the one-day
                    // default of 86,400,000 ms, a file modified 25 hours ago has an age of
                    // 90,000,000 ms and is reported STALE with a null playlist.
                    if((maxAge > 0) && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(final FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch(final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the last known status from the SharedPreferences.
     *
     * @param context the service context, e.g. an activity
     * @return the last known status or {@link PlaylistManagerStatus#UNKNOWN}
     * if no value was ever stored.
     */
    static PlaylistManagerStatus readStatus(final ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        // The file name and the "STATUS" key must match those used in setStatus.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String storedName = prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException when the stored text does not match an enum
            // constant name, for example after a constant is renamed.
            status = PlaylistManagerStatus.valueOf(storedName);
        }
        return status;
    }

    /**
     * Return the the action prefix: "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68782.PlaylistManager."
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist to be assigned as the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio68782_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified file. The current status value
     * is stored in the Shared Preferences and a broadcast is sent when the
     * save operation completes. Some elementary validity checks ar performed
     * on the specified playlist and file name. The status is set to
     * {@link PlaylistManagerStatus#ERROR_SAVING} if a either of the validity
     * checks fail or an I/O exception occurs.
     *
     * @param playlist the playlist to be saved or {@code null}
     * @param fileName the name of the file to be saved
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // This starts as true so that a null playlist or a null or empty name falls through to the
        // error branch.
        boolean savingFailed = true;
        if((playlist != null)
                && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Saving goes through the shared loader field, so cancel and onDestroy can see an
            // active save.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try { // to save the playlist.
                    loader.save(this, fileName);
                    savingFailed = false;
                    setStatus(PlaylistManagerStatus.SAVED);
                    /*
                     * Broadcast a message to the sender that the playlist was saved
                     */
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    // Broadcast intents carry CATEGORY_DEFAULT, so a receiver's IntentFilter must
                    // list that category to match.
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                } catch(final IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if(savingFailed) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            // Save errors never carry a playlist ID.
            broadcastError(fileName, null);
        }
    }

    /**
     * Stores the specified status in the SharedPreferences.
     *
     * @param status the status to be stored
     */
    private void setStatus(final PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message using the local broadcast manager.
     *
     * @param fileName the name of the playlist file or {@code null}
     * @param playlistId represents the unique playlist identifier or {@code null}.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent, so callers must set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Retrieves the current playlist or null if none was assigned.
     *
     * @return the current playlist or {@code null}
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the PlaylistManager is expanding the current playlist.
     *
     * @param context the service context, e.g. an activity
     * @return true if the PlaylistManager is expanding the current playlist
     *
     * @see #readStatus(android.content.ContextWrapper)
     */
    @SuppressWarnings("unused")
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Returns true if the PlaylistManager is loading or expanding a playlist.
     *
     * @param context the service context, e.g. an activity
     * @return true if the PlaylistManager is loading or expanding a playlist
     *
     * @see #readStatus(android.content.ContextWrapper)
     */
    @SuppressWarnings("unused")
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistManagerStatus status = readStatus(context);
        if((status == PlaylistManagerStatus.LOADING)
                || (status == PlaylistManagerStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the PlaylistManager is saving or expanding a playlist.
     *
     * @param context the service context, e.g. an activity
     * @return true if the PlaylistManager is saving or expanding a playlist
     *
     * @see #readStatus(android.content.ContextWrapper)
     */
    @SuppressWarnings("unused")
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistManagerStatus status = readStatus(context);
        if((status == PlaylistManagerStatus.SAVING)
                || (status == PlaylistManagerStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    @Override
    @SuppressWarnings("unused")
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is shared by load and save. A destroy cancels it only when no save is
        // in progress, so a half-written file is not left behind by a cancel.
        if((status != PlaylistManagerStatus.SAVING)
                && (loader != null) && (loader.isStarted() || loader.isRunning())) {
            // The state is set directly, the same way as in onStartCommand.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if((expander != null)
                && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                /*
                 * Load the playlist specified in the extra fileName field.
                 * The maximum age parameter controls whether a stale
                 * playlist is ignored or not. The default is to load the
                 * playlist as long as it is younger than 1 day.
                 */
                Playlist playlist = null;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. 24 * 3600 * 1000 =
                // 86,400,000, which still fits in an int.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // defaults: 1 day
                if((fileName != null) && (!"".equals(fileName))) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked only after the load has finished. A playlist that
                    // did load is then discarded, and currentPlaylist is not replaced. However,
                    // AudioService.onPlaylistLoaded has already been called inside loadPlaylist.
                    if(!cancelRequested
                            && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if(playlist != null) {
                            /*
                             * Broadcast a message to the sender that the playlist was loaded
                             */
                            if(playlist != null) {
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is static, so it is shared with every later
                                // instance of this service in the same process.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, fileName);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            /*
                             * Broadcast a message to the sender that the playlist was not loaded
                             */
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is whatever loadPlaylist left behind: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING after a cancelled or
                            // failed load.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A missing or empty file name is reported as a load error without any attempt
                    // to load.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                /*
                 * Expand the current playlist with the tracks taken from the
                 * string array resources given in the intent extras.
                 */
                final Playlist oldPlaylist = currentPlaylist;
                if(oldPlaylist != null) {
                    Playlist newPlaylist = null;
                    String playlistId = oldPlaylist.id;
                    // All four resource IDs are required. The default 0 is never a valid resource
                    // ID, so getStringArray below throws Resources.NotFoundException for a missing
                    // extra.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty name disables saving. A missing name passes this check, and
                    // the save then fails with ERROR_SAVING.
                    if(!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    // Cancellation is checked once before building and again after it. A cancel
                    // that arrives during the build wins over the result.
                    if(cancelRequested) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if(oldPlaylist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    oldPlaylist.id,
                                    oldPlaylist.title);
                            if(expander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the old ID, title and metadata. Only
                                // the tracks come from the resources.
                                expander.link = oldPlaylist.link;
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                newPlaylist = null;
                            }
                        }
                    }
                    if((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(newPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // Called before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if(newPlaylist != null) {
                            /*
                             * Broadcast a message to the sender that the playlist was expanded
                             */
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replace the playlist before broadcasting, so receivers calling
                            // getCurrentPlaylist see the expanded one.
                            currentPlaylist = newPlaylist;
                            playlistId = newPlaylist.id;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                            broadcastManager.sendBroadcast(i);
                        }
                        if(saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast. Its SAVING, SAVED or
                            // ERROR_SAVING status overwrites EXPANDED.
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else if(!cancelRequested) {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the checks, so an invalid request briefly reads as
                // SAVING and then ends as ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                // Only the current playlist can be saved. When none is set, the save ends with
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * The cancel action is handled in onStartCommand so
                 * that it can be processed in parallel to the pending request.
                 * {@link Audio68782_PlaylistManager#onStartCommand(android.content.Intent, int, int)}
                 */
            }
        }
    }

    /**
     * Handles the cancel action immediately and passes the intent, start
     * flags and ID on to the implementation in the super class.
     *
     * @param intent the intent the service was started with
     * @param flags  the start flags
     * @param startId the start ID
     * @return the value returned by the super class
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so a cancel reaches
                // the load or expansion already running on the worker thread. That is why the flag
                // and the loader and expander fields are volatile. The flag is never reset, so
                // every later request handled by this instance reports itself as cancelled.
                cancelRequested = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start ID stops the service even with requests still queued.
                // onDestroy then cancels whatever loader or expander is still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. It later reaches onHandleIntent, where
        // the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
