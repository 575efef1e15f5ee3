/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with up navigation, and
 * gives other code the saved default play mode.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE from the default preferences and falls back to STREAM when it is
     * unset. The stored string must be a PlayerType constant name or valueOf throws, so the list's
     * entry values have to match the enum.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType result = PlayerType.STREAM;
        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null)
            result = PlayerType.valueOf(preferences.getString("DEFAULT_PLAY_MODE",
                    PlayerType.STREAM.name()));
        return (result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // The fragment replaces whatever is in the podcast_pref_content container, so the settings
        // list fills that view.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.isShowing();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up in the action bar closes this screen, the same as back.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();

        ActivityLifecycleHelper.onActivityStopped(this);
    }
}
