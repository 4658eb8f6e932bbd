/*
 * Tests the download service end to end against the local test server. The tests start downloads
 * from home-screen rows, from manager rows and straight through the service. They check the file
 * it writes, the Range requests the server logged, the stored record, the completion notification,
 * pause and resume, a switch to mobile data, and a server that ignores ranges or cuts a reply
 * short. rowNamed searches the launched home screen for a game's row. The DownloadTestCase helpers
 * handle the rest of the setup, and each test waits on the stored record's state.
 */
package com.brivovia.gamecenter.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.LaunchTest;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.task.AppStateManager;

public class DownloadServiceTest extends DownloadTestCase {

    /** The row the shown list's adapter makes for the named game (reusing convert if given), or null. */
    private static View rowNamed(View view, String name, View convert) {
        // Only shown list views are searched, so lists on hidden pages are skipped.
        if (view instanceof ListView && view.isShown()) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof App && name.equals(((App) adapter.getItem(i)).getAppName())) {
                    // The adapter makes the row again; passing convert lets it rebind an existing
                    // view, as it does when recycling.
                    return adapter.getView(i, convert, (ListView) view);
                }
            }
        }
        // The search goes depth first through child groups and returns the first match in child
        // order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = rowNamed(((ViewGroup) view).getChildAt(i), name, convert);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void listRowDownloadJoinsRangedPartsIntoTheApkAndNotifiesSuccess() throws Exception {
        JSONObject game = server.getCatalog().game("1001");
        final String name = game.getString("name");
        // The home screen is reached only after the launch guide has been passed.
        final MainActivity main = LaunchTest.launchAndPassGuide();
        waitFor("the home row", () -> rowNamed(main.getWindow().getDecorView(), name, null) != null);
        View row = rowNamed(main.getWindow().getDecorView(), name, null);
        final boolean[] known = new boolean[1];
        AppStateManager.getInstance().registerOnAppStateChangeCallback(pkg(game), (p, s) -> known[0] = true);
        // The test clicks only after AppStateManager has reported the package, so the row's button
        // acts on a known state.
        waitFor("the row's state", () -> known[0]);

        row.findViewById(R.id.fuction_button).performClick();
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
        // The expected path is apks/<package>.<versionCode>.apk under the external cache
        // directory.
        File file = new File(app.getExternalCacheDir(), "apks/" + pkg(game) + "." + vc(game) + ".apk");
        assertEquals(file.getPath(), record(pkg(game), vc(game)).appDestPath);
        assertTrue(sameAsServed(file, apk(game)));
        // The ".cfg" sidecar is removed once the download completes.
        assertFalse(new File(file + ".cfg").exists());
        List<String> ranges = server.getRanges(apk(game));
        // More than one logged range, none of them empty, shows that the file was fetched in parts
        // and joined.
        assertTrue(ranges.toString(), ranges.size() > 1 && !ranges.contains(""));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the package name's hashCode.
        Notification done = shadowOf(nm).getNotification(pkg(game).hashCode());
        assertEquals("Download succeed, click to install.", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(AppManagerActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens the manager with the Downloaded group (1) expanded.
        assertEquals(1, open.getIntExtra("expand", -1));
    }

    /** The list reuses the row for another game while the data pack's details load: the tapped game downloads. */
    @Test
    public void aDataPackRowReusedWhileItsDetailsLoadDownloadsTheTappedGame() throws Exception {
        // The preference is stored as false before launch, so the tap goes straight to the game.
        Prefs.getSharedPreferences().edit().putBoolean("pref_key_npk_prompt_view", false).commit();
        final JSONObject game = server.getCatalog().game("1003");
        JSONObject other = server.getCatalog().game("1001");
        final View decor = LaunchTest.launchAndPassGuide().getWindow().getDecorView();
        waitFor("the home row", () -> rowNamed(decor, game.getString("name"), null) != null);
        View row = rowNamed(decor, game.getString("name"), null);
        final boolean[] known = new boolean[1];
        AppStateManager.getInstance().registerOnAppStateChangeCallback(pkg(game), (p, s) -> known[0] = true);
        waitFor("the row's state", () -> known[0]);

        row.findViewById(R.id.fuction_button).performClick();
        // Right after the click, the adapter rebinds the same view to another game, just as a
        // scrolling list recycles it. The same object must come back.
        assertEquals(row, rowNamed(decor, other.getString("name"), row));
        waitFor("the tapped game's record", () -> record(pkg(game), vc(game)) != null);
        // The reused row must not start a download of the game it now shows.
        assertNull(record(pkg(other), vc(other)));
        // One obb entry is stored for each obb in the catalog data.
        assertEquals(game.getJSONArray("obb").length(),
                BrivoViaApplication.getInstance().getBrivoViaDAO().loadObbListByPkgname(pkg(game)).size());
    }

    @Test
    public void pauseThenResumeFromTheManagerRowContinuesFromTheStoredProgress() throws Exception {
        final AppManagerActivity manager = openManager(0);
        // The throttle is set after the manager opens so the download is still in progress when
        // its row is clicked.
        server.setFileBytesPerSecond(16 * 1024);
        final JSONObject game = startDownload("1005");
        waitFor("some progress", () -> record(pkg(game), vc(game)).getDownloadedBytes() > 0);
        waitFor("the downloading row", () -> hasRows(manager, 0));
        // The first click on down_btn pauses the download, and the stored state changes during the
        // click.
        row(manager, 0, 0).findViewById(R.id.down_btn).performClick();
        DownloadRecord paused = record(pkg(game), vc(game));
        assertEquals(DownloadRecord.STATE_STOP, paused.state);
        assertTrue(new File(paused.appDestPath + ".cfg").exists());
        // Requests made before the pause are counted so that only the resumed ones are summed.
        int requestsBefore = server.getRanges(apk(game)).size();

        // Setting 0 brings back the server's base setting, so the rest comes as in the unthrottled
        // tests.
        server.setFileBytesPerSecond(0);
        shadowOf(Looper.getMainLooper()).idle();
        row(manager, 0, 0).findViewById(R.id.down_btn).performClick();
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
        assertTrue(sameAsServed(new File(paused.appDestPath), apk(game)));
        long asked = 0;
        List<String> after = server.getRanges(apk(game));
        for (String range : after.subList(requestsBefore, after.size())) {
            // Each range has the form "bytes=a-b" and covers b-a+1 bytes; for example,
            // "bytes=0-1023" counts 1024.
            String[] ends = range.substring("bytes=".length()).split("-");
            asked += Long.parseLong(ends[1]) - Long.parseLong(ends[0]) + 1;
        }
        long size = server.getCatalog().fileSize(apk(game));
        // The resumed requests must not ask for more than the part still missing at the pause, so
        // stored progress is not fetched again.
        assertTrue(after.toString(), asked > 0 && asked <= size - paused.getDownloadedBytes());
    }

    /** A finished download frees its queue thread: more files than the queue has threads all download. */
    @Test
    public void fourDownloadsInTurnAllComplete() throws Exception {
        server.setFileBytesPerSecond(512 * 1024);
        for (String id : new String[] {"1002", "1007", "1010", "1011"}) {
            JSONObject game = startDownload(id);
            // Each download must complete before the next one starts, so it is freed queue threads
            // that let later ones run.
            waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
        }
    }

    /** Mobile data pauses a running download in the engine too: no more bytes come in. */
    @Test
    public void switchingFromWifiToMobileDataPausesTheDownload() throws Exception {
        server.setFileBytesPerSecond(64 * 1024);
        final JSONObject game = startDownload("1005");
        waitFor("some progress", () -> record(pkg(game), vc(game)).getDownloadedBytes() > 0);
        // The pause takes effect while the network change is handled, so the record reads
        // STATE_STOP at once.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        DownloadRecord paused = record(pkg(game), vc(game));
        assertEquals(DownloadRecord.STATE_STOP, paused.state);
        int requests = server.getRanges(apk(game)).size();

        // After 1.5 s of real time, a transfer that had kept running would have added bytes or new
        // requests.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadRecord.STATE_STOP, record(pkg(game), vc(game)).state);
        assertEquals(paused.getDownloadedBytes(), record(pkg(game), vc(game)).getDownloadedBytes());
        assertEquals(requests, server.getRanges(apk(game)).size());
    }

    @Test
    public void serverAnsweringWithoutRangesGivesTheWholeFileInOneReply() throws Exception {
        // Without range support, the whole file arrives in one request, and the record takes its
        // total length from that reply.
        server.setRangesSupported(false);
        JSONObject game = startDownload("1004");
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
        assertEquals(1, server.getRanges(apk(game)).size());
        assertTrue(sameAsServed(new File(record(pkg(game), vc(game)).appDestPath), apk(game)));
        assertEquals(server.getCatalog().fileSize(apk(game)), record(pkg(game), vc(game)).getTotalFileLength());
    }

    /** A whole-file reply that breaks off is asked for again, not left short. */
    @Test
    public void wholeFileReplyCutShortIsFetchedAgain() throws Exception {
        server.setRangesSupported(false);
        // The first whole-file reply breaks off after 64 KiB, so a complete file needs exactly one
        // more request, two in all.
        server.cutNextFileReplyAfter(64 * 1024);
        JSONObject game = startDownload("1004");
        waitForState(pkg(game), vc(game), DownloadRecord.STATE_COMPLETE);
        assertEquals(2, server.getRanges(apk(game)).size());
        assertTrue(sameAsServed(new File(record(pkg(game), vc(game)).appDestPath), apk(game)));
    }
}
