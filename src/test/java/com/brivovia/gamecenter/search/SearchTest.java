/*
 * Exercises the search screen against the test server: opening it, submitting keywords through the
 * action bar's search box, and checking the result line, its clickable category facets, the top
 * and new list tabs, the encoding of spaces and the refresh button. The helpers compute
 * expectations from the same server catalog the app queries, through search and searchList, so the
 * tests compare the screen with what the data holds rather than with fixed strings. The server's
 * query logs show what the app actually sent. Several helpers are package-visible and reused by
 * FastSearchTest.
 */
package com.brivovia.gamecenter.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.LaunchTest;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.SearchActivity;

/** C1: the search screen, its result line with category facets and its list tabs. */
public class SearchTest extends AppTestCase {

    /** Matches two games in each of two categories of the data. */
    private static final String KEYWORD = "de";

    /** Opens the search screen as a user does: the action bar's search icon on the main screen. */
    static SearchActivity openFromSearchIcon() {
        // Passing the guide first puts the main screen, and with it the action bar's search icon,
        // in place.
        MainActivity main = LaunchTest.launchAndPassGuide();
        main.findViewById(R.id.actionbar_home_search).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent gives the search screen the extras the main screen
        // supplied.
        return Robolectric.buildActivity(SearchActivity.class, next).setup().get();
    }

    static SearchActivity open() {
        // Built without an intent, so the screen starts with no keyword to search.
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    /** Types the keyword into the action bar's search box and presses its search button. */
    static void submit(SearchActivity search, String keyword) {
        ((TextView) search.findViewById(R.id.search_src_text)).setText(keyword);
        search.findViewById(R.id.search_go_btn).performClick();
    }

    static TextView resultLine(SearchActivity search) {
        return (TextView) search.findViewById(R.id.search_result);
    }

    /** The result line the app builds from the server's answer for the keyword as it was sent. */
    static String expectedResultLine(String encoded) throws Exception {
        // The catalog search gets the keyword with "%20" turned back into spaces and the keyword
        // as sent: "Sky%20Runner" is passed as "Sky Runner" and "Sky%20Runner".
        JSONObject reply = server.getCatalog().search(encoded.replace("%20", " "), encoded);
        StringBuilder sb = new StringBuilder();
        // The line is the total, " result for ", the reply's key, a colon and a newline, then each
        // facet as name(cnt) followed by two spaces, trailing ones included.
        sb.append(reply.getInt("total")).append(" result for ").append(reply.getString("key")).append(":\n");
        JSONArray facets = reply.getJSONArray("list");
        for (int i = 0; i < facets.length(); i++) {
            JSONObject f = facets.getJSONObject(i);
            sb.append(f.getString("name")).append("(").append(f.getInt("cnt")).append(")  ");
        }
        return sb.toString();
    }

    static List<String> serverNames(String keyword, int catId, String type) throws Exception {
        // Only page 1 with 10 rows is asked for, so the shown list must match that first page
        // exactly.
        JSONArray rows = server.getCatalog().searchList(keyword, catId, type, 1, 10).getJSONArray("list");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rows.length(); i++) {
            names.add(rows.getJSONObject(i).getString("appName"));
        }
        return names;
    }

    static void waitForRows(final SearchActivity search, final List<String> expected) throws Exception {
        // Polls until the shown names equal the expected list in content, order and length.
        waitFor("search rows " + expected, () -> LaunchTest.homeNames(search).equals(expected));
    }

    static ClickableSpan facet(TextView line, String name) {
        Spanned text = (Spanned) line.getText();
        // A facet is found by the text its span covers, so its category name must match exactly;
        // null when no span does.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(name)) {
                return span;
            }
        }
        return null;
    }

    @Test
    public void keywordShowsFacetsAndTopListAndARowOpensTheGame() throws Exception {
        final SearchActivity search = openFromSearchIcon();
        submit(search, KEYWORD);
        waitFor("the result line", () -> resultLine(search).getText().toString().contains("result for"));
        assertEquals(expectedResultLine(KEYWORD), resultLine(search).getText().toString());

        // default tab is top; a row's name has the keyword coloured
        List<String> top = serverNames(KEYWORD, 0, "top");
        waitForRows(search, top);
        ListView list = LaunchTest.findList(search.findViewById(android.R.id.content));
        // The position just past the header views is the first data row.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        Spanned name = (Spanned) ((TextView) row.findViewById(R.id.app_name)).getText();
        ForegroundColorSpan[] red = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        // The expected start is the keyword's first index in the lowercased name, so the coloured
        // match ignores case; the span must cover exactly the keyword's length.
        int start = top.get(0).toLowerCase().indexOf(KEYWORD);
        assertEquals(start, name.getSpanStart(red[0]));
        assertEquals(start + KEYWORD.length(), name.getSpanEnd(red[0]));

        list.performItemClick(row, list.getHeaderViewsCount(), 0);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), detail.getComponent().getClassName());
        Bundle crumb = detail.getBundleExtra("breadcrumb");
        // The first row of the server's top list is the game whose id the breadcrumb must carry.
        JSONObject first = server.getCatalog().searchList(KEYWORD, 0, "top", 1, 10).getJSONArray("list").getJSONObject(0);
        assertEquals(String.valueOf(first.getInt("gameId")), crumb.getString("gameId"));
        // The breadcrumb's statistics map must name search as the primary source of the visit.
        assertEquals("search", ((HashMap<?, ?>) crumb.getSerializable("statistics")).get("primary"));
    }

    @Test
    public void facetNarrowsTheListTabsKeepItAndANewKeywordResetsIt() throws Exception {
        final SearchActivity search = open();
        submit(search, KEYWORD);
        waitForRows(search, serverNames(KEYWORD, 0, "top"));
        // The second facet of the keyword's answer; its name, id and count drive the rest of the
        // test.
        JSONObject cat = server.getCatalog().search(KEYWORD, KEYWORD).getJSONArray("list").getJSONObject(1);

        facet(resultLine(search), cat.getString("name")).onClick(resultLine(search));
        List<String> narrowed = serverNames(KEYWORD, cat.getInt("id"), "top");
        // The facet's count must equal the rows of the narrowed query, which holds only while it
        // fits the first 10-row page.
        assertEquals(cat.getInt("cnt"), narrowed.size());
        waitForRows(search, narrowed);

        // another tab keeps the keyword and the chosen category, in its own order, from its first request
        int sent = server.getQueries("/searchlist.html").size();
        search.findViewById(R.id.search_tab_new).performClick();
        waitForRows(search, serverNames(KEYWORD, cat.getInt("id"), "new"));
        List<String> asked = server.getQueries("/searchlist.html");
        assertTrue(asked.size() > sent);
        for (String query : asked.subList(sent, asked.size())) {
            // the Top tab's next page may still be on its way
            if (!query.contains("&type=top&page=2&")) {
                // Each such request must carry the keyword, the chosen catId and type=new, so the
                // new tab uses the facet from its first request.
                assertTrue(query, query.contains("&keyword=" + KEYWORD + "&catId=" + cat.getInt("id") + "&type=new&"));
            }
        }

        // a new keyword lists all its matches again, in the tab shown and in a tab shown again
        submit(search, "k");
        waitForRows(search, serverNames("k", 0, "new"));
        search.findViewById(R.id.search_tab_top).performClick();
        waitForRows(search, serverNames("k", 0, "top"));
    }

    @Test
    public void keywordWithoutMatchShowsTheNoResultText() throws Exception {
        final SearchActivity search = open();
        submit(search, "zzq");
        waitFor("the result line", () -> resultLine(search).getText().length() > 0);
        // With no match the line holds the apology, the progress bar is gone and no list exists at
        // all.
        assertEquals("Sorry, zzq has no result. Please try another word.", resultLine(search).getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.search_progressbar).getVisibility());
        assertNull(LaunchTest.findList(search.findViewById(android.R.id.content)));
    }

    @Test
    public void spaceIsSentAsPercent20AndPlusAsItIs() throws Exception {
        final SearchActivity search = open();
        int before = server.getQueries("/search.html").size();
        // Outer spaces are dropped, the inner one goes out as %20 and "+" stays as it is: " Sky
        // Runner+ " is sent as "keyword=Sky%20Runner+&".
        submit(search, " Sky Runner+ ");
        waitFor("the result line", () -> resultLine(search).getText().length() > 0);
        List<String> sent = server.getQueries("/search.html");
        // Exactly one search request per submit.
        assertEquals(before + 1, sent.size());
        assertTrue(sent.get(before), sent.get(before).contains("keyword=Sky%20Runner+&"));
        assertEquals("Sorry, Sky Runner+ has no result. Please try another word.",
                resultLine(search).getText().toString());

        // the matching keyword with a space: the list is asked for in the same encoded form
        int lists = server.getQueries("/searchlist.html").size();
        submit(search, "Sky Runner");
        waitForRows(search, serverNames("sky runner", 0, "top"));
        assertEquals(expectedResultLine("Sky%20Runner"), resultLine(search).getText().toString());
        // The first list request after this submit carries the same encoded keyword as the search
        // request.
        assertTrue(server.getQueries("/searchlist.html").get(lists).contains("keyword=Sky%20Runner&"));
    }

    @Test
    public void refreshSearchesTheTypedKeywordAgainAsItWasFirstSent() throws Exception {
        final SearchActivity search = open();
        submit(search, "Sky Runner 2");
        waitFor("the result line", () -> resultLine(search).getText().length() > 0);
        int before = server.getQueries("/search.html").size();
        // Refresh must resend the keyword encoded as first sent, "Sky%20Runner%202", as one more
        // search request.
        search.findViewById(R.id.no_network_refresh).performClick();
        waitFor("the search again", () -> server.getQueries("/search.html").size() == before + 1);
        assertTrue(server.getQueries("/search.html").get(before).contains("keyword=Sky%20Runner%202&"));
    }

    @Test
    public void noKeywordOrABlankOneSendsNoSearch() throws Exception {
        int before = server.getQueries("/search.html").size();
        SearchActivity search = open();
        submit(search, "   ");
        // Running the main looper's pending work first makes the checks that nothing happened
        // meaningful: the result layout stays gone and the search count is unchanged.
        shadowOf(search.getMainLooper()).idle();
        assertEquals(View.GONE, search.findViewById(R.id.search_result_layout).getVisibility());
        assertEquals(before, server.getQueries("/search.html").size());
    }
}
