/*
 * Drives the store's category screens against the test server's catalog: each test opens a screen,
 * waits until its grid or list shows what the catalog holds, then taps a row and checks the extras
 * of the activity that starts. openCategoryTab launches MainActivity on its first call, opens the
 * category section and picks a sub-tab by its radio id. It stores the activity in main, which
 * later nextStarted calls inspect. Expected titles, keys and ids are read from
 * server.getCatalog(), so the tests follow the catalog data and hold no fixed game names.
 */
package com.brivovia.gamecenter.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.CategoryDetailActivity;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.LaunchTest;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.fragment.ChildCategoryFragment;
import com.brivovia.gamecenter.fragment.ChildCategoryDetailFragment;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

/** B2 the Category tab and B3 a category's Top and New lists. */
public class CategoryTest extends BrowseTestCase {

    /**
     * Null until the first openCategoryTab call; JUnit builds a new instance for each test, so
     * each test launches the app once.
     */
    private MainActivity main;

    /**
     * Only the first call launches and clicks category_layout, so a second call in the same test
     * just switches the sub-tab. The grid is looked up in the ChildCategoryFragment's view after
     * the radio click, so the returned GridView is the one shown for that tab.
     */
    private GridView openCategoryTab(int radioId) {
        if (main == null) {
            main = LaunchTest.launchAndPassGuide();
            main.findViewById(R.id.category_layout).performClick();
        }
        main.findViewById(radioId).performClick();
        // the grid stays hidden until its tiles come
        return ((PullToRefreshGridView) fragment(main, ChildCategoryFragment.class).getView()
                .findViewById(R.id.category_grid)).getRefreshableView();
    }

    /**
     * Expected tiles are the "title" values of catalog category type 0 (used with the Categories
     * tab) or 1 (used with Must Play), in catalog order.
     */
    private void waitForTiles(final GridView grid, int type) throws Exception {
        final List<String> expected = values(server.getCatalog().categories(type), "title");
        waitForRows("the category tiles of type " + type, grid, R.id.category_title, expected);
    }

    @Test
    public void theCategoryTabShowsTheCategoriesAndATileOpensItsCategory() throws Exception {
        GridView grid = openCategoryTab(R.id.category_tab_categories);
        waitForTiles(grid, 0);
        tapRow(grid, 0);
        // The catkey is "cg." plus the first tile's title; a first title "Puzzle" gives
        // "cg.Puzzle".
        Intent detail = nextStarted(main, CategoryDetailActivity.class);
        assertEquals("cg." + values(server.getCatalog().categories(0), "title").get(0), detail.getStringExtra("catkey"));
    }

    @Test
    public void theMustPlayTilesOpenAFeaturedColumnForAFeaturedGamesLinkAndAMustPlayKeyOtherwise() throws Exception {
        GridView grid = openCategoryTab(R.id.category_tab_must_play);
        waitForTiles(grid, 1);
        JSONArray tiles = server.getCatalog().categories(1).getJSONArray("list");
        int featured = 0;
        // Each started intent is taken before the next tap, so tile i's intent is matched against
        // tile i's own clickUrl.
        for (int i = 0; i < tiles.length(); i++) {
            String url = tiles.getJSONObject(i).getString("clickUrl");
            tapRow(grid, i);
            if (url.contains("/featured-games/")) {
                featured++;
                Intent column = nextStarted(main, FeatureDetailsActivity.class);
                // The regex keeps the digits between "/featured-games/" and ".html?". For example
                // ".../featured-games/12.html?from=x" gives "12" and so a colmid of
                // "featured-games.12".
                String n = url.replaceAll(".*/featured-games/(\\d+)\\.html\\?.*", "$1");
                assertEquals("featured-games." + n, column.getStringExtra("colmid"));
            } else {
                Intent detail = nextStarted(main, CategoryDetailActivity.class);
                assertEquals("mp." + tiles.getJSONObject(i).getString("title"), detail.getStringExtra("catkey"));
            }
        }
        // Guards the data: exactly one must-play tile links a featured column, so both branches
        // above get exercised.
        assertEquals(1, featured);
    }

    @Test
    public void aCategoryListsItsTopGamesThenItsNewestAndARowOpensItsGame() throws Exception {
        // The key is built the way a tapped Categories tile builds it, which lets the activity be
        // started directly with no grid.
        String key = "cg." + values(server.getCatalog().categories(0), "title").get(0);
        Intent intent = new Intent().putExtra("catkey", key);
        CategoryDetailActivity detail = Robolectric.buildActivity(CategoryDetailActivity.class, intent).setup().get();

        final List<String> top = names(server.getCatalog().categoryDetail(key, "top", 1, 10));
        final List<String> newest = names(server.getCatalog().categoryDetail(key, "new", 1, 10));
        // With one order for both lists, the switch to New could pass without the list changing at
        // all.
        assertNotEquals("the data orders this category differently by downloads and by date", top, newest);

        final ListView topList = listOf(detail, ChildCategoryDetailFragment.class);
        waitForRows("the top list", topList, R.id.app_name, top);

        // The list is looked up again after the tab click, so the wait runs on whatever list
        // ChildCategoryDetailFragment shows then.
        detail.findViewById(R.id.category_detail_tab_new).performClick();
        final ListView newList = listOf(detail, ChildCategoryDetailFragment.class);
        waitForRows("the new list", newList, R.id.app_name, newest);

        tapRow(newList, 0);
        // Page 1 of size 10 is the page the test waited for, so its first gameId belongs to the
        // tapped row 0.
        String first = values(server.getCatalog().categoryDetail(key, "new", 1, 10), "gameId").get(0);
        assertEquals(first, gameIdOf(nextStarted(detail, AppDetailsActivity.class)));
    }
}
