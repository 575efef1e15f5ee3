/*
 * Opens the preferences screen and checks its DEFAULT_PLAY_MODE list. The summary shows the chosen
 * entry's label, PodcastPreferences.getDefaultPlayMode reads the stored value with STREAM before
 * any choice, and the action bar carries the preferences title.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeListShowsItsValueAsSummaryAndSetsTheDefault() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // The stored value is the enum constant's name, which getDefaultPlayMode turns back into
        // DOWNLOAD.
        playMode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals(screen.getString(R.string.options_menu_preferences), screen.getSupportActionBar().getTitle());
    }
}
