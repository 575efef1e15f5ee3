/*
 * Lists a podcast's episodes in a RecyclerView and drives playback and downloads for them through
 * two bound services: AudioService plays tracks, and AudioCacheService keeps download state and
 * saved positions. The list is either built in onCreate from resource arrays or loaded and
 * expanded by the Podcast32441_PlaylistManager service, which replies through local broadcasts.
 * The activity, the services and the manager share one list object through the playlist field and
 * the manager's static current playlist. onStart binds both services and registers four
 * local-broadcast receivers; the connections and broadcasts then reconcile cache states in a
 * CacheSyncTask and start any pending autoplay, and onStop undoes these steps. Context-menu
 * entries carry the action in the group ID and the track index in the item ID.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button, row-click, row-context-menu and ad listener; refreshList passes
 * this three times to the PlaylistAdapter it creates.
 */
public class Podcast32441 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener, AdCallbacks.AdLoadListener, AdCallbacks.AdEventListener
{
	/**
	 * Static, so it applies to every instance of the activity; onCreateItemContextMenu offers the
	 * download entries only while it is true.
	 */
	private static boolean downloadEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * One helper shared by all instances; isParentReachable is its only use here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most playback paths do
	 * nothing while it is null.
	 */
	private AudioService audioService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * cacheServiceBound turns true only in the connection callback, while cacheBindRequested is
	 * set before bindService. onStart therefore does not bind a second time while a connection is
	 * pending, and onStop unbinds in either case.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds only the most recently started sync; each new start replaces the reference, so onStop
	 * can cancel only that one.
	 */
	private CacheSyncTask syncTask;
	
	/**
	 * Decides whether the list comes from the playlist manager (load or expand) or straight from
	 * resource arrays; it also gates saving in onStop and the reload in onRestart, and survives
	 * recreation through instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the list and the service exist; onCreate sets it false,
	 * and the service connection and refreshList consume and clear it.
	 */
	private boolean loadFirstTrack;
	private boolean retainingInstance;
	
	/**
	 * Sound type and track kept across the rationale dialog, the system permission prompt or the
	 * write-settings screen, so the result callbacks know what to set; -1 means nothing is
	 * pending.
	 */
	private int pendingPermissionAction = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * These values serve as the type argument of requestSetSound and also as the request code of
	 * the storage-permission prompt, which is why onRequestPermissionsResult can switch on them to
	 * pick the ringtone type.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	
	/**
	 * Context-menu group IDs name the action; the item ID of every entry is the track index, and
	 * onContextItemSelected switches on the group.
	 */
	private static final int RINGTONE_CONTEXT_GROUP = 1;
	private static final int NOTIFICATION_CONTEXT_GROUP = 2;
	private static final int ALARM_CONTEXT_GROUP = 3;
	private static final int SHARE_CONTEXT_GROUP = 4;
	private static final int GET_INFO_CONTEXT_GROUP = 6;
	private static final int START_DOWNLOAD_CONTEXT_GROUP = 11;
	private static final int DOWNLOAD_CONTEXT_GROUP = 12;
	private static final int STOP_DOWNLOAD_CONTEXT_GROUP = 13;
	private static final int STREAM_CONTEXT_GROUP = 14;
	private static final int PLAY_CONTEXT_GROUP = 15;
	private static final int PAUSE_CONTEXT_GROUP = 16;
	private static final int STOP_CONTEXT_GROUP = 17;
	private static final int REWIND_CONTEXT_GROUP = 18;
	private static final int DELETE_CONTEXT_GROUP = 19;
	
	/**
	 * The refresh action item while needRefreshAction keeps it in the menu, otherwise null; the
	 * progress spinner is attached to it.
	 */
	private MenuItem refreshMenuItem;
	
	// States for context menu to get track info.
	boolean showingTrackInfo;
	/**
	 * refreshProgressing remembers that an expand is running, so a menu created later shows the
	 * spinner; needRefreshAction keeps the refresh item. Both survive recreation through instance
	 * state.
	 */
	private boolean refreshProgressing;
	private boolean needRefreshAction;
	/**
	 * The list shown in the RecyclerView. It can be replaced by the service's own instance when
	 * both describe the same list, or by the manager's loaded or expanded list.
	 */
	private Playlist playlist;
	private AudioCacheController audioCacheController;
    private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView trackTitleView;
	/**
	 * Contents of the track-info dialog: filled by showTrackInfo, copied into the views by
	 * onPrepareDialog and saved in instance state, so a recreated activity can show the dialog
	 * again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 until onCreate looks up the analytics screen ID; the share paths use it for their
	 * fallback text.
	 */
	int screenId = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private Toast toast = null;
	private int colorFallbackA = -0x20000001;
	private int colorFallbackB = -0x20000001;
	
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	/**
	 * Track whose info is being fetched. It is set before the wait dialog is shown, read in
	 * onPrepareDialog to start the fetch, cleared when results arrive or the wait is cancelled,
	 * and parcelled into instance state.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running metadata task, kept so the wait dialog's cancel and onDestroy can stop it.
	 */
	TrackLoadTask loadTask;
	/**
	 * Live-stream URL whose metadata lookup last failed. It is written in the task's error
	 * callback and read on the main thread, hence volatile, and is saved in instance state.
	 */
	volatile String lastFailedStreamUri;
	private boolean blinkVisible = false;
	/**
	 * Bound to the looper of the thread that constructs the activity; showTrackInfo and the error
	 * paths post to it to touch views from task callbacks.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of the
	 * service connection and refreshList first has both a list and a service plays it and resets
	 * it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Builds a PendingIntent asking AudioService to play trackIndex of this list with player type
	 * 2, the playlist ID, the manager's action prefix, an optional title, and a nested
	 * PendingIntent that reloads the playlist JSON. onContextItemSelected hands it to the cache
	 * service so playback can start when a download ends.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String eventName, int requestCode)
	{
		Intent playIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast32441_PlaylistManager.getActionPrefix());
		// Null or empty event names add no TITLE extra.
		if (eventName != null && eventName.isEmpty() == false)
			playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TITLE", eventName);
		Intent playlistLoadClickIntent = Podcast32441_PlaylistManager.createLoadIntent(context, "Podcast32441_playlist.json");
        // A fresh request code is used here because, with flags 0, a PendingIntent matching an
        // existing one (same request code and intent, extras ignored) comes back unchanged with
        // its old extras.
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, IdGenerator.next(), playlistLoadClickIntent, 0);
		playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
		// requestCode comes from the caller for the same reason; onContextItemSelected draws it
		// from IdGenerator.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}
	
    /**
     * Takes the AudioService from the ServiceBinder's reference and reconciles its playlist with
     * this one before playing anything pending.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection()
    {
		@Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
		{
            ServiceBinder sb = (ServiceBinder)binder;
			audioService = (AudioService)sb.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list adopts this one. A service that already holds the same
				// list keeps its own instance, and this activity and its adapter switch to it, so
				// the current index and state come from the player. A different list is left
				// alone, and this activity's list is then not active.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Cache states depend on what the service is playing, so they are reconciled again
				// once the service is known.
				syncTask = new CacheSyncTask();
				if (syncTask != null)
					syncTask.execute();
				// An autoplay request wins over loadFirstTrack; both are cleared so refreshList
				// does not start a track a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					loadFirstTrack = false;
				}
				else if(loadFirstTrack)
				{
					playTrack(0);
					loadFirstTrack = false;
				}
			}
			// Lets onPrepareOptionsMenu recompute whether the go-to-current-track item is visible.
			supportInvalidateOptionsMenu();
        }
		
		@Override
        public final void onServiceDisconnected(ComponentName arg0)
		{
            serviceBound = false;
        }
    };
	
    /**
     * Takes the AudioCacheService, points it at its cache data files and hands it to the adapter,
     * so the rows can show download state.
     */
    private final ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
		@Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceRef.get();
			cacheServiceBound = true;
			// onStart repeats these two calls when the service is already bound;
			// AudioCacheServiceReceiver answers the LOADED broadcast for either file name by
			// syncing again.
			audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast32441_cache.dat");
            // Marks the service active again when it already plays this activity's list.
            if (audioService != null && playlist != null)
			{
				if (playlist.isSameAs(audioService.getPlaylist()))
					audioService.setActive(true);
			}
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheController(audioCacheService);
            syncTask = new CacheSyncTask();
            if (syncTask != null)
                syncTask.execute();
        }
		
		@Override
        public final void onServiceDisconnected(ComponentName arg0)
		{
            cacheServiceBound = false;
            audioCacheController = null;
            // Rows stop consulting the cache once the service is gone.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheController(null);
        }
    };
	
	/**
	 * Each run flips the time label's visibility. The blink rate is whatever Blinker is
	 * scheduled with, and nothing happens before timeCurrent is found.
	 */
	private final Blinker blinkScheduler = new Blinker(new Runnable()
    {
		@Override
        public final void run()
		{
            if (timeCurrent != null)
			{
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
	
    /**
     * Updates the seek bar and time label from the service position, then reposts itself after
     * 1000 ms while the service is playing; the loop ends as soon as the service is not playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means none: the bar gets -1 and the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						// The label is looked up lazily and cached in the field.
						if (timeCurrent == null)
							timeCurrent = (TextView)findViewById(R.id.time_current);
						if (timeCurrent != null)
							timeCurrent.setText(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						if (timeCurrent == null)
							timeCurrent = (TextView)findViewById(R.id.time_current);
						if (timeCurrent != null)
							timeCurrent.setText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
    };
    
    /**
     * Builds share text: the title, then in parentheses whichever of album, artist and formatted
     * date are present, then the track URI, all wrapped in the listening_to string. Example: title
     * Ep 1, artist Ann, no album or date, URI u gives Ep 1 (Ann) u.
     */
    private String describeTrack(AudioItem track)
    {
    	String trackDescription = "";
		if (track != null)
		{
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					trackTitle += " (";
					if (hasAlbum)
					{
						trackTitle += album;
						if (hasArtist)
							trackTitle += ", " + artist;
						if (hasYear)
							trackTitle +=  ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasArtist)
					{
						trackTitle += artist;
						if (hasYear)
							trackTitle +=  ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasYear)
						trackTitle +=  DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					trackTitle += ")";
				}
				// The title is non-empty here, so a single space always separates it from the URI.
				trackDescription = (trackTitle.length() > 0) ? (trackTitle + " ") : (trackTitle);
				trackDescription += track.uri;
			}
			else
			{
				// Without a title the URI alone is used; with neither, the format string gets an
				// empty description.
				String trackFilename = track.uri;
				if (trackFilename != null && trackFilename.length() > 0)
					trackDescription = track.uri;
			}
		}
		// A null track also reaches this line and formats an empty description.
		return getString(R.string.listening_to, trackDescription);
    }
    
    /**
     * Opens the episode screen for the tapped row; negative positions are ignored.
     */
    @Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;
		// With CLEAR_TOP, an episode activity already in the task is brought forward, closing any
		// activities above it, instead of a second one stacking up.
		Intent activityIntent = new Intent(this, Podcast32441_Episode.class);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);     
		activityIntent.putExtra("TRACK_INDEX", position);
		// The list is published through the manager's static current playlist before launch rather
		// than being put in the intent.
		Podcast32441_PlaylistManager.setCurrentPlaylist(playlist);
		ActivityLauncher runnable = new ActivityLauncher(this, activityIntent);
		ActivityLifecycleHelper.launch(this, runnable);
	}
    
	/**
	 * Fills a row's context menu. Remote, non-live tracks without a cached file get download,
	 * cancel and stream entries chosen by cache state; local, live or cached tracks get play,
	 * pause, stop and delete entries chosen from playlist.state. Only Share is added while the
	 * cache service is unbound, and a missing list or invalid index adds nothing at all.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist == null || playlist.isValidIndex(trackIndex) == false)
			return;
		AudioItem track = playlist.getItem(trackIndex);
		if (track != null)
			menu.setHeaderTitle(track.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null)
		{
			if (track != null && track.isRemote() && track.type.isLiveStream() == false && audioCacheService.hasCachedFile(track.uri) == false)
			{
				if (downloadEnabled)
				{
					// Download is offered only when the cache state is none of QUEUED,
					// DOWNLOADING, DOWNLOADED or PLAYING. Example: a STREAMING track passes, but
					// the download-and-play entry is skipped below because it is already
					// streaming, so only plain download appears.
					boolean canDownload = audioCacheService == null || audioCacheService.getState(track.uri) == CacheItem.CacheState.QUEUED || audioCacheService.getState(track.uri) == CacheItem.CacheState.DOWNLOADING || audioCacheService.getState(track.uri) == CacheItem.CacheState.DOWNLOADED || audioCacheService.getState(track.uri) == CacheItem.CacheState.PLAYING ? false : true;
					if (canDownload)
					{
						if (audioCacheService.getState(track.uri) != CacheItem.CacheState.STREAMING)
							menu.add(START_DOWNLOAD_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						menu.add(DOWNLOAD_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}
				// Cancel appears only while the track is DOWNLOADING.
				boolean canCancelDownload = audioCacheService != null && audioCacheService.getState(track.uri) == CacheItem.CacheState.DOWNLOADING;
				if (canCancelDownload)
					menu.add(STOP_DOWNLOAD_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				// Streaming is offered unless the track is already streaming, downloading,
				// downloaded or playing, so states such as QUEUED, PAUSED or STOPPED still show
				// it.
				boolean canStream = audioCacheService == null || audioCacheService.getState(track.uri) == CacheItem.CacheState.STREAMING || audioCacheService.getState(track.uri) == CacheItem.CacheState.DOWNLOADING || audioCacheService.getState(track.uri) == CacheItem.CacheState.DOWNLOADED || audioCacheService.getState(track.uri) == CacheItem.CacheState.PLAYING ? false : true;
				if (canStream)
					menu.add(STREAM_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_stream);
				// Playback controls apply only when the service holds this list and this row is
				// its current track.
				boolean serviceActive = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				boolean canPause = serviceActive;
				if (canPause && audioService.isPlaying())
				{
					menu.add(PAUSE_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				// Stop appears while playing or paused, with rewind when the service reports a
				// position above 0; for other rows, rewind appears when the cache holds a saved
				// position above 0.
				if (canPause && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(STOP_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(REWIND_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getProgress(track.uri) > 0)
					menu.add(REWIND_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_rewind);
			}
			else
			{
	    		// Play is hidden only for the active list's current track while it is Playing;
	    		// pause also covers Preparing, and stop covers every state except Stopped.
	    		boolean serviceActive = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				AudioService.PlaybackState servicePlayState = playlist.state;
				boolean isNowPlaying = serviceActive && servicePlayState == AudioService.PlaybackState.Playing;
	    		if (isNowPlaying == false)
					menu.add(PLAY_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_play);
	    		if (serviceActive)
	    		{
					if (servicePlayState == AudioService.PlaybackState.Playing || servicePlayState == AudioService.PlaybackState.Preparing)
						menu.add(PAUSE_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_pause);
	    			if (servicePlayState != AudioService.PlaybackState.Stopped)
						menu.add(STOP_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null && (audioService.getPosition() > 0))
						menu.add(REWIND_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_rewind);
	    		}
	    		else if (audioCacheService.getProgress(track.uri) > 0)
					menu.add(REWIND_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_rewind);
    			// Delete is offered only when a cached copy exists.
    			if (track != null && audioCacheService.hasCachedFile(track.uri))
    				menu.add(DELETE_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_delete);
	    	}
		}
		// Share is appended last whenever shareEnabled is set, whatever else was added.
		if (shareEnabled)
			menu.add(SHARE_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
	}
    
    /**
     * Sets a track as the ringtone, notification or alarm sound once storage-write permission is
     * held. The request goes into the pending fields first. Without permission it shows a
     * rationale dialog or asks directly, and onRequestPermissionsResult finishes the job and
     * clears the pending fields; with permission it acts at once and clears them here.
     */
    private void requestSetSound(int type, int trackIndex)
	{
    	pendingPermissionAction = type;
    	pendingPermissionTrack = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
    			DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								{
									// The pending sound type doubles as the request code, so the
									// result callback knows which sound to set.
									ActivityCompat.requestPermissions(Podcast32441.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionAction);
								}
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								{
									// Declining or dismissing the rationale drops the pending
									// request.
									pendingPermissionAction = -1;
									pendingPermissionTrack = -1;
								}
								break;
						}
					}
				};
    			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionAction = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            }
            else
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
		else
		{
			// Unknown types set nothing but still clear the pending request below.
			switch (type)
			{
				case SET_RINGTONE_PERMISSION_REQUEST:
					setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case SET_NOTIFICATION_PERMISSION_REQUEST:
					setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case SET_ALARM_PERMISSION_REQUEST:
					setSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				
				default:
					break;
			}
			pendingPermissionAction = -1;
			pendingPermissionTrack = -1;
		}
	}
    
    /**
     * Asks the playlist manager to load the saved JSON list, passing maxAge in milliseconds. The
     * reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and on the latter the receiver
     * expands from resources instead.
     */
    private void requestPlaylistLoad(long maxAge)
    {
		Intent serviceIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.action.LOAD", null, Podcast32441.this, Podcast32441_PlaylistManager.class);
		serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", "Podcast32441_playlist.json");
		serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
    }
    
    /**
     * Called from the metadata task callbacks. It clears the task and the pending item at once,
     * then posts to the handler to swap the wait dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata)
    {
		loadTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
					String shoutcastInfo = "";
					// metadata is compared by reference with TrackMetadata.empty(). For real
					// stream data the title gains two line breaks and the song title, and a text
					// block of online status, listener counts and bitrate is built. Example: title
					// Live and song Tune give Live, a blank line, then Tune.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
							track.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
							track.title;
						String online = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						String listenersCurrent = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
						String listenersPeak = getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
						String listenersMax = getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						shoutcastInfo = online + listenersCurrent + listenersPeak + listenersMax + bitrate;
					}
					else
						trackInfoTitle = track.title;
					// Artist, album and year become empty strings, so onPrepareDialog hides those
					// sections; each new result starts scrolled to the top.
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog creates the dialog on first use and runs onPrepareDialog each
					// time, which copies these fields into the views.
					showDialog(TRACK_INFO_DIALOG_ID);
					hasNewStreamUri(track.uri);
				}
			});
		}
    }
    
	/**
	 * Background pass that reconciles each track's cache entry with the files on disk and with
	 * what the service is playing, returning whether anything changed. It reads the playlist and
	 * audioService fields owned by the main thread, and onPostExecute redraws the list only when
	 * something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean modified = false;
			// onStop clears the field on the main thread while this may still run.
			final AudioCacheService audioCacheService = Podcast32441.this.audioCacheService;
			if (playlist != null && audioCacheService != null)
			{
				// Storage availability and download permission are sampled once per pass.
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean allowAutomaticCaching = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean serviceActive = playlist.isSameAs(audioService.getPlaylist());
					AudioItem serviceTrack = serviceActive ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					// Cancellation is checked before each track, so onStop's cancel ends the pass
					// between tracks.
					for (int trackIndex = 0; trackIndex < trackCount && isCancelled() == false; trackIndex++)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track == null)
							continue;
						String loc = track.uri;
						boolean isServiceTrack = track.isSameAs(serviceTrack);
						if (audioCacheService.isRegistered(loc))
						{
							CacheItem cacheItem = audioCacheService.getCacheItem(loc);
							// A kept entry whose file is gone, or whose storage or file name is
							// unavailable, loses its keep flag.
							if (cacheItem.keep)
							{
								boolean fileIsComplete = storageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(loc))).exists();
								if (fileIsComplete == false)
								{
									audioCacheService.setKeep(loc, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileIsComplete = storageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(loc))).exists();
								if (fileIsComplete)
									audioCacheService.setKeep(loc, true);
								else
									audioCacheService.setState(loc, CacheItem.CacheState.NONE);
								modified = true;
							}
							// The state tested below is read from cacheItem after the updates
							// above.
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads resume only when automatic downloading is allowed,
							// and only for remote, non-live tracks.
							if (allowAutomaticCaching && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (track.isRemote() && track.type.isLiveStream() == false)
									audioCacheService.download(track.uri, false);
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
								// Stop playing or streaming of any track not being serviced.
								if (serviceActive == false || isServiceTrack == false)
								{
									audioCacheService.setState(loc, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}
						// The service's own track then gets its live state, STREAMING or PLAYING
						// while playing and PAUSED while paused; this runs even for tracks the
						// cache has not registered.
						if (serviceActive && isServiceTrack)
						{
							if (audioService.isPlaying())
							{
								CacheItem.CacheState playingCacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								audioCacheService.setState(loc, playingCacheState);
								modified = true;
							}
							else if (audioService.isPaused())
							{
								audioCacheService.setState(loc, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the keep and DOWNLOADED reconciliation runs, and
					// playback states are left as they are.
					int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && isCancelled() == false; trackIndex++)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track == null)
							continue;
						String loc = track.uri;
						if (audioCacheService.isRegistered(loc) == false)
							continue;
						CacheItem cacheItem = audioCacheService.getCacheItem(loc);
						if (cacheItem.keep)
						{
							boolean fileIsComplete = storageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(loc))).exists();
							if (fileIsComplete)
							{
								// No changes, leave file as is.
								continue;
							}
							audioCacheService.setKeep(loc, false);
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean fileIsComplete = storageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(loc))).exists();
							if (fileIsComplete)
							{
								audioCacheService.setKeep(loc, true);
							}
							else
								audioCacheService.setState(loc, CacheItem.CacheState.NONE);
						}
						else
							continue;
						// Reached only after a keep flag was cleared or a DOWNLOADED entry was
						// updated.
						modified = true;
					}
				}
			}
			return new Boolean(modified);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean modified = (Boolean)result;
			// A cancelled pass, such as one stopped in onStop, leaves the views alone.
			if (isCancelled() == false && modified)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{}
	}
    
    // BroadcastReceiver to handle completion of AudioCacheService events.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Status changes only redraw the rows.
			if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					// The deletion toast appears only when the URI belongs to this list.
					int trackIndex = playlist.indexOfUri(fromUri);
					if (trackIndex != -1)
					{
						Toast toast = Toast.makeText(Podcast32441.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
						if (toast != null)
							toast.show();
					}
				}
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String loadedFilename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
				// Either cache data file finishing its load starts a fresh sync and redraws the
				// rows.
				if (loadedFilename != null && (loadedFilename.equals("audio_cache.dat") || loadedFilename.equals("Podcast32441_cache.dat")))
				{
	            	syncTask = new CacheSyncTask();
	            	if (syncTask != null)
	                	syncTask.execute();
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ERROR".equals(action))
			{
				// Cache errors are shown as a toast when a message is present.
				String errorMessage = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast toast = Toast.makeText(Podcast32441.this, errorMessage, Toast.LENGTH_LONG);
					if (toast != null)
						toast.show();
				}
			}
		}
	}
    
	// BroadcastReceiver to handle completion of AudioService events.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Playback broadcasts are ignored unless the service holds this activity's list, so
			// another list's events do not move this screen's seek bar or title.
			if (isPlaylistActive() == false)
				return;
			if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.STATE");
				intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position counts as 0.
					int position = intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrent == null)
						timeCurrent = (TextView)findViewById(R.id.time_current);
					if (timeCurrent != null)
						timeCurrent.setText(TimeFormatter.formatMillis(position));
				}
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR".equals(action))
			{
				// A playback error replaces the track title, and setTrackTitle keeps it in
				// statusText for recreation.
				String errorMessage = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	// BroadcastReceiver to handle the completion of the SetRingtone IntentService.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	// BroadcastReceiver to handle load, save and expand requests for the playlist.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it asks whether the service had no
				// list or the list this screen showed until now.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands over the loaded list through its static current playlist
				// rather than in the broadcast.
				Playlist loadedPlaylist = Podcast32441_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Repeat is forced to OFF and shuffle comes from getShuffleMode before the
					// list reaches the service.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The freshly loaded list is written back to the JSON file.
					savePlaylistToFile();
		    		if (updateService)
		    		{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
		    		}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load, except that nothing is saved here, because the expand
				// request already asked the manager to save, and the spinner is stopped even when
				// no list came back.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast32441_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
		    		if (updateService)
		    		{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
		    		}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The extra must be a PlaylistManagerStatus constant name; valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						
						// Only expand errors stop the spinner; load and save errors change nothing
						// here.
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Nothing happens without a service or a list.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.beginCompare();
				// Both callers set the playlist field to loadedPlaylist first, so this compares
				// the service's list with the new one; when they already match, the index fix-up
				// is skipped.
				if (servicePlaylist.matches(playlist) == false)
				{
					// A service holding a different list is left alone and does not receive the
					// new one.
					if (servicePlaylist.isSameAs(loadedPlaylist) == false)
						return;
					// The service list's current index is trusted only while it still points at
					// the service's current item; otherwise the loaded list is searched by item,
					// then by URI. Example: the service plays X but reports index -1, and X sits
					// at 5 in the loaded list, so index 5 is selected.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false)
					{
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null)
						{
							trackIndex = loadedPlaylist.indexOf(serviceTrack);
							if (trackIndex == -1)
								trackIndex = loadedPlaylist.indexOfUri(serviceTrack.uri);
						}
						else
							trackIndex = -1;
					}
					// An index that could not be resolved, such as -1, leaves the loaded list's
					// own current index in place.
					if (loadedPlaylist.isValidIndex(trackIndex))
						loadedPlaylist.setCurrentIndex(trackIndex);
				}
				// The player state is copied even when the lists are identical. The context menu
				// reads playlist.state instead of asking the service.
				loadedPlaylist.state = audioService.getPlaybackState();
			}
			// Also reached when the service had no list, in which case it simply adopts the new
			// one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Selects and plays a track through the service. The index is set on the list even if nothing
	 * plays; the item is read from the adapter, so refreshList must have installed one, and
	 * without a connected service nothing starts.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (currentItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", trackIndex);
				if (audioCacheService != null)
				{
					// A saved cache position of 0 or more is sent as SEEK_TO, so playback resumes
					// where the track was left; the rewind menu entry resets that position to 0.
					int progress = audioCacheService.getProgress(currentItem.uri);
					if( progress >= 0)
						playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_TO", progress);
				}
				startService(playIntent);
				// Makes setTrackTitle look the title view up again.
				trackTitleView = null;
				// audioService can still be set after onServiceDisconnected cleared serviceBound;
				// binding with the play intent reconnects in that case.
				if (serviceBound == false)
				{
	    			serviceBindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Checks storage, the list, the index and the track type, then starts SetRingtoneService with
	 * the item, the list's folder and the sound type; each failed check shows its own toast
	 * instead.
	 */
	private void setSound(int trackIndex, int ringtoneType)
	{
		boolean externalStorageIsMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageIsMounted)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(Podcast32441.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean mobile = false;
						TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// Ringtones need telephony: a phone type of NONE means the device has no
						// phone radio, while a missing TelephonyManager is treated as a phone.
						// Notification and alarm sounds are allowed either way.
						if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
							mobile = true;
						if (mobile || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
							serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
						else
							Toast.makeText(Podcast32441.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(Podcast32441.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Podcast32441.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(Podcast32441.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Every caller in this class passes one of the three RingtoneManager types mapped here; any
	 * other value throws.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		if (ringtoneType == RingtoneManager.TYPE_ALARM)
			return getString(R.string.alarm_sound);
		if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
			return getString(R.string.ringtone);
		if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION)
			return getString(R.string.notification_sound);
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
    
	/**
	 * Evaluates to podcast_event.
	 */
	private static String getEventName()
	{
		return new StringBuilder("Podcast").toString().toLowerCase() + "_event";
	}
	
	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays of files, titles,
	 * descriptions and track types, and to save the result to the JSON file. A list built from
	 * just the key, modes and owner class is published as the manager's current playlist first.
	 * The local variable shadows the field, so the shown list stays until PLAYLIST_EXPANDED
	 * delivers the new one.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast32441_PlaylistManager.class);
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	// Same key as the static build in onCreate.
    	builder.key = "Podcast32441/podcast_playlist_488799_409637_32441";
    	builder.expandMode = Playlist.ExpandMode.MANUAL;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = Playlist.RepeatMode.OFF;
    	builder.ownerClass = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441_Episode";
    	Playlist playlist = builder.build();
		Podcast32441_PlaylistManager.setCurrentPlaylist(playlist);
		serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32441_track_files);
		serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32441_track_titles);
		serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32441_track_descriptions);
		serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32441_track_types);
		serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", "Podcast32441_playlist.json");
		serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// Shows the refresh spinner; the EXPANDED or ERROR_EXPANDING broadcast stops it.
		updateRefreshProgress();
	}
	
	/**
	 * Shows the current list, creating the adapter on first use and updating it afterwards,
	 * restores the scroll position saved by savePlaybackState, then plays any pending autoplay or
	 * first track.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		PlaylistAdapter adapter = null;
		if (recyclerView.getAdapter() == null)
		{
			// The cache service may still be null here; its connection callback hands it to the
			// adapter later.
			adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast32441);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheController(audioCacheService);
			}
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			// Starts at row 0 when nothing was saved.
			int listIndex = settings.getInt("listIndex", 0);
			if( layoutManager != null )
				layoutManager.scrollToPosition(listIndex);
		}
		// With no service yet, pending requests stay for the service connection to handle.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean wasNotPlaying = playlist.isSameAs(audioService.getPlaylist()) == false;
				// A pending track plays only when the service is stopped, or paused on another
				// list; a service that is playing keeps its track and the request is dropped.
				// Example: service playing another list, autoPlayTrack 2: nothing plays and the
				// field returns to -1.
				if (audioService.isStopped() || (audioService.isPaused() && wasNotPlaying))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (loadFirstTrack)
			{
				boolean wasNotPlaying = playlist.isSameAs(audioService.getPlaylist()) == false;
				if (audioService.isStopped() || (audioService.isPaused() && wasNotPlaying))
					playTrack(0);
			}
			else
				return;
			// Reached only after a pending request was handled.
			loadFirstTrack = false;
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast32441_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row, the player state name and the current track index in the
	 * activity's private preferences, where refreshList reads listIndex back; nothing is saved
	 * before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// playlist.state must be set by this point, since its name is stored.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity
					// moves further into the background.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when a service is connected and holds this activity's list; AudioServiceReceiver
	 * and the prev and next buttons depend on it.
	 */
	private boolean isPlaylistActive()
	{
		boolean playlistActive = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return playlistActive;
	}
	
	private boolean canWriteSettings()
	{
		boolean result = true;
		int currentAPIVersion = Build.VERSION.SDK_INT;
		if (currentAPIVersion >= Build.VERSION_CODES.M)
		{
			// Android Marshmallow
			result = Settings.System.canWrite(this);
		}
		// Older versions automatically have WRITE_SETTINGS permission
		return result;
	}
	
	/**
	 * When the refresh item exists the state is applied at once. refreshProgressing keeps it until
	 * stopRefreshProgress, so onCreateOptionsMenu applies it to a new item.
	 */
	private void updateRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshProgressing = true;
		}
		else
			refreshProgressing = true;
	}
	
	/**
	 * Clearing the action view brings back the refresh icon; the flag is cleared even when no menu
	 * item exists, so a later menu starts without the spinner.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshProgressing = false;
	}
	
	/**
	 * The list is published as the manager's current playlist before the SAVE request starts.
	 */
	private void savePlaylistToFile()
	{
		Intent serviceIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.action.SAVE", null, Podcast32441.this, Podcast32441_PlaylistManager.class);
		serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", "Podcast32441_playlist.json");
		Podcast32441_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Handles the player buttons: play hands this list to the service and plays its current index,
	 * or 0 without a list, while pause and stop go straight to the service.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					String eventName = getEventName();
					String eventData = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if(audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service holds this list it changes the track; otherwise only the list's
				// current index moves and the rows redraw, without starting playback.
				if (isPlaylistActive())
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Podcast32441.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Podcast32441.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				String message = (shuffleMode == Playlist.ShuffleMode.SHUFFLE) ?
					getString(R.string.audio_shuffle_is_on) :
					getString(R.string.audio_shuffle_is_off);
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Applies a repeat mode to the service and the list and stores its name under REPEAT_MODE in a
	 * separate preferences file. One Toast object is reused so repeated changes replace the text
	 * instead of queueing new toasts; null or empty text, as the options menu passes, shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences settings = getSharedPreferences("com.ValraDex.monaqachat_rasa2il_Mp3.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			if (toastText != null && toastText.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(toastText);
					toast.show();
				}
			}
	    }
	}
    
	/**
	 * One listener serves both OK and Cancel and tells them apart by the button code; dismissing
	 * the dialog, for example with Back, goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * A null URL never counts as new.
	 */
	private boolean hasNewStreamUri(String url)
	{
		// Make sure it isn't reporting the same bad html offence over and over.
		return url != null && url.equals(lastFailedStreamUri) == false;
	}
	
	/**
	 * Keeps the text in statusText so onSaveInstanceState and onCreate can restore it, and caches
	 * the title view after its first lookup.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}
	
	/**
	 * Asks the user to grant write-settings access. OK opens the system write-settings screen for
	 * this package under WRITE_SETTINGS_REQUEST, and onActivityResult then resumes the pending
	 * request through requestSetSound; Cancel or dismissal drops it.
	 */
	private void requestWriteSettings(int type, int trackIndex)
	{
		pendingPermissionAction = type;
		pendingPermissionTrack = trackIndex;
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ValraDex.monaqachat_rasa2il_Mp3"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						}
						break;
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						{
							pendingPermissionAction = -1;
							pendingPermissionTrack = -1;
						}
						break;
				}
			}
		};
    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionAction = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}
	
	@Override
	public String [] getParentClassNamesArray()
	{
		String [] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * The scroll position and player state are saved each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
    }
    
	/**
	 * Set true here; onPause sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast32441_activity_title);
		
		// The RecyclerView and its layout manager must exist before refreshList or
		// savePlaybackState run.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (screenId == -1)
			screenId = AnalyticsHelper.getScreenId(this, "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441");
		
		boolean currentHadTrackInfo = false;
		// Restores the track-info dialog fields, the failed stream URL, the status text and the
		// refresh flags written by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Records that an info fetch was in flight when the state was saved.
			currentHadTrackInfo |= (gettingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the launching intent carries no AutoPlayTrack.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		loadFirstTrack = false;
		
		// While the manager is still loading or expanding, no new request is made and the
		// receivers handle its reply. In this branch, expandability is computed only without saved
		// state, since saved state already carries it.
		if (Podcast32441_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32441_track_types, R.array.Podcast32441_track_files);
    			needRefreshAction = playlistExpandable;
    		}
			// An expand in progress shows the spinner.
			if(Podcast32441_PlaylistManager.isExpanding(this))
				updateRefreshProgress();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32441_track_types, R.array.Podcast32441_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = 0L;
				// maxAge is 0 when the track-info dialog was showing or an info fetch was pending
				// at save time; otherwise it is 24 h, 24 × 60 × 60 × 1000 = 86,400,000 ms.
				if (showingTrackInfo == false && currentHadTrackInfo == false)
					maxAge = 24L * 60L * 60L * 1000L;
				requestPlaylistLoad(maxAge);
			}
			else
			{
		    	// A list that cannot be expanded is built directly from the four resource arrays
		    	// and shown at once.
		    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		    	builder.key = "Podcast32441/podcast_playlist_488799_409637_32441";
		    	builder = builder.addTracks(this, R.array.Podcast32441_track_files, R.array.Podcast32441_track_titles, R.array.Podcast32441_track_descriptions, R.array.Podcast32441_track_types);
		    	builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
		    	builder.repeatMode = Playlist.RepeatMode.OFF;
		    	builder.ownerClass = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441_Episode";
		    	playlist = builder.build();
				refreshList();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}
	
    /**
     * Managed-dialog IDs shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_WAIT_DIALOG_ID = 3;
	
	/**
	 * Creates the two managed dialogs; their content is filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its text views and scroll view.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closing the info dialog, by OK or by cancelling, stops it from being
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				return dialog;
			}
			
			case TRACK_INFO_WAIT_DIALOG_ID:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the wait stops the running fetch and discards the dialog, so the next
				// request builds a new one; with no task running, the cancel does nothing more.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    		{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							gettingTrackInfoItem = null;
							removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}
	 
	/**
	 * Fills the info dialog from the track-info fields or, for the wait dialog, starts the
	 * metadata fetch for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				{
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider and text are set to GONE when its text is
					// empty, so no blank heading takes space; showTrackInfo sets artist, album and
					// year to empty strings.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
				}
				{
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
				}
				{
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
				}
				{
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
				}
				{
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The restore is posted to the scroll view's queue rather than run
								// at once, so it happens after this setup pass; trackInfoScrollY
								// comes from instance state or is 0.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == TRACK_INFO_WAIT_DIALOG_ID)
		{
			// Preparing the wait dialog is what starts the fetch. Live streams fetch remote info,
			// assets go through AssetMetadataTask, and every other track goes through FileMetadataTask.
			final AudioItem trackItem = gettingTrackInfoItem;
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
					// A live-stream URL equal to lastFailedStreamUri, or a null URL, skips the fetch and
					// shows the info without server data.
					if (hasNewStreamUri(trackItem.uri))
					{
						gettingTrackInfoItem = trackItem;
						ShoutcastMetadataTask.DownloadCallback listener = new ShoutcastMetadataTask.DownloadCallback()
						{
							@Override
							public void onDownloaded(TrackMetadata metadata)
							{
								showTrackInfo(trackItem, metadata);
							}

							@Override
							public void onError(String message, int code)
							{
								// A stream whose lookup failed is not asked again.
								lastFailedStreamUri = trackItem.uri;
								showTrackInfo(trackItem, TrackMetadata.empty());
							}
						};
						loadTask = new ShoutcastMetadataTask(listener);
						ShoutcastMetadataTask metadataTask = (ShoutcastMetadataTask)loadTask;
						metadataTask.execute(new String[]{trackItem.uri});
					}
					else
						showTrackInfo(trackItem, TrackMetadata.empty());
					return;
				}
				gettingTrackInfoItem = trackItem;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// Local and asset tracks show only their title and description, since the
						// callback passes empty metadata to showTrackInfo.
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				};
				if (trackItem.isAsset())
				{
					loadTask = new AssetMetadataTask(listener);
					AssetMetadataTask assetTask = (AssetMetadataTask)loadTask;
					try
					{
						String resolvedUri = trackItem.uri;
						// Assets are opened under the list's folder when one is set. Example:
						// folder audio and URI ep1.mp3 open audio/ep1.mp3.
						String folder = playlist.folder;
						String filename = resolvedUri;
						if (folder != null && "".equals(folder) == false)
							filename = folder + "/" + filename;
						AssetFileDescriptor asset = getAssets().openFd(filename);
						assetTask.execute(new AssetFileDescriptor[]{asset});
					}
					catch (IOException e)
					{
						// A missing asset clears the fetch and, through the handler, replaces the
						// wait dialog with an error toast naming the URI.
						e.printStackTrace();
						loadTask = null;
						gettingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
									String message = getString(R.string.error_unable_to_load_track) + " " + trackItem.uri;
						            Toast toast = Toast.makeText(Podcast32441.this, message, Toast.LENGTH_LONG);
									if (toast != null)
										toast.show();
						            showingTrackInfo = false;
								}
							});
						}
					}
					return;
				}
				// Tracks that are neither live streams nor assets go to FileMetadataTask with
				// their URI.
				loadTask = new FileMetadataTask(listener);
				FileMetadataTask metadataTask = (FileMetadataTask)loadTask;
				metadataTask.execute(new String[]{trackItem.uri});
			}
			else
			{
		        // Without a track, the wait dialog is removed and an error toast is shown.
		        if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
				            String message = getString(R.string.error_unable_to_load_track);
				            Toast toast = Toast.makeText(Podcast32441.this, message, Toast.LENGTH_LONG);
							if (toast != null)
				            	toast.show();
				            showingTrackInfo = false;
						}
					});
				}
			}
		}
	}

	/**
	 * Inflates the options menu and trims it: share is pinned as an action or removed according to
	 * showShareAction, and refresh stays only while needRefreshAction holds, picking up the
	 * spinner if an expand is still running.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressing)
				updateRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Decodes a context-menu choice, where the item ID is the track index and the group ID the
	 * action; an ID of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
    	// Handle item selection
    	int trackIndex = item.getItemId();
    	if (trackIndex != -1)
    	{
	    	int group = item.getGroupId();
			switch (group)
			{
				case RINGTONE_CONTEXT_GROUP:
					{
						// The sound entries first open the write-settings screen when that access
						// is missing, then request storage permission, before setSound runs.
						if (canSetRingtone)
						{
							if (canWriteSettings())
								requestSetSound(SET_RINGTONE_PERMISSION_REQUEST, trackIndex);
							else
								requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST, trackIndex);
						}
					}
					break;
				
				case NOTIFICATION_CONTEXT_GROUP:
					{
						if (canSetNotification)
						{
							if (canWriteSettings())
								requestSetSound(SET_NOTIFICATION_PERMISSION_REQUEST, trackIndex);
							else
								requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST, trackIndex);
						}
					}
					break;
				
				case ALARM_CONTEXT_GROUP:
					{
						if (canSetAlarm)
						{
							if (canWriteSettings())
								requestSetSound(SET_ALARM_PERMISSION_REQUEST, trackIndex);
							else
								requestWriteSettings(SET_ALARM_PERMISSION_REQUEST, trackIndex);
						}
					}
					break;
				
				case GET_INFO_CONTEXT_GROUP:
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null)
							{
								boolean isShoutcast = currentItem.type.isLiveStream();
								// Setting the item before showDialog is what lets onPrepareDialog
								// start the fetch.
								gettingTrackInfoItem = currentItem;
								showDialog(TRACK_INFO_WAIT_DIALOG_ID);
							}
						}
					}
					break;
				
				case START_DOWNLOAD_CONTEXT_GROUP:
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote() && currentItem.type.isLiveStream() == false)
							{
								// A new request code per download keeps the autoplay
								// PendingIntents of different downloads from being merged.
								int requestCode = IdGenerator.next();
								PendingIntent playIntent = createPlayIntent(Podcast32441.this, playlist, trackIndex, currentItem.title, requestCode);
								if (playIntent != null)
								{
									// A bound cache service downloads directly; otherwise the
									// request goes out as a DOWNLOAD intent carrying the same
									// autoplay PendingIntent.
									if (audioCacheService != null)
									{
										audioCacheService.startDownload(currentItem.uri, false, true, playIntent);
									}
									else
									{
										Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", currentItem.uri);
										intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", true);
										intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY_INTENT", playIntent);
										startService(intent);
									}
									String eventName = getEventName();
									String analyticsName = getActivityTitleForAnalytics();
								}
								else
									Toast.makeText(Podcast32441.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				
				case DOWNLOAD_CONTEXT_GROUP:
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote() && currentItem.type.isLiveStream() == false)
							{
								if (audioCacheService != null)
								{
									// Plain download, without autoplay.
									audioCacheService.download(currentItem.uri, false);
								}
								else
								{
									Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", currentItem.uri);
									intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				
				case STOP_DOWNLOAD_CONTEXT_GROUP:
					{
						if (playlist != null && audioCacheService != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null)
							{
								audioCacheService.cancelDownload(currentItem.uri);
							}
						}
					}
					break;
				
				case STREAM_CONTEXT_GROUP:
				case PLAY_CONTEXT_GROUP:
					{
						// Stream and Play both go through playTrack.
						playTrack(trackIndex);
						String eventName = getEventName();
						String analyticsName = getActivityTitleForAnalytics();
					}
					break;
				
				case PAUSE_CONTEXT_GROUP:
					{
						// Pause and stop act only on the current track of the list the service
						// holds.
						if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				
				case STOP_CONTEXT_GROUP:
					{
						if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				
				case REWIND_CONTEXT_GROUP:
					{
						if (audioService != null && playlist != null)
						{
							boolean serviceActive = playlist.isSameAs(audioService.getPlaylist());
							boolean isNowPlaying = serviceActive && playlist.isCurrentIndex(trackIndex);
							boolean updateAdapter = false;
							// The playing track is sought to 0 and its saved position cleared; any
							// other track only loses its saved position, so its next playTrack
							// starts from the beginning.
							if (isNowPlaying)
							{
								audioService.playerType = 2;
								audioService.setActive(true);
								audioService.seekTo(0);
								updateAdapter = true;
								if (audioCacheService != null)
									audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
								updateAdapter = true;
							}
							if (updateAdapter)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				
				case DELETE_CONTEXT_GROUP:
					{
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null)
							{
								if (audioCacheService != null)
								{
									// Deletion is direct when bound, otherwise sent as a DELETE
									// intent; the DELETED broadcast then shows a toast.
									audioCacheService.deleteCachedFile(track.uri);
								}
								else
								{
									Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", track.uri);
									startService(intent);
								}
							}
						}
					}
					break;
				
				case SHARE_CONTEXT_GROUP:
					{
						if (shareEnabled)
						{
							Intent shareIntent = null;
							if (playlist != null)
							{
								AudioItem track = playlist.getItem(trackIndex);
								if (track != null)
								{
									// The share text comes from describeTrack, with the screen
									// title as fallback when the result is empty.
									String text = describeTrack(track);
									if (text.length() == 0)
										text = getString(R.string.listening_to, AnalyticsHelper.getScreenTitle(this, screenId));
									shareIntent = new Intent(android.content.Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
								}
								else
								Toast.makeText(Podcast32441.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(Podcast32441.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							if (shareIntent != null)
								startActivity(shareIntent);
						}
					}
					break;
				
				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group reports true.
			return true;
    	}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * The go-to-current-track item shows only when the service holds this list and the list has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean active = (playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()));
			boolean visible = false;
			if (active)
			{
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1)
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Items not marked handled are passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
        // Handle item selection
        switch (item.getItemId())
		{
			case R.id.preferences:
				{
					Intent intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
				}
				handled = true;
				break;
			
			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				break;
			
			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				break;
			
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			
			// Opens the episode screen for the service's current track, like onItemClick but with
			// startActivity directly; with no current track a no_current_track toast is shown.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (sameList && currentIndex != -1)
					{
						Intent activityIntent = new Intent(this, Podcast32441_Episode.class);
						activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);     
						activityIntent.putExtra("TRACK_INDEX", currentIndex);
						Podcast32441_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(activityIntent);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			
			case R.id.share:
				{
					String text = "";
					// With a loaded track, the text comes from the service: its now-playing text,
					// unless it equals the no_track string, followed by the track URI. Otherwise
					// the list's current track is described. Example: now-playing Tune and URI u
					// give the listening_to text for Tune, a space, then u.
					if (audioService != null && audioService.isTrackLoaded())
					{
						String track = audioService.getNowPlayingText();
						if (track != null && track.length() > 0 && track.equals(getString(R.string.no_track)) == false)
							text = getString(R.string.listening_to, track);
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							if (text.length() > 0)
								text += " ";
							text += audioItem.uri;
						}
					}
					else
					{
						if (playlist != null && playlist.getCurrentIndex() != -1)
						{
							text = describeTrack(playlist.getCurrentItem());
						}
					}
					if (text.length() == 0)
						text = getString(R.string.listening_to, AnalyticsHelper.getScreenTitle(this, screenId));
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					startActivity(shareIntent);
					handled = true;
					break;
				}
			
			case R.id.refresh:
				{
					// The scroll position is saved before the list is rebuilt.
					savePlaybackState();
					expandPlaylist();
					handled = true;
					String eventName = getEventName();
					String analyticsName = getActivityTitleForAnalytics();
				}
				break;
			
			case R.id.stop:
				{
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					handled = true;
				}
				break;
			
			default:
				break;
		}
        if (handled == false)
        {
			if (super.onOptionsItemSelected(item))
	        	return true;
			return false;
		}
		return true;
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Stops any metadata fetch and drops the service reference; unbinding is left to onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
    public void onBackPressed()
	{
        super.onBackPressed();
    }
	
	/**
	 * Saves the track-info and refresh state under the keys onCreate reads back. The dialog's
	 * scroll offset is written only while the dialog is showing; otherwise onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if( gettingTrackInfoItem != null )
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
			    trackInfoScrollY = scrollView.getScrollY();
			    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
    /**
     * Binds the services and registers the receivers for the visible period; onStop undoes each
     * step.
     */
    @Override
    protected void onStart()
	{
		super.onStart();
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is bound with BIND_AUTO_CREATE but not started, using a START action
		// intent with player type 2.
		if (serviceBound == false && serviceBindRequested == false)
		{
			serviceBindRequested = true;
			Intent playIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// when it is already bound, its cache files are loaded again instead.
		if( cacheServiceBound == false && cacheBindRequested == false )
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if( cacheServiceBound && audioCacheService != null )
		{
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast32441_cache.dat");
		}
		// Each receiver is registered only while its field is null, and onStop nulls the field
		// after unregistering, so a start-stop cycle registers each receiver once.
		if( audioCacheServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}
	
	/**
	 * Tears down in this order: save an expandable list unless the manager is busy, cancel the
	 * sync, unbind the audio service, detach the cache from the adapter, ask the cache to save,
	 * unbind it, unregister the receivers, forget the views and stop the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			boolean loading = Podcast32441_PlaylistManager.isLoadingOrExpanding(this);
			if (loading == false)
			{
				savePlaylistToFile();
			}
		}
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		
		if (serviceBound || serviceBindRequested)
		{
			// unbindService also covers a bind that was requested but has not connected yet.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if( adapter != null )
			adapter.setCacheController(null);
		
		// Runs before audioCacheService is nulled below, so the service is passed while the field
		// still holds it.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if( cacheServiceBound || cacheBindRequested )
		{
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Back from the write-settings screen: with access granted, the pending sound request
	 * continues through requestSetSound, which may still ask for storage permission; without it
	 * the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST:
				if (canWriteSettings())
				{
					if (pendingPermissionAction != -1 && pendingPermissionTrack != -1)
						requestSetSound(pendingPermissionAction, pendingPermissionTrack);
				}
				else
				{
					pendingPermissionAction = -1;
					pendingPermissionTrack = -1;
				}
				break;
				
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The request code is the pending sound type, and only the first result is checked since one
	 * permission is requested. The pending fields are cleared afterwards for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_PERMISSION_REQUEST:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						int trackIndex = pendingPermissionTrack;
						setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
				
			case SET_NOTIFICATION_PERMISSION_REQUEST:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						int trackIndex = pendingPermissionTrack;
						setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					
				}
				break;
				
			case SET_ALARM_PERMISSION_REQUEST:
				{
					
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						int trackIndex = pendingPermissionTrack;
						setSound(trackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionAction = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * On return to an expandable list, an EXPANDED status rebuilds it from resources and a SAVED
	 * status reloads the file with a 24 h maximum age; other statuses leave it alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			ActivityLifecycleHelper.onActivityRestart();
			PlaylistManagerStatus status = Podcast32441_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistManagerStatus.SAVED)
				requestPlaylistLoad(24L * 60L * 60L * 1000L);
		}
	}
	
    /**
     * Loads the content ad again into the same layout used in onCreate.
     */
    @Override
	public void onDelayedAdLoad()
	{
        super.onDelayedAdLoad();
    	LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
    }
	
	/**
	 * A swatch value of -1 leaves toolbarColor unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor)
	{
		if (swatchRgb != -1)
			toolbarColor = swatchRgb;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
