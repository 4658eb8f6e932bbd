/*
 * Drives the intro, comments and rating tabs of the game details page against the test server's
 * catalog, comparing what the views show with the catalog's JSON. Tests open a page, tap a tab,
 * then poll with await, because a view stays empty until its server response has been handled. The
 * catalog is both the source of expected values and the server's live state, so posting a comment
 * or a score is checked by reading the catalog again and by the server's record of posts. Helpers
 * turn the comment list and the catalog's comments into ordered lists of message strings so the
 * two compare directly.
 */
package com.brivovia.gamecenter.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.WebViewActivity;

/** D2 intro tab, D3 comments tab, D4 rating tab. */
public class AppDetailTabsTest extends DetailsTestCase {

    /**
     * Reads the notice block of the catalog's common-info response; the intro tab's three links
     * take their targets from it.
     */
    private static JSONObject notice() throws Exception {
        return server.getCatalog().appCommon().getJSONObject("data").getJSONObject("notice");
    }

    /** Waits for the common info (editor row and notice), which the intro tab needs before it takes taps. */
    private static void waitForCommonInfo(AppDetailsActivity details) throws Exception {
        final ViewGroup row = (ViewGroup) details.findViewById(R.id.editor_horizontal_layout);
        await("the common info", () -> row.getChildCount() > 0);
    }

    /** The screenshot views, once every screenshot of the game is in the strip. */
    private static ViewGroup shots(AppDetailsActivity details, String gameId) throws Exception {
        // The expected count comes from the catalog's screenshots number, so the wait ends only
        // once the strip holds every screenshot rather than the first to arrive.
        final int count = server.getCatalog().game(gameId).getInt("screenshots");
        final ViewGroup strip = (ViewGroup) details.findViewById(R.id.app_intro_horizontal_layout);
        await("the screenshots of " + gameId, () -> strip.getChildCount() == count);
        return strip;
    }

    @Test
    public void firstScreenshotsShapeDecidesTheLayoutOfAllOfThem() throws Exception {
        // Two games are used so both values of the catalog's landscapeShots flag are covered; a
        // missing flag reads as false through optBoolean.
        for (String gameId : new String[]{"1003", "1001"}) {
            boolean landscape = server.getCatalog().game(gameId).optBoolean("landscapeShots");
            ViewGroup strip = shots(open(gameId), gameId);
            for (int i = 0; i < strip.getChildCount(); i++) {
                // Each strip child is a container whose first child is the image; its layout
                // params carry the chosen shape, and wider than tall means landscape.
                ViewGroup.LayoutParams shot = ((ViewGroup) strip.getChildAt(i)).getChildAt(0).getLayoutParams();
                assertEquals(gameId + " shot " + i, landscape, shot.width > shot.height);
            }
        }
    }

    @Test
    public void introShowsScreenshotsTextAndTheThreeNoticeLinks() throws Exception {
        AppDetailsActivity details = open("1001");
        // Waiting for the screenshots and the common info first makes sure the text and the notice
        // links have arrived before they are tapped.
        shots(details, "1001");
        waitForCommonInfo(details);
        TextView intro = (TextView) details.findViewById(R.id.intro_details);
        assertEquals(server.getCatalog().game("1001").getString("intro"), intro.getText().toString());
        // A tap on the text expands it to 100 lines; the arrow image then collapses it back to 3.
        intro.performClick();
        assertEquals(100, intro.getMaxLines());
        details.findViewById(R.id.expand_intro_img).performClick();
        assertEquals(3, intro.getMaxLines());

        details.findViewById(R.id.click_one).performClick();
        // getNextStartedActivity removes the intent it returns, so each link's intent is read
        // before the next tap records another.
        Intent forum = shadowOf(details).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals(notice().getString("forumUrl"), forum.getStringExtra("url"));

        details.findViewById(R.id.click_three).performClick();
        Intent wifi = shadowOf(details).getNextStartedActivity();
        assertEquals(FeatureDetailsActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals(notice().getString("feature"), wifi.getStringExtra("colmid"));

        // The second link starts no activity: it loads the game named by the notice's unpackGame
        // id into this same page, so the check waits for that game's name in the header.
        details.findViewById(R.id.click_two).performClick();
        final String replacement = server.getCatalog().game(notice().getString("unpackGame")).getString("name");
        await("the replacement game", () -> replacement.equals(text(details, R.id.app_name)));
    }

    @Test
    public void introKeepsItsScreenshotsAndTextAfterAVisitToAnotherTab() throws Exception {
        AppDetailsActivity details = open("1001");
        int count = shots(details, "1001").getChildCount();
        // Switching to the rating tab and back, then draining the main looper, lets any rebuild of
        // the tab run before the intro's text and strip size are compared with their earlier
        // values.
        details.findViewById(R.id.rating).performClick();
        details.findViewById(R.id.intro).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.getCatalog().game("1001").getString("intro"), text(details, R.id.intro_details));
        assertEquals(count, ((ViewGroup) details.findViewById(R.id.app_intro_horizontal_layout)).getChildCount());
    }

    /**
     * Taps the comments tab and drains the main looper so the list view exists; its rows may still
     * be loading, which is why callers await them.
     */
    private static ListView openComments(AppDetailsActivity details) {
        details.findViewById(R.id.comment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) details.findViewById(R.id.app_comment_list);
    }

    /** The messages of the comment rows, as the list's rows show them. */
    private static List<String> messages(ListView list) {
        // The list carries a load-more footer, so its adapter is a header wrapper; rows are taken
        // from the wrapped adapter so the footer is never counted as a comment.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built with a null convert view, so the text read is what the adapter
            // binds for that position and not a recycled view's.
            View row = rows.getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.comment_message)).getText().toString());
        }
        return texts;
    }

    /**
     * Reads the catalog's comments in stored order, the order the page is expected to show them.
     */
    private static List<String> serverMessages(String gameId) throws Exception {
        JSONArray all = server.getCatalog().game(gameId).getJSONArray("comments");
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < all.length(); i++) {
            texts.add(all.getJSONObject(i).getString("message"));
        }
        return texts;
    }

    @Test
    public void commentsComeFiveAPageAndLoadMoreBringsTheRest() throws Exception {
        // Four added comments make sure the catalog holds more than one page of five, so the first
        // load leaves a footer in place.
        for (int i = 1; i <= 4; i++) {
            server.getCatalog().addComment("1003", "Reader " + i, "Comment number " + i);
        }
        final List<String> all = serverMessages("1003");
        final ListView list = openComments(open("1003"));
        await("the first page", () -> messages(list).size() == 5);
        assertEquals(all.subList(0, 5), messages(list));
        assertEquals(1, list.getFooterViewsCount());

        // The footer's add-more layout fetches the next page; once every catalog comment is
        // listed, the footer must be gone.
        list.findViewById(R.id.add_more_layout).performClick();
        await("the second page", () -> messages(list).size() == all.size());
        assertEquals(all, messages(list));
        assertEquals("every comment is shown, so no more to load", 0, list.getFooterViewsCount());
    }

    @Test
    public void afterAPostedCommentLoadMoreStillReachesTheLastServerPage() throws Exception {
        for (int i = 1; i <= 7; i++) {
            server.getCatalog().addComment("1003", "Reader " + i, "Comment number " + i);
        }
        final List<String> all = serverMessages("1003");
        final ListView list = openComments(open("1003"));
        await("the first page", () -> messages(list).size() == 5);
        ((EditText) list.getRootView().findViewById(R.id.comment_edit)).setText("Posted while reading");
        // The send button lies outside the list, so it is found from the root view.
        list.getRootView().findViewById(R.id.comment_btn).performClick();
        // Waits for the catalog to hold one more comment so the next page request is served from
        // the grown list.
        await("the server to store it", () -> serverMessages("1003").size() == all.size() + 1);

        // the server's list now has one more comment: its second page repeats one, a third is left
        list.findViewById(R.id.add_more_layout).performClick();
        // After the post the list holds the first five plus the posted one; the next page brings
        // it to 11, and a footer must remain because the server still has comments beyond them.
        await("the second page", () -> messages(list).size() == 11);
        assertEquals(1, list.getFooterViewsCount());
        list.findViewById(R.id.add_more_layout).performClick();
        // The final page brings the rows to 12, the last of which must be the catalog's last
        // comment from before the post, and no footer is left.
        await("the last page", () -> messages(list).size() == 12);
        assertEquals(all.get(all.size() - 1), messages(list).get(11));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void postedCommentShowsAtOnceReachesTheServerAndIsListedOnReopening() throws Exception {
        final int before = serverMessages("1001").size();
        final ListView list = openComments(open("1001"));
        await("the comments", () -> messages(list).size() == before);
        String text = "Posted from the details page";
        ((EditText) list.getRootView().findViewById(R.id.comment_edit)).setText(text);
        list.getRootView().findViewById(R.id.comment_btn).performClick();
        // The posted text must appear at the top and the edit box be cleared right after the tap,
        // before the server has answered.
        assertEquals(text, messages(list).get(0));
        assertEquals("", text(list.getRootView(), R.id.comment_edit));

        await("the server to store it", () -> serverMessages("1001").size() == before + 1);
        // The server keeps new comments first, so index 0 in the catalog and on reopening must be
        // the posted text.
        assertEquals(text, serverMessages("1001").get(0));
        final ListView again = openComments(open("1001"));
        await("the comments again", () -> messages(again).size() == before + 1);
        assertEquals(text, messages(again).get(0));
    }

    @Test
    public void emptyCommentIsNotSentAndTheUserIsAskedToWriteOne() throws Exception {
        final int before = serverMessages("1001").size();
        final ListView list = openComments(open("1001"));
        await("the comments", () -> messages(list).size() == before);
        // Tapping send with an empty box must only show a toast and leave the rows unchanged.
        list.getRootView().findViewById(R.id.comment_btn).performClick();
        assertEquals("please write comment!", ShadowToast.getTextOfLatestToast());
        assertEquals(before, messages(list).size());
        // a later comment reaches the server alone
        ((EditText) list.getRootView().findViewById(R.id.comment_edit)).setText("Now with text");
        list.getRootView().findViewById(R.id.comment_btn).performClick();
        await("the server to store it", () -> serverMessages("1001").size() == before + 1);
        // Exactly one post to /comment.html shows the empty tap sent nothing and only the later
        // comment went out.
        assertEquals(1, server.getPosts("/comment.html").size());
    }

    @Test
    public void ratingShowsTheServersScoreAndASentScoreIsCountedThere() throws Exception {
        final JSONObject score = server.getCatalog().score("1001").getJSONObject("data");
        final AppDetailsActivity details = open("1001");
        details.findViewById(R.id.rating).performClick();
        // The rates view is polled until it shows the catalog's count; the average is then
        // compared with the catalog's text as is.
        await("the score", () -> text(details, R.id.rates).equals(String.valueOf(score.getInt("rates"))));
        assertEquals(score.getString("average"), text(details, R.id.average));

        ((RatingBar) details.findViewById(R.id.editor_choice_item_ratingbar)).setRating(4);
        details.findViewById(R.id.rate_btn).performClick();
        // The shown count must rise by one right after the tap, ahead of the server; the catalog
        // is then polled until its own count agrees.
        assertEquals(String.valueOf(score.getInt("rates") + 1), text(details, R.id.rates));
        assertEquals("thanks for your score", ShadowToast.getTextOfLatestToast());
        await("the server to count it", () -> server.getCatalog().score("1001").getJSONObject("data").getInt("rates")
                == score.getInt("rates") + 1);
        // The first post to /rate.html must carry the 4 set on the rating bar.
        assertTrue(server.getPosts("/rate.html").get(0).contains("score=4"));

        // A freshly opened page must load both the raised count and the recomputed average from
        // the server.
        final AppDetailsActivity again = open("1001");
        again.findViewById(R.id.rating).performClick();
        final String average = server.getCatalog().score("1001").getJSONObject("data").getString("average");
        await("the new score", () -> text(again, R.id.rates).equals(String.valueOf(score.getInt("rates") + 1))
                && text(again, R.id.average).equals(average));
    }
}
