package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen Audio68778, opened from the home screen and used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio68778Test {

    private static final String P = "com.ValraDex.monaqachat_rasa2il_Mp3.";
    private static final String KEY = "Audio68778/playlist_488799_409637_68778";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    private ServiceController<AudioService> player;
    private ActivityController<Audio68778> screen;
    private Audio68778 a;
    private HttpServer server;
    private int statusRequests;

    @Before
    public void setUp() throws Exception {
        // A phone: touched, so no row holds the focus (which would scroll the list to it).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The device's decoder: an asset reaches it as (apk, offset, length), told apart by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        for (int i = 1; i <= 2; i++) {
            ShadowMediaPlayer.addMediaInfo(asset(i), new ShadowMediaPlayer.MediaInfo(60000 * i, 0));
        }
        // The device's media types.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        // The playback service the screen binds to.
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent(P + "audio.action.START")));
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @After
    public void tearDown() {
        if (!a.isDestroyed()) {
            screen.pause().stop().destroy();
        }
        player.destroy();
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    private DataSource asset(int track) throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio68778/track" + track + ".wav")) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** Opens Audio68778 as the home screen does: a tap on its row. */
    private Audio68778 open(Bundle extras) {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (extras != null) {
            intent.putExtras(extras);
        }
        screen = Robolectric.buildActivity(Audio68778.class, intent).setup();
        idle();
        return a = screen.get();
    }

    /** Runs the main thread and hands the services the screen started what it sent them. */
    private void idle() {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
                if (sent.getComponent().getClassName().endsWith(".AudioService")) {
                    player.withIntent(sent).startCommand(0, 1);
                } else if (sent.getComponent().getClassName().endsWith(".SetRingtoneService")) {
                    Robolectric.buildIntentService(SetRingtoneService.class, sent).create().handleIntent();
                }
            }
        }
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for a background look-up to hand its result to the main thread. */
    private Dialog waitForDialog(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 500 && !(type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int position, int entry) {
        assertTrue(row(position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(app.getString(entry))) {
                items.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** A playlist of the screen (same key) that the service already holds, with items at the server. */
    private void serviceHolds(String[] files, String[] types) {
        player.get().setPlaylist(new Playlist.PlaylistBuilder(KEY, "Audio 68778").addTracks(files,
                new String[] {"Radio", "Song"}, new String[] {"A live radio", "A song on the web"}, types).build());
    }

    private String serve(int status, String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            boolean asked = exchange.getRequestURI().getPath().equals("/7.html");
            statusRequests += asked ? 1 : 0;
            exchange.sendResponseHeaders(asked ? status : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void playlistShowsItsTracksAndTheListPositionComesBack() {
        open(null);
        assertEquals("Track one", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("The second short track", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // The screen holds about one row: the user scrolls to the second, leaves and comes back.
        ((RecyclerView) a.findViewById(R.id.recycler)).scrollToPosition(1);
        idle();
        assertEquals(1, firstFullyShownRow());
        screen.pause().stop().destroy();
        open(null);
        assertEquals(1, firstFullyShownRow());
    }

    private int firstFullyShownRow() {
        return ((LinearLayoutManager) ((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Test
    public void aTappedRowPlaysWithItsTitleTimesAndSeekBar() {
        open(null);
        row(1).performClick();
        idle();
        assertEquals("Track two", text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals("2:00", text(R.id.time_total));
        idleFor(5000);
        assertEquals("0:05", text(R.id.time_current));

        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(120000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 95000, true);
        idle();
        assertEquals(95000, player.get().getPosition());
        assertEquals("1:35", text(R.id.time_current));
    }

    @Test
    public void aTrackThatFailsToPlayShowsItsErrorInTheTitle() throws Exception {
        ShadowMediaPlayer.addException(asset(1), new java.io.IOException("no decoder"));
        open(null);
        row(0).performClick();
        idle();
        assertTrue(player.get().isStopped());
        assertEquals("Unable to play Track one", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackAndTheTransportButtonsSteerPlayback() {
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 0);
        open(extras);
        assertEquals("Track one", text(R.id.track_title));
        assertTrue(player.get().isPlaying());

        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // Paused, the current time blinks.
        idleFor(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(player.get().isPlaying());
        click(R.id.next);
        assertEquals("Track two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track one", text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(player.get().isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatPersistSteerTheServiceAndShowTheirState() {
        open(null);
        ImageButton shuffle = (ImageButton) a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        int inactive = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();

        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        int active = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        assertTrue(active != inactive);

        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertEquals(inactive, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());

        // Kept for the next visit (and for every audio screen).
        screen.pause().stop().destroy();
        open(null);
        repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(active, ((PorterDuffColorFilter) repeat.getColorFilter()).getColor());
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheListeningToText() {
        open(null);
        contextMenu(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Track two", sent.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        idle();
        menu(R.id.share);
        assertEquals("Listening to Track one", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsThenCopiesTheTrackAndMakesItTheDefault() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(null);

        contextMenu(1, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The user allows it in the system screen and comes back; then storage is asked for.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        a.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        idle();

        assertEquals(P + "SetRingtoneService.RINGTONE_SET", answers.get(0).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(answers.get(0).getStringExtra(P + "SetRingtoneService.RINGTONE_URI"), ringtone.toString());
        try (InputStream track = app.getAssets().open("Audio68778/track2.wav"); InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            assertTrue(Arrays.equals(readAll(track), readAll(copy)));
        }
    }

    @Test
    public void setAsSoundIsRefusedWithoutStorageOrForALiveStreamAndAFailedCopyAnswersError() throws Exception {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open(null);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, "alarm sound"), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.pause().stop().destroy();
        String down = serve(200, "");
        server.stop(0);
        server = null;
        serviceHolds(new String[] {down, down + "song.mp3"}, new String[] {"live_stream", "audio"});
        open(null);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, "notification sound"), ShadowToast.getTextOfLatestToast());
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals(P + "SetRingtoneService.ERROR", answers.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_TITLE, "First");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Reader");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Short Tracks");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(null);
        contextMenu(0, R.string.audio_context_menu_track_info);

        Dialog info = waitForDialog(android.support.v7.app.AlertDialog.class);
        ProgressDialog busy = (ProgressDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals(app.getString(R.string.getting_track_info), shadowOf(busy).getMessage().toString());
        assertEquals("First", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Reader", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Short Tracks", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("The first short track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusFromItsServer() throws Exception {
        String radio = serve(200, "<html><body>12,1,30,100,9,128,Morning Show</body></html>");
        serviceHolds(new String[] {radio, radio + "song.mp3"}, new String[] {"live_stream", "audio"});
        open(null);
        contextMenu(0, R.string.audio_context_menu_track_info);

        Dialog info = waitForDialog(android.support.v7.app.AlertDialog.class);
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Morning Show", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(app.getString(R.string.metadata_status_online) + nl + app.getString(R.string.metadata_current_listeners, 12, 9) + nl
                + app.getString(R.string.metadata_peak_listeners, 30) + nl + app.getString(R.string.metadata_max_listeners, 100) + nl
                + app.getString(R.string.metadata_bitrate, 128), ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        assertEquals("A live radio", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aFailedStreamLookUpShowsTheItemAloneAndIsNotRepeated() throws Exception {
        String radio = serve(404, "Not here");
        serviceHolds(new String[] {radio, radio + "song.mp3"}, new String[] {"live_stream", "audio"});
        ShadowMediaMetadataRetriever.addMetadata(radio + "song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Singer");
        open(null);
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = waitForDialog(android.support.v7.app.AlertDialog.class);
        assertEquals("Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A live radio", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        info.dismiss();
        // Asked again, the screen shows the info without going back to the server.
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(waitForDialog(android.support.v7.app.AlertDialog.class).isShowing());
        assertEquals(1, statusRequests);

        // A song on the web: its tags, read from its address.
        screen.pause().stop().destroy();
        open(null);
        contextMenu(1, R.string.audio_context_menu_track_info);
        info = waitForDialog(android.support.v7.app.AlertDialog.class);
        assertEquals("Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Web Singer", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void refreshIsOfferedOnlyForAnExpandablePlaylist() {
        open(null);
        // Audio68778's tracks are assets: nothing to expand, so no refresh action.
        assertNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertFalse(Playlist.isExpandable(a, R.array.Audio68778_track_types, R.array.Audio68778_track_files));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        open(null);
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent up = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
