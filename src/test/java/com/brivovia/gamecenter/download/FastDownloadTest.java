/*
 * Tests the three ways a download can start outside the game list: a marker text file in the
 * public Download folder, a request to the app's local HTTP server, and the manager activity
 * opened with a data URI. Each test gets CheckPendingDownloadTaskService to run, either through
 * check with no intent or by replaying the intent the app started. It then waits on the download
 * record's state and reads the test server's request log through the DownloadTestCase helpers.
 * startedCheck only sees services started after the test clears the app's started-service list, so
 * tests that read it clear that list first.
 */
package com.brivovia.gamecenter.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.fastdownload.HttpServerService;
import com.brivovia.gamecenter.fastdownload.WebSocketService;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.CheckPendingDownloadTaskService;

public class FastDownloadTest extends DownloadTestCase {

    /** Runs the pending-download check as the system runs the intent service; no intent means the start's check. */
    private static void check(Intent intent) {
        // The controller handles the intent on the calling thread, so the check itself has run by
        // the time this returns; the download it starts may still be running.
        Robolectric.buildIntentService(CheckPendingDownloadTaskService.class, intent != null ? intent
                : new Intent(CheckPendingDownloadTaskService.ACTION_CHECK_PENDING_DOWNLOAD)).create().handleIntent();
    }

    /** The pending-download check started since the test cleared the started services. */
    private Intent startedCheck() {
        // Returns the first matching start, or null when the app started no check.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (CheckPendingDownloadTaskService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private static File marker(String name) throws Exception {
        File marker = new File(Environment.getExternalStoragePublicDirectory("Download"), name);
        // The public Download folder may not exist yet in the test's storage, so it is created
        // before the file.
        marker.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so a marker left with the same
        // name makes the test fail here.
        assertTrue(marker.createNewFile());
        return marker;
    }

    @Test
    public void markerInTheDownloadFolderStartsItsGameAndOpensTheManager() throws Exception {
        JSONObject game = server.getCatalog().game("1002");
        // The name is "BrivoVia_", then the game id, then the package name, then ".txt".
        final File marker = marker("BrivoVia_" + game.getInt("gameId") + "_" + pkg(game) + ".txt");
        check(null);
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
        assertTrue(sameAsServed(new File(record(pkg(game), vc(game)).appDestPath), apk(game)));
        // The check deletes the marker once it has used it, so the file's removal shows the marker
        // was consumed.
        waitFor("the marker's removal", () -> !marker.exists());
        Intent manager = shadowOf(app).getNextStartedActivity();
        assertEquals(AppManagerActivity.class.getName(), manager.getComponent().getClassName());
        assertTrue(manager.getBooleanExtra("from_fastdownload", false));
        // The default of -1 makes a missing "expand" extra fail the test instead of passing as 0.
        assertEquals(0, manager.getIntExtra("expand", -1));
    }

    @Test
    public void dataPackMarkerFetchesTheObbFilesThenTheApk() throws Exception {
        JSONObject game = server.getCatalog().game("1009");
        // A data-pack marker has a prefix before "BrivoVia_" and ends in "_9pk" in place of the
        // package name.
        marker("x_BrivoVia_" + game.getInt("gameId") + "_9pk.txt");
        check(null);
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
        // assertDataPackServed returns the index of the last obb request, so this shows every data
        // file was requested before the apk's first request.
        assertTrue(NPkPromptTest.assertDataPackServed(game) < server.getFileRequests().indexOf(apk(game)));
    }

    @Test
    public void markerNamingNoKnownGameIsDroppedAndStartsNothing() throws Exception {
        final File marker = marker("BrivoVia_99999_unknown.txt");
        check(null);
        waitFor("the marker's removal", () -> !marker.exists());
        // The server was asked about the unknown id, yet no record, activity or file request
        // followed.
        assertTrue(server.getQueries("/downloadinfo.html").contains("gameId=99999"));
        assertNull(BrivoViaApplication.getInstance().getBrivoViaDAO().loadDownloadRecordListByState(-1));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(server.getFileRequests().isEmpty());
    }

    @Test
    public void webPageHandsAGameIdToTheLocalServerWhichStartsItsDownload() throws Exception {
        JSONObject game = server.getCatalog().game("1005");
        shadowOf(app).clearStartedServices();
        // Creating the service starts the local server on WebSocketService.PORT, which the page
        // below connects to over loopback.
        Robolectric.buildService(HttpServerService.class).create();
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + WebSocketService.PORT
                + "/fastdownload?gameId=" + game.getInt("gameId")).openConnection();
        assertEquals(200, page.getResponseCode());
        // The "\\A" delimiter makes the scanner's single token the whole response body.
        assertEquals(0, new JSONObject(new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getInt("code"));

        // The server answers by starting the check with the game id as a string extra.
        assertEquals(String.valueOf(game.getInt("gameId")), startedCheck().getStringExtra("game_id"));
        check(startedCheck());
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
    }

    @Test
    public void managerOpenedWithAGameIdInItsDataChecksThatGame() throws Exception {
        shadowOf(app).clearStartedServices();
        // The query "9pk&id=1003" should become the extras game_id "1003" and is9pk true.
        Robolectric.buildActivity(AppManagerActivity.class, new Intent(app, AppManagerActivity.class)
                .setData(Uri.parse(server.getBaseUrl() + "/fastdownload.html?9pk&id=1003"))).setup();
        assertEquals("1003", startedCheck().getStringExtra("game_id"));
        assertTrue(startedCheck().getBooleanExtra("is9pk", false));
    }
}
