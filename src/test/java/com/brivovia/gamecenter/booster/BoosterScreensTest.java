/*
 * Exercises the three booster screens against the games in the server's catalogue. installGames
 * installs every catalogue game and registers the first one as a cached background process, with
 * 1500 MB of memory available, so a boost has a process to end and a figure to report. The tests
 * build AppManagerActivity on its booster tab, GameBoosterWindowActivity and
 * GameBoosterManagerActivity, and drive the main looper with waitFor and pass. They read results
 * from the shadow application's started activities, from ShadowToast and from the shadow
 * ActivityManager's background package. Helpers find a paged grid by its cell count and report
 * which page dot is red.
 */
package com.brivovia.gamecenter.booster;

import static com.brivovia.gamecenter.booster.Boosters.helper;
import static com.brivovia.gamecenter.booster.Boosters.hidden;
import static com.brivovia.gamecenter.booster.Boosters.install;
import static com.brivovia.gamecenter.booster.Boosters.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.GameBoosterManagerActivity;
import com.brivovia.gamecenter.GameBoosterWindowActivity;
import com.brivovia.gamecenter.HotAndOthersPlayingGamesActivity;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gamecenter.util.Util;

/** F1 the booster tab, F2 the booster window, F3 the booster manager. */
public class BoosterScreensTest extends AppTestCase {

    private Application app;
    private List<JSONObject> games;
    private String background;

    /** Installs the catalogue's games; the first one also runs as a background process. */
    @Before
    public void installGames() throws Exception {
        app = RuntimeEnvironment.getApplication();
        games = server.getCatalog().games();
        for (JSONObject game : games) {
            install(game);
        }
        background = games.get(0).getString("package");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                background, 4321, new String[] {background});
        // The tests expect a boost to kill this cached process in the background, which they read
        // back with getBackgroundPackage.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1500 MB in bytes; the boost toast's before figure is expected to read 1500.
        memory.availMem = 1500L * 1024 * 1024;
        shadowOf(activityManager()).setProcesses(Collections.singletonList(process));
        shadowOf(activityManager()).setMemoryInfo(memory);
    }

    private ActivityManager activityManager() {
        return (ActivityManager) app.getSystemService(Activity.ACTIVITY_SERVICE);
    }

    /** Lets the main looper's clock run on, for the app's delayed steps and animations. */
    private static void pass(long millis) {
        // idleFor moves the paused main looper's clock forward and runs whatever falls due, so
        // posted delays and animations finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity started whose target is in pkg (class name prefix), or null. */
    private Intent started(String pkg) {
        Intent intent;
        // Each call takes intents off the shadow's queue and drops those that do not match, so a
        // later call cannot see intents an earlier call skipped.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith(pkg)) {
                return intent;
            }
        }
        return null;
    }

    private static GridView findGrid(View view, int count) {
        // A grid is matched by its adapter count, so a full page of twelve can be told apart from
        // a shorter last page.
        if (view instanceof GridView && ((GridView) view).getAdapter().getCount() == count) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = findGrid(((ViewGroup) view).getChildAt(i), count);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private GameBoosterWindowActivity openWindow() throws Exception {
        // The window is built only after the list has loaded, so its grid starts with the helper's
        // full list.
        waitFor("the booster list", Boosters::loaded);
        return Robolectric.buildActivity(GameBoosterWindowActivity.class).setup().get();
    }

    @Test
    public void boosterTabPagesTwelveGamesAndATapFastStartsOne() throws Exception {
        waitFor("the booster list", Boosters::loaded);
        final AppManagerActivity manager = Robolectric.buildActivity(AppManagerActivity.class,
                Util.createAppManagerIntent(app, 1, -1, false)).setup().get();
        final ViewPager pager = (ViewPager) manager.findViewById(R.id.viewpager);
        waitFor("the first page", () -> findGrid(pager, 12) != null);

        // Pages of twelve, rounded up; with 25 games, (25 + 11) / 12 = 3.
        int pages = (games.size() + 11) / 12;
        assertEquals(pages, pager.getAdapter().getCount());
        // point_layout holds one dot per page.
        assertEquals(pages, ((LinearLayout) manager.findViewById(R.id.point_layout)).getChildCount());
        GridView grid = findGrid(pager, 12);
        assertEquals(names(helper().getGameBoosterAppList()).subList(0, 12), names(grid.getAdapter()));

        String game = ((AppInfo) grid.getAdapter().getItem(3)).getPackageName();
        // Position 3 is the fourth cell; the view argument can be null because only the item-click
        // listener runs.
        grid.performItemClick(null, 3, 3);
        // The boost runs in timed steps, so each poll moves the clock on by 100 ms until a toast
        // appears.
        waitFor("the game's start and the toast", () -> {
            pass(100);
            return ShadowToast.getLatestToast() != null;
        });
        assertEquals(background, shadowOf(activityManager()).getBackgroundPackage());
        Intent launched = started(game);
        assertNotNull(launched);
        View toast = ShadowToast.getLatestToast().getView();
        // The toast shows memory before and after as whole numbers with an Mb suffix, which is
        // stripped before parsing; the before figure must match the 1500 MB set in installGames.
        long before = Long.parseLong(((TextView) toast.findViewById(R.id.before_tv)).getText().toString().replace("Mb", ""));
        long after = Long.parseLong(((TextView) toast.findViewById(R.id.after_tv)).getText().toString().replace("Mb", ""));
        assertEquals(1500, before);
        String freed = ((TextView) manager.findViewById(R.id.clear_memory_tv)).getText().toString();
        // The tab's freed-memory label is after minus before; for example, 1500 before and 1620
        // after shows 120.
        assertEquals(String.valueOf(after - before), freed);

        // The bottom button opens the featured details for the launch column; its statistics extra
        // carries that column's title under primary, checked against the server's page 1 of size
        // 1.
        manager.findViewById(R.id.bottom_btn).performClick();
        Intent featured = started(FeatureDetailsActivity.class.getName());
        assertEquals("featured-games.launch", featured.getStringExtra("colmid"));
        assertEquals(server.getCatalog().featuredDetail("featured-games.launch", 1, 1).getString("title"),
                ((Map<?, ?>) featured.getSerializableExtra("statistics")).get("primary"));
    }

    @Test
    public void windowEditsItsGridAndItsAddCellOpensTheManager() throws Exception {
        GameBoosterWindowActivity window = openWindow();
        GridView grid = (GridView) window.findViewById(R.id.main_grid);
        assertEquals(names(helper().getGameBoosterAppList()), names(grid.getAdapter()));
        // The grid ends with one extra cell whose package name is add, placed after all the listed
        // games.
        int addCell = grid.getAdapter().getCount() - 1;
        assertEquals("add", ((AppInfo) grid.getAdapter().getItem(addCell)).getPackageName());

        // The long-click listener is called directly to enter edit mode, and the clock runs on so
        // the delete badges show.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        pass(100);
        View delete = grid.getChildAt(0).findViewById(R.id.app_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        AppInfo first = (AppInfo) grid.getAdapter().getItem(0);
        delete.performClick();
        pass(100);
        assertFalse(names(grid.getAdapter()).contains(first.getAppName()));
        assertFalse(names(helper().getGameBoosterAppList()).contains(first.getAppName()));
        // Deleting a cell removes the game from the window and from the helper's list, and makes
        // it the only hidden package.
        assertEquals(Arrays.asList(first.getPackageName()), hidden());

        // In edit mode, Back leaves edit mode instead of closing the window, and the delete badges
        // are hidden again.
        window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(window.isFinishing());
        pass(100);
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.app_delete).getVisibility());

        // Tapping the last cell, the add cell, opens the manager and finishes the window.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        assertNotNull(started(GameBoosterManagerActivity.class.getName()));
        assertTrue(window.isFinishing());
    }

    /** Whether the dots' red one is at each page, in order. */
    private static List<Boolean> redDots(LinearLayout dots) {
        // Dots are compared by the drawable's constant state, because each getDrawable call
        // returns a new Drawable object while drawables from the same resource share one state.
        Drawable.ConstantState red = dots.getResources().getDrawable(R.drawable.point_red).getConstantState();
        List<Boolean> found = new ArrayList<Boolean>();
        for (int i = 0; i < dots.getChildCount(); i++) {
            found.add(red.equals(dots.getChildAt(i).getBackground().getConstantState()));
        }
        return found;
    }

    @Test
    public void boosterTabKeepsOneRedDotWhenItsPagesAreRebuilt() throws Exception {
        // Extra apps bring the count up to 25, which gives three pages since (25 + 11) / 12 = 3;
        // the loop starts at games.size(), so nothing is added when the catalogue already has 25
        // games or more.
        for (int i = games.size(); i < 25; i++) {
            install("org.stubapps.extra" + i, "Extra " + i);
        }
        waitFor("the booster list", Boosters::loaded);
        AppManagerActivity manager = Robolectric.buildActivity(AppManagerActivity.class,
                Util.createAppManagerIntent(app, 1, -1, false)).setup().get();
        ViewPager pager = (ViewPager) manager.findViewById(R.id.viewpager);
        LinearLayout dots = (LinearLayout) manager.findViewById(R.id.point_layout);
        waitFor("three pages", () -> dots.getChildCount() == 3);

        pager.setCurrentItem(1, false);
        // gamebooster_changed makes the tab rebuild its pages while the second page is shown;
        // after moving to the third page, exactly one dot, the third, must be red.
        app.sendBroadcast(new Intent("gamebooster_changed"));
        pass(100);
        pager.setCurrentItem(2, false);
        assertEquals(Arrays.asList(false, false, true), redDots(dots));
    }

    /** A long press enters edit mode; lifting the finger afterwards is no tap on the cell. */
    @Test
    public void windowLongPressEditsWithoutStartingTheApp() throws Exception {
        GridView grid = (GridView) openWindow().findViewById(R.id.main_grid);
        View cell = grid.getChildAt(0);
        // The touch lands at the cell's centre in grid coordinates, because the cell's left and
        // top are relative to the grid.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout, with a margin, lets the pending long press fire
        // before the finger lifts.
        pass(ViewConfiguration.getLongPressTimeout() + 500);
        // The up event keeps the gesture's down time, so the grid treats it as the end of the same
        // press.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        pass(100);

        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.app_delete).getVisibility());
        assertNull(started(((AppInfo) grid.getAdapter().getItem(0)).getPackageName()));
    }

    /** Closing the window while a boost runs ends it: no game starts and no toast shows later. */
    @Test
    public void windowClosedDuringABoostStartsNothingLater() throws Exception {
        waitFor("the booster list", Boosters::loaded);
        ActivityController<GameBoosterWindowActivity> window =
                Robolectric.buildActivity(GameBoosterWindowActivity.class).setup();
        GridView grid = (GridView) window.get().findViewById(R.id.main_grid);
        String game = ((AppInfo) grid.getAdapter().getItem(0)).getPackageName();
        grid.performItemClick(null, 0, 0);
        // A real pause gives any background work the tap began time to run before the window is
        // torn down.
        Thread.sleep(1000);
        // Pausing, stopping and destroying the window, then running the clock for five seconds,
        // shows whether anything the boost scheduled still fires.
        window.pause().stop().destroy();
        pass(5000);

        assertNull(ShadowToast.getLatestToast());
        assertNull(started(game));
    }

    @Test
    public void windowClearsMemoryWithAToastAndLinksToHotGames() throws Exception {
        GameBoosterWindowActivity window = openWindow();
        View clear = window.findViewById(R.id.window_clear_memory);
        clear.performClick();
        waitFor("the freed-memory toast", () -> {
            pass(100);
            return ShadowToast.getTextOfLatestToast() != null;
        });
        // The toast text must have the form "Freed 12.5 MB memory": a number with optional
        // decimals, an optional K, M or G prefix, then B.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Freed \\d+(\\.\\d+)?\\s*[KMG]?B memory"));
        assertEquals(background, shadowOf(activityManager()).getBackgroundPackage());
        // The clear button is enabled again once the toast has shown.
        assertTrue(clear.isEnabled());

        window.findViewById(R.id.hotgame).performClick();
        Intent hot = started(HotAndOthersPlayingGamesActivity.class.getName());
        // Only the FLAG_ACTIVITY_NEW_TASK bit of the hot-games intent's flags is compared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, hot.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(window.isFinishing());
    }

    @Test
    public void managerListsTheHiddenAppsAndAddPutsOneBack() throws Exception {
        // A label holding the first blacklisted name part makes this app the single hidden entry
        // the manager should list.
        install("org.stubapps.named", "My " + server.getCatalog().boosterDictionary()
                .getJSONArray("appNames").getString(0).toUpperCase());
        waitFor("the booster list", Boosters::loaded);
        GameBoosterManagerActivity manager = Robolectric.setupActivity(GameBoosterManagerActivity.class);
        final ListView list = (ListView) manager.findViewById(R.id.game_booster_manager_list);
        waitFor("the hidden apps", () -> list.getAdapter() != null);
        assertEquals(Arrays.asList(Util.getAppName(app, "org.stubapps.named")), names(list.getAdapter()));

        // The row view is built straight from the adapter, so its add button can be clicked
        // without the list laying out any rows.
        list.getAdapter().getView(0, null, list).findViewById(R.id.add_app).performClick();
        assertTrue(hidden().isEmpty());
        // Once put back, the app is appended after all the catalogue games, at index games.size().
        assertEquals(Util.getAppName(app, "org.stubapps.named"),
                names(helper().getGameBoosterAppList()).get(games.size()));

        // A second manager, opened with nothing hidden, hides its list, and its hot-games link
        // opens HotAndOthersPlayingGamesActivity.
        GameBoosterManagerActivity empty = Robolectric.setupActivity(GameBoosterManagerActivity.class);
        waitFor("the empty view", () -> empty.findViewById(R.id.game_booster_manager_list).getVisibility() == View.GONE);
        empty.findViewById(R.id.hot_games).performClick();
        assertNotNull(started(HotAndOthersPlayingGamesActivity.class.getName()));
    }
}
