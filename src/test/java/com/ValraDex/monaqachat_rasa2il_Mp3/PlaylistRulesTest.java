package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a playlist moves between tracks, the way the player asks it to. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = {"a.wav", "b.wav", "c.wav", "http://127.0.0.1/d.mp3"};
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio68778/playlist", "t");
        b.repeatMode = repeat;
        b.shuffleMode = shuffle;
        return b.addTracks(files, files, files, new String[] {"asset", "ASSET", "", "audio"}).build();
    }

    @Test
    public void repeatModesDecideWhereTheNextTrackIs() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(off.getItem(2).isAsset());
        assertTrue(off.getItem(3).isDownloadable());
        assertTrue(off.moveToNext(Playlist.TrackAdvanceReason.COMPLETED));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(3);
        assertFalse(off.moveToNext(Playlist.TrackAdvanceReason.MANUAL));
        assertEquals(3, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.moveToPrevious());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        assertTrue(one.moveToNext(Playlist.TrackAdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        one.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(3);
        assertTrue(all.moveToNext(Playlist.TrackAdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.moveToPrevious());
        assertEquals(3, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist p = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        p.setCurrentIndex(2);
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        while (p.moveToNext(Playlist.TrackAdvanceReason.COMPLETED)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(4, played.size());
        assertEquals("b.wav", p.getItem(1).title);
    }
}
