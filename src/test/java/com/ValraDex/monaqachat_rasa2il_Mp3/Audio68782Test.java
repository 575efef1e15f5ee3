/*
 * Takes the audio screen Audio68782, with its own list of two sound tracks, through a user's
 * steps. Tests start it with open(), act through rows, buttons, menus and context menus, and then
 * read back the screen and the player service. Leaving with pause, stop and destroy and opening
 * again checks what the screen keeps. trackInfo wraps each track-info request: it waits for the
 * info dialog and checks that the busy dialog showed. Because of how Robolectric keeps dialogs,
 * tests reopen or recreate the screen between requests. serviceHolds swaps in a three-track
 * playlist before open() for the stream, web and missing-file cases.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The audio screen Audio68782, opened from the home screen and used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio68782Test extends AudioScreenHarness {

    public Audio68782Test() {
        // 3 is this screen's row on the home screen, and it is passed to the harness along with
        // the name.
        super("Audio68782", 3);
    }

    /**
     * Asks for a row's track info and waits for the background look-up to end with the info dialog.
     * Robolectric's activity keeps a removed dialog shown and prepares a dialog only when it makes
     * it, so each look-up here runs on a screen that has not shown the info dialog yet.
     */
    private Dialog trackInfo(int position) throws InterruptedException {
        // The dialog that was latest before the request is kept so the wait can tell a new dialog
        // from an old one.
        final Dialog before = ShadowDialog.getLatestDialog();
        contextMenu(position, R.string.audio_context_menu_track_info);
        // The loop waits at most 500 rounds of 10 ms, about five seconds, until the latest dialog
        // is both new and a support AlertDialog. Each round idles the main looper so that results
        // posted by the background look-up can run.
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == before
                || !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The busy dialog showed while the look-up ran, and is gone.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // If the ProgressDialog is still the latest dialog it is last in the list; otherwise it
        // sits second to last, just before the info dialog.
        ProgressDialog busy = (ProgressDialog) shown.get(shown.size() - (ShadowDialog.getLatestDialog() instanceof ProgressDialog ? 1 : 2));
        assertEquals(app.getString(R.string.getting_track_info), shadowOf(busy).getMessage().toString());
        assertNull(shadowOf(a).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    /** A playlist of this screen (same key) that the service holds already, as after an earlier visit. */
    private void serviceHolds(String... files) {
        // Each call passes three paths, one for each title, description and type listed here, in
        // order: a live stream, a web song and an asset.
        player.get().setPlaylist(new Playlist.PlaylistBuilder("Audio68782/playlist_488799_409637_68782", "Audio 68782").addTracks(files,
                new String[] {"Radio", "Song", "Lost"}, new String[] {"A live radio", "A song on the web", "A lost sound"},
                new String[] {"live_stream", "audio", "asset"}).build());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void playlistShowsItsTracksAndTheListPositionComesBack() {
        open(null);
        assertEquals(app.getString(R.string.Audio68782_activity_title), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Sound one", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("The second short sound", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        // The screen's own playlist has exactly two rows.
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // The screen holds about one row: the user scrolls to the second, leaves and comes back.
        ((RecyclerView) a.findViewById(R.id.recycler)).scrollToPosition(1);
        idle();
        // After the whole leave sequence, the reopened screen must start at row 1 by itself.
        screen.pause().stop().destroy();
        open(null);
        assertEquals(1, firstFullyShownRow());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsSteerIt() {
        open(null);
        row(1).performClick();
        idle();
        assertEquals("Sound two", text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        // 2:00 is the 120000 ms track length, and after 5000 ms of looper time the current time
        // reads 0:05.
        assertEquals("2:00", text(R.id.time_total));
        idleFor(5000);
        assertEquals("0:05", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        // A drag to 95000 ms moves the player there and shows 1:35, that is 95 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 95000, true);
        idle();
        assertEquals(95000, player.get().getPosition());
        assertEquals("1:35", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.get().isPaused());
        // Paused, the current time blinks.
        idleFor(500);
        // Half a second into the pause, the blink has hidden the current time.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        // From Sound two, prev goes back to Sound one and next returns to Sound two.
        click(R.id.prev);
        assertEquals("Sound one", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Sound two", text(R.id.track_title));
        // Stop from the menu leaves play shown and resets the time to 0:00.
        menu(R.id.stop);
        assertTrue(player.get().isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void anotherScreenOpenedWhileThisOnePlaysCanBeLeft() throws Exception {
        open(null);
        // Row 0 starts, then the screen is torn down completely, and playback is expected to carry
        // on in the service.
        row(0).performClick();
        idle();
        screen.pause().stop().destroy();
        // The other audio screens, which keep their playlist's state when left.
        for (int position : new int[] {0, 1, 2}) {
            // Each pass opens a fresh home activity, clicks list position 0, 1 or 2, and runs the
            // activity named in the started intent through a full lifecycle with that intent.
            Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
            ((ListView) home.findViewById(R.id.list)).performItemClick(null, position, position);
            Intent intent = shadowOf(home).getNextStartedActivity();
            // asSubclass turns the named class into an Activity type for buildActivity, and throws
            // if the class is not one.
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().pause().stop().destroy();
        }
        // None of the screens opened and left may stop what this screen started.
        assertTrue(player.get().isPlaying());
    }

    @Test
    public void shuffleAndRepeatSteerTheServiceShowTheirStateAndAreKept() {
        open(null);
        ImageButton shuffle = (ImageButton) a.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) a.findViewById(R.id.indicator_repeat);
        // The shuffle tint before any click is the inactive colour that the later states are
        // compared with.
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
        // Three taps in all: ONE_TRACK with its icon, then the next mode, then off, which puts the
        // inactive tint on the repeat indicator.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, ((PorterDuffColorFilter) repeat.getColorFilter()).getColor());

        // The menu sets the modes directly. After reopening, both checked items and the active
        // repeat tint show they were kept.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        screen.pause().stop().destroy();
        open(null);
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(active, ((PorterDuffColorFilter) ((ImageButton) a.findViewById(R.id.indicator_repeat)).getColorFilter()).getColor());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        open(null);
        // Before any track is chosen, share names the app itself.
        menu(R.id.share);
        assertEquals("Listening to " + app.getString(R.string.app_name), shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Share from row 1's context menu sends a plain-text ACTION_SEND naming that row, whatever
        // is playing.
        contextMenu(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Sound two", sent.getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        idle();
        menu(R.id.share);
        assertEquals("Listening to Sound one", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsThenMakesTheTrackTheRingtone() throws Exception {
        // This screen runs only the shared permission flow for set as ringtone.
        setAsRingtoneThroughBothPermissions();
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetOrAFileAndTheItemAloneWhenItCannotBeRead() throws Exception {
        // Tags under asset(2) show for row 1. No album is given, so its line must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(asset(2), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Reader");
        ShadowMediaMetadataRetriever.addMetadata(asset(2), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(null);
        Dialog info = trackInfo(1);
        assertEquals("Sound two", text(info, R.id.title_text));
        assertEquals("The Reader", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("The second short sound", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // A song on the web (its tags read from its address), and a sound missing from the assets.
        screen.pause().stop().destroy();
        // This address serves only as the base of the web song's path. Nothing in this test serves
        // it, and the tags come from the retriever shadow.
        String web = "http://127.0.0.1:9/";
        // missing.wav is typed asset but is not among the assets, so its dialog shows only what
        // the playlist holds.
        serviceHolds(web, web + "song.mp3", "missing.wav");
        ShadowMediaMetadataRetriever.addMetadata(web + "song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web Songs");
        open(null);
        info = trackInfo(1);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Web Songs", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // The screen is reopened before the third request, because trackInfo needs a screen that
        // has not shown the info dialog yet.
        screen.pause().stop().destroy();
        open(null);
        info = trackInfo(2);
        assertEquals("Lost", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A lost sound", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusFromItsServer() throws Exception {
        // serve answers 200 with this body. As the asserts read it, the body gives 12 and 9
        // current listeners, a peak of 30, a maximum of 100, a bitrate of 128 and the title
        // Morning Show.
        String radio = serve(200, "<html><body>12,1,30,100,9,128,Morning Show</body></html>");
        serviceHolds(radio, radio + "song.mp3", "missing.wav");
        open(null);
        Dialog info = trackInfo(0);
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Morning Show", text(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + nl + app.getString(R.string.metadata_current_listeners, 12, 9) + nl
                + app.getString(R.string.metadata_peak_listeners, 30) + nl + app.getString(R.string.metadata_max_listeners, 100) + nl
                + app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertEquals("A live radio", text(info, R.id.description_text));
    }

    @Test
    public void aStreamWithoutAStatusIsShownAloneAndItsServerNotAskedAgain() throws Exception {
        // The body holds no status, so the look-up fails and only the item shows.
        String radio = serve(200, "<html><body>Not a stream</body></html>");
        serviceHolds(radio, radio + "song.mp3", "missing.wav");
        open(null);
        for (int i = 0; i < 2; i++) {
            Dialog info = trackInfo(0);
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("A live radio", text(info, R.id.description_text));
            // Turned, the screen is made anew and still knows the stream.
            a = screen.recreate().get();
            // Idling lets the recreated screen finish its setup before the next request.
            // Recreating also gives trackInfo a screen that has not shown the info dialog.
            idle();
        }
        // The server was asked once, though the stream was looked up twice.
        assertEquals(1, requests);
    }

    @Test
    public void refreshIsOfferedOnlyForAPlaylistThatExpands() {
        open(null);
        // Audio68782's tracks are assets: nothing to expand, so no refresh action.
        assertFalse(Playlist.isExpandable(a, R.array.Audio68782_track_types, R.array.Audio68782_track_files));
        assertNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        open(null);
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, and the up arrow is among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Up must start Activity000 and also finish this screen.
        assertEquals(Activity000.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
