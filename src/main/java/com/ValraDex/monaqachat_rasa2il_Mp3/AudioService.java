/*
 * Owns one MediaPlayer and walks the held Playlist with it. onStartCommand dispatches the
 * commands. play either resumes the loaded track, starts a new one through startTrack, or parks
 * the request until a playlist manager reports the wanted playlist through the static
 * onPlaylistLoaded. startTrack chooses the data source (an asset, a cached file or a web address)
 * and prepares it asynchronously. onPrepared starts playback, and onCompletion asks the playlist
 * for the next track. Every state change goes through setState, which broadcasts it, copies it
 * onto the playlist, drives the position ticker and refreshes the notification.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind it (action START), hand it
 * their playlist with setPlaylist, drive it with the PLAY / PAUSE / STOP / NEXT / PREVIOUS intents
 * and follow it through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ValraDex.monaqachat_rasa2il_Mp3.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One id serves both the foreground notification and the plain one, so each update replaces
     * the last.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MS = 1000;

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** 0 for the audio screens, 2 for the podcast screens; sent back with every state change. */
    public int playerType;
    /** Index in the playlist of the track loaded last, -1 before any. */
    public int currentTrackIndex = -1;

    /**
     * The static callbacks from worker threads post here, so they touch the fields on the main
     * thread, as the ticker does.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only while the loaded track plays from a web address. A cached file, an asset or
     * another local uri sets it false.
     */
    private boolean remoteSource;
    /**
     * Milliseconds, applied in onPrepared when above 0. seekTo updates it while the track is still
     * preparing.
     */
    private int seekOnPrepared;
    /** Keeps the service in the foreground while it plays. */
    private boolean active;
    /** A PLAY for a playlist the service does not hold yet, kept until its manager loads it. */
    private Intent pendingPlay;

    /**
     * Reposts itself every second while the state is Playing. setState removes it before
     * rescheduling, so at most one tick is pending.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /** Called by a playlist manager (worker thread) once it has loaded a playlist file. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once, so the same service is both checked and posted to. playPending
        // then runs on the main thread.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager (worker thread) with the playlist it has just expanded again. A
     * play request waiting for that playlist is dropped: its track index points into the old list.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.pendingPlay != null
                            && expanded.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
                        service.pendingPlay = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that the static callbacks from worker threads can reach this service; the
        // field is volatile so they see the write.
        instance = this;
        // Notification channels exist only from API 26. On older versions the compat builder
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY means the system does
        // not restart the service after killing it.
        final String action = (intent == null) ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The playlist decides whether a next track exists. When moveToNext returns false,
            // nothing changes.
            if (playlist != null && playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Also drops error broadcasts and playlist callbacks still queued on the handler.
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY plays TRACK_INDEX (default: the playlist's current track) from SEEK_TO ms. The track the
     * service is paused on resumes instead of starting over. A PLAYLIST_ID other than the held
     * playlist's waits for that playlist: PLAYLIST_LOAD_INTENT asks its manager to load it.
     */
    private void play(Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: while holding playlist "a", a PLAY for "b" is parked in pendingPlay and b's
        // load intent is sent. When b's manager calls onPlaylistLoaded(b), playPending installs b
        // and replays this same intent, which now passes this check. A newer PLAY replaces the
        // parked one, and a cancelled load intent drops it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            final PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                }
            }
            return;
        }
        // With no PLAYLIST_ID and no playlist held, there is nothing to play.
        if (playlist == null) {
            return;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // -1 means no seek was asked for. startTrack receives it clamped to 0.
        final int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Same index and same item means the loaded track, so it seeks and resumes instead of
        // restarting. The item check catches a playlist that was re-expanded with a different
        // track at that index.
        if (player != null && index == currentTrackIndex && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            // A Playing track only seeks. A Preparing one stores the seek for onPrepared.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index, Math.max(seekTo, 0));
    }

    private void playPending(Playlist loaded) {
        // The parked request is cleared before play runs it. play then finds the ids equal, so it
        // cannot park the request again.
        if (pendingPlay != null && loaded.id != null && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            final Intent intent = pendingPlay;
            pendingPlay = null;
            setPlaylist(loaded);
            play(intent);
        }
    }

    private void startTrack(int index, int seekTo) {
        // The old player is released first, which stops its callbacks and the ticker that reads
        // it.
        releasePlayer();
        final AudioItem item = playlist.getItem(index);
        // When the playlist gives no item for index, playback ends as Stopped and the indexes are
        // left as they were.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        // Track fields are set before the broadcasts, so receivers calling getCurrentItem or
        // getNowPlayingText already see the new track.
        currentItem = item;
        nowPlayingText = (item.title != null) ? item.title : "";
        seekOnPrepared = seekTo;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder: folder "f" and uri "a.mp3" open
                // "f/a.mp3". The descriptor may be closed once setDataSource returns.
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                remoteSource = false;
            } else {
                // A track downloaded into the screens' shared cache plays from its file.
                final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                final String cachedPath = (cache != null && cache.isCached(item.uri)) ? cache.getPath(item.uri) : "";
                // A kept record whose file is gone from disk falls back to the uri, so a deleted
                // download is streamed again.
                final boolean cached = cachedPath.length() > 0 && new java.io.File(cachedPath).isFile();
                player.setDataSource(cached ? cachedPath : item.uri);
                remoteSource = !cached && AudioItem.isWebAddress(item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: PLAY with SEEK_TO 90000 arrives here with seekOnPrepared at 90000 and starts 90
        // s in. A seekTo during preparation replaces that value.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The track played to its end: the playlist's repeat and shuffle modes give the next one. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist gives no next track, stop ends playback and asks the service to stop
        // itself.
        if (playlist != null && playlist.moveToNext(Playlist.TrackAdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to the next track.
        return true;
    }

    private void fail() {
        // Stopped goes first, and the error is posted after what the screens do on Stopped (the
        // cache's STOPPED status included), so that nothing hides the error message.
        stop();
        final Intent error = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_playback_error, nowPlayingText));
        handler.post(new Runnable() {
            @Override
            public void run() {
                broadcast(error);
            }
        });
    }

    private void pause() {
        // Only a Playing track pauses, and a pause while Preparing is ignored. The position is
        // sent once, because the ticker stops with the state change.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        // stopSelf ends the service only when no screen is bound. currentItem is kept, so
        // getCurrentItem still returns the last track.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        // The ticker is removed first because it reads player, which is about to become null.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        // currentItem is null in this broadcast until a track has been loaded.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionTicker, POSITION_INTERVAL_MS);
        }
        updateNotification();
    }

    /**
     * While a track is loaded a notification shows it and opens the playlist's screen (extra
     * fromNotification); an active service keeps it in the foreground while playing.
     */
    private void updateNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // Tapping the notification opens the playlist's ownerClass screen, or the app's launch
        // screen when there is none.
        final Intent open = (playlist != null && playlist.ownerClass != null)
                ? new Intent().setClassName(this, playlist.ownerClass)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(state != PlaybackState.Paused);
        // Only Preparing and Playing hold the foreground, and only when the service is active. A
        // paused notification stays but can be swiped away, since it is not ongoing.
        if (active && state != PlaybackState.Paused) {
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private void broadcastPosition(int position) {
        // The uri lets a receiver match a position to the track it belongs to.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position)
                .putExtra(EXTRA_FILE, (currentItem != null) ? currentItem.uri : null));
    }

    private void broadcast(Intent intent) {
        // Local broadcasts match filters by category, so every receiver's filter must include
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The player is untouched, so a loaded track keeps playing. currentTrackIndex refers to
        // the previous list until the next startTrack.
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the current state at once.
            playlist.state = state;
        }
    }

    /** Whether the service keeps itself in the foreground while playing (the podcast screens ask it to). */
    public void setActive(boolean active) {
        // Takes effect at the next state change, when updateNotification runs.
        this.active = active;
    }

    /**
     * The action getters let screens build intents for onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The player holds a prepared track (playing or paused): position and duration are known. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** A track is being prepared, played or paused. */
    public boolean isTrackLoaded() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** The loaded track comes from the web. */
    public boolean isStreaming() {
        return isTrackLoaded() && remoteSource;
    }

    /** The loaded track comes from the device (an asset or a file). */
    public boolean isPlayingLocalFile() {
        return isTrackLoaded() && !remoteSource;
    }

    /** The track loaded last; before any, the "no item" value (callers read its uri at once). */
    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Seeks the prepared track, or the one being prepared once it is ready. */
    public void seekTo(int millis) {
        // While Stopped, a seek is dropped. While Paused, it moves the position and is broadcast
        // at once.
        if (isPrepared()) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else if (state == PlaybackState.Preparing) {
            seekOnPrepared = millis;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
