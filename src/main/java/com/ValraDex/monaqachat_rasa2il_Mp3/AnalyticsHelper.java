package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.Context;

import java.util.Arrays;

/**
 * Names of the app's screens. A screen's id is its place in the home screen's list
 * (activity_000_screen_classes); -1 stands for the app itself.
 */
public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    /** The title of the screen with that id, or the app's name for -1 and any other id. */
    public static String getScreenTitle(Context context, int id) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_screen_titles);
        return id >= 0 && id < titles.length ? titles[id] : context.getString(R.string.app_name);
    }

    /** The id of the screen with that class name, or -1 when the home screen does not list it. */
    public static int getScreenId(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_screen_classes)).indexOf(className);
    }
}
