/*
 * Drives AudioService as a screen would: the test binds it, sends it start-command intents and
 * records every local broadcast it sends, then checks the playback state, the track index and the
 * broadcast extras. setUp registers three bundled assets with ShadowMediaPlayer, each with its own
 * duration, so getDuration shows which asset the service opened. It also registers the broadcast
 * receiver before the service is created. Each send runs onStartCommand and then idles the main
 * looper, so posted callbacks and broadcasts have landed before any assertion. A test must set the
 * playlist before sending PLAY. finishTrack advances the shadow clock past the current track's end
 * so that completion handling runs.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the screens drive it: bound, sent its intents, followed by its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by every action, extra and broadcast name the service uses; for example,
     * "audio.action.PLAY" is appended to it to form the full action.
     */
    private static final String P = "com.ValraDex.monaqachat_rasa2il_Mp3.";
    /**
     * Asset names under Audio68780; the index i gives each a registered duration of 3000 + i*1000
     * ms, so track1.wav is 3000, track2.wav is 4000 and track3.wav is 5000.
     */
    private static final String[] ASSETS = {"track1.wav", "track2.wav", "track3.wav"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order. Only a test that clears it resets it, and last
     * and states both read from it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // An asset reaches MediaPlayer as (apk descriptor, offset, length): it is told apart by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        for (int i = 0; i < ASSETS.length; i++) {
            AssetFileDescriptor fd = app.getAssets().openFd("Audio68780/" + ASSETS[i]);
            // The key must be the same data source MediaPlayer later receives; with the transform
            // above it reduces to the asset's offset. The MediaInfo gives the duration and a
            // preparation delay of 0, so preparing completes on the next idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(3000 + i * 1000, 0));
            // Only the offset was needed for the key, so the descriptor is closed right after
            // registering.
            fd.close();
        }
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // Listing the default category keeps broadcasts that carry it from failing the filter's
        // category check.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs only onCreate; the binding below supplies the service instance the tests
        // call directly.
        controller = Robolectric.buildService(AudioService.class).create();
        // onBind returns a ServiceBinder whose serviceRef yields the running instance; this is the
        // same object that start commands sent through the controller reach.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform so it does not affect later tests.
        DataSource.reset();
    }

    private static Playlist playlist(String... files) {
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            types[i] = files[i].contains("/") ? "audio" : "asset";
        }
        return new Playlist.PlaylistBuilder("Audio68780/playlist_test", "Test").addTracks(files, files, files, types).build();
    }

    /**
     * A negative trackIndex sends a bare action (PAUSE, STOP, NEXT, PREVIOUS); otherwise the track
     * index goes with player type 2.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Runs what the command posted to the main looper, including preparation and the resulting
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches from the newest broadcast backwards and returns null when the action never arrived.
     */
    private Intent last(String broadcast) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "broadcast." + broadcast)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Lists the STATE extra of each STATE_CHANGED broadcast in order; among the five actions
     * listened for, only that one ends in "STATE_CHANGED".
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent b : broadcasts) {
            if (b.getAction().endsWith("STATE_CHANGED")) {
                states.add(b.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // Idles for the remaining time plus 1 ms so the completion fires; for example, track3 at
        // position 0 idles 5001 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() - service.getPosition() + 1));
    }

    @Test
    public void playsTheRequestedAssetOfThePlaylist() {
        Playlist playlist = playlist(ASSETS);
        // The owner class becomes the component of the notification's content intent, which is
        // checked below.
        playlist.ownerClass = P + "Audio68780";
        service.setPlaylist(playlist);
        service.setActive(true);
        send("PLAY", 1);

        // A fresh PLAY must report exactly two states: preparing first, then playing.
        assertEquals("[Preparing, Playing]", states().toString());
        Intent state = last("STATE_CHANGED");
        assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals("track2.wav", ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("track2.wav", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // The second asset's registered duration: its own file was handed to MediaPlayer.
        assertEquals(4000, service.getDuration());
        assertTrue(service.isPlaying() && service.isPlayingLocalFile());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().state);
        // Its notification keeps it in the foreground and opens the playlist's screen.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Audio68780", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesSeeksAndStops() {
        service.setPlaylist(playlist(ASSETS));
        send("PLAY", 0);
        // Lets playback advance 1000 ms so the pause position is not simply zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        // Pausing broadcasts the position it stopped at, and that value must equal getPosition.
        assertEquals(pausedAt, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        // PLAY for the track that is already loaded resumes it; it does not restart, so the
        // position is unchanged.
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(pausedAt, service.getPosition());
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());

        // A direct seekTo call, not an intent; the idle afterwards delivers its POSITION_CHANGED
        // broadcast.
        service.seekTo(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2500, service.getPosition());
        assertEquals(2500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals("track1.wav", last("POSITION_CHANGED").getStringExtra(P + "extra.FILE"));

        send("STOP", -1);
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void playStartsAtSeekTo() {
        service.setPlaylist(playlist(ASSETS));
        // This intent has no component and carries SEEK_TO 1200 ms for track index 2, whose
        // duration is 5000 ms.
        Intent play = new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.SEEK_TO", 1200);
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, service.getPosition());
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        service.setPlaylist(playlist(ASSETS));
        send("PLAY", 2);
        // With repeat off, NEXT on the last track leaves the index at 2 and playback keeps going.
        send("NEXT", -1);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());
        // PREVIOUS still works after stopping: from index 2 it moves to 1.
        send("PREVIOUS", -1);
        assertEquals(1, service.currentTrackIndex);
    }

    @Test
    public void repeatOneTrackReplaysItButNextMovesOn() {
        service.setPlaylist(playlist(ASSETS));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // Clearing here means any TRACK_CHANGED seen afterwards comes only from the automatic
        // replay.
        broadcasts.clear();
        finishTrack();
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(service.isPlaying());
        send("NEXT", -1);
        assertEquals(2, service.currentTrackIndex);
    }

    @Test
    public void repeatAllTracksWrapsAround() {
        service.setPlaylist(playlist(ASSETS));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        // Finishing index 2 wraps to 0 under ALL_TRACKS, and PREVIOUS from 0 wraps back to 2.
        finishTrack();
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        send("PREVIOUS", -1);
        assertEquals(2, service.currentTrackIndex);
    }

    @Test
    public void shuffleVisitsEveryTrackOnceThenStops() {
        Playlist playlist = playlist(ASSETS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(playlist);
        send("PLAY", 1);
        // Reshuffles after playback has started; the test then requires three distinct indexes
        // over the current track, one completion and one NEXT.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(service.currentTrackIndex);
        finishTrack();
        played.add(service.currentTrackIndex);
        send("NEXT", -1);
        played.add(service.currentTrackIndex);
        assertEquals(3, played.size());
        // Once every track has been played, finishing the last one in the shuffle stops playback.
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void aSourceThatFailsReportsAnErrorAndStops() {
        // The URL contains "/", so the playlist helper types it as "audio".
        String url = "http://127.0.0.1:9/missing.mp3";
        // ShadowMediaPlayer throws this IOException when the source is set, so no connection is
        // attempted.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("connection refused"));
        service.setPlaylist(playlist(url));
        send("PLAY", 0);
        assertEquals("Unable to play " + url, last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        // Load intent addressed to Audio68780_PlaylistManager, wrapped below in a PendingIntent
        // with request code 7.
        Intent load = new Intent(P + "Audio68780.PlaylistManager.action.LOAD")
                .setClassName(app, P + "Audio68780_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio68780/playlist_test")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        // No playlist was set, so the service starts the load intent instead of playing and keeps
        // its playlist null.
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertNull(service.getPlaylist());

        // Hands the loaded playlist to the service statically; the pending PLAY for index 1 then
        // proceeds, and because it plays an asset, isStreaming is false.
        AudioService.onPlaylistLoaded(playlist(ASSETS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        assertFalse(service.isStreaming());
    }
}
