/*
 * Tests the data-pack prompt, NPkPromptActivity, and the downloads it starts. open builds the
 * prompt with the game's catalogue fields as extras. It then waits until AppStateManager has
 * reported a state for both keys the prompt follows: the package name for the apk and the package
 * name plus ".obb" for the data pack. After clicks, tests wait on the download record and call
 * assertDataPackServed. That helper checks each obb file on external storage against the server's
 * copy and returns where its last request falls in the log, so ordering can be asserted against
 * the apk request. The game and controller fields hold only the most recently opened prompt, so a
 * test that opens two must keep the first game itself.
 */
package com.brivovia.gamecenter.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.NPkPromptActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.AppStateManager;

public class NPkPromptTest extends DownloadTestCase {

    /**
     * Set by open and read by npkMarked and the assertions.
     */
    private JSONObject game;
    private ActivityController<NPkPromptActivity> controller;

    /** The prompt as a list row opens it for a game with a data pack, once its two keys' states are known. */
    private NPkPromptActivity open(String gameId) throws Exception {
        // The prompt is opened with external storage reported as mounted, since the data files go
        // there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        game = server.getCatalog().game(gameId);
        Intent intent = new Intent(app, NPkPromptActivity.class).putExtra("appId", pkg(game))
                .putExtra("name", game.getString("name")).putExtra("versionName", game.getString("versionName"))
                .putExtra("appUrl", server.getBaseUrl() + apk(game)).putExtra("iconUrl", server.getBaseUrl() + "/img/icon/1.png")
                .putExtra("signature", game.getString("signature")).putExtra("versionCode", vc(game))
                .putExtra("gameId", game.getInt("gameId"));
        controller = Robolectric.buildActivity(NPkPromptActivity.class, intent).setup();
        NPkPromptActivity prompt = controller.get();
        // A bit mask held in an array so the lambdas can change it: bit 1 is set by the apk key's
        // callback and bit 2 by the obb key's, so 3 means both have reported.
        final int[] known = new int[1];
        AppStateManager.getInstance().registerOnAppStateChangeCallback(pkg(game), (p, s) -> known[0] |= 1);
        AppStateManager.getInstance().registerOnAppStateChangeCallback(pkg(game) + ".obb", (p, s) -> known[0] |= 2);
        waitFor("the prompt's states", () -> known[0] == 3);
        return prompt;
    }

    /** Checks the data pack's files against the server and returns the index of its last request. */
    static int assertDataPackServed(JSONObject game) throws Exception {
        // Stays -1 when the game lists no obb files.
        int last = -1;
        JSONArray obb = game.getJSONArray("obb");
        for (int i = 0; i < obb.length(); i++) {
            String name = obb.getJSONObject(i).getString("name");
            String path = "/obb/" + pkg(game) + "/" + name;
            // Each file lands under Android/obb/<package>/ on external storage and is served from
            // /obb/<package>/ on the server.
            assertTrue(path, sameAsServed(new File(Environment.getExternalStorageDirectory(),
                    "Android/obb/" + pkg(game) + "/" + name), path));
            // lastIndexOf because a file can be requested more than once; the maximum over all
            // files is the data pack's final request.
            last = Math.max(last, server.getFileRequests().lastIndexOf(path));
        }
        return last;
    }

    private boolean npkMarked(int npk) throws Exception {
        List<DownloadRecord> marked = BrivoViaApplication.getInstance().getBrivoViaDAO().loadNPKDownloadRecordList(npk);
        // True only when exactly one record carries this npk value and it belongs to the opened
        // game; the tests expect 1 after a one-click install and 3 for a download left waiting for
        // Wi-Fi.
        return marked != null && marked.size() == 1 && marked.get(0).pkgName.equals(pkg(game));
    }

    @Test
    public void oneClickInstallFetchesTheObbFilesFirstThenTheApkAndCanBecomeTheDefault() throws Exception {
        NPkPromptActivity prompt = open("1003");
        ((CheckBox) prompt.findViewById(R.id.set_default_checkbox)).setChecked(true);
        prompt.findViewById(R.id.one_click_install).performClick();
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);

        assertTrue(assertDataPackServed(game) < server.getFileRequests().indexOf(apk(game)));
        assertTrue(sameAsServed(new File(record(pkg(game), vc(game)).appDestPath), apk(game)));
        assertTrue(npkMarked(1));
        assertFalse(Prefs.getSharedPreferences().getBoolean("pref_key_npk_prompt_view", true));
    }

    /** A server that ignores Range sends each file whole, and each goes to its own path. */
    @Test
    public void serverIgnoringRangesStillFillsEachDataFileAndTheApk() throws Exception {
        server.setRangesSupported(false);
        open("1003").findViewById(R.id.one_click_install).performClick();
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
        assertDataPackServed(game);
        assertTrue(sameAsServed(new File(record(pkg(game), vc(game)).appDestPath), apk(game)));
    }

    /** Each file of a data-pack download holds a download thread only while it downloads. */
    @Test
    public void twoDataPackDownloadsAtOnceBothComplete() throws Exception {
        // The server is throttled so that the two downloads overlap.
        server.setFileBytesPerSecond(128 * 1024);
        open("1003").findViewById(R.id.one_click_install).performClick();
        // open replaces game, so the first game is saved before the second prompt is opened.
        JSONObject first = game;
        open("1006").findViewById(R.id.one_click_install).performClick();
        waitForState(pkg(first), vc(first), DownloadRecord.STATE_COMPLETE);
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
        assertDataPackServed(first);
        assertDataPackServed(game);
    }

    @Test
    public void closedPromptNoLongerFollowsItsGamesState() throws Exception {
        Button button = (Button) open("1003").findViewById(R.id.one_click_install);
        String text = button.getText().toString();
        // The prompt is destroyed before the download starts, so its button must keep the text it
        // had.
        controller.pause().stop().destroy();
        final boolean[] downloading = new boolean[1];
        // The test's own callback shows when the game reaches the downloading state, the moment
        // the closed prompt would have updated its button.
        AppStateManager.getInstance().registerOnAppStateChangeCallback(pkg(game), (p, s) -> downloading[0] |= s.isDownloading());
        // A slow server keeps the download in its downloading state long enough to be observed.
        server.setFileBytesPerSecond(64 * 1024);
        startDownload("1003");
        waitFor("the downloading state", () -> downloading[0]);
        assertEquals(text, button.getText().toString());
    }

    @Test
    public void obbOnlyFetchesTheDataPackThenDropsItsRecordAndSaysSo() throws Exception {
        NPkPromptActivity prompt = open("1006");
        // Expanding the section is what makes the download_obb button reachable.
        prompt.findViewById(R.id.apk_obb_expand).performClick();
        prompt.findViewById(R.id.download_obb).performClick();
        // The app signals an obb-only download that has finished with a broadcast of this action,
        // so the test polls the sent broadcasts for it.
        waitFor("the data pack", () -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("only_download_obb_success".equals(sent.getAction())) {
                    return true;
                }
            }
            return false;
        });
        assertDataPackServed(game);
        // The obb-only record, kept under the ".obb" key, is removed once its files are in place.
        assertNull(record(pkg(game) + ".obb", vc(game)));
        // No range request for the apk shows it was never fetched.
        assertTrue(server.getRanges(apk(game)).isEmpty());
        // its task and its progress notification go with the record
        waitFor("the task's end", () -> service.getDownloadTaskState(pkg(game) + ".obb", vc(game)) == 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification's id is the hash code of the record's key.
        assertNull(shadowOf(nm).getNotification((pkg(game) + ".obb").hashCode()));
    }

    /** Resumed by a service that has no task for it, as after a restart, an obb-only record stays obb-only. */
    @Test
    public void obbOnlyRecordResumedWithoutItsTaskStaysObbOnly() throws Exception {
        NPkPromptActivity prompt = open("1006");
        final String key = pkg(game) + ".obb";
        // Throttled so that the download can be paused part way through.
        server.setFileBytesPerSecond(32 * 1024);
        prompt.findViewById(R.id.apk_obb_expand).performClick();
        prompt.findViewById(R.id.download_obb).performClick();
        // Waits for a stored record with some bytes, so the restarted service has a partial
        // download to resume.
        waitFor("some progress", () -> record(key, vc(game)) != null && record(key, vc(game)).getTotalDownloadedBytes() > 0);
        service.pauseDownloadTask(key, vc(game));

        // A second service instance has no task in memory and must load the record from storage.
        ServiceController<DownloadService> restart = Robolectric.buildService(DownloadService.class).create();
        final DownloadService restarted = restart.get();
        try {
            waitFor("the stored records", () -> restarted.getDownloadRecord(key, vc(game)) != null);
            restarted.resumeDownloadTask(key, vc(game));
            assertTrue(restarted.getDownloadRecord(key, vc(game)).isObbOnly());
        } finally {
            // The resumed task is paused and the service destroyed even when an assertion fails,
            // so it does not keep downloading into later tests.
            restarted.pauseDownloadTask(key, vc(game));
            restart.destroy();
        }
    }

    @Test
    public void wifiOnlyOnAMobileNetworkStoresTheTaskAndWifiStartsIt() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        NPkPromptActivity prompt = open("1009");
        ((CheckBox) prompt.findViewById(R.id.download_wifi_checkbox)).setChecked(true);
        prompt.findViewById(R.id.one_click_install).performClick();
        // On a mobile network a dialog appears after the click, and the test answers it with its
        // cancel button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        waitFor("the waiting record", () -> npkMarked(3));
        // While waiting for Wi-Fi, no file has been requested.
        assertTrue(server.getFileRequests().isEmpty());
        assertTrue(Prefs.getSharedPreferences().getBoolean("pref_key_npk_download_wifi", false));

        // Moving to Wi-Fi alone must start the stored task.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
        assertDataPackServed(game);
        assertTrue(sameAsServed(new File(record(pkg(game), vc(game)).appDestPath), apk(game)));
    }
}
