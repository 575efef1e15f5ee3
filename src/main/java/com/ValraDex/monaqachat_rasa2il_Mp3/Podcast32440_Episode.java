/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services, an audio player and an audio cache. onStart resolves the playlist
 * and track, binds both services and registers three local broadcast receivers. The connections
 * and receivers then keep the seek bar, time labels, status text, play/pause buttons and menu
 * items in step with playback state, position, download progress and cache state. trackIndex ties
 * all of this to the shown episode, and broadcasts are applied only when their URI or index
 * matches that track. onStop saves the cache, unbinds, unregisters and drops some view references,
 * so every callback here has to cope with null services and views.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast32440_Episode extends AndromoActivity {
    /**
     * Passed to setCurrentFile on every cache connection and on every start while bound, so new
     * downloads are recorded under this name. A LOADED broadcast for this name, or for the
     * screen's own preload file, refreshes the cache menu items.
     */
    private static final String DEFAULT_CACHE_FILE = "audio_cache.dat";
    // Variable to select the Downloads feature
    private static boolean downloadsEnabled = true;

    /**
     * A single helper shared by all instances of this screen. It is consulted only to decide
     * whether the parent screen can be reached in the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // The current track
    private Playlist playlist;
    /**
     * -1 means no track is shown. showTrack sets it only when the playlist returns an item for the
     * index. onCreate also sets it from the saved "Track" value, and every helper that builds a
     * URI or compares indices reads it.
     */
    private int trackIndex = -1;

    /**
     * -1 means the analytics screen id has not been resolved yet. onCreate resolves it once per
     * instance, and showTrack reads it to build the screen title.
     */
    int screenId = -1;

    /**
     * Handles the audio service's broadcasts. A state change is applied only when it carries
     * player type 2, concerns this playlist's current index and item, and that index is the shown
     * track; anything else puts the controls back to idle. Position updates are matched by file
     * URI instead, and a track change moves the screen to the new index.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsString = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.STATE");
                int playerType = intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.CURRENT_ITEM");

                // Check that the new state corresponds to the current track
                if (playerType != 2 || playlist == null || item == null ||
                        playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
                    // The player state doesn't have any track information or the state corresponds to another track
                    // Just update the controls and reset the track info
                    resetProgress();
                    // With the controls idle, the buttons parent view acts as Play and the time
                    // blinks, as it does for Stopped and Preparing. Only Paused shows a steady
                    // time.
                    updateControlButtons(false);
                    startBlinking();
                    return;
                }

                // Enum valueOf throws when the STATE extra is missing or is not a constant name,
                // so the sender has to supply a valid state for this broadcast.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                // Update playback controls
                updateControlButtons(state == AudioService.PlaybackState.Playing);

                // refreshSeekBar reloads the duration and position and, while playing, posts
                // progressTask. That task then keeps the bar moving once a second.
                if (state == AudioService.PlaybackState.Playing) {
                    // Refresh the seek bar
                    refreshSeekBar();
                    startBlinking();
                    // The cache mirrors the service, as the list screen's sync makes it: the
                    // PAUSED that pausePlayback wrote gives way to PLAYING or STREAMING.
                    if (cacheService != null && audioService != null) {
                        cacheService.setState(getCurrentFileUri(), audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    }
                    // The cache state was just written as PLAYING or STREAMING, so that label is
                    // shown. Without a cache service resolveCacheState returns the PLAYING
                    // fallback.
                    setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                } else if (state == AudioService.PlaybackState.Paused) {
                    // Paused
                    stopBlinking();
                    setStatusText(CacheItem.CacheState.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startBlinking();
                    // STOPPED is stored first, so the resolved state is normally STOPPED.
                    // setStatusText shows an empty line for STOPPED and READY, so the status
                    // clears.
                    if (cacheService != null) {
                        cacheService.setState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                    }
                    setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                } else if (state == AudioService.PlaybackState.Preparing) {
                    // The "buffering" message appears only for a downloadable item that has no
                    // cached copy, because a cached file plays locally. The early return leaves
                    // the goto-track item unchanged.
                    startBlinking();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean isCached = cacheService != null ? cacheService.hasCachedFile(audioItem.uri) : false;
                            if (!isCached) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                } else {
                    // Any other playback state changes nothing beyond the button update made
                    // above.
                    return;
                }

                // Paused and Stopped also reach this point. Only a playing track updates the
                // goto-track menu item, which is shown when the playlist's current index differs
                // from the shown track.
                if (state == AudioService.PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILE");
                // The shown track is identified by its URI here, so a missing or empty FILE extra
                // never matches. The position is also stored in the cache, so a later visit can
                // start the bar from it.
                if (isPlayingFile(file)) {
                    int pos = intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up again if onStop cleared it, and returns null
                    // when the layout has no seek bar. Both the bar and the time label are skipped
                    // in that case.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, pos);
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed
                // Change the current track
                int newTrackIndex = intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", -1);
                // A missing extra yields -1. showTrack changes nothing unless the playlist returns
                // an item for the new index, and re-showing the same index is skipped.
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound. A broadcast that
                // arrives after onStop cleared audioService leaves the status as it is.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Plays the shown track with playerMode, which onStart reloads from the preferences each time
     * the screen starts. The title lookup after it has no effect on the result.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sends a pause request only when the service is on this playlist and track. That check is
     * made inside pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Each listener exists once per activity. updateControlButtons swaps them on the buttons
     * parent view so that a tap there toggles between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts.
     * applyToolbarColor replaces it with the theme's or the toolbar's text colour.
     */
    private int filterColor = 0xDFFFFFFF;  // colour for control buttons
    /**
     * Kept from onToolbarSwatchReady when the swatch is not -1. It is then used as the background
     * of the controls and the header.
     */
    private int swatchColor;

    /**
     * Obtained in onCreate. All three receivers are registered with it in onStart and unregistered
     * in onStop, so broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // The audio service
    private boolean audioBound;
    /**
     * True from a bind request until onStop. Together with audioBound it stops onStart from
     * binding twice and tells onStop whether unbindService is needed.
     */
    private boolean audioBinding;
    /**
     * Non-null only between onServiceConnected and either a disconnect or onStop. Every use is
     * guarded for that reason.
     */
    private AudioService audioService;

    // The cache service
    private boolean cacheBound;
    /**
     * Same role as audioBinding, for the cache service connection.
     */
    private boolean cacheBinding;
    /**
     * Non-null only between a successful cache connection and either a disconnect or onStop. Every
     * read and download action checks it.
     */
    private AudioCacheService cacheService;

    /**
     * These views are found on first use by their setters. statusText and seekBar are cleared in
     * onStop and looked up again after a restart.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private TextView statusText;

    // Playback controls
    private View buttonsView;
    /**
     * Found in onCreate or lazily by updateControlButtons. Exactly one of the two buttons is
     * visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Menu items
    private MenuItem gotoTrackItem;

    /**
     * Filled in onCreateOptionsMenu and null before the menu exists, so every visibility update
     * checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Player type (default or user-selected)
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * While false, onCreateOptionsMenu removes the Share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    /**
     * Found lazily by the download progress handler and by hideDownloadProgress. It stays null
     * when the layout has no such view.
     */
    private ProgressBar downloadProgress;
    /**
     * Flipped on each Blinker tick. When true the next tick makes the time visible, and when false
     * it hides it, so the time alternates while blinking.
     */
    private boolean blinkOn;
    /**
     * Created on the thread that builds the activity and used to post the delayed status restore
     * after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the current time between visible and invisible using blinkOn. A tick does
     * nothing before currentTimeText has been found.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Task to update the seek bar and current time.  This task will re-schedule itself every second while
    // the player is playing.
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            // Runs only while the service is playing or paused. The position is shown only when
            // the service is on this playlist and on the shown track; otherwise the bar keeps
            // whatever was restored from the cache.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // If this activity belongs to the active playlist then update the position
                boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean showPosition = isSamePlaylist && audioService.currentTrackIndex == trackIndex;

                // Update the position
                if (showPosition) {
                    int currentPosition = audioService.getPosition();
                    // A position of zero or below shows 0:00 and an empty bar, so an unprepared
                    // player never shows a negative time.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // The task reposts itself only while playing. After a pause it runs once more and
                // then stops until refreshSeekBar posts it again.
                if (audioService.isPlaying()) {
                    // If the player is playing then re-schedule this task after one second
                    seekBar.postDelayed(progressTask, 1000);
                }
            }
        }
    };

    // Service connection for the audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceRef. If that yields null,
            // audioBound stays false and nothing else is set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            refreshSeekBar();

            // Adoption rules: with no active playlist this screen's playlist becomes active. If
            // the service already holds the same playlist, the service's instance is taken so
            // indices and state are shared. Another playlist replaces the active one only when it
            // is not preparing, playing or paused; for example, another screen's paused playlist
            // is left alone.
            if (playlist != null) {
                // Is there an active playlist?
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // No active playlist - set this one
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks the playlist as set from this kind of screen.
                    // AudioServiceReceiver applies only state changes carrying that type, and the
                    // no-playlist branch below adopts only such playlists.
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(activePlaylist)) {
                    playlist = activePlaylist;
                } else if (activePlaylist.state != AudioService.PlaybackState.Preparing &&
                  activePlaylist.state != AudioService.PlaybackState.Playing &&
                  activePlaylist.state != AudioService.PlaybackState.Paused) {
                    // There is an active playlist but its state doesn't indicate that it's being used
                    // Make this the active playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Update menu to show download status etc.
                supportInvalidateOptionsMenu();

                // Update the controls
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // When the service is paused on exactly this item, the time stops blinking and
                    // shows steadily, as it does on a Paused broadcast.
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // No playlist in this activity
                Playlist activePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen takes over the service's non-empty
                // playlist only if it is of player type 2 and belongs to this activity class. It
                // then shows that playlist's current track.
                if (activePlaylist != null && activePlaylist.size() > 0) {
                    if (audioService.playerType == 2) {
                        // Show the current track
                        String currentClassName = Podcast32440_Episode.this.getClass().getName();
                        // The active playlist is adopted only when it was started from this
                        // activity class, matched by full class name or by its ownerName
                        // fragment.
                        if (currentClassName.equals(activePlaylist.ownerClass) || currentClassName.contains(activePlaylist.ownerName)) {
                            playlist = activePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and the reference are cleared. Receivers stay registered and views
            // keep their last values until the next connection or stop.
            audioBound = false;
            audioService = null;
        }
    };

    // Service connection for the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set even when the reference is null, so onStart will not bind again.
            // The block below then runs only with a real service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // Specify that this is the "current" cache file.  This will be used for all new audio
                // file downloads.
                cacheService.setCurrentFile(DEFAULT_CACHE_FILE);

                // Preload the default cache file
                cacheService.preloadFile("Podcast32440_cache.dat");

                // With a playlist the shown track's status, saved position and menu are refreshed.
                // With no item at trackIndex only the menu is refreshed.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Update the status text
                        refreshCacheStatus(item.uri);

                        // Restore the progress
                        // But don't do it if audio service is streaming the same file
                        boolean isStreaming = false;
                        // When the service is already on this playlist and track and not stopped,
                        // the live position from refreshSeekBar and progressTask is kept. The saved
                        // cache position would overwrite it.
                        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                          audioService.currentTrackIndex == trackIndex && !audioService.isStopped()) {
                            isStreaming = true;
                        }
                        if (!isStreaming) {
                            // Applies the stored position only when it is positive. A zero or
                            // missing value leaves the bar where refreshSeekBar or showTrack put
                            // it.
                            restoreSavedProgress(item.uri);
                        }
                    }

                    // Update the menu
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    // Receiver for messages from the file downloader service
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Every branch acts only when FROM_URI equals the shown track's URI. A missing or empty
         * URI never matches, so downloads of other episodes do not touch this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // It's the current track that's downloading
                    long totalBytes = intent.getLongExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TOTAL_BYTES", 0);
                    long progressBytes = intent.getLongExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PROGRESS_BYTES", 0);
                    // A known total shows "x of y" and a kilobyte progress bar. The bar hides once
                    // progress reaches the total; for example 500 of 1000 KB stays visible, while
                    // 1000 of 1000 hides it.
                    if (totalBytes > 0) {
                        // File size is available
                        // Set the status text
                        String statusMessage = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes,
                          context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(statusMessage);

                        // Update the progress bar
                        int progressKB = TimeFormatter.toKilobytes(progressBytes);
                        int totalKB = TimeFormatter.toKilobytes(totalBytes);
                        // Looked up once and kept, so later progress broadcasts reuse the same
                        // view.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKB);
                            downloadProgress.setProgress(progressKB);
                            downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Can't find file size
                        // Set the status text
                        String statusMessage = TimeFormatter.formatDownloadSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        // Without a total size only the bytes received so far are reported, and
                        // the progress bar is left as it was.
                        setStatusMessage(statusMessage);
                    }
                    // Download progress can change which of Download, Cancel and Delete apply, so
                    // their visibility is recomputed on each update.
                    updateCacheMenuItems();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                // A cancelled download hides the bar and shows the cancelled label.
                // updateCacheMenuItems then offers Download again if canDownload allows it.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                // The service's own message is preferred when it is non-empty. Otherwise the
                // generic error label for the cache state is shown.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    // Receiver for messages from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the cache service. Load events are matched by cache file name; every other
         * event is matched against the shown track's URI. On a completed or already present
         * download the cache entry is also marked DOWNLOADED, keeping the live position when the
         * service is on that file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
                // Only the two cache files this screen uses trigger a refresh. Until a file has
                // loaded, hasCachedFile answers may be incomplete.
                if (filename != null && (filename.equals(DEFAULT_CACHE_FILE) || filename.equals("Podcast32440_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateCacheMenuItems();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                // The download bar is hidden, the menu is recomputed (Delete appears and Download
                // disappears) and the label shows DOWNLOADED.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Save the progress as 'downloaded'
                    if (fromUri != null && cacheService != null && playlist != null) {
                        // -1 marks "no audio service, or one on another track". In that case only
                        // the state is changed and the stored position is left as it was.
                        int progress = audioService != null && fromUri.equals(audioService.getCurrentItem().uri) ? audioService.getPosition() : -1;
                        // Here the service is on the downloaded file, so its live position is
                        // stored together with the new state in a single call.
                        if (progress != -1) {
                            cacheService.setProgressState(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            // Just set the new state
                            cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILE");
                // The STATUS extra must name a CacheState constant, because valueOf throws for any
                // other text.
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String statusAsString = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.STATUS");
                    if (statusAsString != null) {
                        CacheItem.CacheState newState = CacheItem.CacheState.valueOf(statusAsString);
                        setStatusText(newState);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Cached file was deleted
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                // The "deleted" message is shown at once, a toast is raised, and after a delay the
                // label goes back to the real state.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Set the state to the real state after a while
                    if (handler != null) {
                        // Delay in milliseconds before the real state replaces the "deleted"
                        // message.
                        final long delayTime = 4500;
                        // Set the status after a timeout
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // Update the status text
                                if (audioService != null) {
                                    // Priority: playing, then paused, then the cache state. With
                                    // no service bound the cache state alone decides. If neither
                                    // service is bound, the message stays and only the menu is
                                    // refreshed.
                                    if (audioService.isPlaying()) {
                                        // Audio service is playing
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        // Audio service is paused
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        // Audio service is probably not playing from file but check what the cache state is
                                        setStatusText(cacheService.getState(getCurrentFileUri()));
                                    }
                                } else if (cacheService != null) {
                                    // No audio service
                                    // Audio service is probably not playing from file but check what the cache state is
                                    setStatusText(cacheService.getState(getCurrentFileUri()));
                                }
                                updateCacheMenuItems();
                            }
                        }, delayTime);
                    }
                    // Shown for each matching DELETED broadcast, even when no handler post was
                    // made.
                    Toast.makeText(Podcast32440_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Set the status text view
    private void setStatusText(CacheItem.CacheState state) {
        // STOPPED and READY show an empty line. Every other state shows the label that the state
        // supplies.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    // Set the status text view
    private void setStatusMessage(String message) {
        // Free text such as download progress or error messages. A later setStatusText call
        // overwrites it.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * False while no cache service is bound. It is also false when the file is queued,
     * downloading, downloaded or playing, and true for any other state, for example STREAMING or
     * PAUSED.
     */
    private boolean canDownload(String url) {
        if (cacheService != null) {
            CacheItem.CacheState cachingState = cacheService.getState(url);
            return !(cachingState == CacheItem.CacheState.QUEUED || cachingState == CacheItem.CacheState.DOWNLOADING ||
              cachingState == CacheItem.CacheState.DOWNLOADED || cachingState == CacheItem.CacheState.PLAYING);
        } else {
            return false;
        }
    }

    /**
     * Acts only when the service is on this playlist and on the shown track. The cache entry is
     * marked PAUSED before the PAUSE request goes out, and the following Playing broadcast
     * overwrites that mark.
     */
    private void pausePlayback() {
        // Playback controls
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
          audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }

            String action = "com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PAUSE";
            Intent intent = new Intent(action, null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Sets the parent view's listener and the button visibility together. For example, with
     * isPlaying true the pause button shows and a tap on the parent pauses; with false the play
     * button shows and a tap plays.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null) {
            // Find the play button
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            // Find the pause button
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            // Find the parent view of the buttons
            buttonsView = findViewById(R.id.buttons);
        }

        // Set the onClick handler on the parent view
        if (buttonsView != null) {
            View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(listener);
        }

        // Show or hide the play button
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        // Show or hide the pause button
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the cached seek bar or finds it again. It may return null when the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Refresh the seek bar (duration, position)
    private void refreshSeekBar() {
        // Find the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Finds the bar anew on each call. Live duration and position are used only when the
        // service is prepared on this playlist and track; otherwise the bar falls back to the
        // position saved in the cache.
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            // Both the maximum and the position are in milliseconds from the service. A duration
            // of zero or below shows 0:00 as the total.
            if (audioService.isPrepared() && isCurrentTrack) {
                // Set the duration
                seekBar.setMax(audioService.getDuration());
                // Set the current position
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second updates only while playing. A paused track keeps a
                // fixed position.
                if (audioService.isPlaying()) {
                    // Set a delayed task to update the position/progress
                    seekBar.postDelayed(progressTask, 1000);
                }
            } else {
                // Audio service isn't ready or plays another track
                // Try to restore the progress from the cache
                AudioItem audioItem = this.playlist != null ? playlist.getItem(trackIndex) : null;
                // Not the current track: the saved position lets the user see, and drag, where
                // playback will start. playTrack reads it through getSeekPosition.
                if (cacheService != null && audioItem != null) {
                    int progress = cacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item, only the bar is reset. The time label
                    // keeps its previous text.
                    seekBar.setProgress(0);
                }
            }

            // Set the seek bar listeners
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // setProgress calls made by this class also arrive here, but with fromUser false,
                // so only user drags seek or store a position. Dragging on a track that is not
                // playing only records the position for its next start.
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean currentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (currentTrack) {
                            // Seeks the player only when it is on this track. For another track
                            // the change stays on the screen and in the cache.
                            audioService.seekTo(progress);
                        }
                        // Set the current time, even if it's for a different track
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        // Save the progress in the cache service
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing this very track.
            updateControlButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Looks up the time label once and keeps it. Text set while the label is missing is lost.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total duration label.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    // Reset the progress time and seek bar
    private void resetProgress() {
        // Resets only the bar position and the current time. The maximum and the total time label
        // keep their values.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Returns the current audio URI for the current track
    // Will never return null
    private String getCurrentFileUri() {
        // Returns "" when there is no playlist or no item at trackIndex. The broadcast handlers
        // rely on this and reject empty URIs, so such a state matches no event.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Shows the cache's state for the URI. Nothing changes while the cache service is unbound.
     */
    private void refreshCacheStatus(String fromUri) {
        // Update the status text
        if (cacheService != null) {
            setStatusText(cacheService.getState(fromUri));
        }
    }

    /**
     * Recomputes the visibility of the three cache items from the cache service. The menu is
     * invalidated only when a flag actually changed, so frequent progress broadcasts do not redraw
     * it each time.
     */
    private void updateCacheMenuItems() {
        boolean needToInvalidateMenu = false;

        if (cacheService != null && playlist != null) {
            String audioPath = getCurrentFileUri();
            // Download menu item
            AudioItem audioItem = playlist.getItem(trackIndex);
            // "ready" means the item can be downloaded and has no cached copy yet. Both Download
            // and Cancel depend on it.
            boolean ready = audioItem != null && audioItem.isDownloadable() && !cacheService.hasCachedFile(audioPath);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean required = ready && canDownload(audioPath);
                if (visible != required) {
                    downloadItem.setVisible(required);
                    needToInvalidateMenu = true;
                }
            }
            // Cancel download menu item
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel is offered only while the cache reports DOWNLOADING for the shown URI.
                boolean required = ready && cacheService != null && cacheService.getState(audioPath) == CacheItem.CacheState.DOWNLOADING;
                if (visible != required) {
                    cancelDownloadItem.setVisible(required);
                    needToInvalidateMenu = true;
                }
            }
            // Delete menu item
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete depends only on whether a cached copy exists, whatever the item type.
                boolean required = cacheService.hasCachedFile(getCurrentFileUri());
                if (visible != required) {
                    deleteItem.setVisible(required);
                    needToInvalidateMenu = true;
                }
            }
        } else {
            // Cache service not available
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needToInvalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needToInvalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needToInvalidateMenu = true;
            }
        }

        if (needToInvalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    // Restore the saved progress
    private void restoreSavedProgress(String fromUri) {
        // Only a positive saved value is applied. A zero value leaves the bar as showTrack or
        // refreshSeekBar set it.
        if (cacheService != null) {
            int savedProgress = cacheService.getProgress(fromUri);
            if (savedProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedProgress);
                setCurrentTime(TimeFormatter.formatMillis(savedProgress));
            }
        }
    }

    /**
     * Compares a URI with the shown track's URI, not with what the service is playing. Null and
     * empty URIs are always rejected.
     */
    private boolean isPlayingFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    private void hideDownloadProgress() {
        // Looked up once, as in the progress handler.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Goto-track is visible when this playlist is the service's, its current index is set, and
     * that index differs from the shown track. For example, showing track 2 while the playlist is
     * on track 5 shows the item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prepare the options menu
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int activeTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isActivePlaylist && activeTrackIndex != -1 && activeTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The cache items need a bound cache service and a playlist; Download also the static
        // downloadsEnabled flag, and Delete a downloaded file, as in the context menu.
        if (cacheService != null && playlist != null) {
            String audioPath = getCurrentFileUri();
            // Download menu item

            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean ready = audioItem != null && audioItem.isDownloadable() && !cacheService.hasCachedFile(audioPath);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadsEnabled && ready && canDownload(audioPath));
            }
            if (cancelDownloadItem != null) {
                // isDownloadPending also counts QUEUED, so here Cancel is offered for a queued
                // download too.
                cancelDownloadItem.setVisible(ready && isDownloadPending(audioPath));
            }
            if (deleteItem != null) {
                // Delete depends only on whether a cached copy of the shown URI exists.
                deleteItem.setVisible(cacheService.hasCachedFile(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the controls into their stub, wires the buttons and their context menus, resolves
     * the analytics screen id and restores the track index. The playlist itself is resolved in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32440_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated layout keeps the ids from its own resource, so the play,
            // pause and seek bar lookups below find its views. If inflation yields nothing, the
            // stub is hidden.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Find the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Set the onClick handler on this button
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button, the pause button or their parent opens the menu
            // built by onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        // Find the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Set the onClick handler on this button
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The screen id is resolved once per instance. -1 means "not resolved yet".
        if (screenId == -1) {
            // Resolved once per instance, so a later call to onCreate on the same object keeps the
            // earlier value.
            screenId = AnalyticsHelper.getScreenId(this, "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32440");
        }

        if (savedInstanceState != null) {
            // The index saved in onSaveInstanceState. onStart shows it, because a trackIndex other
            // than -1 takes precedence over the intent's index.
            trackIndex = savedInstanceState.getInt("Track");

            // Show the current track, if any
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Get the current track from the intent and the playlist from the playlist manager
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32440_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        // Load the bottom page ads
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Treat hardware volume buttons as media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the theme's toolbar text colour, when the theme defines one, as the first
        // tint. onToolbarSwatchReady may replace it later.
        applyToolbarColor(-1);
    }

    /**
     * Keeps references to the goto-track and cache items so that later updates can toggle their
     * visibility without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keep a reference to some menu items

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled the item is always shown as an action with a share icon. Otherwise
        // it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Give the share button a "share" look
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide the 'Share' menu item
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Builds "title (author, subtitle, date) uri" from whichever parts are present. For
            // example, title T, author A and subtitle S give "T (A, S) uri". A date that
            // DateParser cannot read is left out.
            case R.id.share: {
                // Share this episode with others

                // Get the current MP3 item
                String addressPart = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String sitePart = audioItem.title;

                        // Get extra information about the broadcast (if available)
                        String author = audioItem.artist;
                        String subtitle = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        // The separators depend on which part comes first. The first present part
                        // has no leading comma, and later parts are joined with ", ".
                        if (hasAuthor || hasSubtitle || hasPubDate) {
                            sitePart += " (";
                            Date date;
                            if (hasAuthor) {
                                sitePart += author;
                                if (hasSubtitle) {
                                    sitePart += ", " + subtitle;
                                }
                                if (hasPubDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        sitePart += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasSubtitle) {
                                sitePart += subtitle;
                                if (hasPubDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        sitePart += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubDate) {
                                date = DateParser.parse(pubDate);
                                if (date != null) {
                                    sitePart += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            sitePart += ")";
                        }

                        addressPart = sitePart + " " + audioItem.uri;
                    }
                    shareText = addressPart;
                }

                // Create the intent to share the stream address
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The built text is placed into the listening_to resource string, and a plain-text
                // send intent lets the user pick a target app.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(sendIntent);
                break;
            }

            case R.id.preferences: {
                // Show a preference dialog
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            // A bound cache service downloads directly. Otherwise a DOWNLOAD request with AUTOPLAY
            // false is sent, which also starts the cache service.
            case R.id.download: {
                // Download
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    String action = "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD";
                    Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            // Cancel works only through a bound cache service. Without one nothing is sent.
            case R.id.cancel_download: {
                // Cancel downloading
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            }

            // Delete goes through the bound service when there is one, or else through a DELETE
            // request that starts it. The DELETED broadcast then updates the screen.
            case R.id.delete: {
                // Delete download
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    String action = "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DELETE";
                    Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                // Stop is sent only when the service is on this playlist, whichever of its tracks
                // is playing.
                if (isPlaylistActive()) {
                    String action = "com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.STOP";
                    Intent intent = new Intent(action, null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }

            // Moves the screen to the playlist's current index. With no current index, or no
            // playlist, a toast explains why nothing happened.
            case R.id.goto_current_track: {
                // Go to the current track
                boolean gotIt = false;
                if (playlist != null) {
                    int activeTrackIndex = playlist.getCurrentIndex();
                    if (activeTrackIndex != -1) {
                        // Show the active track
                        showTrack(activeTrackIndex);
                        gotIt = true;
                    }
                }
                if (!gotIt) {
                    Toast.makeText(this, playlist != null ? R.string.no_current_track : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Rewinds the service's current track even if another track is shown. The cache
            // position of the playlist's current item is set to 0, while the bar resets only when
            // the shown track is the one playing.
            case R.id.rewind: {
                // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Update the saved progress (if available)
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            // This is the current track
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * True when the bound service's playlist is the same as this screen's. The shown track is not
     * checked.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Narrower than isPlaylistActive: the service's current index must also equal the shown track.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
          audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True for a queued or downloading file. Without a cache service it is false.
     */
    private boolean isDownloadPending(String url) {
        if (cacheService != null) {
            CacheItem.CacheState cachingState = cacheService.getState(url);
            return cachingState == CacheItem.CacheState.QUEUED || cachingState == CacheItem.CacheState.DOWNLOADING;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with this activity and the "material" style name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32440_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that count as parents, read from the activity_000_classes
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Keeps the new intent for later getIntent calls. The playlist is replaced only when the
     * manager has one, and the track is shown only when the intent carries an index.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Keep the new intent
            setIntent(intent);

            // Check for a new playlist
            Playlist newPlaylist = Podcast32440_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Check for a new track index
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only the track index is saved. The playlist is taken again from the playlist manager or the
     * audio service.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the current activity state
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Order matters here: the playlist and track are resolved before binding, so the connections
     * can adopt or set the playlist. The player mode, bindings and receivers follow, and the seek
     * bar is refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            // Get the current playlist from the playlist manager
            playlist = Podcast32440_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int indexToShow = -1;
            // A track already chosen, through saved state, a track change or goto-track, takes
            // precedence over the intent's TRACK_INDEX, so it survives a stop and restart.
            if (this.trackIndex != -1) {
                // Show the track that was already selected
                indexToShow = this.trackIndex;
                showTrack(indexToShow);
            } else {
                // Get the track index from the intent
                Intent startIntent = getIntent();
                if (startIntent != null) {
                    indexToShow = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (indexToShow != -1) {
                        showTrack(indexToShow);
                    }
                }
            }
        }

        // Get the default playback mode from the preferences
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started. A service started earlier by play
        // requests keeps running after onStop unbinds.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            String action = "com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.START";
            Intent serviceIntent = new Intent(action, null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound, and BIND_IMPORTANT raises the priority of the
        // binding. When it is already bound, the cache file is selected again and the preload
        // repeated instead.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            String action = "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.START";
            Intent serviceIntent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Specify that this is the "current" cache file.  This will be used for all new audio
            // file downloads.
            cacheService.setCurrentFile(DEFAULT_CACHE_FILE);

            // Preload the default cache file
            cacheService.preloadFile("Podcast32440_cache.dat");
        }

        // Create the audio service receiver (if required)
        if (audioReceiver == null) {
            // Each receiver is created and registered once per start, since onStop sets the field
            // back to null after unregistering it.
            final String audioActions[] = {
              "com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED",
              "com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED",
              "com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED",
              "com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.TRACK_CHANGED",
              "com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR",
            };
            IntentFilter audioFilter = new IntentFilter(audioActions[0]);
            for (int i = 1; i < audioActions.length; i++) {
                audioFilter.addAction(audioActions[i]);
            }
            // With the default category in the filter, broadcasts that carry that category still
            // match. Broadcasts with no category match anyway.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Create a receiver for the file downloader service
        if (downloadReceiver == null) {
            final String downloadActions[] = {
              "com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.DOWNLOADED",
              "com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.PROGRESS",
              "com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.CANCELLED",
              "com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.ERROR",
            };
            IntentFilter downloadFilter = new IntentFilter(downloadActions[0]);
            for (int i = 1; i < downloadActions.length; i++) {
                downloadFilter.addAction(downloadActions[i]);
            }
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }

        // Create a receiver for the audio cache service
        if (cacheReceiver == null) {
            final String cacheActions[] = {
              "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADED",
              "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.STATUS_CHANGE",
              "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE",
              "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DELETED",
              "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.CANCELLED",
              "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ERROR",
              "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.LOADED",
              "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADING",
            };
            IntentFilter cacheFilter = new IntentFilter(cacheActions[0]);
            for (int i = 1; i < cacheActions.length; i++) {
                cacheFilter.addAction(cacheActions[i]);
            }
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Binding completes asynchronously, so the service is usually not connected yet.
        // onServiceConnected calls refreshSeekBar again once it is.
        refreshSeekBar();
    }

    /**
     * The cache is saved before the reference is cleared below. Unbinding then resets both pairs
     * of flags, so the next onStart binds afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Ensure that the cache is saved
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind from the audio service (if bound)
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        // Unbind from the cache service (if bound)
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Unregister from broadcast messages
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Drop the status TextView and SeekBar references so that they are looked up again
        // if the activity starts again.
        statusText = null;
        seekBar = null;
    }

    // Show a podcast episode
    private void showTrack(int index) {
        // Does nothing unless the playlist has an item at the index. trackIndex is updated first
        // because every helper called below reads it.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                String titleText = item.title;
                String bodyText = item.description;
                String pubDateText = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (date != null) {
                        // The date is shown relative to now at minute resolution with abbreviated
                        // units and months. An unparseable date is shown as written.
                        pubDateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // Date could not be parsed - just display the unparsed date
                        pubDateText = item.date;
                    }
                }

                // Set the title
                TextView textView;
                textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(titleText);
                }
                // Set the current track number
                textView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The count is one-based: index 0 in a playlist of 12 gives the arguments 1
                    // and 12.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the pub date
                textView = (TextView) findViewById(R.id.date_text);
                if (pubDateText != null && pubDateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(pubDateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the text for the description
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description text. An empty description is
                    // shown as it is.
                    if (bodyText == null) {
                        String noDescriptionMsg = getString(R.string.no_description);
                        textView.setText(noDescriptionMsg);
                    } else {
                        textView.setText(bodyText);
                    }
                }

                // The artist heading, divider line and text are shown or hidden together,
                // depending on whether author has any characters.
                TextView labelView = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                TextView artistView;

                // Show the artist (if available)
                String author = "";
                if (author.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    artistView = (TextView) findViewById(R.id.artist_text);
                    if (artistView != null) {
                        artistView.setText(author);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    artistView = (TextView) findViewById(R.id.artist_text);
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                refreshCacheStatus(item.uri);

                // The download progress bar stays visible only while the shown file is
                // downloading, so switching tracks does not leave another episode's bar showing.
                boolean isDownloading = cacheService != null ? cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING : false;
                if (!isDownloading) {
                    // Hide the download progress unless the file is downloading
                    hideDownloadProgress();
                }

                int duration = item.duration;
                // The item gives its duration in seconds, while the service reports milliseconds.
                // For example, 90 s sets a maximum of 90000, matching the millisecond positions
                // written to the bar.
                if (duration > 0){
                    setTotalTime(TimeFormatter.formatSeconds(duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(duration * 1000);
                    }
                }

                // The saved cache position is applied once the maximum is set. When the service
                // is playing this track, refreshSeekBar below replaces it with the live position.
                restoreSavedProgress(item.uri);

                updateGotoTrackItem();
                updateCacheMenuItems();

                // The same state handling as AudioServiceReceiver, applied to the service's
                // current state when a track is shown.
                if (audioService != null) {
                    updateControlButtons(audioService.isPlaying());

                    // Show correct playback state
                    AudioService.PlaybackState newPlaybackState = audioService.getPlaybackState();
                    if (newPlaybackState == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (newPlaybackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (newPlaybackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (newPlaybackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable()) {
                                boolean isCached = cacheService != null ? cacheService.hasCachedFile(audioItem.uri) : false;
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // Build the analytics label (result unused)
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AnalyticsHelper.getScreenTitle(this, screenId)).append(")");
            }
        }
    }

    /**
     * startService delivers the play request. When not yet bound, a bind is also requested and
     * onServiceConnected refreshes the controls; when bound, the seek bar is refreshed at once.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update the seek bar
            refreshSeekBar();
        }
    }

    /**
     * Chooses how to play the shown track: streams and live streams play from their address, and
     * cached copies play from the cache. An uncached file either streams (STREAM mode) or is
     * downloaded and played afterwards, if canDownload allows it.
     */
    private void playTrack(PlayerType playerType) {
        int playTrackIndex = trackIndex;

        if (playlist == null || !playlist.isValidIndex(playTrackIndex)) {
            return;
        }

        String action;
        Intent audioIntent;

        // Set the audio service playlist and player type
        if (audioService != null) {
            // The service is pointed at this playlist before the play request, so the TRACK_INDEX
            // extra refers to this playlist's items.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem playItem = playlist.getItem(playTrackIndex);
        if (playItem != null) {
            if (playItem.isStream() || playItem.type.isLiveStream()) {
                // This data source supports streaming
                // Stream the data from its source address
                action = "com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY";
                audioIntent = new Intent(action, null, getApplicationContext(), AudioService.class);
                audioIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", playTrackIndex);
                audioIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);
                // Playback starts at the bar's position, which is either the restored cache
                // position or where the user dragged to, and that position is stored in the cache
                // as well.
                int seekPos = getSeekPosition();
                audioIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_TO", seekPos);
                if (cacheService != null) {
                    cacheService.setProgress(playItem.uri, seekPos);
                }
                setStatusText(CacheItem.CacheState.PLAYING);
                // Start the audio service
                startAudioIntent(audioIntent);
            } else if (!playItem.isLocal() && playItem.isDownloadable()) {
                // The data source doesn't stream directly

                // Get the cache service (if required)
                if (cacheService == null) {
                    // Both remaining branches need the cache service, so without it the user is
                    // told and nothing is played.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }

                if (cacheService.hasCachedFile(playItem.uri)) {
                    // The file exists in the cache - play it
                    action = "com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY";
                    audioIntent = new Intent(action, null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", playTrackIndex);
                    audioIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    audioIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_TO", seekPos);
                    cacheService.setProgress(playItem.uri, seekPos);
                    // STREAMING is shown only if the service is already on this file and streaming
                    // it. Otherwise the label is PLAYING.
                    setStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    // Start the audio service
                    startAudioIntent(audioIntent);
                } else {
                    // The file doesn't exist in the cache
                    if (playerType == PlayerType.STREAM) {
                        // Play the stream directly
                        // Create the service intent to play the stream
                        action = "com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY";
                        audioIntent = new Intent(action, null, getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", playTrackIndex);
                        audioIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        audioIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_TO", seekPos);
                        cacheService.setProgress(playItem.uri, seekPos);
                        // An uncached file normally shows STREAMING, unless the service is already
                        // playing this file from a local copy.
                        setStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        // Start the audio service
                        startAudioIntent(audioIntent);
                    } else if (canDownload(playItem.uri)) {
                        // Download the audio file
                        String fileUri = playItem.uri;
                        if (fileUri != null && fileUri.length() > 0) {
                            // The current bar position is stored before the download, and the
                            // pending play intent for this playlist and track goes with the
                            // request. A false result raises a toast.
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // Save the current progress
                                cacheService.setProgress(playItem.uri, getSeekPosition());

                                if (!cacheService.startDownload(fileUri, false, true, Podcast32440.createPlayIntent(this, playlist, playTrackIndex, playItem.title, IdGenerator.next()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The bar's progress in milliseconds, or 0 when there is no seek bar, in which case playback
     * starts from the beginning.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        return seekBar != null ? seekBar.getProgress() : 0;
    }

    // Resolve the cache state for a file
    // Returns either the cache state or fallbackState if there is no valid cache state
    private CacheItem.CacheState resolveCacheState(String identifier, CacheItem.CacheState fallbackState) {
        // NONE counts as "no state". For example, with no cache entry and fallback PLAYING the
        // result is PLAYING; with a DOWNLOADED entry the result is DOWNLOADED.
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getState(identifier);
        }
        if (cacheState != CacheItem.CacheState.NONE) {
            return cacheState;
        } else {
            return fallbackState;
        }
    }

    /**
     * Does nothing until currentTimeText has been found, so blinking requested before the first
     * time update is skipped. The time is made visible at once.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        // A tick may have hidden the time; it shows steady from here.
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void updateGotoTrackItem() {
        // The menu is invalidated only when visibility actually changes, so repeated Playing
        // broadcasts do not redraw it.
        if (gotoTrackItem != null) {
            boolean previousVisible = gotoTrackItem.isVisible();
            boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() && playlist != null &&
              playlist.getCurrentIndex() != trackIndex;
            if (previousVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * A swatch of -1 leaves the backgrounds unchanged. The controls are tinted in any case with
     * the toolbar colour passed in.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.swatchColor);
            }
        }

        // Tint the playback controls
        applyToolbarColor(toolbarColor);
    }

    /**
     * -1 asks for the theme's toolbar text colour. If the theme has no toolbar theme, filterColor
     * keeps its current value, and all icons and texts are tinted with it.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            // Use the colour of the toolbar theme, if there is one
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
                filterColor = toolbarColor;
            }
        } else {
            filterColor = toolbarColor;
        }

        // Tint the playback controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

        // Tint the texts
        TextView textView;
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(filterColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(filterColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(filterColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(filterColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(filterColor);
        }
    }

    /**
     * Builds the long-press menu for the play and pause controls. Item ids 11 to 19 here are the
     * ones handled in onContextItemSelected. Without a cache service or a playlist only the header
     * title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !cacheService.hasCachedFile(getCurrentFileUri())) {
                // Show the download options only if there is a download URL and the file isn't already downloaded and downloads are enabled
                // - "Download and play" menu item
                // - "Download" menu item
                if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                    // addMenuItemIfMissing keeps each id at most once, so the repeated checks in
                    // both branches cannot add duplicates.
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                // Show the 'Cancel download' menu item only if the file is being downloaded
                if (isDownloadPending(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Show the 'Stream' option?
                boolean showStreamOption = true;
                String fileUri = getCurrentFileUri();
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getState(fileUri);
                    // Stream is hidden while the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED ||
                      state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.PAUSED) {
                        // The file is being streamed or there is a partial download - don't show the menu item
                        showStreamOption = false;
                    }
                }
                if (showStreamOption) {
                    // Show the 'Stream' menu item
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                // Show the Pause menu item only if the file is playing
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                // Show the Stop menu item only if the file is playing or paused
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // The file is either downloaded or not cacheable
                if (audioService == null) {
                    // Add the 'Play' menu item
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        // With no service bound, isCurrentTrackActive is false, so Play is always
                        // added here.
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Don't show the 'Play' option if it's already playing
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    // Show the Pause menu item only if the file is playing
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    // Show the Stop menu item only if the file is playing or paused
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Add the Rewind menu item
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind is offered only when the bar is past 0, whichever track the bar shows.
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasCachedFile(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only when the menu has none with that id yet, with no group and default order.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int textResourceId) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, textResourceId);
        }
    }

    /**
     * Handles the ids from onCreateContextMenu. Play uses the preferred mode and Stream forces
     * streaming. Most branches return at once; Play, Stream and Download-and-play end at the title
     * lookup below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 15: {
                // Play

                playTrack(playerMode);
                break;
            }

            case 14: {
                // Stream

                playTrack(PlayerType.STREAM);
                break;
            }

            case 16: {
                // Pause
                if (isCurrentTrackActive()) {
                    // Pause is sent only when the service is on the shown track, the same
                    // condition under which the item was offered.
                    pausePlayback();
                }
                return true;
            }

            case 17: {
                // Stop

                if (isPlaylistActive()) {
                    String action = "com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.STOP";
                    intent = new Intent(action, null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            case 18: {
                // Rewind

                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Update the saved progress (if available)
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            // This is the current track
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            }

            // Download-and-play passes a pending play intent with a new notification id. Without a
            // bound cache service it is sent in a DOWNLOAD request with AUTOPLAY true.
            case 11: {
                // Download + play

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int notificationId = IdGenerator.next();
                        PendingIntent notificationIntent = Podcast32440.createPlayIntent(this, playlist, trackIndex, audioItem.title, notificationId);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFileUri(), false, true, notificationIntent);
                        } else {
                            String action = "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD";
                            intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY_INTENT", notificationIntent);
                            startService(intent);
                        }
                        // Breaks to the shared ending. Without an item or playlist the case
                        // returns true directly.
                        break;
                    }
                }
                return true;
            }

            case 12: {
                // Download

                if (cacheService != null) {
                    // Plain download without autoplay. The request starts the cache service when
                    // it is not bound.
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    String action = "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD";
                    intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            case 13: {
                // Cancel download

                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            case 19: {
                // Delete

                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    String action = "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DELETE";
                    intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            default: {
                // Allow the superclass to handle the remaining items
                return super.onContextItemSelected(item);
            }
        }

        // Reached only by the cases that break out of the switch. The title lookup leaves the
        // result unchanged.
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Loads the bottom content ad again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the bottom page ads
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
