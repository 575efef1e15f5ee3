package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * The listener is registered only between onResume and onPause, so no callbacks arrive while the
 * screen is hidden. onResume refreshes the summary to cover changes made in between.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {

        super();
    }

    @Override
    public void onPause() {

        super.onPause();

        final SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(
                this.getActivity());
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();
        // playModePreference is assigned in a(). If the DEFAULT_PLAY_MODE key is absent it is
        // null, and this throws.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        final SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(
                this.getActivity());
        if (preferences != null)
            preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        // Update summary with value text representation.
        Preference preference = this.a(key);
        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }

    /**
     * Must run after the base onCreate has set this.a. manager.c is swapped only when the new
     * screen differs, and message 1 is sent to this.e only when none is already pending, so at
     * most one is queued.
     */
    @Override
    public final void a() {

        if (this.a == null)
            throw new RuntimeException("This should be called after super.onCreate.");

        PreferenceScreen newPreferenceScreen = this.a.a(d_3, b());
        final android.support.v7.preference.PreferenceManager manager = this.a;
        boolean result = false;
        if (newPreferenceScreen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = newPreferenceScreen;
            result = true;
        }

        if (result && newPreferenceScreen != null) {
            this.b = true;
            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // The cast fails if DEFAULT_PLAY_MODE is not a ListPreference.
        playModePreference = (ListPreference) b().c(
                "DEFAULT_PLAY_MODE");
    }
}
