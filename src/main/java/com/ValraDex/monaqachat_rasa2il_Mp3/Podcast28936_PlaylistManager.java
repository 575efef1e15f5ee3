/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks taken from string-array resources, and saves a playlist to a file.
 * Each step writes its status to private shared preferences, and the static helpers read that
 * status back, so callers can check progress without binding. The loaded or expanded playlist is
 * kept in a static field that callers and the save action share. Each outcome goes out as a local
 * broadcast that carries the filename, the playlist id or the status. A cancel intent is caught in
 * onStartCommand, before queuing, and flags the active loader or builder.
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

/**
 * This {@link IntentService} loads
 * and saves {@link Playlist}s in a separate service thread. 
 * Playlists must be identified by a filename.
 * 
 */
public class Podcast28936_PlaylistManager extends IntentService {
	
	// prefix of this component's names
	private static final String COMPONENT_PREFIX =
		"com.ValraDex.monaqachat_rasa2il_Mp3.Podcast28936.PlaylistManager.";
	
	// name of the settings file holding the status
	private static final String PREFS_NAME =
		"com.ValraDex.monaqachat_rasa2il_Mp3.Podcast28936.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant's name; readStatus parses it back with
	 * valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	// intent actions
	private static final String ACTION_PREFIX = 
		"com.ValraDex.monaqachat_rasa2il_Mp3.Podcast28936.PlaylistManager.action.";
	/**
	 * Each action is this prefix with the word substituted for %1$s, so ACTION_LOAD ends in
	 * "action.LOAD".
	 */
	private static final String ACTION_BASE = ACTION_PREFIX +
	"%1$s";
	private static final String ACTION_LOAD = 
		String.format(Podcast28936_PlaylistManager.ACTION_BASE, "LOAD");
	private static final String ACTION_SAVE = 
		String.format(Podcast28936_PlaylistManager.ACTION_BASE, "SAVE");
	private static final String ACTION_EXPAND = 
		String.format(Podcast28936_PlaylistManager.ACTION_BASE, "EXPAND");
	private static final String ACTION_CANCEL = 
		String.format(Podcast28936_PlaylistManager.ACTION_BASE, "CANCEL");
	
	// daily max age 24 * 60 minutes * 60 seconds * 1000 millisecs = 86400000 millisecs
	private static final long DEFAULT_MAX_AGE_MSECS = 86400000L;
	
	/**
	 * Extras share one pattern, so EXTRA_FILENAME ends in "extra.FILENAME" and is used both in
	 * request intents and in outgoing broadcasts.
	 */
	private static final String EXTRA_BASE =
		"com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.%1$s";
	private static final String EXTRA_FILENAME = 
		String.format(Podcast28936_PlaylistManager.EXTRA_BASE, "FILENAME");
	private static final String EXTRA_PLAYLIST_ID = 
		String.format(Podcast28936_PlaylistManager.EXTRA_BASE, "PLAYLIST_ID");
	private static final String EXTRA_MAX_AGE_MSECS = 
		String.format(Podcast28936_PlaylistManager.EXTRA_BASE, "MAX_AGE_MILLISECS");
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		String.format(Podcast28936_PlaylistManager.EXTRA_BASE, "SAVE_AFTER_EXPANDING");
	private static final String EXTRA_FILES_RES_ID =
		String.format(Podcast28936_PlaylistManager.EXTRA_BASE, "FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID =
		String.format(Podcast28936_PlaylistManager.EXTRA_BASE, "TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		String.format(Podcast28936_PlaylistManager.EXTRA_BASE, "DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		String.format(Podcast28936_PlaylistManager.EXTRA_BASE, "TRACK_TYPES_RES_ID");
	private static final String EXTRA_STATUS = 
		String.format(Podcast28936_PlaylistManager.EXTRA_BASE, "STATUS");
	
	// broadcast events
	private static final String BROADCAST_BASE = COMPONENT_PREFIX +
	"broadcast.%1$s";
	/**
	 * Receivers tell outcomes apart by these action strings, all built from COMPONENT_PREFIX plus
	 * "broadcast.".
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		String.format(Podcast28936_PlaylistManager.BROADCAST_BASE, "PLAYLIST_EXPANDED");
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		String.format(Podcast28936_PlaylistManager.BROADCAST_BASE, "PLAYLIST_NOT_LOADED");
	private static final String BROADCAST_PLAYLIST_LOADED =
		String.format(Podcast28936_PlaylistManager.BROADCAST_BASE, "PLAYLIST_LOADED");
	private static final String BROADCAST_PLAYLIST_SAVED =
		String.format(Podcast28936_PlaylistManager.BROADCAST_BASE, "PLAYLIST_SAVED");
	private static final String BROADCAST_ERROR = 
		String.format(Podcast28936_PlaylistManager.BROADCAST_BASE, "ERROR");
	
	// internal broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	// component state
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; the expand and save actions read it as
	 * their input, and load and expand replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; the
	 * shown code never resets it, so it stays true for later intents handled by this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds either the reading loader or, during a save, a loader wrapping the playlist to write;
	 * onDestroy and cancel reach it through this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Create an Intent to load a playlist file using this
	 * IntentService.
	 * @param context The application Context
	 * @param filename The name of the playlist file
	 * @return The Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service while the action selects the branch in
		// onHandleIntent.
		Intent loadIntent = new Intent(
				Podcast28936_PlaylistManager.ACTION_LOAD, null, context, 
				Podcast28936_PlaylistManager.class);
		loadIntent.putExtra(
				Podcast28936_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file at any age, so DEFAULT_MAX_AGE_MSECS
		// only applies to load intents built without this extra.
		loadIntent.putExtra(
				Podcast28936_PlaylistManager.EXTRA_MAX_AGE_MSECS,
				0L); //default
		
		return loadIntent;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus status =
			PlaylistManagerStatus.UNKNOWN;
		
		SharedPreferences settings = 
			context.getSharedPreferences(Podcast28936_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(Podcast28936_PlaylistManager.STATUS_KEY))) {
			String statusName = settings.getString(
					Podcast28936_PlaylistManager.STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name());
			status = PlaylistManagerStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * Is the service currently loading a playlist?
	 * @param context The Context from the calling Activity
	 * @return true if loading, false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		Boolean isLoading = false;
		
		PlaylistManagerStatus status = 
			Podcast28936_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading, and isSaving counts it as saving too, because an expand may
		// end with a save.
		isLoading = ((status == PlaylistManagerStatus.LOADING) ||
				(status == PlaylistManagerStatus.EXPANDING));
		
		return isLoading;
	}
	
	/**
	 * Is the service currently saving a playlist?
	 * @param context The Context from the calling Activity
	 * @return true if saving, false otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		Boolean isSaving = false;
		
		PlaylistManagerStatus status = 
			Podcast28936_PlaylistManager.readStatus(context);
		isSaving = ((status == PlaylistManagerStatus.SAVING) ||
				(status == PlaylistManagerStatus.EXPANDING));
		
		return isSaving;
	}
	
	/**
	 * Is the service currently creating a playlist?
	 * @param context The Context from the calling Activity
	 * @return true if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = 
			Podcast28936_PlaylistManager.readStatus(context);
		return (status == PlaylistManagerStatus.EXPANDING);
	}
	
	/**
	 * Get the prefix of this component's names
	 * @return The prefix
	 */
	static public String getPrefix() {
		// Same string that begins every broadcast action, so receivers can build their filters
		// from it.
		return Podcast28936_PlaylistManager.COMPONENT_PREFIX ;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast28936_PlaylistManager.currentPlaylist = playlist;
	}
	
	public Podcast28936_PlaylistManager() {
		super("Podcast28936_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcasts stay inside the app process; every send below goes through this manager.
		this.broadcastManager = 
			LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel loading or building playlist, if any
		if ((status != PlaylistManagerStatus.SAVING) &&
				(loader != null) && (loader.isStarted() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((builder != null) && (builder.isStarted() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents run one at a time on the worker thread, and the status is persisted first so
			// that isLoading is already true while the file is read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = 
					intent.getStringExtra(Podcast28936_PlaylistManager.EXTRA_FILENAME);
				long maxAgeInMilliSecs = 
					intent.getLongExtra(
							Podcast28936_PlaylistManager.EXTRA_MAX_AGE_MSECS, 
							Podcast28936_PlaylistManager.DEFAULT_MAX_AGE_MSECS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING with no
				// playlist id.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					
					// Cancellation wins over a result, so a playlist read before cancel arrived is
					// dropped and only the error broadcast is sent.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// track current playlist in the service
							Podcast28936_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(
									EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(
									Podcast28936_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status sent here is the one loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING, or LOADING if the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(
								EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a playlist already loaded; its id, title and metadata seed the
				// builder, and the intent supplies only the resource ids of the arrays.
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlistTemplate = 
					Podcast28936_PlaylistManager.getCurrentPlaylist();
				if (playlistTemplate != null) {
					String playlistId = playlistTemplate.id;
					int filesResId = 
						intent.getIntExtra(Podcast28936_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
						intent.getIntExtra(Podcast28936_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
						intent.getIntExtra(Podcast28936_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
						intent.getIntExtra(Podcast28936_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
						intent.getStringExtra(Podcast28936_PlaylistManager.EXTRA_FILENAME);
					// A null filename still passes this test (for example, no FILENAME extra with
					// SAVE_AFTER_EXPANDING true), and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(
							Podcast28936_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false); 
					
					Playlist playlist = null;
					// When cancel arrived before this intent ran, nothing is built; playlist stays
					// null and the !cancelled check below stops a second error broadcast.
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTemplate.id);
					}
					else if (playlistTemplate != null) {
						Resources res = 
							this.getResources();
						if (res != null) {
							
							builder = 
								new Playlist.PlaylistBuilder(
										playlistTemplate.id, playlistTemplate.title);
							if (builder != null) {
								// The four arrays are handed to addTracks together, so they are
								// expected to line up entry by entry as parallel lists.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = 
									res.getStringArray(descriptionsResId);
								String[] trackTypes = 
									res.getStringArray(trackTypesResId);

								Playlist.PlaylistBuilder playlistBuilder = builder;
								playlistBuilder.description = playlistTemplate.description;
								playlistBuilder.link = playlistTemplate.link;
								playlistBuilder.author = playlistTemplate.author;
								playlistBuilder.imageUrl = playlistTemplate.imageUrl;

								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building because cancel can arrive from the main thread while
					// addTracks runs.
					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// EXPANDED is only brief when saving follows, since savePlaylist moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistManagerStatus.EXPANDED);
						// AudioService receives the expanded playlist, before it replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// track current playlist in the service
							Podcast28936_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(
									Podcast28936_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever getCurrentPlaylist holds at the moment this intent is handled,
				// not a playlist passed in the intent.
				setStatus(PlaylistManagerStatus.SAVING);
				savePlaylist(Podcast28936_PlaylistManager.getCurrentPlaylist(), 
						intent.getStringExtra(Podcast28936_PlaylistManager.EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// pre-flight codes that aren't handled
		// by onHandleIntent()
		
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread, whereas onHandleIntent
			// would only see the cancel after the running intent finished.
			if (Podcast28936_PlaylistManager.ACTION_CANCEL.equals(action)) {
				
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}

				this.stopSelf();
			}
		}
		
		// The cancel intent is still queued by the superclass, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable; the stored status tells
	 * which. Age is measured from a time taken before loading: with max age 86400000 and a
	 * timestamp 1000 ms earlier, fileAge is 1000 and the file is fresh. A timestamp in the future
	 * gives a negative age, which counts as stale unless max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;		
		// Replaces any loader from an earlier request, so onDestroy and cancel act on this one.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so that time spent reading does not count toward the file's
				// age.
				long currentTime = System.currentTimeMillis();
				
				loader.load(
						this, filename);
				// A cancelled or failed load throws nothing, so the status stays LOADING and null
				// is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = currentTime - loader.timestamp;
					if ((maxAgeMillis <= 0) || 
							((fileAge >= 0) && (fileAge <= maxAgeMillis))) {

						playlist = loader.getPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						// notify Service
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ffe) {
				// Caught before IOException because it is the more specific subclass; a missing
				// file is reported as NOT_FOUND rather than as a read error.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(
			Playlist playlist, String filename) {
		// A null or empty filename or a null playlist fails at once with ERROR_SAVING and no write
		// is tried.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistManagerStatus.SAVING);
			// Stored in the shared loader field so onDestroy sees a save in progress, which it
			// leaves alone because the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(
							this, filename);
					// Reached only if save returned without throwing; the saved broadcast carries
					// the filename but no playlist id.
					setStatus(PlaylistManagerStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe2) {
					ioe2.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the field for broadcasts from this instance and the preference for readStatus, which
	 * works without a running service; the stored value outlives the service.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences settings = 
			this.getSharedPreferences(Podcast28936_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(Podcast28936_PlaylistManager.STATUS_KEY, status.name());
				// commit writes synchronously, so a readStatus call made right after this step
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers learn the kind of failure from the status extra, which holds the value that the
	 * preceding setStatus stored.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				EXTRA_STATUS, status.name());
		// Extras are added only when known: load and save failures pass a filename, and expand
		// failures pass a playlist id.
		if (filename != null) {
			broadcastIntent.putExtra(
					Podcast28936_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					Podcast28936_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
