/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread. Each outcome is reported as a local broadcast, and the service's progress is stored as a
 * status name in shared preferences, which the static helpers read back. A load reads a file
 * through a PlaylistLoader and, if it is recent enough, makes it the static current playlist. An
 * expansion builds a new playlist from the current one plus string-array resources and can then
 * save it. A save writes the current playlist to a file. A cancel request arrives through
 * onStartCommand on the main thread and sets flags that the worker checks after each step.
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

public class Podcast32440_PlaylistManager extends IntentService {

	/**
	 * Names the shared-preferences file that setStatus and readStatus both use, and is the base of
	 * getPackagePrefix.
	 */
	private static final String PACKAGE_PREFIX = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440";

	private static final String ACTION_LOAD = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440.PlaylistManager.action.CANCEL";

	/**
	 * These actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String ACTION_ERROR = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;

	/**
	 * Extra keys use a shorter prefix than the actions, so receivers must read them with these
	 * exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * 24 hours in milliseconds, used only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * The builder, loader and cancel flag are volatile because the worker thread writes them while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status set; broadcasts report it in EXTRA_STATUS.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Static, so the current playlist outlives each service instance and is shared with the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist;		
	/**
	 * Once set, the flag stays true for the rest of this instance's life, and any later load or
	 * expansion it handles reports a cancellation.
	 */
	private volatile boolean cancelled;	
	private LocalBroadcastManager broadcastManager;
	
	public Podcast32440_PlaylistManager() {
		super("Podcast32440_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts depend on this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	String action = null;
    	if (intent != null) {
    		action = intent.getAction();
    		// Cancel is handled here because onHandleIntent would see it only after the queued
    		// work ahead of it had finished.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}    		
    	}
		
		// The cancel intent is still queued, so onHandleIntent later receives it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
	
		// While saving, the loader field holds the save in progress, so it is left alone and the
		// write can finish.
		if ((status != PlaylistManagerStatus.SAVING) 
			&& (loader != null) && ((loader.isStarted()) || (loader.isRunning()))) {
				
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && ((expander.isStarted()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so readers such as isLoadingOrExpanding see it for the
				// whole load.
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, max_age);
					// Checked after loading, because onStartCommand can set these flags while
					// loadPlaylist runs.
					if ((cancelled) 
							|| ((loader != null) && (loader.isCancelled())) 
							|| ((expander != null) && (expander.isCancelled()))) {
						
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {						
						// The status extra tells receivers whether loadPlaylist set NOT_FOUND,
						// STALE or ERROR_LOADING; it stays LOADING if the loader ended without
						// one.
						broadcastPlaylistNotLoaded(filename);
					}
				}
						
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Expansion works on the static current playlist, so a load or setCurrentPlaylist
				// must have supplied one first.
				Playlist input_playlist = currentPlaylist;
				if (input_playlist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlist_id = input_playlist.id;
				boolean do_save = false;				
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				// All four resource ids must be supplied, because each one is passed straight to
				// getStringArray.
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the save extra is true and the filename is not empty; a
				// null filename still sets do_save, but savePlaylist then reports ERROR_SAVING.
				if (("".equals(filename)) 
						|| (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
					
					do_save = false;
				}
				else {
					do_save = true;
				}
				Playlist expanded_playlist = null;
				if (cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, input_playlist.id);
				}
				else if (input_playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Each expansion replaces the builder field, so the cancel handlers reach
						// the builder that is currently running.
						expander = new Playlist.PlaylistBuilder(playlist_id, input_playlist.title);
						if (expander != null) {
							files = res.getStringArray(files_res_id);
							titles = res.getStringArray(titles_res_id);
							descriptions = res.getStringArray(descriptions_res_id);
							String[] track_types = res.getStringArray(track_types_res_id);
							expander.author = input_playlist.author;
							expander.description = input_playlist.description;
							expander.imageUrl = input_playlist.imageUrl;
							expander.title = input_playlist.title;
							// The four arrays are handed to addTracks together; how their entries
							// are matched is up to the builder.
							expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
						}
					}
				}		    	  
		    	// A cancelled builder is reported as CANCELLED_EXPANDING even if build returned a
		    	// playlist.
		    	if ((expander != null) && (expander.isCancelled())) {
		    		setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlist_id);
		    	}
		    	else {
		    		if (expanded_playlist != null) {
		    			setStatus(PlaylistManagerStatus.EXPANDED);
		    			// This notification gets the expanded playlist. The broadcast below then
		    			// makes it current.
		    			AudioService.onPlaylistExpanded(expanded_playlist);
		    			broadcastPlaylistExpanded(expanded_playlist);
		    			if (do_save) {
		    				// The save runs after the expanded broadcast, so receivers get
		    				// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
		    				savePlaylist(expanded_playlist, filename);
		    			}
		    		}
		    		else if (!cancelled) {
		    			setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlist_id);
		    		}
		    	}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	public static String getPackagePrefix() {
		// Gives, for example, "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440.PlaylistManager.".
		return PACKAGE_PREFIX + ".PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(Podcast32440_PlaylistManager.ACTION_LOAD, null, context, Podcast32440_PlaylistManager.class);
		intent.putExtra(Podcast32440_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(Podcast32440_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return (status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
	}
		
	/**
	 * Returns UNKNOWN until setStatus has stored a value; the stored name is turned back into the
	 * enum with valueOf.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
		String status_name = null;
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_PREFIX + ".PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
			status_name = prefs.getString(STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name());
			status = PlaylistManagerStatus.valueOf(status_name);
		}
		
		return status;
	}

	private Playlist loadPlaylist(String filename, long max_age) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
		  	try {
		  		// The time is taken before loading, so the age is measured from the start of the
		  		// load.
		  		long now = System.currentTimeMillis();
		  		loader.load(this, filename);
		  		if ((!loader.isCancelled()) && (!loader.hasFailed())) {
		  			// Example: a timestamp of 1,000 and a now of 90,000,000 give an age of
		  			// 89,999,000, which exceeds 86,400,000, so the playlist is STALE. A negative
		  			// age, from a timestamp later than now, is also STALE.
		  			long age = now - loader.timestamp;
		  			if ((max_age > 0) 
		  				&& ((age < 0) || (age > max_age))) {
		  					
		  					setStatus(PlaylistManagerStatus.STALE);		  				
		  			}
		  			else {
		  				playlist = loader.getPlaylist(this);
		  				setStatus(PlaylistManagerStatus.FRESH);
		  				// AudioService is told before the loaded broadcast is sent.
		  				AudioService.onPlaylistLoaded(playlist);	 	  				
		  			}
		  		}
			}
			catch (FileNotFoundException e) {
    			setStatus(PlaylistManagerStatus.NOT_FOUND);
			} 
		  	catch (IOException e) {
		  		// FileNotFoundException is a subclass of IOException and is caught first, so only
		  		// other I/O failures reach this handler.
		  		e.printStackTrace();
    			setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) 
			|| (filename == null) || ("".equals(filename))) {
				
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistManagerStatus.SAVING);
			// The save reuses the loader field, which is why onDestroy spares the loader while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}			
			}
		}
	}

	/**
	 * The field feeds the broadcast extras, and the stored copy feeds the static readers in other
	 * components; commit writes it to storage before returning.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX + ".PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String input_filename, String playlist_id) {

		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		// The reported status is whatever was set last, so each caller sets a status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (input_filename != null) {
			intent.putExtra(EXTRA_FILENAME, input_filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {

		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast is sent, so receivers that call
			// getCurrentPlaylist find it.
			currentPlaylist = playlist;		
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String input_filename) {

		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(CATEGORY_DEFAULT);
			// As with expansion, a successful load becomes current before receivers are told.
			currentPlaylist = playlist;		
			intent.putExtra(EXTRA_FILENAME, input_filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String input_filename) {

		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(CATEGORY_DEFAULT);
		// Carries the reason loadPlaylist recorded, so receivers can tell a missing file from a
		// stale or unreadable one.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, input_filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String input_filename) {
	
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(CATEGORY_DEFAULT);
		// A successful save reports only the file name, with no status or playlist id.
		intent.putExtra(EXTRA_FILENAME, input_filename);
		broadcastManager.sendBroadcast(intent);
	}
}
