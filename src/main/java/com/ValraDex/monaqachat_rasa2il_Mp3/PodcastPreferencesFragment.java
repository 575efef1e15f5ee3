/*
 * Preference fragment for the podcast settings that keeps each list preference's summary equal to
 * the label of its selected entry. The DEFAULT_PLAY_MODE summary is set on resume, and later
 * changes arrive through a shared-preference listener that is registered only between onResume and
 * onPause.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {
    }

    @Override
    public void onPause() {

        super.onPause();

        // Unregistered on pause, so summaries are not updated while the fragment is off screen.
        final SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(
                this.getActivity());
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();
        // playModePreference is assigned in onCreatePreferences. If the DEFAULT_PLAY_MODE key is absent it is
        // null, and this throws.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // The summary is set directly above because changes made while paused reached no listener.
        final SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(
                this.getActivity());
        if (preferences != null)
            preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        // Update summary with value text representation.
        Preference preference = this.findPreference(key);
        // Keys not on this screen give null and other preference types fail the instanceof, so
        // both are ignored.
        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.podcast_preferences);

        // The cast requires DEFAULT_PLAY_MODE in podcast_preferences to be a ListPreference.
        playModePreference = (ListPreference) findPreference(
                "DEFAULT_PLAY_MODE");
    }
}
