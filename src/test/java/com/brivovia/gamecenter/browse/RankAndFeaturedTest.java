/*
 * Covers two sections of MainActivity against the catalog: the Rank tab with its Top, New and
 * Weekly lists, and the Featured tab with its Hot and All column lists. Each step clicks a tab,
 * waits for the rows to match the catalog's answer for page 1 of size 10, then taps a row and
 * checks the started activity. Data guards assert that the compared lists differ, so a tab click
 * that changes nothing cannot pass. The last test grows and edits the catalog's featured list to
 * check paging when a column is published between two pages.
 */
package com.brivovia.gamecenter.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import android.widget.ListView;
import android.widget.RadioButton;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.LaunchTest;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.fragment.ChildFeaturedFragment;
import com.brivovia.gamecenter.fragment.ChildRankFragment;

/** B4 the Rank tab (New, Top, Weekly) and B5 the Featured tab (Hot, All). */
public class RankAndFeaturedTest extends BrowseTestCase {

    @Test
    public void theRankTabOpensOnTopAndEachRankingListsTheGamesInItsOwnOrder() throws Exception {
        MainActivity main = LaunchTest.launchAndPassGuide();
        main.findViewById(R.id.rank_layout).performClick();
        // Top is checked on opening, before any radio is clicked.
        assertTrue(((RadioButton) main.findViewById(R.id.rank_tab_top)).isChecked());

        String[] types = {"Top", "New", "Weekly"};
        int[] radios = {R.id.rank_tab_top, R.id.rank_tab_new, R.id.rank_tab_weekly};
        // A set of the three expected orders; if it holds 3 lists, every ranking differs from the
        // others.
        HashSet<List<String>> orders = new HashSet<List<String>>();
        for (int i = 0; i < types.length; i++) {
            main.findViewById(radios[i]).performClick();
            List<String> expected = names(server.getCatalog().rank(types[i], 1, 10));
            orders.add(expected);
            // The list is looked up after each click, so the wait runs on the list
            // ChildRankFragment shows for that tab.
            waitForRows(types[i] + " ranking", listOf(main, ChildRankFragment.class), R.id.app_name, expected);
        }
        assertEquals("the data orders the three rankings differently", 3, orders.size());

        // After the loop Weekly is still selected, so row 2 is checked against the Weekly ranking.
        tapRow(listOf(main, ChildRankFragment.class), 2);
        assertEquals(values(server.getCatalog().rank("Weekly", 1, 10), "gameId").get(2),
                gameIdOf(nextStarted(main, AppDetailsActivity.class)));
    }

    @Test
    public void theFeaturedTabShowsTheHotColumnsThenAllAndAColumnOpensItsDetails() throws Exception {
        MainActivity main = LaunchTest.launchAndPassGuide();
        main.findViewById(R.id.featured_layout).performClick();

        List<String> hot = values(server.getCatalog().featured("Hot", 1, 10), "name");
        JSONObject columns = server.getCatalog().featured("All", 1, 10);
        // Guards the data: Hot and All must name different columns.
        assertNotEquals(hot, values(columns, "name"));
        waitForRows("the hot columns", listOf(main, ChildFeaturedFragment.class), R.id.featured_name, hot);

        main.findViewById(R.id.featured_tab_all).performClick();
        ListView allList = listOf(main, ChildFeaturedFragment.class);
        waitForRows("all columns", allList, R.id.featured_name, values(columns, "name"));
        assertEquals(values(columns, "description"), rowTexts(allList, R.id.featured_description));
        List<String> counts = new ArrayList<String>();
        // The count text is gamecnt with "games" appended without a space; "12" must show as
        // "12games".
        for (String count : values(columns, "gamecnt")) {
            counts.add(count + "games");
        }
        assertEquals(counts, rowTexts(allList, R.id.featured_gamecount));

        tapRow(allList, 2);
        assertEquals(values(columns, "id").get(2), nextStarted(main, FeatureDetailsActivity.class).getStringExtra("colmid"));
    }

    @Test
    public void aColumnPublishedBeforeTheNextPageLeavesEachColumnListedOnce() throws Exception {
        // twelve columns: two pages of the All list
        JSONArray columns = server.getCatalog().data().getJSONArray("featured");
        // Copies column 2 with ids from 100 up, renamed "Column <id>", until there are 12 columns;
        // copying through toString leaves the original object unchanged.
        for (int id = 100; columns.length() < 12; id++) {
            columns.put(new JSONObject(columns.getJSONObject(2).toString()).put("id", id).put("name", "Column " + id));
        }
        // One page of 100 holds every column, the list expected after both pages load.
        List<String> all = values(server.getCatalog().featured("All", 1, 100), "name");
        MainActivity main = LaunchTest.launchAndPassGuide();
        main.findViewById(R.id.featured_layout).performClick();
        main.findViewById(R.id.featured_tab_all).performClick();
        ListView allList = listOf(main, ChildFeaturedFragment.class);
        waitForRows("the first page", allList, R.id.featured_name, all.subList(0, 10));

        // a new column comes first, so the second page starts with the last column shown
        JSONArray published = new JSONArray().put(new JSONObject(columns.getJSONObject(2).toString()).put("id", 99));
        for (int i = 0; i < columns.length(); i++) {
            published.put(columns.get(i));
        }
        // Replaced before the scroll, so the request for the next page reads the new list.
        server.getCatalog().data().put("featured", published);
        scrollToEnd(allList);
        waitForRows("the second page", allList, R.id.featured_name, all);
    }
}
