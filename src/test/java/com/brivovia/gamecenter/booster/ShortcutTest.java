/*
 * Checks that passing the user guide sends shortcut broadcasts in a fixed order (three removals,
 * then two installs) and that the installed shortcuts work. shortcuts() turns every recorded
 * shortcut broadcast into a line of text and collects its target intent, so the test can compare
 * the whole sequence and then start activities from the targets. Clearing the recorded broadcasts
 * between the two launches lets the second scan see only what the second launch sent.
 */
package com.brivovia.gamecenter.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.GameBoosterWindowActivity;
import com.brivovia.gamecenter.LaunchTest;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.UserGuideActivity;

/** F5: the home-screen shortcuts the guide makes. */
public class ShortcutTest extends AppTestCase {

    /** The shortcut broadcasts sent so far, as "install|uninstall label -> target class". */
    private static List<String> shortcuts(List<Intent> intents) {
        List<String> found = new ArrayList<String>();
        Application app = RuntimeEnvironment.getApplication();
        // Reads every broadcast recorded since the last clear, not just new ones, so callers clear
        // first when they want only later broadcasts.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // The suffix matches both the install and the uninstall actions; broadcasts with a
            // null action are skipped.
            if (action != null && action.endsWith("_SHORTCUT")) {
                Intent target = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                found.add((action.endsWith("UNINSTALL_SHORTCUT") ? "uninstall " : "install ")
                        + intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + " -> "
                        + target.getComponent().getClassName());
                // Targets are appended in the same order as the text lines, so intents.get(i)
                // belongs to entry i of the returned list.
                intents.add(target);
            }
        }
        return found;
    }

    @Test
    public void theGuideReplacesBothShortcutsOncePerVersionAndTheyOpenTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LaunchTest.launchAndPassGuide();
        // Advances the main looper two seconds so tasks posted within that time run before the
        // broadcasts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        String name = app.getString(R.string.app_name);
        String booster = app.getString(R.string.game_booster);
        List<Intent> targets = new ArrayList<Intent>();
        assertEquals(Arrays.asList(
                "uninstall " + name + " -> " + UserGuideActivity.class.getName(),
                "uninstall " + booster + " -> " + AppManagerActivity.class.getName(),
                "uninstall " + booster + " -> " + GameBoosterWindowActivity.class.getName(),
                "install " + name + " -> " + UserGuideActivity.class.getName(),
                "install " + booster + " -> " + GameBoosterWindowActivity.class.getName()),
                shortcuts(targets));
        // Indexes 3 and 4 are the two install entries of the expected list, so these are the
        // intents the new home-screen icons carry.
        Intent appShortcut = targets.get(3);
        Intent boosterShortcut = targets.get(4);
        // A non-null result shows the booster shortcut names an activity the package manager can
        // resolve.
        assertNotNull(app.getPackageManager().resolveActivity(boosterShortcut, 0));

        // From the app shortcut, after the guide was passed: straight on to the main screen, and
        // no shortcut is touched again in this version.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(app).clearNextStartedActivities();
        // Starts the guide with the app shortcut's own intent, as tapping the icon does.
        UserGuideActivity again = Robolectric.buildActivity(UserGuideActivity.class, appShortcut).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // An empty list proves the second launch sent no shortcut broadcast at all.
        assertTrue(shortcuts(new ArrayList<Intent>()).isEmpty());
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("fromAppShortCut", false));

        GameBoosterWindowActivity window = Robolectric.buildActivity(GameBoosterWindowActivity.class,
                boosterShortcut).setup().get();
        assertNotNull(window.findViewById(R.id.main_grid));
    }
}
