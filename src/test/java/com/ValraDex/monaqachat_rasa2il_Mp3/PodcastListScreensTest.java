/*
 * Runs each test here, and each @Test method inherited from PodcastScreenHarness, once for
 * Podcast32440 and once for Podcast28936. For each run the harness resolves that screen's list,
 * episode and playlist manager classes from the name. The steps follow the Podcast32441 tests.
 * They add checks on the toolbar title and the row status, a Play tap that comes before any looper
 * work, a position kept across a stop and a reopen, and a source the player cannot open. The
 * harness's setUp and tearDown rebuild the services and open screens for every run.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The podcast list screens Podcast32440 and Podcast28936 and their episode screens, started as the
 * home screen starts them, with their services running: the same steps for both.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastListScreensTest extends PodcastScreenHarness {

    /**
     * The {0} pattern names each run after its screen, so a failure shows which screen it came
     * from.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each inner array is one set of constructor arguments, giving two runs of the whole
        // class.
        return Arrays.asList(new Object[][] {{"Podcast32440"}, {"Podcast28936"}});
    }

    public PodcastListScreensTest(String name) throws Exception {
        super(name);
    }

    @Test
    public void episodeListComesFromTheFeedThroughTheManagerAndRefreshes() throws Exception {
        Activity screen = openList();
        // The title is looked up by resource name, in the package that P names without its
        // trailing dot; for Podcast32440 the name looked up is Podcast32440_activity_title.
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
        // Back on the list, the playing episode's row shows the same status text as the episode
        // screen.
        assertEquals("Playing", rowText(1, R.id.row_status));
        assertTrue(menuItem(list.get(), R.id.goto_current_track).isVisible());
        shadowOf(list.get()).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The item opens the episode class, not the list, with the playing track's index.
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));

        // Play tapped before the screen's services have answered
        ActivityController<? extends Activity> again = Robolectric.buildActivity(episodeClass, intent).create().start().resume();
        // Registered so tearDown closes it with the other screens.
        screens.add(again);
        // No await runs between building the screen and the tap, so nothing posted to the main
        // looper has run yet; the tap must still start playback once await runs it.
        again.get().findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        assertEquals("Playing", text(again.get(), R.id.status_text));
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

        // Checks at most twelve times, 100 ms apart, so the time must hide within 1.2 seconds of
        // playing; the loop ends at the first hidden check.
        for (int i = 0; i < 12 && time.getVisibility() == View.VISIBLE; i++) // the time blinks while it plays
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, time.getVisibility());
        pause.performClick();
        await(() -> play.getVisibility() == View.VISIBLE);
        assertEquals("Paused", text(episode, R.id.status_text));
        // Paused, the time must read visible after two seconds, unlike the playing blink that hid
        // it above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, time.getVisibility()); // and shows where it was paused

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        drag(bar, 0.5f);
        // A drag to half of the 60000 ms source lands near 30000 ms, and the paused player follows
        // it.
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
        // Two seconds of play move the position off zero, so the later wait for position 0 only
        // passes once the Rewind entry has acted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fromListMenu(1, R.string.audio_context_menu_pause);
        await(() -> audio().isPaused());
        fromListMenu(1, R.string.audio_context_menu_rewind);
        await(() -> audio().getPosition() == 0);
        fromListMenu(1, R.string.audio_context_menu_stop);
        await(() -> audio().isStopped());
    }

    @Test
    public void aDownloadedEpisodeIsDeletedFromTheListsContextMenuAndTheEpisodesMenu() throws Exception {
        String[] urls = webFeed();
        openList();
        chooseDownloadMode(list);
        ActivityController<? extends Activity> controller = openEpisode(1);
        downloadWithPlay(controller.get(), urls[1]);
        // Playback is stopped before the Delete entry is used from the list.
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        await(() -> audio().isStopped());
        back(controller);
        fromListMenu(1, R.string.audio_context_menu_delete);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // Both the cached file and the row's Delete entry must be gone once the toast shows.
        assertFalse(cache().hasCachedFile(urls[1]));
        assertNull(contextItem(1, R.string.audio_context_menu_delete));

        // downloaded again, then deleted from the episode screen's options menu
        controller = openEpisode(1);
        Activity episode = controller.get();
        episode.findViewById(R.id.play).performClick();
        // With download mode still chosen and the gate already open, Play downloads the episode
        // again in full.
        await(() -> cache().hasCachedFile(urls[1]));
        assertTrue(menuItem(episode, R.id.delete).isVisible());
        String path = cache().getFilePath(urls[1]);
        shadowOf(episode).clickMenuItem(R.id.delete);
        await(() -> text(episode, R.id.status_text).equals(app.getString(R.string.status_deleted)));
        assertFalse(new File(path).exists());
        assertFalse(menuItem(episode, R.id.delete).isVisible());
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
        // 0.28 of the 60000 ms length is about 16800 ms, read back from the service as the kept
        // value.
        drag((SeekBar) episode.findViewById(R.id.seekbar), 0.28f);
        int kept = audio().getPosition();
        shadowOf(episode).clickMenuItem(R.id.stop);
        await(() -> audio().isStopped());
        back(controller);

        episode = openEpisode(0).get();
        // After the stop and a new episode screen, the seek bar already shows the kept position
        // before Play.
        assertEquals(kept, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        episode.findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        // Playback resumes within 100 ms of the kept position.
        assertEquals(kept, audio().getPosition(), 100);
    }

    @Test
    public void anEpisodeThatCannotBePlayedKeepsTheErrorInView() throws Exception {
        // The shadow player throws this IOException when given the first episode's address as its
        // source; webFeed also starts the server and saves the playlist.
        ShadowMediaPlayer.addException(DataSource.toDataSource(webFeed()[0]), new IOException("missing"));
        openList();
        Activity episode = openEpisode(0).get();
        episode.findViewById(R.id.play).performClick();
        // A failed start ends with the service stopped, not playing.
        await(() -> audio().isStopped());
        assertEquals(app.getString(R.string.cache_state_error), text(episode, R.id.status_text));
        // The error text stays after the stop and Play is visible again.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }
}
