/*
 * Shows one podcast episode from a shared playlist and controls its playback and download. In
 * onStart it binds to two services: AudioService, which plays the playlist, and AudioCacheService,
 * which holds downloaded files, per-file cache states and saved positions. onStop unbinds both
 * services and unregisters three local broadcast receivers. The receivers act only on broadcasts
 * whose URI matches getCurrentFile(), and turn them into seek bar, time label, status text,
 * play/pause button and menu changes. trackIndex picks the shown item; apart from restoring it
 * from saved state in onCreate, only showTrack changes it, and showTrack also refreshes the whole
 * screen. Play, pause, seek and menu actions call the bound services directly, or send action
 * intents to them when a service reference is null.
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

import com.ValraDex.monaqachat_rasa2il_Mp3.AudioService.PlaybackState;
import com.ValraDex.monaqachat_rasa2il_Mp3.CacheItem.CacheState;

import java.util.Date;

/**
 * Episode view
 */

public class Podcast28936_Episode extends AndromoActivity {

    /**
     * Static helper shared by every instance of this activity; here it is used only to answer
     * isParentReachable.
     */
    private static ActivityHelper navigationHelper = new ActivityHelper();

    /**
     * Phase flag for the blinker runnable. On each tick the current time label is shown when this
     * is true and hidden when it is false, then the flag flips, so the label flashes.
     */
    private boolean blinkVisible;
    /**
     * Last toolbar background color reported by onToolbarSwatchReady; it is also painted behind
     * the music controls and the episode header.
     */
    private int toolbarColor;

    /**
     * Receivers are created and registered in onStart, then unregistered and set back to null in
     * onStop, so the null checks in onStart keep them from being registered twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Obtained in onCreate. All three receivers register here, so they hear only broadcasts sent
     * through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Looked up lazily on first download progress or hide request; stays null if the layout has no
     * such view.
     */
    private ProgressBar downloadProgress;
    /**
     * Cached lazily by getSeekBar and the other helpers, and nulled in onStop so the next start
     * looks it up again. Its max and progress are in milliseconds, the same unit as the service's
     * positions.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Set in onServiceConnected, cleared in onServiceDisconnected and onStop; any access has to
     * tolerate null between those points.
     */
    private AudioService audioService;
    /**
     * True once onServiceConnected received a live service; onStart and startAudioService use it
     * to avoid binding again.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called and only cleared in onStop, so a pending bind also stops
     * onStart from binding a second time.
     */
    private boolean serviceConnecting;
    /**
     * Analytics screen id, looked up once in onCreate while still -1.
     */
    int screenId = -1;
    /**
     * Index of the shown item in playlist; -1 means nothing shown yet. Saved under the key "Track"
     * in onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * STREAM makes startPlayback play uncached remote items at once; any other value downloads
     * them first. Overwritten from the preferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Created on the thread that builds the activity, so posted runnables such as the delayed
     * status restore run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * May become the very instance the audio service holds, when onServiceConnected finds both
     * playlists the same; then current index and state are shared.
     */
    private Playlist playlist;

    /**
     * Options menu items captured in onCreateOptionsMenu. They are null until the menu is first
     * built, so the update helpers skip them until then.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Set in cacheServiceConnection and cleared in its disconnect callback and onStop; code that
     * reads cache state treats null as no cache.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Set before starting and binding the cache service, so one onStart cycle starts and binds it
     * only once even before the connection arrives.
     */
    private boolean cacheServiceStarted;
    /**
     * Replaced in applyTintColor by the toolbar theme's text color or the swatch text color; kept
     * when the theme attribute cannot be resolved.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * One instance of each listener lets updatePlayPauseButtons swap the buttons area's click
     * handler without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Gets the SeekBar view
     */
    private SeekBar getSeekBar() {
        // Returns null when the layout has no seek bar, so callers check the result before they
        // use the field.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache state of the specified file, or the specified default state
     * if the cache state is NONE or the cache service is not available.
     *
     * @param defaultState the state to return if the cache state is NONE
     * @return the resolved cache state
     */
    private CacheState resolveCacheStatus(String filename, CacheState defaultState) {
        // Without a cache service every file resolves to NONE, so the default wins. Example:
        // getState gives NONE with default PLAYING, result PLAYING; getState gives DOWNLOADED,
        // result DOWNLOADED.
        CacheState status = audioCacheService != null ? audioCacheService.getState(filename) : CacheState.NONE;
        return status != CacheState.NONE ? status : defaultState;
    }

    /**
     * Applies the specified color to icons, labels and other regular text views.
     * If color is -1, use the specified toolbar theme color.
     *
     * @param color the tint color to apply
     */
    private void applyTintColor(int color) {
        // -1 is the sentinel for using the toolbar theme's text color: onCreate passes it,
        // onToolbarSwatchReady passes the swatch text color instead.
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A resolved id of 0 means the theme attribute is not set; tintColor then keeps its
            // previous value, and that value is applied below.
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, theme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        // Tint button icons
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colors with the tint.
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Tint button labels etc
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(tintColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(tintColor);
        }
        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(tintColor);
        }
    }

    /**
     * The audio state change receiver receives state changes of the audio player
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the broadcast action; actions other than the four handled below fall
            // through and are ignored.
            String action = intent.getAction();
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                // Get the new state
                String stateName = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.STATE");
                int playerType = intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.CURRENT_ITEM");
                // The track counts as active only when the service uses player type 2 (the value
                // this activity writes into the service), the playlist's current index is the
                // shown track and the broadcast item matches it. Example: shown track 3 while the
                // service plays track 5 gives false, so the else branch resets progress and shows
                // the play button.
                boolean isTrackActive =
                        (playerType == 2)
                                && playlist != null
                                && currentItem != null
                                && playlist.getCurrentIndex() == trackIndex
                                && currentItem.isSameAs(playlist.getCurrentItem());
                if (isTrackActive) {
                    // valueOf throws if the extra is null or names no PlaybackState constant.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        // Update position in case we didn't get notification yet
                        syncWithService();
                        startBlink();
                        String file = getCurrentFile();
                        // The cache mirrors the service, as the list screen's sync makes it: the
                        // PAUSED that pausePlayback wrote gives way to PLAYING or STREAMING.
                        if (audioCacheService != null && audioService != null) {
                            audioCacheService.setState(file, audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        }
                        // Reads back what the cache now holds; without a cache service the status
                        // falls back to PLAYING.
                        CacheState status = resolveCacheStatus(file, CacheState.PLAYING);
                        updateStatusText(status);
                    } else if (state == PlaybackState.Paused) {
                        stopBlink();
                        // Display status: paused
                        updateStatusText(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        // Show zero progress & current time
                        resetProgress();
                        startBlink();
                        // Display status: stopped
                        String file = getCurrentFile();
                        if (audioCacheService != null) {
                            // Recording STOPPED keeps later resolveCacheStatus calls and other
                            // screens in step with the player.
                            audioCacheService.setState(file, CacheState.STOPPED);
                        }
                        CacheState status = resolveCacheStatus(file, CacheState.STOPPED);
                        updateStatusText(status);
                    } else if (state == PlaybackState.Preparing) {
                        // Not prepared yet
                        startBlink();
                        // Display status: buffering (only if not cached)
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Buffering text is only for remote items without a cached copy; with
                            // no cache service every remote item counts as uncached.
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // The state is parsed again from the same extra, so this is the same Playing
                    // check as above; the goto item changes only when playback starts.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Show zero progress & current time
                    resetProgress();
                    // Change play/pause buttons visibility
                    updatePlayPauseButtons(false);
                    // Another track or player is active, so this screen shows the idle play
                    // control and a flashing zero time.
                    startBlink();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Get the filename
                String file = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILE");
                // isCurrentFile rejects null and empty names, so a position broadcast without a
                // file is ignored.
                if (isCurrentFile(file)) {
                    // Update the progress bar if it is the active file
                    int pos = intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // The position is in milliseconds, matching the seek bar's max set from
                        // the item or service duration.
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    // Also store the progress in the cache file
                    if (audioCacheService != null) {
                        // Persisting each position lets restoreProgress resume here when the
                        // screen is reopened.
                        audioCacheService.setProgress(file, pos);
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed to another one in the playlist - show the new track
                int newIndex = intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track; showTrack leaves everything as
                // is when the playlist has no item at that index.
                if (newIndex != trackIndex) {
                    showTrack(newIndex);
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR".equals(action)) {
                // An error occurred in the AudioService
                if (audioService != null) {
                    // Only shown while bound to the service.
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * The AudioCacheService receiver receives feedback from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED is checked against the two files this activity asks the cache service to
            // select and preload, so only those loads refresh the menu.
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.LOADED".equals(action)) {
                // Load cache complete - check if cached files exist
                String file = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
                if (file != null && (file.equals(AUDIO_CACHE_FILE) || file.equals(CACHE_FILE))) {
                    updateCacheMenuItems();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Downloading (but file size unknown yet)
                String uri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                // An empty URI never matches, and only the shown track's download changes the
                // menu.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // Show/hide menu items
                    updateCacheMenuItems();
                    // The rest is done when first download progress is received
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download complete or file already in cache
                String uri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // Remove the ProgressBar
                    hideDownloadProgress();
                    // Show/hide menu items
                    updateCacheMenuItems();
                    // Display status: downloaded
                    updateStatusText(CacheState.DOWNLOADED);
                    // Both services and the playlist must be present before cache state is
                    // written.
                    if (uri != null && audioCacheService != null && playlist != null) {
                        // -1 means the audio service is unbound or on another track. Then only the
                        // DOWNLOADED state is stored and the saved position stays as it is.
                        int progress = audioService != null && uri.equals(audioService.getCurrentItem().uri) ? audioService.getPosition() : -1;
                        if (progress != -1) {
                            // Storing the live position with DOWNLOADED lets the next play from
                            // the local file resume where streaming was.
                            audioCacheService.setProgressState(uri, progress, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Item deleted from download cache
                String uri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // Update status text: deleted temporarily
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Restore the regular status after a few seconds
                    if (handler != null) {
                        // The status is restored 4500 ms later. The runnable reads the service
                        // fields when it runs, so if the activity has stopped by then both are
                        // null and only the menu items are updated.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A playing or paused player wins over the stored cache state.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getState(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getState(getCurrentFile()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast appears at once while the status line shows the temporary deleted
                    // text.
                    Toast.makeText(Podcast28936_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String uri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // Display status: cancelled
                    updateStatusText(CacheState.CANCELLED);
                    // Show/hide menu items
                    updateCacheMenuItems();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Error downloading or in progress
                String uri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // Display status: error or message
                    String errorMessage = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE");
                    // A non-empty error text from the service is shown instead of the generic
                    // ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    // Show/hide menu items
                    updateCacheMenuItems();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // File status change
                String uri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // Display the new status
                    String state = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.STATUS");
                    if (state != null) {
                        // valueOf throws if the extra is not a CacheState constant name.
                        CacheState status = CacheState.valueOf(state);
                        updateStatusText(status);
                        // Show/hide menu items
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The FileDownloader receiver receives feedback from the file download service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Dispatches on FileDownloader broadcasts; only those for the shown track are acted
            // on.
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress
                String uri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // Update progress bar and status
                    long progress = intent.getLongExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown: only the bytes so far are shown and
                    // the bar is left alone.
                    if (bytesTotal > 0) {
                        setStatusMessage(TimeFormatter.formatDownloadProgress(context, progress, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both counts go through TimeFormatter.toKilobytes before reaching the
                        // int-based ProgressBar.
                        int progressKb = TimeFormatter.toKilobytes(progress);
                        int totalKb = TimeFormatter.toKilobytes(bytesTotal);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            // The bar hides itself once progress reaches the total.
                            downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatDownloadSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Show/hide menu items
                    updateCacheMenuItems();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String uri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                // A cancellation also removes the bar, because no further progress broadcasts
                // arrive to hide it.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // Display status: cancelled
                    updateStatusText(CacheState.CANCELLED);
                    // Remove the ProgressBar
                    hideDownloadProgress();
                    // Show/hide menu items
                    updateCacheMenuItems();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error downloading or in progress
                String uri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // Display status: error or message
                    String errorMessage = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    // Remove the ProgressBar
                    hideDownloadProgress();
                    // Show/hide menu items
                    updateCacheMenuItems();
                }
            }
        }
    }

    // Starts playback when the play button is clicked
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // Uses the mode read from the preferences in onStart.
            startPlayback(playbackSource);
            getActivityTitleForAnalytics();
        }
    }

    // Pauses playback when the pause button is clicked
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // pausePlayback does nothing unless the service is on this playlist at the shown
            // track.
            pausePlayback();
        }
    }

    /**
     * Starts the audio service (by calling startService) and binds to it
     */
    private void startAudioService(Intent startIntent) {
        // startService keeps the service running after unbinding. It is then bound once, or, if
        // already bound, the UI is refreshed from it.
        startService(startIntent);
        if (!serviceBound) {
            // serviceConnecting stays true until onStop, which keeps onStart from binding again.
            serviceConnecting = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    // Create a class for the ServiceConnection object
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // If serviceRef yields null, the connection is ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            if (audioService == null) return;
            serviceBound = true;
            syncWithService();
            // Two cases follow: with a playlist already on screen the two playlists are
            // reconciled; without one, the service's playlist is adopted if this activity owns it.
            if (playlist != null) {
                // Restore the current playlist
                Playlist restoredPlaylist = audioService.getPlaylist();
                if (restoredPlaylist != null && restoredPlaylist.size() != 0) {
                    // Keep the service's playlist if it is the same one
                    if (playlist.isSameAs(restoredPlaylist)) {
                        // Taking the service's instance makes the current index and playback state
                        // shared with the player.
                        playlist = restoredPlaylist;
                    } else if (restoredPlaylist.state != PlaybackState.Preparing
                            && restoredPlaylist.state != PlaybackState.Playing
                            && restoredPlaylist.state != PlaybackState.Paused) {
                        // Don't replace the service's playlist while it is preparing, playing or paused
                        audioService.setPlaylist(playlist);
                        // Player type 2 is what AudioServiceReceiver requires before treating
                        // broadcasts as belonging to this screen.
                        audioService.playerType = 2;
                    }
                } else {
                    // The service has no playlist yet, so this one is handed over.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Update menu items
                supportInvalidateOptionsMenu();
                // Sync buttons
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getPlaybackState() == PlaybackState.Paused) {
                    AudioItem current = playlist.getCurrentItem();
                    if (current != null && current.isSameAs(audioService.getCurrentItem())) {
                        // Paused on the shown track, so the time label is shown steadily instead
                        // of flashing.
                        stopBlink();
                    }
                }
            } else {
                // Restore the current playlist from the service
                Playlist restoredPlaylist = audioService.getPlaylist();
                if (restoredPlaylist != null && restoredPlaylist.size() > 0) {
                    boolean serviceHasActivePlaylist = audioService.playerType == 2;
                    // Ownership matches by exact class name, or by the class name containing
                    // ownerName.
                    if (serviceHasActivePlaylist && (getClass().getName().equals(restoredPlaylist.ownerClass) || getClass().getName().contains(restoredPlaylist.ownerName))) {
                        // Same activity - restore playlist and show the track
                        playlist = restoredPlaylist;
                        // showTrack sets trackIndex to the service's current track and fills the
                        // screen.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service process dies; the binding may reconnect later through
            // onServiceConnected.
            serviceBound = false;
            audioService = null;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // cacheServiceBound is set even if serviceRef yields null; the null check below then
            // skips all setup.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Selects the audio cache file and preloads the list's cache file; the LOADED
                // receiver branch checks for these two names.
                audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
                audioCacheService.preloadFile(CACHE_FILE);
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status line is filled from cache state as soon as the service is
                        // available.
                        updateStatusForFile(item.uri);
                        // Only restore the stored position if this track isn't the one the audio service is playing
                        boolean isActiveTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex && !audioService.isStopped();
                        // For the track the player is on, the live position from syncWithService
                        // is kept; restoring the stored one would overwrite it.
                        if (!isActiveTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility depends on cache state, which is only
                    // known now.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Adds a context menu entry, unless there is already one showing
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuItemId, int titleId) {
        // The findItem check prevents duplicate entries when the same id is added from two
        // branches or already exists.
        if (menu.findItem(menuItemId) == null)
            menu.add(0, menuItemId, 0, titleId);
    }

    // Updates the status text display with the specified CacheState message
    private void updateStatusText(CacheState status) {
        // If needed, retrieve the view
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show an empty status; every other state shows its own label.
            if (status != CacheState.STOPPED && status != CacheState.READY)
                statusText.setText(status.getLabel(this));
            else
                statusText.setText("");
        }
    }

    // Start playback of the current track - called when user clicks buttons or clicks PLAY from the context menu
    private void startPlayback(PlayerType playbackSource) {
        // Nothing happens without a playlist or with an index outside it, such as -1.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets this playlist and is marked active before any PLAY intent goes
                // out, so it plays the list shown here.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Streams and live streams bypass the cache and always play directly.
                if (item.isStream() || item.type.isLiveStream()) {
                    // Streaming item - always play directly
                    Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        // The start position is also stored so the cache matches what the player
                        // will resume from.
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    updateStatusText(CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!item.isLocal() && item.isRemote()) {
                    // Web item - depending on activity mode, either play or download first
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (audioCacheService.hasCachedFile(item.uri)) {
                        // File is in cache - play that one
                        Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // STREAMING is shown only if the service is already on this file and
                        // streaming; otherwise the cached copy is expected to play.
                        updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        startAudioService(intent);
                    } else if (playbackSource == PlayerType.STREAM) {
                        // On streaming mode, always start streaming right away
                        Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // PLAYING is shown only if the service is already on this file and plays a
                        // local file; otherwise the item streams.
                        updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
                        startAudioService(intent);
                    } else if (canDownload(item.uri)) {
                        // If Download mode, start download in background
                        String file = item.uri;
                        if (file != null && file.length() > 0) {
                            // Make sure external storage is available (for downloads)
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // The position is stored before the download starts, so playback
                                // after the download can resume there. startDownload returns false when
                                // the download cannot be started.
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                // A new id from IdGenerator is passed to createPlayIntent,
                                // together with the playlist, index and title, for the intent
                                // handed to the download.
                                if (!audioCacheService.startDownload(file, false, true, Podcast28936.createPlayIntent(this, playlist, trackIndex, item.title, IdGenerator.next()))) {
                                    // Show error message
                                    Toast.makeText(Podcast28936_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Podcast28936_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    // Change play/pause buttons visibility
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // The whole buttons area acts as play or pause, matching whichever button is visible.
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        // Change play/pause button display
        if (playButton != null) {
            // Exactly one of the two buttons is visible at a time.
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // Returns true if the item (file/URI) can get another download scheduled
    private boolean canDownload(String fileOrUri) {
        // Without the cache service no download can be scheduled.
        if (audioCacheService == null) return false;
        CacheState status = audioCacheService.getState(fileOrUri);
        // Example: DOWNLOADED gives false; CANCELLED or ERROR give true, so a failed or cancelled
        // download can be started again.
        return status != CacheState.QUEUED
                && status != CacheState.DOWNLOADING
                && status != CacheState.DOWNLOADED
                && status != CacheState.PLAYING;
    }

    // Returns true if the item (file/URI) is queued or downloading
    private boolean isDownloadPending(String fileOrUri) {
        if (audioCacheService == null) return false;
        CacheState status = audioCacheService.getState(fileOrUri);
        // Unlike canDownload, this is true only while the download is waiting or running.
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    // Returns true if the audio service plays our playlist
    private boolean isPlaylistActive() {
        // Playlist identity only; the service's current track may differ from the shown one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Returns true if the audio service plays our playlist at the shown track
    private boolean isCurrentTrackActive() {
        // Both the playlist and the service's current index must match the shown track.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    // Shows the specified track
    private void showTrack(int showTrackIndex) {
        // The method does nothing without a playlist or when the index has no item; trackIndex
        // changes only after an item is found.
        if (playlist != null) {
            AudioItem item = playlist.getItem(showTrackIndex);
            if (item != null) {
                // Set new track index
                trackIndex = showTrackIndex;
                // Set text fields
                String caption = item.title;
                String description = item.description;
                String date = "";
                // A parseable date becomes relative text; an unparseable one is shown as stored.
                if (item.date != null && item.date.length() > 0) {
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    if (d != null) {
                        // Minutes are the finest unit used, with abbreviated relative and month
                        // wording.
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                // Caption
                TextView captionView = (TextView) findViewById(R.id.title_text);
                if (captionView != null) {
                    captionView.setText(caption);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based: trackIndex 0 of a 12-item playlist shows as 1 and
                    // 12.
                    String trackOfTotal = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackOfTotal);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A missing description shows the no_description text instead of an empty
                    // view.
                    descriptionView.setText((description != null) ? description : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String artistText = "";
                if (artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Don't remove progress view while a download is in progress
                updateStatusForFile(item.uri);
                // The status is refreshed first; the progress bar stays only while this track is
                // DOWNLOADING, so a bar left from another track is hidden.
                if (audioCacheService == null || audioCacheService.getState(item.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Display total time
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Current playback position, once the maximum is this track's
                restoreProgress(item.uri);

                updateGotoTrackItem();

                updateCacheMenuItems();

                // Update the status text (playing, paused, preparing)
                if (audioService != null) {
                    // Change play/pause buttons visibility
                    updatePlayPauseButtons(audioService.isPlaying());
                    // Update play status
                    PlaybackState state = audioService.getPlaybackState();
                    // The same state handling as in AudioServiceReceiver, applied without waiting
                    // for a broadcast.
                    if (state == PlaybackState.Playing) {
                        // Update current position
                        syncWithService();
                        startBlink();
                        String file = getCurrentFile();
                        CacheState status = resolveCacheStatus(file, CacheState.PLAYING);
                        updateStatusText(status);
                    } else if (state == PlaybackState.Paused) {
                        stopBlink();
                        updateStatusText(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        // Reset the position
                        resetProgress();
                        startBlink();
                        // Display status: stopped
                        String file = getCurrentFile();
                        CacheState status = resolveCacheStatus(file, CacheState.STOPPED);
                        updateStatusText(status);
                    } else if (state == PlaybackState.Preparing) {
                        // Not prepared yet
                        startBlink();
                        // Display status: buffering (only if not cached)
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null && playlistItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.hasCachedFile(playlistItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AnalyticsHelper.getScreenTitle(this, screenId)).append(")");
            }
        }
    }

    // Checks if the specified file is the current file
    private boolean isCurrentFile(String fromUriOrFile) {
        // An empty name never matches, so a missing shown item never counts as current.
        return (fromUriOrFile != null && fromUriOrFile.length() > 0
                && fromUriOrFile.equals(getCurrentFile()));
    }

    // Pause playback of the current item
    private void pausePlayback() {
        // The same test as isCurrentTrackActive: this playlist and the shown track.
        boolean hasCurrent = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
        if (hasCurrent) {
            if (audioCacheService != null) {
                // PAUSED is written before the intent; AudioServiceReceiver replaces it with
                // PLAYING or STREAMING when playback resumes.
                audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            // The PAUSE action is sent as a start command rather than a direct call on the bound
            // service.
            startService(intent);
        }
    }

    // Sets the status text directly
    private void setStatusMessage(String message) {
        // If needed, retrieve the view
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    // Gets the current play position of the seekbar
    private int getSeekPosition() {
        // Without a seek bar the position is 0, so playback starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    // Updates the status text for the specified file
    private void updateStatusForFile(String file) {
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getState(file);
            updateStatusText(status);
        }
    }

    // Returns the file of the selected item within the current playlist
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        // Callers treat the empty string as no file: URI comparisons require a non-empty name
        // first.
        return "";
    }

    // Updates the seek bar with the stored playback progress of the file
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int currentTime = audioCacheService.getProgress(file);
            // Only positive stored positions are applied; 0 or nothing stored leaves the seek bar
            // where it is.
            if (currentTime > 0 && getSeekBar() != null) {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormatter.formatMillis(currentTime));
            }
        }
    }

    // Remove the download progress indicator from the view
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Shows the total time
    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    // Updates the goto current track menu item
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            // Shown only while the service plays this playlist and its current index is a
            // different track than the shown one.
            boolean showGotoItem = audioService != null && trackIndex != -1 && isPlaylistActive()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            // The menu is invalidated only on a real change, so repeated calls do not rebuild it.
            if (gotoCurrentTrackItem.isVisible() != showGotoItem) {
                gotoCurrentTrackItem.setVisible(showGotoItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Returns the activity title for analytics purposes
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string as the toolbar.
        return getString(R.string.Podcast28936_activity_title);
    }

    // Returns the fixed activity type for analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared helper with the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Sets the current time
    private void setCurrentTime(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    // Shows or hides the download/delete/cancel download menu items based on the currently selected item
    private void updateCacheMenuItems() {
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            // dirty collects changes so the menu is invalidated at most once per call.
            boolean dirty = false;
            AudioItem item = playlist.getItem(trackIndex);
            // Remote items without a cached copy are the only candidates for Download and Cancel.
            boolean newItemIsNotLocal = item != null && item.isRemote() && !audioCacheService.hasCachedFile(currentFile);
            if (downloadItem != null) {
                boolean newVisible = newItemIsNotLocal && canDownload(currentFile);
                if (downloadItem.isVisible() != newVisible) {
                    downloadItem.setVisible(newVisible);
                    dirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Here only DOWNLOADING shows Cancel; onPrepareOptionsMenu, run after
                // invalidation, uses isDownloadPending, which also counts QUEUED.
                boolean newVisible = newItemIsNotLocal && (audioCacheService != null && audioCacheService.getState(currentFile) == CacheState.DOWNLOADING);
                if (cancelDownloadItem.isVisible() != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    dirty = true;
                }
            }
            if (deleteItem != null) {
                // Delete follows the cached copy alone, so it also shows for items that are not
                // remote.
                boolean newVisible = audioCacheService.hasCachedFile(getCurrentFile());
                if (deleteItem.isVisible() != newVisible) {
                    deleteItem.setVisible(newVisible);
                    dirty = true;
                }
            }
            if (dirty) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without the cache service or a playlist nothing can be downloaded or deleted, so all
            // three items are hidden.
            boolean dirty = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                dirty = true;
            }
            if (dirty) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Resets the progress bar and the current time
    private void resetProgress() {
        // Retrieve view on first access
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // "0:00" is the literal zero-time text also used by syncWithService and the rewind
        // actions.
        setCurrentTime("0:00");
    }

    // Gets the current state and settings from the audio service
    private void syncWithService() {
        // The view is always looked up again, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Update the progress bar and the labels with the duration information
            boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isActiveTrack = samePlaylist && (audioService.currentTrackIndex == trackIndex);
            // Service timing is used only when it is prepared and on the shown track; otherwise
            // the stored position is shown.
            if (audioService.isPrepared() && isActiveTrack) {
                // Use the service's duration data to update the seek bar
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // Also update total time
                int total = audioService.getDuration();
                String totalText = "0:00";
                if (total > 0) {
                    totalText = TimeFormatter.formatMillis(total);
                }
                setTotalTime(totalText);
                if (audioService.isPlaying()) {
                    // Start seek bar position updates
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Reload the last used progress from the cache file
                AudioItem item = this.playlist != null ? this.playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int seek = audioCacheService.getProgress(item.uri);
                    if (seek > 0) {
                        seekBar.setProgress(seek);
                        setCurrentTime(TimeFormatter.formatMillis(seek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or item the bar goes to 0, but the time label keeps
                    // its text.
                    seekBar.setProgress(0);
                }
            }

            // Set event handlers
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // Sync position with the audio service
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser excludes the programmatic setProgress calls from receivers and the
                    // updater, so those never seek the service back.
                    if (fromUser && audioService != null) {
                        boolean hasCurrent = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
                        if (hasCurrent) {
                            // Only the active track is seeked. For any other track the position is
                            // just stored, and startPlayback later reads it from the seek bar.
                            audioService.seekTo(progress);
                        }
                        // Update the UI
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        // Save progress to cache
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Change play/pause buttons visibility
            updatePlayPauseButtons(audioService.isPlaying() && isActiveTrack);
        }
    }

    // Runnable to update the seekbar position
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                // A paused player still gets one position refresh per tick.
                boolean playbackActive = (audioService.isPlaying() || audioService.isPaused());
                if (playbackActive) {
                    // Only update the UI when playing back the current item of the active playlist
                    boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                    boolean isActiveTrack = samePlaylist && (audioService.currentTrackIndex == trackIndex);
                    if (isActiveTrack) {
                        // Update the seek bar position
                        int pos = audioService.getPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            // Update the time
                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                // Rescheduling stops as soon as the service is not playing, ending the one-second
                // loop.
                if (audioService.isPlaying()) {
                    // Keep updating the position
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stops flashing the current time label, used when the shown track is paused.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
        // A tick may have hidden the time; it shows steady from here.
        if (currentTimeText != null) {
            // A tick may have left the label invisible, so it is made visible explicitly.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the visibility of the current time on each tick
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        // Needs currentTimeText to exist, which happens after setCurrentTime first runs; otherwise
        // blinking is not started.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The ids 11 to 19 match those added in onCreateContextMenu.
        switch (item.getItemId()) {
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        int requestCode = IdGenerator.next();
                        PendingIntent playIntent = Podcast28936.createPlayIntent(this, playlist, trackIndex, episode.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                            // break leads to the analytics call after the switch and then true.
                            break;
                        }
                        // Without a bound cache service the download is requested through a
                        // DOWNLOAD intent with autoplay and the play intent as extras.
                        Intent downloadIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentFile());
                        downloadIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                // Reached when there is no playlist or item; nothing is done.
                return true;
            case 12:
                // Download
                if (audioCacheService != null) {
                    // Download without autoplay, the same as the options-menu download.
                    audioCacheService.download(getCurrentFile(), false);
                    return true;
                }
                intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                    return true;
                }
                return true;
            case 14:
                // Stream
                startPlayback(PlayerType.STREAM);
                break;
            case 15:
                // Play
                startPlayback(playbackSource);
                break;
            case 16:
                // Pause
                if (isCurrentTrackActive()) {
                    pausePlayback();
                    return true;
                }
                return true;
            case 17:
                // Stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            case 18:
                // Rewind
                if (isPlaylistActive()) {
                    // Rewinds the service's current track. The stored progress is reset for the
                    // playlist's current item, and the seek bar only when the shown track is that
                    // track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            case 19:
                // Delete
                if (audioCacheService != null) {
                    // Deletion is confirmed by the DELETED broadcast, which shows the temporary
                    // status and toast.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                    return true;
                }
                intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentFile());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // The stream, play and download-and-play cases end here.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28936_activity_title);
        // The controls layout is inflated into the stub; if inflation gives nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated view keeps the id it has in its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play, pause and buttons views also open the audio context menu on long press.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (screenId == -1) {
            screenId = AnalyticsHelper.getScreenId(this, "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast28936");
        }
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 if "Track" is missing. The track is shown now only when a
            // playlist is present; onStart shows it otherwise.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                // The shared current playlist from the manager replaces the field before the
                // intent's track index is shown.
                playlist = Podcast28936_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 applies the toolbar theme's text color until onToolbarSwatchReady supplies a swatch
        // color.
        applyTintColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service or a playlist the menu has only its header.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote item without a cached copy gets the download, cancel, stream, pause and
            // stop choices.
            if (item != null && item.isRemote() && !audioCacheService.hasCachedFile(getCurrentFile())) {
                // Download choices also need the static downloadsEnabled flag.
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloadPending(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String file = getCurrentFile();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheState state = audioCacheService.getState(file);
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING
                            && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // audioService is null here, so isCurrentTrackActive returns false and Play is
                // added without touching audioService.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind uses the cached seekBar field, so it appears only after the bar was looked up
            // and moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever a cached copy exists, whatever the item type.
            if (audioCacheService.hasCachedFile(getCurrentFile())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These items are kept for updateCacheMenuItems, updateGotoTrackItem and
        // onPrepareOptionsMenu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Share is removed entirely rather than hidden, so onOptionsItemSelected never
            // receives it.
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the old one, so later getIntent calls in onStart see this
            // track index.
            setIntent(intent);
            Playlist newPlaylist = Podcast28936_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX keeps the shown track.
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                    return true;
                }
                Intent deleteIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentFile());
                startService(deleteIntent);
                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                    return true;
                }
                Intent downloadIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentFile());
                downloadIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            }
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which leads to the
                    // no_current_track toast.
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // The same rewind steps as context menu id 18.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share: {
                String shareText = "";
                // Without a playlist the share text is the activity title.
                String text = getTitle().toString();
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        String title = episode.title;
                        String artist = episode.artist;
                        String album = episode.album;
                        String date = episode.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Details go in parentheses after the title. Example: title "Ep", artist
                        // "A", album "B", parseable date D gives "Ep (A, B, D)"; album only gives
                        // "Ep (B)".
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsed = DateParser.parse(date);
                                if (parsed != null) {
                                    details = details + DateUtils.formatDateTime(this, parsed.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        // The episode URI follows the title after one space.
                        shareText = title + " " + episode.uri;
                    }
                    // With a playlist but no item at trackIndex the share text becomes empty.
                    text = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                break;
            }
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Only the preferences and share cases reach here, each with its intent set.
        startActivity(intent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on each menu display and after every invalidation, recomputing visibility from
        // scratch.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // The goto item needs the same playlist as the service, a current track, and a
                // current track different from the shown one.
                gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download also needs the static downloadsEnabled flag; Delete a downloaded file, as in the
        // context menu.
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isNotLocal = item != null && item.isRemote() && !audioCacheService.hasCachedFile(file);
            if (downloadItem != null) {
                // Download also needs downloadsEnabled, as in the context menu.
                downloadItem.setVisible(downloadsEnabled && isNotLocal && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isNotLocal && isDownloadPending(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.hasCachedFile(getCurrentFile()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown index so onCreate can restore it after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            // The shared current playlist from the manager is used when the activity has none.
            playlist = Podcast28936_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A known track is shown again; otherwise the intent's TRACK_INDEX is used if present.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // The play mode preference is read on every start, so changes made in PodcastPreferences
        // apply on return.
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        // Only binds here; startService comes later in startAudioService, so until then the
        // service lives only through the binding.
        if (!serviceBound && !serviceConnecting) {
            serviceConnecting = true;
            Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarted) {
            // The cache service is both started and bound; BIND_IMPORTANT raises its priority
            // while bound.
            cacheServiceStarted = true;
            Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // Already bound: only the cache files are selected and preloaded again.
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
            audioCacheService.preloadFile(CACHE_FILE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // The receiver hears only actions added to its filter; actions it has no branch
                // for are ignored.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ERROR");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // The service is usually not connected yet, so this often does nothing and
        // onServiceConnected syncs again.
        syncWithService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved before the cache service reference is dropped below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // Unbinds when bound or when a bind is still pending, since serviceConnecting marks that
        // bindService was called.
        if (serviceBound || serviceConnecting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceConnecting = false;
            audioService = null;
        }
        // The same for the cache service, which onStart both started and bound.
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The views are dropped so the next start looks them up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch color; the backgrounds then keep their colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch text color tints icons and labels; -1 falls back to the toolbar theme's
        // color.
        applyTintColor(textColor);
    }

    @Override
    protected void setContentView() {
        // Called by the base class to install this screen's layout.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Cache file selected as current in the cache service; the LOADED receiver compares broadcasts
     * against this name.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * Cache file preloaded for the list screen; the LOADED receiver also accepts this name.
     */
    private static final String CACHE_FILE = "Podcast28936_cache.dat";
    /**
     * Private and never reassigned in this class, so the download menu entries depend on the other
     * checks alone.
     */
    private static boolean downloadsEnabled = true;
}
