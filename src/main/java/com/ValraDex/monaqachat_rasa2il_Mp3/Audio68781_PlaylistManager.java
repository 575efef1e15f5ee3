/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every step records a status with setStatus, both
 * in a field and in shared preferences, so static helpers such as readStatus can query it from
 * other components. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE read, so a load (or setCurrentPlaylist) must come before them. ACTION_CANCEL is
 * handled in onStartCommand on the main thread, where it flags the volatile fields that the worker
 * checks.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.AlarmManager;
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio68781_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name to
	 * receivers.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set by an ACTION_CANCEL in onStartCommand on the main thread and read by the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each load or save and for each expand; the main thread may cancel the current
	 * one while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	// the current playlist
	private static Playlist currentPlaylist;

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio68781_PlaylistManager() {
		super("Audio68781_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained here so it exists before any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// If a save operation is in progress, let it finish
		if(status != PlaylistManagerStatus.SAVING) {
			// A load is cancelled by writing its state directly; loadPlaylist then sees
			// isCancelled.
			if(loader != null && (loader.isStarted() || loader.isRunning()))
				{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
		}
		// Unlike the loader, an expansion is cancelled whatever the status is.
		if(expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Creates an intent that loads a playlist
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		// A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
		// onHandleIntent would default to one day.
		Intent load = new Intent(Audio68781_PlaylistManager.ACTION_LOAD, null, context, Audio68781_PlaylistManager.class);
		load.putExtra(Audio68781_PlaylistManager.EXTRA_FILENAME, fileName);
		load.putExtra(Audio68781_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // 0: no age limit
		return load;
	}
	
	/**
	 * Loads a playlist
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		// Returns null when the load is cancelled, fails, is stale, is missing or throws; a
		// non-null list comes only with status FRESH.
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
		try {
			// Taken before loading, so the time spent reading does not add to the age.
			long now = System.currentTimeMillis(); // millisecs since epoch
			loader.load(this, fileName);
			// No status is set on cancel; onHandleIntent sets CANCELLED_LOADING. A quiet failure
			// (hasFailed) leaves the status at LOADING.
			if(loader.isCancelled()) {
				// loading was cancelled
			} else if(!loader.hasFailed()) {
				long age = now - loader.timestamp;
				// Example: with a max of 86,400,000 ms (one day) and a timestamp two days old, the
				// age is 172,800,000 ms, which exceeds the max, so the result is STALE and null. A
				// timestamp in the future gives a negative age, which is also stale unless the max
				// is 0 or less.
				if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					list = loader.getPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(list);
				} else {
					setStatus(PlaylistManagerStatus.STALE);
				}
			}
		} catch(FileNotFoundException fne) {
			// This catch must come before the IOException catch, because FileNotFoundException is
			// its subclass.
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}}
		return list;
	}

	
	/**
	 * On success, sets SAVED and sends BROADCAST_PLAYLIST_SAVED with the file name. A null list or
	 * a null or empty name, as well as an IOException, all end in ERROR_SAVING plus an error
	 * broadcast. While the status is SAVING, onDestroy leaves the loader alone.
	 */
	private void savePlaylist(Playlist list, String fileName)
	{
		boolean good = false;
		if(list == null || fileName == null || "".equals(fileName)) {
			good = false;
		} else {
			setStatus(PlaylistManagerStatus.SAVING);
			// Replaces any loader left from an earlier load.
			loader = new Playlist.PlaylistLoader(list);
			if(loader == null) {
				return;
			} else {
				try {
					loader.save(this, fileName);
					good = true;
					setStatus(PlaylistManagerStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				} catch(IOException ioe) {
					ioe.printStackTrace();
					good = false;
				}
			}
		}
		// A single failure path covers both bad input and a write error.
		if(!good) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	
	/**
	 * The action and broadcast names all begin with this dotted prefix.
	 */
	public static String getActionPrefix() {
		return AUDIO_PLAYLIST_MANAGER_PREFIX + ".";
	}

	
	/**
	 * commit writes the preferences synchronously, so readStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Static, so components without the service instance can read the status the service last
	 * committed.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, ContextWrapper.MODE_PRIVATE);
		if(sp != null && sp.contains(PREF_PLAYLIST_STATUS)) {
				// The stored string must be the name of a PlaylistManagerStatus constant. If the key is
				// absent, UNKNOWN is returned.
				status = PlaylistManagerStatus.valueOf(sp.getString(PREF_PLAYLIST_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The three helpers below each re-read the stored status and test it against fixed sets of
	 * states.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = readStatus(contextWrapper);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = readStatus(contextWrapper);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = readStatus(contextWrapper);
		return (status == PlaylistManagerStatus.EXPANDING);
	}
	
	/**
	 * The current status name tells receivers which failure happened. The file name and list id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String listId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if(fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if(listId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, listId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The static field outlives any one service instance. setCurrentPlaylist lets callers seed it
	 * before an EXPAND or SAVE.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist list)
	{
		currentPlaylist = list;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time, so load, expand and save never
		// overlap inside this service.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default when the extra is absent is one day; createLoadIntent passes 0
				// instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				
				Playlist list = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					list = loadPlaylist(fileName, maxAgeMillis);
					
					// A cancel flag, a cancelled loader, or an expander left cancelled by an
					// earlier expand all lead to CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (list != null) {
							if(list != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers can call
								// getCurrentPlaylist.
								currentPlaylist = list;
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
							// the loader failed without an exception.
							broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					}
				}
				
			} else if(ACTION_EXPAND.equals(action)) {
				// Expands the current playlist with tracks from four string-array resources.
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist list = currentPlaylist;
				Playlist expandedList = null;
				String id = null;
				if (list == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					id = list.id;
					// Each of the four ids must name a string-array resource; the default 0 names
					// none, and getStringArray then throws Resources.NotFoundException.
					int filenamesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name with the flag set still passes,
					// and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
					} else {
						if (list == null) {
						} else {
							Resources res = getResources();
							if (res == null) {
							} else {
								// The new builder keeps the list's id and title, and the lines
								// below copy its description, link, author and image URL.
								expander = new Playlist.PlaylistBuilder(list.id, list.title);
								if (expander == null) {
								} else {
									String files[] = res
											.getStringArray(filenamesResId);
									String titles[] = res
											.getStringArray(titlesResId);
									String descriptions[] = res
											.getStringArray(descriptionsResId);
									String trackTypes[] = res
											.getStringArray(trackTypesResId);
									
									expander.description = list.description;
									expander.link = list.link;
									expander.author = list.author;
									expander.imageUrl = list.imageUrl;
									
									expandedList = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
						
					// A cancel during the expansion takes precedence over a built list.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);							
						broadcastError(null, id);
					} else if(expandedList != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedList);
							if (expandedList != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded list becomes current, so a later SAVE writes it.
								currentPlaylist = expandedList;
								
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(expandedList, fileName);
							}
						
					} else if(!cancelled) { 
						// Reached when nothing was built and no cancel was flagged.
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is current, which needs an earlier load, expand or
				// setCurrentPlaylist.
				setStatus(PlaylistManagerStatus.SAVING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// this isn't handled here; we must use onStartCommand when
				// cancel is called. See implementation of
				// onStartCommand in this class.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches an operation
		// that is already running.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();			
			}
		}
		// Queues the intent for the worker thread, including CANCEL, which onHandleIntent leaves
		// alone.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Intent actions, broadcasts and extras used to communicate with this service.
	 */
	public static final String ACTION_LOAD = Audio68781_PlaylistManager.AUDIO_PLAYLIST_MANAGER_PREFIX
			+ ".action.LOAD";
	public static final String ACTION_EXPAND = Audio68781_PlaylistManager.AUDIO_PLAYLIST_MANAGER_PREFIX
			+ ".action.EXPAND";
	public static final String ACTION_SAVE = Audio68781_PlaylistManager.AUDIO_PLAYLIST_MANAGER_PREFIX
			+ ".action.SAVE";
	public static final String ACTION_CANCEL = Audio68781_PlaylistManager.AUDIO_PLAYLIST_MANAGER_PREFIX
			+ ".action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = Audio68781_PlaylistManager.AUDIO_PLAYLIST_MANAGER_PREFIX
			+ ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio68781_PlaylistManager.AUDIO_PLAYLIST_MANAGER_PREFIX
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = Audio68781_PlaylistManager.AUDIO_PLAYLIST_MANAGER_PREFIX
			+ ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = Audio68781_PlaylistManager.AUDIO_PLAYLIST_MANAGER_PREFIX
			+ ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = Audio68781_PlaylistManager.AUDIO_PLAYLIST_MANAGER_PREFIX
	+ ".broadcast.ERROR";
	/**
	 * Extra names use a different prefix from the action and broadcast names.
	 */
	public static final String EXTRA_FILENAME = Audio68781_PlaylistManager.EXTRA_PREFIX
			+ ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = Audio68781_PlaylistManager.EXTRA_PREFIX
			+ ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = Audio68781_PlaylistManager.EXTRA_PREFIX
			+ ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = Audio68781_PlaylistManager.EXTRA_PREFIX
			+ ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = Audio68781_PlaylistManager.EXTRA_PREFIX
			+ ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = Audio68781_PlaylistManager.EXTRA_PREFIX
			+ ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = Audio68781_PlaylistManager.EXTRA_PREFIX
			+ ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_STATUS = Audio68781_PlaylistManager.EXTRA_PREFIX
			+ ".extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = Audio68781_PlaylistManager.EXTRA_PREFIX
			+ ".extra.MAX_AGE_MILLISECS";
	
	/**
	 * Key under which setStatus stores the status name.
	 */
	private static final String PREF_PLAYLIST_STATUS = "STATUS";	
	private static final String AUDIO_PLAYLIST_MANAGER_PREFIX = "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager";
	/**
	 * The preferences file is named after the action prefix.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = AUDIO_PLAYLIST_MANAGER_PREFIX;
}
