package com.brivovia.gamecenter.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppTestCase;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/** What the browse tests share: the rows the app shows, the user's gestures, the server's lists. */
public abstract class BrowseTestCase extends AppTestCase {

    /** Tests that change the server's data put it back. */
    @After
    public void resetServer() throws Exception {
        server.reset();
    }

    /** Adapter positions of the list's own rows (no headers or footers). */
    private static List<Integer> rows(AdapterView<?> list) {
        List<Integer> rows = new ArrayList<Integer>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                rows.add(i);
            }
        }
        return rows;
    }

    /** The text of view textId in each row as the list's adapter makes it. */
    protected static List<String> rowTexts(AdapterView<?> list, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i : rows(list)) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    protected static List<String> appNames(AdapterView<?> list) {
        return rowTexts(list, R.id.app_name);
    }

    /** Waits until the rows show the expected texts in view textId (rows are made only once the count fits). */
    protected static void waitForRows(String what, final AdapterView<?> list, final int textId,
            final List<String> expected) throws Exception {
        waitFor(what, () -> rows(list).size() == expected.size() && rowTexts(list, textId).equals(expected));
    }

    /** The first shown view of the given type under root, depth first. */
    protected static <T extends View> T findShown(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = findShown(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown fragment of the given class, child fragments included. */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        T found = fragment(activity.getSupportFragmentManager().getFragments(), type);
        assertNotNull("a shown " + type.getSimpleName(), found);
        return found;
    }

    private static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (f != null && f.isAdded() && !f.isDetached() && !f.isHidden() && f.getView() != null) {
                T found = type.isInstance(f) ? type.cast(f) : fragment(f.getChildFragmentManager().getFragments(), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list the fragment of the given class shows. */
    protected static ListView listOf(FragmentActivity activity, Class<? extends Fragment> type) {
        ListView list = findShown(fragment(activity, type).getView(), ListView.class);
        assertNotNull("a list in " + type.getSimpleName(), list);
        return list;
    }

    /** Taps the row at index (after the headers). */
    protected static void tapRow(AdapterView<?> list, int index) {
        int position = index + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Scrolls the list to its last row and lets go, as a fling to the end does. */
    @SuppressWarnings("rawtypes")
    protected static void scrollToEnd(AbsListView list) {
        while (list.getLastVisiblePosition() < list.getCount() - 1) {
            list.scrollListBy(list.getHeight() / 2);
        }
        ((PullToRefreshAdapterViewBase) list.getParent().getParent())
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down and lets go: the library then calls the listener the app set. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected static void pull(PullToRefreshBase ptr) throws Exception {
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener) listener.get(ptr)).onRefresh(ptr);
    }

    /** The value of key in each item of a server reply's list. */
    protected static List<String> values(JSONObject reply, String key) throws Exception {
        List<String> values = new ArrayList<String>();
        JSONArray list = reply.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            values.add(list.getJSONObject(i).getString(key));
        }
        return values;
    }

    protected static List<String> names(JSONObject page) throws Exception {
        return values(page, "appName");
    }

    /** The next activity the given one started, checked to be of the given class. */
    protected static Intent nextStarted(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The game id an AppDetailsActivity intent carries. */
    protected static String gameIdOf(Intent detail) {
        return detail.getBundleExtra("breadcrumb").getString("gameId");
    }
}
