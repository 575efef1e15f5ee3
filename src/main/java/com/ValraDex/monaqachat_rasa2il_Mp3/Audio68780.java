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

public class Audio68780 extends AndromoActivity implements View.OnClickListener,
                                                           PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener,
                                                           AdCallbacks.AdLoadListener, AdCallbacks.AdEventListener
{
  /**
   * Passed to AnalyticsHelper.getScreenTitle when a share has no track text and falls back to the
   * screen title; it starts at -1 and nothing in this class assigns another value.
   */
  int appLabelResId = -1;
  /**
   * Static, so every instance of this screen shares one helper; isParentReachable is the only
   * method that consults it.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  // Context menu request codes
  private static final int REQCODE_SET_RINGTONE = 1;
  /**
   * The set-sound codes serve three roles at once: context-menu group ids, permission request
   * codes passed to requestPermissions, and values kept in pendingRequestCode.
   * checkStoragePermissionThenSet and onRequestPermissionsResult switch on them, so they must stay
   * distinct from each other, from REQUEST_CODE_WRITE_SETTINGS and from the other REQCODE_ values,
   * and they must be small enough to fit the request-code range that ActivityCompat accepts.
   */
  private static final int REQCODE_SET_NOTIFICATION_SOUND = 2;
  private static final int REQCODE_SET_ALARM_SOUND = 3;
  /**
   * Together with pendingTrackIndex, this records which set-sound action and which track are
   * waiting on the write-settings screen or a storage permission grant; -1 means nothing is
   * waiting. Every decline, cancel, permission result or completed set resets both to -1, so a
   * later grant cannot replay an old request.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Request code for the system write-settings screen; onActivityResult recognises the return by
   * this value alone and then rechecks canWriteSettings, because that screen gives no useful
   * result code.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * The activity's own playlist. It is null until onCreate builds it or a load or expand broadcast
   * delivers one, and it may later be replaced by the service's instance when both describe the
   * same list, so code that changes it can be changing the service's copy too.
   */
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * True from the moment bindService is called until onStop unbinds; it stops onStart and
   * playTrackAt from binding a second time before onServiceConnected has set serviceBound.
   */
  private boolean serviceStartRequested = false;
  /**
   * Set only by the connection callbacks; it goes false on disconnect while audioService keeps its
   * last reference.
   */
  private boolean serviceBound = false;
  private boolean cacheServiceBound;
  /**
   * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive a
   * lost binding. Callers test it for null, and those that need the service to be playing this
   * screen's list also call isServiceOnCurrentPlaylist.
   */
  private AudioService audioService;
  /**
   * Set by cacheServiceConnection. When it is null, download and delete requests are sent instead
   * as explicit intents that start AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  /**
   * Obtained in onCreate; all three receivers register through it, so only broadcasts sent inside
   * this app's process reach them.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * A running sync pass is cancelled in onStop so it does not touch the cache service or the list
   * after the screen stops.
   */
  private CacheSyncTask cacheTask;
  private AudioCacheController playlistSync;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private SeekBar seekBar;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * One Toast reused by showToast so that quick toggles replace the shown text instead of queueing
   * several toasts.
   */
  private Toast toast = null;

  /**
   * Starting tint used until applyToolbarTheme replaces it with the toolbar theme's text color; it
   * colors the transport buttons, time labels and the repeat and shuffle icons when those modes
   * are on.
   */
  private int defaultTint = -536870913;
  /**
   * Despite its name, it marks the off state: updateRepeatIndicator uses it for OFF and
   * updateShuffleIndicator for SEQUENTIAL, while the on states use defaultTint. applyToolbarTheme
   * derives it from defaultTint through ThemeUtils.getInactiveColor.
   */
  private int activeTint = -536870913;
  /**
   * Toolbar palette color applied to the music-controls bar in onToolbarSwatchReady.
   */
  private int toolbarSwatchColor;

  /**
   * Last text passed to setTrackTitle, kept even when no title view exists yet. It is saved across
   * recreation and compared against the no_track string to decide whether a new now-playing text
   * may replace the title.
   */
  private String statusText;

  /**
   * These option flags control both whether onCreateItemContextMenu adds each entry and whether
   * onContextItemSelected acts on it.
   */
  private boolean ringtoneOptionEnabled = true;
  private boolean notificationOptionEnabled = true;
  private boolean alarmOptionEnabled = true;
  private boolean shareOptionEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share item entirely instead of showing it in the
   * toolbar.
   */
  private boolean shareMenuVisible = true;

  /**
   * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to the outcome of a load or expand request: it adopts a loaded or expanded playlist,
   * falls back to expansion when nothing could be loaded, and ends the refresh spinner after
   * expansion or an expansion error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Starts true and is cleared when there is no service or when the service holds a different
      // playlist. A service with no playlist keeps it true, so the loaded list is handed to that
      // service.
      boolean isOnCurrentPlaylist = true;
      if ("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // the service only takes the loaded playlist if it is playing this activity's playlist
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
          isOnCurrentPlaylist = false;

        // read preferences favoring repeat/shuffle modes previously saved as preferences
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Both modes come from preferences rather than from the loaded file, so the user's most
        // recent choice overrides whatever was saved with the playlist.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager hands its result over through a static getter rather than through the
        // broadcast intent, so this must be read while that slot still holds the list just loaded.
        Playlist loadedPlaylist = Audio68780_PlaylistManager.getPlaylist();

        if (loadedPlaylist != null)
        {
          // set playlist reference in activity and update new playlist with current modes
          playlist = loadedPlaylist;
          // Applied before syncServicePlaylist so the service receives a playlist whose modes
          // already match the indicators updated below.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // This runs before the adapter refresh so that the current index, possibly moved to the
          // service's now-playing track, is in place when the rows are drawn.
          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();

          // The indicators read the stored preferences again instead of using the playlist fields,
          // which gives the same result because the fields were just set from those preferences.
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // save the playlist loaded from the playlist manager to
          // make it quicker to load next time
          savePlaylist();

          // The service gets this list only when it is idle or already on this screen's list; a
          // service busy with another list keeps it.
          if (isOnCurrentPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }

          // Redraws the player bar, which now can match the service against the new list.
          refreshPlayerUi();

          // A paused service on this list makes the elapsed time blink, as it does after
          // connecting.
          if (audioService != null && isServiceOnCurrentPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            startTimeBlinking();
          }
        }
      }
      else if ("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // if no playlist is available make one by expanding from item list
        expandPlaylist();
      }
      else if ("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same test as for a loaded playlist: the service is left alone when it is playing some
        // other list.
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
          isOnCurrentPlaylist = false;

        // read preferences favoring repeat/shuffle modes previously saved as preferences
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // get reference to the current loaded playlist
        Playlist loadedPlaylist = Audio68780_PlaylistManager.getPlaylist();
        // When the manager left no playlist, the list stays as it was and only the spinner is
        // hidden below.
        if (loadedPlaylist != null)
        {
          // set playlist reference in activity and update new playlist with current modes
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Keeps the service's current track selected in the freshly expanded list when the
          // service is on the same list.
          syncServicePlaylist(playlist);

          // update the playlist adapter to show expanded playlist
          refreshPlaylistAdapter();

          // update the player action icons
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Unlike the load branch, expansion neither saves the list here nor refreshes the player
          // bar; the manager's SAVE_AFTER_EXPANDING extra, set in expandPlaylist, covers saving.
          if (isOnCurrentPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        // Runs whether or not a playlist arrived, ending the spinner that expandPlaylist started.
        hideRefreshAction();
      }
      else if ("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status names a PlaylistManagerStatus constant; without it the error is ignored.
        String statusString = intent.
                getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // Enum.valueOf throws IllegalArgumentException for a name that is not a constant of
          // PlaylistManagerStatus.
          PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
          switch (status)
          {
            // Save and load failures leave the UI unchanged; a failed load is reported separately
            // as PLAYLIST_NOT_LOADED.
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            // Only expansion starts the refresh spinner, so only an expansion error has one to
            // stop.
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // hands the loaded playlist to the service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist loadedPlaylist)
  {
    // Does nothing until the service is bound. When the service holds no playlist, the loaded one
    // is installed directly without index or state handling.
    if (audioService != null && loadedPlaylist != null)
    {
      // The service's current list, which may be a different object from the activity's even when
      // both describe the same tracks.
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.beginCompare();
        // The field playlist was already pointed at loadedPlaylist by both callers, so this
        // compares the service's list with the new one; when they match, only the playback state
        // is copied.
        if (!currentPlaylist.matches(playlist))
        {
          // A service playing an unrelated list is left untouched and keeps that list.
          if (!currentPlaylist.isSameAs(loadedPlaylist))
            return;
          // The service list's own index is trusted only while the item there is the one the
          // service reports as playing.
          int selectedIndex = currentPlaylist.getCurrentIndex();
          // Example: the service list has index 3 selected but its current item is the track now
          // at index 5 of the loaded list; the lookup below finds index 5, first by item and then
          // by uri.
          if (selectedIndex == -1 ||
              !AudioItem.areSame(currentPlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
          {
            AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null)
            {
              // indexOf is tried first and indexOfUri second, so a track whose item no longer
              // compares equal can still be found by its address.
              selectedIndex = loadedPlaylist.indexOf(nowPlaying);
              if (selectedIndex == -1)
                selectedIndex = loadedPlaylist.indexOfUri(nowPlaying.uri);
            }
            else
              selectedIndex = -1;
          }

          // An index of -1 or one out of range leaves the loaded list's own current index in
          // place.
          if (loadedPlaylist.isValidIndex(selectedIndex))
            loadedPlaylist.setCurrentIndex(selectedIndex);
        }

        // copy player state from the service
        loadedPlaylist.state = audioService.getPlaybackState();
      }

      // From here on both the service and the activity refer to loadedPlaylist.
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 0;
    }
  }

  /**
   * Applies a repeat mode everywhere it lives, in this order: the service, the activity playlist,
   * the indicator icon and the stored preference; an optional message is shown afterwards. The
   * menu passes no message while the toolbar button passes one.
   */
  private void setPlaylistRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    // store preferred default repeat mode that will be included
    // with new and expanded playlists on subsequent runs
    SharedPreferences prefs = getPrefs();
    // commit writes synchronously, so the next getRepeatMode call, for example from
    // onPrepareOptionsMenu, already sees the new value.
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Null or empty messages are skipped, which is how menu selections stay silent.
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Shows the repeat mode on the toolbar icon: the repeat-one drawable for ONE_TRACK, the plain
   * repeat drawable for the rest, with the off-state tint for OFF and the default tint for the two
   * on states.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      int tint;
      // A null mode would throw here, because switching on an enum reads its ordinal.
      switch (repeatMode)
      {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tint = activeTint;
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          tint = defaultTint;
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          tint = defaultTint;
          break;
        // Any other mode returns early with the off-state tint and the plain drawable.
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      // Reached from the three named cases, so the tint chosen in the switch is the filter left on
      // the icon.
      repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * A preferences file with a fixed name, which holds only the repeat and shuffle choices; any
   * screen that opens the same name sees them. The list position uses getPreferences instead,
   * which is private to this activity class.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.ValraDex.monaqachat_rasa2il_Mp3.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Resolves the repeat mode with the stored preference first. A missing key yields "OFF", so when
   * preferences exist the result is decided entirely by them; the playlist, the service and then
   * OFF are consulted only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode prefsRepeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
      // RepeatMode constant.
      prefsRepeatMode = Playlist.RepeatMode.valueOf(prefs.
              getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
    }
    if (prefsRepeatMode == null)
    {
      if (playlist != null)
        return playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      prefsRepeatMode = Playlist.RepeatMode.OFF;
    }
    return prefsRepeatMode;
  }

  /**
   * The first step for setting a sound when the app may not write system settings. It records the
   * request, asks for confirmation, and on OK opens the system page where the user grants the
   * permission for this package; the answer comes back through onActivityResult with
   * REQUEST_CODE_WRITE_SETTINGS.
   */
  private void checkWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // showConfirmDialog registers this one listener for both buttons, so the which argument tells
    // OK from Cancel.
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The package URI is built from a literal name, so it must equal the
                    // application id for the settings page to open on this app.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ValraDex.monaqachat_rasa2il_Mp3"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                  // Cancel forgets the pending request, so a later return from settings starts
                  // nothing.
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              // Dismissing the dialog by back or an outside tap counts as a decline.
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Reports whether system settings such as the default ringtone may be written.
   */
  private boolean canWriteSettings()
  {
    // Settings.System.canWrite exists from API 23; before that the permission is granted at
    // install time, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Delegates to the shared helper with the "material" style name.
   */
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  /**
   * The names of activities that count as this screen's parents, read from a resource array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Continues a set-sound request after the user returns from the write-settings page. If the
   * permission is now granted, the saved request moves on to the storage-permission step;
   * otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Any other request code goes straight to the base class.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
    {
      if (canWriteSettings())
      {
        // Both pending values must be set; a request cancelled in the dialog has already reset
        // them to -1.
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        // The user came back without granting, so the pending request is dropped.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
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
   * Builds the toolbar menu. Share is pinned as an always-visible icon or removed, and refresh
   * exists only for expandable playlists; refreshMenuItem is captured so showRefreshAction can
   * place a spinner on it later.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // show share menu item in toolbar
    if (shareMenuVisible)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else  // remove share item
    {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed, which leaves progressActive true, is attached
      // now that the item exists.
      if (progressActive)
      {
        showRefreshAction();
      }
    }
    else
    {
      // Clearing the reference stops showRefreshAction and hideRefreshAction from touching an item
      // that has been removed.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Runs each time the menu opens and checks the submenu items that match the stored shuffle and
   * repeat modes, so a change made with the toolbar buttons shows up in the menu too.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // check the items matching the current shuffle and repeat modes
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null)
    {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Any mode other than SEQUENTIAL counts as shuffle on.
        int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = subMenu.findItem(shuffleId);
        if (shuffleItem != null)
        {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
    {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Starts at off, so OFF and any unlisted mode both check the off item.
        int repeatId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatItem = subMenu.findItem(repeatId);
        if (repeatItem != null)
          repeatItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles the toolbar and overflow actions. Actions this method fully handles set didSomething
   * so the base class is skipped; everything else, including the shuffle items, is also passed to
   * the base class, whose result is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean didSomething = false;
    int itemId = item.getItemId();
    switch (itemId)
    {
      case R.id.share:
      {
        String desc = "";
        // The share text prefers what the service is playing, then the activity's selected track,
        // then a line naming this screen.
        if (audioService != null && audioService.isTrackLoaded())
        {
          String title = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as a title.
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track)))
          {
            desc = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          // Remote items add their address after the title. For example, a title of "Intro" gives
          // the listening_to text for "Intro", then a space, then the item's uri.
          if (currentItem != null && currentItem.isRemote())
          {
            if (desc.length() > 0)
              desc += " ";
            desc += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          // Without a loaded track, the selected track is described by buildTrackLabel instead.
          desc = buildTrackLabel(playlist.getCurrentItem());
        }

        // Reached when neither the service nor the playlist supplied any text.
        if (desc.length() == 0)
        {
          desc = this.getString(R.string.listening_to,
                                AnalyticsHelper.getScreenTitle(this, appLabelResId));
        }

        // A plain ACTION_SEND intent with no chooser, so the system decides how to offer target
        // apps.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, desc);
        startActivity(intent);

        didSomething = true;
        break;
      }
      // This item only shows a message saying there is no current track.
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track,
                       Toast.LENGTH_LONG).show();
        didSomething = true;
        break;
      }
      // The stop request goes to the service as a started-service intent built from the bound
      // instance's action and class, not as a direct method call.
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent serviceIntent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
          startService(serviceIntent);
        }
        didSomething = true;
        break;
      }
      case R.id.refresh:
      {
        // The list position and player state are saved before the list is rebuilt.
        savePlaylistState();
        // re-expand playlist from original list of items
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();

        didSomething = true;
        break;
      }
      // The repeat items count as handled only when a playlist exists; otherwise they fall through
      // to the base class.
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setPlaylistRepeatMode(Playlist.RepeatMode.OFF, null);
          didSomething = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          didSomething = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          didSomething = true;
        }
        break;
      }
      // The shuffle items leave didSomething false, so after the mode changes the item is also
      // passed to the base class.
      case R.id.shuffle_mode_off:
      {
        setPlaylistShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setPlaylistShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      default:
        break;
    }
    // Returns exactly what the base class returns for items not handled here.
    if (!didSomething)
    {
      if (super.onOptionsItemSelected(item))
        return true;
      else
        return false;
    }
    return true;
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays in the background.
   * The manager's static slot is first primed with an empty playlist carrying the key, the stored
   * modes and the owner class, and the intent names the arrays, the file to save into and the save
   * flag. The result arrives as PLAYLIST_EXPANDED or ERROR at PlaylistManagerReceiver.
   */
  private void expandPlaylist()
  {
    // expand the resource item lists into a playlist
    Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio68780_PlaylistManager.class);

    // default values for the expanded playlist
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // The same key is used when onCreate builds the list directly, so both paths produce playlists
    // with the same key.
    builder.key = "Audio68780/playlist_488799_409637_68780";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    // set repeat and shuffle mode to values stored in user preferences
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClass = getClass().getName();

    // This must happen before startService, since the manager reads the primed playlist from its
    // static slot.
    Audio68780_PlaylistManager.setPlaylist(builder.build());

    // give the expand intent references to resources containing data to expand
    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio68780_track_files);
    // Only resource ids travel in the intent; the manager reads the arrays itself.
    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio68780_track_titles);
    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio68780_track_descriptions);
    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio68780_track_types);

    // The same file name is used by loadPlaylist, savePlaylist and the load intent built for
    // download-and-play.
    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME", "Audio68780_playlist.json");

    // save the playlist after expanding
    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // The spinner starts after the request is sent and is stopped by PlaylistManagerReceiver.
    startService(intent);

    showRefreshAction();
  }

  /**
   * Shows a progress spinner on the refresh item. If the menu item does not exist yet,
   * progressActive is set instead, and onCreateOptionsMenu calls this again once the item is
   * there.
   */
  private void showRefreshAction()
  {
    // if the menu item isn't there yet, start progress once it is
    boolean startProgress = true;
    // With the item present, the spinner is attached now and nothing is left pending.
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgress = false;
    }
    // True only when the spinner still waits for a menu item; it is saved under
    // REFRESH_IN_PROGRESS so a recreated screen shows the spinner too.
    progressActive = startProgress;
  }

  /**
   * Means a spinner is still waiting for the refresh item, not that a refresh is running.
   */
  private boolean progressActive;

  /**
   * Removes the spinner and any pending request for one; called when expansion ends or fails, and
   * in onStop.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      // The (View) cast selects the View overload of setActionView, so passing null clears the
      // action view.
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressActive = false;
  }

  /**
   * The refresh item of the current menu, or null when no menu exists or the item was removed
   * because the list cannot be refreshed.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when the playlist comes from expandable arrays; it decides whether the refresh item stays
   * in the menu and is saved across recreation.
   */
  private boolean refreshNeeded;

  /**
   * A row tap plays that track; negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(final int position)
  {
    if (position < 0)
      return;

    // playTrackAt also binds the service if it is not bound yet.
    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the long-press menu for one row. Each entry's group is the action code and its item id
   * is the row position, which is how onContextItemSelected knows both; an invalid position gives
   * an empty menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // create a menu for setting ringtone, notification sound and alarm sound
    // or for displaying track info
    if (playlist != null && playlist.isValidIndex(position))
    {
      // A null item still gets the set-sound and share entries, only under a generic header.
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        // Track info is offered only when the item itself is known.
        menu.add(REQCODE_TRACK_DETAILS, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      // The ringtone entry needs a phone radio, so it is left out on devices without one.
      if (ringtoneOptionEnabled && hasTelephony()) {
        menu.add(REQCODE_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationOptionEnabled) {
        menu.add(REQCODE_SET_NOTIFICATION_SOUND, position, 0,
                 R.string.audio_context_menu_notification_sound);
      }
      if (alarmOptionEnabled) {
        menu.add(REQCODE_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareOptionEnabled) {
        menu.add(REQCODE_SHARE_AUDIO, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Further group ids that onContextItemSelected understands; they must differ from one another
   * and from the codes 1 to 6.
   */
  private static final int REQCODE_DOWNLOAD_AND_PLAY = 11;
  private static final int REQCODE_ADD_TO_DOWNLOADS = 12;
  private static final int REQCODE_STOP_DOWNLOAD = 13;
  private static final int REQCODE_PLAY_ITEM = 14;
  private static final int REQCODE_PLAY_FILE = 15;
  private static final int REQCODE_PAUSE_AUDIO = 16;
  private static final int REQCODE_STOP_AUDIO = 17;
  private static final int REQCODE_RESTART_AUDIO = 18;
  private static final int REQCODE_REMOVE_DOWNLOAD = 19;
  private static final int REQCODE_TRACK_DETAILS = 6;
  private static final int REQCODE_SHARE_AUDIO = 4;

  /**
   * Handles a chosen context-menu entry. The item id carries the row position and the group id
   * carries the action; most actions need the playlist, and several prefer the bound cache service
   * and otherwise start it with an explicit intent.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent sendIntent;
    int position = item.getItemId();
    // -1 is treated as having no row, so the base class handles it.
    if (position == -1)
    {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info first stores the item and then shows the progress dialog; onPrepareDialog sees
    // trackInfoItem set and starts the matching metadata lookup.
    if (groupId == REQCODE_TRACK_DETAILS)
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          trackInfoItem = audioItem;
          showDialog(DIALOG_BACKGROUND_WORK);
        }
      }
      return true;
    }
    switch (groupId)
    {
      // The three set-sound actions run the same chain: the write-settings permission, then the
      // storage permission, then setRingtoneFromItem. A step that is already granted is skipped.
      case REQCODE_SET_RINGTONE:
        if (ringtoneOptionEnabled) {
          // With write access already granted, the chain starts at the storage step.
          if (canWriteSettings()) {
            checkStoragePermissionThenSet(REQCODE_SET_RINGTONE, position);
          } else {
            checkWriteSettingsPermission(REQCODE_SET_RINGTONE, position);
          }
        }
        break;
      case REQCODE_SET_NOTIFICATION_SOUND:
        if (notificationOptionEnabled) {
          if (canWriteSettings()) {
            checkStoragePermissionThenSet(REQCODE_SET_NOTIFICATION_SOUND,
                                          position);
          } else {
            checkWriteSettingsPermission(REQCODE_SET_NOTIFICATION_SOUND,
                                         position);
          }
        }
        break;
      case REQCODE_SET_ALARM_SOUND:  // alarm sound
        if (alarmOptionEnabled) {
          if (canWriteSettings()) {
            checkStoragePermissionThenSet(REQCODE_SET_ALARM_SOUND,
                                          position);
          } else {
            checkWriteSettingsPermission(REQCODE_SET_ALARM_SOUND,
                                         position);
          }
        }
        break;
      // Builds share text for the chosen row; when buildTrackLabel gives nothing, the screen title
      // is used instead.
      case REQCODE_SHARE_AUDIO:
      {
        if (shareOptionEnabled)
        {
          sendIntent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              String desc = buildTrackLabel(audioItem);
              if (desc.length() == 0)
              {
                desc = this.getString(R.string.listening_to,
                                      AnalyticsHelper.getScreenTitle(this, appLabelResId));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
          }
          // No share sheet is started when the item or the playlist was missing; a toast has
          // already explained why.
          if (sendIntent != null)
            startActivity(sendIntent);
        }
        break;
      }
      // Download and play: the cache service downloads the track and then fires a prepared
      // PendingIntent that tells AudioService to play this row. Live streams and items that are
      // not downloadable fall through to the final return without any action.
      case REQCODE_DOWNLOAD_AND_PLAY:  // download then play
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Each PendingIntent gets a new request code from IdGenerator.next(). With flags 0,
            // an existing PendingIntent that matches on action, component and request code is
            // returned with its old extras. Reusing a code could therefore replay an earlier track
            // index or title.
            int requestCode = IdGenerator.next();
            String title = audioItem.title;
            Intent playIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.PLAY",
                                           null, this, AudioService.class);
            // The play intent carries the row index, the playlist id and the manager's action
            // prefix so the service can find this track in this list.
            playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
            if (playlist != null)
            {
              playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio68780_PlaylistManager.getActionPrefix());
            // The title is added only when it is non-empty.
            if (title != null && !title.isEmpty())
            {
              playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TITLE", title);
            }
            // The service also receives a PendingIntent that starts the manager loading this
            // playlist's saved file; it gets its own fresh request code, so it cannot pick up
            // another PendingIntent's extras.
            Intent loadIntent = Audio68780_PlaylistManager.createLoadIntent(this, "Audio68780_playlist.json");
            playIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            // Wrapped as a service PendingIntent so the cache service can fire it later, after
            // this screen may be gone.
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent carrying the uri, the autoplay flag and the PendingIntent.
            if (audioCacheService != null)
            {
              audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
            }
            else
            {
              sendIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD",
                                      null, getApplicationContext(), AudioCacheService.class);
              sendIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", audioItem.uri);
              sendIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", true);
              sendIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(sendIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      }
      // Queues a download without playing it, through the bound service or an AUTOPLAY false
      // intent.
      case REQCODE_ADD_TO_DOWNLOADS:  // cache/queue item
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(audioItem.uri, false);
              return true;
            }
            sendIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
            sendIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", audioItem.uri);
            sendIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.AUTOPLAY", false);
            startService(sendIntent);
            return true;
          }
        }
        break;
      }
      // Cancelling needs a bound cache service; without one the action only falls through to the
      // final return.
      case REQCODE_STOP_DOWNLOAD:
      {
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      }
      // Both play entries start the row's track the same way a tap does.
      case REQCODE_PLAY_ITEM:
      case REQCODE_PLAY_FILE:
      {
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      }
      // Pause and stop act only when the service is on this playlist and the row is its current
      // track, so pausing another row does nothing.
      case REQCODE_PAUSE_AUDIO:
      {
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.playerType = 0;
          audioService.setActive(false);

          // send pause intent for playing state
          Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
          // The pause is sent as a started-service intent built from the service's own pause
          // action.
          startService(serviceIntent);
          return true;
        }
        break;
      }
      case REQCODE_STOP_AUDIO:
      {
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.playerType = 0;
          audioService.setActive(false);

          Intent serviceIntent = new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
          startService(serviceIntent);
          return true;
        }
        break;
      }
      // Restart seeks the current track to zero and resets its stored download progress; for any
      // other row only the stored progress is reset, and then the rows are redrawn.
      case REQCODE_RESTART_AUDIO:
      {
        boolean update = false;
        if (audioService != null && playlist != null)
        {
          // The row must be the service's current track on this list for the seek to apply to it.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.playerType = 0;
            audioService.setActive(false);

            // restart playing this track from the beginning
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getTrackUri(position), 0);
            }
            update = true;
          }
          else if (audioCacheService != null)
          {
            // set download progress back to start
            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
            update = true;
          }
          // After either reset the adapter redraws all rows so progress indicators drop back to
          // the start.
          if (update)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      }
      // Deletes the track's cached file through the bound cache service, or with a DELETE intent
      // when it is not bound.
      case REQCODE_REMOVE_DOWNLOAD:
      {
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(position);
          if (track != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCachedFile(track.uri);
              return true;
            }
            sendIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
            sendIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.FROM_URI", track.uri);
            startService(sendIntent);
            return true;
          }
        }
        break;
      }
      // Unknown groups go to the base class; every handled group that reaches the end of the
      // switch returns true.
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Background pass that brings the cache service's records for this playlist into line with the
   * files on storage and with what the audio service is playing, then redraws the list when
   * anything changed. activity must be assigned before execute, because doInBackground
   * dereferences it at once; it reads that activity's fields from the background thread.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio68780 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] objects)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean needRefresh = false;
      // Without a playlist or a bound cache service nothing is checked and the result is false.
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
        boolean downloadAllowed = StorageUtils.isDownloadAllowed();

        if (activity.audioService != null)
        {
          // get the current playing track for this playlist
          boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service is on another list, each track is compared with an empty item instead
          // of a real now-playing item.
          AudioItem nowPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          // Checking isCancelled on every track lets onStop's cancel end the pass between tracks.
          for (int index = 0; index < trackCount && !isCancelled(); index++)
          {
            AudioItem track = activity.playlist.getItem(index);
            if (track != null)
            {
              String filepath = track.uri;
              // Marks the track the service is playing, used both to clear stale play states and
              // to set the current one.
              boolean playingItem = track.isSameAs(nowPlaying);
              if (activity.audioCacheService.isRegistered(filepath))
              {
                // track is in cache, restore state to downloaded or none
                CacheItem item = activity.audioCacheService.getCacheItem(filepath);
                // A kept file that is missing, or whose storage is unavailable, loses its keep
                // mark.
                if (item.keep)
                {
                  if (!(storageAvailable && activity.isCachedFilePresent(item.fileName)))
                  {
                    activity.audioCacheService.setKeep(filepath, false);
                    needRefresh = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFilePresent(item.fileName))
                  {
                    activity.audioCacheService.setKeep(filepath, true);
                  }
                  else
                  {
                    activity.audioCacheService.setState(filepath, CacheItem.CacheState.NONE);
                  }
                  needRefresh = true;
                }
                // The record's state, as read from the CacheItem fetched above, decides the two
                // cases below.
                CacheItem.CacheState state = item.state;
                // resume queued downloads
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  // Queued downloads resume only when downloads are allowed and the track is a
                  // downloadable, non-live item.
                  if (track.isDownloadable() && !track.type.isLiveStream())
                  {
                    activity.audioCacheService.download(track.uri, false);
                  }
                }
                // clear the playing state of tracks that aren't playing any more
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                         (!isPlaying || !playingItem))
                {
                  // A record left as PLAYING or STREAMING for a track that is no longer playing on
                  // this list is set to STOPPED.
                  activity.audioCacheService.setState(filepath, CacheItem.CacheState.STOPPED);
                  needRefresh = true;
                }
              }
              // match playing status to what the service reports
              if (isPlaying && playingItem)
              {
                // The current track's record is then set from the service: STREAMING or PLAYING
                // while it plays, PAUSED while paused.
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setState(filepath, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.audioCacheService.setState(filepath, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  // A current track that is neither playing nor paused keeps its record, and this
                  // pass does not count as a change.
                  if (!activity.audioService.isPaused())
                    continue;
                  activity.audioCacheService.setState(filepath, CacheItem.CacheState.PAUSED);
                }
                needRefresh = true;
              }
            }
          }
        }
        else
        {
          // Without a bound audio service only the keep and downloaded states are reconciled;
          // playing states are left alone.
          int trackCount = activity.playlist.size();
          for (int index = 0; index < trackCount && !isCancelled(); index++)
          {
            AudioItem track = activity.playlist.getItem(index);
            if (track != null)
            {
              String filepath = track.uri;
              if (activity.audioCacheService.isRegistered(filepath))
              {
                // track is in cache, restore state to downloaded or none
                CacheItem item = activity.audioCacheService.getCacheItem(filepath);
                // A kept file that is still present needs nothing; otherwise its keep mark is
                // cleared.
                if (item.keep)
                {
                  if (storageAvailable && activity.isCachedFilePresent(item.fileName))
                    continue;
                  activity.audioCacheService.setKeep(filepath, false);
                }
                else
                {
                  // Only DOWNLOADED records are checked; every other state is skipped.
                  if (item.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (storageAvailable && activity.isCachedFilePresent(item.fileName))
                  {
                    activity.audioCacheService.setKeep(filepath, true);
                  }
                  else
                  {
                    activity.audioCacheService.setState(filepath, CacheItem.CacheState.NONE);
                  }
                }
                needRefresh = true;
              }
            }
          }
        }
      }
      // Boxed because the raw AsyncTask returns Object.
      return new Boolean(needRefresh);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // Runs on the main thread, where redrawing the adapter is allowed.
      Boolean needRefresh = (Boolean)result;
      if (!isCancelled() && needRefresh && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * True only while the cache service is bound and the name is a non-empty path to an existing
   * file; the name is used as a full path.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
           new File(fileName).exists();
  }

  /**
   * Selects a row and tells the service to play it. The item is read from the adapter, so idx must
   * be a position in the adapter's list, and nothing is sent without a found item and a service
   * reference.
   */
  private void playTrackAt(int idx)
  {
    if (playlist != null)
    {
      // The selection moves even when nothing can be played, so the row still shows as current.
      playlist.setCurrentIndex(idx);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // A missing adapter or a null item stops the method after the selection change.
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(idx) : null;
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setActive(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                        null, this, audioService.getClass());
      serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX", idx);
      startService(serviceIntent);

      // Dropping the cached title view makes the next setTrackTitle look it up again.
      titleView = null;
      // When the binding was lost but the old reference remains, the service is bound again with
      // the same play intent and the UI refresh is left to onServiceConnected.
      if (!serviceBound)
      {
        serviceStartRequested = true;
        bindService(serviceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Turns AudioService broadcasts into UI changes: the playback state, the position, the
   * now-playing text and errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      // Broadcasts about any other playlist are ignored, so this screen shows only its own list's
      // playback.
      if (!isServiceOnCurrentPlaylist())
        return;
      if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.
                getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.STATE");
        intent.getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateString))
        {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopTimeBlinking();
            // seekBar can still be null before refreshPlayerUi first looks it up, hence the check.
            if (seekBar != null)
              seekBar.setProgress(0); // clear progress indication while preparing
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // Stopped looks the seek bar up itself if needed, so the reset applies even before
            // refreshPlayerUi has run.
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);  // clear progress indication
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlinking();
            // Clears the title unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopTimeBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws all rows so each row's play indicator follows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position is in milliseconds and serves both as seek bar progress, whose maximum is
          // the duration, and as the formatted label.
          int playerPosition = intent.
                  getIntExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.SEEK_POSITION", 0);
          seekBar.setProgress(playerPosition);
          setCurrentTimeText(TimeFormatter.formatMillis(playerPosition));
        }
      }
      else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.
                getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder; non-empty text is replaced by a blank while
        // the service is stopped, unless the placeholder is showing.
        if (nowPlayingText != null && nowPlayingText.length() != 0)
        {
          // hide the text once playback has stopped
          if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlayingText = "";
        }
        else
        {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.
                getStringExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  private boolean isServiceOnCurrentPlaylist()
  {
    // True only when the service is bound and holding the same list as this screen; nearly every
    // playback action and broadcast is gated on it.
    return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Whether the track arrays can be expanded by the playlist manager; it decides between loading a
   * file and building the list directly, and is saved across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Set false in onCreate and cleared after use in refreshPlaylistAdapter and onServiceConnected.
   */
  private boolean autoPlayOnLoad;
  /**
   * A row to start playing once both the playlist and the service are ready; it comes from the
   * launching intent's AutoPlayTrack extra, and -1 means none.
   */
  private int autoPlayTrack = -1;

  /**
   * Flipped on every blink so the current-time label alternates between shown and hidden.
   */
  private boolean timeBlinkOn = false;

  /**
   * Created with the activity on the main thread; metadata callbacks post their dialog work
   * through it.
   */
  private final Handler mainHandler = new Handler();
  private int lastDisplayRotation = -1;

  /**
   * Sets up the player bar and list, restores saved dialog and refresh state, and then obtains the
   * playlist: a saved-file load for expandable arrays, a direct build otherwise, or nothing new
   * when the manager is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio68780_activity_title);
    // The player controls are a ViewStub inflated here; every later findViewById for a control
    // depends on this inflation.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout instead of taking one from
      // the stub.
      stub.setInflatedId(View.NO_ID);
      final View inflated = stub.inflate();
      if (inflated == null)
        stub.setVisibility(View.GONE);
    }

    // Buttons are looked up after inflation because they live inside the stub's layout.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // R.id.recycler must exist, since the next call and many later methods use recyclerView
    // without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    // Use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    // A vertical linear list; refreshPlaylistAdapter and savePlaylistState use this manager for
    // the scroll position.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // true if the track info dialog is shown or being prepared
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      // Restoring track-info fields lets onPrepareDialog refill the dialog after the activity is
      // recreated.
      restoringTrackInfo = savedInstanceState.
              getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = restoringTrackInfo;
      lastFailedStreamUri = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable(TRACK_ITEM_INFO);
      // A saved trackInfoItem means a lookup was in progress, which counts as restoring.
      if (trackInfoItem != null)
      {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

      // The saved title is shown at once so the player bar is not blank until the service
      // connects.
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);

      // Restores whether a spinner was waiting, whether the refresh item belongs in the menu, and
      // whether the arrays are expandable.
      progressActive = savedInstanceState.getBoolean(REFRESH_IN_PROGRESS);
      refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    else
    {
      restoringTrackInfo = false;
    }

    final Intent intent = getIntent();
    if (intent != null)
    {
      // -1 means no track was requested.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayOnLoad = false;

    // When the manager is already loading or expanding, no second request is made; its broadcast
    // will deliver the list.
    if (!Audio68780_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandability is decided from the track types and files arrays.
      playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audio68780_track_types,
                                                 R.array.Audio68780_track_files);

      if (playlistExpandable)
      {
        // Expandable lists get a refresh item and are loaded from the saved file. The age limit
        // passed is 86400000 ms, which is 24 × 60 × 60 × 1000, or 0 while track info is being
        // restored.
        refreshNeeded = true;
        // expire in one day unless the track info dialog is being restored
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable arrays are built straight into a playlist with the stored modes, without
        // any broadcast.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio68780/playlist_488799_409637_68780";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio68780_track_files,
                                R.array.Audio68780_track_titles,
                                R.array.Audio68780_track_descriptions,
                                R.array.Audio68780_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClass = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // On a fresh launch during a busy manager, the flags are computed here because there is no
      // saved bundle to supply them.
      if (savedInstanceState == null)
      {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio68780_track_types,
                R.array.Audio68780_track_files);
      }

      // An expansion in progress gets its spinner back; a load does not.
      if (Audio68780_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // The screen rotation at creation is recorded.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastDisplayRotation = display.getRotation();
    }

    // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
    applyToolbarTheme(-1);
  }

  /**
   * Puts the current playlist into the list and starts any pending autoplay. The first call
   * creates the adapter and later calls only swap its playlist, so the same adapter object lives
   * for the whole activity.
   */
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null)
      return;
    // This activity is passed as both the click listener and the context-menu listener.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
              playlist, R.layout.audio_list_row_audio68780));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    // restore last position viewed in list
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // Scrolls back to the first row that savePlaylistState recorded, with 0 as the default;
      // these are per-activity preferences, separate from getPrefs.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // start a pending auto play track once both playlist and service are available
    if (playlist != null && audioService != null)
    {
      // An explicit autoplay row wins over autoPlayOnLoad, and both need the playlist and the
      // service.
      if (autoPlayTrack >= 0)
      {
        boolean isOnCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Playback starts only when the service is stopped, or paused on another list; a service
        // paused or playing on this list is left as it is.
        if (audioService.isStopped() ||
            audioService.isPaused() && !isOnCurrentPlaylist)
        {
          playTrackAt(autoPlayTrack);
        }
        // The request is used up even when the condition above prevented playback.
        autoPlayTrack = -1;
      }
      else
      {
        // With no autoplay requested this returns early, leaving autoPlayOnLoad unchanged.
        if (!autoPlayOnLoad)
          return;
        boolean isOnCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !isOnCurrentPlaylist)
        {
          playTrackAt(0);
        }
      }
      // Cleared after an autoplay row or a first-track attempt.
      autoPlayOnLoad = false;
    }
  }

  private void savePlaylistState()
  {
    if (layoutManager != null) {
      // Records the first fully visible row; RecyclerView.NO_POSITION, as for an empty list, is
      // saved as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;  // use first item in list
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            // The playback state name and the current index are stored next to the list position
            // for this activity.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON file if it is no older than maxAgeMillis. The
   * answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
   * the arrays instead.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    // load the saved playlist if it is not older than maxAgeMillis
    Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.action.LOAD",
                               null, this, Audio68780_PlaylistManager.class);
    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME",
                    "Audio68780_playlist.json");
    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillis);
    startService(intent);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // get default play mode from preference
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);

    // bind to the audio service
    if (!serviceBound && !serviceStartRequested)
    {
      // The flag is set before binding so a second onStart or playTrackAt before the connection
      // arrives does not bind again.
      serviceStartRequested = true;
      // The START action only gives the intent a target; BIND_AUTO_CREATE creates the service if
      // it is not running.
      Intent serviceIntent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.audio.action.START",
              null, this, AudioService.class);
      serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioServiceConnection,
              Context.BIND_AUTO_CREATE);
    }

    // Receivers are created and registered only when absent, and onStop unregisters them and sets
    // the fields back to null.
    if (audioServiceReceiver == null)
    {
      // register for UI update broadcasts
      IntentFilter intentFilter = new IntentFilter(
              "com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.broadcast.ERROR");
      // A filter with CATEGORY_DEFAULT still matches intents that carry no categories; extra
      // categories on an intent must also be in the filter.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(
                audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter(
              "com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver,
                                               intentFilter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver,
                                               intentFilter);
      }
    }

    // Draws the player bar with whatever the service reference holds; the binding may not have
    // connected yet.
    refreshPlayerUi();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // When the user comes back to this screen, an expandable list is brought up to date from the
    // manager's last status: EXPANDED re-expands and SAVED reloads with a one-day limit; other
    // statuses do nothing.
    if (playlistExpandable)
    {
      AdLoader.resetInterstitial();
      PlaylistManagerStatus status = Audio68780_PlaylistManager.getStatus(this);
      if (status == PlaylistManagerStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistManagerStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause sets it back
    // to false.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The item whose info was being fetched is saved so onCreate can continue the lookup.
    if (trackInfoItem != null)
      outState.putParcelable(TRACK_ITEM_INFO, trackInfoItem);
    outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastFailedStreamUri);
    outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        // The description's scroll offset is read from the live dialog so the restored dialog
        // opens at the same place.
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null)
        {
          trackInfoScrollY = view.getScrollY();
          outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }
    outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    // The three refresh flags and the title are saved under the keys onCreate reads them from.
    outState.putBoolean(REFRESH_IN_PROGRESS, progressActive);
    outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
      super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // The list position is saved on every pause, not only when the screen stops.
    savePlaylistState();

    retainingInstance = false;
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Expandable lists are written back to their file on stop unless the manager is already saving
    // or expanding one.
    if (playlistExpandable)
    {
      if (!Audio68780_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }

    // A running cache sync is cancelled, and the next start has to create a new task.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A bind that was requested but has not connected yet must still be unbound, which is why
    // either flag triggers it.
    if (serviceBound || serviceStartRequested)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }

    // unregister from UI update broadcasts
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
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // View references are dropped so the next start looks them up again.
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onDestroy()
  {
    // An unfinished track-info lookup is cancelled so its callback does not post work for a
    // destroyed activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    // The service reference is dropped only here, after onStop has unbound it.
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // When the base class signals a delayed ad load, the content ad in this screen's layout is
    // loaded again.
    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Receives the toolbar palette colors. A defaultColor of -1 leaves the controls' background as
   * it was, and a swatchTextColor of -1 makes applyToolbarTheme fall back to the theme's text
   * color.
   */
  @Override
  protected void onToolbarSwatchReady(int defaultColor, int swatchTextColor)
  {
    if (defaultColor != -1) {
      toolbarSwatchColor = defaultColor;
      LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
      if (container != null) {
        container.setBackgroundColor(toolbarSwatchColor);
      }
    }
    // Runs even without a swatch so the tints always follow the current theme or swatch.
    applyToolbarTheme(swatchTextColor);
  }

  /**
   * Sets defaultTint and activeTint and colors every control in the player bar. -1 means use the
   * toolbar theme's text color, and if no theme is found the current defaultTint is kept.
   */
  private void applyToolbarTheme(int defaultTextColor)
  {
    if (defaultTextColor == -1)
    {
      // derive the text color from the toolbar theme
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // A theme id of 0 means the attribute did not resolve.
      if (themeId != 0)
      {
        defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
        this.defaultTint = defaultTextColor;
      }
    }
    else
    {
      this.defaultTint = defaultTextColor;
    }

    // activeTint equals defaultTint unless the toolbar theme supplies an inactive variant.
    activeTint = this.defaultTint;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, themeId), this.defaultTint);
    }

    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null)
    {
      playIcon.setColorFilter(defaultTint,
              PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null)
    {
      pauseIcon.setColorFilter(defaultTint,
              PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(defaultTint);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setTextColor(defaultTint);
    }
    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null)
    {
      prevIcon.setColorFilter(defaultTint,
              PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null)
    {
      nextIcon.setColorFilter(defaultTint,
              PorterDuff.Mode.SRC_IN);
    }

    // The shuffle and repeat icons start with the off-state tint; the update methods recolor them
    // when a mode is on.
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
    {
      shuffleIcon.setColorFilter(activeTint,
              PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
    {
      repeatIcon.setColorFilter(activeTint,
              PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setTextColor(defaultTint);
    }
  }

  /**
   * Handles the player-bar buttons. Play, pause and stop go to the service as intents; previous
   * and next go to the service only when it is on this list and otherwise just move the selection
   * locally; the shuffle and repeat icons cycle the stored modes.
   */
  @Override
  public void onClick(View v)
  {
    // A null view is ignored.
    if (v == null)
      return;
    Intent serviceIntent;
    final int id = v.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play installs this screen's list in the service first, so pressing play also takes the
        // service over from another list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;

        serviceIntent = new Intent(audioService.getPlayAction(),
                                   null, this, audioService.getClass());
        // The current index is sent, or 0 when there is no playlist.
        serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.TRACK_INDEX",
                               playlist != null ? playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        serviceIntent = new Intent(audioService.getPauseAction(),
                                   null, this, audioService.getClass());
        startService(serviceIntent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        serviceIntent = new Intent(audioService.getStopAction(),
                                   null, this, audioService.getClass());
        startService(serviceIntent);
      }
    }
    else if (id == R.id.prev)
    {
      // When the service is playing another list, previous and next change only this list's
      // selection and redraw the rows.
      if (isServiceOnCurrentPlaylist())
      {
        serviceIntent = new Intent(audioService.getPrevAction(),
                                   null, this, audioService.getClass());
        startService(serviceIntent);
      }
      else
      {
        if (playlist != null)
        {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.next)
    {
      if (isServiceOnCurrentPlaylist())
      {
        serviceIntent = new Intent(audioService.getNextAction(),
                                   null, this, audioService.getClass());
        startService(serviceIntent);
      }
      else
      {
        if (playlist != null)
        {
          playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // The shuffle button flips between SEQUENTIAL and SHUFFLE.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setPlaylistShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setPlaylistShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
      // step.
      switch (repeatMode)
      {
        case OFF:
          setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setPlaylistRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Refreshes the play/pause buttons, seekBar, times and track title.
   */
  private void refreshPlayerUi()
  {
    // The seek bar is looked up on every call because onStop sets the field to null.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // The enabled branch mirrors the service; the else branch resets the bar to an idle state
      // with the no_track title.
      if (audioService != null && isServiceOnCurrentPlaylist())
      {
        // current playlist is being played, reflect the service state
        seekBar.setEnabled(true);
        // Position and duration are read only once a track is loaded; otherwise the bar is left at
        // zero.
        if (audioService.isTrackLoaded())
        {
          // The seek bar uses milliseconds, so its maximum is the track duration.
          seekBar.setMax(audioService.getDuration());
          // The now-playing text replaces the title only when nothing or the placeholder is
          // showing, so an error message shown earlier stays.
          if (titleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());
          int currentPosition = audioService.getPosition();
          String label;
          // -1 means the position is unknown and is shown as 0:00.
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            label = TimeFormatter.formatMillis(currentPosition);
          } else
          {
            seekBar.setProgress(0);
            label = "0:00";
          }
          setCurrentTimeText(label);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.formatMillis(duration) : "0:00");

          // While playing, progressRunnable first updates the bar one second later and keeps
          // rescheduling itself.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
        } else
        {
          seekBar.setProgress(0);
        }

        // A new listener is set on every refresh, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                  @Override
                  public void onProgressChanged(SeekBar bar,
                                                int progress, boolean fromUser)
                  {
                    // Only user drags seek, and the service seeks only while it is on this list;
                    // the time label follows the drag in any case.
                    if (fromUser && audioService != null)
                    {
                      if (isServiceOnCurrentPlaylist())
                        audioService.seekTo(progress);
                      setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    }
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar bar)
                  {
                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar bar)
                  {
                  }
                });

        // The pause button is shown only when the service reports playing, and
        // updatePlayPauseButtons also rechecks the list.
        updatePlayPauseButtons(audioService.isPlaying());
      } else
      {
        // The idle branch disables seeking and shows zero times and the no_track title.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        // display no_track as the track title if there is no music track playing
        setTrackTitle(getString(R.string.no_track));

        stopTimeBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    // SEQUENTIAL shows the shuffle drawable with the off-state tint; SHUFFLE keeps whatever
    // drawable is present and uses the default tint.
    ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      int tint;
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tint = activeTint;
          break;
        case SHUFFLE:
          tint = defaultTint;
          break;
        default:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // Resolved like getRepeatMode, but under the PLAYLIST_MODE key with SEQUENTIAL as the default,
    // so the fallbacks are used only when getPrefs returns null.
    Playlist.ShuffleMode prefsShuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      prefsShuffleMode = Playlist.ShuffleMode.valueOf(prefs.
              getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    // Enum.valueOf returns a constant or throws, so this branch is reached only without
    // preferences.
    if (prefsShuffleMode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      prefsShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return prefsShuffleMode;
  }

  private void setPlaylistShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // Switching to SHUFFLE reshuffles the activity's list each time, even when it was already
    // shuffled.
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    // the service may hold its own playlist instance
    Playlist servicePlaylist;
    // The service list is handled separately because it may be a different Playlist object from
    // this screen's.
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service list is shuffled only when hasSameOrder reports that its order differs from
      // the activity list's, or when there is no activity list.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
      {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    // store preferred default shuffle mode that will be included
    // with new and expanded playlists on subsequent runs
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Stored so new, loaded and expanded playlists start with this mode.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  private void showToast(String message)
  {
    // reuse a single toast so repeated messages replace each other
    if (message != null && message.length() > 0)
    {
      // The toast is created once and then only has its text replaced.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause is shown only while the service is playing this screen's list; otherwise play is
    // shown. Exactly one of the two buttons is visible whenever both exist.
    boolean isServicePlaying = playing &&
                               isServiceOnCurrentPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (isServicePlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (isServicePlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private void setTrackTitle(String title)
  {
    // The text is recorded before the view lookup, so it is saved and compared even when the view
    // is missing.
    this.statusText = title;
    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setText(title);
    }
  }

  private void setTotalTimeText(String label)
  {
    // update total time view
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setText(label);
    }
  }

  private void setCurrentTimeText(String label)
  {
    // update current time view
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setText(label);
    }
  }

  private void startTimeBlinking()
  {
    // The blinker's timing comes from Blinker; this only starts it.
    if (timeBlinker != null)
      timeBlinker.start();
  }

  private void stopTimeBlinking()
  {
    // Stopping also needs the time view, so it can be left visible rather than hidden mid-blink.
    if (timeBlinker != null && currentTimeView != null)
    {
      // stop blinking and leave the current time visible
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each run flips the current-time label between visible and invisible and then flips the flag
   * for the next run.
   */
  private Blinker timeBlinker = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (timeBlinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  /**
   * Moves the seek bar and the time label to the service position. After the first post from
   * refreshPlayerUi it reposts itself every 1000 ms while the service plays, and stops once
   * playback pauses or stops.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          // A position of -1 is shown as 0:00.
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
          }
          else
          {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          // keep updating while playing
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };


  /**
   * Handles binding to AudioService. Once the binder is unwrapped, the player bar is redrawn, the
   * two playlists are reconciled and any requested autoplay starts.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder is expected to be a ServiceBinder whose serviceRef.get() returns the service.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;

      refreshPlayerUi();

      // A service paused on this list makes the time label blink.
      if (audioService != null && isServiceOnCurrentPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        startTimeBlinking();
      }

      // sync the activity playlist with the service playlist
      if (playlist != null && audioService != null)
      {
        // A service holding a non-empty list is only adopted when that list is this screen's; a
        // service holding another non-empty list keeps it.
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null && currentPlaylist.size() != 0)
        {
          // When both describe the same list, the activity and the adapter switch to the service's
          // own object, so the current index and order are shared afterwards.
          if (playlist.isSameAs(currentPlaylist))
          {
            playlist = currentPlaylist;
            audioService.playerType = 0;
            audioService.setActive(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(currentPlaylist);
          }
        }
        else
        {
          // A service with no playlist, or an empty one, receives this screen's list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setActive(false);
        }

        // An autoplay row requested earlier runs now that the service exists; it takes precedence
        // over autoPlayOnLoad and clears both.
        if (autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnLoad = false;
        }
        else if (autoPlayOnLoad)
        {
          // autoPlayOnLoad starts from the first row.
          playTrackAt(0);
          autoPlayOnLoad = false;
        }
      }

      // The indicators are refreshed from stored preferences even when there is no playlist.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag changes; audioService keeps pointing at the old instance until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder service)
    {
      // Unwraps the cache service through the same ServiceBinder pattern as the audio service.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      // The cache service is pointed at its shared record file and then preloads this screen's own
      // record file.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Audio68780_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheServiceBound = false;
      // The controller reference is dropped along with the binding.
      playlistSync = null;
    }
  };

  /**
   * Builds the text shared for a track as the listening_to string around a label. The label is the
   * title with any of artist, album and year in parentheses, then the address for remote items, or
   * just the address when there is no title.
   */
  private String buildTrackLabel(AudioItem item)
  {
    // "title (artist, album, year)" followed by the uri for remote items
    String label = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Example: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; with only
        // album "B" it gives "Song (B)"; with only the year it gives "Song (1999)".
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          // The artist comes first and the album and year follow it, each after a comma.
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            // Reached when there is neither an artist nor an album, so the year stands alone in
            // the parentheses.
            if (hasYear)
              details = details + year;
          }
          else
          {
            // Reached with an album but no artist, so the album comes first.
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        // Remote items get a space and their address appended; inside this branch the title is
        // never empty.
        label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else if (item.uri != null && item.uri.length() > 0)
      {
        label = item.uri;
      }
    }
    // Even an empty label is wrapped in the listening_to string.
    return getString(R.string.listening_to, label);
  }

  /**
   * Asks SetRingtoneService to make a track the ringtone, notification sound or alarm sound. It
   * needs mounted external storage, a valid row, a non-live item, and telephony when the ringtone
   * type is requested; otherwise it shows a toast explaining which condition failed.
   */
  private void setRingtoneFromItem(int position, int type)
  {
    String externalStorageState = Environment.getExternalStorageState();
    // Anything other than MEDIA_MOUNTED, including read-only storage, is refused.
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
    {
      if (playlist != null)
      {
        // An invalid position gives a null item and the could-not-get-item toast.
        AudioItem audioItem = playlist.isValidIndex(position) ?
                              playlist.getItem(position) : null;
        if (audioItem != null)
        {
          // Live streams have no file that could serve as a sound.
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                           getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
          }
          else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
          {
            // The service receives the item, the playlist folder and the RingtoneManager type; its
            // outcome comes back as a broadcast to SetRingtoneReceiver.
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
            setIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setIntent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setIntent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage,
                               getSetTypeLabel(type)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, which devices
   * without a phone radio report, counts as no telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Maps a RingtoneManager type to the name used in error toasts; the callers here pass only the
   * three supported types.
   */
  private String getSetTypeLabel(int type)
  {
    int resourceId;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        // Any other type is a programming error and throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  /**
   * Second step of the set-sound chain. It records the request, asks for WRITE_EXTERNAL_STORAGE if
   * needed, and performs the set at once when the permission is already granted.
   */
  private void checkStoragePermissionThenSet(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // When the permission is missing, the request code doubles as the permission request code, so
    // onRequestPermissionsResult can tell which sound was asked for.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED)
    {
      boolean showMessage = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // After an earlier denial, a confirmation explains the request before the system dialog
      // appears.
      if (showMessage)
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    switch (which)
                    {
                      case DialogInterface.BUTTON_POSITIVE:
                        // The pending code, not the parameter, is used here; both are equal unless
                        // another request has replaced it while the dialog was open.
                        ActivityCompat.requestPermissions(
                                Audio68780.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;
                      default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                });
      }
      else
      {
        // With no explanation needed, the system permission dialog is shown directly.
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestCode);
      }
    }
    else
    {
      // Already granted: the set happens now and the pending values are cleared right after.
      switch (requestCode)
      {
        case REQCODE_SET_RINGTONE:
        {
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case REQCODE_SET_NOTIFICATION_SOUND:
        {
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case REQCODE_SET_ALARM_SOUND:
        {
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
          break;
      }
      // Cleared here because no permission result will arrive for this path.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Shows an OK/Cancel confirmation whose two buttons share one listener; a back press or outside
   * tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String message,
                         DialogInterface.OnClickListener listener,
                         DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * Finishes a storage permission request by performing the set for pendingTrackIndex when the
   * first result is a grant; other request codes go to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults)
  {
    switch (requestCode) {
      case REQCODE_SET_RINGTONE:
      {
        // An empty grantResults array, which occurs when the request is interrupted, is treated as
        // a denial.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingTrackIndex,
                              RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQCODE_SET_NOTIFICATION_SOUND:
      {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingTrackIndex,
                              RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQCODE_SET_ALARM_SOUND:
      {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingTrackIndex,
                              RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        break;
      }
    }

    // The pending values are cleared after every result, granted or not, and for every request
    // code.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Writes the current playlist to its JSON file through the manager. The manager's static slot is
   * primed first and the SAVE intent carries only the file name.
   */
  private void savePlaylist()
  {
    // save the playlist to a file
    Intent intent = new Intent("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68780.PlaylistManager.action.SAVE",
            null, this, Audio68780_PlaylistManager.class);
    // The same file name that loadPlaylist reads.
    intent.putExtra("com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.FILENAME",
                    "Audio68780_playlist.json");

    // prime the playlist manager with the playlist to be saved
    Audio68780_PlaylistManager.setPlaylist(playlist);

    // The request is started asynchronously, so the list may change again before the manager
    // writes it.
    startService(intent);
  }

  /**
   * Supplies the layout whose ids, such as the recycler, the controls stub and the ad container,
   * the rest of the class looks up.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Analytics names this screen by its toolbar title.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio68780_activity_title);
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Bundle keys for the track-info dialog; only onSaveInstanceState and onCreate use them, so
   * renaming one on only one side loses that value on recreation.
   */
  private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String TRACK_ITEM_INFO = "GettingTrackInfo";

  private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
  private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATUS_TEXT = "StatusText";
  /**
   * The key texts differ from the constant names; only the constants are used in code, so the
   * texts matter only for keeping save and restore consistent.
   */
  private static final String REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
  private static final String REFRESH_NEEDED = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * Content and visibility of the track-info dialog, kept in fields so onPrepareDialog can refill
   * the dialog after recreation or a later showDialog.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;

  /**
   * Set while the activity is being retained across a configuration change and cleared in onPause.
   */
  private boolean retainingInstance;

  /**
   * Ids for dialogs managed through showDialog, onCreateDialog and onPrepareDialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_BACKGROUND_WORK = 3;
  /**
   * The inflated content of the track-info dialog; onPrepareDialog and onSaveInstanceState read
   * its views.
   */
  private View trackInfoView;
  /**
   * The item whose info is being fetched; non-null while a lookup is pending, and saved so a
   * recreated activity can continue it.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata lookup, cancelled when the progress dialog is cancelled or the activity
   * is destroyed.
   */
  TrackLoadTask trackInfoTask;
  /**
   * Written from the lookup error callback and read when the progress dialog is prepared, which is
   * why it is volatile.
   */
  volatile String lastFailedStreamUri;

  /**
   * False for a null uri and for the stream whose last lookup failed, so that stream is shown
   * without asking it again; for example, after a failure for uri X, X returns false and any other
   * uri returns true.
   */
  private boolean hasNewStreamUri(String uri)
  {
    return uri != null && !uri.equals(lastFailedStreamUri);
  }

  /**
   * Called with a lookup result, possibly off the main thread. It clears the pending lookup at
   * once and then, on the main thread, fills the dialog fields, closes the progress dialog and
   * opens the track-info dialog.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    // Clearing these before posting means a cancel arriving in between finds no task to cancel.
    trackInfoTask = null;
    trackInfoItem = null;

    // update UI to caller's results
    if (mainHandler != null)
    {
      // Dialog and field updates are posted to the main thread because the callback may run
      // elsewhere.
      mainHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // dismiss getTrackInfo dialog
          removeDialog(DIALOG_BACKGROUND_WORK);

          // Empty or missing metadata shows only the item title and hides the status section.
          if (metadata != null && metadata != TrackMetadata.empty())
          {
            String lineSeparator = System.getProperty("line.separator");

            // Example: title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
            String trackTitle = item.title;
            if (metadata.getSongTitle().length() > 0)
            {
              trackTitle += lineSeparator;
              trackTitle += lineSeparator;
              trackTitle += metadata.getSongTitle();
            }
            trackInfoTitle = trackTitle;

            // A non-zero streamStatus is shown as online, and zero as offline.
            int id = metadata.streamStatus != 0 ?
                     R.string.metadata_status_online :
                     R.string.metadata_status_offline;
            String status = getString(id);
            status += lineSeparator;
            status += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
            status += lineSeparator;
            status += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            status += lineSeparator;
            status += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            status += lineSeparator;
            status += getString(R.string.metadata_bitrate, metadata.bitrate);

            trackInfoShoutcast = status;
          }
          else
          {
            // Without metadata the status text is blank, which hides that section in
            // onPrepareDialog.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // This path always clears artist, album and year, so those sections stay hidden for
          // results shown through this method.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          // showingTrackInfo must be true before showDialog, because onPrepareDialog fills the
          // views only when it is set.
          showDialog(DIALOG_TRACK_INFO);

          hasNewStreamUri(item.uri);
        }
      });
    }
  }

  /**
   * Creates the managed dialogs. The platform keeps each one until removeDialog, so later
   * showDialog calls reuse it and only onPrepareDialog runs again.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result;

    switch (id)
    {
      // OK and cancel both clear showingTrackInfo, so a recreation after dismissal does not reopen
      // the dialog.
      case DIALOG_TRACK_INFO:
        // The view is kept in a field for onPrepareDialog and for saving the scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        result = new android.support.v7.app.AlertDialog.Builder(this)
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
                })
                .create();
        break;
      // An indeterminate progress dialog; onPrepareDialog starts the actual lookup.
      case DIALOG_BACKGROUND_WORK:
        ProgressDialog activeProgressDialog = new ProgressDialog(this);
        activeProgressDialog.setMessage(getString(R.string.getting_track_info));
        activeProgressDialog.setIndeterminate(true);
        activeProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancel the task
            if (trackInfoTask != null)
            {
              // Cancelling stops the lookup, forgets the item and removes the dialog, so the next
              // request creates a fresh one.
              trackInfoTask.cancel(true);
              trackInfoTask = null;

              trackInfoItem = null;

              removeDialog(DIALOG_BACKGROUND_WORK);
            }
          }
        });
        result = activeProgressDialog;
        break;
      default:
        result = super.onCreateDialog(id);
    }
    return result;
  }

  /**
   * Runs on every showDialog. For the track-info dialog it fills each section, hiding any whose
   * text is empty; for the progress dialog it starts the lookup that matches the item's kind.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Views are filled only while showingTrackInfo is set; otherwise the dialog keeps its
      // previous contents.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleLabel = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleLabel != null) {
          // An empty or missing title shows the track_has_no_title text.
          String trackInfo = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                             trackInfoTitle : getString(R.string.track_has_no_title);
          titleLabel.setText(trackInfo);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistStatus = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // The artist, album, year, status and description sections follow one pattern: heading,
        // divider line and text are shown together when the text is non-empty and hidden together
        // otherwise.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistStatus != null) {
            artistStatus.setText(trackInfoArtist);
            artistStatus.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistStatus != null) {
            artistStatus.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumStatus = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumStatus != null) {
            albumStatus.setText(trackInfoAlbum);
            albumStatus.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumStatus != null) {
            albumStatus.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearStatus = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearStatus != null) {
            yearStatus.setText(trackInfoYear);
            yearStatus.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearStatus != null) {
            yearStatus.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastStatus = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastStatus != null) {
            shoutcastStatus.setText(trackInfoShoutcast);
            shoutcastStatus.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastStatus != null) {
            shoutcastStatus.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionNotes = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null &&
            trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading
                    .setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionNotes != null) {
            descriptionNotes.setText(trackInfoDescription);
            descriptionNotes
                    .setVisibility(View.VISIBLE);

            // restore the scroll position once laid out
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            // The scroll is posted so it runs after the description text has been laid out and the
            // content can be scrolled.
            if (scrollView != null)
            {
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
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionNotes != null) {
            descriptionNotes
                    .setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_BACKGROUND_WORK) {
      // The item is read once into a final local so the callbacks below refer to it even after the
      // field is cleared.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        // Live streams get a ShoutcastMetadataTask lookup unless the same uri failed last time, in
        // which case the dialog shows without metadata.
        if (item.type.isLiveStream()) {
          // The field is set again so it stays saved across recreation while the lookup runs.
          if (hasNewStreamUri(item.uri)) {
            trackInfoItem = item;

            // query the stream's shoutcast metadata
            ShoutcastMetadataTask.DownloadCallback callback = new ShoutcastMetadataTask.DownloadCallback() {
              @Override
              public void onDownloaded(TrackMetadata metadata) {
                showTrackInfo(item, metadata);
              }

              @Override
              public void onError(String message, int code) {
                // A stream whose lookup failed is not asked again.
                lastFailedStreamUri = item.uri;
                showTrackInfo(item, TrackMetadata.empty());
              }
            };

            // The task is stored before execute so a cancel can reach it at once.
            ShoutcastMetadataTask streamStatusTask = new ShoutcastMetadataTask(callback);
            trackInfoTask = streamStatusTask;
            streamStatusTask.execute(item.uri);
            return;
          }
          // The stream that failed last time is shown without metadata and without a new request.
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }

        // Files and assets are read by a metadata task that reports through
        // Audio68780_TrackInfoCallback instead of showTrackInfo.
        trackInfoItem = item;

        TrackInfoListener callback = new Audio68780_TrackInfoCallback(this, item);

        // Assets are opened through the AssetManager; other items go to FileMetadataTask with
        // their uri.
        if (item.isAsset()) {
          AssetMetadataTask fileMetadataTask = new AssetMetadataTask(callback);
          trackInfoTask = fileMetadataTask;
          try {
            String uri = item.uri;
            String folder = playlist.folder;
            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
            // leaves "a.mp3".
            String sourcePath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            fileMetadataTask.execute(getAssets().openFd(sourcePath));
            return;
          }
          catch (IOException e)
          {
            // A failed asset open clears the pending lookup and shows only the fields known
            // without metadata.
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;

            // show the info that is known without metadata
            if (mainHandler != null)
            {
              // Posted so the dialog changes happen after the current onPrepareDialog call has
              // returned.
              mainHandler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  // dismiss getTrackInfo dialog
                  removeDialog(DIALOG_BACKGROUND_WORK);

                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";

                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;

                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
            return;
          }
        }

        // Items that are neither live streams nor assets are read from their uri by
        // FileMetadataTask.
        FileMetadataTask urlMetadataTask = new FileMetadataTask(callback);
        trackInfoTask = urlMetadataTask;
        urlMetadataTask.execute(item.uri);
        return;
      }
      // With no item to look up, the progress dialog is removed on the next main-thread turn
      // instead of from inside its own preparation.
      if (mainHandler != null) {
        mainHandler.post(new Runnable() {
          @Override
          public void run()
          {
            removeDialog(DIALOG_BACKGROUND_WORK);
          }
        });
      }
    }
  }
}
