package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers driven through their own intents, as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names share one prefix across screens, whereas actions and broadcasts carry the screen
     * name through prefix().
     */
    private static final String X = "com.ValraDex.monaqachat_rasa2il_Mp3.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by every receiver that listen registers, possibly for several screens in one test;
     * handle clears it before each intent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Only serveFeed creates the server; stopServer closes it after each test with no delay.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Registers for one screen's five broadcast names. Calling it again for another screen adds a
     * second receiver feeding the same list.
     */
    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(screen) + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * For example, "Audio68781" gives
     * "com.ValraDex.monaqachat_rasa2il_Mp3.Audio68781.PlaylistManager.", to which "action.LOAD" or
     * "broadcast.PLAYLIST_LOADED" is appended.
     */
    private static String prefix(String screen) {
        return "com.ValraDex.monaqachat_rasa2il_Mp3." + screen + ".PlaylistManager.";
    }

    /**
     * Every intent names the screen's file, "<screen>_playlist.json", so save and load in one test
     * use the same file.
     */
    private Intent intent(String screen, String action, Class<?> manager) {
        return new Intent(prefix(screen) + "action." + action, null, app, manager)
                .putExtra(X + "FILENAME", screen + "_playlist.json");
    }

    /**
     * Passes the resource ids of the screen's four string arrays, looked up by full
     * "package:array/name" with null type and package. SAVE_AFTER_EXPANDING makes a successful
     * expand also broadcast PLAYLIST_SAVED.
     */
    private Intent expandIntent(String screen, Class<?> manager) {
        Resources res = app.getResources();
        String p = "com.ValraDex.monaqachat_rasa2il_Mp3:array/" + screen + "_track_";
        return intent(screen, "EXPAND", manager).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", res.getIdentifier(p + "files", null, null))
                .putExtra(X + "TITLES_RES_ID", res.getIdentifier(p + "titles", null, null))
                .putExtra(X + "DESCRIPTIONS_RES_ID", res.getIdentifier(p + "descriptions", null, null))
                .putExtra(X + "TRACK_TYPES_RES_ID", res.getIdentifier(p + "types", null, null));
    }

    /** Runs an intent the way the manager's worker thread does. */
    private static void work(IntentService manager, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is reached by reflection. Invoking it on the caller's
        // thread means the call returns only after the intent is fully handled.
        Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager, intent);
    }

    /** Runs an intent and gives the broadcasts the screen receives ("ACTION" or "ACTION:STATUS"). */
    private List<String> handle(IntentService manager, Intent intent) throws Exception {
        // Clearing first leaves only this intent's broadcasts in the result.
        broadcasts.clear();
        work(manager, intent);
        return received();
    }

    private List<String> received() {
        // Local broadcasts reach the receivers through the main looper, so it is idled before
        // reading them.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Keeps the last dotted segment; for example, ".broadcast.PLAYLIST_NOT_LOADED" with
            // STATUS "STALE" becomes "PLAYLIST_NOT_LOADED:STALE".
            String name = b.getAction().substring(b.getAction().lastIndexOf('.') + 1);
            got.add(b.hasExtra(X + "STATUS") ? name + ":" + b.getStringExtra(X + "STATUS") : name);
        }
        return got;
    }

    /**
     * Builds a playlist from the screen's own resource arrays, with the given key and the screen
     * class as owner.
     */
    private Playlist screenPlaylist(String key, String screen) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.key = key;
        Resources res = app.getResources();
        String p = "com.ValraDex.monaqachat_rasa2il_Mp3:array/" + screen + "_track_";
        b.addTracks(app, res.getIdentifier(p + "files", null, null), res.getIdentifier(p + "titles", null, null),
                res.getIdentifier(p + "descriptions", null, null), res.getIdentifier(p + "types", null, null));
        b.ownerClass = "com.ValraDex.monaqachat_rasa2il_Mp3." + screen;
        return b.build();
    }

    /**
     * Three items: the middle one has no enclosure and is expected to be dropped, leaving two
     * episodes. The durations 1:02:03 and 95 must come out as 3723 and 95 seconds.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"urn:test\"><channel><title>Show</title>"
            + "<item><title>First</title><description>One</description><pubDate>Mon, 02 Jun 2025 08:00:00 +0000</pubDate>"
            + "<itunes:author>Ann</itunes:author><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title></item>"
            + "<item><title>Second</title><itunes:duration>95</itunes:duration><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
            + "</channel></rss>";

    /** A server on 127.0.0.1 giving the feed after {@code release} opens; {@code asked} opens on each request. */
    private String serveFeed(final CountDownLatch asked, final CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, which the returned address reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Counted down before waiting, so a test knows the request is in flight while the
            // response is still held.
            asked.countDown();
            try {
                // Waits up to 10 s for release; a latch created at 0 lets the response go out at
                // once.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the response is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    /**
     * The Podcast32441 manager whose track-files array holds the given feed address: the address is
     * handed in where the screen's array gives the manager its feed.
     */
    private Podcast32441_PlaylistManager feedManager(final String feed) throws Exception {
        // The id of the only array the overriding Resources below replaces.
        final int filesId = app.getResources().getIdentifier("Podcast32441_track_files", "array", app.getPackageName());
        // Overrides only getStringArray for that id; every other lookup falls through to the app's
        // real resources.
        final Resources res = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return (id == filesId) ? new String[] {feed} : super.getStringArray(id);
            }
        };
        // Built directly rather than through Robolectric so its base context can be replaced.
        // attachBaseContext is protected, so reflection calls it before onCreate.
        Podcast32441_PlaylistManager manager = new Podcast32441_PlaylistManager();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(manager, new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        });
        // onCreate runs only after the base context is attached, so it already sees the overriding
        // resources.
        manager.onCreate();
        listen("Podcast32441");
        return manager;
    }

    /**
     * An empty podcast playlist carrying the screen's key, the episode screen as owner and author
     * "Station", set as current so expansion works on it.
     */
    private Playlist podcastScreenPlaylist() {
        Playlist.PlaylistBuilder screen = new Playlist.PlaylistBuilder(app);
        screen.key = "Podcast32441/podcast_playlist_488799_409637_32441";
        screen.ownerClass = "com.ValraDex.monaqachat_rasa2il_Mp3.Podcast32441_Episode";
        Playlist original = screen.build();
        original.author = "Station";
        Podcast32441_PlaylistManager.setCurrentPlaylist(original);
        return original;
    }

    @Test
    public void expandReadsFeedFromServerAndSaves() throws Exception {
        // release starts at 0, so the server answers without waiting.
        String feed = serveFeed(new CountDownLatch(1), new CountDownLatch(0));
        Podcast32441_PlaylistManager manager = feedManager(feed);
        Playlist original = podcastScreenPlaylist();

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
                handle(manager, expandIntent("Podcast32441", Podcast32441_PlaylistManager.class)).toString());
        assertEquals(PlaylistManagerStatus.SAVED, Podcast32441_PlaylistManager.readStatus(app));
        Playlist expanded = Podcast32441_PlaylistManager.getCurrentPlaylist();
        // Two items, because the enclosure-less item in the feed is skipped.
        assertEquals(2, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("First|One|Ann|Mon, 02 Jun 2025 08:00:00 +0000|3723|http://127.0.0.1/1.mp3",
                first.title + "|" + first.description + "|" + first.artist + "|" + first.date + "|" + first.duration + "|" + first.uri);
        assertTrue(first.isDownloadable());
        assertEquals(95, expanded.getItem(1).duration);
        // The playlist's own author is kept rather than replaced from the feed.
        assertEquals("Station", expanded.author);
        // The expanded playlist still counts as the same playlist as the one it came from.
        assertTrue(expanded.isSameAs(original));
        assertTrue(app.getFileStreamPath("Podcast32441_playlist.json").exists());

        // With the context removed, the server answers 404, so the expand fails with
        // ERROR_EXPANDING and leaves the current playlist as it was.
        server.removeContext("/feed.xml");
        // The earlier expand replaced the current playlist, so the original is restored to compare
        // against afterwards.
        Podcast32441_PlaylistManager.setCurrentPlaylist(original);
        assertEquals("[ERROR:ERROR_EXPANDING]",
                handle(manager, expandIntent("Podcast32441", Podcast32441_PlaylistManager.class)).toString());
        assertEquals(original, Podcast32441_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsExpanding() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        final Podcast32441_PlaylistManager manager = feedManager(serveFeed(asked, release));
        Playlist original = podcastScreenPlaylist();
        final Intent expand = expandIntent("Podcast32441", Podcast32441_PlaylistManager.class);
        // The expand runs on its own thread because it blocks inside the server's handler until
        // release opens.
        Thread worker = new Thread(() -> {
            try {
                work(manager, expand);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Cleared here because work, unlike handle, does not clear the list.
        broadcasts.clear();
        worker.start();
        assertTrue(asked.await(10, TimeUnit.SECONDS));

        // CANCEL arrives through onStartCommand while the worker is still waiting for the
        // response; releasing only afterwards makes the feed arrive after the cancel.
        manager.onStartCommand(intent("Podcast32441", "CANCEL", Podcast32441_PlaylistManager.class), 0, 1);
        release.countDown();
        worker.join(10000);
        assertEquals("[ERROR:CANCELLED_EXPANDING]", received().toString());
        assertEquals(original, Podcast32441_PlaylistManager.getCurrentPlaylist());
        // A cancelled expand saves nothing, so no playlist file exists.
        assertFalse(app.getFileStreamPath("Podcast32441_playlist.json").exists());

        // a cancel that comes before the expand is handled: the expand reports the cancel alone
        Audio68782_PlaylistManager early = Robolectric.buildIntentService(Audio68782_PlaylistManager.class).create().get();
        listen("Audio68782");
        Audio68782_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio68782/playlist", "Audio68782"));
        // The CANCEL is handled before the expand begins; the later expand still reports only the
        // cancel, and the status records it.
        early.onStartCommand(intent("Audio68782", "CANCEL", Audio68782_PlaylistManager.class), 0, 1);
        assertEquals("[ERROR:CANCELLED_EXPANDING]", handle(early, expandIntent("Audio68782", Audio68782_PlaylistManager.class)).toString());
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio68782_PlaylistManager.readStatus(app));
    }

    @Test
    public void savedPlaylistLoadsFreshWithEveryField() throws Exception {
        // Every field of the playlist and of its first item is set away from its default, so a
        // field lost in saving or loading shows up in describe.
        Audio68781_PlaylistManager manager = Robolectric.buildIntentService(Audio68781_PlaylistManager.class).create().get();
        listen("Audio68781");
        Playlist saved = screenPlaylist("Audio68781/playlist_488799_409637_68781", "Audio68781");
        saved.title = "Clips";
        saved.description = "d";
        saved.link = "l";
        saved.author = "a";
        saved.imageUrl = "i";
        saved.expandMode = Playlist.ExpandMode.MANUAL;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.state = AudioService.PlaybackState.Paused;
        // Index 1 is set and then the order is shuffled, and hasSameOrder below checks that the
        // shuffled order survives.
        saved.setCurrentIndex(1);
        saved.shuffle();
        saved.getItem(0).artist = "Artist";
        saved.getItem(0).album = "Album";
        saved.getItem(0).date = "1999";
        saved.getItem(0).duration = 2;
        Audio68781_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("[PLAYLIST_SAVED]", handle(manager, intent("Audio68781", "SAVE", Audio68781_PlaylistManager.class)).toString());

        // With no current playlist, LOAD has to read it back from the saved file.
        Audio68781_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED]", handle(manager, intent("Audio68781", "LOAD", Audio68781_PlaylistManager.class)).toString());
        assertEquals(PlaylistManagerStatus.FRESH, Audio68781_PlaylistManager.readStatus(app));
        Playlist loaded = Audio68781_PlaylistManager.getCurrentPlaylist();
        assertEquals(describe(saved), describe(loaded));
        assertTrue(loaded.hasSameOrder(saved));
        // The folder is checked on its own: the loaded playlist must name the screen's folder,
        // which matches the key's leading segment.
        assertEquals("Audio68781", loaded.folder);

        // A parcel round trip of the first item: after writing, the position is reset to 0 so
        // CREATOR reads from the start.
        Parcel parcel = Parcel.obtain();
        loaded.getItem(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(describe(loaded.getItem(0)), describe(AudioItem.CREATOR.createFromParcel(parcel)));
    }

    /**
     * Joins every field with "|" and puts each item on its own line, so a failing assertEquals
     * shows which field differs.
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.folder + "|" + p.ownerClass + "|" + p.ownerName + "|"
                + p.description + "|" + p.link + "|" + p.author + "|" + p.imageUrl + "|" + p.expandMode + "|" + p.repeatMode + "|"
                + p.shuffleMode + "|" + p.state + "|" + p.getCurrentIndex());
        for (int i = 0; i < p.size(); i++) {
            s.append("\n").append(describe(p.getItem(i)));
        }
        return s.toString();
    }

    private static String describe(AudioItem t) {
        return t.uri + "|" + t.title + "|" + t.description + "|" + t.artist + "|" + t.album + "|" + t.date + "|" + t.duration + "|" + t.type;
    }

    @Test
    public void stalePlaylistIsNotLoaded() throws Exception {
        Audio68778_PlaylistManager manager = Robolectric.buildIntentService(Audio68778_PlaylistManager.class).create().get();
        listen("Audio68778");
        Audio68778_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio68778/playlist_488799_409637_68778", "Audio68778"));
        handle(manager, intent("Audio68778", "SAVE", Audio68778_PlaylistManager.class));
        Audio68778_PlaylistManager.setCurrentPlaylist(null);
        Thread.sleep(20);

        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", handle(manager,
                intent("Audio68778", "LOAD", Audio68778_PlaylistManager.class).putExtra(X + "MAX_AGE_MILLISECS", 10L)).toString());
        // A stale load leaves the current playlist null.
        assertNull(Audio68778_PlaylistManager.getCurrentPlaylist());
        // Saving the loaded playlist again keeps its age: it is still stale.
        assertEquals("[PLAYLIST_LOADED]", handle(manager, Audio68778_PlaylistManager.createLoadIntent(app, "Audio68778_playlist.json")).toString());
        handle(manager, intent("Audio68778", "SAVE", Audio68778_PlaylistManager.class));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", handle(manager,
                intent("Audio68778", "LOAD", Audio68778_PlaylistManager.class).putExtra(X + "MAX_AGE_MILLISECS", 10L)).toString());
    }

    @Test
    public void missingPlaylistIsNotFound() throws Exception {
        // Nothing was saved for this screen in this test, so loading reports NOT_FOUND.
        Podcast28936_PlaylistManager manager = Robolectric.buildIntentService(Podcast28936_PlaylistManager.class).create().get();
        listen("Podcast28936");
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]",
                handle(manager, Podcast28936_PlaylistManager.createLoadIntent(app, "Podcast28936_playlist.json")).toString());
        assertEquals(PlaylistManagerStatus.NOT_FOUND, Podcast28936_PlaylistManager.readStatus(app));
    }

    /** Every screen's shipped data expands (a podcast's feed into its episodes), saves and loads back. */
    @Test
    public void everyManagerExpandsSavesAndLoadsItsScreenData() throws Exception {
        // One row per screen: name, manager class, playlist setter, getter and status reader.
        // Audio68780 uses setPlaylist and getPlaylist, and Audio68778 and Audio68780 read status
        // through getStatus rather than readStatus.
        Object[][] managers = {
            {"Audio68778", Audio68778_PlaylistManager.class, (Consumer<Playlist>) Audio68778_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio68778_PlaylistManager::getCurrentPlaylist, (Function<ContextWrapper, PlaylistManagerStatus>) Audio68778_PlaylistManager::getStatus},
            {"Audio68780", Audio68780_PlaylistManager.class, (Consumer<Playlist>) Audio68780_PlaylistManager::setPlaylist,
                (Supplier<Playlist>) Audio68780_PlaylistManager::getPlaylist, (Function<ContextWrapper, PlaylistManagerStatus>) Audio68780_PlaylistManager::getStatus},
            {"Audio68781", Audio68781_PlaylistManager.class, (Consumer<Playlist>) Audio68781_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio68781_PlaylistManager::getCurrentPlaylist, (Function<ContextWrapper, PlaylistManagerStatus>) Audio68781_PlaylistManager::readStatus},
            {"Audio68782", Audio68782_PlaylistManager.class, (Consumer<Playlist>) Audio68782_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio68782_PlaylistManager::getCurrentPlaylist, (Function<ContextWrapper, PlaylistManagerStatus>) Audio68782_PlaylistManager::readStatus},
            {"Podcast32441", Podcast32441_PlaylistManager.class, (Consumer<Playlist>) Podcast32441_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Podcast32441_PlaylistManager::getCurrentPlaylist, (Function<ContextWrapper, PlaylistManagerStatus>) Podcast32441_PlaylistManager::readStatus},
            {"Podcast32440", Podcast32440_PlaylistManager.class, (Consumer<Playlist>) Podcast32440_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Podcast32440_PlaylistManager::getCurrentPlaylist, (Function<ContextWrapper, PlaylistManagerStatus>) Podcast32440_PlaylistManager::readStatus},
            {"Podcast28936", Podcast28936_PlaylistManager.class, (Consumer<Playlist>) Podcast28936_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Podcast28936_PlaylistManager::getCurrentPlaylist, (Function<ContextWrapper, PlaylistManagerStatus>) Podcast28936_PlaylistManager::readStatus},
        };
        for (Object[] m : managers) {
            String screen = (String) m[0];
            @SuppressWarnings("unchecked") Class<? extends IntentService> cls = (Class<? extends IntentService>) m[1];
            @SuppressWarnings("unchecked") Consumer<Playlist> set = (Consumer<Playlist>) m[2];
            @SuppressWarnings("unchecked") Supplier<Playlist> get = (Supplier<Playlist>) m[3];
            @SuppressWarnings("unchecked") Function<ContextWrapper, PlaylistManagerStatus> status = (Function<ContextWrapper, PlaylistManagerStatus>) m[4];
            IntentService manager = Robolectric.buildIntentService(cls).create().get();
            listen(screen);
            boolean podcast = screen.startsWith("Podcast");
            int typesId = app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName());
            int filesId = app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName());
            // Only the podcast screens may report expandable data; the screen name is the failure
            // message.
            assertEquals(screen, podcast, Playlist.isExpandable(app, typesId, filesId));

            Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
            b.key = screen + "/playlist";
            // An empty playlist keyed "<screen>/playlist" is made current before expanding, then
            // cleared so LOAD must read the saved file.
            set.accept(b.build());
            assertEquals(screen, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(manager, expandIntent(screen, cls)).toString());
            set.accept(null);
            assertEquals(screen, "[PLAYLIST_LOADED]", handle(manager, intent(screen, "LOAD", cls)).toString());
            assertEquals(screen, PlaylistManagerStatus.FRESH, status.apply(app));
            Playlist loaded = get.get();
            assertTrue(screen, loaded.size() >= 2);
            for (int i = 0; i < loaded.size(); i++) {
                AudioItem item = loaded.getItem(i);
                // Every loaded item, podcast episodes included, must be a non-remote asset stream,
                // so shipped podcast data points at bundled files.
                assertTrue(screen, item.isAsset() && item.isStream() && !item.isRemote());
                assertNotNull(item.title);
                // Each item's file must exist under the playlist's folder in the assets and be
                // non-empty.
                assertTrue(app.getAssets().openFd(loaded.folder + "/" + item.uri).getLength() > 0);
            }
            if (podcast) {
                // For podcasts, the first episode's title and date must come from the shipped
                // feed.
                assertEquals("Episode one|Mon, 02 Jun 2025 08:00:00 +0000", loaded.getItem(0).title + "|" + loaded.getItem(0).date);
            }
        }
    }
}
