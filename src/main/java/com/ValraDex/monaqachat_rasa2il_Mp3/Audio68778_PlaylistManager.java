/*
 * An IntentService that loads a playlist file, expands a playlist with tracks from string-array
 * resources, and saves a playlist, one intent at a time on its worker thread. Each outcome goes
 * out as a local broadcast. Each step records a PlaylistManagerStatus both in a volatile field and
 * in private shared preferences, so the static isLoading, isExpanding and isSaving helpers can
 * read it without a service instance. A loaded or expanded playlist is stored in the static
 * currentPlaylist, which the expand and save actions read. Expanding therefore needs an earlier
 * load or a call to setCurrentPlaylist. A cancel request is handled in onStartCommand on the main
 * thread: it flags the loader or builder in use before the intent is queued.
 */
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

public class Audio68778_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance and can be read through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public static final String
		SHARED_PREFS_NAME
			= "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager";
	
	/**
	 * Every action and broadcast name starts with this prefix, so receivers can recognise this
	 * service's intents.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_PREFIX;
	}
	
	public static final String
		FILENAME = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME",
		PLAYLIST_ID
			= "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.PLAYLIST_ID",
		SAVE_AFTER_EXPANDING
			= "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		FILES_RES_ID
			= "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILES_RES_ID",
		TITLES_RES_ID
			= "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TITLES_RES_ID",
		DESCRIPTIONS_RES_ID
			= "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		TRACK_TYPES_RES_ID
			= "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		STATUS
			= "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.STATUS",
		MAX_AGE
			= "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * 1000*60*60*24 = 86,400,000 ms. This is the default maximum age when a load intent has no
	 * MAX_AGE extra.
	 */
	public static final long
		EXPIRES_AFTER_MILLISECS = 1000*60*60*24; // 1 day
	
	private static final String
		PLAYLIST_PREFIX = "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.",
		PLAYLIST_LOAD_ACTION = PLAYLIST_PREFIX+"action.LOAD",
		PLAYLIST_EXPAND_ACTION = PLAYLIST_PREFIX+"action.EXPAND",
		PLAYLIST_SAVE_ACTION = PLAYLIST_PREFIX+"action.SAVE",
		PLAYLIST_CANCEL_ACTION = PLAYLIST_PREFIX+"action.CANCEL",
		LOAD_ERROR_BROADCAST = PLAYLIST_PREFIX+"broadcast.ERROR",
		PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_PREFIX+"broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_LOADED_BROADCAST = PLAYLIST_PREFIX+"broadcast.PLAYLIST_LOADED",
		PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_PREFIX+"broadcast.PLAYLIST_EXPANDED",
		PLAYLIST_SAVED_BROADCAST = PLAYLIST_PREFIX+"broadcast.PLAYLIST_SAVED";

	public Audio68778_PlaylistManager() {
		super("Audio68778_PlaylistManager");
	}
	
	/**
	 * Returns the playlist only if the loader finished without cancel or failure and its timestamp
	 * is no older than maxAge. A maxAge of 0 or less turns the age check off. Example: with a
	 * one-day maxAge, a two-day-old file sets STALE and returns null, and so does a timestamp in
	 * the future. On cancel or failure, null is returned and the status is not changed.
	 */
	private Playlist loadPlaylist(String defaultFilename, long maxAge) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		try {
			if (loader != null) {
				// The current time is taken before load, so time spent reading the file is not
				// counted in the age.
				final long now = System.currentTimeMillis();
				loader.load(this, defaultFilename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now-loader.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						// AudioService is told before the caller sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException fe) {
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * The explicit MAX_AGE of 0 turns the freshness check off. An intent without the extra would
	 * get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String defaultFilename) {
		final Intent i = new Intent(PLAYLIST_LOAD_ACTION, null, context,
				Audio68778_PlaylistManager.class);
		i.putExtra(FILENAME, defaultFilename);
		i.putExtra(MAX_AGE, 0L);
		return i;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {

			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {

			setStatus(PlaylistManagerStatus.SAVING);
			
			// The saver is also stored in loader, so onStartCommand can reach it. onDestroy leaves
			// it alone while the status is SAVING.
			Playlist.PlaylistLoader saver = loader = new Playlist.PlaylistLoader(playlist);

			try {
				if (saver != null) {
					saver.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);

					final Intent broadcast = new Intent();

					broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The extra carries the current status name, so setStatus must run first for receivers to see
	 * which step failed. Filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		final Intent broadcast = new Intent();

		broadcast.setAction(LOAD_ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored text must be a
	 * PlaylistManagerStatus name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		
		return status;
	}
		
	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * straight away.
	 */
	private void setStatus(PlaylistManagerStatus status) {

		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return ((status == PlaylistManagerStatus.LOADING)
				|| (status == PlaylistManagerStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return ((status == PlaylistManagerStatus.SAVING)
				|| (status == PlaylistManagerStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// Cancel loading and expanding that are still in progress
		if (status != PlaylistManagerStatus.SAVING) {
			// A started or running loader is marked CANCELLED directly through its state field,
			// unless a save is in progress.
			if ((loader != null) && (loader.isStarted() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();

			if (PLAYLIST_LOAD_ACTION.equals(action)) {

				setStatus(PlaylistManagerStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME);
				// If the MAX_AGE extra is missing, the one-day default applies.
				final long maxAge = intent.getLongExtra(MAX_AGE, EXPIRES_AFTER_MILLISECS);
				Playlist playlist = null;

				if ((filename == null) || "".equals(filename)) {

					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load returns. A cancel that arrived during
					// the load reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {

						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) { 
						
						if (playlist != null) {

							final Intent broadcast = new Intent();

							broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(FILENAME, filename);
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

					} else {

						final Intent broadcast = new Intent();

						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load gave no playlist: STALE,
						// NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader failed
						// without throwing.
						broadcast.putExtra(STATUS, status.name());
						broadcast.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (PLAYLIST_EXPAND_ACTION.equals(action)) {

				setStatus(PlaylistManagerStatus.EXPANDING);
				// The expansion works on the current playlist as it was when this intent started.
				Playlist playlist, original = currentPlaylist, expanded = null;
				String playlistId = null;

				if (original == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				if (original != null) {
					playlistId = original.id;
				}

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename;
				boolean saveAfterExpanding = false;

				filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(FILENAME);

				// The save flag is read only when filename is not "". A null filename passes this
				// test, and savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {

					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);

				} else if (original != null) {

					final Resources resources = getResources();

					if (resources != null) {

						// The builder copies id, title, description, link, author and image from
						// the original. The tracks come from the four resource arrays.
						expander = new Playlist.PlaylistBuilder(original.id, original.title);
						
						if (expander != null) {

							// All four ids must name string-array resources.
							// Resources.getStringArray throws NotFoundException for an unknown id
							// such as the default 0.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = original.description;
							expander.link = original.link;
							expander.author = original.author;
							expander.imageUrl = original.imageUrl;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					
					}
				}

				// The builder may have been cancelled from onStartCommand while the tracks were
				// being added.
				if ((expander != null) && expander.isCancelled()) {

					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (expanded != null) {

					playlist = expanded;

					setStatus(PlaylistManagerStatus.EXPANDED);
					// Order: AudioService is notified, then currentPlaylist is replaced and
					// PLAYLIST_EXPANDED is sent, then the optional save writes the expanded
					// playlist to filename.
					AudioService.onPlaylistExpanded(expanded);

					if (playlist != null) {

						final Intent broadcast = new Intent();

						broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}

				} else if (!cancelled) {

					// When cancelled was already set, CANCELLED_EXPANDING was broadcast above. The
					// !cancelled check keeps a second error from being sent.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (PLAYLIST_SAVE_ACTION.equals(action)) {

				setStatus(PlaylistManagerStatus.SAVING);

				String filename = intent.getStringExtra(FILENAME);
				// Saves whatever currentPlaylist holds at the time, from the last load or
				// expansion or from setCurrentPlaylist.
				savePlaylist(currentPlaylist, filename);

			} else if (PLAYLIST_CANCEL_ACTION.equals(action)) {

				// Nothing to do here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so a load or expand still
		// running on the worker thread sees the flags. stopSelf leads to onDestroy, which cancels
		// active work again.
		if ((intent != null) && PLAYLIST_CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
