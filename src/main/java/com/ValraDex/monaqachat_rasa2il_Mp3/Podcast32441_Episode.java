/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio service and a cache service. onStart loads the track, binds
 * both services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them, so the service fields and receivers are only usable between those two calls.
 * loadTrack records trackIndex, and getCurrentUri derives the episode URI from playlist and
 * trackIndex; most broadcast branches act only when the broadcast names that URI. User actions
 * from the play and pause buttons, the options menu, the context menu and the seek bar call the
 * bound services directly, or fall back to starting them with an intent. The status text, seek
 * bar, play/pause buttons and menu item visibility are refreshed from playback state and cache
 * state as broadcasts arrive.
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

public class Podcast32441_Episode extends AndromoActivity {

    /**
     * Reacts to progress, cancel and error broadcasts from the file downloader. Each handled
     * branch reads FROM_URI and does nothing when it is null, empty or names an episode other than
     * the one on screen, so downloads of other episodes running at the same time leave this screen
     * untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // getCurrentUri returns an empty string while no track is loaded, and the
                    // empty-URI check above rules that value out, so nothing is shown before
                    // loadTrack has succeeded.
                    if (fromUri.equals(getCurrentUri())) {
                        long progressBytes = intent.getLongExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TOTAL_BYTES", 0);

                        // A positive total means the size is known, so a "x of y" text and a bar
                        // are shown; otherwise only the bytes received so far are reported and the
                        // progress bar is left as it was.
                        if (totalBytes > 0) {
                            showStatus(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // ProgressBar works with int values, so both byte counts go through
                            // the same kilobyte conversion and keep their ratio; the bar's maximum
                            // is reset on every broadcast, so a total that changes between
                            // broadcasts is picked up.
                            int progress = TimeFormatter.toKilobytes(progressBytes);
                            int max = TimeFormatter.toKilobytes(totalBytes);
                            // The bar is looked up lazily on first use and then kept in the field;
                            // hideDownloadProgress uses the same field.
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // Once progress reaches the maximum the bar is hidden, so a
                                // finished download leaves no bar showing after its last progress
                                // broadcast.
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatus(TimeFormatter.formatDownloadSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Progress can move an item into or out of the downloading state, which
                        // decides whether Download or Cancel is offered.
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // A cancelled download shows the CANCELLED label, removes the bar and lets
                        // the menu offer Download again.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE");
                        // A non-empty error message from the downloader is shown through the
                        // error_message format; without one, only the generic ERROR label of the
                        // cache state is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts on this screen: playback state, position, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.STATE");
                int playerType = intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.CURRENT_ITEM");
                // State changes apply only when the service is in player type 2, the value this
                // screen gives the service, and the playlist's current index is the shown track
                // and its current item matches the broadcast item; in every other case the screen
                // shows a stopped look with the seek bar at zero, the play button and no blinking.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant, so the service must send the exact enum name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        // updateSeekBarState also starts the one-second progressUpdater while the
                        // service is playing, so resuming from pause restarts the moving seek bar.
                        updateSeekBarState();
                        stopBlink();
                        // The cache mirrors the service, as the list screen's sync makes it: the
                        // PAUSED that pausePlayback wrote gives way to PLAYING or STREAMING.
                        if (audioCacheService != null && audioService != null) {
                            audioCacheService.setState(getCurrentUri(), audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        }
                        // resolveCacheStatus returns the cache's state when it is anything but
                        // NONE, so right after the write above the label reads PLAYING or
                        // STREAMING; PLAYING is only the fallback when no cache service is bound.
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // While paused the current time blinks; stopBlink in the other branches
                        // makes it visible again.
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // On stop the position display returns to 0:00 and the cache records
                        // STOPPED for this episode before its label is resolved.
                        resetSeekBar();
                        stopBlink();
                        if (audioCacheService != null) {
                            audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                        }
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // "Buffering" is shown only for a downloadable item with no cached copy,
                        // because a cached file is read from disk and needs no network buffering.
                        stopBlink();
                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist.getItem(trackIndex);
                            if (currentAudioItem != null) {
                                if (currentAudioItem.isDownloadable()) {
                                    if (audioCacheService == null || !audioCacheService.hasCachedFile(currentAudioItem.uri)) {
                                        showStatus(getString(R.string.buffering));
                                    }
                                } else {
                                    // Streaming audio (not a cachable audio file) - do not set status
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Set the progress on seek bar for audio currently loaded, and
                // update cache status
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILE");
                // Position broadcasts carry the file URI in FILE; isCurrentFile rejects null and
                // empty values and anything other than the episode on screen.
                if (isCurrentFile(fromUri)) {
                    int position = intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_POSITION", 0);
                    // getSeekBar re-finds the view when onStop has cleared the field, so updates
                    // after a restart still reach the seek bar.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (audioCacheService != null) {
                        // Storing the position per URI in the cache lets restoreCacheProgress and
                        // updateSeekBarState show it again when the episode is reopened.
                        audioCacheService.setProgress(fromUri, position);
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for this screen
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra yields -1; loadTrack changes nothing when the playlist returns
                // no item for that index, so the screen keeps its track.
                int newTrack = intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", -1);
                // The screen follows the service when it moves to another track, for example when
                // track 4 ends and the service starts track 5, the details of track 5 are loaded.
                if (newTrack != trackIndex) {
                    loadTrack(newTrack);
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR".equals(action)) {
                // Errors from the audio service are shown only while it is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts about loading cache files, downloads, deletions,
     * cancels, errors and state changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILENAME");
                if (filename != null) {
                    // These are the two cache files selected and preloaded when the cache service
                    // connects, so a load of either one may change what the menu should offer.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast32441_cache.dat")) {
                        // New cache loaded from disk - update menu items
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // A download that has started for this episode hides Download and can show
                        // Cancel.
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Both a fresh download and a file that was already cached end the same
                        // way: no bar, DOWNLOADED label, and Delete offered instead of Download.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        setStatusText(CacheItem.CacheState.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            // -1 stands for "no AudioService bound, or one on another episode". In
                            // that case only the state is stored and any saved position is left
                            // unchanged.
                            int currentProgress = (audioService != null && fromUri.equals(audioService.getCurrentItem().uri) ? audioService.getPosition() : -1);
                            if (currentProgress != -1) {
                                // setProgressState stores the service's live position together
                                // with DOWNLOADED, so the saved position for this episode matches
                                // what is playing.
                                audioCacheService.setProgressState(fromUri, currentProgress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // The "deleted" text is shown first; the runnable below replaces it after
                        // 4500 ms with the real playback or cache state.
                        showStatus(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // The runnable reads the fields when it runs, not when it is posted;
                            // if onStop has cleared both services by then, only
                            // updateCacheMenuItems runs.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            // Playing or paused in the service wins over the cache
                                            // state, because the service may still be playing a
                                            // stream of the deleted episode.
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            // Or preparing, fallback to cache state
                                            setStatusText(audioCacheService.getState(getCurrentUri()));
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            // Or preparing, fallback to cache state
                                            setStatusText(audioCacheService.getState(getCurrentUri()));
                                        }
                                    }

                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast is shown at once, independent of the delayed status update.
                        Toast.makeText(Podcast32441_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // A cancel reported by the cache service shows CANCELLED and lets the menu
                        // offer Download again; the progress bar is not touched here.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE");
                        // As in the downloader receiver, a message is formatted through
                        // error_message, else the generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }

                        updateCacheMenuItems();
                    }
                }
            } else if ("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the episode in FILE, not FROM_URI, unlike the other cache
                // broadcasts.
                String fromUri = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

                    String statusName = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws if STATUS names no CacheState constant; a missing STATUS
                        // is skipped by the null check above.
                        CacheItem.CacheState newState = CacheItem.CacheState.valueOf(statusName);
                        setStatusText(newState);
                        updateCacheMenuItems();
                    }
                }

            }

        }
    }

    /**
     * Shared by every instance of this screen; used only to decide whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Filled once in onCreate from the analytics helper and then kept; -1 means not yet looked up.
     */
    int screenId = -1;

    // State
    private int trackIndex = -1;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept or removed.
     */
    private boolean shareEnabled = false;
    /**
     * Flipped on every blinker tick to alternate the current time between visible and invisible.
     */
    private boolean blinkOn;

    /**
     * Icon and text colour used until applyColorTheme resolves one from the toolbar theme or the
     * swatch.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * May be replaced by the audio service's own playlist object when both describe the same list,
     * so the current index is then shared with the service.
     */
    private Playlist playlist;

    // UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * Menu item references are set in onCreateOptionsMenu and stay null until the menu is created,
     * so every use checks them for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by the receivers and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    private TextView statusText;

    /**
     * serviceBound is true only after the connection callback; serviceBindRequested is set from
     * the bind call until onStop. Together they keep onStart from binding twice and let onStop
     * unbind even before the connection arrives.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Default play mode for the play button and the context menu Play item; reloaded from
     * preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Checked wherever Download items are offered; no code in this class changes it.
     */
    private static boolean cacheEnabled = true;

    /**
     * Same pair of flags as for the audio service, used for the cache service binding.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    /**
     * Returns the cached view when present, else looks it up and stores it; onStop clears the
     * field so a recreated layout is found again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Created with the activity, so delayed runnables run on the thread that created it, the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set from the toolbar swatch and used as the background of the controls and the episode
     * header.
     */
    private int swatchColor;

    /**
     * The play and pause listeners are kept as fields so updatePlayPauseButtons can swap them on
     * the controls view.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Links this screen to the audio service and reconciles the two playlists once the service is
     * available.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder holds a reference to the service; when it yields null the connection is
            // ignored and serviceBound stays false.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Now that the service is known the seek bar can show its live or saved position.
            updateSeekBarState();

            if (playlist != null) {
                // Adopt the service playlist when it matches ours; otherwise hand our playlist
                // to the service unless it is busy with its own
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist and is switched to player type 2,
                // which the state receiver checks before applying broadcasts.
                if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    // We have a playlist - set it to AudioService
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (!playlist.isSameAs(currentServicePlaylist)) {
                        // Lists do not match, trackIndex will be wrong if using currentServicePlaylist
                        if (currentServicePlaylist.state != AudioService.PlaybackState.Preparing &&
                                currentServicePlaylist.state != AudioService.PlaybackState.Playing &&
                                currentServicePlaylist.state != AudioService.PlaybackState.Paused) {
                            // Use our list
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // Lists match.
                        playlist = currentServicePlaylist;
                    }
                }

                // The goto-current-track item depends on the service playlist, which is only known
                // now.
                supportInvalidateOptionsMenu();
                // If the service is paused on the very track shown, the time starts blinking at
                // once instead of waiting for the next state broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // We do not have a playlist - maybe there is a running playlist in AudioService
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // Without a playlist of our own, a running type-2 playlist is adopted only if it
                // was created by this class. The match is either the exact class name, or the
                // class name containing the playlist's ownerName.
                if (currentServicePlaylist != null && currentServicePlaylist.size() > 0 && audioService.playerType == 2) {
                    // There is a current list
                    String ourClassName = Podcast32441_Episode.this.getClass().getName();
                    // For example, an ownerName of Podcast32441 is contained in this class's full
                    // name com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441_Episode, so a list
                    // made for that owner is adopted.
                    if (ourClassName.equals(currentServicePlaylist.ownerClass) ||
                            ourClassName.contains(currentServicePlaylist.ownerName)) {
                        playlist = currentServicePlaylist;
                        // The screen then shows the track the service is on.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // The framework calls this when the connection is lost; serviceBindRequested stays
            // true, so onStart does not bind again while the binding is still held.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Links this screen to the cache service and refreshes status, position and menu from the
     * cache once it is available.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The shared cache file is made current and this podcast's file is preloaded; the
                // LOADED branch of the cache receiver refreshes the menu when either finishes.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast32441_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Status comes from the cache state of the shown episode.
                        updateCacheStatus(currentItem.uri);

                        // Only update position if AudioService is no longer maintaining the
                        // playing state and position progress in the cache
                        boolean currentFile = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex && !audioService.isStopped());
                        if (!currentFile) {
                            // When another episode, or nothing, is playing, the seek bar shows the
                            // position saved in the cache for the shown episode.
                            restoreCacheProgress(currentItem.uri);
                        }
                    }

                    // The menu is refreshed only when a playlist exists, since every item depends
                    // on the shown episode.
                    updateCacheMenuItems();
                }
            }
        }
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title string is used as the analytics title.
        return getString(R.string.Podcast32441_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper for the "material" style.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail screen with a toolbar and without custom window colour
        // handling.
        return true;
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
        // The episode layout holds the ViewStub for the controls that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item references are stored so the receivers can show or hide them later without
        // rebuilding the menu.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is always shown as a toolbar action with the share icon;
        // otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is shown only when this playlist is the service's and its current index is a
        // different track; for example, with the service on track 3 and track 5 on screen it is
        // visible, on track 5 it is hidden.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean currentListVisible = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean shouldBeVisible = (currentListVisible && (currentTrack != -1 && currentTrack != trackIndex));
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel are considered only for audio files without a cached copy, and
            // download only when cacheEnabled; delete whenever a cached copy exists, as in the
            // context menu.
            boolean downloadable = (currentItem != null && currentItem.isDownloadable() && !audioCacheService.hasCachedFile(currentUrl));

            if (downloadItem != null) {
                downloadItem.setVisible(cacheEnabled && downloadable && canStartDownload(currentUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isDownloadingOrQueued(currentUrl));
            }
            if (deleteItem != null) {
                // Delete depends only on a cached copy, so it is shown even for an item that is
                // playing or not downloadable.
                deleteItem.setVisible(audioCacheService.hasCachedFile(getCurrentUri()));
            }
        } else {
            // Without a cache service or a playlist none of the cache actions can be carried out,
            // so all three are hidden.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences: {
                // Opens the podcast preferences, where the default play mode read in onStart is
                // set.
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.goto_current_track: {
                // Jumps the screen to the track the playlist reports as current; -1 means no track
                // is current.
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.share: {
                // The share text is built from the item's title, decorated with artist, album and
                // a short formatted date in brackets when any of them is present, and followed by
                // the item URI. For example, title "Ep", artist "A" and album "B" without a date
                // give "Ep (A, B) " plus the URI.
                String subject = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String itemSubtitle1 = audioItem.artist;
                        String itemSubtitle2 = audioItem.album;
                        String itemDate = audioItem.date;
                        boolean hasSubtitle1 = (itemSubtitle1 != null && itemSubtitle1.length() > 0);
                        boolean hasSubtitle2 = (itemSubtitle2 != null && itemSubtitle2.length() > 0);
                        boolean hasItemDate = (itemDate != null && itemDate.length() > 0);
                        if (hasSubtitle1 || hasSubtitle2 || hasItemDate) {
                            String decoratedTitle = itemTitle + " (";
                            Date date;
                            if (hasSubtitle1) {
                                decoratedTitle = decoratedTitle + itemSubtitle1;
                                if (hasSubtitle2) {
                                    decoratedTitle = decoratedTitle + ", " + itemSubtitle2;
                                }
                                if (hasItemDate) {
                                    // Dates that DateParser cannot read are left out of the
                                    // brackets.
                                    date = DateParser.parse(itemDate);
                                    if (date != null) {
                                        decoratedTitle = decoratedTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasSubtitle2) {
                                decoratedTitle = decoratedTitle + itemSubtitle2;
                                if (hasItemDate) {
                                    date = DateParser.parse(itemDate);
                                    if (date != null) {
                                        decoratedTitle = decoratedTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasItemDate) {
                                date = DateParser.parse(itemDate);
                                if (date != null) {
                                    decoratedTitle = decoratedTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemTitle = decoratedTitle + ")";
                        }

                        String shareText = itemTitle + " ";
                        subject = shareText + audioItem.uri;
                    }
                    // The activity title is kept only when there is no playlist.
                    title = subject;
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // listening_to wraps the title or the built text for the plain-text share intent.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(i);
                return true;
            }

            case R.id.rewind: {
                // Rewind acts on whatever track the service is on within this playlist, so the
                // cache progress is reset for the playlist's current item, and the seek bar is
                // reset only when that item is the one on screen.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.stop: {
                if (isPlaylistActive()) {
                    // Stop is sent as an intent to the audio service, and only when it runs this
                    // screen's playlist.
                    Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case R.id.download: {
                if (audioCacheService != null) {
                    // With the cache service bound the download starts directly; otherwise the
                    // same request, without autoplay, goes to the service as an intent.
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    // No cache service available, start the download through an Intent
                    Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    // Delete is likewise direct when bound and an intent otherwise; the DELETED
                    // broadcast then updates the screen.
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids 11 to 19 are the ones onCreateContextMenu adds with addMenuItem.
        switch (item.getItemId()) {
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier ones
                        // built for the same target.
                        int requestCode = IdGenerator.next();
                        PendingIntent pendingIntent = Podcast32441.createPlayIntent(this, playlist, trackIndex, currentAudioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // Download and play: the cache service gets the PendingIntent that
                            // starts playback of this track once the file is in the cache; the
                            // intent fallback carries the same request as extras with AUTOPLAY
                            // set.
                            audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            case 12: { // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    // No cache service available, start the download through an Intent
                    Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false);
                    startService(intent);
                }

                break;
            }

            case 13: { // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                break;
            }

            case 14: { // stream
                // Stream always plays from the network regardless of the preferred mode.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            }

            case 15: { // play
                // Play follows the play mode read from preferences in onStart.
                playTrack(playerMode);
                getActivityTitleForAnalytics();
                break;
            }

            case 16: { // pause
                // Pause is sent only when the service is on the shown track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }

                break;
            }

            case 17: { // stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }

            case 18: { // rewind
                if (isPlaylistActive()) {
                    // Same rewind handling as the options menu item.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                break;
            }

            case 19: { // delete
                if (audioCacheService != null) {
                    // Same delete handling as the options menu item.
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    // No cache service available, request the deletion through an Intent
                    Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every id handled above counts as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All receivers are registered with this local manager, so they only see broadcasts sent
        // inside the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32441_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps the id
        // given in the episode_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons and the controls view get click listeners and are registered for the context
        // menu, so a long press opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // The screen id is looked up once and used for the analytics screen title in loadTrack.
        if (screenId == -1) {
            screenId = AnalyticsHelper.getScreenId(this, "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441");
        }

        if (savedInstanceState != null) {
            // The saved index is restored here; onStart loads that track once the playlist has
            // been fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local trackIndex is the intent's value; loadTrack stores it in the field
                // only if the playlist has an item there.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32441_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // Content ads are placed in contentAdLayout; onDelayedAdLoad repeats this.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyColorTheme take the toolbar theme's text colour.
        applyColorTheme(-1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replacing the stored intent lets onStart read the new TRACK_INDEX if the activity is
            // restarted later.
            setIntent(intent);

            Playlist currentPlaylist = Podcast32441_PlaylistManager.getCurrentPlaylist();
            // The manager's current playlist replaces ours only when there is one, and a track is
            // loaded only when the intent names one; otherwise the screen keeps its track.
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                loadTrack(intentTrackIndex);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist and track are settled before binding, so the connection callbacks below
        // already see them.
        if (playlist == null) {
            playlist = Podcast32441_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track restored from saved state wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        loadTrack(intentTrackIndex);
                    }
                }
            }
        }

        // The player mode is used in the context menu
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        Intent intent;

        // The audio service is only bound here, not started; playback actions start it through
        // startAndBind.
        if (!serviceBound && !serviceBindRequested) {
            // Bind to AudioService, if not already connected
            serviceBindRequested = true;

            // PLAYER_TYPE 2 travels in the bind intent; BIND_AUTO_CREATE creates the service if it
            // is not running.
            intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding keeps it running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast32441_cache.dat");
        }

        // Each receiver is registered once per start; onStop unregisters it and clears the field,
        // so the next onStart registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // The filter also takes the downloader's DOWNLOADED action besides the three actions
            // the receiver handles.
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

        // Returns early while the service is not yet connected; the connection callback runs it
        // again.
        updateSeekBarState();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under "Track" and read back in onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing beyond the default restore is needed, since onCreate reads the saved track.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt from the current cache and playback state each time it opens.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or a playlist only the header title is shown.
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            // Downloadable episodes with no cached copy get download, cancel and stream items
            // instead of a plain Play.
            if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentUri())) {
                // Download and play and plain Download appear only when cacheEnabled and the cache
                // state allows a new download.
                if (cacheEnabled && canStartDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isDownloadingOrQueued(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Show stream option only if it has not already been downloaded
                // or is being downloaded
                String currentUri = getCurrentUri();
                boolean streamable = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheStatus = audioCacheService.getState(currentUri);
                    // Streaming is offered only when the episode is not already streaming,
                    // downloading, downloaded, playing or paused in the cache; for example a
                    // QUEUED or ERROR episode can still be streamed.
                    streamable = (cacheStatus != CacheItem.CacheState.STREAMING && cacheStatus != CacheItem.CacheState.DOWNLOADING && cacheStatus != CacheItem.CacheState.DOWNLOADED && cacheStatus != CacheItem.CacheState.PLAYING && cacheStatus != CacheItem.CacheState.PAUSED);
                }

                if (streamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no audio service isCurrentTrackActive is false, so the condition holds and
                // Play is always added.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Cached or non-downloadable episodes get Play unless this track is already
                // playing, and Pause or Stop when the service is on this track.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered when the seek bar shows any progress, including a position
            // restored from the cache.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered whenever a cached copy exists, whichever branch ran above.
            if (audioCacheService.hasCachedFile(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved before the unbinding below clears audioCacheService, since the call
        // passes that reference.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding also when only a request is pending releases a binding whose connection has
        // not arrived yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // The cache service keeps running after this, because onStart also started it.
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Receivers are removed so no broadcast updates the stopped screen.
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

        // Cleared so the lazy lookups find the views again after a restart; progressUpdater also
        // stops rescheduling once seekBar is null.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch colour, so only the text colour is updated.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // The controls and the episode header share the swatch as background.
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.swatchColor);
            }
        }

        // The title colour from the swatch becomes the icon and text colour.
        applyColorTheme(titleColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad when the base class asks for a delayed load.
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * titleColor -1 means using the toolbar theme's title colour. If the theme attribute is
     * missing, textColor stays as it was. SRC_IN recolours the icons while keeping their shape.
     */
    private void applyColorTheme(int titleColor) {
        // For example, called with -1 from onCreate and a toolbar_theme attribute present,
        // textColor becomes the text colour of that theme; with a real swatch title colour it
        // becomes that colour.
        if (titleColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeId));
                textColor = titleColor;
            }
        } else {
            textColor = titleColor;
        }

        // The views are looked up fresh here instead of using the fields, so the theme also
        // applies before the lazy fields are set.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(textColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(textColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(textColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(textColor);
        }
    }

    /**
     * Shows free text in the status line, looking the view up lazily.
     */
    private void showStatus(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void setStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY leave the status line blank; every other state shows its label,
            // for example DOWNLOADED shows the downloaded label.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Returns the cache state of the URI unless it is NONE or no cache service is bound, in which
     * case defaultState is returned; for example an uncached episode with a bound service and
     * default STOPPED yields STOPPED.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state;
        if (audioCacheService != null) {
            state = audioCacheService.getState(uri);
        } else {
            state = CacheItem.CacheState.NONE;
        }
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }

        return defaultState;
    }

    private static void addMenuItem(ContextMenu menu, int contextMenuItemId, int stringResId) {
        // Skips ids already in the menu, so no item appears twice when several branches add it.
        if (menu.findItem(contextMenuItemId) == null) {
            menu.add(Menu.NONE, contextMenuItemId, Menu.NONE, stringResId);
        }
    }

    /**
     * Shows either the play or the pause button and points the controls view at the matching
     * listener; for example, with playing true the pause button is visible and a tap anywhere on
     * the controls pauses.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }

        if (controlsView != null) {
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void startAndBind(Intent intent) {
        // Starting the service keeps it playing after this screen unbinds in onStop.
        startService(intent);

        // When not yet bound, the connection callback refreshes the seek bar later; when already
        // bound no callback will come, so it is refreshed here.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBarState();
        }
    }

    private boolean isCurrentTrackActive() {
        // True only when the service runs this screen's playlist and is on the shown track.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    private boolean isPlaylistActive() {
        // True when the service runs this screen's playlist, on any track.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The seek bar holds the resume position in milliseconds, either the live position or one
     * restored from the cache, so it is used as the start point of playback; 0 without a seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void playTrack(PlayerType playMode) {
        // Nothing happens for an invalid index, for example before any track is loaded.
        boolean trackExists = (playlist != null && playlist.isValidIndex(trackIndex));
        if (!trackExists) {
            return;
        }

        // The playlist is handed to a bound service before the PLAY intent, so the intent's
        // TRACK_INDEX refers to this list; without a binding only the intent is sent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Streams and live streams are played directly and never go through the download path.
            if (item.isStream() || item.type.isLiveStream()) {
                // Stream special track
                Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_TO", seekPosition);
                // The start position is also saved as the episode's cached progress.
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekPosition);
                }
                setStatusText(CacheItem.CacheState.PLAYING);
                startAndBind(intent);
            } else if (!item.isLocal()) {
                if (item.isDownloadable()) {
                    if (audioCacheService != null) {
                        // A cached file plays from disk, starting at the seek bar position.
                        if (audioCacheService.hasCachedFile(item.uri)) {
                            // It's an audio track, and it's already in the cache, start AudioService
                            // to play the track
                            Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);

                            // STREAMING is shown only when the service is already on this URI and
                            // streaming it; otherwise PLAYING.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAndBind(intent);
                        } else if (playMode == PlayerType.STREAM) {
                            // It's an audio track that is *not* in the cache, but we should stream it
                            Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);

                            // PLAYING is shown only when the service is already on this URI and
                            // playing a local file; otherwise STREAMING.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAndBind(intent);
                        } else {
                            // It's an audio track which is not in the cache, and user has
                            // not asked to stream it
                            boolean canStartDownload = canStartDownload(item.uri);
                            // canStartDownload is false while the episode is queued, downloading,
                            // downloaded or playing, so a second request does nothing.
                            if (canStartDownload) {
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        int seekPosition = getSeekPosition();
                                        // The position is saved first so playback after the
                                        // download resumes from the seek bar position.
                                        audioCacheService.setProgress(item.uri, seekPosition);

                                        boolean downloadCreated = audioCacheService.startDownload(uri, false, true, Podcast32441.createPlayIntent(this, playlist, trackIndex, item.title, IdGenerator.next()));
                                        if (!downloadCreated) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // A downloadable item cannot be played or downloaded without the cache
                        // service.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        // Same test as isCurrentTrackActive: pause is sent only for the shown track.
        boolean trackActive = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
        if (trackActive) {
            if (audioCacheService != null) {
                // The cache records PAUSED before the pause intent is sent.
                audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Lazy lookup of the total time view.
     */
    private void setTotalTime(String totalTime) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    /**
     * Lazy lookup of the current time view; the blinker also uses this field.
     */
    private void setCurrentTime(String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    private void startBlink() {
        // The blinker runs the toggle runnable below while started.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // stopBlink acts only after timeCurrent was looked up, and sets it visible so a stop
        // during an invisible tick does not leave the time hidden.
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void loadTrack(int trackIndex) {
        // An index with no item in the playlist leaves both the screen and trackIndex unchanged.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String dateString = "";
                if (item.date != null && item.date.length() > 0) {
                    Date audioItemDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (audioItemDate != null) {
                        // Dates within a minute's resolution are shown relative to now in short
                        // form; a date the parser cannot read is shown as the raw string.
                        dateString = DateUtils.getRelativeTimeSpanString(audioItemDate.getTime(), now.getTime(), 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based; for example trackIndex 0 in a list of 12
                    // reads as 1 of 12.
                    String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                // The date line is hidden when there is no date text.
                if (dateString != null && dateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Missing descriptions show the no_description string.
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                String detailText = "";
                if (detailText != null && detailText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(detailText);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status line first shows the cache state of the new episode.
                updateCacheStatus(item.uri);
                CacheItem.CacheState state = resolveCacheStatus(item.uri, CacheItem.CacheState.NONE);
                // The download bar stays only while this episode is downloading, so a bar from
                // another episode disappears.
                if (state != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Set seek bar maximum and total time
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Restore the saved position from the cache
                restoreCacheProgress(item.uri);

                updateGotoTrackItem();
                updateCacheMenuItems();

                // Update state
                if (audioService != null) {
                    // The buttons, blinking and status follow the service's current playback
                    // state, with the same per-state handling as the state receiver.
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBarState();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist.getItem(trackIndex);
                            if (currentAudioItem != null) {
                                if (currentAudioItem.isDownloadable()) {
                                    if (audioCacheService == null || !audioCacheService.hasCachedFile(currentAudioItem.uri)) {
                                        showStatus(getString(R.string.buffering));
                                    }
                                } else {
                                    // Streaming audio (not a cachable audio file) - do not set status
                                }
                            }
                        }
                    }
                }

                // Analytics title and screen title are read for the loaded track.
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AnalyticsHelper.getScreenTitle(this, screenId)).append(")");
            }
        }
    }

    private void updateSeekBarState() {
        // The view is always looked up again here, replacing the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Nothing is updated until the audio service is connected.
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean currentPlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        boolean currentTrack = (currentPlaylist && audioService.currentTrackIndex == trackIndex);
        // When the service has prepared the shown track, the live duration and position, both in
        // milliseconds, replace the values from the item and the cache.
        if (audioService.isPrepared() && currentTrack) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            String positionStr = "0:00";
            if (position > 0) {
                seekBar.setProgress(position);
                positionStr = TimeFormatter.formatMillis(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(positionStr);

            int totalDuration = audioService.getDuration();
            String totalDurationStr = "0:00";
            if (totalDuration > 0) {
                totalDurationStr = TimeFormatter.formatMillis(totalDuration);
            }
            setTotalTime(totalDurationStr);

            if (audioService.isPlaying()) {
                // The progress updater is posted on the seek bar and keeps rescheduling itself
                // every second while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem currentAudioItem = null;
            if (playlist != null) {
                currentAudioItem = playlist.getItem(trackIndex);
            }

            // Any other track shows the position saved in the cache, or 0:00.
            if (audioCacheService != null && currentAudioItem != null) {
                int position = audioCacheService.getProgress(currentAudioItem.uri);
                String positionStr = "0:00";
                if (position > 0) {
                    seekBar.setProgress(position);
                    positionStr = TimeFormatter.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(positionStr);
            } else {
                seekBar.setProgress(0);
            }
        }

        // The listener is replaced on every call; only user drags act.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Drags are handled only while the service is bound.
                    if (audioService != null) {
                        boolean currentPlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                        boolean currentTrack = (currentPlaylist && audioService.currentTrackIndex == trackIndex);
                        // Only a drag on the track the service plays seeks the player; on another
                        // track it just moves the saved position, which getSeekPosition later uses
                        // as the start point.
                        if (currentTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            // The new position is stored for the shown episode either way.
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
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

        // The pause button shows only when the service plays the shown track.
        updatePlayPauseButtons(audioService.isPlaying() && currentTrack);
    }

    private boolean isCurrentFile(String uri) {
        // Null and empty URIs never match, even while no track is loaded and getCurrentUri returns
        // an empty string.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * URI of the item at trackIndex, or an empty string without a playlist or an item there.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                uri = audioItem.uri;
            }
        }

        return uri;
    }

    private void restoreCacheProgress(String currentUri) {
        // A saved position of zero leaves the seek bar as it is.
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(currentUri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    private void updateCacheStatus(String uri) {
        // Without a cache service the status line keeps its text.
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(uri);

            setStatusText(state);
        }
    }

    /**
     * Menu visibility is changed only where the required value differs from the current one, and
     * the menu is invalidated only after a change, so repeated broadcasts do not rebuild it each
     * time; onPrepareOptionsMenu recomputes all three items when it does.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(uri));

            if (downloadItem != null) {
                boolean required = cacheEnabled && downloadable && canStartDownload(uri);
                boolean visible = downloadItem.isVisible();
                if (visible != required) {
                    downloadItem.setVisible(required);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Cancel is required here only while the episode is in the DOWNLOADING state.
                boolean required = downloadable && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                boolean visible = cancelDownloadItem.isVisible();
                if (visible != required) {
                    cancelDownloadItem.setVisible(required);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean required = audioCacheService.hasCachedFile(getCurrentUri());
                boolean visible = deleteItem.isVisible();
                if (visible != required) {
                    deleteItem.setVisible(required);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or a playlist every visible cache item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }

        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean visibleNew = false;
            // Goto is wanted only when a track is loaded and the service runs this playlist on
            // another track.
            if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
                if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
                    // Current track is the one loaded
                } else {
                    visibleNew = true;
                }
            }
            // The menu is invalidated only when visibility actually changes.
            if (visible != visibleNew) {
                gotoCurrentTrackItem.setVisible(visibleNew);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isDownloadingOrQueued(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(uri);
            // True for QUEUED or DOWNLOADING; false without a cache service.
            return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        }

        return false;
    }

    private boolean canStartDownload(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(uri);
            // A download can start unless the episode is queued, downloading, downloaded or
            // playing; for example STREAMING, ERROR or CANCELLED allow a new one. Without a cache
            // service no download can start.
            return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
        }

        return false;
    }

    private void hideDownloadProgress() {
        // Same lazy lookup as the progress branch of the downloader receiver.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // The seek bar returns to zero and the current time to 0:00; the maximum is left as it
            // was.
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once per second while the service is playing and stops rescheduling when
            // playback pauses or stops, the service is unbound or onStop cleared seekBar.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean currentPlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                boolean currentTrack = (currentPlaylist && audioService.currentTrackIndex == trackIndex);

                // Only the track the service plays moves the seek bar; for another shown track the
                // runnable keeps running but changes nothing.
                if (currentTrack) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    // Toggles the visibility of the current time on each tick
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the visibility before toggling blinkOn, so the time alternates
            // between shown and hidden.
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Play uses the preferred play mode read in onStart.
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Pause only acts when the service is on the shown track.
            pausePlayback();
        }
    }
}
