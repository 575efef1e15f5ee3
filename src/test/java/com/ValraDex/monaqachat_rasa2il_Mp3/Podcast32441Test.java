package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Podcast32441 and its episode screen, started as the home screen starts them, with their services running. */
@RunWith(RobolectricTestRunner.class)
public class Podcast32441Test {

    private static final String P = "com.ValraDex.monaqachat_rasa2il_Mp3.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<String> managerActions = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ActivityController<Podcast32441> list;
    private int startId;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // a new process: nothing in memory from another test
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Podcast32441_cache.dat", null);
        Podcast32441_PlaylistManager.setCurrentPlaylist(null);
        bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) screen.close(); // their receivers go
        for (Service service : services.values()) service.onDestroy();
    }

    // the service the device runs for the app, and what binding it hands the screens
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        for (String action : actions)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, type),
                    new ComponentName(app, type), service.onBind(null));
    }

    // runs the main looper and hands every started service its intent, until the condition holds
    private void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                if (type == Podcast32441_PlaylistManager.class)
                    managerActions.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
                if (!services.containsKey(type))
                    services.put(type, Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get());
                services.get(type).onStartCommand(next, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    private Podcast32441 openList() throws Exception {
        Activity home = Robolectric.buildActivity(Activity000.class).setup().get();
        int row = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_screen_classes)).indexOf(P + "Podcast32441");
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, row, row);
        list = Robolectric.buildActivity(Podcast32441.class, shadowOf(home).getNextStartedActivity()).setup();
        screens.add(list);
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        await(() -> rows.getChildCount() == 2);
        return list.get();
    }

    // the actions the list screen asked of its playlist manager, once the manager has done them
    private List<String> managerActions() throws Exception {
        await(() -> !Podcast32441_PlaylistManager.isLoadingOrExpanding(app) && !Podcast32441_PlaylistManager.isSavingOrExpanding(app));
        return managerActions;
    }

    private static String rowTitle(Activity list, int row) {
        return ((TextView) ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private static MenuItem menuItem(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static TextView text(Activity screen, int id) {
        return (TextView) screen.findViewById(id);
    }

    // the row's context menu as the framework builds it on a long press, and the item with that title
    private MenuItem contextItem(View view, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) return menu.getItem(i);
        return null;
    }

    private View row(Activity list, int row) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row);
    }

    // a row tap: the list goes to the background while the episode screen shows
    private ActivityController<Podcast32441_Episode> openEpisode(int row) throws Exception {
        row(list.get(), row).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
        list.pause();
        ActivityController<Podcast32441_Episode> episode = Robolectric.buildActivity(Podcast32441_Episode.class, intent).setup();
        screens.add(episode);
        list.stop();
        await(() -> true);
        return episode;
    }

    // Back from the episode screen to the list
    private void back(ActivityController<Podcast32441_Episode> episode) throws Exception {
        episode.pause();
        list.restart().start().resume();
        episode.stop().destroy();
        screens.remove(episode);
        await(() -> true);
    }

    private AudioService audio() {
        return (AudioService) services.get(AudioService.class);
    }

    // a drag of the seek bar to the given fraction of its length, as the user's finger does it
    private static void drag(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle(); // the player seeks
    }

    @Test
    public void episodeListComesFromTheFeedThroughTheManagerAndRefreshes() throws Exception {
        Podcast32441 screen = openList();
        assertEquals("Episode one", rowTitle(screen, 0));
        assertEquals("Episode two", rowTitle(screen, 1));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());

        MenuItem refresh = menuItem(screen, R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView()); // the spinner
        await(() -> refresh.getActionView() == null);
        assertEquals("Episode two", rowTitle(screen, 1));
        list.close();

        // the next start loads the saved list
        managerActions.clear();
        screen = openList();
        assertEquals("Episode one", rowTitle(screen, 0));
        assertTrue(managerActions().contains("LOAD"));
        assertFalse(managerActions.contains("EXPAND"));
    }

    @Test
    public void aRowTapAndGoToCurrentTrackOpenTheEpisode() throws Exception {
        openList();
        ActivityController<Podcast32441_Episode> controller = openEpisode(1);
        Podcast32441_Episode episode = controller.get();
        assertEquals("Episode two", text(episode, R.id.title_text).getText().toString());
        assertEquals("2 of 2", text(episode, R.id.track_text).getText().toString());
        assertTrue(text(episode, R.id.date_text).getText().toString().contains("2025"));
        assertEquals("The second short episode.", text(episode, R.id.description_text).getText().toString());
        episode.findViewById(R.id.play).performClick();
        await(() -> audio().isPlaying());
        assertEquals("Playing", text(episode, R.id.status_text).getText().toString());

        back(controller);
        assertTrue(menuItem(list.get(), R.id.goto_current_track).isVisible());
        shadowOf(list.get()).clickMenuItem(R.id.goto_current_track);
        assertEquals(1, shadowOf(list.get()).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void anEpisodePlaysPausesSeeksRewindsAndStopsOnBothScreens() throws Exception {
        openList();
        ActivityController<Podcast32441_Episode> controller = openEpisode(0);
        Podcast32441_Episode episode = controller.get();
        View play = episode.findViewById(R.id.play), pause = episode.findViewById(R.id.pause);
        TextView time = text(episode, R.id.time_current), status = text(episode, R.id.status_text);
        play.performClick();
        await(() -> pause.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals("Playing", status.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", time.getText().toString());

        pause.performClick();
        await(() -> play.getVisibility() == View.VISIBLE);
        assertEquals("Paused", status.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility()); // the time blinks while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        drag(bar, 0.5f);
        assertEquals(30000, bar.getProgress(), 1000);
        assertEquals(bar.getProgress(), audio().getPosition());
        assertEquals(TimeFormatter.formatMillis(bar.getProgress()), time.getText().toString());

        play.performClick(); // resumes there
        await(() -> audio().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("Playing", status.getText().toString());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio().getPosition());
        assertEquals("0:00", time.getText().toString());
        shadowOf(episode).clickMenuItem(R.id.stop);
        await(() -> audio().isStopped());
        assertEquals("", status.getText().toString());

        // the list's context menu drives the same service
        back(controller);
        Podcast32441 screen = list.get();
        screen.onContextItemSelected(contextItem(row(screen, 1), R.string.audio_context_menu_play));
        await(() -> audio().isPlaying() && audio().currentTrackIndex == 1);
        assertNull(contextItem(row(screen, 1), R.string.audio_context_menu_play));
        screen.onContextItemSelected(contextItem(row(screen, 1), R.string.audio_context_menu_pause));
        await(() -> audio().isPaused());
        screen.onContextItemSelected(contextItem(row(screen, 1), R.string.audio_context_menu_stop));
        await(() -> audio().isStopped());
    }
}
