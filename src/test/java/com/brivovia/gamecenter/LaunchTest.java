/*
 * Drives the app's first launch in Robolectric and reads what the main screen shows.
 * launchAndPassGuide opens the guide activity with a launcher intent, moves to its last page,
 * clicks each page view that has a click listener, and then builds MainActivity from the intent
 * the guide started. homeNames uses findList to find the first shown ListView under the content
 * view and collects the names of its App items. AppStart uses both static helpers too. The two
 * tests check the four tabs and that the Home list begins with the catalog's first page, in the
 * server's order.
 */
package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.model.App;

public class LaunchTest extends AppTestCase {

    /** Opens the launcher as the system does for a new user, passes the guide and returns the main screen. */
    public static MainActivity launchAndPassGuide() {
        // The intent carries the launcher's action and category along with the explicit component,
        // so the guide receives what a home-screen tap would give it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.brivovia.client4", UserGuideActivity.class.getName()));
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, launcher).setup().get();
        ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpage);
        // The pager keeps only pages near its current item as children, so it jumps to the last
        // page and idles the looper before the loop below looks for a clickable page.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        shadowOf(guide.getMainLooper()).idle();
        // Every child with a click listener is clicked, not one fixed view id, so whichever page
        // view holds the guide's exit listener gets the tap.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).hasOnClickListeners()) {
                pages.getChildAt(i).performClick();
            }
        }
        // Robolectric only records started activities, so the intent is taken from the shadow and
        // used to build the main screen; the assertion fails if the guide went anywhere else.
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The names the Home tab's list shows, in order. */
    public static List<String> homeNames(Activity main) {
        List<String> names = new ArrayList<String>();
        ListView list = findList(main.findViewById(android.R.id.content));
        // When no shown ListView exists yet, or its adapter is unset, an empty list comes back
        // instead of an error, which lets waitFor poll this until the data arrives.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Items that are not App are skipped, so the result holds only game names.
            if (adapter.getItem(i) instanceof App) {
                names.add(((App) adapter.getItem(i)).getAppName());
            }
        }
        return names;
    }

    /** The first shown ListView in view. */
    public static ListView findList(View view) {
        // The search is depth-first in child order, so with several shown lists the first in the
        // view tree wins; a ListView that is not shown falls through to the child search like any
        // ViewGroup.
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void launcherLeadsThroughTheGuideToTheFourTabs() {
        MainActivity main = launchAndPassGuide();
        assertNotNull(main.findViewById(R.id.viewPager));
        int[] tabs = {R.id.home, R.id.category, R.id.rank, R.id.featured};
        for (int id : tabs) {
            TextView tab = (TextView) main.findViewById(id);
            assertEquals(View.VISIBLE, tab.getVisibility());
        }
    }

    @Test
    public void homeTabListsTheCatalogFirstPageInTheServerOrder() throws Exception {
        final MainActivity main = launchAndPassGuide();
        // The expected names come from the catalog's page 1 of size 10.
        JSONArray page = server.getCatalog().home(1, 10).getJSONArray("list");
        final List<String> expected = new ArrayList<String>();
        for (int i = 0; i < page.length(); i++) {
            expected.add(page.getJSONObject(i).getString("appName"));
        }
        // The list may hold more than one page, so the wait is for at least as many names, and
        // only the first expected.size() of them are compared.
        waitFor("the home list", () -> homeNames(main).size() >= expected.size());
        assertEquals(expected, homeNames(main).subList(0, expected.size()));
    }
}
