package com.brivovia.gamecenter.util;

import android.content.Context;
import android.content.Intent;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.GameBoosterWindowActivity;
import com.brivovia.gamecenter.UserGuideActivity;

/**
 * Home-screen shortcuts, through the launcher's INSTALL_SHORTCUT and UNINSTALL_SHORTCUT
 * broadcasts.
 */
public class ShortcutUtil {

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    /**
     * The app shortcut opens UserGuideActivity, which tells MainActivity it came from the
     * shortcut.
     */
    public static void createAPPShortcut(Context context) {
        createShortcut(context, context.getString(R.string.app_name), R.drawable.ic_launcher,
                UserGuideActivity.class);
    }

    /**
     * The Game Booster shortcut opens the booster window.
     */
    public static void createGameBoosterShortcut(Context context) {
        createShortcut(context, context.getString(R.string.game_booster),
                R.drawable.game_booster_icon, GameBoosterWindowActivity.class);
    }

    /**
     * Removes the shortcut with this label that opens target. Launchers match on the label and
     * the launch intent, so the intent is built the same way as when it was created.
     */
    public static void deleteShortcut(Context context, String label, Class<?> target) {
        Intent shortcut = new Intent(ACTION_UNINSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, buildLaunchIntent(context, target));
        context.sendBroadcast(shortcut);
    }

    private static void createShortcut(Context context, String label, int iconResId,
            Class<?> target) {
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        // no second shortcut with the same label and intent
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, buildLaunchIntent(context, target));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconResId));
        context.sendBroadcast(shortcut);
    }

    private static Intent buildLaunchIntent(Context context, Class<?> target) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClass(context, target);
        if (target == UserGuideActivity.class) {
            launch.putExtra("fromAppShortCut", true);
        }
        return launch;
    }
}
