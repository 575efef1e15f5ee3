/*
 * Tests the audio cache service under Robolectric against a local HTTP server that serves a 64 KiB
 * byte pattern. On /slow paths the server pauses halfway until the gate opens, it answers
 * broken.mp3 with status 500, and it labels page.mp3 as text/html. Commands reach the service
 * either as start intents or as direct calls on the instance got through its binder, and results
 * come back as local broadcasts that the receiver stores in order. Started services do not run
 * here by themselves, so await keeps idling the main looper, scanning the stored broadcasts and
 * handing newly started intents to worker instances until the wanted action shows up. Each test
 * begins with the static cache maps cleared, and tearDown opens the gate before the server stops.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService driven through its intents and binder, downloading from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used below, as in P + "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.ValraDex.monaqachat_rasa2il_Mp3.";
    /**
     * 64 * 1024 = 65536 bytes. setUp fills it with (byte) i, so the values repeat every 256 bytes,
     * and every finished download is checked against this length.
     */
    private final byte[] audio = new byte[64 * 1024];
    private final CountDownLatch gate = new CountDownLatch(1); // holds back the second half of /slow*
    private final List<Intent> broadcasts = new ArrayList<>(); // AudioCache broadcasts, in order
    /**
     * One worker per service class, created on first use in runWorkers and kept, so later intents
     * for that class go to the same object.
     */
    private final Map<Class<?>, IntentService> workers = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Shared by service and worker start commands; it is pre-incremented before each start, so ids
     * within a test never repeat.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        // Port 0 lets the system pick a free port, which base reads back after start. Backlog 0
        // asks for the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.endsWith("broken.mp3")) {
                    // A length of -1 sends the status with no body at all.
                    exchange.sendResponseHeaders(500, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
                // The full 65536 is declared before any bytes go out, which lets the progress
                // notification show that maximum while only half has arrived.
                exchange.sendResponseHeaders(200, audio.length);
                OutputStream out = exchange.getResponseBody();
                // Sends the first 32768 bytes and flushes them, so the client can report progress
                // before the gate is reached.
                out.write(audio, 0, audio.length / 2);
                out.flush();
                // Waits at most 10 s. The return value is ignored, so after a timeout the second
                // half is still written.
                if (path.startsWith("/slow")) gate.await(10, TimeUnit.SECONDS);
                out.write(audio, audio.length / 2, audio.length / 2);
            } catch (IOException | InterruptedException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        // A cached pool gives each exchange its own thread, so a response held at the gate does
        // not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The filter lists every AudioCache broadcast the tests await, plus the downloader's
        // progress broadcast.
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "CANCELLED", "SAVED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // An intent matches a filter only if each of its categories is in the filter, so
        // broadcasts that carry the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // a new process: no cache map in memory
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Podcast32441_cache.dat", null);
        bindService();
    }

    @After
    public void tearDown() {
        gate.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    // creates the service and gets it through its binder, as the screens do, then selects the shared cache file
    private void bindService() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder, and the service instance is read back through its
        // serviceRef.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
        service.setCurrentFile("audio_cache.dat");
        // The broadcast is consumed here, so no test later mistakes it for an ERROR of its own.
        await("ERROR"); // its file does not exist yet
    }

    // what a screen sends when the service is not bound
    private void send(String action, String url) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // withIntent sets the intent that startCommand delivers. It goes with flags 0 and a fresh
        // start id.
        controller.withIntent(intent.putExtra(P + "extra.FROM_URI", url)).startCommand(0, ++startId);
    }

    // runs the main looper, and the cache's worker services on the intents started for them
    private void runWorkers() throws Exception {
        // Runs the work posted to the main looper, which may start more services.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes each started intent once, in order, until none is left.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (!workers.containsKey(type))
                workers.put(type, Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get());
            workers.get(type).onStartCommand(next, 0, ++startId);
        }
    }

    private Intent await(String action) throws Exception {
        // Polls every 5 ms for up to 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                // A suffix match, so "PROGRESS" finds the FileDownloader broadcast and "ERROR"
                // finds the AudioCache one. Only the first broadcast with that action is taken,
                // whatever its URL.
                if (intent.getAction().endsWith(".broadcast." + action)) {
                    // Removing while iterating is allowed here only because the method returns at
                    // once.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            // Workers run only after a scan finds nothing, so broadcasts already queued are
            // returned before any more work is done.
            runWorkers();
        }
        // fail throws, so the return below never runs.
        fail("no " + action + " broadcast");
        return null;
    }

    private Intent awaitFor(String action, String url) throws Exception {
        Intent intent = await(action);
        // The broadcast matched first must belong to this URL. A broadcast for another download
        // makes the test fail.
        assertEquals(url, intent.getStringExtra(P + "extra.FROM_URI"));
        return intent;
    }

    private String download(String name) throws Exception {
        String url = base + name;
        send("DOWNLOAD", url);
        File file = new File(awaitFor("DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(audio.length, file.length());
        return url;
    }

    private boolean inForeground() {
        // True only while a notification was set as foreground and foreground has not been stopped
        // since.
        return shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
    }

    @Test
    public void downloadsIntoTheCacheWithProgressThenAnswersAlreadyInCache() throws Exception {
        String url = base + "slow-track.mp3";
        send("DOWNLOAD", url);
        // PROGRESS arrives while the server holds back the second half, so the download is still
        // running at this point.
        await("PROGRESS");
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(inForeground());
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The progress is above 0 because the first 32768 bytes have been received.
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // Lets the server send the remaining 32768 bytes.
        gate.countDown();

        String path = awaitFor("DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH");
        assertEquals(audio.length, new File(path).length());
        assertEquals(path, service.getFilePath(url));
        assertTrue(service.hasCachedFile(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(url));
        assertFalse(inForeground());

        // Same URL without OVERWRITE: the service answers from the cache and does not start a
        // download.
        send("DOWNLOAD", url);
        assertEquals(path, awaitFor("ALREADY_IN_CACHE", url).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(inForeground());

        // forced again: the file already there is not overwritten, the new one gets a name of its own
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.OVERWRITE", true)).startCommand(0, ++startId);
        String newPath = awaitFor("DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH");
        assertFalse(path.equals(newPath));
        assertEquals(newPath, service.getFilePath(url));
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntent() throws Exception {
        // Explicit intent for AudioService by class name. The PendingIntent uses request code 7
        // and flags 0.
        Intent play = new Intent(P + "action.PLAY").setClassName(app, P + "AudioService");
        String url = base + "track.mp3";
        service.startDownload(url, false, true, PendingIntent.getService(app, 7, play, 0));
        awaitFor("DOWNLOADED", url);
        // After the download ends, the PLAY intent is the next service start the application
        // recorded.
        assertEquals(P + "action.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsNothing() throws Exception {
        String url = base + "slow-cancel.mp3";
        service.download(url, false);
        // DOWNLOADING already carries the destination path, kept here to check that the file is
        // gone afterwards.
        String path = await("DOWNLOADING").getStringExtra(P + "extra.TO_PATH");
        service.cancelDownload(url);
        runWorkers(); // the cancel reaches the downloader; then the rest of the file may come
        gate.countDown();
        awaitFor("CANCELLED", url);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getState(url));
        // The partly written file is not kept after the cancel.
        assertFalse(new File(path).exists());
        assertFalse(service.hasCachedFile(url));
        assertFalse(inForeground());
    }

    @Test
    public void failedDownloadsReportTheirMessageAndEndTheNotification() throws Exception {
        String url = base + "broken.mp3";
        send("DOWNLOAD", url);
        // The error message for a 500 response includes the status code.
        assertTrue(awaitFor("ERROR", url).getStringExtra(P + "extra.ERROR_MESSAGE").contains("500"));
        assertEquals(CacheItem.CacheState.ERROR, service.getState(url));
        assertFalse(inForeground());

        url = base + "page.mp3";
        send("DOWNLOAD", url);
        assertTrue(awaitFor("ERROR", url).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // getFilePath still gives a path for the URL, but no file was left there.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.hasCachedFile(url));
        assertFalse(inForeground());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = download("track.mp3");
        String path = service.getFilePath(url);
        send("DELETE", url);
        assertEquals(path, awaitFor("DELETED", url).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasCachedFile(url));
    }

    @Test
    public void aDownloadEndingAfterTheScreenSwitchedCacheFilesIsRecordedInItsOwnFile() throws Exception {
        String url = base + "slow-switch.mp3";
        service.download(url, false);
        await("DOWNLOADING");
        // Switched while the transfer is held at the gate, before it can finish.
        service.setCurrentFile("Podcast32441_cache.dat");
        await("ERROR"); // not written yet
        gate.countDown();
        awaitFor("DOWNLOADED", url); // once AudioCacheUpdater has written audio_cache.dat
        assertFalse(inForeground());
        // The current file is now Podcast32441_cache.dat, and the download is not listed in it.
        assertFalse(service.hasCachedFile(url));

        AudioCacheService.putCache("audio_cache.dat", null); // read it back from the file
        service.setCurrentFile("audio_cache.dat");
        assertEquals("audio_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        // Found only after audio_cache.dat was read from disk, which shows the entry was written
        // to that file.
        assertTrue(service.hasCachedFile(url));
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void aDownloadAskedForBeforeAScreenChoseTheCacheFileIsKeptInThatFile() throws Exception {
        // Discards the bound service from setUp to act as a fresh process.
        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null); // a new process
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Taken from the controller, not through onBind, so no screen is bound.
        service = controller.get();
        String url = base + "track.mp3";
        send("DOWNLOAD", url); // the service started by the intent, no screen bound yet
        // The file is chosen only after the DOWNLOAD intent has been sent.
        service.setCurrentFile("audio_cache.dat");
        awaitFor("DOWNLOADED", url);
        assertTrue(service.hasCachedFile(url));
    }

    @Test
    public void theCacheIsSavedAndLoadedBackMergedWithTheScreensCacheFile() throws Exception {
        // an older version kept this screen's downloads in its own cache file
        service.setCurrentFile("Podcast32441_cache.dat");
        await("ERROR"); // not written yet
        String episode = download("episode.mp3");
        // Dropped so the loops below only see saves that happen from here on.
        broadcasts.clear(); // the saves done so far
        service.setCurrentFile("audio_cache.dat"); // saves Podcast32441_cache.dat
        // that save ends first: its end counts every change made until then as saved
        while (!"Podcast32441_cache.dat".equals(await("SAVED").getStringExtra(P + "extra.FILENAME")));
        String track = download("track.mp3");
        // audio_cache.dat is saved: by the save the download's end starts, or else by this request
        AudioCacheService.requestSaveCache(app, service);
        Intent saved;
        do saved = await("SAVED"); while (!"audio_cache.dat".equals(saved.getStringExtra(P + "extra.FILENAME")));
        // The older screen's file is still on disk before the restart.
        assertTrue(app.getFileStreamPath("Podcast32441_cache.dat").exists());
        controller.destroy();

        // the next start of the app, as a screen binds the service
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Podcast32441_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Bound with an empty Intent. The test relies only on the binder handing back the
        // instance.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
        service.setCurrentFile("audio_cache.dat");
        service.preloadFile("Podcast32441_cache.dat");
        // await takes the first match, so these two lines also check that the files load in the
        // order requested.
        assertEquals("audio_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("Podcast32441_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        // Both URLs are now found through audio_cache.dat, including the episode that was first
        // recorded in the other file.
        for (String url : new String[] {track, episode}) {
            assertTrue(service.hasCachedFile(url));
            assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(url));
            assertTrue(new File(service.getFilePath(url)).exists());
        }
        File merged = app.getFileStreamPath("Podcast32441_cache.dat"); // deleted in the background
        // Waits up to 100 × 50 ms = 5 s for the background deletion.
        for (int i = 0; i < 100 && merged.exists(); i++) Thread.sleep(50);
        assertFalse(merged.exists());
    }
}

