/*
 * Checks how the booster list follows the installed packages, using the dictionary the server
 * serves. readData splits the catalogue into one popular game, taken from the dictionary's
 * popularGames, and the others. Each test installs packages through Boosters and waits for the
 * list to load. It then compares helper()'s booster list, its installed list and hidden() against
 * what the dictionary's package and name blacklists allow. Package broadcasts are sent by hand,
 * and the app's own installed_changed broadcasts, read from the shadow application, show when each
 * change has been handled. The last test drives the two-day reload through the stored load
 * timestamp.
 */
package com.brivovia.gamecenter.booster;

import static com.brivovia.gamecenter.booster.Boosters.helper;
import static com.brivovia.gamecenter.booster.Boosters.hidden;
import static com.brivovia.gamecenter.booster.Boosters.install;
import static com.brivovia.gamecenter.booster.Boosters.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.widget.GridView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.GameBoosterWindowActivity;
import com.brivovia.gamecenter.config.Prefs;

/** F4: the booster list built from the installed apps and the server's dictionary, and kept current. */
public class BoosterListTest extends AppTestCase {

    /**
     * The server's booster dictionary; its popularGames, packageNames and appNames arrays decide
     * which packages are expected to be shown first, shown, or hidden.
     */
    private JSONObject dict;
    private JSONObject popular;
    private final List<JSONObject> others = new ArrayList<JSONObject>();

    @Before
    public void readData() throws Exception {
        dict = server.getCatalog().boosterDictionary();
        JSONArray popularGames = dict.getJSONArray("popularGames");
        // Only the first popular package is used, looked up as a catalogue game so it can be
        // installed under its name.
        popular = server.getCatalog().gameByPkg(popularGames.getString(0));
        for (JSONObject game : server.getCatalog().games()) {
            // Membership is tested on the array's JSON text with the package name in quotes, so a
            // package whose name is only a prefix of a popular one is not taken for it.
            if (!popularGames.toString().contains("\"" + game.getString("package") + "\"")) {
                others.add(game);
            }
        }
    }

    /** A blacklisted package the booster would otherwise list (system-like packages never are). */
    private String blacklistedPackage() throws Exception {
        JSONArray pkgs = dict.getJSONArray("packageNames");
        for (int i = 0; i < pkgs.length(); i++) {
            // Skipping these prefixes means that when the chosen package is hidden, the cause can
            // only be the blacklist.
            if (!pkgs.getString(i).startsWith("com.android") && !pkgs.getString(i).startsWith("com.google")) {
                return pkgs.getString(i);
            }
        }
        throw new AssertionError("no usable blacklisted package in the data");
    }

    /** An app label holding a blacklisted name part, in upper case. */
    private String blacklistedName(int index) throws Exception {
        // Upper-casing the dictionary entry and adding a prefix checks that a name part matches
        // inside a longer label and regardless of case; index picks a different entry for each
        // test.
        return "My " + dict.getJSONArray("appNames").getString(index).toUpperCase();
    }

    private static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // The shadow keeps every broadcast sent during the test, so repeated calls see the same
        // history, and a match can come from any earlier point in the test.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static boolean sentInstalledChanged(int type, String pkg) {
        for (Intent intent : sent("installed_changed")) {
            // A missing type extra reads as -1, which matches none of the types asked for here: 0
            // for the first load, 1 for an install and 2 for a removal.
            if (intent.getIntExtra("type", -1) == type && pkg.equals(intent.getStringExtra("pkg"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstLoadHidesBlacklistedAppsAndPutsPopularGamesFirst() throws Exception {
        install(popular);
        install(others.get(0));
        install(blacklistedPackage(), "Chat");
        install("org.stubapps.named", blacklistedName(0));

        waitFor("the booster list", Boosters::loaded);

        // Popular games come first and blacklisted ones are left out, so four installed packages
        // give two names, while getInstalledAppList still counts all four.
        assertEquals(Arrays.asList(popular.getString("name"), others.get(0).getString("name")),
                names(helper().getGameBoosterAppList()));
        assertEquals(4, helper().getInstalledAppList().size());
        assertTrue(hidden().containsAll(Arrays.asList(blacklistedPackage(), "org.stubapps.named")));
        assertFalse(sent("gamebooster_changed").isEmpty());
        // The first load is announced with type 0 and an empty package name.
        assertTrue(sentInstalledChanged(0, ""));
    }

    @Test
    public void installsAndRemovalsKeepTheListCurrent() throws Exception {
        install(others.get(0));
        waitFor("the booster list", Boosters::loaded);

        JSONObject added = others.get(1);
        install(added);
        // Each install is paired with an explicit ACTION_PACKAGE_ADDED broadcast for its package.
        Boosters.broadcast(Intent.ACTION_PACKAGE_ADDED, added.getString("package"));
        install("org.stubapps.named", blacklistedName(1));
        Boosters.broadcast(Intent.ACTION_PACKAGE_ADDED, "org.stubapps.named");
        install(blacklistedPackage(), "Chat");
        Boosters.broadcast(Intent.ACTION_PACKAGE_ADDED, blacklistedPackage());
        // The blacklisted package is broadcast last, so its type-1 notice is the signal that the
        // earlier installs have been handled as well.
        waitFor("the installs", () -> sentInstalledChanged(1, blacklistedPackage()));

        assertEquals(Arrays.asList(added.getString("name"), others.get(0).getString("name")),
                names(helper().getGameBoosterAppList()));
        assertTrue(hidden().containsAll(Arrays.asList(blacklistedPackage(), "org.stubapps.named")));
        assertTrue(sentInstalledChanged(1, added.getString("package")));

        String removed = others.get(0).getString("package");
        // The package leaves the package manager before the removal broadcast, so any lookup made
        // on receiving the broadcast already finds it gone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(removed);
        Boosters.broadcast(Intent.ACTION_PACKAGE_REMOVED, removed);
        waitFor("the removal", () -> sentInstalledChanged(2, removed));

        assertEquals(Arrays.asList(added.getString("name")), names(helper().getGameBoosterAppList()));
        // Three packages remain installed: the added game and the two blacklisted packages, which
        // are counted even though they are not shown.
        assertEquals(3, helper().getInstalledAppList().size());
    }

    /** The booster window reloads the installed apps only when the last load is over two days old. */
    @Test
    public void theWindowReloadsTheListAtMostEveryTwoDays() throws Exception {
        install(others.get(0));
        waitFor("the booster list", Boosters::loaded);
        JSONObject unseen = others.get(1);
        install(unseen);
        // Two days in milliseconds: 2 × 24 × 60 × 60 × 1000 = 172,800,000.
        long twoDays = 2L * 24 * 60 * 60 * 1000;

        // A load one minute short of two days old must not trigger a reload, so the window shows
        // only the game from the first load, without the newer install.
        Prefs.putObj("pref_booster_load_timestamp", System.currentTimeMillis() - twoDays + 60000);
        GridView grid = (GridView) Robolectric.setupActivity(GameBoosterWindowActivity.class)
                .findViewById(R.id.main_grid);
        // A condition that is always true makes waitFor idle the main looper once, so the window's
        // posted work runs.
        waitFor("the window", () -> true);
        assertEquals(Arrays.asList(others.get(0).getString("name")), names(grid.getAdapter()));

        // A load one minute past two days old triggers a reload that picks up the second game; the
        // wait polls until the grid holds both.
        Prefs.putObj("pref_booster_load_timestamp", System.currentTimeMillis() - twoDays - 60000);
        GridView reloaded = (GridView) Robolectric.setupActivity(GameBoosterWindowActivity.class)
                .findViewById(R.id.main_grid);
        waitFor("the reloaded window", () -> names(reloaded.getAdapter()).size() == 2);
        assertTrue(names(reloaded.getAdapter()).contains(unseen.getString("name")));
        // The reload refreshes the helper's installed list as well as the window's grid.
        assertEquals(2, helper().getInstalledAppList().size());
    }
}
