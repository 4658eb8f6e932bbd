package com.brivovia.gamecenter.booster;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Adapter;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.util.GameBoosterAppLoaderHelper;

/** Installs launchable apps through Robolectric's package manager and reads the booster's lists. */
final class Boosters {

    private static long sUpdateTime = 1000;

    private Boosters() {
    }

    /** Installs a launchable, non-system app; each one is newer than the one before. */
    static void install(String pkg, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.lastUpdateTime = sUpdateTime++;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        AppTestCase.installLaunchable(info);
    }

    static void install(JSONObject game) throws Exception {
        install(game.getString("package"), game.getString("name"));
    }

    /** What the system broadcasts after an install (Intent.ACTION_PACKAGE_ADDED) or removal. */
    static void broadcast(String action, String pkg) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
    }

    static GameBoosterAppLoaderHelper helper() {
        return BrivoViaApplication.getInstance().getGameBoosterHelper();
    }

    /** True once the booster list has been built from the installed apps. */
    static boolean loaded() {
        return Prefs.getSharedPreferences().getLong("pref_booster_load_timestamp", 0L) != 0L;
    }

    static List<String> names(List<? extends AppInfo> apps) {
        List<String> names = new ArrayList<String>();
        for (AppInfo app : apps) {
            names.add(app.getAppName());
        }
        return names;
    }

    /** Names of the app rows an adapter shows, leaving out the booster window's "add" cell. */
    static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            AppInfo app = (AppInfo) adapter.getItem(i);
            if (!"add".equals(app.getPackageName())) {
                names.add(app.getAppName());
            }
        }
        return names;
    }

    /** Packages stored as hidden (status 2) in the booster table. */
    static List<String> hidden() {
        List<String> pkgs = new ArrayList<String>();
        for (GameBoosterAPP app : helper().getGameBoosterAppDAO()
                .getGameBoosterAppListByStatus(RuntimeEnvironment.getApplication(), 2)) {
            pkgs.add(app.getPackageName());
        }
        return pkgs;
    }
}
