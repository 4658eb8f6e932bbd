/*
 * Opens the add-on through the extension, then exercises its JavaScript bridge by handing JSON
 * messages of the form {clz, method, args} straight to the WebChromeClient's onJsPrompt. The
 * bridge answers by loading javascript: URLs into the WebView. collectScripts runs the main looper
 * one task at a time and records each newly loaded URL, and waitForScript polls that record until
 * a script with a given prefix appears. openAddon runs before each test and sets the fields that
 * every helper reads. The download tests use the base class's server and download records.
 */
package com.brivovia.gamecenter.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.UserGuideActivity;
import com.brivovia.gamecenter.WebViewActivity;
import com.brivovia.gamecenter.addon.AddonDialogActivity;
import com.brivovia.gamecenter.addon.BrivoViaExtension;
import com.brivovia.gamecenter.download.DownloadTestCase;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

/**
 * The add-on as the browser starts it, and its page's calls of the JavaScript bridge: a page calls
 * prompt() with a message, WebView hands it to the fragment's WebChromeClient, and the bridge answers
 * by loading "javascript:..." into the WebView (which Robolectric does not run, so the scripts are read).
 */
public class JsBridgeTest extends DownloadTestCase {

    private Intent started;
    private AddonDialogActivity addon;
    private WebView web;
    /**
     * Parsed from the page's script and keyed by game id as a string, e.g. "1005".
     */
    private JSONObject games;
    /**
     * Every newly loaded URL since the test began, in order; it is never cleared, so later lookups
     * use fresh callbackIds to avoid matching an earlier answer.
     */
    private final List<String> scripts = new ArrayList<String>();
    /**
     * The last URL already accounted for, compared by identity in collectScripts.
     */
    private String lastSeen;

    /** The browser invokes the add-on through the stand-in host, and the system starts what it asks for. */
    @Before
    public void openAddon() throws Exception {
        BrivoViaExtension extension = new BrivoViaExtension();
        extension.attach(app);
        extension.onInvoke();
        // Consumes the started intent here, so later getNextStartedActivity calls see only what
        // the test itself triggers.
        started = shadowOf(app).getNextStartedActivity();
        addon = Robolectric.buildActivity(AddonDialogActivity.class, started).setup().get();
        web = ((PullToRefreshWebView) addon.findViewById(R.id.web_view)).getRefreshableView();
        // Starting from the page URL keeps the page itself from being recorded as a script.
        lastSeen = shadowOf(web).getLastLoadedUrl();
        // the games the page offers, as its script holds them
        InputStream in = new URL(lastSeen).openStream();
        // The "\\A" delimiter makes the Scanner return the whole stream as one token.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // start points just past the prefix, and the object literal is read up to the first ";\n"
        // after it, so "var games = {...};\n" yields "{...}".
        int start = page.indexOf("var games = ") + "var games = ".length();
        games = new JSONObject(page.substring(start, page.indexOf(";\n", start)));
    }

    /** The page's game args for gameId, with a callbackId as the page's call() adds it. */
    private JSONObject game(int gameId, String callbackId) throws Exception {
        // Copies the game through its string form so adding callbackId does not change the shared
        // games object between calls.
        return new JSONObject(games.getJSONObject(String.valueOf(gameId)).toString()).put("callbackId", callbackId);
    }

    /** A package the user installed, with a launcher activity. */
    private void installLaunchable(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Hands the filled-in PackageInfo to the base class, which registers it as a package with
        // a launcher activity.
        installLaunchable(info);
    }

    private static String message(String clz, String method, JSONObject args) throws Exception {
        JSONObject message = new JSONObject().put("clz", clz).put("method", method);
        // Without args the message holds only clz and method, the form the no-argument bridge
        // methods are looked up by.
        return (args == null ? message : message.put("args", args)).toString();
    }

    /** A page's prompt(message): WebView hands it to the WebChromeClient; returns what prompt() returns. */
    private String prompt(String message) {
        // A one-element array lets the anonymous receiver pass back the answer; it stays null if
        // the client never completes the result.
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                answer[0] = ((JsPromptResult) r).getStringResult();
            }
        });
        // A true return means the client handled the prompt itself instead of leaving WebView to
        // show its own dialog.
        assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, lastSeen, message, "", result));
        return answer[0];
    }

    private String call(String method, JSONObject args) throws Exception {
        return prompt(message("BrivoViaClient", method, args));
    }

    /** Runs the main looper task by task, keeping every script the bridge loads into the WebView. */
    private void collectScripts() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The condition is checked only after each pass, so the body runs at least once and
        // catches a URL loaded before the call even when the looper is already idle.
        for (boolean more = true; more; more = !looper.isIdle()) {
            if (!looper.isIdle()) {
                // Running one task at a time and checking after each keeps a script that a later
                // task would overwrite.
                looper.runOneTask();
            }
            String url = shadowOf(web).getLastLoadedUrl();
            // Identity comparison means any load of a different String object counts as a new
            // script, even when its text equals the last one.
            if (url != lastSeen) {
                lastSeen = url;
                scripts.add(url);
            }
        }
    }

    /** Waits for the script that starts with the given text (after "javascript:") and returns it. */
    private String waitForScript(String start) throws Exception {
        // Downloads progress on other threads and post back later, so the wait polls for up to 30
        // seconds, sleeping 20 ms between passes.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            collectScripts();
            // Searches all scripts collected so far, so a match may come from an earlier step
            // rather than the latest call.
            for (String script : scripts) {
                if (script.startsWith("javascript:" + start)) {
                    return script;
                }
            }
            Thread.sleep(20);
        }
        fail("no script " + start + " in " + scripts);
        // Unreachable because fail throws; it only satisfies the compiler.
        return null;
    }

    /**
     * Builds the exact script expected for a state change: for pkgName "p", versionCode "7" and
     * state 3 it ends in onDownloadStateChange('p','7',3);.
     */
    private static String stateChange(JSONObject game, int state) throws Exception {
        return "if(BrivoViaClient && BrivoViaClient.onDownloadStateChange) BrivoViaClient.onDownloadStateChange('"
                + game.getString("pkgName") + "','" + game.getString("versionCode") + "'," + state + ");";
    }

    private void pressYesOnTheDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // The click's handlers post work to the main looper, which collectScripts then runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        collectScripts();
    }

    @Test
    public void addonShowsTheStandInPageSizedToTheScreenWithoutPullToRefresh() throws Exception {
        assertEquals(AddonDialogActivity.class.getName(), started.getComponent().getClassName());
        // Exact equality also proves that no flags other than these two are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(url.toString().startsWith(addon.getString(R.string.uc_plus_addon_url) + "?ch="));
        assertEquals(BusinessUtil.getChannelId(app), url.getQueryParameter("ch"));
        assertEquals("off", url.getQueryParameter("gp"));
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        // Width and height must match the display metrics the test environment reports.
        assertEquals(String.valueOf(screen.widthPixels), url.getQueryParameter("width"));
        assertEquals(String.valueOf(screen.heightPixels), url.getQueryParameter("height"));
        PullToRefreshWebView refresh = (PullToRefreshWebView) addon.findViewById(R.id.web_view);
        assertEquals(PullToRefreshBase.Mode.DISABLED, refresh.getMode());
    }

    /** Turned or otherwise recreated, the add-on shows its restored page and no second one. */
    @Test
    public void aRecreatedAddonShowsOnePage() throws Exception {
        ActivityController<AddonDialogActivity> controller = Robolectric.buildActivity(AddonDialogActivity.class, started)
                .setup();
        controller.recreate();
        // After recreate, the container must hold a single child, the restored WebView.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.addon_webview)).getChildCount());
    }

    @Test
    public void startupAppAsksThenLaunchesTheGameAndOwnPackageJustSaysSo() throws Exception {
        JSONObject game = game(1005, "1");
        installLaunchable(game.getString("pkgName"), game.getString("appName"));
        // The prompt is answered with an empty string straight away, while the confirmation dialog
        // is still open.
        assertEquals("", call("startupApp", game));
        pressYesOnTheDialog("Do you want to launch [" + game.getString("appName") + "]?");
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(game.getString("pkgName"), launched.getComponent().getPackageName());

        // Asking to start this app's own package shows a toast instead of starting any activity.
        call("startupApp", new JSONObject().put("pkgName", app.getPackageName()).put("gameId", 0));
        assertEquals(app.getString(R.string.toast_msg_i_am_running), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openBrivoViaStoreLaunchesThisApp() throws Exception {
        prompt(message("BrivoViaClient", "openBrivoViaStore", null));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), launched.getComponent().getClassName());
    }

    @Test
    public void openDetailGameOpensItsPageInTheAppsBrowser() throws Exception {
        JSONObject game = game(1003, "1");
        call("openDetailGame", game);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(game.getString("detail_game_url"), opened.getStringExtra("url"));
        assertEquals("addon", opened.getBundleExtra("breadcrumb").getString("from_primary"));
    }

    @Test
    public void downloadAppOnWifiStartsAndTellsThePageOfEachStateThenInstallAppInstallsIt() throws Exception {
        // Kept slow so the page sees the downloading state before the download completes.
        server.setFileBytesPerSecond(100 * 1024); // slow enough for the page to see the downloading state
        JSONObject game = game(1005, "4");
        assertEquals("", call("downloadApp", game));
        // The callback carries the callbackId "4" given to game(1005, "4").
        waitForScript("JSBridge.onCallback(4)");
        waitForScript(stateChange(game, 3));
        // Because waitForScript searches every collected script, these waits prove each state
        // appeared but not the order in which they appeared.
        waitForScript(stateChange(game, 5));
        assertNotNull(record(game.getString("pkgName"), game.getInt("versionCode")));

        // A new callbackId keeps this call's answer apart from the earlier download scripts.
        call("installApp", game(1005, "5"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must point at the file the download record says was written.
        assertEquals(record(game.getString("pkgName"), game.getInt("versionCode")).appDestPath,
                install.getData().getPath());
    }

    @Test
    public void downloadAppOnAMobileNetworkAsksFirst() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        JSONObject game = game(1005, "6");
        call("downloadApp", game);
        collectScripts();
        // Nothing is answered and no record exists until the user accepts the mobile-network
        // warning.
        assertFalse(scripts.toString().contains("JSBridge.onCallback"));
        assertNull(record(game.getString("pkgName"), game.getInt("versionCode")));
        pressYesOnTheDialog(app.getString(R.string.dlg_msg_not_wifi_tip));
        waitForScript("JSBridge.onCallback(6)");
        assertNotNull(record(game.getString("pkgName"), game.getInt("versionCode")));
    }

    @Test
    public void stopThenResumeAndTheRunningTasksAsTheDownloadGoesOn() throws Exception {
        server.setFileBytesPerSecond(20000);
        JSONObject game = game(1005, "7");
        // Running tasks are keyed as pkgName_versionCode in the callback's JSON.
        String key = game.getString("pkgName") + "_" + game.getString("versionCode");
        call("downloadApp", game);
        waitForScript(stateChange(game, 3));

        call("getCurDownloadingTasksAsync", new JSONObject().put("callbackId", "8"));
        String tasks = waitForScript("JSBridge.onCallback(8,");
        // The script reads "javascript:JSBridge.onCallback(8,{...})", so cutting after the first
        // comma and dropping the last character leaves the JSON object.
        JSONObject task = new JSONObject(tasks.substring(tasks.indexOf(',') + 1, tasks.length() - 1)).getJSONObject(key);
        assertTrue(task.has("progress") && task.has("fileLength"));

        call("stopDownloadTask", game(1005, "9"));
        waitForScript("JSBridge.onCallback(9)");
        // Stopping must both answer callback 9 and report state 4 for the game.
        waitForScript(stateChange(game, 4));

        server.setFileBytesPerSecond(0);
        call("resumeDownloadTask", game(1005, "10"));
        waitForScript("JSBridge.onCallback(10)");
        waitForScript(stateChange(game, 5));
    }

    @Test
    public void getPackageStateAnswersThroughTheCallback() throws Exception {
        JSONObject game = game(1002, "11");
        // Game 1002 is neither installed nor downloaded in this test, so its state is expected to
        // be "0" with cursize -1.
        JSONObject state = packageState(game);
        assertEquals("0", state.getString("state"));
        assertEquals(-1, state.getLong("cursize"));
    }

    /** An installed game older than the store's reads "2", "6" once the newer APK is downloaded; one at the store's version "1". */
    @Test
    public void installedGamesOlderThanTheStoresReadUpgradable() throws Exception {
        JSONObject older = game(1005, "12");
        JSONObject current = game(1002, "13");
        // Installs the package four versions below the store's version code.
        install(older.getString("pkgName"), "Older", older.getInt("versionCode") - 4, null);
        install(current.getString("pkgName"), "Current", current.getInt("versionCode"), null);
        // The start scan only looks at packages present when it runs, so the add-on is reopened
        // after installing.
        restartWithTheAddon();
        assertEquals("2", packageState(older).getString("state"));
        assertEquals("1", packageState(current).getString("state"));

        startDownload("1005");
        waitForState(older.getString("pkgName"), older.getInt("versionCode"), 3);
        restartWithTheAddon();
        // The new callbackId "14" is needed because callback 12's earlier answer is still in
        // scripts and would otherwise match first.
        assertEquals("6", packageState(game(1005, "14")).getString("state"));
    }

    /** A new process: the start scan (asking the server again) and the add-on's bridge on it. */
    private void restartWithTheAddon() throws Exception {
        // Clearing the singleton and the cache timestamp through reflection makes init build a new
        // state manager and query the server again.
        setStatic(AppStateManager.class, "sInstance", null);
        setStatic(NetService.class, "mUpgradableAppsCacheTimestamp", 0L);
        AppStateManager.init(app);
        awaitStartScan();
        // Reopening replaces addon and web, so later prompts reach the new add-on's
        // WebChromeClient.
        openAddon();
    }

    private JSONObject packageState(JSONObject game) throws Exception {
        call("getPackageState", game);
        String script = waitForScript("JSBridge.onCallback(" + game.getString("callbackId") + ",");
        // Takes the JSON between the first comma and the closing parenthesis of the callback
        // script.
        return new JSONObject(script.substring(script.indexOf(',') + 1, script.length() - 1));
    }

    @Test
    public void closeAddonFinishesTheAddon() throws Exception {
        prompt(message("BrivoViaClient", "closeAddon", null));
        assertTrue(addon.isFinishing());
    }

    @Test
    public void callsTheBridgeDoesNotKnowDoNothing() throws Exception {
        // An unknown clz, an unknown method, a mismatch between args and a method's parameters,
        // and a message that is not JSON are each answered with "" and no callback.
        assertEquals("", prompt(message("OtherClient", "closeAddon", null)));
        assertEquals("", call("noSuchMethod", new JSONObject()));
        // without args only the methods without arguments are found, and with args only the others
        assertEquals("", prompt(message("BrivoViaClient", "getPackageState", null)));
        assertEquals("", call("closeAddon", new JSONObject()));
        assertEquals("", prompt("not json"));
        collectScripts();
        assertFalse(scripts.toString().contains("JSBridge.onCallback"));
        // None of the ignored calls may finish the add-on, including the closeAddon call that
        // carried args.
        assertFalse(addon.isFinishing());
    }
}
