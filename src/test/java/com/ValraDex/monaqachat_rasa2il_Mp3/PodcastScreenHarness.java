/*
 * Holds the state and helpers the podcast screen tests share, and the tests every podcast screen
 * must pass. The constructor resolves a screen's list, episode and playlist manager classes from
 * one name. setUp resets the player shadows and registers the two bound services; tearDown closes
 * screens, frees the server and destroys services. await is the engine: it idles the main looper
 * and delivers each intent the app started to one kept service instance, so screens and services
 * run without a real service manager. The screen helpers replay the lifecycle order of a tap, Back
 * or the preferences screen, and webFeed serves a two-episode feed whose audio downloads stop
 * halfway until gate is counted down.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the podcast screens' tests share: the list screen started as the home screen starts it, its
 * episode screens, the services the device runs for them, and the tests that go the same way on
 * every podcast screen.
 */
abstract class PodcastScreenHarness {

    /**
     * The package prefix with its trailing dot, joined to screen names, service actions and the
     * home screen's class list entries.
     */
    static final String P = "com.ValraDex.monaqachat_rasa2il_Mp3.";

    final String name;
    final Class<? extends Activity> listClass;
    final Class<? extends Activity> episodeClass;
    final Class<?> managerClass;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, filled by bindable for the bound services and by await for
     * any other started one; every intent goes to the same instance, so playback and cache state
     * carry across screens within a test.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The tail of each action sent to the playlist manager, in order of delivery; tests clear it
     * to watch a later start.
     */
    final List<String> managerActions = new ArrayList<>();
    /**
     * Controllers tearDown closes; back removes an episode it has already destroyed.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();
    ActivityController<? extends Activity> list;
    /**
     * Counted down once only; from then on every enclosure response is sent whole, and a handler
     * already waiting goes on at once.
     */
    final CountDownLatch gate = new CountDownLatch(1); // holds back the second half of an enclosure
    /**
     * 65536 bytes, served in two halves of 32768; downloadWithPlay compares the cached file's
     * length with it.
     */
    final byte[] enclosure = new byte[64 * 1024];
    HttpServer server;
    ShadowMediaPlayer player; // the player AudioService made last
    int startId;

    /**
     * Class names follow one pattern: P plus the name, then with _Episode or _PlaylistManager
     * added. A missing class throws ClassNotFoundException, and a list or episode class that is
     * not an Activity throws ClassCastException.
     */
    PodcastScreenHarness(String name) throws Exception {
        this.name = name;
        listClass = Class.forName(P + name).asSubclass(Activity.class);
        episodeClass = Class.forName(P + name + "_Episode").asSubclass(Activity.class);
        managerClass = Class.forName(P + name + "_PlaylistManager");
    }

    // the playlist manager's static members
    Object manager(String method, Class<?> type, Object argument) {
        try {
            // Looks up a declared method with exactly one parameter of the given type and invokes
            // it with a null receiver, so only static methods work; any reflective failure fails
            // the test as an AssertionError.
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
        // Every source reports a 60000 ms length with no preparation delay, which the tests'
        // fractions and times are based on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each new player's shadow replaces the last, so player always names the newest one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache(name + "_cache.dat", null);
        bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) screen.close(); // their receivers go
        // Releases any handler thread still waiting on the gate before the server stops.
        gate.countDown();
        if (server != null) server.stop(0);
        for (Service service : services.values()) service.onDestroy();
    }

    // the service the device runs for the app, and what binding it hands the screens
    void bindable(Class<? extends Service> type, String... actions) {
        // The service is created once. onBind is called once per action, and the binder each call
        // returns is what a bindService receives for an intent with that action and the service's
        // component.
        Service service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        for (String action : actions)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, type),
                    new ComponentName(app, type), service.onBind(null));
    }

    // runs the main looper and hands every started service its intent, until the condition holds
    void await(BooleanSupplier condition) throws Exception {
        // Polls for up to 10000 ms of real time, sleeping 5 ms between rounds, because
        // IntentService work and the web server run on other threads. The condition is checked
        // only after a full round, so await(() -> true) runs exactly one round to let pending work
        // settle.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                if (type == managerClass)
                    managerActions.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
                if (!services.containsKey(type))
                    services.put(type, Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get());
                // Called directly, as the system would; an IntentService then queues the intent
                // for its worker thread.
                services.get(type).onStartCommand(next, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    Activity openList() throws Exception {
        Activity home = Robolectric.buildActivity(Activity000.class).setup().get();
        // The home screen's row is found by where the screen's full class name sits in its class
        // list, and clicking it yields the intent the list is then built from.
        int row = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_screen_classes)).indexOf(P + name);
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, row, row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(P + name, intent.getComponent().getClassName());
        list = Robolectric.buildActivity(listClass, intent).setup();
        screens.add(list);
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        // Both test feeds hold two episodes, so two child rows mean the list has loaded.
        await(() -> rows.getChildCount() == 2);
        return list.get();
    }

    // the actions the list screen asked of its playlist manager, once the manager has done them
    List<String> managerActions() throws Exception {
        // Reads the manager's status by reflection until it is one of the three settled values,
        // then returns the live list, which later deliveries still add to.
        await(() -> Arrays.asList(PlaylistManagerStatus.SAVED, PlaylistManagerStatus.EXPANDED, PlaylistManagerStatus.FRESH)
                .contains(manager("readStatus", ContextWrapper.class, app)));
        return managerActions;
    }

    View row(int row) {
        // The index counts child views attached to the recycler, which in these two-row lists is
        // the row's position.
        return ((RecyclerView) list.get().findViewById(R.id.recycler)).getChildAt(row);
    }

    String rowText(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    static MenuItem menuItem(Activity screen, int id) {
        // Idling first applies any pending menu update, so visibility is read from the toolbar
        // menu as it now stands.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // the row's context menu as the framework builds it on a long press, and the item with that title
    MenuItem contextItem(int row, int title) {
        // The row view fills a fresh menu on each call; items are matched on their title text, and
        // null means the row offers none with that title.
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) return menu.getItem(i);
        return null;
    }

    void fromListMenu(int row, int title) {
        MenuItem item = contextItem(row, title);
        assertNotNull(app.getString(title), item);
        list.get().onContextItemSelected(item);
    }

    // a row tap: the list goes to the background while the episode screen shows
    ActivityController<? extends Activity> openEpisode(int row) throws Exception {
        row(row).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
        assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
        // The list pauses before the episode screen is set up and stops after it, the order in
        // which the framework hands over between two activities.
        list.pause();
        ActivityController<? extends Activity> episode = Robolectric.buildActivity(episodeClass, intent).setup();
        screens.add(episode);
        list.stop();
        await(() -> true);
        return episode;
    }

    // Back from the episode screen to the list
    void back(ActivityController<? extends Activity> episode) throws Exception {
        episode.pause();
        // Back reverses the order: the episode pauses, the list restarts and resumes, then the
        // episode stops and is destroyed and leaves the list tearDown closes.
        list.restart().resume();
        episode.stop().destroy();
        screens.remove(episode);
        await(() -> true);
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
        // In stream mode the player is given the episode's web address itself.
        assertEquals(DataSource.toDataSource(urls[0]), player.getDataSource());
        assertEquals("Streaming", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.stop);

        chooseDownloadMode(controller);
        // The setting is read through the application, so it is one app-wide value, not one per
        // screen.
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
        downloadWithPlay(episode, urls[0]);
    }

    @Test
    public void theEpisodesMenuDownloadsItWhileAnotherEpisodePlaysOn() throws Exception {
        String[] urls = webFeed();
        openList();
        ActivityController<? extends Activity> controller = openEpisode(0);
        controller.get().findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        back(controller);
        // only Podcast32441's list offers it too
        assertEquals(name.equals("Podcast32441"), contextItem(1, R.string.audio_context_menu_download) != null);
        controller = openEpisode(1);
        Activity episode = controller.get();
        assertTrue(menuItem(episode, R.id.download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.download);
        gate.countDown();
        await(() -> cache().hasCachedFile(urls[1]) && menuItem(episode, R.id.delete).isVisible());
        assertEquals(0, audio().currentTrackIndex);
        assertTrue(audio().isPlaying());
        assertEquals(0, cache().getProgress(urls[1])); // not the other episode's position
        assertFalse(menuItem(episode, R.id.download).isVisible());
    }

    @Test
    public void playbackPicksUpWhereTheCacheServiceSavedTheEpisodesPosition() throws Exception {
        String[] urls = webFeed();
        openList();
        ActivityController<? extends Activity> controller = openEpisode(1);
        // 0.25 of 60000 ms is 15000 ms, the value the cache service must have saved for the second
        // episode's address.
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
    public void upGoesBackToTheHomeScreen() throws Exception {
        openList();
        ActivityController<? extends Activity> episode = openEpisode(0);
        for (Activity screen : new Activity[] {episode.get(), list.get()}) {
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    AudioService audio() {
        return (AudioService) services.get(AudioService.class);
    }

    AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class);
    }

    // a drag of the seek bar to the given fraction of its length, as the user's finger does it
    static void drag(SeekBar bar, float fraction) {
        // Progress runs over the width inside the padding, so a width of 200 with 10 on each side
        // puts 0.5 at 10 + 0.5 × 180 = 100.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A lone ACTION_UP at half the bar's height is enough for the bar to set its progress from
        // x and tell its listener, as a tap does.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle(); // the player seeks
    }

    /**
     * A feed on 127.0.0.1 whose two episodes are files there, as the list had it from an earlier
     * run: read from the web and saved by the playlist manager. Returns the episodes' addresses.
     */
    String[] webFeed() throws Exception {
        // Port 0 lets the system choose a free port, which the base address then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Each item gets a one-minute duration and an MP3 enclosure under the base address.
        String item = "<item><title>%s</title><pubDate>Tue, 10 Jun 2025 04:00:00 GMT</pubDate><itunes:duration>1:00</itunes:duration><enclosure url=\"%s\" type=\"audio/mpeg\"/></item>";
        byte[] feed = ("<rss version=\"2.0\"><channel><title>Web</title>" + String.format(item, "Web one", base + "one.mp3")
                + String.format(item, "Web two", base + "two.mp3") + "</channel></rss>").getBytes("UTF-8");
        server.createContext("/", exchange -> {
            // Only the path's ending decides: the saved playlist's feed.xml gets the feed, and
            // every other path gets the audio.
            boolean isFeed = exchange.getRequestURI().getPath().endsWith(".xml");
            exchange.getResponseHeaders().set("Content-Type", isFeed ? "application/rss+xml" : "audio/mpeg");
            exchange.sendResponseHeaders(200, isFeed ? feed.length : enclosure.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (isFeed) {
                    out.write(feed);
                } else {
                    out.write(enclosure, 0, enclosure.length / 2);
                    out.flush();
                    // Waits at most ten seconds; after that the second half is sent even if the
                    // gate was never released.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(enclosure, enclosure.length / 2, enclosure.length / 2);
                }
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        // A cached pool gives each request its own thread, so a held enclosure does not block the
        // feed or another download.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The playlist's only track is the feed address; saved under the screen's playlist file
        // name, it is what the list loads as if an earlier run had read it.
        Playlist saved = new Playlist.PlaylistBuilder(name + "/web", "Web")
                .addTracks(new String[] {base + "feed.xml"}, new String[] {"Web"}, new String[] {""}, new String[] {"podcast"}).build();
        new Playlist.PlaylistLoader(saved).save(app, name + "_playlist.json");
        return new String[] {base + "one.mp3", base + "two.mp3"};
    }

    // Play on the episode screen in download mode: the episode comes into the cache, with progress on the screen, then plays
    void downloadWithPlay(Activity episode, String url) throws Exception {
        episode.findViewById(R.id.play).performClick();
        // Whatever the bar's max, the wait needs progress at exactly half of it, which holds while
        // the server withholds the second half.
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        await(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() * 2 == bar.getMax()); // the first half came
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
        gate.countDown();
        await(() -> cache().hasCachedFile(url) && audio().isPlaying()); // then it plays from the cache
        // Playback now comes from the cached file's path, not the web address.
        assertEquals(DataSource.toDataSource(cache().getFilePath(url)), player.getDataSource());
        assertEquals("Playing", text(episode, R.id.status_text));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(enclosure.length, new File(cache().getFilePath(url)).length());
    }

    // the preferences screen, opened from the screen's options menu, set to download first
    void chooseDownloadMode(ActivityController<? extends Activity> screen) throws Exception {
        // Works on whichever screen it is given, list or episode; the pause, build, stop and
        // restart order used for an episode screen is replayed around the preferences screen.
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
}
