/*
 * Drives the game center's screens under Robolectric: the launch through the user guide, the main
 * screen's download badge, pager and list, the shared action bar and menu, the no-network view and
 * the exit dialog. Each test opens activities through Shell helpers, acts on views, and then reads
 * back the intents the screens started, along with view visibility and preferences. Started
 * intents are read back from the queue in the order they were started. managerTab reads the intent
 * Shell.nextStarted returns for AppManagerActivity, so each call checks one opening of the
 * manager.
 */
package com.brivovia.gamecenter.shell;

import static com.brivovia.gamecenter.shell.Shell.clickMenu;
import static com.brivovia.gamecenter.shell.Shell.later;
import static com.brivovia.gamecenter.shell.Shell.menuTitles;
import static com.brivovia.gamecenter.shell.Shell.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.LaunchTest;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.SearchActivity;
import com.brivovia.gamecenter.UserGuideActivity;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.util.Util;

/** Launch (A1), the main screen (A2), the common action bar and menu (A3), exit (A4). */
public class ShellTest extends ShellTestCase {

    /**
     * Returns the tab the app manager was asked to show through its "tabx" extra, or -1 if the
     * intent lacks that extra; the tests expect 0 after the download badge or the Game Center item
     * and 1 after the booster item.
     */
    private static int managerTab() {
        Intent manager = Shell.nextStarted(AppManagerActivity.class.getName());
        return manager.getIntExtra("tabx", -1);
    }

    @Test
    public void afterTheGuideALaunchGoesStraightToTheMainScreenSayingFromWhere() {
        // Marks the guide as already seen for the running version code, so the guide finishes at
        // once and forwards to MainActivity instead of showing its pages.
        Shell.prefs().edit().putBoolean("pref_key_user_guide_" + Util.getVersionCode(Shell.app()), true).commit();
        UserGuideActivity guide = open(UserGuideActivity.class, new Intent().putExtra("fromAppShortCut", true));
        assertTrue(guide.isFinishing());
        Intent main = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The shortcut flag is copied into the main screen's intent while fromAppLaunch stays
        // absent, so the two entry points stay distinguishable.
        assertTrue(main.getBooleanExtra("fromAppShortCut", false));
        assertFalse(main.hasExtra("fromAppLaunch"));

        // An ACTION_MAIN intent without the shortcut extra is the launcher case and is marked with
        // fromAppLaunch instead.
        guide = open(UserGuideActivity.class, new Intent(Intent.ACTION_MAIN));
        main = shadowOf(guide).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("fromAppLaunch", false));
        open(MainActivity.class, main);
        // Opening the main screen with that intent sets fromAppShortCutIcon on the application
        // singleton.
        assertTrue(BrivoViaApplication.getInstance().fromAppShortCutIcon);
    }

    @Test
    public void aLeftSwipeOnTheLastGuidePageOpensTheMainScreenOnce() {
        UserGuideActivity guide = open(UserGuideActivity.class, new Intent(Intent.ACTION_MAIN));
        ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpage);
        // Jumps to the last page, then pauses so the pager's page views exist as children before
        // they are searched.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        later(10);
        View last = null;
        // The child with click listeners is taken as the last page; if no child has one, last
        // stays null and the dispatch below throws a NullPointerException.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).hasOnClickListeners()) {
                last = pages.getChildAt(i);
            }
        }
        // A down at x=300 followed by moves to 250, 200 and 150 is a 150-pixel drag to the left at
        // a fixed y of 100, with every event sharing one timestamp.
        long t = SystemClock.uptimeMillis();
        last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int x = 250; x >= 150; x -= 50) {
            last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // A second read that finds nothing shows the drag opened MainActivity once, even though
        // three move events were sent.
        assertNull(shadowOf(guide).getNextStartedActivity());
    }

    /** The badge counts waiting, running and failed downloads, and finished ones not installed as downloaded. */
    @Test
    public void downloadBadgeCountsTheDownloadsStillToHandle() throws Exception {
        BrivoViaDAO dao = new BrivoViaDAO(new BrivoViaDBHelper(Shell.app()));
        // Records 0 to 6, for the first seven catalog games, get the states 0, 1, 2, 3, 3, 3 and
        // 4; the other values are passed as -1.
        int[] states = {0, 1, 2, 3, 3, 3, 4};
        List<JSONObject> games = server.getCatalog().games();
        for (int i = 0; i < states.length; i++) {
            JSONObject g = games.get(i);
            DownloadRecord record = new DownloadRecord(g.getString("package"), g.getString("name"),
                    g.getString("versionName"), g.getInt("versionCode"), "", "", "", "", "", g.getInt("gameId"), 0, 0, 0, false);
            dao.addDownloadRecord(record);
            dao.updateDownloadRecord(record.pkgName, record.versionCode, -1, -1, -1, -1, states[i]);
        }
        // finished: the same version installed (done), an older one installed and none (both to install)
        Shell.install(Shell.app(), games.get(3).getString("package"), games.get(3).getInt("versionCode"), 1);
        // versionCode - 1 installs an older build of game 4 than its finished download, while game
        // 5 is not installed at all.
        Shell.install(Shell.app(), games.get(4).getString("package"), games.get(4).getInt("versionCode") - 1, 1);

        MainActivity main = open(MainActivity.class, new Intent());
        TextView badge = (TextView) main.findViewById(R.id.main_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Of the three finished records, only the one installed at its own version drops out, so
        // two count toward 5 and the other three come from the records in states 0, 1, 2 and 4.
        assertEquals("5", badge.getText().toString());

        main.findViewById(R.id.actionbar_home_down).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(0, managerTab());
    }

    @Test
    public void backFromTheDownloadsSelectsHomeAndTheLogoScrollsToTheTop() throws Exception {
        final MainActivity main = open(MainActivity.class, new Intent());
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        main.findViewById(R.id.rank_layout).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Without the home extra the broadcast leaves the pager on page 2; only home=true returns
        // it to page 0 and moves the selection from rank to home.
        main.sendBroadcast(new Intent("gamecenter_back"));
        later(300);
        assertEquals(2, pager.getCurrentItem());
        main.sendBroadcast(new Intent("gamecenter_back").putExtra("home", true));
        later(300);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.home).isSelected());
        assertFalse(main.findViewById(R.id.rank).isSelected());

        final ListView list = LaunchTest.findList(main.findViewById(android.R.id.content));
        // The list fills after the screen opens, so the test waits for more than 8 rows before
        // selecting row 6.
        waitFor("the home list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 8);
        list.setSelection(6);
        later(100);
        // Row 6 must scroll past the headers, otherwise the top check after the logo click would
        // pass without the logo doing anything.
        assertTrue(list.getFirstVisiblePosition() > list.getHeaderViewsCount());
        main.findViewById(R.id.actionbar_home_logo).performClick();
        later(100);
        // the first row under the list's headers (pull-to-refresh, banner) is at the top again
        assertTrue(list.getFirstVisiblePosition() <= list.getHeaderViewsCount());
    }

    @Test
    public void actionBarAndMenuLeadToSearchDownloadsAndTheManagerTabs() {
        MainActivity main = open(MainActivity.class, new Intent());
        String booster = Shell.app().getString(R.string.game_booster);
        // The search screen's menu has Game Center where the main screen has the booster entry
        // from resources.
        assertEquals(Arrays.asList(booster, "Check Update", "Exit"), menuTitles(main));
        main.findViewById(R.id.actionbar_home_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.actionbar_home_menu).performClick();
        assertTrue(main.menuWindow.isShowing());
        // Choosing a menu item dismisses the popup before the manager opens on tab 1.
        clickMenu(main, booster);
        assertFalse(main.menuWindow.isShowing());
        assertEquals(1, managerTab());

        SearchActivity search = open(SearchActivity.class, new Intent());
        assertEquals(Arrays.asList("Game Center", "Check Update", "Exit"), menuTitles(search));
        clickMenu(search, "Game Center");
        assertEquals(0, managerTab());
    }

    @Test
    public void withoutNetworkTheMainScreenOffersWifiSettingsAndRefresh() {
        Shell.setNetwork(-1, 0, null);
        MainActivity main = open(MainActivity.class, new Intent());
        assertEquals(View.VISIBLE, main.noNetworkLayout.getVisibility());
        main.findViewById(R.id.no_network_setup).performClick();
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());

        // Refresh with no connection keeps the layout and shows the failure toast; after switching
        // to a UMTS mobile network, the same button hides it as INVISIBLE rather than GONE.
        main.findViewById(R.id.no_network_refresh).performClick();
        assertEquals("connect failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.noNetworkLayout.getVisibility());

        Shell.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, null);
        main.findViewById(R.id.no_network_refresh).performClick();
        assertEquals(View.INVISIBLE, main.noNetworkLayout.getVisibility());
        assertEquals(View.VISIBLE, main.getBaseActionBar().getVisibility());
    }

    /** A mobile network of a kind not listed by name (5G here) is a working connection too. */
    @Test
    public void onA5gNetworkTheMainScreenHidesTheNoNetworkView() {
        Shell.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, null);
        MainActivity main = open(MainActivity.class, new Intent());
        // assertNotEquals accepts either INVISIBLE or GONE, since only whether the view is shown
        // matters.
        assertNotEquals(View.VISIBLE, main.noNetworkLayout.getVisibility());
    }

    @Test
    public void exitAsksFirstThenClosesEveryScreen() {
        UserGuideActivity guide = open(UserGuideActivity.class, new Intent());
        MainActivity main = open(MainActivity.class, new Intent());
        SearchActivity search = open(SearchActivity.class, new Intent());
        main.onBackPressed();
        Dialog ask = Shell.latestDialog();
        // alertText reads the dialog as title, message, positive button and negative button,
        // joined with '|'.
        assertEquals("Exit|Are you sure?|Yes|No", Shell.alertText(ask));
        // Choosing No keeps the screens open; Yes after Exit from the search screen's menu then
        // finishes all three, including the guide opened first.
        Shell.click(ask, false);
        later(10);
        assertFalse(main.isFinishing());

        clickMenu(search, "Exit");
        Shell.click(Shell.latestDialog(), true);
        later(10);
        assertTrue(main.isFinishing());
        assertTrue(search.isFinishing());
        assertTrue(guide.isFinishing());
    }
}
