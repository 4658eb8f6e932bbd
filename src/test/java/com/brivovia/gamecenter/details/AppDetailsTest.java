/*
 * Covers the game details page's header, install button, pull to refresh and editor's choice row,
 * running the real activity under Robolectric against the test server's catalog. Most tests inject
 * download events instead of running a transfer: the app state manager's private download callback
 * is read by reflection and called directly, then the button label is read after the main looper
 * drains. Installs are simulated by registering a launchable package and sending the package-added
 * broadcast. Because a tap before the app state reaches the page does nothing, taps are retried
 * inside await loops until an activity starts or a download record appears.
 */
package com.brivovia.gamecenter.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.LaunchTest;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.NPkPromptActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.fragment.AppDetailsFragment;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

/** D1 header and install button, pull to refresh, D5 editor's choice row. */
public class AppDetailsTest extends DetailsTestCase {

    /**
     * Catalog game ids used throughout: a plain game, a game with a data pack, and a game with no
     * download.
     */
    static final String PLAIN = "1001";
    static final String DATA_PACK = "1003";
    static final String NO_DOWNLOAD = "1012";

    /** Taps the install button until it acts: a tap before the app state has arrived does nothing. */
    static Intent tapUntilStarted(final Activity details) throws Exception {
        // A one-element array lets the lambda hand the started intent back out of the wait.
        final Intent[] started = new Intent[1];
        await("an activity started by the install button", () -> {
            details.findViewById(R.id.app_download_btn).performClick();
            // getNextStartedActivity removes what it returns, so the poll whose tap started
            // something ends the loop with that intent.
            started[0] = shadowOf(details).getNextStartedActivity();
            return started[0] != null;
        });
        return started[0];
    }

    /** The app state manager's listener of the download service, to report download states as the service does. */
    static DownloadService.DownloadStateChangeCallback downloadStates() throws Exception {
        // The private field is read from the singleton manager so tests can call the same callback
        // the service calls.
        Field f = AppStateManager.class.getDeclaredField("mDownloadStateCallback");
        f.setAccessible(true);
        return (DownloadService.DownloadStateChangeCallback) f.get(AppStateManager.getInstance());
    }

    public static DownloadService bindDownloadService() {
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        // Creates the service under Robolectric and registers its binder with the application's
        // shadow, so the app's own bind call connects to this instance; idling the main looper
        // then delivers the connection.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(new Intent(app, DownloadService.class)));
        app.bindDownloadService();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void homeRowOpensTheGamesHeaderFromTheServer() throws Exception {
        final MainActivity main = LaunchTest.launchAndPassGuide();
        await("the home list", () -> !LaunchTest.homeNames(main).isEmpty());
        ListView list = LaunchTest.findList(main.findViewById(android.R.id.content));
        // Skips leading rows that are not games until the first App item.
        int row = 0;
        while (!(list.getItemAtPosition(row) instanceof App)) {
            row++;
        }
        App app = (App) list.getItemAtPosition(row);
        // performItemClick fires the list's item listener as a real tap would; the intent it
        // starts is then taken from the main activity's shadow.
        list.performItemClick(list, row, row);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The game id travels in the breadcrumb bundle as a string, so the app's numeric id is
        // turned to text for the comparison.
        String gameId = next.getBundleExtra("breadcrumb").getString("gameId");
        assertEquals(String.valueOf(app.getGameId()), gameId);

        // The recorded intent is fed to a new activity, so the page opens exactly as the home row
        // asked.
        final AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class, next).setup().get();
        await("the header", () -> text(details, R.id.app_name).length() > 0);
        JSONObject d = detail(gameId);
        assertEquals(d.getString("name"), text(details, R.id.app_name));
        assertEquals(d.getString("category"), text(details, R.id.app_category));
        assertEquals(d.getString("versionName"), text(details, R.id.app_version));
        assertEquals(d.getString("status"), text(details, R.id.app_status));
    }

    @Test
    public void dataPackGameShowsPackAndDataSizeAndGoesThroughThePrompt() throws Exception {
        AppDetailsActivity details = open(DATA_PACK);
        JSONObject d = detail(DATA_PACK);
        // The size label must be the package size plus the dpksize, formatted by the same util
        // method.
        assertEquals(Util.getFileSizeStr(d.getLong("packageSize") + d.getLong("dpksize")), text(details, R.id.app_size));
        assertEquals(View.VISIBLE, details.findViewById(R.id.app_image_9pk_icon).getVisibility());
        assertEquals("One-Click Install", text(details, R.id.app_download_btn));

        Intent prompt = tapUntilStarted(details);
        assertEquals(NPkPromptActivity.class.getName(), prompt.getComponent().getClassName());
        // The prompt must receive the package name as appId, the numeric game id and the catalog's
        // download URL.
        assertEquals(d.getString("appId"), prompt.getStringExtra("appId"));
        assertEquals(Integer.parseInt(DATA_PACK), prompt.getIntExtra("gameId", 0));
        assertEquals(d.getString("downloadurl"), prompt.getStringExtra("appUrl"));
    }

    @Test
    public void withoutThePromptADataPackGameDownloadsWithItsObbList() throws Exception {
        // With the prompt preference off, the button is expected to start the download itself, so
        // no activity may be started.
        Prefs.getSharedPreferences().edit().putBoolean("pref_key_npk_prompt_view", false).commit();
        bindDownloadService();
        final AppDetailsActivity details = open(DATA_PACK);
        final String pkg = detail(DATA_PACK).getString("appId");
        final BrivoViaApplication app = BrivoViaApplication.getInstance();
        // The tap is retried until a record exists because early taps are ignored; checking first
        // means no extra tap follows the one that worked.
        await("a download record with the data pack", () -> {
            if (app.getBrivoViaDAO().getDownloadRecordByPkgName(pkg) != null) {
                return true;
            }
            details.findViewById(R.id.app_download_btn).performClick();
            return false;
        });
        assertNull(shadowOf(details).getNextStartedActivity());
        JSONArray obb = server.getCatalog().game(DATA_PACK).getJSONArray("obb");
        // The OBB rows are polled until their count matches the catalog's obb array.
        await("the OBB list", () -> app.getBrivoViaDAO().loadObbListByPkgname(pkg).size() == obb.length());
    }

    @Test
    public void withoutThePromptOneTapFetchesTheDataPackDetailsOnce() throws Exception {
        Prefs.getSharedPreferences().edit().putBoolean("pref_key_npk_prompt_view", false).commit();
        bindDownloadService();
        AppDetailsActivity details = open(DATA_PACK);
        final String pkg = detail(DATA_PACK).getString("appId");
        // the button acts once the game's state has reached the page
        final AppStateManager.AppState[] state = new AppStateManager.AppState[1];
        // A listener for this package waits for its first state, so the single tap below is known
        // to land after the button can act.
        AppStateManager.OnAppStateChangeCallback heard = (p, s) -> state[0] = s;
        AppStateManager.getInstance().registerOnAppStateChangeCallback(pkg, heard);
        await("the game's state", () -> state[0] != null);
        // The npkinfo query count before the tap is the baseline; once the record exists and async
        // tasks settle, exactly one more query must have been made.
        int before = server.getQueries("/npkinfo.html").size();
        details.findViewById(R.id.app_download_btn).performClick();
        final BrivoViaApplication app = BrivoViaApplication.getInstance();
        await("a download record", () -> app.getBrivoViaDAO().getDownloadRecordByPkgName(pkg) != null);
        awaitAsyncTasks();
        assertEquals(before + 1, server.getQueries("/npkinfo.html").size());
    }

    @Test
    public void plainGameDownloadsFromTheServerAndTheButtonThenInstallsIt() throws Exception {
        bindDownloadService();
        final AppDetailsActivity details = open(PLAIN);
        final JSONObject d = detail(PLAIN);
        final BrivoViaApplication app = BrivoViaApplication.getInstance();
        // Retries the tap until the download record exists, then polls until the record is
        // complete and the button shows the install label again.
        await("the download to start", () -> {
            if (app.getBrivoViaDAO().getDownloadRecordByPkgName(d.getString("appId")) != null) {
                return true;
            }
            details.findViewById(R.id.app_download_btn).performClick();
            return false;
        });
        await("the download to finish", () -> {
            DownloadRecord r = app.getBrivoViaDAO().getDownloadRecordByPkgName(d.getString("appId"));
            return r.state == DownloadRecord.STATE_COMPLETE && "Fast Download".equals(text(details, R.id.app_download_btn));
        });
        DownloadRecord record = app.getBrivoViaDAO().getDownloadRecordByPkgName(d.getString("appId"));
        // The downloaded file's length must equal the catalog's package size.
        assertEquals(d.getLong("packageSize"), new java.io.File(record.appDestPath).length());

        Intent install = tapUntilStarted(details);
        // Once downloaded, the button must open the record's file with a view intent of the
        // package-archive type.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(record.appDestPath, install.getData().getPath());
    }

    @Test
    public void buttonLabelFollowsEachAppStateTheCodeTellsApart() throws Exception {
        // Runs the same event sequence on a plain and a data-pack game, whose idle labels differ.
        checkLabels(open(PLAIN), "Fast Download");
        checkLabels(open(DATA_PACK), "One-Click Install");
    }

    private void checkLabels(AppDetailsActivity details, String installLabel) throws Exception {
        // The package name is found from the game id in the page's own breadcrumb.
        String pkg = detail(details.getIntent().getBundleExtra("breadcrumb").getString("gameId")).getString("appId");
        DownloadService.DownloadStateChangeCallback states = downloadStates();
        assertEquals(installLabel, label(details));
        // A received file length is the first download event and must switch the label to
        // downloading.
        states.onReceiveFileLength(pkg, 1, 1000);
        assertEquals("Downloading...", label(details));
        states.onPause(pkg, 1);
        assertEquals("a paused download keeps its label", "Downloading...", label(details));
        states.onComplete(pkg, 1);
        assertEquals(installLabel, label(details));
        // A resume followed by a cancel must bring back the idle label.
        states.onResume(pkg, 1);
        states.onCancel(pkg, 1);
        assertEquals(installLabel, label(details));
        // After a stray progress update and then an install of the package, the label expected is
        // still the idle one.
        states.onProgressUpdate(pkg, 1, 10, 1000);
        install(pkg);
        assertEquals(installLabel, label(details));
    }

    private static String label(Activity details) {
        // Drains the main looper first so a label change posted by a callback is applied before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return text(details, R.id.app_download_btn);
    }

    /** Installs a package with a launcher activity and tells the app as the system does. */
    private static void install(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        installLaunchable(info);
        // The package URI uses the package: scheme, the form the package-added broadcast carries.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonOpensTheDownloadListWhileDownloadingOrPausedAndTheGameOnceInstalled() throws Exception {
        AppDetailsActivity details = open(PLAIN);
        String pkg = detail(PLAIN).getString("appId");
        // With a download reported, the button must open the app manager with tabx and expand both
        // 0.
        downloadStates().onReceiveFileLength(pkg, 1, 1000);
        Intent manager = tapUntilStarted(details);
        assertEquals(AppManagerActivity.class.getName(), manager.getComponent().getClassName());
        assertEquals(0, manager.getIntExtra("tabx", -1));
        assertEquals(0, manager.getIntExtra("expand", -1));

        downloadStates().onPause(pkg, 1);
        manager = tapUntilStarted(details);
        assertEquals(AppManagerActivity.class.getName(), manager.getComponent().getClassName());
        assertEquals(0, manager.getIntExtra("expand", -1));

        // Once the package is installed, the button must launch it, so the started intent targets
        // that package.
        install(pkg);
        Intent game = tapUntilStarted(details);
        assertEquals(pkg, game.getComponent().getPackageName());
    }

    @Test
    public void gameWithNoDownloadIsComingSoonAndItsButtonDoesNothing() throws Exception {
        AppDetailsActivity details = open(NO_DOWNLOAD);
        // A game without a download shows Coming Soon; a tap must change nothing, start nothing
        // and write no download record.
        assertEquals("Coming Soon", label(details));
        details.findViewById(R.id.app_download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Coming Soon", label(details));
        assertNull(shadowOf(details).getNextStartedActivity());
        assertNull(BrivoViaApplication.getInstance().getBrivoViaDAO()
                .getDownloadRecordByPkgName(detail(NO_DOWNLOAD).getString("appId")));
    }

    @Test
    public void pageOpenedWithoutStatisticsAsTheWidgetOpensItWorksAndCloses() throws Exception {
        Bundle breadcrumb = new Bundle();
        // A null statistics entry and the new-task flag open the page the way a widget does; it
        // must still load, launch the installed game and close without error.
        breadcrumb.putSerializable("statistics", null);
        breadcrumb.putString("gameId", PLAIN);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("breadcrumb", breadcrumb);
        ActivityController<AppDetailsActivity> page = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup();
        await("the header", () -> detail(PLAIN).getString("name").equals(text(page.get(), R.id.app_name)));
        install(detail(PLAIN).getString("appId"));
        assertEquals(detail(PLAIN).getString("appId"), tapUntilStarted(page.get()).getComponent().getPackageName());
        page.pause().stop().destroy();
    }

    private static ActivityController<AppDetailsActivity> openPage(String gameId) throws Exception {
        // Builds the intent with the app's own util and an empty extras map, then waits for the
        // header so callers act on a loaded page.
        Intent intent = Util.creatAppDetailIntent(RuntimeEnvironment.getApplication(), Integer.parseInt(gameId),
                new HashMap<String, String>());
        ActivityController<AppDetailsActivity> page = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup();
        await("the header", () -> detail(gameId).getString("name").equals(text(page.get(), R.id.app_name)));
        return page;
    }

    @Test
    public void pageRecreatedFromItsSavedStateHasOneDetailsFragment() throws Exception {
        ActivityController<AppDetailsActivity> page = openPage(PLAIN);
        // Recreating restores fragments from saved state; the page must not add a second details
        // fragment beside the restored one.
        page.recreate();
        int shown = 0;
        for (Fragment f : page.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof AppDetailsFragment) {
                shown++;
            }
        }
        assertEquals(1, shown);
        await("the header again", () -> detail(PLAIN).getString("name").equals(text(page.get(), R.id.app_name)));
    }

    @Test
    public void closedPageNoLongerFollowsTheGamesState() throws Exception {
        ActivityController<AppDetailsActivity> page = openPage(PLAIN);
        TextView button = (TextView) page.get().findViewById(R.id.app_download_btn);
        String label = button.getText().toString();
        // After destroy the page must no longer listen for state, so a later download event leaves
        // the detached button's label unchanged.
        page.pause().stop().destroy();
        downloadStates().onReceiveFileLength(detail(PLAIN).getString("appId"), 1, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label, button.getText().toString());
    }

    @Test
    public void pullToRefreshReadsTheHeaderAgain() throws Exception {
        final AppDetailsActivity details = open(PLAIN);
        final String newVersion = detail(PLAIN).getString("versionName") + ".1";
        // Changes the catalog's version so a completed refresh shows up as a new version label.
        server.getCatalog().game(PLAIN).put("versionName", newVersion);
        PullToRefreshScrollView pull = (PullToRefreshScrollView) details.findViewById(R.id.pull_refresh_scrollview);
        // what the library does when a pull is released
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        pull.setRefreshing(false);
        ((PullToRefreshBase.OnRefreshListener<ScrollView>) listener.get(pull)).onRefresh(pull);
        // The wait also requires refreshing to have ended, so the page must finish the refresh
        // once the new header is shown.
        await("the new version", () -> newVersion.equals(text(details, R.id.app_version)) && !pull.isRefreshing());
    }

    @Test
    public void editorsChoiceTapShowsThatGamesDetails() throws Exception {
        final AppDetailsActivity details = open(PLAIN);
        final JSONArray editors = server.getCatalog().appCommon().getJSONObject("data").getJSONArray("editorChoiceList");
        final ViewGroup row = (ViewGroup) details.findViewById(R.id.editor_horizontal_layout);
        await("the editor's choice row", () -> row.getChildCount() == editors.length());
        // Picks the last editor's choice entry, whose label must be its shortName.
        int pick = editors.length() - 1;
        assertEquals(editors.getJSONObject(pick).getString("shortName"),
                ((TextView) row.getChildAt(pick).findViewById(R.id.editor_choice_item_tv)).getText().toString());
        row.getChildAt(pick).performClick();
        final String expected = server.getCatalog().game(editors.getJSONObject(pick).getString("id")).getString("name");
        await("the picked game's header", () -> expected.equals(text(details, R.id.app_name)));
        // Tapping loads the picked game into this page, and the activity's breadcrumb must then
        // carry the picked game's id.
        assertEquals(editors.getJSONObject(pick).getString("id"),
                details.getIntent().getBundleExtra("breadcrumb").getString("gameId"));
    }

}
