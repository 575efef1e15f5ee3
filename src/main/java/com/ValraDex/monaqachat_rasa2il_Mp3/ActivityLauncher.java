package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen when run: ActivityLifecycleHelper.launch runs it once the screen may change. */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
