package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Podcast32441 and its episode screen, started as the home screen starts them, with their services running. */
@RunWith(RobolectricTestRunner.class)
public class Podcast32441Test {

    private static final String P = "com.ValraDex.monaqachat_rasa2il_Mp3.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<String> managerActions = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ActivityController<Podcast32441> list;
    private final CountDownLatch gate = new CountDownLatch(1); // holds back the second half of an enclosure
    private final byte[] enclosure = new byte[64 * 1024];
    private HttpServer server;
    private ShadowMediaPlayer player; // the player AudioService made last
    private int startId;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // a new process: nothing in memory from another test
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Podcast32441_cache.dat", null);
        Podcast32441_PlaylistManager.setCurrentPlaylist(null);
        bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) screen.close(); // their receivers go
        gate.countDown();
        if (server != null) server.stop(0);
        for (Service service : services.values()) service.onDestroy();
    }

    // the service the device runs for the app, and what binding it hands the screens
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        for (String action : actions)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, type),
                    new ComponentName(app, type), service.onBind(null));
    }

    // runs the main looper and hands every started service its intent, until the condition holds
    private void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                if (type == Podcast32441_PlaylistManager.class)
                    managerActions.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
                if (!services.containsKey(type))
                    services.put(type, Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get());
                services.get(type).onStartCommand(next, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    private Podcast32441 openList() throws Exception {
        Activity home = Robolectric.buildActivity(Activity000.class).setup().get();
        int row = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_screen_classes)).indexOf(P + "Podcast32441");
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, row, row);
        list = Robolectric.buildActivity(Podcast32441.class, shadowOf(home).getNextStartedActivity()).setup();
        screens.add(list);
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        await(() -> rows.getChildCount() == 2);
        return list.get();
    }

    // the actions the list screen asked of its playlist manager, once the manager has done them
    private List<String> managerActions() throws Exception {
        await(() -> !Podcast32441_PlaylistManager.isLoadingOrExpanding(app) && !Podcast32441_PlaylistManager.isSavingOrExpanding(app));
        return managerActions;
    }

    private static String rowTitle(Activity list, int row) {
        return ((TextView) ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private static MenuItem menuItem(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static TextView text(Activity screen, int id) {
        return (TextView) screen.findViewById(id);
    }

    // the row's context menu as the framework builds it on a long press, and the item with that title
    private MenuItem contextItem(View view, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) return menu.getItem(i);
        return null;
    }

    private View row(Activity list, int row) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row);
    }

    // a row tap: the list goes to the background while the episode screen shows
    private ActivityController<Podcast32441_Episode> openEpisode(int row) throws Exception {
        row(list.get(), row).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
        list.pause();
        ActivityController<Podcast32441_Episode> episode = Robolectric.buildActivity(Podcast32441_Episode.class, intent).setup();
        screens.add(episode);
        list.stop();
        await(() -> true);
        return episode;
    }

    // Back from the episode screen to the list
    private void back(ActivityController<Podcast32441_Episode> episode) throws Exception {
        episode.pause();
        list.restart().start().resume();
        episode.stop().destroy();
        screens.remove(episode);
        await(() -> true);
    }

    private AudioService audio() {
        return (AudioService) services.get(AudioService.class);
    }

    // a drag of the seek bar to the given fraction of its length, as the user's finger does it
    private static void drag(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle(); // the player seeks
    }

    /**
     * A feed on 127.0.0.1 whose two episodes are files there, as the list had it from an earlier
     * run: read from the web and saved by the playlist manager. Returns the episodes' addresses.
     */
    private String[] webFeed() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String item = "<item><title>%s</title><pubDate>Tue, 10 Jun 2025 04:00:00 GMT</pubDate><itunes:duration>1:00</itunes:duration><enclosure url=\"%s\" type=\"audio/mpeg\"/></item>";
        byte[] feed = ("<rss version=\"2.0\"><channel><title>Web</title>" + String.format(item, "Web one", base + "one.mp3")
                + String.format(item, "Web two", base + "two.mp3") + "</channel></rss>").getBytes("UTF-8");
        server.createContext("/", exchange -> {
            boolean isFeed = exchange.getRequestURI().getPath().endsWith(".xml");
            exchange.getResponseHeaders().set("Content-Type", isFeed ? "application/rss+xml" : "audio/mpeg");
            exchange.sendResponseHeaders(200, isFeed ? feed.length : enclosure.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (isFeed) {
                    out.write(feed);
                } else {
                    out.write(enclosure, 0, enclosure.length / 2);
                    out.flush();
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(enclosure, enclosure.length / 2, enclosure.length / 2);
                }
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Playlist saved = new Playlist.PlaylistBuilder("Podcast32441/podcast_playlist_488799_409637_32441", "Podcast 32441")
                .addTracks(new String[] {base + "feed.xml"}, new String[] {"Web"}, new String[] {""}, new String[] {"podcast"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Podcast32441_playlist.json");
        return new String[] {base + "one.mp3", base + "two.mp3"};
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class);
    }

    // Play on the episode screen in download mode: the episode comes into the cache, with progress on the screen, then plays
    private void downloadWithPlay(Podcast32441_Episode episode, String url) throws Exception {
        TextView status = text(episode, R.id.status_text);
        episode.findViewById(R.id.play).performClick();
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        await(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() * 2 == bar.getMax()); // the first half came
        assertTrue(status.getText().toString().startsWith("Downloading"));
        gate.countDown();
        await(() -> cache().hasCachedFile(url) && audio().isPlaying()); // then it plays from the cache
        assertEquals(DataSource.toDataSource(cache().getFilePath(url)), player.getDataSource());
        assertEquals("Playing", status.getText().toString());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(enclosure.length, new File(cache().getFilePath(url)).length());
    }

    // the preferences screen, opened from the screen's options menu, set to download first
    private void chooseDownloadMode(ActivityController<? extends Activity> screen) throws Exception {
        shadowOf(screen.get()).clickMenuItem(R.id.preferences);
        screen.pause();
        ActivityController<PodcastPreferences> preferences =
                Robolectric.buildActivity(PodcastPreferences.class, shadowOf(screen.get()).getNextStartedActivity()).setup();
        screen.stop();
        ((ListPreference) ((PreferenceFragmentCompat) preferences.get().getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
        preferences.pause();
        screen.restart().start().resume();
        preferences.stop().destroy();
        await(() -> true);
    }

    @Test
    public void episodeListComesFromTheFeedThroughTheManagerAndRefreshes() throws Exception {
        Podcast32441 screen = openList();
        assertEquals("Episode one", rowTitle(screen, 0));
        assertEquals("Episode two", rowTitle(screen, 1));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());

        MenuItem refresh = menuItem(screen, R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView()); // the spinner
        await(() -> refresh.getActionView() == null);
        assertEquals("Episode two", rowTitle(screen, 1));
        list.close();

        // the next start loads the saved list
        managerActions.clear();
        screen = openList();
        assertEquals("Episode one", rowTitle(screen, 0));
        assertTrue(managerActions().contains("LOAD"));
        assertFalse(managerActions.contains("EXPAND"));
    }

    @Test
    public void aRowTapAndGoToCurrentTrackOpenTheEpisode() throws Exception {
        openList();
        ActivityController<Podcast32441_Episode> controller = openEpisode(1);
        Podcast32441_Episode episode = controller.get();
        assertEquals("Episode two", text(episode, R.id.title_text).getText().toString());
        assertEquals("2 of 2", text(episode, R.id.track_text).getText().toString());
        assertTrue(text(episode, R.id.date_text).getText().toString().contains("2025"));
        assertEquals("The second short episode.", text(episode, R.id.description_text).getText().toString());
        episode.findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        assertEquals("Playing", text(episode, R.id.status_text).getText().toString());

        back(controller);
        assertTrue(menuItem(list.get(), R.id.goto_current_track).isVisible());
        shadowOf(list.get()).clickMenuItem(R.id.goto_current_track);
        assertEquals(1, shadowOf(list.get()).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void anEpisodePlaysPausesSeeksRewindsAndStopsOnBothScreens() throws Exception {
        openList();
        ActivityController<Podcast32441_Episode> controller = openEpisode(0);
        Podcast32441_Episode episode = controller.get();
        View play = episode.findViewById(R.id.play), pause = episode.findViewById(R.id.pause);
        TextView time = text(episode, R.id.time_current), status = text(episode, R.id.status_text);
        play.performClick();
        await(() -> pause.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals("Playing", status.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", time.getText().toString());

        pause.performClick();
        await(() -> play.getVisibility() == View.VISIBLE);
        assertEquals("Paused", status.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility()); // the time blinks while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        drag(bar, 0.5f);
        assertEquals(30000, bar.getProgress(), 1000);
        assertEquals(bar.getProgress(), audio().getPosition());
        assertEquals(TimeFormatter.formatMillis(bar.getProgress()), time.getText().toString());

        play.performClick(); // resumes there
        await(() -> audio().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("Playing", status.getText().toString());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio().getPosition());
        assertEquals("0:00", time.getText().toString());
        shadowOf(episode).clickMenuItem(R.id.stop);
        await(() -> audio().isStopped());
        assertEquals("", status.getText().toString());

        // the list's context menu drives the same service
        back(controller);
        Podcast32441 screen = list.get();
        screen.onContextItemSelected(contextItem(row(screen, 1), R.string.audio_context_menu_play));
        await(() -> audio().isPlaying() && audio().currentTrackIndex == 1);
        assertNull(contextItem(row(screen, 1), R.string.audio_context_menu_play));
        screen.onContextItemSelected(contextItem(row(screen, 1), R.string.audio_context_menu_pause));
        await(() -> audio().isPaused());
        screen.onContextItemSelected(contextItem(row(screen, 1), R.string.audio_context_menu_stop));
        await(() -> audio().isStopped());
    }

    @Test
    public void inStreamModePlayStreamsAndInDownloadModeItDownloadsThenPlaysFromTheCache() throws Exception {
        String[] urls = webFeed();
        openList();
        assertEquals("Web one", rowTitle(list.get(), 0));
        ActivityController<Podcast32441_Episode> controller = openEpisode(0);
        Podcast32441_Episode episode = controller.get();
        episode.findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        assertEquals(DataSource.toDataSource(urls[0]), player.getDataSource());
        assertEquals("Streaming", text(episode, R.id.status_text).getText().toString());
        shadowOf(episode).clickMenuItem(R.id.stop);

        chooseDownloadMode(controller);
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
        downloadWithPlay(episode, urls[0]);
    }

    @Test
    public void aDownloadedEpisodeIsDeletedFromTheListsContextMenuAndTheEpisodesMenu() throws Exception {
        String[] urls = webFeed();
        openList();
        chooseDownloadMode(list);
        ActivityController<Podcast32441_Episode> controller = openEpisode(1);
        downloadWithPlay(controller.get(), urls[1]);
        back(controller);
        Podcast32441 screen = list.get();
        screen.onContextItemSelected(contextItem(row(screen, 1), R.string.audio_context_menu_delete));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(cache().hasCachedFile(urls[1]));
        assertNull(contextItem(row(screen, 1), R.string.audio_context_menu_delete));

        // downloaded again, then deleted from the episode screen's options menu
        controller = openEpisode(1);
        Podcast32441_Episode episode = controller.get();
        episode.findViewById(R.id.play).performClick();
        await(() -> cache().hasCachedFile(urls[1]));
        assertTrue(menuItem(episode, R.id.delete).isVisible());
        String path = cache().getFilePath(urls[1]);
        shadowOf(episode).clickMenuItem(R.id.delete);
        await(() -> text(episode, R.id.status_text).getText().toString().equals(app.getString(R.string.status_deleted)));
        assertFalse(new File(path).exists());
        assertFalse(menuItem(episode, R.id.delete).isVisible());
    }

    @Test
    public void playbackPicksUpWhereTheCacheServiceSavedTheEpisodesPosition() throws Exception {
        String[] urls = webFeed();
        openList();
        ActivityController<Podcast32441_Episode> controller = openEpisode(1);
        drag((SeekBar) controller.get().findViewById(R.id.seekbar), 0.25f); // not playing: only remembered
        int saved = cache().getProgress(urls[1]);
        assertEquals(15000, saved, 1000);
        back(controller);

        controller = openEpisode(1);
        assertEquals(saved, ((SeekBar) controller.get().findViewById(R.id.seekbar)).getProgress());
        back(controller);
        list.get().onContextItemSelected(contextItem(row(list.get(), 1), R.string.audio_context_menu_stream));
        await(() -> audio().isPlaying());
        assertEquals(saved, audio().getPosition(), 100);
    }

    @Test
    public void upGoesBackToTheHomeScreen() throws Exception {
        openList();
        ActivityController<Podcast32441_Episode> episode = openEpisode(0);
        for (Activity screen : new Activity[] {episode.get(), list.get()}) {
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }
}
