/*
 * Two Robolectric tests that start the app the way the system would. startLauncher finds the
 * launcher activity through the package manager. One test reads and prints the home screen's texts
 * through collectTexts and checks its list. The other opens every listed screen in turn and checks
 * how each binds to and lets go of its services across stop and restart.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start in Robolectric: the README's start command runs this class and prints the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Restricting the query to the app's package and taking the first match ties the test to
     * whichever activity the manifest marks as launcher; setup() drives it through create, start,
     * resume and becoming visible.
     */
    static Activity startLauncher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, main).setup().get();
    }

    static void collectTexts(View view, List<String> texts) {
        // Only TextViews that are shown are kept, in depth-first order, so hidden labels never
        // reach the printout.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void homeScreenListsTheSevenScreensAndOpensTheOneTapped() throws Exception {
        Activity home = startLauncher();
        List<String> texts = new ArrayList<>();
        collectTexts(home.getWindow().getDecorView(), texts);
        for (String text : texts) {
            System.out.println(text);
        }
        // The seven titles must match the list rows one for one and in order, with Audio68778's
        // title first.
        String[] titles = home.getResources().getStringArray(R.array.activity_000_screen_titles);
        assertEquals(7, titles.length);
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals(7, list.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
        }
        assertEquals(home.getString(R.string.Audio68778_activity_title), titles[0]);

        // Tapping position 0 must start Audio68778, the screen whose title comes first.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.ValraDex.monaqachat_rasa2il_Mp3.Audio68778", started.getComponent().getClassName());
    }

    @Test
    public void aScreenStoppedBeforeItsServicesAnswerLetsGoOfThemAndBindsAgainOnItsNextStart() throws Exception {
        Activity home = startLauncher();
        List<String> names = new ArrayList<>();
        for (String name : home.getResources().getStringArray(R.array.activity_000_screen_classes)) {
            names.add(name);
            // Each Podcast screen is followed by its _Episode class, so those are checked too.
            if (name.contains("Podcast")) names.add(name + "_Episode");
        }
        for (String name : names) {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type,
                    new Intent(RuntimeEnvironment.getApplication(), type).putExtra("TRACK_INDEX", 0)).create().start();
            screen.stop();
            // An empty list of bound connections, printed as [], means stop unbound everything;
            // the screen name is the assertion message, so a failure names the screen.
            assertEquals(name, "[]", shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().toString());
            screen.restart();
            assertFalse(name, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
            // Each screen is destroyed before the next one is built, so connections from one never
            // count for the next.
            screen.stop().destroy();
        }
    }
}
