/*
 * Shows one podcast's episode list and drives its playback and caching through two bound services
 * and a playlist manager service. onCreate asks the manager to load the saved playlist or expand
 * it from the track arrays, and the manager answers with local broadcasts. Receiver turns those
 * broadcasts into a new playlist, then syncServicePlaylist hands it to AudioService and syncCache
 * reconciles AudioCacheService's per-track states and redraws the rows. Both services are bound in
 * onStart and released in onStop, so audioService and audioCacheService are null outside that
 * window and each use checks them. Stream metadata arrives through
 * Podcast32440_StreamStatusCallback, which fills the track fields that onCreateDialog reads.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

/**
 * The episode list of podcast 32440, on the podcast list template (Podcast32441) with this screen's
 * playlist manager, files, arrays, row layout and episode screen. The list comes from the feed
 * through the manager (LOAD, else EXPAND); a row tap opens the episode, a long press plays, pauses,
 * stops, rewinds or deletes it.
 */
public class Podcast32440 extends AndromoActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static final String P = "com.ValraDex.monaqachat_rasa2il_Mp3.";
	/**
	 * Receiver compares incoming actions against this prefix plus "broadcast.", so it must match
	 * the prefix the manager puts on the broadcasts it sends.
	 */
	private static final String MANAGER = Podcast32440_PlaylistManager.getPackagePrefix();
	private static final String EXTRA = P + "PlaylistManager.extra.";
	private static final String PLAYLIST_FILE = "Podcast32440_playlist.json";
	private static final String CACHE_FILE = "Podcast32440_cache.dat";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; passed as the saved playlist file's maximum age, so a
	 * file older than one day is reported as not loaded and the list is expanded again.
	 */
	private static final long ONE_DAY = 24L * 60L * 60L * 1000L;
	// Menu group ids select the action; the item id carries the track index.
	private static final int STOP_DOWNLOAD_CONTEXT_GROUP = 13;
	private static final int STREAM_CONTEXT_GROUP = 14;
	private static final int PLAY_CONTEXT_GROUP = 15;
	private static final int PAUSE_CONTEXT_GROUP = 16;
	private static final int STOP_CONTEXT_GROUP = 17;
	private static final int REWIND_CONTEXT_GROUP = 18;
	private static final int DELETE_CONTEXT_GROUP = 19;
	/**
	 * Shared with the static helpers below; onCreateDialog builds this dialog only while
	 * trackInfoShown is true.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Static, so one helper serves every instance; it is used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * Set once in onCreate; it picks load-versus-build at startup, whether the refresh item
	 * exists, whether onStop saves, and whether onRestart checks the manager's status.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * True when an expand started before the options menu existed; onCreateOptionsMenu then starts
	 * the spinner once refreshMenuItem is found.
	 */
	private boolean refreshProgressing;
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while the
	 * connection is still pending; onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean serviceBindRequested;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private LocalBroadcastManager localBroadcastManager;
	private BroadcastReceiver receiver;

	// Track info for dialog 2, filled by Podcast32440_StreamStatusCallback and the Podcast32440_TrackInfo* classes.
	String errorMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackFile;
	/**
	 * Guards onCreateDialog: without it, showDialog(2) falls through to the superclass instead of
	 * showing stale or empty fields.
	 */
	boolean trackInfoShown;

	/**
	 * A deferred "play trackIndex" request for the audio service, which a download started with
	 * autoplay sends when the file is in. It carries a PendingIntent asking this screen's playlist
	 * manager to load the saved playlist, should the service hold another one by then.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent playIntent = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		// Player type 2 is the same value this screen passes in syncServicePlaylist, playTrack and
		// onStart.
		playIntent.putExtra(P + "extra.PLAYER_TYPE", 2);
		if (playlist != null)
			playIntent.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", MANAGER);
		if (title != null && title.length() > 0)
			playIntent.putExtra(P + "extra.TITLE", title);
		Intent loadIntent = Podcast32440_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
		// A fresh request code on each call keeps this load PendingIntent from matching an earlier
		// one for an equal intent, which flags 0 would hand back unchanged.
		playIntent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
		// With flags 0, an existing PendingIntent with the same requestCode and an equal intent is
		// returned with its old extras, so callers need distinct codes per track.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/** A stream's status from its server: the episode's info, with the song on air as comment. */
	static void applyTrackMetadata(Podcast32440 podcast, AudioItem item, TrackMetadata metadata)
	{
		// Order matters: the flag is cleared, the fields are filled, the cached dialog is removed,
		// and the flag is set again just before showDialog, so onCreateDialog rebuilds from the
		// new values.
		resetTrackInfoState(podcast);
		podcast.trackTitle = item.title;
		// Artist, album and genre are left empty, so onCreateDialog skips them and the message
		// holds only the song title and the item's uri.
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackGenre = "";
		podcast.trackComment = metadata.getSongTitle();
		podcast.trackFile = item.uri;
		refreshTrackDisplay(podcast);
		podcast.trackInfoShown = true;
		podcast.showDialog(TRACK_INFO_DIALOG_ID);
	}

	/** Forgets the info shown last, before new info is filled in. */
	static void resetTrackInfoState(Podcast32440 podcast)
	{
		podcast.trackInfoShown = false;
	}

	/** Drops the built info dialog, so that the next showDialog(2) builds it from the fields. */
	static void refreshTrackDisplay(Podcast32440 podcast)
	{
		podcast.removeDialog(TRACK_INFO_DIALOG_ID);
	}

	/** Info came: a server error from an earlier request no longer stands. */
	static void clearErrorMessage(Podcast32440 podcast)
	{
		podcast.errorMessage = null;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Other dialog ids go to the superclass, and so does id 2 before any info has been filled
		// in.
		if (id != TRACK_INFO_DIALOG_ID || trackInfoShown == false)
			return super.onCreateDialog(id);
		StringBuilder text = new StringBuilder();
		// Non-empty fields are joined with newlines, e.g. empty artist, album and genre plus
		// comment "A" and file "B" give the two lines "A" and "B"; the title falls back to the
		// string resource when trackTitle is empty.
		for (String line : new String[] {trackArtist, trackAlbum, trackGenre, trackComment, trackFile})
			if (line != null && line.length() > 0)
				text.append(text.length() > 0 ? "\n" : "").append(line);
		return new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_info_dialog_title))
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	private final ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service reference may come back null, which is why the playlist sync below
			// checks audioService first.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null)
				syncServicePlaylist();
			// Runs even without a playlist; syncCache then returns at once.
			syncCache();
			// Rebuilds the menu so that goto_current_track's visibility reflects the service that
			// just connected.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private final ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache service's file is set and preloaded before the rows use it as their cache
			// controller.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile(CACHE_FILE);
			// Called before syncCache because syncCache returns without redrawing when there is no
			// playlist yet, and the adapter still needs the new controller.
			refreshList();
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Nulled so that refreshList hands the adapter no controller and the checks elsewhere
			// skip cache work.
			audioCacheService = null;
			refreshList();
		}
	};

	/**
	 * A service holding another screen's list keeps it. Otherwise (no list yet, or this list loaded
	 * or expanded again) it takes this copy, set on the track the service is on.
	 */
	private void syncServicePlaylist()
	{
		Playlist servicePlaylist = audioService.getPlaylist();
		// Returns early when the service holds a non-empty list that is not this one.
		if (servicePlaylist != null && servicePlaylist.size() > 0 && servicePlaylist.isSameAs(playlist) == false)
			return;
		// The service holds a different object for the same list, such as a freshly loaded copy,
		// so the current position is carried over. If the service's current item sits at index 4
		// of the new list, the index becomes 4; if the item is gone, the service list's own index,
		// say 3, is kept.
		if (servicePlaylist != null && servicePlaylist != playlist)
		{
			int trackIndex = playlist.indexOf(audioService.getCurrentItem());
			playlist.setCurrentIndex(trackIndex != -1 ? trackIndex : servicePlaylist.getCurrentIndex());
		}
		audioService.setPlaylist(playlist);
		// The type and active flag are set each time, because the service may have been serving
		// another player.
		audioService.playerType = 2;
		audioService.setActive(true);
	}

	/**
	 * Brings the cache's records of this list in line with the files on disk and with the audio
	 * service: a kept or downloaded entry whose file is gone is dropped, a downloaded one whose file
	 * is there is kept; a track the service no longer plays is stopped, and the one it plays shows
	 * playing, streaming or paused.
	 */
	private void syncCache()
	{
		if (playlist == null || audioCacheService == null)
			return;
		boolean active = isPlaylistActive();
		boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
		for (int trackIndex = 0; trackIndex < playlist.size(); trackIndex++)
		{
			String uri = playlist.getTrackUri(trackIndex);
			// A track counts as the service's only when this list is the service's list and the
			// item matches the service's current item.
			boolean isServiceTrack = active && playlist.getItem(trackIndex).isSameAs(audioService.getCurrentItem());
			if (audioCacheService.isRegistered(uri))
			{
				CacheItem cacheItem = audioCacheService.getCacheItem(uri);
				// A file counts as complete only if external storage is available, a file name is
				// recorded and that file exists on disk.
				boolean fileIsComplete = storageAvailable && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
				if (cacheItem.keep && fileIsComplete == false)
					audioCacheService.setKeep(uri, false);
				else if (cacheItem.keep == false && cacheItem.state == CacheItem.CacheState.DOWNLOADED)
				{
					if (fileIsComplete)
						audioCacheService.setKeep(uri, true);
					else
						audioCacheService.setState(uri, CacheItem.CacheState.NONE);
				}
				// Leftover PLAYING or STREAMING states on tracks the service is not on become
				// STOPPED; this step is skipped when no audio service is bound, since the truth is
				// then unknown.
				if (audioService != null && isServiceTrack == false && (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING))
					audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
			}
			// Runs for unregistered uris too, so the service's current track always shows
			// STREAMING, PLAYING or PAUSED to match the service.
			if (isServiceTrack && audioService.isPlaying())
				audioCacheService.setState(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			else if (isServiceTrack && audioService.isPaused())
				audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
		}
		refreshList();
	}

	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isServiceOn(int trackIndex)
	{
		// True only for the track at this list's current index, and only while the service is
		// playing this list.
		return isPlaylistActive() && playlist.isCurrentIndex(trackIndex);
	}

	/** The rows show the current playlist with the cache's state of each track. */
	private void refreshList()
	{
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The adapter is created once; afterwards it is updated in place. Either the playlist or
		// the controller may be null at that point.
		if (adapter == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast32440));
		else
		{
			adapter.setPlaylist(playlist);
			adapter.setCacheController(audioCacheService);
		}
	}

	private final class Receiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fromUri = intent.getStringExtra(P + "extra.FROM_URI");
			// Both outcomes take the manager's current playlist as this screen's list.
			if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				Playlist loadedPlaylist = Podcast32440_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The sync reads the service's playlist, so it waits until the service is
					// bound.
					if (audioService != null)
						syncServicePlaylist();
					syncCache();
					supportInvalidateOptionsMenu();
				}
				// Only an expand turns the spinner off, because a plain load never starts it.
				if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action))
					stopRefreshProgress();
			}
			else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
				expandPlaylist();
			else if ((MANAGER + "broadcast.ERROR").equals(action))
			{
				// Only an error during expanding stops the spinner; other manager errors leave it
				// as it is.
				if (PlaylistManagerStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS")))
					stopRefreshProgress();
			}
			else if ((P + "AudioCache.broadcast.LOADED").equals(action))
				syncCache();
			else if ((P + "AudioCache.broadcast.DELETED").equals(action))
			{
				// Shows the toast only when the deleted file belongs to a track in this list.
				if (playlist != null && playlist.indexOfUri(fromUri) != -1)
					Toast.makeText(Podcast32440.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
			else if ((P + "AudioCache.broadcast.ERROR").equals(action))
			{
				String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast32440.this, message, Toast.LENGTH_LONG).show();
			}
			else if (recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * maxAge is in milliseconds; the manager reports an older file as not loaded, and the list is
	 * then expanded from the feed.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent serviceIntent = new Intent(MANAGER + "action.LOAD", null, this, Podcast32440_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		serviceIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	private Playlist.PlaylistBuilder newPlaylistBuilder()
	{
		// Shared by expandPlaylist and the non-expandable path in onCreate, so both lists carry
		// the same key, expand mode and owner class.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Podcast32440/podcast_playlist_32440";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.ownerClass = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440_Episode";
		return builder;
	}

	/** The manager builds the list from the track arrays (reading the feed) and saves it. */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent(MANAGER + "action.EXPAND", null, this, Podcast32440_PlaylistManager.class);
		// Sets a fresh, empty list with this screen's settings as the manager's current playlist
		// before the expand is started.
		Podcast32440_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
		serviceIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast32440_track_files);
		serviceIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast32440_track_titles);
		serviceIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast32440_track_descriptions);
		serviceIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast32440_track_types);
		serviceIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		serviceIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// The spinner starts after the request, or is held until the menu exists.
		updateRefreshProgress();
	}

	private void savePlaylistToFile()
	{
		// The manager saves its current playlist, so this screen's list must be set as current
		// first.
		Podcast32440_PlaylistManager.setCurrentPlaylist(playlist);
		Intent serviceIntent = new Intent(MANAGER + "action.SAVE", null, this, Podcast32440_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		startService(serviceIntent);
	}

	/** The refresh item spins until the expand is done; before the menu exists the spin waits for it. */
	private void updateRefreshProgress()
	{
		// Without a menu item, the flag remembers that the spinner is pending, for
		// onCreateOptionsMenu to apply.
		refreshProgressing = (refreshMenuItem == null);
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
	}

	private void stopRefreshProgress()
	{
		refreshProgressing = false;
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
	}

	/** Plays the track from where the cache service saved its position. */
	private void playTrack(int trackIndex)
	{
		if (audioService == null)
			return;
		// The index is set on the playlist before it is handed to the service, so the service
		// starts on that track.
		playlist.setCurrentIndex(trackIndex);
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		playIntent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		if (audioCacheService != null)
			playIntent.putExtra(P + "extra.SEEK_TO", audioCacheService.getProgress(playlist.getTrackUri(trackIndex)));
		startService(playIntent);
	}

	/** The episode screen gets the index in the intent and the playlist through the manager. */
	private Intent episodeIntent(int trackIndex)
	{
		Intent activityIntent = new Intent(this, Podcast32440_Episode.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task, closing whatever
		// sits above it, instead of stacking a new one.
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activityIntent.putExtra("TRACK_INDEX", trackIndex);
		Podcast32440_PlaylistManager.setCurrentPlaylist(playlist);
		return activityIntent;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
			ActivityLifecycleHelper.launch(this, new ActivityLauncher(this, episodeIntent(position)));
	}

	/**
	 * A web episode not in the cache can be streamed (or its download cancelled); any other is
	 * played. Pause and stop apply to the track the service is on; rewind to a track with a
	 * position; delete to a downloaded one.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
		if (track == null || audioCacheService == null)
			return;
		menu.setHeaderTitle(track.title);
		CacheItem.CacheState state = audioCacheService.getState(track.uri);
		// Both flags hold only while the service is on this very track of this list.
		boolean playing = isServiceOn(trackIndex) && audioService.isPlaying();
		boolean paused = isServiceOn(trackIndex) && audioService.isPaused();
		// Branches on a remote, non-live episode with no cached file; a live stream or a cached or
		// local file gets Play unless it is already playing.
		if (track.isRemote() && track.type.isLiveStream() == false && audioCacheService.hasCachedFile(track.uri) == false)
		{
			if (state == CacheItem.CacheState.DOWNLOADING)
				menu.add(STOP_DOWNLOAD_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_cancel_download);
			// Stream is offered only when the track is not already streaming, downloading,
			// downloaded or playing; for example, a DOWNLOADING track shows Cancel download but
			// not Stream.
			if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
				menu.add(STREAM_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_stream);
		}
		else if (playing == false)
			menu.add(PLAY_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_play);
		if (playing)
			menu.add(PAUSE_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_pause);
		if (playing || paused)
			menu.add(STOP_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_stop);
		// While the service holds the track, its position decides whether Rewind appears;
		// otherwise the cache's saved progress does.
		if ((playing || paused) ? audioService.getPosition() > 0 : audioCacheService.getProgress(track.uri) > 0)
			menu.add(REWIND_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_rewind);
		if (audioCacheService.hasCachedFile(track.uri))
			menu.add(DELETE_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu stored the track index as the item id, and the group id selects
		// the action.
		int trackIndex = item.getItemId();
		AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
		// An index no longer in the list, or a missing playlist, is handed to the superclass.
		if (track == null)
			return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
			case STOP_DOWNLOAD_CONTEXT_GROUP:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(track.uri);
				break;

			case STREAM_CONTEXT_GROUP:
			case PLAY_CONTEXT_GROUP:
				playTrack(trackIndex);
				break;

			case PAUSE_CONTEXT_GROUP:
			case STOP_CONTEXT_GROUP:
				if (isServiceOn(trackIndex))
					startService(new Intent(item.getGroupId() == PAUSE_CONTEXT_GROUP ? audioService.getPauseAction() : audioService.getStopAction(), null, this, AudioService.class));
				break;

			// The next play starts at 0; the service seeks there too when it is on this track.
			case REWIND_CONTEXT_GROUP:
				if (isServiceOn(trackIndex))
					audioService.seekTo(0);
				if (audioCacheService != null)
					audioCacheService.setProgress(track.uri, 0);
				// Redraws the rows so that the cleared progress shows.
				refreshList();
				break;

			case DELETE_CONTEXT_GROUP:
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(track.uri);
				else
					startService(new Intent(P + "AudioCache.action.DELETE", null, this, AudioCacheService.class).putExtra(P + "extra.FROM_URI", track.uri));
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
		// Sharing is not offered on this screen.
		menu.removeItem(R.id.share);
		// The refresh item exists only for expandable lists; otherwise it is removed and
		// refreshMenuItem stays null.
		refreshMenuItem = playlistExpandable ? menu.findItem(R.id.refresh) : null;
		if (refreshMenuItem == null)
			menu.removeItem(R.id.refresh);
		else if (refreshProgressing)
			updateRefreshProgress();
		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shown only while the service plays this list and is on one of its tracks.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
			item.setVisible(isPlaylistActive() && playlist.getCurrentIndex() != -1);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			case R.id.goto_current_track:
				// Checked again because the service may have changed tracks since the menu was
				// prepared.
				if (isPlaylistActive() && playlist.getCurrentIndex() != -1)
					startActivity(episodeIntent(playlist.getCurrentIndex()));
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			case R.id.refresh:
				expandPlaylist();
				return true;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A running load or expand reports when done. Otherwise an expandable list is loaded (or, when
	 * the saved file is missing or over a day old, expanded) through the manager, and a plain one is
	 * built from the arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast32440_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32440_track_types, R.array.Podcast32440_track_files);
		// When the manager is already busy, this screen waits for its broadcast instead of
		// starting a second request, and shows the spinner only for an expand.
		if (Podcast32440_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (Podcast32440_PlaylistManager.isExpanding(this))
				updateRefreshProgress();
		}
		else if (playlistExpandable)
			requestPlaylistLoad(ONE_DAY);
		else
		{
			// A non-expandable list is built straight from the arrays; onStop never saves it.
			playlist = newPlaylistBuilder().addTracks(this, R.array.Podcast32440_track_files, R.array.Podcast32440_track_titles, R.array.Podcast32440_track_descriptions, R.array.Podcast32440_track_types).build();
			refreshList();
		}
		// The volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (serviceBound == false && serviceBindRequested == false)
		{
			serviceBindRequested = true;
			// Binding with BIND_AUTO_CREATE creates the audio service if needed, and player type 2
			// tells it which player is asking.
			Intent intent = new Intent(P + "audio.action.START", null, this, AudioService.class);
			intent.putExtra(P + "extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheServiceBound == false && cacheBindRequested == false)
		{
			cacheBindRequested = true;
			Intent intent = new Intent(P + "AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding keeps it running after onStop unbinds,
			// until it stops itself.
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		// A new receiver is registered on every onStart and unregistered in onStop, so broadcasts
		// sent while the screen is stopped are missed; onRestart makes up for this.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(MANAGER + "broadcast." + action);
		for (String action : new String[] {"STATUS_CHANGE", "DELETED", "LOADED", "ERROR"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(P + "broadcast.STATE_CHANGED");
		// Broadcasts that carry the default category still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new Receiver();
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	/** The list is saved (unless the manager is loading one) and the cache too. */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Saving is skipped while the manager is loading or expanding, so its result is not
		// overwritten by the older list.
		if (playlistExpandable && playlist != null && Podcast32440_PlaylistManager.isLoadingOrExpanding(this) == false)
			savePlaylistToFile();
		if (serviceBound || serviceBindRequested)
			unbindService(audioServiceConnection);
		// Both flags are cleared together so that the next onStart binds again.
		serviceBound = serviceBindRequested = false;
		audioService = null;
		// Asks for the cache to be saved while audioCacheService is still set, before the unbind
		// and nulling below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheServiceBound || cacheBindRequested)
			unbindService(audioCacheServiceConnection);
		cacheServiceBound = cacheBindRequested = false;
		audioCacheService = null;
		localBroadcastManager.unregisterReceiver(receiver);
		// Also clears refreshProgressing, so a stopped screen carries no pending spinner.
		stopRefreshProgress();
	}

	/**
	 * Back on the screen: a list expanded or saved meanwhile is taken up again (the broadcasts went
	 * out while the screen was stopped).
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			ActivityLifecycleHelper.onActivityRestart();
			// The manager keeps its status across the stop: EXPANDED starts another expand, and
			// SAVED loads the file with the one-day limit.
			PlaylistManagerStatus status = Podcast32440_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistManagerStatus.SAVED)
				requestPlaylistLoad(ONE_DAY);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad again into the same layout that onCreate used.
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast32440_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean isParentReachable()
	{
		// The result of the static helper decides whether the parent screen can be reached.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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

	@Override
	protected void setContentView()
	{
		// The layout must contain the R.id.recycler and R.id.contentAdLayout views that onCreate
		// looks up.
		setContentView(R.layout.audio_main);
	}
}
