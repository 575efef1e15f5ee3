/*
 * Drives the Audio68778 screen through its harness the way a user would: open shows it, optionally
 * with extras; rows, buttons, the toolbar and context menus are clicked; and idle or idleFor
 * advance the clock before each check. serviceHolds replaces the playlist the player service
 * holds, and serve returns the address of a test server answering with a given status and body, so
 * stream and web tracks can stand next to the screen's own asset tracks.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The audio screen Audio68778, opened from the home screen and used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio68778Test extends AudioScreenHarness {

    private static final String KEY = "Audio68778/playlist_488799_409637_68778";

    public Audio68778Test() {
        super("Audio68778", 0);
    }

    @Before
    public void setUpMediaTypes() {
        // The device's media types.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // SetRingtoneService looks the MIME type up by file extension, so wav and mp3 must be
        // known to the shadowed map.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
    }

    /** A playlist of the screen (same key) that the service already holds, with items at the server. */
    private void serviceHolds(String[] files, String[] types) {
        // Titles and descriptions are fixed and pair with files and types by position: files[0] is
        // Radio and files[1] is Song.
        player.get().setPlaylist(new Playlist.PlaylistBuilder(KEY, "Audio 68778").addTracks(files,
                new String[] {"Radio", "Song"}, new String[] {"A live radio", "A song on the web"}, types).build());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void playlistShowsItsTracksAndTheListPositionComesBack() {
        open(null);
        assertEquals("Track one", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("The second short track", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Before anything plays, the title shows the no_track text.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // The screen holds about one row: the user scrolls to the second, leaves and comes back.
        ((RecyclerView) a.findViewById(R.id.recycler)).scrollToPosition(1);
        idle();
        assertEquals(1, firstFullyShownRow());
        screen.pause().stop().destroy();
        open(null);
        // Row 1 must be the first fully shown row both after the scroll and after the screen is
        // destroyed and opened anew, so the list position outlives the activity.
        assertEquals(1, firstFullyShownRow());
    }

    @Test
    public void aTappedRowPlaysWithItsTitleTimesAndSeekBar() {
        open(null);
        row(1).performClick();
        idle();
        assertEquals("Track two", text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        // The seek bar's range is the track length in ms: 2:00 matches a max of 120000, and after
        // idleFor(5000) the clock reads 0:05.
        assertEquals("2:00", text(R.id.time_total));
        idleFor(5000);
        assertEquals("0:05", text(R.id.time_current));

        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(120000, seekBar.getMax());
        // onProgressChanged with fromUser true stands for a drag; 95000 ms seeks the player and
        // shows as 1:35.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 95000, true);
        idle();
        assertEquals(95000, player.get().getPosition());
        assertEquals("1:35", text(R.id.time_current));
    }

    @Test
    public void aTrackThatFailsToPlayShowsItsErrorInTheTitle() throws Exception {
        // The exception is registered for asset(1), the data source row 0 plays, so setting Track
        // one's source fails.
        ShadowMediaPlayer.addException(asset(1), new java.io.IOException("no decoder"));
        open(null);
        row(0).performClick();
        idle();
        assertTrue(player.get().isStopped());
        // After the failure the player is stopped and the title carries the error instead of the
        // track name.
        assertEquals("Unable to play Track one", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackAndTheTransportButtonsSteerPlayback() {
        Bundle extras = new Bundle();
        // AutoPlayTrack 0 starts the first track as the screen opens, with no tap.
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
        // The blink alternates every 500 ms: hidden after the first half second, shown again after
        // the second.
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(player.get().isPlaying());
        // next and prev move along the playlist, to Track two and then back to Track one.
        click(R.id.next);
        assertEquals("Track two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track one", text(R.id.track_title));

        menu(R.id.stop);
        // stop from the menu leaves the player stopped, shows play and resets the current time to
        // 0:00.
        assertTrue(player.get().isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatPersistSteerTheServiceAndShowTheirState() {
        open(null);
        ImageButton shuffle = (ImageButton) a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's colour filter is read before any change, so later states can be
        // compared with it.
        int inactive = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();

        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        int active = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        assertTrue(active != inactive);

        // Each tap moves repeat on, first to ONE_TRACK with the repeat-one icon, then to
        // ALL_TRACKS with the plain repeat icon.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Menu items set the modes directly rather than cycling them; turning shuffle off gives
        // its indicator the inactive colour again.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertEquals(inactive, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());

        // Kept for the next visit (and for every audio screen).
        screen.pause().stop().destroy();
        open(null);
        repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        // After reopening, ONE_TRACK shows the repeat-one icon tinted with the active colour, and
        // its menu item is checked.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(active, ((PorterDuffColorFilter) repeat.getColorFilter()).getColor());
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheListeningToText() {
        open(null);
        // Sharing from the context menu names the row it was opened on, Track two, even though
        // nothing plays yet; the toolbar share later names the track now playing.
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
        setAsRingtoneThroughBothPermissions();
    }

    @Test
    public void setAsSoundIsRefusedWithoutStorageOrForALiveStreamAndAFailedCopyAnswersError() throws Exception {
        // The permission is granted but storage is not yet mounted, so the first request is
        // refused with a toast naming the alarm sound.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open(null);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, "alarm sound"), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.pause().stop().destroy();
        // The server is stopped right after it gives its address, so down points at nothing that
        // answers.
        String down = serve(200, "");
        server.stop(0);
        server = null;
        // Row 0 becomes a live stream and row 1 a song under the dead address.
        serviceHolds(new String[] {down, down + "song.mp3"}, new String[] {"live_stream", "audio"});
        open(null);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        // A live stream is refused before any copy is tried.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, "notification sound"), ShadowToast.getTextOfLatestToast());
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        // The song's copy cannot reach the server, so SetRingtoneService answers ERROR and no
        // default notification sound is set.
        assertEquals(P + "SetRingtoneService.ERROR", answers.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // Title, artist, album and year are registered for row 0's asset; no genre is, which
        // TrackInfo.read allows.
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_TITLE, "First");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Reader");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Short Tracks");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(null);
        contextMenu(0, R.string.audio_context_menu_track_info);

        Dialog info = waitForDialog(android.support.v7.app.AlertDialog.class);
        // The busy dialog was shown just before the info dialog, so it is the second-to-last of
        // the shown dialogs.
        ProgressDialog busy = (ProgressDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals(app.getString(R.string.getting_track_info), shadowOf(busy).getMessage().toString());
        assertEquals("First", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Reader", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Short Tracks", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("The first short track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // For an asset the shoutcast line is hidden, and the description comes from the playlist
        // item, not from the tags.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusFromItsServer() throws Exception {
        // The page parses as 12 current, status 1, peak 30, max 100, unique 9, bitrate 128 and
        // song Morning Show.
        String radio = serve(200, "<html><body>12,1,30,100,9,128,Morning Show</body></html>");
        serviceHolds(new String[] {radio, radio + "song.mp3"}, new String[] {"live_stream", "audio"});
        open(null);
        contextMenu(0, R.string.audio_context_menu_track_info);

        Dialog info = waitForDialog(android.support.v7.app.AlertDialog.class);
        String nl = System.getProperty("line.separator");
        // The title line is the item's title, a blank line and the song title; status 1 shows as
        // online, and the current-listeners line takes 12 and 9.
        assertEquals("Radio" + nl + nl + "Morning Show", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(app.getString(R.string.metadata_status_online) + nl + app.getString(R.string.metadata_current_listeners, 12, 9) + nl
                + app.getString(R.string.metadata_peak_listeners, 30) + nl + app.getString(R.string.metadata_max_listeners, 100) + nl
                + app.getString(R.string.metadata_bitrate, 128), ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        assertEquals("A live radio", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aFailedStreamLookUpShowsTheItemAloneAndIsNotRepeated() throws Exception {
        // A 404 status page makes the stream look-up fail, so the dialog shows only the item's
        // title and description.
        String radio = serve(404, "Not here");
        serviceHolds(new String[] {radio, radio + "song.mp3"}, new String[] {"live_stream", "audio"});
        // The artist is registered for the song's web address, which is only used at the end.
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
        // requests stays 1, so the second ask for row 0 reached no server.
        assertEquals(1, requests);

        // A song on the web: its tags, read from its address.
        screen.pause().stop().destroy();
        open(null);
        contextMenu(1, R.string.audio_context_menu_track_info);
        info = waitForDialog(android.support.v7.app.AlertDialog.class);
        assertEquals("Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Row 1 is not a stream, so its tags are read from the address and the registered artist
        // appears.
        assertEquals("Web Singer", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void refreshIsOfferedOnlyForAnExpandablePlaylist() {
        open(null);
        // Audio68778's tracks are assets: nothing to expand, so no refresh action.
        assertNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // The missing refresh action agrees with Playlist.isExpandable on the screen's own arrays.
        assertFalse(Playlist.isExpandable(a, R.array.Audio68778_track_types, R.array.Audio68778_track_files));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        open(null);
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        // Every ImageButton among the toolbar's children is clicked, and that includes the up
        // arrow.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent up = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // Up starts Activity000 and finishes this screen.
        assertTrue(a.isFinishing());
    }
}
