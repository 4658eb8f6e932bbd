/*
 * Exercises the Home tab that MainActivity shows after the guide: the three daily picks, the
 * banners that turn by themselves with their dots, paging and pull-to-refresh of the game list,
 * and where taps on rows and banners lead. Each test begins with openHome, which sets the main and
 * list fields that later steps read. Expected values come from the test server's catalog, and some
 * tests edit that catalog before launch or mid-test to change what the app receives. Where the app
 * relies on delayed messages, the Robolectric main looper is advanced by hand.
 */
package com.brivovia.gamecenter.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.LaunchTest;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.details.AppDetailsTest;
import com.brivovia.gamecenter.fragment.HomeFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/** B1: the Home tab as a user reaches it after the guide. */
public class HomeTabTest extends BrowseTestCase {

    /**
     * Set by openHome together with list; both are null before it runs.
     */
    private MainActivity main;
    private ListView list;

    /** Opens the app and waits for the first page of the Home list. */
    private void openHome() throws Exception {
        main = LaunchTest.launchAndPassGuide();
        list = listOf(main, HomeFragment.class);
        // The wait ends once the list shows the names of catalog page 1 of size 10.
        waitForRows("the first home page", list, R.id.app_name, names(server.getCatalog().home(1, 10)));
    }

    @Test
    public void homeShowsTheDailyPicksTheBannersWithTheirDotsAndTheFirstPage() throws Exception {
        openHome();
        List<String> daily = values(server.getCatalog().daily3(), "name");
        int[] picks = {R.id.daily1_name, R.id.daily2_name, R.id.daily3_name};
        final TextView last = (TextView) main.findViewById(picks[2]);
        // Only the third name is awaited, as the sign that the picks arrived; the loop below then
        // checks all three in order.
        waitFor("the daily picks", () -> daily.get(2).equals(last.getText().toString()));
        for (int i = 0; i < 3; i++) {
            assertEquals(daily.get(i), ((TextView) main.findViewById(picks[i])).getText().toString());
        }
        // the first pick is selected: its brief shows
        assertEquals(values(server.getCatalog().daily3(), "brief").get(0),
                ((TextView) main.findViewById(R.id.daily_choice_brief)).getText().toString());

        final int banners = server.getCatalog().banners().getJSONArray("list").length();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        waitFor("the banners", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == banners);
        LinearLayout dots = (LinearLayout) main.findViewById(R.id.point_layout);
        // One dot per banner.
        assertEquals(banners, dots.getChildCount());
        // the banners turn by themselves, and the dots follow the page shown
        assertEquals(0, pager.getCurrentItem());
        // 3600 ms of main-looper time must bring exactly one automatic turn, from page 0 to page
        // 1, and not two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertEquals(1, pager.getCurrentItem());
        // The dot of the page shown is dark_red and the others white; backgroundColor casts to
        // ColorDrawable, so a dot with any other background fails with a ClassCastException.
        assertEquals(main.getResources().getColor(R.color.dark_red), backgroundColor(dots.getChildAt(1)));
        assertEquals(main.getResources().getColor(android.R.color.white), backgroundColor(dots.getChildAt(0)));
    }

    /** A data-pack pick downloads its own game, also when another pick is selected before its pack list comes. */
    @Test
    public void aDataPackPickDownloadsItsOwnGameWhenAnotherPickIsSelectedMeanwhile() throws Exception {
        // commit writes synchronously, so the value is stored before the app is launched.
        Prefs.getSharedPreferences().edit().putBoolean("pref_key_npk_prompt_view", false).commit();
        AppDetailsTest.bindDownloadService();
        openHome();
        final JSONArray daily = server.getCatalog().daily3().getJSONArray("list");
        final TextView last = (TextView) main.findViewById(R.id.daily3_name);
        waitFor("the daily picks", () -> daily.getJSONObject(2).getString("name").equals(last.getText().toString()));
        // Guards the data: pick 0 must have a data pack for this case to mean anything.
        assertEquals(1, daily.getJSONObject(0).getInt("hasdpk"));

        // Download is clicked while pick 0 is selected, then pick 2 is selected at once, before
        // the pack list can come back; the record must still be the first pick's.
        main.findViewById(R.id.download_daily_btn).performClick();
        main.findViewById(R.id.daily2).performClick();
        final BrivoViaDAO dao = BrivoViaApplication.getInstance().getBrivoViaDAO();
        final String first = daily.getJSONObject(0).getString("appId");
        final String second = daily.getJSONObject(1).getString("appId");
        // Either record ends the wait, so a download of the wrong game also stops it and is caught
        // by the two asserts.
        waitFor("a download", () -> dao.getDownloadRecordByPkgName(first) != null
                || dao.getDownloadRecordByPkgName(second) != null);
        assertNotNull(dao.getDownloadRecordByPkgName(first));
        assertNull(dao.getDownloadRecordByPkgName(second));
    }

    /** With no daily picks from the server no pick is selected, and the picks' download button does nothing. */
    @Test
    public void withoutDailyPicksTheirDownloadButtonDoesNothing() throws Exception {
        // The catalog's daily3 entry is replaced by an empty array before launch, so the app
        // receives no picks.
        server.getCatalog().data().put("daily3", new JSONArray());
        openHome();
        main.findViewById(R.id.download_daily_btn).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theLastRowLoadsTheNextPageAndPastTheLastPageTheListSaysNoMore() throws Exception {
        openHome();
        // Asking for 100 rows gives the whole list, which the test expects after a single scroll,
        // so the data must fit in two pages.
        List<String> every = names(server.getCatalog().home(1, 100));
        scrollToEnd(list);
        waitForRows("the second page", list, R.id.app_name, every);

        // Reset so that the toast read below is the one raised by this scroll.
        ShadowToast.reset();
        scrollToEnd(list);
        assertEquals("No more new games", ShadowToast.getTextOfLatestToast());
        // The extra scroll must not append or repeat rows.
        assertEquals(every, appNames(list));
    }

    @Test
    public void pullingDownShowsWhatTheServerListsNow() throws Exception {
        openHome();
        final JSONObject first = server.getCatalog().games().get(0);
        // Renames the first game in the catalog, so the new name can appear only if the pull makes
        // the app fetch again.
        first.put("name", first.getString("name") + " HD");
        pull(findShown(main.findViewById(android.R.id.content), PullToRefreshBase.class));
        List<String> now = names(server.getCatalog().home(1, 10));
        // Guards that the renamed game is still first on page 1.
        assertEquals(first.getString("name"), now.get(0));
        waitForRows("the refreshed first page", list, R.id.app_name, now);
    }

    @Test
    public void tapsOnRowsAndBannersOpenWhatTheirLinksName() throws Exception {
        openHome();
        // a row opens the details of its game
        tapRow(list, 1);
        JSONObject second = server.getCatalog().home(1, 10).getJSONArray("list").getJSONObject(1);
        // The catalog's int gameId is turned into a String to compare with what gameIdOf returns.
        assertEquals(String.valueOf(second.getInt("gameId")), gameIdOf(nextStarted(main, AppDetailsActivity.class)));

        final ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        final JSONArray banners = server.getCatalog().banners().getJSONArray("list");
        waitFor("the banners", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == banners.length());
        for (int i = 0; i < banners.length(); i++) {
            JSONObject banner = banners.getJSONObject(i);
            String adkey = banner.getString("adkey");
            bannerPage(i).performClick();
            if (adkey.startsWith("market://")) {
                Intent play = shadowOf(main).getNextStartedActivity();
                assertEquals(adkey, play.getDataString());
                assertEquals("com.android.vending", play.getPackage());
            } else if (banner.getInt("type") == 1) {
                assertEquals(adkey, nextStarted(main, FeatureDetailsActivity.class).getStringExtra("colmid"));
            } else {
                assertEquals(adkey, gameIdOf(nextStarted(main, AppDetailsActivity.class)));
            }
        }
    }

    /** The page view of the banner at position, as HomeFragment built it. */
    private View bannerPage(int position) throws Exception {
        // Reads HomeFragment's private viewList by reflection; if that field is renamed,
        // getDeclaredField throws NoSuchFieldException and only this test fails.
        Field views = HomeFragment.class.getDeclaredField("viewList");
        views.setAccessible(true);
        return (View) ((List<?>) views.get(fragment(main, HomeFragment.class))).get(position);
    }

    /**
     * Throws ClassCastException when the background is not a ColorDrawable.
     */
    private static int backgroundColor(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }
}
