/*
 * Checks the booster list with the server stopped, so its filtering and order must come from the
 * bundled filter_* assets. The test reads the first line of filter_populargame and of
 * filter_appname. It installs one popular game, one plain game and one app whose label holds the
 * blacklisted name part, then checks the order and which app is hidden.
 */
package com.brivovia.gamecenter.booster;

import static com.brivovia.gamecenter.booster.Boosters.helper;
import static com.brivovia.gamecenter.booster.Boosters.hidden;
import static com.brivovia.gamecenter.booster.Boosters.install;
import static com.brivovia.gamecenter.booster.Boosters.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.brivovia.gamecenter.AppTestCase;

/** F4 without the server: the dictionary comes from the bundled filter_* assets. */
public class BoosterOfflineTest extends AppTestCase {

    /** Runs after AppTestCase's start; the next test class starts a new server. */
    @BeforeClass
    public static void stopServer() {
        // JUnit runs the superclass's @BeforeClass methods first, so server is already set when it
        // is stopped here.
        server.stop();
    }

    /**
     * Only the first entry of an asset is needed; the reader is closed in finally even when
     * reading fails.
     */
    private static String firstLine(String asset) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open(asset)));
        try {
            return in.readLine();
        } finally {
            in.close();
        }
    }

    @Test
    public void withoutTheServerTheAssetListsFilterAndOrder() throws Exception {
        String popular = firstLine("filter_populargame");
        install(popular, "Popular Game");
        install("org.stubgames.plain", "Plain Game");
        install("org.stubapps.named", "Clock " + firstLine("filter_appname").toUpperCase());

        waitFor("the booster list", Boosters::loaded);

        // The popular game comes first, the plain game follows, and the app with the blacklisted
        // name is left out.
        assertEquals(Arrays.asList("Popular Game", "Plain Game"), names(helper().getGameBoosterAppList()));
        assertTrue(hidden().contains("org.stubapps.named"));
    }
}
