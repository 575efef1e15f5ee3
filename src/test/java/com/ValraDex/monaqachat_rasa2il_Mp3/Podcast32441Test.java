/*
 * Checks the Podcast32441 list screen and its episode screen from outside, through the shared
 * harness. Each test opens the list as the home screen would, then taps rows and menu items.
 * Meanwhile await runs the main looper and hands every started service its intent until the
 * expected state shows. The episode list reaches the screen through the playlist manager, playback
 * goes through the one AudioService both screens bind to, and downloads land in AudioCacheService.
 * The @Test methods declared in PodcastScreenHarness run for this class as well, under the name
 * passed up here.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Podcast32441 and its episode screen, started as the home screen starts them, with their services running. */
@RunWith(RobolectricTestRunner.class)
public class Podcast32441Test extends PodcastScreenHarness {

    /**
     * The name picks the list class, its _Episode class and its _PlaylistManager class by
     * reflection; if any is missing, construction throws and every test in the class fails.
     */
    public Podcast32441Test() throws Exception {
        super("Podcast32441");
    }

    @Test
    public void episodeListComesFromTheFeedThroughTheManagerAndRefreshes() throws Exception {
        Activity screen = openList();
        assertEquals("Episode one", rowText(0, R.id.row_title));
        assertEquals("Episode two", rowText(1, R.id.row_title));
        // On a first start the list asks its manager for LOAD and then EXPAND. managerActions
        // records each as the part of the intent action after its last dot, once the manager
        // reports a settled status.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());

        MenuItem refresh = menuItem(screen, R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView()); // the spinner
        // The spinner stays in the refresh item's action view until the refresh finishes, so its
        // removal marks the end.
        await(() -> refresh.getActionView() == null);
        assertEquals("Episode two", rowText(1, R.id.row_title));
        list.close();

        // the next start loads the saved list
        managerActions.clear();
        openList();
        assertEquals("Episode one", rowText(0, R.id.row_title));
        assertTrue(managerActions().contains("LOAD"));
        // The field is read directly because the call just before already waited for the manager;
        // the saved list must come back without a second EXPAND.
        assertFalse(managerActions.contains("EXPAND"));
    }

    @Test
    public void aRowTapAndGoToCurrentTrackOpenTheEpisode() throws Exception {
        openList();
        ActivityController<? extends Activity> controller = openEpisode(1);
        Activity episode = controller.get();
        assertEquals("Episode two", text(episode, R.id.title_text));
        // The track text counts from one, so index 1 of two episodes reads 2 of 2.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2025"));
        assertEquals("The second short episode.", text(episode, R.id.description_text));
        episode.findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        assertEquals("Playing", text(episode, R.id.status_text));

        back(controller);
        // Once a track plays, the list shows the item for jumping to it, and the intent that item
        // starts carries the playing track's index, 1 here.
        assertTrue(menuItem(list.get(), R.id.goto_current_track).isVisible());
        shadowOf(list.get()).clickMenuItem(R.id.goto_current_track);
        assertEquals(1, shadowOf(list.get()).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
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
        // Every source reports 60000 ms to the shadow player, and three seconds of looper time
        // move the shown position to 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", time.getText().toString());

        pause.performClick();
        await(() -> play.getVisibility() == View.VISIBLE);
        assertEquals("Paused", text(episode, R.id.status_text));
        // Half a second hides the time and the next half second shows it again, so the paused
        // blink runs on a one-second cycle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility()); // the time blinks while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        drag(bar, 0.5f);
        // Half of the 60000 ms length is 30000; the delta of 1000 absorbs rounding from the bar's
        // pixel width.
        assertEquals(30000, bar.getProgress(), 1000);
        // The paused player is moved to the dragged position, and the time text follows it in the
        // same format.
        assertEquals(bar.getProgress(), audio().getPosition());
        assertEquals(TimeFormatter.formatMillis(bar.getProgress()), time.getText().toString());

        play.performClick(); // resumes there
        await(() -> audio().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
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
        // The Play entry is left out of the row's context menu while that row's track is playing.
        assertNull(contextItem(1, R.string.audio_context_menu_play));
        fromListMenu(1, R.string.audio_context_menu_pause);
        await(() -> audio().isPaused());
        fromListMenu(1, R.string.audio_context_menu_stop);
        await(() -> audio().isStopped());
    }

    @Test
    public void aDownloadedEpisodeIsDeletedFromTheListsContextMenuAndTheEpisodesMenu() throws Exception {
        String[] urls = webFeed();
        openList();
        chooseDownloadMode(list);
        ActivityController<? extends Activity> controller = openEpisode(1);
        // downloadWithPlay releases the gate, so every later enclosure request in this test is
        // served whole.
        downloadWithPlay(controller.get(), urls[1]);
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
        // Download mode is still set, so Play fetches the episode again, at once now that the gate
        // is open.
        await(() -> cache().hasCachedFile(urls[1]));
        assertTrue(menuItem(episode, R.id.delete).isVisible());
        // The path is read before Delete so the file's absence can be checked afterwards.
        String path = cache().getFilePath(urls[1]);
        shadowOf(episode).clickMenuItem(R.id.delete);
        await(() -> text(episode, R.id.status_text).equals(app.getString(R.string.status_deleted)));
        assertFalse(new File(path).exists());
        assertFalse(menuItem(episode, R.id.delete).isVisible());
    }
}
