/*
 * Stand-in for the ad part of the activity lifecycle helper, which is not rebuilt here: no
 * interstitial ad gates a screen change, so launch runs the screen change at once.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.Activity;

public final class ActivityLifecycleHelper {

    private ActivityLifecycleHelper() {
    }

    /** Would show an interstitial before the screen change; the stand-in runs it at once. */
    public static void launch(Activity activity, Runnable launcher) {
        launcher.run();
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
