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
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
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

/** The audio screens Audio68780 and Audio68781, opened from the home screen and used as a user uses them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio68780And68781Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio68780", 1, "Song"}, {"Audio68781", 2, "Clip"}});
    }

    private static final String P = "com.ValraDex.monaqachat_rasa2il_Mp3.";
    private final String name;
    private final int homeRow;
    /** The screen's tracks are "<word> one", "<word> two", described as "The first short <word>". */
    private final String word;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    private ServiceController<AudioService> player;
    private ActivityController<? extends Activity> screen;
    private Activity a;
    private HttpServer server;

    public Audio68780And68781Test(String name, int homeRow, String word) {
        this.name = name;
        this.homeRow = homeRow;
        this.word = word;
    }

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

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private DataSource asset(int track) throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd(name + "/track" + track + ".wav");
        fd.close();
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    /** Opens the screen as the home screen does: a tap on its row. */
    private void open(Bundle extras) {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, homeRow, homeRow);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(P + name, intent.getComponent().getClassName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        try {
            screen = Robolectric.buildActivity(Class.forName(P + name).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle();
        a = screen.get();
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

    /** Waits for a background look-up to hand its result to the main thread: the info dialog. */
    private Dialog waitForInfo() throws InterruptedException {
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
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

    /** A playlist of the screen (same key) that the service already holds: a radio and a song on the web. */
    private void serviceHolds(String radio) {
        String key = name + "/playlist_488799_409637_" + name.substring(5);
        player.get().setPlaylist(new Playlist.PlaylistBuilder(key, name).addTracks(new String[] {radio, radio + "song.mp3"},
                new String[] {"Radio", "Song"}, new String[] {"A live radio", "A song on the web"},
                new String[] {"live_stream", "audio"}).build());
    }

    /** A stream server on 127.0.0.1 whose status page 7.html answers with that page; counts its asks. */
    private String serve(int status, String page, int[] asked) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean statusPage = exchange.getRequestURI().getPath().equals("/7.html");
            asked[0] += statusPage ? 1 : 0;
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(statusPage ? status : 404, body.length);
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
        assertEquals(word + " one", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("The second short " + word.toLowerCase(), ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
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
        assertEquals(word + " two", text(R.id.track_title));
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
    public void autoPlayTrackAndTheTransportButtonsSteerPlayback() {
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 0);
        open(extras);
        assertEquals(word + " one", text(R.id.track_title));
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
        assertEquals(word + " two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(word + " one", text(R.id.track_title));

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
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertEquals(inactive, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());

        // Kept for the next visit.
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
        assertEquals("Listening to " + word + " two", sent.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        idle();
        menu(R.id.share);
        assertEquals("Listening to " + word + " one", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsThenCopiesTheTrackAndMakesItTheDefault() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(null);

        contextMenu(1, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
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
        try (InputStream track = app.getAssets().open(name + "/track2.wav"); InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            assertTrue(Arrays.equals(readAll(track), readAll(copy)));
        }

        // Notification and alarm sounds, with the permissions held, are set at once.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(3, answers.size());
        assertEquals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString(),
                answers.get(2).getStringExtra(P + "SetRingtoneService.RINGTONE_URI"));
    }

    @Test
    public void setAsSoundIsRefusedWithoutStorageOrForALiveStream() throws Exception {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open(null);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, "alarm sound"), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.pause().stop().destroy();
        serviceHolds("http://127.0.0.1:9/");
        open(null);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, "notification sound"), ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Reader");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Short Tracks");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(null);
        contextMenu(0, R.string.audio_context_menu_track_info);

        Dialog info = waitForInfo();
        ProgressDialog busy = (ProgressDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals(app.getString(R.string.getting_track_info), shadowOf(busy).getMessage().toString());
        assertEquals(word + " one", text(info, R.id.title_text));
        assertEquals("The Reader", text(info, R.id.artist_text));
        assertEquals("Short Tracks", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("The first short " + word.toLowerCase(), text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusFromItsServer() throws Exception {
        serviceHolds(serve(200, "<html><body>12,1,30,100,9,128,Morning Show</body></html>", new int[1]));
        open(null);
        contextMenu(0, R.string.audio_context_menu_track_info);

        Dialog info = waitForInfo();
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Morning Show", text(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + nl + app.getString(R.string.metadata_current_listeners, 12, 9) + nl
                + app.getString(R.string.metadata_peak_listeners, 30) + nl + app.getString(R.string.metadata_max_listeners, 100) + nl
                + app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertEquals("A live radio", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStreamLookUpShowsTheItemAlone() throws Exception {
        int[] asked = {0};
        serviceHolds(serve(200, "<html><body>Not a stream</body></html>", asked));
        open(null);
        for (int i = 0; i < 2; i++) {
            contextMenu(0, R.string.audio_context_menu_track_info);
            Dialog info = waitForInfo();
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            ((android.support.v7.app.AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A device prepares a managed dialog at each show, Robolectric only when it makes it.
            a.removeDialog(2);
        }
        // Audio68781 remembers a server that gives no status and does not ask it again; Audio68780 asks each time.
        assertEquals(name.equals("Audio68781") ? 1 : 2, asked[0]);
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileOnTheWeb() throws Exception {
        String web = serve(404, "", new int[1]);
        serviceHolds(web);
        ShadowMediaMetadataRetriever.addMetadata(web + "song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Singer");
        open(null);
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = waitForInfo();
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Web Singer", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A song on the web", text(info, R.id.description_text));
    }

    @Test
    public void refreshIsOfferedOnlyForAnExpandablePlaylist() {
        open(null);
        // The screen's tracks are assets: nothing to expand, so no refresh action.
        assertNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertFalse(Playlist.isExpandable(a, a.getResources().getIdentifier(name + "_track_types", "array", a.getPackageName()),
                a.getResources().getIdentifier(name + "_track_files", "array", a.getPackageName())));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        open(null);
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        assertEquals(app.getString(homeRow == 1 ? R.string.Audio68780_activity_title : R.string.Audio68781_activity_title),
                toolbar.getTitle().toString());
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
