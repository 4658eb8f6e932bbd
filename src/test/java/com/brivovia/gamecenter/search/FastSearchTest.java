/*
 * Drives the fast search screen and the quick-search notification bar under Robolectric and checks
 * where each one leads. The first test builds FastSearchActivity with preset text, submits edited
 * text through the keyboard's search action and follows the started intent into SearchActivity,
 * whose result line is predicted with SearchTest's helpers from the test server's catalog. The
 * second posts the bar through NotificationSearchBarUtil, reads it back from the shadow
 * notification manager, applies its remote layout to check text and click targets, then posts it
 * again with new text to see the extra change.
 */
package com.brivovia.gamecenter.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.FastSearchActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.SearchActivity;
import com.brivovia.gamecenter.fastsearch.NotificationSearchBarUtil;

/** C2 the fast search box and C3 the quick-search notification bar. */
public class FastSearchTest extends AppTestCase {

    @Test
    public void imeSearchOpensTheSearchScreenWithTheTextAndFinishes() throws Exception {
        // The screen fills its box from the fastSearchText extra; the assertion below checks that
        // before the text is replaced.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FastSearchActivity.class)
                .putExtra("fastSearchText", "Ninja");
        FastSearchActivity fast = Robolectric.buildActivity(FastSearchActivity.class, start).setup().get();
        TextView box = (TextView) fast.findViewById(R.id.keyword_et);
        assertEquals("Ninja", box.getText().toString());
        box.setText("Moto");
        // The keyboard's search action must carry the edited "Moto", not the preset "Ninja", to
        // the next screen.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        assertTrue(fast.isFinishing());
        Intent next = shadowOf(fast).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Moto", next.getStringExtra("fastSearchText"));
        // the search screen searches the handed text at once
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        // The search answers in the background, so the line is polled until it holds "result for"
        // before being compared whole.
        waitFor("the result line", () -> SearchTest.resultLine(search).getText().toString().contains("result for"));
        assertEquals(SearchTest.expectedResultLine("Moto"), SearchTest.resultLine(search).getText().toString());
    }

    @Test
    public void searchBarIsAStickyNotificationOpeningFastSearchMainAndSearch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationSearchBarUtil.showSearchBar(NotificationSearchBarUtil.SEARCHBAR_BASE_ID, app,
                FastSearchActivity.class, "Bubble");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification bar = shadowOf(nm).getNotification(NotificationSearchBarUtil.SEARCHBAR_BASE_ID);
        // An equality check, so any flag set besides FLAG_NO_CLEAR fails the test.
        assertEquals(Notification.FLAG_NO_CLEAR, bar.flags);

        Intent body = shadowOf(bar.contentIntent).getSavedIntent();
        assertEquals(FastSearchActivity.class.getName(), body.getComponent().getClassName());
        assertEquals("Bubble", body.getStringExtra("fastSearchText"));

        // Applying the RemoteViews into a throwaway FrameLayout yields real views whose text and
        // click handlers can be inspected.
        View shown = bar.contentView.apply(app, new FrameLayout(app));
        assertEquals("Bubble", ((TextView) shown.findViewById(R.id.fast_search_notification_content)).getText().toString());
        assertEquals(MainActivity.class.getName(), clicked(shown, R.id.fast_search_notification_icon));
        assertEquals(SearchActivity.class.getName(), clicked(shown, R.id.fast_search_notification_search));

        // shown again with another text, the bar opens fast search with that text
        NotificationSearchBarUtil.showSearchBar(NotificationSearchBarUtil.SEARCHBAR_BASE_ID, app,
                FastSearchActivity.class, "Ninja");
        // The same id is reused, so reading it again returns the replacing notification.
        bar = shadowOf(nm).getNotification(NotificationSearchBarUtil.SEARCHBAR_BASE_ID);
        assertEquals("Ninja", shadowOf(bar.contentIntent).getSavedIntent().getStringExtra("fastSearchText"));
    }

    /** Clicks a view of the applied notification layout; the class of the activity it starts. */
    private static String clicked(View shown, int id) {
        // Each call takes one entry from the application's started-activity queue, so clicks are
        // checked one at a time, in order.
        shown.findViewById(id).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started.getComponent().getClassName();
    }
}
