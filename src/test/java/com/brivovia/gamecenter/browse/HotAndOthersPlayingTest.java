/*
 * Covers HotAndOthersPlayingGamesActivity: its Others Playing rows, which take games from the
 * catalog and flip one row at a time as main-looper time passes, and its Hot games list, which
 * leaves out packages installed on the device. rowTexts reads one TextView from every child row,
 * so a whole screen of rows can be compared with an expected list at once. Expected rows come from
 * the catalog's otherPlaying and hotGames answers, called with the sizes the tests take the app to
 * ask for.
 */
package com.brivovia.gamecenter.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.HotAndOthersPlayingGamesActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.fragment.HotGamesFragment;
import com.brivovia.gamecenter.fragment.OtherPlayingFragment;

/** B7: the games others play now, flipping row by row, and the hot games the user has not installed. */
public class HotAndOthersPlayingTest extends BrowseTestCase {

    /**
     * Child order is screen order; a row without textId makes findViewById return null and the
     * cast call throw.
     */
    private static List<String> rowTexts(ViewGroup rows, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void othersPlayingShowsTheServersGamesAndFlipsThemInRowByRow() throws Exception {
        HotAndOthersPlayingGamesActivity activity =
                Robolectric.buildActivity(HotAndOthersPlayingGamesActivity.class).setup().get();
        final ViewGroup rows = (ViewGroup) fragment(activity, OtherPlayingFragment.class).getView()
                .findViewById(R.id.layout);
        waitFor("the rows of others playing", () -> rows.getChildCount() > 0);
        // The number of rows built decides how many games are expected on screen.
        int shown = rows.getChildCount();
        // the app asks for three screens of rows; the server answers with what it has
        List<String> playing = names(server.getCatalog().otherPlaying(100, shown * 3));
        // Row by row each flips to the next game, shown as just started while the others age;
        // past the end of the list the games start again from the first.
        List<String> times = new ArrayList<String>();
        List<String> next = new ArrayList<String>();
        List<String> aged = new ArrayList<String>();
        // Example with shown = 4 and 10 games: the rows first show games 0 to 3 timed 1's to 4's
        // ago, and after every row flipped they show games 4 to 7 timed 4's to 1's ago, since row
        // 0 flipped first. With 6 games the wrap gives games 4, 5, 0, 1.
        for (int i = 0; i < shown; i++) {
            times.add((i + 1) + "'s ago");
            next.add(playing.get((shown + i) % playing.size()));
            aged.add((shown - i) + "'s ago");
        }
        assertEquals(playing.subList(0, shown), rowTexts(rows, R.id.name));
        assertEquals(times, rowTexts(rows, R.id.time));
        // At most 200 steps of 100 ms, 20 s of looper time, stopping as soon as the names match;
        // the asserts after the loop report a failure.
        for (int i = 0; i < 200 && !rowTexts(rows, R.id.name).equals(next); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(next, rowTexts(rows, R.id.name));
        assertEquals(aged, rowTexts(rows, R.id.time));

        rows.getChildAt(0).performClick();
        // Row 0 now holds the game at index shown, so its gameId is the expected one.
        assertEquals(values(server.getCatalog().otherPlaying(100, shown * 3), "gameId").get(shown),
                gameIdOf(nextStarted(activity, AppDetailsActivity.class)));
    }

    private static ViewGroup rowsOf(OtherPlayingFragment others) {
        return (ViewGroup) others.getView().findViewById(R.id.layout);
    }

    @Test
    public void withFewerGamesThanRowsTheGamesFillTheRowsInTurn() throws Exception {
        // only three games can be downloaded, so the week's list is shorter than the screen
        List<JSONObject> games = server.getCatalog().games();
        // Every game from index 3 on gets size 0; the test relies on such games being left out of
        // the others-playing answer.
        for (int i = 3; i < games.size(); i++) {
            games.get(i).put("size", 0);
        }
        List<String> playing = names(server.getCatalog().otherPlaying(100, 100));
        final ViewGroup rows = rowsOf(fragment(
                Robolectric.buildActivity(HotAndOthersPlayingGamesActivity.class).setup().get(), OtherPlayingFragment.class));
        waitFor("the rows of others playing", () -> rows.getChildCount() > 0);
        // Guards that there are more rows than games, so the wrap-around is exercised.
        assertTrue(rows.getChildCount() > playing.size());
        List<String> expected = new ArrayList<String>();
        // Row i shows game i mod the game count; 3 games over 5 rows gives games 0, 1, 2, 0, 1.
        for (int i = 0; i < rows.getChildCount(); i++) {
            expected.add(playing.get(i % playing.size()));
        }
        assertEquals(expected, rowTexts(rows, R.id.name));
    }

    @Test
    public void aRebuiltViewShowsTheRowsAgain() throws Exception {
        HotAndOthersPlayingGamesActivity activity =
                Robolectric.buildActivity(HotAndOthersPlayingGamesActivity.class).setup().get();
        final OtherPlayingFragment others = fragment(activity, OtherPlayingFragment.class);
        waitFor("the rows of others playing", () -> rowsOf(others).getChildCount() > 0);
        int shown = rowsOf(others).getChildCount();

        // Detaching and attaching with commitNow drops and rebuilds the fragment's view on the
        // same instance, so rowsOf is called again to reach the new layout.
        activity.getSupportFragmentManager().beginTransaction().detach(others).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(others).commitNow();
        waitFor("the rows of the new view", () -> rowsOf(others).getChildCount() > 0);
        assertEquals(names(server.getCatalog().otherPlaying(100, shown * 3)).subList(0, shown),
                rowTexts(rowsOf(others), R.id.name));
    }

    @Test
    public void hotGamesLeaveOutTheGamesAlreadyInstalled() throws Exception {
        List<String> expected = names(server.getCatalog().hotGames(1, 10));
        // The appId of the second hot game is used as the package name to install.
        String installed = values(server.getCatalog().hotGames(1, 10), "appId").get(1);
        PackageInfo pi = new PackageInfo();
        pi.packageName = installed;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = installed;
        pi.applicationInfo.sourceDir = "/data/app/" + installed + "/base.apk";
        // Installed through the shadow package manager before the activity starts, so the app sees
        // it when it builds the hot list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        expected.remove(1);

        HotAndOthersPlayingGamesActivity activity =
                Robolectric.buildActivity(HotAndOthersPlayingGamesActivity.class).setup().get();
        activity.findViewById(R.id.btnHotGame).performClick();
        // The Hot button must move the pager to page 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        waitForRows("the hot games", listOf(activity, HotGamesFragment.class), R.id.app_name, expected);
        // Guards that rows remain once the installed game is removed, so the list check is not
        // made against an empty list.
        assertTrue(expected.size() > 1);

        // the back arrow leads to the store's main screen
        activity.findViewById(R.id.actionbar_back_img).performClick();
        nextStarted(activity, MainActivity.class);
    }
}
