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
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The podcast list screens Podcast32440 and Podcast28936 and their episode screens, started as the
 * home screen starts them, with their services running: the same steps for both.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastListScreensTest {

    private static final String P = "com.ValraDex.monaqachat_rasa2il_Mp3.";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Podcast32440"}, {"Podcast28936"}});
    }

    private final String name;
    private final Class<? extends Activity> listClass;
    private final Class<? extends Activity> episodeClass;
    private final Class<?> managerClass;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<String> managerActions = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ActivityController<? extends Activity> list;
    private final CountDownLatch gate = new CountDownLatch(1); // holds back the second half of an enclosure
    private final byte[] enclosure = new byte[64 * 1024];
    private HttpServer server;
    private ShadowMediaPlayer player; // the player AudioService made last
    private int startId;

    public PodcastListScreensTest(String name) throws Exception {
        this.name = name;
        listClass = Class.forName(P + name).asSubclass(Activity.class);
        episodeClass = Class.forName(P + name + "_Episode").asSubclass(Activity.class);
        managerClass = Class.forName(P + name + "_PlaylistManager");
    }

    // the playlist manager's static members
    private Object manager(String method, Class<?> type, Object argument) {
        try {
            Method m = managerClass.getDeclaredMethod(method, type);
            m.setAccessible(true);
            return m.invoke(null, argument);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() {
        manager("setCurrentPlaylist", Playlist.class, null); // a new process: nothing in memory from another test
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache(name + "_cache.dat", null);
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
                if (type == managerClass)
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

    private Activity openList() throws Exception {
        Activity home = Robolectric.buildActivity(Activity000.class).setup().get();
        int row = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_screen_classes)).indexOf(P + name);
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, row, row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(P + name, intent.getComponent().getClassName());
        list = Robolectric.buildActivity(listClass, intent).setup();
        screens.add(list);
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        await(() -> rows.getChildCount() == 2);
        return list.get();
    }

    // the actions the list screen asked of its playlist manager, once the manager has done them
    private List<String> managerActions() throws Exception {
        await(() -> Arrays.asList(PlaylistManagerStatus.SAVED, PlaylistManagerStatus.EXPANDED, PlaylistManagerStatus.FRESH)
                .contains(manager("readStatus", ContextWrapper.class, app)));
        return managerActions;
    }

    private View row(int row) {
        return ((RecyclerView) list.get().findViewById(R.id.recycler)).getChildAt(row);
    }

    private String rowText(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    private static MenuItem menuItem(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // the row's context menu as the framework builds it on a long press, and the item with that title
    private MenuItem contextItem(int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) return menu.getItem(i);
        return null;
    }

    private void fromListMenu(int row, int title) {
        MenuItem item = contextItem(row, title);
        assertNotNull(app.getString(title), item);
        list.get().onContextItemSelected(item);
    }

    // a row tap: the list goes to the background while the episode screen shows
    private ActivityController<? extends Activity> openEpisode(int row) throws Exception {
        row(row).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
        assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
        list.pause();
        ActivityController<? extends Activity> episode = Robolectric.buildActivity(episodeClass, intent).setup();
        screens.add(episode);
        list.stop();
        await(() -> true);
        return episode;
    }

    // Back from the episode screen to the list
    private void back(ActivityController<? extends Activity> episode) throws Exception {
        episode.pause();
        list.restart().resume();
        episode.stop().destroy();
        screens.remove(episode);
        await(() -> true);
    }

    private AudioService audio() {
        return (AudioService) services.get(AudioService.class);
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class);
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
        Playlist saved = new Playlist.PlaylistBuilder(name + "/web", "Web")
                .addTracks(new String[] {base + "feed.xml"}, new String[] {"Web"}, new String[] {""}, new String[] {"podcast"}).build();
        new Playlist.PlaylistLoader(saved).save(app, name + "_playlist.json");
        return new String[] {base + "one.mp3", base + "two.mp3"};
    }

    // Play on the episode screen in download mode: the episode comes into the cache, with progress on the screen, then plays
    private void downloadWithPlay(Activity episode, String url) throws Exception {
        episode.findViewById(R.id.play).performClick();
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        await(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() * 2 == bar.getMax()); // the first half came
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
        gate.countDown();
        await(() -> cache().hasCachedFile(url) && audio().isPlaying()); // then it plays from the cache
        assertEquals(DataSource.toDataSource(cache().getFilePath(url)), player.getDataSource());
        assertEquals("Playing", text(episode, R.id.status_text));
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
        screen.restart().resume();
        preferences.stop().destroy();
        await(() -> true);
    }

    @Test
    public void episodeListComesFromTheFeedThroughTheManagerAndRefreshes() throws Exception {
        Activity screen = openList();
        assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", P.substring(0, P.length() - 1))),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Episode one", rowText(0, R.id.row_title));
        assertEquals("The second short episode.", rowText(1, R.id.row_description));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());

        MenuItem refresh = menuItem(screen, R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView()); // the spinner
        await(() -> refresh.getActionView() == null);
        assertEquals("Episode two", rowText(1, R.id.row_title));
        list.close();

        // the next start loads the saved list
        managerActions.clear();
        openList();
        assertEquals("Episode one", rowText(0, R.id.row_title));
        assertTrue(managerActions().contains("LOAD"));
        assertFalse(managerActions.contains("EXPAND"));
    }

    @Test
    public void aRowTapAndGoToCurrentTrackOpenTheEpisode() throws Exception {
        openList();
        ActivityController<? extends Activity> controller = openEpisode(1);
        Activity episode = controller.get();
        assertEquals("Episode two", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2025"));
        assertEquals("The second short episode.", text(episode, R.id.description_text));
        episode.findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        assertEquals("Playing", text(episode, R.id.status_text));

        back(controller);
        assertEquals("Playing", rowText(1, R.id.row_status));
        assertTrue(menuItem(list.get(), R.id.goto_current_track).isVisible());
        shadowOf(list.get()).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void anEpisodePlaysPausesSeeksRewindsAndStopsOnBothScreens() throws Exception {
        openList();
        ActivityController<? extends Activity> controller = openEpisode(0);
        Activity episode = controller.get();
        View play = episode.findViewById(R.id.play), pause = episode.findViewById(R.id.pause);
        TextView time = (TextView) episode.findViewById(R.id.time_current);
        play.performClick();
        await(() -> pause.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", time.getText().toString());

        for (int i = 0; i < 12 && time.getVisibility() == View.VISIBLE; i++) // the time blinks while it plays
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, time.getVisibility());
        pause.performClick();
        await(() -> play.getVisibility() == View.VISIBLE);
        assertEquals("Paused", text(episode, R.id.status_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, time.getVisibility()); // and shows where it was paused

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        drag(bar, 0.5f);
        assertEquals(30000, bar.getProgress(), 1000);
        assertEquals(bar.getProgress(), audio().getPosition());
        assertEquals(TimeFormatter.formatMillis(bar.getProgress()), time.getText().toString());

        play.performClick(); // resumes there
        await(() -> audio().isPlaying());
        assertEquals("Playing", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio().getPosition());
        assertEquals("0:00", time.getText().toString());
        shadowOf(episode).clickMenuItem(R.id.stop);
        await(() -> audio().isStopped());
        assertEquals("", text(episode, R.id.status_text));

        // the list's context menu drives the same service
        back(controller);
        fromListMenu(1, R.string.audio_context_menu_play);
        await(() -> audio().isPlaying() && audio().currentTrackIndex == 1);
        assertNull(contextItem(1, R.string.audio_context_menu_play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fromListMenu(1, R.string.audio_context_menu_pause);
        await(() -> audio().isPaused());
        fromListMenu(1, R.string.audio_context_menu_rewind);
        await(() -> audio().getPosition() == 0);
        fromListMenu(1, R.string.audio_context_menu_stop);
        await(() -> audio().isStopped());
    }

    @Test
    public void inStreamModePlayStreamsAndInDownloadModeItDownloadsThenPlaysFromTheCache() throws Exception {
        String[] urls = webFeed();
        openList();
        assertEquals("Web one", rowText(0, R.id.row_title));
        ActivityController<? extends Activity> controller = openEpisode(0);
        Activity episode = controller.get();
        episode.findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        assertEquals(DataSource.toDataSource(urls[0]), player.getDataSource());
        assertEquals("Streaming", text(episode, R.id.status_text));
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
        ActivityController<? extends Activity> controller = openEpisode(1);
        downloadWithPlay(controller.get(), urls[1]);
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        await(() -> audio().isStopped());
        back(controller);
        fromListMenu(1, R.string.audio_context_menu_delete);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(cache().hasCachedFile(urls[1]));
        assertNull(contextItem(1, R.string.audio_context_menu_delete));

        // downloaded again, then deleted from the episode screen's options menu
        controller = openEpisode(1);
        Activity episode = controller.get();
        episode.findViewById(R.id.play).performClick();
        await(() -> cache().hasCachedFile(urls[1]));
        assertTrue(menuItem(episode, R.id.delete).isVisible());
        String path = cache().getFilePath(urls[1]);
        shadowOf(episode).clickMenuItem(R.id.delete);
        await(() -> text(episode, R.id.status_text).equals(app.getString(R.string.status_deleted)));
        assertFalse(new File(path).exists());
        assertFalse(menuItem(episode, R.id.delete).isVisible());
    }

    @Test
    public void playbackPicksUpWhereTheCacheServiceSavedTheEpisodesPosition() throws Exception {
        String[] urls = webFeed();
        openList();
        ActivityController<? extends Activity> controller = openEpisode(1);
        drag((SeekBar) controller.get().findViewById(R.id.seekbar), 0.25f); // not playing: only remembered
        int saved = cache().getProgress(urls[1]);
        assertEquals(15000, saved, 1000);
        back(controller);

        controller = openEpisode(1);
        assertEquals(saved, ((SeekBar) controller.get().findViewById(R.id.seekbar)).getProgress());
        back(controller);
        fromListMenu(1, R.string.audio_context_menu_stream);
        await(() -> audio().isPlaying());
        assertEquals(saved, audio().getPosition(), 100);
    }

    @Test
    public void anEpisodeStoppedAndReopenedShowsAndResumesItsKeptPosition() throws Exception {
        webFeed(); // its episodes' lengths are known
        openList();
        ActivityController<? extends Activity> controller = openEpisode(0);
        Activity episode = controller.get();
        episode.findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        episode.findViewById(R.id.pause).performClick();
        await(() -> audio().isPaused());
        drag((SeekBar) episode.findViewById(R.id.seekbar), 0.28f);
        int kept = audio().getPosition();
        shadowOf(episode).clickMenuItem(R.id.stop);
        await(() -> audio().isStopped());
        back(controller);

        episode = openEpisode(0).get();
        assertEquals(kept, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        episode.findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        assertEquals(kept, audio().getPosition(), 100);
    }

    @Test
    public void anEpisodeThatCannotBePlayedKeepsTheErrorInView() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(webFeed()[0]), new IOException("missing"));
        openList();
        Activity episode = openEpisode(0).get();
        episode.findViewById(R.id.play).performClick();
        await(() -> audio().isStopped());
        assertEquals(app.getString(R.string.cache_state_error), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void upGoesBackToTheHomeScreen() throws Exception {
        openList();
        ActivityController<? extends Activity> episode = openEpisode(0);
        for (Activity screen : new Activity[] {episode.get(), list.get()}) {
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }
}
