/*
 * Runs a music screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService. Its features are play, pause, previous and next buttons, a seek bar, shuffle and
 * repeat, a track info dialog, sharing, and setting a track as ringtone, notification or alarm
 * sound. The playlist either comes straight from resource arrays in onCreate or, when expandable,
 * is loaded or expanded by the Audio68778_PlaylistManager service. That service answers through
 * local broadcasts, which PlaylistManagerReceiver turns into a new playlist field, a service sync
 * and a list refresh. onStart binds the service and registers three local receivers; onStop undoes
 * both and, for an expandable playlist, asks the manager to save it. The playlist and audioService
 * fields are the shared state: isPlaybackActive compares their playlists, and many controls and
 * broadcasts act only when the service is working on this screen's list.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio68778 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener, AdCallbacks.AdLoadListener, AdCallbacks.AdEventListener {

    private static boolean verboseLogging = true;

    /**
     * Static helper created once for the class in the static block; isParentReachable delegates to
     * it with the style name "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker;

    static {
        parentChecker = new AndromoActivity.ActivityHelper();
    }

    /**
     * Starts at -1 and is passed to AnalyticsHelper.getScreenTitle to build the fallback share
     * text when a track yields no title.
     */
    int stationId = -1;

    /**
     * Color filter for the transport icons, the title and time labels, and a shuffle or repeat
     * icon that is switched on; applyThemeColors sets it from a toolbar text color or from the
     * theme.
     */
    private int activeTint;

    private ImageButton pauseButton;

    private ImageButton playButton;

    private SeekBar seekBar;

    /**
     * Last swatch color from onToolbarSwatchReady, used as the background of the music_controls
     * layout.
     */
    private int toolbarColor;

    /**
     * Color filter for the shuffle and repeat icons in their off state; applyThemeColors derives
     * it from the theme and activeTint, or leaves it equal to activeTint.
     */
    private int inactiveTint;

    /**
     * Text last passed to setTrackTitle. It survives recreation through the "StatusText" key, and
     * several paths compare it with the no_track string to decide whether a new now-playing text
     * may overwrite it.
     */
    private String statusText;

    /**
     * Cache service instance taken from cacheServiceConnection; the download, cancel, delete and
     * progress context actions use it directly when set and otherwise send intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cached title view. playTrack and onStop set it back to null so the next setTrackTitle looks
     * it up again, and refreshPlaybackUi treats a null value as a reason to reload the now-playing
     * text.
     */
    private TextView trackTitleView;

    /**
     * Reconciliation task for the cache records; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog state
    int trackInfoScrollY;
    /**
     * Dialog 2 shows these texts; onPrepareDialog hides each section whose text is null or empty,
     * and all of them are kept in the instance state so a recreated screen can show the same
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way for dialog 3. It is saved as "GettingTrackInfo", and
     * onCreate treats a restored value as a dialog in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup task behind dialog 3; cancelling the progress dialog or destroying the activity
     * cancels it with interruption allowed.
     */
    TrackLoadTask trackInfoTask;
    /**
     * Stream URI whose last metadata download reported an error; hasNewStreamUri compares against
     * it so the same stream is not queried again, and it is kept across recreation.
     */
    volatile String lastFailedStreamUri;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched in onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Whether the options menu keeps its refresh item; it is set only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshAnimation runs before the refresh item exists, so onCreateOptionsMenu
     * can start the spinner once the menu is built.
     */
    private boolean startProgressWhenReady;

    /**
     * Playback service taken from the binder in onServiceConnected and cleared in onDestroy. It is
     * also null until the first connection, which is why its uses test it for null.
     */
    private AudioService audioService;

    /**
     * This flag and the three below gate both which context menu entries are offered and whether
     * their selections are handled; the constructor sets all four to true.
     */
    private boolean alarmMenuEnabled;

    private boolean notificationMenuEnabled;

    private boolean ringtoneMenuEnabled;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false it removes
     * that item.
     */
    private boolean shareActionVisible;

    private boolean shareMenuEnabled;

    /**
     * Receiver for playback broadcasts, present only between onStart and onStop; the null test in
     * onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Next visibility the blinker applies to the current time label; each blinker run applies it
     * and then flips it.
     */
    private boolean blinkVisible;

    private TextView currentTimeView;

    /**
     * Display rotation read in onCreate, -1 when no default display is available.
     */
    private int displayRotation;

    /**
     * Created in the constructor, so it posts to the thread that builds the activity; dialog
     * changes coming from lookup callbacks are posted through it.
     */
    private final Handler handler;

    private Blinker blinker;

    /**
     * Request to start track 0 once both the playlist and the service are available. onCreate sets
     * it to false, and refreshList and onServiceConnected clear it after acting on it.
     */
    private boolean playOnLoad;

    /**
     * Whether the track list must be loaded or expanded by the playlist manager instead of being
     * built directly from the resource arrays. It selects the load path in onCreate, the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Playlist shown by this screen. It is replaced by the service's own instance when both
     * describe the same list, so index and state changes made by either side are seen by both.
     */
    private Playlist playlist;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;

    private TextView totalTimeView;

    /**
     * Whether dialog 2 is, or is about to be, on screen. The dialog's OK and cancel reset it; it
     * is saved across recreation and makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is acted on
     * at most once, by refreshList or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingServiceHandle;
    /**
     * Pending sound request while permissions are asked: the type is 1 ringtone, 2 notification or
     * 3 alarm, and the index is the playlist row. -1 in either means no request, and each exit
     * from the permission dialogs resets both.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * serviceBound is true once onServiceConnected has run; serviceStartRequested is true once
     * bindService has been called. onStart binds only when both are false and onStop unbinds when
     * either is true, so each bind is matched by one unbind.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    /**
     * Default play mode read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast;

    /**
     * Connection used for every bind of the playback service; onStop passes the same object to
     * unbindService.
     */
    private ServiceConnection audioServiceConnection;

    private ServiceConnection cacheServiceConnection;

    /**
     * Refresh item of the options menu, null until the menu is created or when the refresh action
     * is removed; the spinner is shown by replacing its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Self-rescheduling task that moves the seek bar and current time once per second while the
     * service plays.
     */
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels and initial flags, then builds the two service connections, the
     * blinker task and the progress task, all of which act on this activity's fields.
     */
    public Audio68778() {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both tints start at the same value so the icons have a filter before applyThemeColors
        // replaces them with theme colors.
        this.activeTint = -536870913;
        this.inactiveTint = -536870913;
        this.serviceBound = false;
        this.serviceStartRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, the service is taken from the binder, the controls are refreshed, and the
        // playlists of screen and service are reconciled before any requested autoplay runs.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service; get() can yield null, which is
                // why the rest of this method tests audioService again.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();
                logMissingSeekBar();
                // A service paused on this screen's playlist makes the current time blink, the
                // same signal the Paused broadcast gives.
                if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Same list: the screen adopts the service's instance, so its current
                        // index and state are not lost, and the adapter is pointed at it. A
                        // different list leaves the service's own list in place here.
                        if (Audio68778.this.playlist.isSameAs(servicePlaylist)) {
                            Audio68778.this.playlist = servicePlaylist;
                            audioService.playerType = 0;
                            audioService.setActive(isAutoPlayEnabled());
                            isAutoPlayEnabled();
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(Audio68778.this.playlist);
                        audioService.playerType = 0;
                        audioService.setActive(isAutoPlayEnabled());
                    }
                    isAutoPlayEnabled();
                    // An explicit autoplay track wins over playOnLoad. Both are cleared after one
                    // use, so a later reconnect does not restart playback; example: AutoPlayTrack
                    // 4 plays row 4 and sets the field back to -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playOnLoad = false;
                    } else if (playOnLoad) {
                        playTrack(0);
                        playOnLoad = false;
                    }
                }
                // Runs even when no reconciliation happened, so the shuffle and repeat icons match
                // the stored modes after every connect.
                updateModeIcons();
            }

            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                serviceBound = false;
            }
        };
        // Cache connection: stores the cache service, then selects its current file and preloads
        // this screen's cache file.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio68778.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio68778.this.cacheServiceBound = true;
                Audio68778.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio68778.this.audioCacheService.preloadFile("Audio68778_cache.dat");
                isAutoPlayEnabled();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // The pending handle belongs to the lost connection, so it is dropped together
                // with the bound flag.
                Audio68778.this.cacheServiceBound = false;
                Audio68778.this.pendingServiceHandle = null;
                isAutoPlayEnabled();
            }
        };
        // Each run toggles the current time label, using blinkVisible as the state to show.
        // Starting from false, the first run hides the label, the second shows it, and so on;
        // stopBlinking forces it visible.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the service position, shows it on the seek bar and as text, and posts itself again
        // after 1000 ms only while isPlaying holds, so the loop ends by itself when playback
        // pauses or stops.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio68778.this.audioService != null) {
                    if (Audio68778.this.seekBar != null) {
                        final int position = Audio68778.this.audioService.getPosition();
                        // -1 means the service has no position, and the label then shows 0:00; any
                        // other value, such as 75000, is shown as formatTime(75000).
                        if (position != -1) {
                            Audio68778.this.seekBar.setProgress(position);
                            Audio68778.this.setCurrentTimeText(formatTime(position));
                        } else {
                            Audio68778.this.seekBar.setProgress(position);
                            Audio68778.this.setCurrentTimeText("0:00");
                        }
                        if (Audio68778.this.audioService.isPlaying()) {
                            Audio68778.this.seekBar.postDelayed(Audio68778.this.progressUpdater, 1000L);
                        }
                        return;
                    }
                    // Without a seek bar the task does not post itself again, so the update loop
                    // stops until refreshPlaybackUi starts it.
                    logMissingSeekBar();
                }
            }
        };
    }

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the URI for a remote item. Without a title the URI is used
     * instead, and the result is placed in the listening_to string. Example: title "Song", artist
     * "Band", album "Live" and no year give "Song (Band, Live)" inside listening_to.
     */
    private String formatTrackTitle(final AudioItem audioItem) {
        String title = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.date;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            title = audioItem.title;
            // Parentheses appear only if at least one detail exists; a title alone stays bare.
            if (hasArtist || hasAlbum || hasYear) {
                String details = title + " (";
                if (hasArtist) {
                    details += artist;
                    if (hasAlbum) {
                        details = details + ", " + album;
                    }
                    if (hasYear) {
                        details = details + ", " + year;
                    }
                } else if (hasAlbum) {
                    details += album;
                    if (hasYear) {
                        details = details + ", " + year;
                    }
                } else if (hasYear) {
                    details += year;
                }
                title = details + ")";
            }
            // Remote items also carry their URI, separated by one space, so the shared text points
            // to the stream.
            if (audioItem.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            title = audioItem.uri;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Second permission stage for setting a sound. The request is stored first, so it survives the
     * asynchronous dialog and system prompt. Without storage write permission it either explains
     * and asks or asks directly, using the request type as the request code so
     * onRequestPermissionsResult can finish the job; with permission it sets the sound at once and
     * clears the request.
     */
    private void setSoundAfterPermission(final int pendingRequestType, final int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale path waits for the user's answer: OK requests the permission, while
            // Cancel, any other button or dismissing the dialog drops the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio68778.this.pendingRequestType = -1;
                                Audio68778.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Passes the stored type (1, 2 or 3) as the request code;
                                // onRequestPermissionsResult switches on exactly these values.
                                ActivityCompat.requestPermissions(Audio68778.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio68778.this.pendingRequestType);
                                return;
                            }
                            default: {
                                Audio68778.this.pendingRequestType = -1;
                                Audio68778.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio68778.this.pendingRequestType = -1;
                        Audio68778.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
            }
        } else {
            // Request types map to sound types: 1 to 1, 2 to 2, 3 to 4. Example: an alarm request
            // for row 5 becomes setAsSound(5, 4); getSoundTypeName would reject a 3.
            switch (pendingRequestType) {
                case 1: {
                    this.setAsSound(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingTrackIndex, 4);
                    break;
                }
            }
            // Clearing after the switch means an unknown type also leaves no stale request.
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void loadPlaylistIfStale(final long maxAgeMillis) {
        // maxAgeMillis is passed to the manager as MAX_AGE_MILLISECS.
        final Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.action.LOAD", null, this, Audio68778_PlaylistManager.class);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", "Audio68778_playlist.json");
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a stream item. With real metadata the title gains the current
     * song after a blank line and the stream text lists status and listener figures; with null or
     * the empty metadata object only the item title is shown. Artist, album and year are blanked,
     * which hides those sections, and the description comes from the item.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        final String shoutcast;
        // The empty metadata is recognized by reference, as the object returned by
        // TrackMetadata.empty(); a different object with blank values still produces the stream
        // text.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle() : item.title;
            // The stream text is five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcast = new StringBuilder()
                    .append(this.getString(trackMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream lookup. The task and pending item are cleared at once, so a later save of
     * the instance state no longer records a lookup in progress. The dialog work is posted to the
     * handler to run as its own message: the progress dialog 3 is removed, the fields are filled,
     * the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio68778.this.removeDialog(3);
                    Audio68778.this.fillTrackInfo(item, trackMetadata);
                    Audio68778.this.trackInfoScrollY = 0;
                    Audio68778.this.showingTrackInfo = true;
                    Audio68778.this.showDialog(2);
                    Audio68778.this.hasNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle mode on its button: SEQUENTIAL resets the drawable and uses the inactive
     * tint, SHUFFLE keeps the drawable and uses the active tint, and any other value falls back to
     * the inactive look. Nothing happens when the layout has no shuffle button.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveTint;
                    break;
                }
                case SHUFFLE: {
                    colorFilter = activeTint;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, reshuffling
     * when the mode is SHUFFLE, then updates the icon, stores the mode name under "PLAYLIST_MODE"
     * and shows the message if one is given. Menu callers pass null to skip the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field and holds the service's list, which may be the very object
        // in this.playlist after onServiceConnected adopted it.
        final Playlist playlist = (audioService == null) ? null : audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is not shuffled again when hasSameOrder matches it to the
                // activity's list, which was reshuffled just above.
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows the repeat mode on its icon: OFF uses the plain repeat drawable with the inactive
     * tint, ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both ending with
     * the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveTint;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeTint;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = activeTint;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the screen's playlist, updates the icon, stores
     * the name under "REPEAT_MODE" and toasts the message if present. A mode stored while neither
     * service nor playlist exists is still picked up later through getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows a two-button confirmation. The same listener serves OK and Cancel and tells them apart
     * by the button value, and the cancel listener covers the back key or a tap outside.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // service is playing this playlist.
        final boolean showPause = playing && this.isPlaybackActive();
        // The buttons are looked up once and cached in the fields; a layout without them is
        // tolerated.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPause) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // Returns a fixed flag; callers only use it as a plain statement.
    private static boolean logPlayingState() {
        return true;
    }

    /**
     * True only when the cache service is bound and the path names an existing file; CacheSyncTask
     * uses it to decide whether a cached download is really on disk.
     */
    private boolean isCachedFilePresent(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * True when the URL is non-null and differs from the stream that last failed. Example: after a
     * failed lookup of URL A, A gives false and URL B gives true.
     */
    private boolean hasNewStreamUri(final String url) {
        return url != null && !url.equals(this.lastFailedStreamUri);
    }

    /**
     * Formats milliseconds for the time labels through TimeFormatter.
     */
    private static String formatTime(final int millis) {
        return TimeFormatter.formatMillis(millis);
    }

    /**
     * First permission stage: asks the user to allow changing system settings. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * rechecks the grant and continues with setSoundAfterPermission; any other answer drops the
     * stored request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio68778.this.pendingRequestType = -1;
                        Audio68778.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ValraDex.monaqachat_rasa2il_Mp3"));
                        Audio68778.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio68778.this.pendingRequestType = -1;
                        Audio68778.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio68778.this.pendingRequestType = -1;
                Audio68778.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing is done without a service or a new list. A service list that matches the
        // screen's previous list is replaced as is; one that matches neither the previous nor the
        // new list is left alone, since the service plays something else.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginCompare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Recovers the current track: the service's index is kept when it still points
                    // at the service's current item; otherwise the current item is searched in the
                    // new list, first as the same item and then by URI. Example: the playing item
                    // moved from row 3 to row 5 in the reloaded list, so indexOf returns 5 and the
                    // new list starts there.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, is not applied, leaving the new
                    // list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show playing or
                // paused correctly after the swap.
                newPlaylist.state = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing
     * another.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Returns a fixed flag; callers only use it as a plain statement.
    private static boolean logMissingSeekBar() {
        return false;
    }

    /**
     * Derives the two tints and paints the controls. With textColor -1 the active tint comes from
     * the text color of the toolbar_theme theme, if that attribute resolves; otherwise the given
     * color is used. The inactive tint starts equal to the active one and is then derived from the
     * same theme. Play, pause, previous, next, the title and both time labels get the active tint;
     * shuffle and repeat get the inactive one until updateModeIcons marks an active mode.
     */
    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            final int attrValue = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrValue != 0) {
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, attrValue));
            }
        } else {
            this.activeTint = textColor;
        }
        this.inactiveTint = this.activeTint;
        final int attrValue = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrValue != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, attrValue), this.activeTint);
        }
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeTint);
        }
        final TextView currentTimeLabel = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.activeTint);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.activeTint);
        }
    }

    /**
     * The sound type is 1, 2 or 4. A toast refuses the request
     * when storage is not mounted, there is no playlist, the index is invalid, the source is
     * remote, or a ringtone is asked for on a device without a phone radio.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // The work is handed to SetRingtoneService with the item, the playlist folder and the
        // sound type; its RINGTONE_SET or ERROR answer comes back as a local broadcast to
        // SetRingtoneReceiver.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and leads to the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time label, looking the view up lazily and ignoring a layout without it.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Returns a fixed flag; callers only use it as a plain statement.
    private static boolean logNowPlayingText() {
        return true;
    }

    /**
     * Plays one row: the playlist's current index moves first, then, if the adapter yields an item
     * and the service is bound, the service receives this playlist and a play intent with
     * TRACK_INDEX. Without a service only the index changes.
     */
    private void playTrack(final int currentIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so recyclerView must already exist; onCreate sets it
        // before any caller can run.
        final AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(currentIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setActive(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", currentIndex);
            // Starting the service as well as binding lets playback go on after the screen unbinds
            // in onStop.
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi reload the now-playing text
            // for the new track.
            this.trackTitleView = null;
            // When not yet bound, the play intent is also used to bind; the UI refresh then
            // happens in onServiceConnected.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Sets the current time label with the same lazy lookup; the cached view is also the one the
     * blinker toggles and stopBlinking needs.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Returns a fixed flag that is also passed on as the service's active setting.
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Yields "audio_event"; callers discard it.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so a request type of 3 must be mapped to 4
     * before it reaches here.
     */
    private String getSoundTypeName(final int soundType) {
        int name;
        if (soundType != 4) {
            switch (soundType) {
                case 1: {
                    name = R.string.ringtone;
                    break;
                }
                case 2: {
                    name = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + soundType);
                }
            }
        } else {
            name = R.string.alarm_sound;
        }
        return this.getString(name);
    }

    /**
     * Stores the text in statusText even when the title view is missing, so it can be saved and
     * reapplied after recreation.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Starts building the playlist from the resource arrays in the manager service. A fresh
     * playlist with the stored modes and this class as owner is registered with the manager first,
     * then the four resource array ids and the JSON file name go in the intent, with
     * SAVE_AFTER_EXPANDING set. The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast,
     * and both stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio68778_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same key as the playlist built directly in onCreate.
        playlistBuilder.key = "Audio68778/playlist_488799_409637_68778";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClass = this.getClass().getName();
        Audio68778_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68778_track_files);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68778_track_titles);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68778_track_descriptions);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68778_track_types);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", "Audio68778_playlist.json");
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and reused afterwards,
     * the list scrolls to the row stored by savePlaybackState (0 if none), and any pending
     * autoplay request is served once a service is bound.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its listeners and this screen's
        // row layout; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio68778));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Automatic play happens only when the service is stopped, or is paused on a
            // different playlist. The requested track is cleared either way.
            if (this.autoPlayTrack >= 0) {
                // Example: autoPlayTrack 2 while the service is paused on this same list: nothing
                // plays, so the paused track is kept, and the request is dropped.
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // No request pending: return early, as there is nothing to clear.
                if (!this.playOnLoad) {
                    return;
                }
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(0);
                }
            }
            this.playOnLoad = false;
        }
    }

    /**
     * This file holds the shuffle and repeat modes. List position and track state live in
     * getPreferences(MODE_PRIVATE).
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ValraDex.monaqachat_rasa2il_Mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Only if the preferences object is null does
     * it fall back to the playlist's mode, then the service's, then OFF. A stored name that is not
     * a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL; menus,
     * icons and playlist builders all read the mode through here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as "listIndex" for refreshList, plus the playlist's state
     * name and current index. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The central test for whether the service is working on this screen's list: both must exist
     * and isSameAs must hold. Controls, seek events and broadcasts are ignored or handled locally
     * when it is false.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * From API 23 changing system settings needs a user grant, checked by
     * Settings.System.canWrite; older versions have it from install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing manager counts as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows a spinner in place of the refresh item. If the menu does not exist yet, the wish is
     * remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Puts the seek bar at 0 and the current time at 0:00; the Stopped broadcast uses it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up again each time, and
     * without one nothing is redrawn. If the service works on this list the bar is enabled and,
     * once a track is loaded, its max, position, times and title come from the service and the
     * progress loop starts while playing; otherwise every control is reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (this.audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text was set, or
                    // the text is the no_track placeholder, so a text such as an error message
                    // stays while the view is cached.
                    if (trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String timeText;
                    // -1 from the service means no position yet; bar and label then show 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.formatMillis(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);
                    if (this.audioService.isPlaying()) {
                        seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every refresh. It seeks only for user drags and
                // only while the service plays this list, but the label follows the thumb in both
                // cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio68778.this.audioService != null) {
                            if (Audio68778.this.isPlaybackActive()) {
                                Audio68778.this.audioService.seekTo(progress);
                            }
                            Audio68778.this.setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Inactive branch: disabled bar, zero times, the no_track title, no blinking, and
                // the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the screen's playlist with the manager and asks it to write the JSON file; the
     * manager answers with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.action.SAVE", null, this, Audio68778_PlaylistManager.class);
        intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", "Audio68778_playlist.json");
        Audio68778_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Only stops when the time label is known; the label is then forced visible, whatever
        // phase the blinker was in.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both stored modes and paints the shuffle and repeat icons to match.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(final int position) {
        // A tapped row plays immediately; a negative position, such as -1, is ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. The ringtone entry appears only on a device with a phone
     * radio.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item a generic header is shown and the track info entry is left out.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio68778_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio68778.parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds and a request is pending, the flow continues with the storage permission
     * stage; without the grant the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                        this.setSoundAfterPermission(this.pendingRequestType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingTrackIndex = -1;
                }
            default: {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the screen's playlist to the service and starts at the playlist's
                // current index, or 0 without a playlist. Without a bound service the tap does
                // nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this list it moves itself; otherwise only the playlist's
                // own cursor moves and the list redraws, so the next play starts from the new row.
                if (this.isPlaybackActive()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaybackActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, each with a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Carries out a context menu choice. The item id is the row and the group id the action; an
     * item id of -1 goes to the superclass. Group 6 opens the progress dialog 3, whose
     * onPrepareDialog starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                // Set to 1 by the reset action only when some progress was actually reset, so the
                // list is redrawn only then.
                int updated = 0;
                menuGroups:
                switch (groupId) {
                    // Sound types need two grants: write settings first, then storage. With write
                    // settings already granted the second stage starts at once.
                    case 1:
                        if (this.ringtoneMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundAfterPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        // A disabled entry leaves the switch and still reports the selection as
                        // handled.
                        break;
                    case 2:
                        if (this.notificationMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundAfterPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundAfterPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareMenuEnabled) {
                            int errorRes;
                            // Share: the text from formatTrackTitle is sent with ACTION_SEND as
                            // plain text; an empty text is replaced by listening_to with the
                            // screen title.
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    final String title = this.formatTrackTitle(item);
                                    final String text = title.length() == 0
                                            ? this.getString(R.string.listening_to, AnalyticsHelper.getScreenTitle(this, this.stationId)) : title;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    errorRes = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorRes = R.string.error_no_playlist;
                                Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // Groups 11 to 19 are cache and playback actions. Reaching the analytics calls
                    // after the inner switch means the action ran; break menuGroups skips them and
                    // ends in the final return true.
                    default: {
                        Intent cacheIntent;
                        Intent serviceIntent;
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    // Download and play accepts only downloadable, non-live items.
                                    // A play intent for AudioService with the row, player type,
                                    // playlist id, manager prefix, title and a pending load intent
                                    // is wrapped in a PendingIntent that goes with the download
                                    // request.
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator, so it does not replace an earlier one built
                                        // from an equal intent.
                                        final int requestCode = IdGenerator.next();
                                        final Playlist playlist = this.playlist;
                                        final String title = item.title;
                                        final Intent playIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio68778_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Audio68778_PlaylistManager.createLoadIntent(this, "Audio68778_playlist.json");
                                        playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service gets the download directly;
                                            // otherwise the same request goes out as a DOWNLOAD
                                            // intent with AUTOPLAY set.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 12:
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    // Download only: same item checks, with AUTOPLAY false, so the
                                    // file is cached without playback.
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(item.uri, false);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false);
                                        this.startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                // Cancel needs the bound cache service; without it nothing
                                // happens.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.audioCacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Both groups play the row.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only when the service is on this list and the
                                // row is its current track; playerType 0 and setActive(false) are
                                // applied before the intent is sent.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 0;
                                    this.audioService.setActive(false);
                                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(serviceIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 0;
                                    this.audioService.setActive(false);
                                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(serviceIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    // Reset to start: for the current track the service seeks to 0
                                    // and the cached progress is zeroed; for another track only
                                    // the cached progress is zeroed, which needs the cache
                                    // service.
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 0;
                                        this.audioService.setActive(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                                        }
                                        updated = 1;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                                        updated = 1;
                                    }
                                    if (updated != 0) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case 19:
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        // Deletes the cached file, directly or through a DELETE
                                        // intent when the cache service is not bound.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(item.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", item.uri);
                                        this.startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Track info: the item is stored for onPrepareDialog and dialog 3 is shown, which
                // starts the lookup.
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved dialog and title state, reads the autoplay request, and starts or resumes getting the
     * playlist. Binding the service is left to onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio68778_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        // The music_controls stub is inflated once; if inflation yields no view the stub is
        // hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id its own layout declares.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The layout must contain the recycler view, as it is used without a null test here and in
        // later list updates.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        // This local is also true when a lookup was in progress, while the field keeps only the
        // saved dialog flag.
        boolean showingTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastFailedStreamUri = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launcher did not ask for a track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playOnLoad = false;
        // If the manager is not already loading this playlist, work starts here; otherwise a
        // running load or expansion reports through the receiver registered in onStart.
        if (!Audio68778_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio68778_track_types, R.array.Audio68778_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age is 0 when the info dialog was open or being prepared, and 86400000
                // ms, one day, otherwise. Example: after a rotation with dialog 2 showing, the
                // saved file is requested with age 0.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // Plain playlist: built at once from the four resource arrays with the stored
                // modes and shown; no manager round trip is needed.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio68778/playlist_488799_409637_68778";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio68778_track_files, R.array.Audio68778_track_titles, R.array.Audio68778_track_descriptions, R.array.Audio68778_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // Fresh start during a load: expandability is computed here, while a restored bundle
            // already carries it.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio68778_track_types, R.array.Audio68778_track_files);
            }
            // A running expansion restarts the spinner, deferred until the menu exists.
            if (Audio68778_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // A null default display leaves displayRotation at -1.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Creates dialog 2, the track info sheet, and dialog 3, the lookup progress. Their content is
     * filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing dialog 2 by OK or cancel resets showingTrackInfo so it is not
                        // restored after recreation.
                        Audio68778.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio68778.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // When a lookup task exists, cancelling the progress aborts it and removes dialog
                // 3, so the next showDialog(3) creates it anew and onPrepareDialog starts a fresh
                // lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio68778.this.trackInfoTask != null) {
                            Audio68778.this.trackInfoTask.cancel(true);
                            Audio68778.this.trackInfoTask = null;
                            Audio68778.this.pendingTrackInfoItem = null;
                            Audio68778.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu, pins or removes share, keeps refresh only when needRefreshAction
     * is set, and replays a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup, allowing interruption, and drops the pending item and service reference
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles option items; a handled value of 0 lets the superclass see the item as well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int handled;
        switch (menuItem.getItemId()) {
            // Going to the current track only reports that there is none.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                // List position is saved before expanding, so refreshList scrolls back to it when
                // the new list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;
            case R.id.repeat_mode_all:
                // Repeat menu items need a playlist; without one the superclass gets the item.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share: {
                // Share text priority: the service's now-playing text plus a remote item's URI
                // when a track is loaded; else the playlist's current item; else listening_to with
                // the screen title. Example: now playing "Tune" on a remote item gives
                // listening_to("Tune") followed by a space and the URI.
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.formatTrackTitle(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AnalyticsHelper.getScreenTitle(this, this.stationId)) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle items report 0, so after the mode is set the superclass also receives
                // the item.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the lookup that later
     * replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections has a heading, a divider line and a text; an empty value
            // hides all three, so a stream shows no artist, album or year section.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is applied in a posted task, after layout, so a
                        // restored trackInfoScrollY can be reached.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio68778.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 picks a lookup by item kind: live streams use ShoutcastMetadataTask, assets
            // AssetMetadataTask, and other items FileMetadataTask. Each path ends by replacing
            // dialog 3 with dialog 2.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A remote URL whose last lookup failed, as recorded in lastFailedStreamUri, is not
                    // fetched again. The info dialog opens with empty metadata instead.
                    if (this.hasNewStreamUri(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final ShoutcastMetadataTask.DownloadCallback remoteCallback = new ShoutcastMetadataTask.DownloadCallback() {
                            @Override
                            public final void onDownloaded(final TrackMetadata result) {
                                Audio68778.this.showTrackInfo(item, result);
                            }

                            // On failure the URI is recorded, so the next request for the same
                            // stream skips the download, and the dialog still opens with empty
                            // metadata.
                            @Override
                            public final void onError(final String message, final int code) {
                                    Audio68778.this.lastFailedStreamUri = item.uri;
                                    Audio68778.this.showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        final ShoutcastMetadataTask remoteTask = new ShoutcastMetadataTask(remoteCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                        return;
                    }
                    // Stream that failed before: the dialog opens at once with empty metadata.
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                final TrackInfoListener localCallback = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo result) {
                        Audio68778.this.trackInfoTask = null;
                        Audio68778.this.pendingTrackInfoItem = null;
                        Audio68778.this.removeDialog(3);
                        // The tags are read in order: title, artist, album, year. Without tags, or
                        // without a title tag, the title falls back to the item title; a missing tag
                        // is an empty string, which hides that section in dialog 2.
                        Audio68778.this.trackInfoTitle = result != null && result.title.length() > 0 ? result.title : item.title;
                        Audio68778.this.trackInfoArtist = result != null ? result.artist : "";
                        Audio68778.this.trackInfoAlbum = result != null ? result.album : "";
                        Audio68778.this.trackInfoYear = result != null ? result.year : "";
                        Audio68778.this.trackInfoShoutcast = "";
                        Audio68778.this.trackInfoDescription = item.description;
                        Audio68778.this.trackInfoScrollY = 0;
                        Audio68778.this.showingTrackInfo = true;
                        Audio68778.this.showDialog(2);
                    }
                };
                // Asset items are opened with AssetManager.openFd under the playlist folder.
                // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                // folder gives "a.mp3".
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(localCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        final String url = item.uri;
                        final String folder = this.playlist.folder;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio68778.this.removeDialog(3);
                                    Audio68778.this.fillTrackInfo(item, null);
                                    Audio68778.this.trackInfoScrollY = 0;
                                    Audio68778.this.showingTrackInfo = true;
                                    Audio68778.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are read by path from their URI.
                final FileMetadataTask fileTask = new FileMetadataTask(localCallback);
                this.trackInfoTask = fileTask;
                fileTask.execute(item.uri);
                return;
            }
            // Without a pending item there is nothing to look up, so dialog 3 is removed in a
            // posted task.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio68778.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the pending type handed to requestPermissions: 1, 2 or 3.
        switch (requestCode) {
            case 1: {
                // A granted storage permission completes the request for the stored row, with type
                // 3 mapped to alarm type 4. A denial, or empty results when the request was
                // interrupted, sets nothing, and the stored request is cleared in every case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, returning to the screen rechecks the manager: status
        // EXPANDED starts a new expansion, and SAVED a load that accepts a file up to 86400000 ms
        // old. The interstitial ad state is reset first.
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resetInterstitial();
            final PlaylistManagerStatus status = Audio68778_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets retainingInstance; the next onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back: a pending lookup item, the failed stream, the dialog texts
     * and flag, the spinner and refresh flags, expandability and the title text. The key names
     * must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedStreamUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while dialog 2 is showing;
        // otherwise the key is not written and onCreate uses 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service once per start, registers the three local receivers and refreshes
     * the controls. Until onServiceConnected runs, that refresh shows the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            // The START action with player type 0 is used for binding; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        // Results of setting a ringtone, notification or alarm sound.
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // Playlist manager results for this screen's playlist: loaded, not loaded, saved, expanded
        // and error.
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already under way, cancels the
     * cache sync, unbinds the service and unregisters the receivers. Cached view references are
     * dropped so the next start looks them up again, and the spinner is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio68778_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Either flag means bindService was called, which must be matched by exactly one
        // unbindService.
        if (this.serviceBound || this.serviceStartRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // -1 means no swatch, so the controls' background stays. textColor is passed on, where -1
        // makes applyThemeColors fall back to the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns manager results into screen state. LOADED and EXPANDED replace the playlist with the
     * manager's, keep the stored modes, sync it with the service and redraw; NOT_LOADED starts an
     * expansion; an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            int updateService = 1;
            // updateService stays 1 only when a service is bound and either has no playlist or is
            // on this screen's previous list; it is decided before the field is replaced. Example:
            // the service plays another screen's list, so it becomes 0 and the setPlaylist below
            // is skipped.
            if (loaded) {
                if (Audio68778.this.audioService == null
                        || Audio68778.this.audioService.getPlaylist() != null && !Audio68778.this.audioService.getPlaylist().isSameAs(Audio68778.this.playlist)) {
                    updateService = 0;
                }
                final Playlist.RepeatMode repeatMode = Audio68778.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio68778.this.getShuffleMode();
                final Playlist currentPlaylist = Audio68778_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio68778.this.playlist = currentPlaylist;
                    // The stored modes override those the loaded file carries, so the user's last
                    // choice wins.
                    Audio68778.this.playlist.repeatMode = repeatMode;
                    Audio68778.this.playlist.shuffleMode = shuffleMode;
                    Audio68778.this.syncServicePlaylist(Audio68778.this.playlist);
                    Audio68778.this.refreshList();
                    Audio68778.this.updateModeIcons();
                    // The loaded list is written back at once through the manager.
                    Audio68778.this.savePlaylist();
                    if (updateService != 0) {
                        Audio68778.this.audioService.setPlaylist(Audio68778.this.playlist);
                        Audio68778.this.audioService.playerType = 0;
                    }
                    logPlayingState();
                    Audio68778.this.refreshPlaybackUi();
                    logMissingSeekBar();
                    // Same pause blink as after a service connection.
                    if (Audio68778.this.audioService != null && Audio68778.this.isPlaybackActive()
                            && Audio68778.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio68778.this.startBlinking();
                    }
                    isAutoPlayEnabled();
                }
                return;
            }
            // No saved file, or one that could not be loaded: build the list from resources.
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio68778.this.expandPlaylist();
                return;
            }
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio68778.this.audioService == null
                        || Audio68778.this.audioService.getPlaylist() != null && !Audio68778.this.audioService.getPlaylist().isSameAs(Audio68778.this.playlist)) {
                    updateService = 0;
                }
                final Playlist.RepeatMode repeatMode = Audio68778.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio68778.this.getShuffleMode();
                final Playlist currentPlaylist = Audio68778_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio68778.this.playlist = currentPlaylist;
                    Audio68778.this.playlist.repeatMode = repeatMode;
                    Audio68778.this.playlist.shuffleMode = shuffleMode;
                    Audio68778.this.syncServicePlaylist(Audio68778.this.playlist);
                    Audio68778.this.refreshList();
                    Audio68778.this.updateModeIcons();
                    if (updateService != 0) {
                        Audio68778.this.audioService.setPlaylist(Audio68778.this.playlist);
                        Audio68778.this.audioService.playerType = 0;
                    }
                    isAutoPlayEnabled();
                }
                // The spinner stops even when the manager returned no playlist.
                Audio68778.this.stopRefreshAnimation();
                return;
            }
            if (!"com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistManagerStatus constant; only ERROR_EXPANDING
                // changes the screen.
                final String stringExtra = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistManagerStatus value = PlaylistManagerStatus.valueOf(stringExtra);
                    switch (value) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio68778.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service is on this screen's
     * list; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio68778.this.isPlaybackActive()) {
                return;
            }
            // STATE_CHANGED carries a PlaybackState name in the STATE extra. Preparing shows the
            // new title and the pause button with the time at zero; Stopped resets progress and
            // blanks a real title; Playing redraws everything, which restarts the progress loop;
            // Paused shows play and blinks the time. The list is redrawn in every case.
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.STATE");
                intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio68778.this.audioService != null) {
                            Audio68778.this.setTrackTitle(Audio68778.this.audioService.getNowPlayingText());
                        }
                        Audio68778.this.updatePlayPauseButtons(true);
                        Audio68778.this.stopBlinking();
                        if (Audio68778.this.seekBar != null) {
                            Audio68778.this.seekBar.setProgress(0);
                        }
                        Audio68778.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio68778.this.resetProgress();
                        Audio68778.this.updatePlayPauseButtons(false);
                        Audio68778.this.stopBlinking();
                        if (Audio68778.this.statusText != null && !Audio68778.this.statusText.equals(Audio68778.this.getString(R.string.no_track))) {
                            Audio68778.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        logPlayingState();
                        Audio68778.this.refreshPlaybackUi();
                        Audio68778.this.updatePlayPauseButtons(true);
                        Audio68778.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio68778.this.updatePlayPauseButtons(false);
                        Audio68778.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio68778.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates come in milliseconds in SEEK_POSITION, 0 if missing.
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio68778.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_POSITION", 0);
                    Audio68778.this.seekBar.setProgress(intExtra);
                    Audio68778.this.setCurrentTimeText(formatTime(intExtra));
                    return;
                }
                logMissingSeekBar();
                return;
            }
            // Empty or missing text shows no_track. A new text that arrives while the service is
            // stopped and a real title is shown is blanked instead, matching the Stopped handling.
            if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                logNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio68778.this.audioService != null && Audio68778.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio68778.this.statusText != null && !Audio68778.this.statusText.equals(Audio68778.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio68778.this.getString(R.string.no_track);
                }
                Audio68778.this.setTrackTitle(nowPlayingText);
                return;
            }
            // ERROR shows the service's message as the title; TRACK_CHANGED is not acted on.
            if (!"com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.TRACK_CHANGED".equals(action) && "com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio68778.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background and reports
     * whether anything changed, so onPostExecute redraws the list only then. It reaches the
     * playlist and both services through the activity field, which must be set before the task
     * runs.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio68778 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist playlistRef = activity.playlist;
            boolean changed = false;
            // Nothing is done without a playlist and a bound cache service; changed stays false.
            if (playlistRef != null && activity.audioCacheService != null) {
                final boolean cacheAllowed = StorageUtils.isExternalStorageAvailable();
                final boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean sameAs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the items are compared against
                    // AudioItem.empty(), so no item counts as current.
                    final AudioItem current = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled at each step, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            // Only URIs the cache service knows are reconciled: a kept entry loses
                            // its keep flag when storage is unavailable or the file is gone; a
                            // downloaded entry that was not kept becomes kept if its file exists,
                            // and otherwise returns to NONE.
                            if (activity.audioCacheService.isRegistered(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.keep) {
                                    if (!(cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With downloadAllowed set, a download is started for queued
                                // local tracks. Remote sources are skipped.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a service that is neither
                            // leaves the record as it is.
                            if (sameAs && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the keep and downloaded checks run.
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.audioCacheService.isRegistered(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.keep) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeep(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged result skips the redraw.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
