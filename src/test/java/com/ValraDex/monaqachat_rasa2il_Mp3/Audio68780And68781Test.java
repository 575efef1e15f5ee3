/*
 * Runs the same user-level checks on two audio screens, once for each row of the parameter table,
 * starting each screen with open() and driving it through the harness's row clicks, buttons, menus
 * and context menus. Each test reads back both what the screen shows and what the player service
 * holds through player.get(). Several tests leave the screen with pause, stop and destroy and then
 * open it again, to check that the list position, the play modes or a stream look-up outlast the
 * screen. serviceHolds runs before open() and swaps in a two-track playlist, so the track-info and
 * ringtone paths meet live streams and web files. setUpMediaTypes runs before every test.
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
import java.util.Arrays;
import java.util.Collection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The audio screens Audio68780 and Audio68781, opened from the home screen and used as a user uses them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio68780And68781Test extends AudioScreenHarness {

    /**
     * Each row gives the screen's name, its row on the home screen and the word its track titles
     * use, and the name also labels each run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // homeRow 1 or 2 later decides which activity title upReturnsToTheHomeScreen expects.
        return Arrays.asList(new Object[][] {{"Audio68780", 1, "Song"}, {"Audio68781", 2, "Clip"}});
    }

    /** The screen's tracks are "<word> one", "<word> two", described as "The first short <word>". */
    private final String word;

    public Audio68780And68781Test(String name, int homeRow, String word) {
        super(name, homeRow);
        this.word = word;
    }

    @Before
    public void setUpMediaTypes() {
        // The device's media types.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
    }

    /** A playlist of the screen (same key) that the service already holds: a radio and a song on the web. */
    private void serviceHolds(String radio) {
        // For "Audio68780", substring(5) drops "Audio" and leaves "68780", so the key becomes
        // "Audio68780/playlist_488799_409637_68780".
        String key = name + "/playlist_488799_409637_" + name.substring(5);
        // Paths pair index by index with the titles, descriptions and types, so row 0 is the live
        // stream at radio and row 1 is radio + "song.mp3" typed audio.
        player.get().setPlaylist(new Playlist.PlaylistBuilder(key, name).addTracks(new String[] {radio, radio + "song.mp3"},
                new String[] {"Radio", "Song"}, new String[] {"A live radio", "A song on the web"},
                new String[] {"live_stream", "audio"}).build());
    }

    /**
     * The w320dp-h300dp size leaves room for about one row, so position 1 is only fully shown
     * after the scroll.
     */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void playlistShowsItsTracksAndTheListPositionComesBack() {
        open(null);
        // Titles use the word as given, and descriptions use it lower-cased, so "Song" gives "The
        // second short song". Before anything is chosen, the track title shows no_track.
        assertEquals(word + " one", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("The second short " + word.toLowerCase(), ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // The screen holds about one row: the user scrolls to the second, leaves and comes back.
        ((RecyclerView) a.findViewById(R.id.recycler)).scrollToPosition(1);
        idle();
        // This is checked before leaving, so a failure after reopening points at the restore and
        // not at the scroll.
        assertEquals(1, firstFullyShownRow());
        // After the whole leave sequence, the reopened screen must bring back row 1 by itself.
        screen.pause().stop().destroy();
        open(null);
        assertEquals(1, firstFullyShownRow());
    }

    @Test
    public void aTappedRowPlaysWithItsTitleTimesAndSeekBar() {
        open(null);
        // idle() lets the main looper run the work the click queued, so the title, buttons and
        // times are updated before they are read.
        row(1).performClick();
        idle();
        assertEquals(word + " two", text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        // Times show as minutes and seconds: the 120000 ms track reads 2:00, the same value the
        // seek bar takes as its maximum.
        assertEquals("2:00", text(R.id.time_total));
        // 5000 ms of looper time move playback on to 0:05, so the current time follows the player
        // as it runs.
        idleFor(5000);
        assertEquals("0:05", text(R.id.time_current));

        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(120000, seekBar.getMax());
        // Calling the listener with fromUser true stands for a drag. 95000 ms must become the
        // player's position and read 1:35, since 95 s is 1 min 35 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 95000, true);
        idle();
        assertEquals(95000, player.get().getPosition());
        assertEquals("1:35", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackAndTheTransportButtonsSteerPlayback() {
        Bundle extras = new Bundle();
        // AutoPlayTrack 0 in the start extras makes the screen play row 0 as soon as it opens,
        // with no tap.
        extras.putInt("AutoPlayTrack", 0);
        open(extras);
        assertEquals(word + " one", text(R.id.track_title));
        assertTrue(player.get().isPlaying());

        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // Paused, the current time blinks.
        idleFor(500);
        // After 500 ms the current time is hidden, and after another 500 ms it shows again, so the
        // blink toggles every half second while paused.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(player.get().isPlaying());
        // From row 0, next and then prev each move one track, which lands back on the first title.
        click(R.id.next);
        assertEquals(word + " two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(word + " one", text(R.id.track_title));

        // Stop comes from the toolbar menu. It leaves play shown and resets the current time to
        // 0:00.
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
        // The shuffle tint before any click is the inactive colour that the later states are
        // compared with.
        int inactive = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();

        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        // The tint must change after the click, and this active colour is reused to check the
        // repeat indicator once the screen comes back.
        int active = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        assertTrue(active != inactive);

        // Each tap on repeat moves on one mode and shows a toast: first ONE_TRACK with the
        // repeat-one icon, then ALL_TRACKS with the plain repeat icon.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The menu items set the modes directly instead of stepping through them, and switching
        // shuffle off brings back the inactive tint.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        assertEquals(inactive, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());

        // Kept for the next visit.
        screen.pause().stop().destroy();
        // The repeat indicator is found again in the reopened screen, where ONE_TRACK must show
        // through its icon, its active tint and the checked menu item.
        open(null);
        repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(active, ((PorterDuffColorFilter) repeat.getColorFilter()).getColor());
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheListeningToText() {
        open(null);
        // Share from row 1's context menu sends a plain-text ACTION_SEND saying "Listening to"
        // plus that row's title, whatever is playing.
        contextMenu(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to " + word + " two", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Once row 0 plays, the toolbar's share names the playing track instead.
        row(0).performClick();
        idle();
        menu(R.id.share);
        assertEquals("Listening to " + word + " one", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsThenCopiesTheTrackAndMakesItTheDefault() throws Exception {
        setAsRingtoneThroughBothPermissions();

        // Notification and alarm sounds, with the permissions held, are set at once.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // answers gains one entry per sound that is set, so two more sets give three entries, and
        // index 2 belongs to the alarm.
        assertEquals(3, answers.size());
        // The alarm entry carries the URI the device now reports as its default alarm sound, which
        // shows the set took effect.
        assertEquals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString(),
                answers.get(2).getStringExtra(P + "SetRingtoneService.RINGTONE_URI"));
    }

    @Test
    public void setAsSoundIsRefusedWithoutStorageOrForALiveStream() throws Exception {
        // Write permission is granted but storage is not yet mounted, so the alarm sound is
        // refused with a toast naming "alarm sound".
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open(null);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, "alarm sound"), ShadowToast.getTextOfLatestToast());

        // With storage mounted, the only reason left to refuse is that row 0 of the held playlist
        // is a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.pause().stop().destroy();
        serviceHolds("http://127.0.0.1:9/");
        open(null);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, "notification sound"), ShadowToast.getTextOfLatestToast());
        // Neither refusal adds anything to answers.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // The retriever shadow returns these tags for asset(1), the track behind row 0 in this
        // test, so the dialog can be checked field by field.
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Reader");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Short Tracks");
        ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(null);
        contextMenu(0, R.string.audio_context_menu_track_info);

        Dialog info = waitForDialog(android.support.v7.app.AlertDialog.class);
        // The busy ProgressDialog was shown just before the info dialog, so it sits second to last
        // among the shown dialogs.
        ProgressDialog busy = (ProgressDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals(app.getString(R.string.getting_track_info), shadowOf(busy).getMessage().toString());
        assertEquals(word + " one", text(info, R.id.title_text));
        assertEquals("The Reader", text(info, R.id.artist_text));
        assertEquals("Short Tracks", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("The first short " + word.toLowerCase(), text(info, R.id.description_text));
        // Title and description come from the playlist, and artist, album and year come from the
        // tags. A file gets no stream status line.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusFromItsServer() throws Exception {
        // serve answers 200 with this body. As the asserts below read it, its comma fields give 12
        // and 9 current listeners, a peak of 30, a maximum of 100, a bitrate of 128 and the title
        // Morning Show.
        serviceHolds(serve(200, "<html><body>12,1,30,100,9,128,Morning Show</body></html>"));
        open(null);
        contextMenu(0, R.string.audio_context_menu_track_info);

        Dialog info = waitForDialog(android.support.v7.app.AlertDialog.class);
        // Lines are joined with the platform separator, and the stream title follows the item
        // title after one blank line.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Morning Show", text(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + nl + app.getString(R.string.metadata_current_listeners, 12, 9) + nl
                + app.getString(R.string.metadata_peak_listeners, 30) + nl + app.getString(R.string.metadata_max_listeners, 100) + nl
                + app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertEquals("A live radio", text(info, R.id.description_text));
    }

    @Test
    public void aFailedStreamLookUpShowsTheItemAlone() throws Exception {
        // The body holds no status fields, so the look-up fails and the dialog falls back to the
        // playlist item.
        serviceHolds(serve(200, "<html><body>Not a stream</body></html>"));
        open(null);
        // The look-up runs twice so the second dialog shows the failure was remembered without a
        // new request.
        for (int i = 0; i < 2; i++) {
            contextMenu(0, R.string.audio_context_menu_track_info);
            Dialog info = waitForDialog(android.support.v7.app.AlertDialog.class);
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            ((android.support.v7.app.AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A device prepares a managed dialog at each show, Robolectric only when it makes it.
            a.removeDialog(2);
        }
        // a server that gives no status is remembered and not asked again
        assertEquals(1, requests);
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileOnTheWeb() throws Exception {
        // This server answers 404 with an empty body. Its address matters only as the base of the
        // web song's path in row 1.
        String web = serve(404, "");
        serviceHolds(web);
        ShadowMediaMetadataRetriever.addMetadata(web + "song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Singer");
        open(null);
        // Row 1's tags are keyed by its full address. The album tag is not given, so its line
        // stays hidden.
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = waitForDialog(android.support.v7.app.AlertDialog.class);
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
        // The arrays are looked up by name as "<name>_track_types" and "<name>_track_files", so
        // each screen checks its own, and isExpandable must say false.
        assertFalse(Playlist.isExpandable(a, a.getResources().getIdentifier(name + "_track_types", "array", a.getPackageName()),
                a.getResources().getIdentifier(name + "_track_files", "array", a.getPackageName())));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        open(null);
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        // homeRow tells which screen is under test: 1 expects Audio68780's title, and any other
        // value expects Audio68781's.
        assertEquals(app.getString(homeRow == 1 ? R.string.Audio68780_activity_title : R.string.Audio68781_activity_title),
                toolbar.getTitle().toString());
        // Every ImageButton child of the toolbar is clicked, and the up arrow is among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Up must start Activity000 and also finish this screen.
        Intent up = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
