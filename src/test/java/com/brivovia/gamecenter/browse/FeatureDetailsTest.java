/*
 * Opens a featured collection through Util.createFeaturedDetailIntent, the same path the app
 * takes, and compares the screen with the catalog's featuredDetail answer for collection "3". The
 * header must show the collection's title and description above a list of its games, and a tapped
 * row must start AppDetailsActivity for that row's gameId.
 */
package com.brivovia.gamecenter.browse;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.fragment.FeaturedDetailsFragment;
import com.brivovia.gamecenter.util.Util;

/** B6: a featured collection, opened as the app opens it (Util.createFeaturedDetailIntent). */
public class FeatureDetailsTest extends BrowseTestCase {

    /**
     * The extras map is empty, so the intent holds only what createFeaturedDetailIntent adds for
     * the colmid.
     */
    private FeatureDetailsActivity open(String colmid) {
        Intent intent = Util.createFeaturedDetailIntent(RuntimeEnvironment.getApplication(), colmid,
                new HashMap<String, String>());
        return Robolectric.buildActivity(FeatureDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void aCollectionShowsItsTitleAndDescriptionThenItsGames() throws Exception {
        // Page 1 of 10 is read before the activity starts and serves as the expected content
        // throughout.
        JSONObject reply = server.getCatalog().featuredDetail("3", 1, 10);
        FeatureDetailsActivity activity = open("3");
        ListView list = listOf(activity, FeaturedDetailsFragment.class);
        waitForRows("the collection's games", list, R.id.app_name, names(reply));

        TextView title = (TextView) activity.findViewById(R.id.feature_details_header_title);
        // The title's grandparent is the header container; it has to be visible, and not just its
        // text set.
        assertEquals(View.VISIBLE, ((View) title.getParent().getParent()).getVisibility());
        assertEquals(reply.getString("title"), title.getText().toString());
        assertEquals(reply.getString("description"),
                ((TextView) activity.findViewById(R.id.feature_details_header_description)).getText().toString());

        // Row 1, the second row, is tapped so that a result taken from the first row would fail.
        tapRow(list, 1);
        assertEquals(values(reply, "gameId").get(1), gameIdOf(nextStarted(activity, AppDetailsActivity.class)));
    }
}
