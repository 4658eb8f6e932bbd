package com.brivovia.gamecenter.download;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppManagerActivity;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.util.Util;

/**
 * Base of the download tests: WiFi, a fresh server record, and the download service bound to the
 * app as the system binds it once the app's start scan is over.
 */
public abstract class DownloadTestCase extends AppTestCase {

    protected Application app;
    protected DownloadService service;
    private ServiceController<DownloadService> controller;

    @Before
    public void bindDownloadService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        awaitStartScan();
        // statics an earlier test or the start scan left: the first test's cache dir, its update reply
        setStatic(Util.class, "APKS_CACHE_DIR", null);
        setStatic(NetService.class, "mUpgradableAppsCacheTimestamp", 0L);
        server.reset();
        server.setFileBytesPerSecond(0);
        server.setRangesSupported(true);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        controller = Robolectric.buildService(DownloadService.class).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(null));
        BrivoViaApplication.getInstance().bindDownloadService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopDownloads() throws Exception {
        for (Iterator<String> keys = service.getCurrentDownloadingTasksAsJSONObject().keys(); keys.hasNext();) {
            String key = keys.next();
            service.pauseDownloadTask(key.substring(0, key.lastIndexOf('_')), Integer.parseInt(key.substring(key.lastIndexOf('_') + 1)));
        }
        controller.destroy();
        server.setFileBytesPerSecond(0);
        server.setRangesSupported(true);
    }

    /** Waits for the end of AppStateManager's start scan, which publishes a package asked for meanwhile. */
    protected static void awaitStartScan() throws Exception {
        final boolean[] scanned = new boolean[1];
        AppStateManager.getInstance().registerOnAppStateChangeCallback("-", (p, s) -> scanned[0] = true);
        waitFor("the start scan", () -> scanned[0]);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Makes WIFI or MOBILE (3G) the active network, or none for -1, and tells the app. */
    protected void setNetwork(int type) {
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                type == ConnectivityManager.TYPE_MOBILE ? TelephonyManager.NETWORK_TYPE_UMTS : 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a launchable package as the user would, and announces it; signature null for none. */
    protected void install(String pkg, String label, int versionCode, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = "0." + versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        if (signature != null) {
            info.signatures = new Signature[]{new Signature(signature)};
        }
        installLaunchable(info);
        announce(Intent.ACTION_PACKAGE_ADDED, pkg);
    }

    /** Sends the package broadcast the system sends after an install or removal. */
    protected void announce(String action, String pkg) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the game's APK download as list rows and the JS bridge do; returns the game. */
    protected JSONObject startDownload(String gameId) throws Exception {
        JSONObject game = server.getCatalog().game(gameId);
        service.startDownloadTask(game.getString("name"), pkg(game), game.getString("versionName"), vc(game),
                server.getBaseUrl() + apk(game), "", game.getString("signature"), game.getInt("gameId"), 0, 0, null, false);
        return game;
    }

    static String pkg(JSONObject game) throws Exception {
        return game.getString("package");
    }

    static int vc(JSONObject game) throws Exception {
        return game.getInt("versionCode");
    }

    static String apk(JSONObject game) throws Exception {
        return "/apk/" + pkg(game) + "-" + vc(game) + ".apk";
    }

    protected DownloadRecord record(String pkg, int versionCode) {
        return BrivoViaApplication.getInstance().getBrivoViaDAO().getDownloadRecordByPkgNameAndVersionCode(pkg, versionCode);
    }

    protected void waitForState(final String pkg, final int versionCode, final int state) throws Exception {
        waitFor(pkg + " in state " + state, () -> record(pkg, versionCode) != null && record(pkg, versionCode).state == state);
    }

    static AppManagerActivity openManager(int expand) {
        return Robolectric.buildActivity(AppManagerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AppManagerActivity.class).putExtra("tabx", 0).putExtra("expand", expand)).setup().get();
    }

    // rows of the Game Center's list (groups 0 downloading, 1 downloaded, 2 update, 3 installed), as its adapter makes them

    private static ExpandableListView list(Activity manager) {
        return (ExpandableListView) manager.findViewById(R.id.download_list);
    }

    /** True when the group's rows are items, not the placeholder of an empty group. */
    static boolean hasRows(Activity manager, int group) {
        return list(manager).getExpandableListAdapter().isChildSelectable(group, 0);
    }

    static View row(Activity manager, int group, int child) {
        return list(manager).getExpandableListAdapter().getChildView(group, child, false, null, list(manager));
    }

    /** Row of the group showing the named app, or -1. */
    static int rowOf(Activity manager, int group, String name) {
        int count = list(manager).getExpandableListAdapter().getChildrenCount(group);
        for (int i = 0; hasRows(manager, group) && i < count; i++) {
            if (name.equals(((TextView) row(manager, group, i).findViewById(R.id.app_name)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row, which shows its more-actions pad; returns the row redrawn. */
    static View tap(Activity manager, int group, int child) {
        ExpandableListView list = list(manager);
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(row(manager, group, child), flat, child);
        return row(manager, group, child);
    }

    /** True when the file holds exactly the bytes the server serves for path. */
    protected static boolean sameAsServed(File file, String path) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return file.length() == server.getCatalog().fileSize(path) && server.crc(path) == crc.getValue();
    }
}
