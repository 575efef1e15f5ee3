/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, with
 * AudioCacheService handling downloads and cached files. The playlist is either built directly
 * from four resource arrays or, when Playlist.isExpandable allows, loaded, expanded and saved by
 * Audio68781_PlaylistManager; PlaylistManagerReceiver takes its replies and
 * syncWithServicePlaylist lines the result up with the service's playlist. Service broadcasts
 * update the play and pause buttons, seek bar, time labels and blinking elapsed time, and shuffle
 * and repeat modes are kept in shared preferences. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so broadcasts are handled
 * only between the two.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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

/**
 * The <code>AudioActivity</code> class plays audio files or streams selected by the user.
 */
public class Audio68781 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener, AdCallbacks.AdLoadListener, AdCallbacks.AdEventListener
{
    /**
     * Resource ID passed to AnalyticsHelper.getScreenTitle when a share action has no track
     * description, so the shared text names the app instead of a track; it starts at -1.
     */
    int appNameResId = -1; // Resource ID of the app name used when sharing
    /**
     * Set just before bindService in onStart and playTrack, and cleared only in onStop. Together
     * with serviceBound it stops onStart from binding a second time while a connection is pending,
     * and tells onStop to call unbindService even if onServiceConnected has not run yet.
     */
    private boolean serviceBinding; // Whether we have started binding to the service
    private int toolbarColor; // Toolbar swatch color, used as the music controls background
    /**
     * Asks for track 0 to start once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView clear it as soon as they see both, whether or not
     * a track was started. onCreate resets it to false.
     */
    private boolean autoPlayPending; // Flag to start playing the first track when the playlist is loaded
    /**
     * Track index read from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It
     * takes precedence over autoPlayPending, and the first of onServiceConnected or
     * refreshPlaylistView that sees both a playlist and a service consumes it and puts it back to
     * -1.
     */
    private int autoPlayTrack = -1; // Index of a track to start playing when the playlist is loaded
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean retainingInstance; // Whether we are retaining the activity instance for configuration changes
    /**
     * Display rotation captured once in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1; // The display rotation when the activity is created
    private MenuItem refreshMenuItem; // A reference to the Refresh menu item for animation purposes
    /**
     * Records that the refresh animation was requested while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts the animation when it finds this set. It is saved as
     * "StartProgressWhenActionReady" so the request survives recreation.
     */
    private boolean refreshSpinning; // Should the refresh icon be spinning?
    /**
     * Whether the Refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false. It follows playlistExpandable and is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Set before the busy dialog is shown and read by onPrepareDialog to start the fetch.
     * showTrackInfo, cancelling the busy dialog, an asset open failure and onDestroy clear it. It
     * is saved as a parcelable so a fetch in progress is started again after recreation.
     */
    AudioItem pendingTrackInfoItem; // The item for which we are fetching track info
    /**
     * The metadata task of whichever kind onPrepareDialog chose for the item; it is cancelled when
     * the busy dialog is cancelled and in onDestroy.
     */
    TrackLoadTask trackInfoTask;

    // Track information dialog box
    private View trackInfoView; // The track info dialog view so we can get information from it
    /**
     * Set by showTrackInfo and cleared by the dialog's OK and cancel listeners. onPrepareDialog
     * fills the dialog only while it is true, and onCreate loads the playlist with a maximum age
     * of 0 when it was true before recreation.
     */
    boolean showingTrackInfo; // Is the dialog visible?
    /**
     * Compared with live stream URIs by hasNewStreamUri and carried across recreation.
     */
    volatile String lastFailedStreamUri;

    /**
     * Dialog texts filled by showTrackInfo, read by onPrepareDialog and kept in the instance
     * state; a null or empty value hides the matching heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved only when the info dialog is showing at onSaveInstanceState, and reapplied by
     * onPrepareDialog after layout; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY; // The track info ScrollView scroll position

    /**
     * Decided by Playlist.isExpandable over the track types and files arrays. When true the
     * playlist goes through Audio68781_PlaylistManager: loaded in onCreate, saved in onStop, and
     * reloaded or expanded again in onRestart. When false onCreate builds it from the arrays
     * directly. It is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable; // Whether this Activity can expand the playlist
    protected RecyclerView playlistView; // The list of audio items in the playlist
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver; // Receiver for messages from background service
    private SetRingtoneReceiver ringtoneReceiver; // Receiver for messages from the ringtone service
    private PlaylistManagerReceiver playlistReceiver; // Receiver for messages from the playlist manager
    private LocalBroadcastManager localBroadcastManager; // The local broadcast manager

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Other methods
     * compare it with the no_track string to decide whether a shown title may be cleared or
     * replaced, and onCreate restores it.
     */
    private String statusText; // Text showing the track and/or error message

    /**
     * Builds share text for an item: the title followed by the non-empty parts of album, artist
     * and year in parentheses, then the URI for remote items, all passed into the listening_to
     * string. For example title "Song", no album, artist "Band" and year "2001" gives "Song (Band,
     * 2001)". An item without a title contributes just its URI, and a null item, or one without
     * title and URI, formats the string with an empty label.
     */
    private String describeTrack(AudioItem item)
    {
        String label = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean bAlbum = (album != null && album.length() > 0);
                boolean bArtist = (artist != null && artist.length() > 0);
                boolean bYear = (year != null && year.length() > 0);
                // The parenthesised part is added only when at least one of album, artist and year
                // is non-empty; with none of them the label is the bare title.
                if (bAlbum || bArtist || bYear)
                {
                    label = title + " (";
                    // Parts are joined with ", " in the order album, artist, year, so album "A",
                    // no artist and year "1999" gives "A, 1999" inside the parentheses.
                    if (bAlbum)
                    {
                        label += album;
                        if (bArtist)
                        {
                            label += ", " + artist;
                        }

                        if (bYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else if (bArtist)
                    {
                        label += artist;
                        if (bYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else if (bYear)
                    {
                        label += year;
                    }

                    label += ")";
                }
                else
                {
                    label = title;
                }

                // Remote items get their URI after a single space, for example "Song (Band) "
                // followed by the URI.
                if (item.isRemote())
                {
                    if (label.length() > 0)
                    {
                        label += " ";
                    }

                    label += item.uri;
                }
            }
            else
            {
                // Without a title the label is the URI alone and the remote branch above is not
                // reached, so the URI appears once.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    label = item.uri;
                }
            }
        }

        // The label is a format argument of listening_to, so callers receive the formatted
        // sentence rather than the raw label.
        return getString(R.string.listening_to, label);
    }

    private static boolean sEnabled = true;

    /**
     * Media type and playlist position of a set-as request that is waiting on permission dialogs;
     * -1 in both means nothing is pending. The dialog, result and cancel paths reset both once the
     * request ends.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * These three values serve both as the type argument of saveToMediaWithPermission and as the
     * permission request code, so onRequestPermissionsResult can switch on the request code to
     * pick the RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission
     * and checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Second permission step of set-as: records the request, then runs setMediaAs at once when
     * external storage write permission is held, or asks for it. When a rationale is due, a
     * confirm dialog comes first and its OK button makes the request. The outcome arrives in
     * onRequestPermissionsResult, which reads pendingPosition. For example, alarm on position 4
     * without permission stores type 3 and position 4, requests with code 3, and a grant then
     * calls setMediaAs(4, TYPE_ALARM).
     */
    private void saveToMediaWithPermission(final int type, int position)
    {
        pendingType = type;
        pendingPosition = position;

        // Check if we have permission to write to external storage
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE: // "Yes" button
                                    // pendingType is used as the request code, so it matches one
                                    // of the REQUEST_ constants that onRequestPermissionsResult
                                    // switches on.
                                    ActivityCompat.requestPermissions(Audio68781.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                    break;

                                // Any button other than OK clears the pending request, so a later
                                // result cannot act on a stale position.
                                case DialogInterface.BUTTON_NEGATIVE: // "No" button
                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            }
            else
            {
                // No rationale is needed, so the system request is made directly with the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // We already have permission, so just set the ringtone
            switch (type)
            {
                // A type outside the three request constants matches no case, so nothing is set,
                // but the pending values are still cleared below.
                case REQUEST_RINGTONE:
                    setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setMediaAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    // The status (playing, paused, position, etc.)
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private int activeColor = -536870913; // Default: translucent white
    /**
     * Tint for the shuffle and repeat indicators when they are off; it starts equal to activeColor
     * and applyThemeColors derives it from the toolbar theme.
     */
    private int inactiveColor = -536870913;
    /**
     * Created on first use by showToast and reused afterwards, with only its text changed for each
     * message.
     */
    private Toast toast;

    private Playlist playlist; // The playlist to display

    /**
     * Static helper shared by every instance of the activity; here it is used only for
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();

    // The service state and controller
    private AudioCacheController serviceState;
    /**
     * Obtained from the binder in onServiceConnected and dropped in onDestroy; callers test it for
     * null because it is absent until the binding completes.
     */
    private AudioService audioService;
    /**
     * Filled in by cacheConnection. When it is null, the download, download-and-play and delete
     * context actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;

    /**
     * Set by the connection callbacks; serviceBound is also cleared in onStop after unbinding.
     */
    private boolean serviceBound;
    private boolean cacheBound;

    /**
     * The first four switches are checked both when the row context menu is built and when one of
     * its entries is chosen; shareOptionEnabled decides whether the options-menu Share item stays.
     * All start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    // Text fields
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Fields for blinking current time while paused
    private final Handler handler = new Handler();

    /**
     * Each run flips the current time label between visible and invisible, using blinkVisible as
     * the next state; it does nothing until currentTimeView has been found.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility the blinker applies on its next run, toggled after each flip.
     */
    private boolean blinkVisible = false;

    // Inner class to manage AudioService
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs once the bind succeeds: keeps the service reference, refreshes the controls, starts
        // blinking if this playlist is paused, then reconciles playlists. A service with no or an
        // empty playlist is given this one; a service holding the same playlist has its instance
        // adopted here and in the adapter; a service playing a different playlist is left alone.
        // Pending auto-play then starts, and the shuffle and repeat indicators are redrawn from
        // the stored modes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We have bound to the service, cast the Binder and get service reference
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            refreshPlayerState();

            // If the current playlist is paused, blink the elapsed time
            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // Check that the playlist is correct
            if (playlist != null && audioService != null)
            {
                // Is the service using this playlist, or a previous one?
                Playlist servicePlaylist = audioService.getPlaylist();
                // Hands over this playlist and marks the service inactive with player type 0
                // before any pending auto-play starts below.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Initialize service's playlist now
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(false);
                }
                else
                {
                    // Adopting the service's instance means the activity and the service share one
                    // current index and state. A different playlist is not replaced, so the other
                    // playback continues.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setActive(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Is this a new launch with a particular track specified?
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We have bound to the service, cast the Binder and get service reference
            ServiceBinder binder = (ServiceBinder) service;
            // Names the current persistent cache file and preloads this screen's own cache data as
            // soon as the cache service is connected.
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // Initialize the files for persistent cache data
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio68781_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Losing the cache service also drops serviceState; cacheService itself keeps its
            // reference.
            cacheBound = false;
            serviceState = null;
        }
    };

    /**
     * Starts blinking the current time.
     */
    void startProgressBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops blinking and forces the time label visible, so it is not left hidden halfway through a
     * blink.
     */
    private void stopBlink()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows pause instead of play only when enabled is true and the service holds this playlist.
     * For example, enabled true while the service plays another playlist still shows play. Both
     * buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean enabled)
    {
        // Show the pause button only while this playlist is playing
        boolean showPause = enabled && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null value that differs from lastFailedStreamUri; null never counts as
     * new.
     */
    private boolean hasNewStreamUri(String uri)
    {
        return (uri != null && !uri.equals(lastFailedStreamUri));
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by cancelling, so callers can clear their pending state there too.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        Dialog dlgConfirm = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        dlgConfirm.show();
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's, then redraws the
     * indicator, stores the mode under "PLAYLIST_MODE" and shows the message when it is non-empty.
     * Switching to SEQUENTIAL only changes the mode field; an actual shuffle happens only for
     * SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Update the active playlist
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update the service's playlist as well
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled separately only when hasSameOrder reports
                // that its order differs from this playlist's, or when there is no activity
                // playlist; a shared instance already shuffled above can therefore avoid a second
                // shuffle.
                boolean relatedPlaylist = (playlist != null) ? (!servicePlaylist.hasSameOrder(playlist)) : true;
                if (relatedPlaylist)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Store the setting for the next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name, which getShuffleMode maps back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other mode
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first and then to this playlist, redraws the indicator
     * and stores the mode name under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Store the setting for the next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                // The second setColorFilter replaces the first, since a view holds one color
                // filter, so the icon ends up tinted with activeColor like ONE_TRACK.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks Audio68781_PlaylistManager to rebuild the playlist from the track resource arrays. An
     * empty shell with the same key as the playlist built in onCreate, the current modes and this
     * owner class is published through setCurrentPlaylist; then the service is started with the
     * four array IDs, the playlist file name and a request to save after expanding.
     * PlaylistManagerReceiver adopts the result on PLAYLIST_EXPANDED, and an ERROR with
     * ERROR_EXPANDING stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        // Call PlaylistManager service to expand the playlist
        final Intent newIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio68781_PlaylistManager.class);

        // Create the playlist shell that the service expands
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio68781/playlist_488799_409637_68781";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Playlist expandingPlaylist = builder.build();

        Audio68781_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68781_track_files);
        newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68781_track_titles);
        newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68781_track_descriptions);
        newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68781_track_types);
        newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(newIntent);

        startRefreshAnimation();
    }

    /**
     * Shows the track info dialog for an item with whatever metadata was fetched. The task and
     * pending item are cleared at once; the UI work is posted to handler, where the busy dialog is
     * removed, the fields are filled and DIALOG_TRACK_INFO is shown, which onPrepareDialog then
     * populates from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Hide the "getting track info" dialog
                    removeDialog(DIALOG_TRACK_INFO_BUSY);

                    String headerInfo = "";
                    String newline = System.getProperty("line.separator");
                    // Only real stream metadata fills the header and radio sections; null, or the
                    // very instance returned by TrackMetadata.empty(), leads to the plain title
                    // below. For example title "Radio" with song "Tune" gives "Radio", a blank
                    // line, then "Tune".
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        if (metadata.getSongTitle().length() > 0)
                        {
                            headerInfo = item.title + newline;
                            headerInfo += newline + metadata.getSongTitle();
                        }
                        else
                        {
                            headerInfo = item.title;
                        }

                        // A non-zero streamStatus reads as online. The five lines give status,
                        // current and unique listeners, peak, maximum and bitrate.
                        String radioInfo = getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        radioInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                        radioInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        radioInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        radioInfo += getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = radioInfo;
                        trackInfoTitle = headerInfo;
                    }
                    else
                    {
                        // Without metadata the title is the item's own and the stream section
                        // stays empty, so onPrepareDialog hides it.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Fill in dialog's fields
                    trackInfoArtist = "";
                    // Artist, album and year are blanked here, so those dialog sections stay
                    // hidden; the description comes from the item and the scroll position starts
                    // at the top.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Shared file name for the load, save and expand requests and for the load intent attached to
     * download-and-play.
     */
    private static final String PLAYLIST_FILE = "Audio68781_playlist.json";

    /**
     * Requests the saved playlist from Audio68781_PlaylistManager, passing maxAge in milliseconds
     * as the maximum age. onCreate passes 0 when track info was showing and 86400000 (24 hours)
     * otherwise, and onRestart passes 86400000. The reply is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge)
    {
        // Call PlaylistManager service to load the playlist
        final Intent newIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.action.LOAD",
            null, this, Audio68781_PlaylistManager.class);

        // Load the app's playlist
        newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(newIntent);
    }

    /**
     * Binds the current playlist to the list, restores its scroll position and starts any pending
     * auto-play. A PlaylistAdapter is created on first use with this activity for all three
     * listener arguments; later calls only swap the playlist. Returns at once when playlistView is
     * null.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        // Set up the adapter for the RecyclerView
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null)
        {
            PlaylistAdapter newAdapter = new PlaylistAdapter
            (
                Audio68781.this, Audio68781.this, Audio68781.this, playlist,
                R.layout.audio_list_row_audio68781
            );

            playlistView.setAdapter(newAdapter);
        }
        else
        {
            PlaylistAdapter pAdapter = (PlaylistAdapter)adapter;
            if (pAdapter != null)
            {
                pAdapter.setPlaylist(playlist);
            }
        }

        // Reads the activity-private preferences written by savePlaybackState, a different store
        // from getPrefs; position 0 is used when nothing was saved.
        SharedPreferences prefs = Audio68781.this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listScrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listScrollPosition);
            }
        }

        // Start a pending track if there is one
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean relatedPlaylists = playlist.isSameAs(audioService.getPlaylist());
                // Starts the track only if the service is stopped, or paused on some other
                // playlist; a paused copy of this playlist stays paused. The request is cleared
                // either way, so with the service paused on this playlist and autoPlayTrack 2,
                // nothing plays and autoPlayTrack becomes -1.
                if (audioService.isStopped() || (audioService.isPaused() && !relatedPlaylists))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean relatedPlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !relatedPlaylists))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    // Inner class for receiving broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Turns service broadcasts into UI updates: state changes set the buttons, seek bar, time
         * and blink; position updates move the seek bar; now-playing text and error messages go to
         * the title. Every broadcast, errors included, is ignored while the service holds a
         * different playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Don't display updates from a different player
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.STATE");
                intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

                switch (playerState)
                {
                    // A new track resets progress and elapsed time to zero and stops any blink
                    // before buffering starts.
                    case Preparing:
                        // Just started a track, now buffering
                        if (audioService != null)
                        {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The seek bar is looked up again because onStop clears the cached reference.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // The title is cleared only when it shows something other than no_track,
                        // so the no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlayerState rereads duration and position and starts the
                    // once-a-second progress updater again.
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);

                        // The current time needs to stop blinking
                        stopBlink();
                        break;

                    // Paused shows play and makes the elapsed time blink until the next state
                    // change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state broadcast so its rows can show the new
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seekbar
                if (seekBar != null)
                {
                    // The position extra is used both as progress and as the time label, in the
                    // same unit as the seek bar maximum that refreshPlayerState sets from
                    // getDuration.
                    int seekPosition = intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Clear the title if playback has stopped and a track title is shown
                String trackTitle = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped becomes
                // an empty title when a track title is shown, matching the Stopped handling above.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title in place.
                String message = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Inner class for receiving broadcasts from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean success = "com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!success)
            {
                "com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to playlist manager replies. A loaded or expanded playlist replaces this one,
         * takes the stored modes, is aligned with the service and refreshes the list and
         * indicators; a loaded one is also saved back and may restart blinking, while an expanded
         * one stops the refresh animation. Not loaded starts an expansion, saved is ignored, and
         * an error stops the animation only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean loaded = "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean notLoaded = "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean saved = "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean expanded = "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean failed = "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.broadcast.ERROR".equals(action);
            if (loaded)
            {
                // Evaluated before playlist is replaced, so it compares the service with the old
                // playlist: true when the service has no playlist or holds the one shown before
                // this load.
                boolean relatedPlaylists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes come from preferences and override whatever the loaded playlist carried,
                // so the user's choices win.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get saved playlist
                Playlist currentPlaylist = Audio68781_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    // Push modes to the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back through the manager, publishing it with
                    // setCurrentPlaylist first.
                    savePlaylist();

                    if (relatedPlaylists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlayerState();

                    // If the current playlist is paused, blink the elapsed time
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if (notLoaded)
            {
                // No stored playlist was usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if (expanded)
            {
                boolean relatedPlaylists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio68781_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    // Push modes to the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (relatedPlaylists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs even when getCurrentPlaylist returned null, so the spinner stops once the
                // expansion has replied.
                stopRefreshAnimation();
            }
            else if (saved)
            {
            }
            else if (failed)
            {
                String status = intent.getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws if the status string is not a PlaylistManagerStatus name; a
                    // null status skips the switch.
                    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistManagerStatus)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Aligns the given playlist with the one the service is using and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. When the service holds a playlist
        // that does not match and is not the same as newPlaylist, the method returns early and the
        // service keeps its own. Otherwise newPlaylist takes the index of the track the service is
        // playing and the service's playback state, and is handed to the service with player type
        // 0.
        if (audioService != null && newPlaylist != null)
        {
            // Is the service using this playlist, or a previous one?
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.beginCompare();

                // matches compares with the playlist field. Both receiver branches assign the
                // new playlist to that field before calling, so here both names refer to the same
                // object.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's current index is trusted only while its item equals
                    // the service's current item. Otherwise the current item is looked up in
                    // newPlaylist, first as an item and then by URI, with -1 for not found. For
                    // example, service index 3 holding a different item, with that item at
                    // position 5 of newPlaylist, selects 5.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        currentTrack = -1;
                        if (serviceItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(serviceItem);
                            if (currentTrack == -1)
                            {
                                // Try to match by URI as a last resort
                                currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }

                    // Select the currently playing track in the playlist
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        // isValidIndex filters out -1 and out-of-range values, which leaves
                        // newPlaylist's own selection untouched.
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The playback state is copied whenever the service has a playlist, whether it
                // matched or not.
                newPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Publishes this playlist through setCurrentPlaylist and then asks the manager to save to
     * PLAYLIST_FILE; the PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist()
    {
        final Intent newIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.action.SAVE",
            null, this, Audio68781_PlaylistManager.class);

        newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio68781_PlaylistManager.setCurrentPlaylist(playlist);
        startService(newIntent);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads the repeat mode from getPrefs, with OFF when unset. valueOf either returns a constant
     * or throws, so the fallback below runs only when prefs is null, trying this playlist, then
     * the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        if (mode == null)
        {
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
        }

        return mode;
    }

    /**
     * Same lookup for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same
     * fallback order.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        if (mode == null)
        {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
        }

        return mode;
    }

    /**
     * A named preferences file for the modes, separate from the getPreferences store that holds
     * the scroll position and player state.
     */
    private SharedPreferences getPrefs()
    {
        final String PREFS_NAME = "com.ValraDex.monaqachat_rasa2il_Mp3.AudioActivity";
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whatever its playback state;
     * false without a service or a playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Are we currently playing the same playlist?
        return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The local runnable updates the seek and time bars, then schedules a new run.
     */
	private Runnable progressUpdater = new Runnable()
	{
		// Moves the seek bar and time label to the service position, then reposts itself one
		// second later while playing; once playback stops the chain ends until refreshPlayerState
		// posts it again. A position of -1 means no track is loaded and shows "0:00".
		@Override
		public void run()
		{
			if (audioService != null)
			{
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();

                    // If -1, then no track is loaded
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Schedule another update, but only if playing
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
			}
		}
	};

    /**
     * Resynchronises the controls with the service. When the service holds this playlist, the seek
     * bar is enabled, and with a loaded track its maximum, position, elapsed and total time are
     * read and the updater starts if playing; a drag listener is attached and the buttons follow
     * isPlaying. Otherwise everything resets to zero, the title shows no_track, blinking stops and
     * the list is redrawn.
     */
    private void refreshPlayerState()
    {
        // Looked up on each call because onStop clears the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && (isPlayingCurrentPlaylist()))
            {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached yet, nothing is recorded
                    // or it shows no_track, so an error message stays. playTrack clears the cached
                    // view to force a replacement.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String curTime;
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        curTime = TimeFormatter.formatMillis(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTime(curTime);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    String totalTime = (duration != -1) ? TimeFormatter.formatMillis(duration): "0:00";
                    setTotalTime(totalTime);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Not playing an audio track right now
                    seekBar.setProgress(0);
                }

                // Seek to a position when the user drags the progress bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act. Seeking happens only while the service holds this
                        // playlist, but the elapsed label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            // Update the label next to the seekbar
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Pause is shown while isPlaying is true, play otherwise.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                // Reset everything
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                String zeroTime = "0:00";
                setCurrentTime(zeroTime);
                setTotalTime(zeroTime);

                String noTrack = getString(R.string.no_track);
                setTrackTitle(noTrack);

                stopBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * With the menu item present, swaps in the refresh_progress action view; otherwise records the
     * request in refreshSpinning so onCreateOptionsMenu can start it once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }
    /**
     * Clears the action view and any pending animation request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshSpinning = false;
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException. The callers here pass only the three handled types.
     */
    private String getMediaTypeLabel(int type)
    {
        int labelResId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelResId);
    }

    /**
     * Sends SetRingtoneService the item, the playlist folder and the type after a chain of checks,
     * each failure showing its own toast: external storage mounted, a playlist, a valid position,
     * not a live stream, and for ringtones a phone radio. For example, a device without telephony
     * asking for a ringtone gets the on-wifi message, while an alarm request on the same device
     * goes ahead.
     */
    private void setMediaAs(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An invalid position yields null and the could-not-get-item message.
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasPhoneRadio = hasPhoneRadio();
                    if (hasPhoneRadio || (type != RingtoneManager.TYPE_RINGTONE))
                    {
                        // Set the ringtone/notification sound/alarm
                        final Intent newIntent = new Intent(Audio68781.this, SetRingtoneService.class);
                        newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.AUDIO_ITEM", item);
                        newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(newIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeLabel(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * statusText is updated even when the view is not found, so later comparisons and the saved
     * state see the latest text.
     */
    private void setTrackTitle(final String title)
    {
        // Save the current status
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects the track in this playlist and starts the service on it. The item comes from the
     * adapter, and without an adapter item or a service nothing is started. The service gets this
     * playlist, is marked inactive with player type 0 and receives the play action with
     * TRACK_INDEX. Without a binding the same intent is used to bind; with one, the controls
     * refresh at once.
     */
    private void playTrack(int trackIndex)
    {
        // Define the active track
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // Don't open another player if there is no track to play
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setActive(false);

                // Start the service that will play the track
                final Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", trackIndex);
                startService(newIntent);

                // Dropping the cached title view makes refreshPlayerState replace the title with
                // the new now-playing text.
                trackTitleView = null;

                // Bind to the service if it is not bound yet
                if (!serviceBound)
                {
                    // Marked as binding so onStart does not bind again and onStop unbinds even
                    // before the connection completes.
                    serviceBinding = true;
                    bindService(newIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerState();
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with this playlist in the background and redraws the
     * list when anything changed. The audio field has to be set before execute. It is cancelled in
     * onStop, and both loops check isCancelled before each track.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio68781 audio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (audio.playlist != null && audio.cacheService != null)
            {
                // Both flags are read once per run, so a change during the loop is only seen on
                // the next run.
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean downloadingEnabled = StorageUtils.isDownloadAllowed();

                if (audio.audioService != null)
                {
                    // Get the active audio item to synchronize it
                    boolean relatedPlaylists = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When the service holds another playlist the active clip is
                    // AudioItem.empty(), and the branches that treat a track as active also
                    // require relatedPlaylists.
                    AudioItem activeClip = relatedPlaylists ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = audio.playlist.size();
                    for (int nTrack = 0; nTrack < size; ++nTrack)
                    {
                        // Stop if the task is cancelled
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = audio.playlist.getItem(nTrack);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean activeTrack = playlistItem.isSameAs(activeClip);

                            if (audio.cacheService.isRegistered(uri))
                            {
                                CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
                                // Kept entries are marked not kept when
                                // caching is off, the file name is empty or the file no longer
                                // exists.
                                if (cacheItem.keep)
                                {
                                    // The cached file is missing or caching is disabled
                                    if (!cacheEnabled
                                        || (audio.cacheService == null)
                                        || (cacheItem.fileName == null || cacheItem.fileName.length() == 0)
                                        || (!new File(audio.cacheService.getFilePath(uri)).exists()))
                                    {
                                        audio.cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled
                                        && audio.cacheService != null
                                        && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        && new File(audio.cacheService.getFilePath(uri)).exists())
                                    {
                                        audio.cacheService.setKeep(uri, true);
                                    }
                                    else
                                    {
                                        // The cached file was deleted, so reset the state
                                        audio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // If queued for downloading, then start now
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadingEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        audio.cacheService.download(playlistItem.uri, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // The track is no longer the active one, so mark it as stopped
                                    if (!relatedPlaylists || !activeTrack)
                                    {
                                        // PLAYING or STREAMING on a track the service is not
                                        // playing from this playlist becomes STOPPED.
                                        audio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Reflect the service's state on the active track
                            if (activeTrack && relatedPlaylists)
                            {
                                // The active track mirrors the service: playing gives STREAMING or
                                // PLAYING depending on isStreaming, paused gives PAUSED, and any
                                // other state leaves the entry unchanged.
                                if (audio.audioService.isPlaying())
                                {
                                    if (audio.audioService.isStreaming())
                                    {
                                        audio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (audio.audioService.isPaused())
                                {
                                    audio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the keep and downloaded checks run; queued downloads
                    // and playback states are left alone.
                    int size = audio.playlist.size();
                    for (int nTrack = 0; nTrack < size; ++nTrack)
                    {
                        // Stop if the task is cancelled
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = audio.playlist.getItem(nTrack);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;

                            if (audio.cacheService.isRegistered(uri))
                            {
                                CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
                                if (cacheItem.keep)
                                {
                                    // The cached file is missing or caching is disabled
                                    if (!cacheEnabled
                                        || (audio.cacheService == null)
                                        || (cacheItem.fileName == null || cacheItem.fileName.length() == 0)
                                        || (!new File(audio.cacheService.getFilePath(uri)).exists()))
                                    {
                                        audio.cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled
                                        && audio.cacheService != null
                                        && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        && new File(audio.cacheService.getFilePath(uri)).exists())
                                    {
                                        audio.cacheService.setKeep(uri, true);
                                    }
                                    else
                                    {
                                        // The cached file was deleted, so reset the state
                                        audio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (audio.playlist != null)
            {
            }

            // The result is boxed because the task is declared with raw Object types.
            Object result = new Boolean(changed);
            return result;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Skips redrawing after cancellation or when nothing changed.
            boolean changed = (Boolean)result;

            if (!isCancelled() && changed)
            {
                if (audio.playlistView != null)
                {
                    RecyclerView.Adapter adapter = audio.playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns the activity type used for analytics.
     *
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns the activity title used for analytics.
     *
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio68781_activity_title);
    }

    /**
     * Parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared helper, passing the string "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean show_up = sActivityHelper.isParentReachable(this, "material");
        return show_up;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called on return from the write-settings screen. If the permission is now granted and a
     * request is pending, the storage permission step continues with the same type and position;
     * otherwise the pending request is dropped. Every result is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            boolean canApplySettings = canWriteSettings();
            if (canApplySettings)
            {
                // The user has granted permission, so continue with the pending request
                if (pendingType != -1 && pendingPosition != -1)
                {
                    saveToMediaWithPermission(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when the Activity is being created.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores saved dialog and refresh state, then chooses how
        // to get the playlist: wait when the manager is already loading or expanding, load it when
        // expandable, or build it from the resource arrays otherwise. Finally it ties the volume
        // keys to music, loads the content ad, records the rotation and tints the controls.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio68781_activity_title);

        // The stub's layout becomes music_controls; NO_ID lets the inflated view keep the ID from
        // its own layout, and the stub is hidden if inflate returns null.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            // Show the music controls
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control that exists is routed to this activity's onClick; missing views are
        // skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(Audio68781.this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(Audio68781.this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(Audio68781.this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(Audio68781.this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(Audio68781.this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(Audio68781.this);
        }

        // Initialize the RecyclerView
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Content changes do not alter the RecyclerView's own size, so it does not need a new
        // layout pass for them.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Whether track info was showing or being fetched before the activity was recreated
        boolean restoringTrackInfo = false;
        // Restores the dialog, status and refresh state written by onSaveInstanceState under the
        // same keys; "LastBad7Html" holds lastFailedStreamUri.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in progress also counts as restoring track info, which makes the load below
            // use a maximum age of 0.
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // With refreshSpinning restored, onCreateOptionsMenu restarts the animation after
            // recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent currentIntent = getIntent();
        if (currentIntent != null)
        {
            // Was the activity launched with a particular track?
            autoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);

            currentIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy its broadcast will deliver the playlist, so no new request is
        // made. Expandability is computed here only on a fresh start because a recreated activity
        // restored it above.
        boolean isLoadingOrExpanding = Audio68781_PlaylistManager.isLoadingOrExpanding(this);
        if (isLoadingOrExpanding)
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio68781_track_types, R.array.Audio68781_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already running keeps the refresh animation spinning across recreation.
            if (Audio68781_PlaylistManager.isExpanding(this))
            {
                // Animate the expanding icon
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio68781_track_types, R.array.Audio68781_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Reload right away if track info was showing; otherwise accept a playlist up to 24 hours old
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that cannot be expanded is built in memory from the four arrays, with
                // the same key that expandPlaylist uses, and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio68781/playlist_488799_409637_68781";
                builder = builder.addTracks(this, R.array.Audio68781_track_files, R.array.Audio68781_track_titles,
                    R.array.Audio68781_track_descriptions, R.array.Audio68781_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        // Tie the volume control to the correct sound type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into the content ad slot
        LinearLayout adSlot = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Fills the content ad slot; onDelayedAdLoad repeats this later.
        AdLoader.loadContentAd(this, adSlot);

        // Get the starting rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Apply the toolbar theme colors
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs shown with showDialog. The info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and both OK and cancel clear
     * showingTrackInfo. The busy dialog is an indeterminate progress dialog; cancelling it stops
     * the running task and removes the dialog, so the next showDialog builds a new one. Other IDs
     * go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;
            }

            case DIALOG_TRACK_INFO_BUSY:
            {
                ProgressDialog busyDialog = new ProgressDialog(this);
                busyDialog.setMessage(getString(R.string.getting_track_info));
                busyDialog.setIndeterminate(true);
                busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_BUSY);
                        }
                    }
                });

                dialog = busyDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps Share as an always-visible action with its icon only when
     * shareOptionEnabled, and keeps Refresh only when refreshNeeded. An animation requested before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled)
        {
            // Manually set the 'Share' icon in the menu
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
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // Show the refresh icon
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshMenuItem was just looked up, so when findItem returned it,
            // startRefreshAnimation swaps in the spinner and clears refreshSpinning.
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same slot after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adSlot = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adSlot);
    }

    /**
     * Cancels a running metadata task and drops the pending item and the service reference before
     * the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle items apply the mode but leave handled false, so super
     * also sees them and decides the return value. Repeat items need a playlist, otherwise they go
     * to super. Refresh saves the list state and expands again, Share sends a text description of
     * the current track, and Stop sends the service its stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        int i = item.getItemId();
        if (i == R.id.shuffle_mode_off)
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
        }
        else if (i == R.id.shuffle_mode_on)
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
        }
        else if (i == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (i == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (i == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (i == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (i == R.id.refresh)
        {
            savePlaybackState();

            expandPlaylist();

            buildEventName();
            getActivityTitleForAnalytics();
        }
        else if (i == R.id.share)
        {
            // The share text comes from the service's now-playing text when a track is loaded,
            // plus the URI for remote items; otherwise from the playlist's current item through
            // describeTrack; failing both, it names the app. For example now-playing "Song" on a
            // remote item gives the listening_to text for "Song", a space, then the item's URI.
            AudioItem currentItem = null;
            String trackDescription = "";

            if (audioService != null && audioService.isTrackLoaded())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0)
                {
                    String noTrackText = getString(R.string.no_track);
                    if (!nowPlayingText.equals(noTrackText))
                    {
                        trackDescription = getString(R.string.listening_to, nowPlayingText);
                    }
                }

                currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }

                    trackDescription += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                currentItem = playlist.getCurrentItem();
                trackDescription = describeTrack(currentItem);
            }

            if (trackDescription.length() == 0)
            {
                String appName = AnalyticsHelper.getScreenTitle(this, appNameResId);
                trackDescription = getString(R.string.listening_to, appName);
            }

            // Share the description of the current track
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(sendIntent);
        }
        else if (i == R.id.stop)
        {
            // Command the audio service to stop
            if (audioService != null)
            {
                final Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(newIntent);
            }
        }
        else
        {
            handled = false;
        }

        // Anything unhandled goes to super, whose result can turn handled to true.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog each time it is shown, or starts the metadata fetch each time the busy
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Only populate the track info if we're showing it
            if (showingTrackInfo && trackInfoView != null)
            {
                // An empty or missing title shows track_has_no_title.
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, artist, album, year, stream and description, shows its
                // heading, divider and text only for a non-empty value and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting defers the scroll until after layout, since ScrollView
                            // limits scrollTo to its child's measured size and would otherwise
                            // stay at the top.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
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
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_BUSY)
        {
            // Start fetching the info for the selected item
            final AudioItem item = pendingTrackInfoItem;
            // This runs each time the busy dialog is shown, so every showDialog starts one fetch.
            // Without an item, a posted Audio68781_TrackInfoErrorToast clears it instead.
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Audio68781_TrackInfoErrorToast(this));
                }

                return;
            }
            else if (item.type.isLiveStream())
            {
                // A live stream is fetched only when its URI differs from lastFailedStreamUri.
                // Otherwise the info is shown at once with empty metadata.
                boolean hasNewUri = hasNewStreamUri(item.uri);
                if (hasNewUri)
                {
                    pendingTrackInfoItem = item;
                    Audio68781_StreamStatusCallback callback = new Audio68781_StreamStatusCallback(this, item);
                    trackInfoTask = new ShoutcastMetadataTask(callback);
                    trackInfoTask.execute(item.uri);
                }
                else
                {
                    // Show the info without stream metadata
                    TrackMetadata emptyMetadata = TrackMetadata.empty();
                    showTrackInfo(item, emptyMetadata);
                }
            }
            else
            {
                pendingTrackInfoItem = item;
                Audio68781_TrackInfoCallback callback = new Audio68781_TrackInfoCallback(this, item);

                // Bundled assets are opened as file descriptors for AssetMetadataTask; other items
                // go to FileMetadataTask by URI.
                boolean isAssetTask = item.isAsset();
                if (isAssetTask)
                {
                    trackInfoTask = new AssetMetadataTask(callback);
                    try
                    {
                        String uri = item.uri;
                        // The playlist folder, when set, prefixes the asset path, so folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3".
                        String audioFolder = playlist.folder;
                        if (audioFolder != null && !"".equals(audioFolder))
                        {
                            uri = audioFolder + "/" + uri;
                        }

                        // AssetManager.openFd throws for a missing asset and for one stored
                        // compressed. In both cases the catch posts Audio68781_TrackInfoFallback for the same
                        // item.
                        AssetFileDescriptor trackDescriptor = getAssets().openFd(uri);
                        ((AssetMetadataTask)trackInfoTask).execute(trackDescriptor);
                    }
                    catch (IOException e)
                    {
                        // File doesn't exist or another I/O error occurred
                        e.printStackTrace();
                        // The failure clears the task and pending item before posting the
                        // fallback, so no fetch appears to be in progress.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio68781_TrackInfoFallback(this, item));
                        }
                    }
                }
                else
                {
                    trackInfoTask = new FileMetadataTask(callback);
                    ((FileMetadataTask)trackInfoTask).execute(item.uri);
                }
            }
        }
    }

    /**
     * Ticks the sub-menu entries for the stored modes: any shuffle mode other than SEQUENTIAL
     * ticks "on", and OFF, ONE_TRACK and ALL_TRACKS tick off, single and all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                int activeItem = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                activeItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(activeItem);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                int activeItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        activeItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        activeItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        activeItem = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(activeItem);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Plays the tapped row; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName()
    {
        String eventName = "Audio";
        String lowerEventName = eventName.toLowerCase();
        lowerEventName += "_event";
        return lowerEventName;
    }

    /**
     * Routes button taps. Play hands this playlist to the service and plays its current index;
     * pause and stop send the matching actions; previous and next go through the service when it
     * holds this playlist and otherwise only move the selection. The shuffle indicator toggles
     * between SEQUENTIAL and SHUFFLE and the repeat indicator steps to the next mode, each with a
     * toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int i = view.getId();
            if (i == R.id.play)
            {
                if (audioService != null)
                {
                    // Initialize the service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    // Send intent to play stream in background audio service
                    final Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Without a playlist index 0 is sent.
                    int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", currentTrack);
                    newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
                    startService(newIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (i == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
            }
            else if (i == R.id.stop)
            {
                // Command the audio service to stop
                if (audioService != null)
                {
                    final Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
            }
            else if (i == R.id.prev)
            {
                // Use the service or the playlist itself to go to the previous track
                if (isPlayingCurrentPlaylist())
                {
                    final Intent newIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
                else if (playlist != null)
                {
                    // With the service on another playlist, stepping only changes the selected
                    // track; nothing plays until play is pressed.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (i == R.id.next)
            {
                // Use the service or the playlist itself to go to the next track
                if (isPlayingCurrentPlaylist())
                {
                    final Intent newIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (i == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL is treated as on and switched off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String text;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(shuffleMode, text);
            }
            else if (i == R.id.indicator_repeat)
            {
                // Cycle: off, repeat one, repeat all
                String text;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    text = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, text);
                    break;

                    case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    text = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, text);
                    break;

                    case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    text = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, text);
                    break;

                    default:
                    break;
                }
            }
        }
    }

    /*
    Builds the context menu for a playlist item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the context menu for a row. The menu item ID carries the row position and the
        // group ID the action: 6 track info, 1 ringtone, 2 notification, 3 alarm and 4 share,
        // decoded by onContextItemSelected. Ringtone also needs a phone radio, and a missing
        // playlist or invalid position leaves the menu empty.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem playlistItem = playlist.getItem(position);
                if (playlistItem != null)
                {
                    menu.setHeaderTitle(playlistItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    // A null item gets the generic header and no track info entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled)
                {
                    if (hasPhoneRadio())
                    {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: an EXPANDED status expands again and
        // a SAVED status reloads with a 24-hour age, while other statuses do nothing. The
        // interstitial ad is reset first.
        if (playlistExpandable)
        {
            AdLoader.resetInterstitial();

            PlaylistManagerStatus status = Audio68781_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /*
    Handles the selection made in a playlist item's context menu.
    */
    @Override
    public boolean onContextItemSelected(MenuItem menuAction)
    {
        // The menu item ID is the row position set when the menu was built; an ID of -1 goes
        // straight to super.
        final int position = menuAction.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(menuAction);
        }

        switch (menuAction.getGroupId())
        {
            case 1: // Set as ringtone
            {
                // Set-as first needs write-settings access; without it the settings screen is
                // requested and onActivityResult resumes the same request. For example alarm on
                // row 2 without access stores type 3 and position 2, and once access is granted
                // saveToMediaWithPermission(3, 2) continues.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveToMediaWithPermission(REQUEST_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            }

            case 2: // Set as notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveToMediaWithPermission(REQUEST_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            }

            case 3: // Set as alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveToMediaWithPermission(REQUEST_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                }
                break;
            }

            case 4: // Share audio item
            {
                // The intent to send
                Intent sendIntent = null;

                if (shareEnabled)
                {
                    int itemIndex = position;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            // Share builds its text with describeTrack for the chosen row; the
                            // empty check falls back to the app name.
                            String trackDescription = describeTrack(item);
                            if (trackDescription.length() == 0)
                            {
                                String appName = AnalyticsHelper.getScreenTitle(this, appNameResId);
                                trackDescription = getString(R.string.listening_to, appName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            case 6: // Show track info
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        item.type.isLiveStream();

                        // Show the "getting track info" dialog, which starts fetching the info
                        pendingTrackInfoItem = item;
                        // Showing the busy dialog triggers onPrepareDialog, which starts the fetch
                        // for pendingTrackInfoItem.
                        showDialog(DIALOG_TRACK_INFO_BUSY);
                    }
                }
                break;
            }

            case 11: // Download and play when ready
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Send intent to download this file and play it when the download finishes
                            int pendingIntentId = IdGenerator.next();

                            // Download and play: an intent to play this row is wrapped in a
                            // PendingIntent and given to the cache, to be sent when the download
                            // is done. It carries the playlist ID, the manager's action prefix,
                            // the title, and a nested PendingIntent that loads the playlist from
                            // PLAYLIST_FILE.
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            final Intent playFileIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY", null, this, AudioService.class);
                            playFileIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", position);
                            playFileIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playFileIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playFileIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio68781_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                playFileIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TITLE", title);
                            }

                            // Let the service reload the playlist before playing
                            PendingIntent pendingLoadIntent;
                            {
                                final Intent loadManagerIntent = Audio68781_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                                // Each PendingIntent gets its own ID from IdGenerator, because
                                // PendingIntents with the same request code and equal intents are
                                // treated as one.
                                pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadManagerIntent, 0);
                            }

                            playFileIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playFileIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the download
                                // is requested by intent with AUTOPLAY set and the PendingIntent
                                // attached.
                                if (cacheService != null)
                                {
                                    // Add to cache and play when done
                                    cacheService.startDownload(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Add to cache and play when done
                                    final Intent addToCacheIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    addToCacheIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", item.uri);
                                    addToCacheIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", true);
                                    addToCacheIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(addToCacheIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            case 12: // Download
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Plain download; when sent by intent, AUTOPLAY is false.
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false);
                            }
                            else
                            {
                                final Intent addToCacheIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                addToCacheIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", item.uri);
                                addToCacheIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false);
                                startService(addToCacheIntent);
                            }
                        }
                    }
                }
                break;
            }

            case 13: // Cancel download
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null)
                    {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }

                break;
            }

            case 14: // Download and play
            case 15: // Play
            {
                // Both groups play the row through playTrack.
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: // Pause
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 0;
                    audioService.setActive(false);

                    final Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }

                break;

            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 0;
                    audioService.setActive(false);

                    final Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }

                break;

            case 18: // Skip to beginning
                if (audioService != null && playlist != null)
                {
                    boolean needsRefresh = false;
                    // For the current track the service seeks to 0 and the stored progress is
                    // reset; for another row only the cache's stored progress is reset. The list
                    // is redrawn when either happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 0;
                        audioService.setActive(false);

                        // Reset the playback position
                        int currentTime = 0;
                        audioService.seekTo(currentTime);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getTrackUri(position), currentTime);
                        }

                        needsRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getTrackUri(position), 0);

                        needsRefresh = true;
                    }

                    if (needsRefresh)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19: // Delete downloaded file
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        // Deletes through the bound cache service, or by intent when it is not
                        // bound.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            final Intent deleteIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;

            default:
                // Let the parent handle unknown actions
                return super.onContextItemSelected(menuAction);
        }

        // Each handled group returns true, whether or not it acted.
        return true;
    }

    private void savePlaybackState()
    {
        // Stores the first fully visible row, or 0 when none is fully visible, under "listIndex"
        // for refreshPlaylistView, plus the playlist's state name and current index. Nothing is
        // saved before the layout manager exists.
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Save this playlist's scrolling position
                    editor.putInt("listIndex", firstVisibleItem);

                    // Save the player state and current track
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the dialog, status and refresh state that onCreate reads back under the same keys.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Keep track info showing across orientation change
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is saved only while the info dialog is showing; otherwise
                // onCreate reads the default of 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as retained; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the default play mode
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service if necessary
        final Intent newIntent;
        // Binds to AudioService once, guarded by both flags, so onServiceConnected later
        // reconciles the playlist and runs auto-play. The three local receivers are registered
        // only when not already present, and onStop unregisters the ones created here.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // This intent is passed to bindService, not startService; playback starts later with
            // the play action.
            newIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.START", null, this, AudioService.class);
            newIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
            bindService(newIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a local broadcast receiver to monitor service broadcasts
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
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create a local broadcast receiver for the ringtone service
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilterRingtone = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.RINGTONE_SET");
            intentFilterRingtone.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.ERROR");
            intentFilterRingtone.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilterRingtone);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilterPlaylist = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilterPlaylist.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilterPlaylist.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilterPlaylist.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilterPlaylist.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.broadcast.ERROR");
            intentFilterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilterPlaylist);
            }
        }

        // Runs even before the service connects, so the controls first show their reset state.
        refreshPlayerState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist to storage unless it is being saved or expanded
        if (playlistExpandable)
        {
            // Saving is skipped while the manager is already saving or expanding.
            boolean isSavingOrExpanding = Audio68781_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding)
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds while connected or still binding, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped and looked up again after the activity restarts.
        trackTitleView = null;
        seekBar = null;

        // Stop refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int mainColor)
    {
        // -1 means no header color, so the music controls keep their current background and only the
        // tint below is reapplied.
        if (headerColor != -1)
        {
            // The header color becomes the music controls background; the tint is reapplied below
            // in both cases.
            toolbarColor = headerColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(mainColor);
    }

    /**
     * Sets the tint of the music controls. A mainColor of -1 selects the toolbar theme's text
     * color. If the theme attribute resolves
     * to 0, activeColor keeps its previous value, which on first run is the field default.
     */
    private void applyThemeColors(int mainColor)
    {
        // Tint the music controls
        if (mainColor == -1)
        {
            // Use the toolbar theme's color
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                mainColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeId));
                activeColor = mainColor;
            }
        }
        else
        {
            activeColor = mainColor;
        }

        // inactiveColor starts as activeColor and is replaced by the theme's inactive variant when
        // the toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarThemeId), activeColor);
        }
        // Play, pause, previous, next and the three text labels take activeColor; the shuffle and
        // repeat indicators take inactiveColor until their update methods tint them again.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows a confirm dialog and, on OK, opens the system screen for changing system settings for
     * this package; the result returns to onActivityResult under REQUEST_WRITE_SETTINGS. No or
     * cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int position)
    {
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE: // "Yes" button
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.ValraDex.monaqachat_rasa2il_Mp3"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE: // "No" button
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Before Android 6.0 there is no runtime check for this, so the permission counts as granted.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = android.provider.Settings.System.canWrite(this);
        }
        else
        {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * Returns whether the phone is equipped with a cellular radio.
     *
     * @return whether the device has telephony radio
     */
    private boolean hasPhoneRadio()
    {
        // Without a TelephonyManager the device is assumed to have a radio; only PHONE_TYPE_NONE
        // gives false.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * The request code is the media type stored by saveToMediaWithPermission. A grant sets
     * pendingPosition as that type, while a denial or an empty result does nothing. The pending
     * values are cleared afterwards for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // We have permission, so we can set as ringtone now
                    setMediaAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // We have permission, so we can set as notification now
                    setMediaAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // We have permission, so we can set as alarm sound now
                    setMediaAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Dialog IDs for showDialog, removeDialog and the dialog callbacks; they share numbers with
     * the request codes but are used in a separate namespace.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_BUSY = 3;
}
