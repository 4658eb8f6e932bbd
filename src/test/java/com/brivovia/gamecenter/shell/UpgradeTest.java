/*
 * Exercises the client's upgrade flow: the automatic and menu-driven version checks run by
 * CheckUpgradeService, the rules that hold back automatic checks, the upgrade APK's download and
 * install, the silent Wi-Fi fetch of the new client with its signature check, and the offers to
 * remove this client once the new one is installed. Under Robolectric, started services are only
 * recorded, so each check runs when runChecks or Shell.runStartedServices executes it, and each
 * test steps through the flow, asserting on the dialog or toast in between. Installs and removals
 * appear as started ACTION_VIEW and ACTION_DELETE intents.
 */
package com.brivovia.gamecenter.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.service.CheckUpgradeService;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.Util;

import stubserver.StubServer;

/** The client's self-upgrade (A7) and the move to the new client (A6). */
public class UpgradeTest extends ShellTestCase {

    private static MainActivity launch() {
        return Shell.open(MainActivity.class, new Intent());
    }

    /** Runs the upgrade checks started so far and waits until the screen got their answers. */
    private static void runChecks() throws Exception {
        // The latest dialog and the toast count are taken first so the wait can tell a new answer
        // from an old one: a new dialog that is showing, or one more toast.
        final Dialog before = Shell.latestDialog();
        final int toasts = ShadowToast.shownToastCount();
        // Fails at once if no check had been started, so a test never waits on a check that nobody
        // asked for.
        assertTrue(Shell.runStartedServices(CheckUpgradeService.class) > 0);
        waitFor("the check's answer", () -> (Shell.latestDialog() != before && Shell.latestDialog().isShowing())
                || ShadowToast.shownToastCount() > toasts);
    }

    /** This client is signed by 0a0b0c0d; the new client's download reads as an APK signed by apkSigner (null: no APK). */
    private static File signNewClient(String apkSigner) {
        // This client's signature is fixed so the downloaded APK can be compared with it; with
        // null, no archive info is registered and the file at apk does not read as a signed APK.
        Shell.ownPackage(Shell.app()).signatures = new Signature[] {new Signature("0a0b0c0d")};
        File apk = Util.getBoosterApkPath(Shell.app());
        if (apkSigner != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.brivovia.booster";
            info.signatures = new Signature[] {new Signature(apkSigner)};
            shadowOf(Shell.app().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
        }
        return apk;
    }

    @Test
    public void automaticCheckOffersTheServersVersionAndInstallsItsApk() throws Exception {
        // The catalog's client entry gives the description in the offer, the size the APK must
        // reach, and the gameId in the cache file name.
        JSONObject client = server.getCatalog().data().getJSONObject("client");
        launch();
        runChecks();
        Dialog offer = Shell.latestDialog();
        assertEquals("Upgrade|" + client.getString("desc") + "|Upgrade|Later", Shell.alertText(offer));

        Shell.click(offer, true);
        assertEquals(1, Shell.runStartedServices(CheckUpgradeService.class));
        final File apk = new File(Util.getUpgradeCacheDir(Shell.app()),
                Shell.app().getPackageName() + "_" + client.getInt("gameId") + ".apk");
        // peekNextStartedActivity looks without taking the intent, so Shell.nextStarted can still
        // read the install intent afterwards.
        waitFor("the install", () -> shadowOf(Shell.app()).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(Shell.app()).peekNextStartedActivity().getAction()));
        assertEquals(client.getLong("size"), apk.length());
        Intent install = Shell.nextStarted(Intent.ACTION_VIEW);
        assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void upgradeApkSentWithoutALengthIsInstalledToo() throws Exception {
        // The server then sends the file without its length; finally restores it for the tests
        // that follow.
        server.setFileLengthSent(false);
        try {
            launch();
            runChecks();
            Shell.click(Shell.latestDialog(), true);
            assertEquals(1, Shell.runStartedServices(CheckUpgradeService.class));
            waitFor("the install", () -> Shell.nextStarted(Intent.ACTION_VIEW) != null);
        } finally {
            server.setFileLengthSent(true);
        }
    }

    /** Check Update from the menu: progress dialog, then the offer, the latest-version note or, with no server or no network, the failure note. */
    @Test
    public void checkUpdateFromTheMenuAnswersWithOfferLatestOrFailure() throws Exception {
        MainActivity main = launch();
        // Services started at launch are cleared so that runChecks runs only the menu's check.
        shadowOf(Shell.app()).clearStartedServices();
        Shell.clickMenu(main, "Check Update");
        Dialog progress = Shell.latestDialog();
        assertTrue(progress.isShowing());
        runChecks();
        assertFalse(progress.isShowing());
        // Choosing Later starts no download.
        Shell.click(Shell.latestDialog(), false);
        assertEquals(0, Shell.runStartedServices(CheckUpgradeService.class));
        // "Later" pauses the automatic checks for a day
        assertFalse(BrivoViaApplication.getInstance().needCheckNewVersion(main, Shell.prefs()));

        // Matching the server's versionCode makes the next check report that no newer version
        // exists.
        Shell.ownPackage(main).versionCode = server.getCatalog().data().getJSONObject("client").getInt("versionCode");
        Shell.clickMenu(main, "Check Update");
        runChecks();
        assertEquals("You have the latest version!", ShadowToast.getTextOfLatestToast());

        // Stopping the server makes the check fail; finally starts a new one on the default port
        // for later tests.
        server.stop();
        try {
            Shell.clickMenu(main, "Check Update");
            runChecks();
            assertEquals("Check upgrade failed!", ShadowToast.getTextOfLatestToast());
        } finally {
            server = StubServer.start(StubServer.DEFAULT_PORT);
        }

        // Clearing the toasts keeps the stopped-server failure text from passing the no-network
        // case.
        ShadowToast.reset();
        Shell.setNetwork(-1, 0, null);
        Shell.clickMenu(main, "Check Update");
        runChecks();
        assertEquals("Check upgrade failed!", ShadowToast.getTextOfLatestToast());
    }

    /** needCheckNewVersion: 24 hours after a rejected upgrade; wm channels 24 hours after the first start of an APK. */
    @Test
    public void automaticChecksWaitADayAfterARejectAndOnWmChannelsAfterInstall() throws Exception {
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        SharedPreferences prefs = Shell.prefs();
        // One hour in milliseconds: a reject one hour ago still blocks the check, and one 25 hours
        // ago no longer does.
        long hour = 3600000;
        long now = System.currentTimeMillis();
        assertTrue(app.needCheckNewVersion(app, prefs));
        prefs.edit().putLong("pref_last_reject_upgrade_timestamp", now - hour).commit();
        assertFalse(app.needCheckNewVersion(app, prefs));
        prefs.edit().putLong("pref_last_reject_upgrade_timestamp", now - 25 * hour).commit();
        assertTrue(app.needCheckNewVersion(app, prefs));

        File apk = new File(app.getCacheDir(), "own.apk");
        // With the own APK dated 48 hours back and a WM channel set, the first call records
        // tmp_first_start_ts as now and waits 24 hours from it.
        assertTrue(apk.createNewFile() && apk.setLastModified(now - 48 * hour));
        Shell.setApk(app, app.getPackageName(), apk);
        ReflectionHelpers.setStaticField(BusinessUtil.class, "channelId", "WM_store");
        try {
            assertFalse(app.needCheckNewVersion(app, prefs));
            long firstStart = prefs.getLong("tmp_first_start_ts", 0);
            assertTrue(firstStart >= now);
            // Moving the recorded first start 25 hours back lets the check run.
            prefs.edit().putLong("tmp_first_start_ts", now - 25 * hour).commit();
            assertTrue(app.needCheckNewVersion(app, prefs));
            // an APK newer than the first start (a reinstall) starts the day again
            assertTrue(apk.setLastModified(now - 24 * hour));
            assertFalse(app.needCheckNewVersion(app, prefs));
            assertTrue(prefs.getLong("tmp_first_start_ts", 0) >= now);
        } finally {
            // channelId is cleared so that later tests do not run on the WM channel.
            ReflectionHelpers.setStaticField(BusinessUtil.class, "channelId", null);
        }
    }

    @Test
    public void onWifiTheNewClientIsFetchedSilentlyThenOfferedForInstall() throws Exception {
        // The server also answers on port 80, which the Wi-Fi fetch of the new client needs.
        server.listenAlso(80);
        long size = server.getCatalog().data().getJSONObject("newClient").getLong("size");
        File apk = signNewClient("0a0b0c0d");
        Shell.setNetwork(ConnectivityManager.TYPE_WIFI, 0, null);
        launch();
        final NotificationManager nm = (NotificationManager) Shell.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The fetch starts by itself after launch; the test waits for notification 100000, then
        // checks that the full size arrived and pref_download_booster is set.
        waitFor("the install notification", () -> shadowOf(nm).getNotification(100000) != null);
        assertEquals(size, apk.length());
        assertTrue(Shell.prefs().getBoolean("pref_download_booster", false));

        Notification notification = shadowOf(nm).getNotification(100000);
        // The notification's tap opens the same APK file as the dialog's Install button.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("file://" + apk.getAbsolutePath(), tap.getDataString());

        Dialog offer = Shell.latestDialog();
        assertTrue(Shell.alertText(offer).endsWith("|Install|Later"));
        Shell.click(offer, true);
        assertEquals("file://" + apk.getAbsolutePath(), Shell.nextStarted(Intent.ACTION_VIEW).getDataString());
    }

    /** Whether the new client's download task is still running. */
    private static boolean newClientDownloadRunning() {
        // Any thread with a frame in a NetService inner class counts as the download still
        // running, which lets the negative test wait for the fetch to end rather than for a
        // notification that never comes.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(NetService.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A fetched file that is no APK signed as this client (a Wi-Fi login page, say) is dropped, not offered. */
    @Test
    public void onWifiAFetchedFileNotSignedAsThisClientIsNotOffered() throws Exception {
        server.listenAlso(80);
        File apk = signNewClient(null);
        // Earlier fetches are counted first so that the wait only ends after a new request.
        final int fetched = Collections.frequency(server.getFileRequests(), "/store/client_in.apk");
        Shell.setNetwork(ConnectivityManager.TYPE_WIFI, 0, null);
        launch();
        waitFor("the download", () -> Collections.frequency(server.getFileRequests(), "/store/client_in.apk") > fetched
                && !newClientDownloadRunning());
        // A short pause after the download ends gives a notification time to appear before its
        // absence is checked.
        Shell.later(10);
        NotificationManager nm = (NotificationManager) Shell.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(100000));
        assertFalse(Shell.prefs().getBoolean("pref_download_booster", false));
        assertFalse(apk.exists());
    }

    /** With the new client installed: at start (A6) and on exit (A4) the offer to remove this one. */
    @Test
    public void withTheNewClientInstalledThisOneOffersItsRemoval() throws Exception {
        // com.brivovia.booster is the package signNewClient names as the new client; with it
        // installed, launch starts no upgrade check and asks about removal instead.
        Shell.install(Shell.app(), "com.brivovia.booster", 1, 10);
        MainActivity main = launch();
        assertEquals(0, Shell.runStartedServices(CheckUpgradeService.class));
        Dialog choice = Shell.latestDialog();
        assertTrue(Shell.alertText(choice).endsWith("|Remove old|Use lastest"));
        Shell.click(choice, true);
        String self = "package:" + Shell.app().getPackageName();
        // Remove old asks the system to uninstall this package.
        assertEquals(self, Shell.nextStarted(Intent.ACTION_DELETE).getDataString());

        main.onBackPressed();
        Dialog offer = Shell.latestDialog();
        assertEquals("Latest Version Installed|Please remove the old version.|Remove|Exit", Shell.alertText(offer));
        Shell.click(offer, true);
        assertEquals(self, Shell.nextStarted(Intent.ACTION_DELETE).getDataString());
        // Choosing Exit at the second Back finishes the screen without another uninstall request.
        main.onBackPressed();
        Shell.click(Shell.latestDialog(), false);
        Shell.later(10);
        assertTrue(main.isFinishing());
        assertNull(Shell.nextStarted(Intent.ACTION_DELETE));
    }
}
