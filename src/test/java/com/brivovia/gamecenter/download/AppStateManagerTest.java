/*
 * Tests AppStateManager, which keeps one AppState per package and reports changes through
 * callbacks registered by package name. The first test records the flag value of every callback
 * while a real download runs, then while the package is installed and removed. The second stores
 * download records straight into the database. It then rebuilds the singleton so its start scan
 * reads them, and checks the state each package gets.
 */
package com.brivovia.gamecenter.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import android.content.Intent;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.task.AppStateManager.AppState;

public class AppStateManagerTest extends DownloadTestCase {

    /**
     * These are the flag values that AppState.getFlags() returns for each state.
     */
    private static final int INSTALLED = 0x01;
    private static final int DOWNLOADING = 0x02;
    private static final int COMPLETED = 0x08;

    @Test
    public void stateBitsFollowTheDownloadTheInstallAndTheRemoval() throws Exception {
        JSONObject game = server.getCatalog().game("1011");
        final List<Integer> seen = new ArrayList<Integer>();
        // The callback appends every reported flag value in order, so the last entry is the
        // current state.
        AppStateManager.getInstance().registerOnAppStateChangeCallback(pkg(game), (p, s) -> seen.add(s.getFlags()));
        // At 128 KiB per second, downloading states are reported before the completed one.
        server.setFileBytesPerSecond(128 * 1024);
        startDownload("1011");
        waitFor("the completed state", () -> !seen.isEmpty() && seen.get(seen.size() - 1) == COMPLETED);
        assertTrue(seen.toString(), seen.contains(DOWNLOADING));

        install(pkg(game), game.getString("name"), vc(game), null);
        assertEquals(INSTALLED, (int) seen.get(seen.size() - 1));
        // Removing the package from the package manager is not enough by itself; the broadcast
        // that follows is what makes AppStateManager look again.
        shadowOf(app.getPackageManager()).removePackage(pkg(game));
        announce(Intent.ACTION_PACKAGE_REMOVED, pkg(game));
        // Once the package is gone, the state falls back to COMPLETED because the downloaded
        // record is still stored.
        assertEquals(COMPLETED, (int) seen.get(seen.size() - 1));
    }

    @Test
    public void storedRecordsGiveTheirPackagesTheirStateAtStart() throws Exception {
        BrivoViaDAO dao = BrivoViaApplication.getInstance().getBrivoViaDAO();
        final int[] states = {DownloadRecord.STATE_STOP, DownloadRecord.STATE_ERROR, DownloadRecord.STATE_COMPLETE,
                DownloadRecord.STATE_DOWNLOADING};
        for (int state : states) {
            // Each state gets its own package name built from the state value, all at version code
            // 3.
            dao.addDownloadRecord(new DownloadRecord("org.example.s" + state, "Game", "1.0", 3, "http://127.0.0.1/x.apk",
                    "/tmp/x.apk", "", "", "", 7, 1000L, 0L, 1000L, false));
            // Every record is set to 400 of 1000 bytes, then given its state.
            dao.updateDownloadRecord("org.example.s" + state, 3, 400, 400, 1000, 1000, state);
        }
        // Clearing the singleton and calling init again runs a new start scan, which loads the
        // records just stored.
        setStatic(AppStateManager.class, "sInstance", null);
        AppStateManager.init(app);
        final Map<Integer, AppState> got = new HashMap<Integer, AppState>();
        for (final int state : states) {
            // The state is captured in a final loop variable so each callback files its AppState
            // under its own state.
            AppStateManager.getInstance().registerOnAppStateChangeCallback("org.example.s" + state, (p, s) -> got.put(state, s));
        }
        waitFor("the stored states", () -> got.size() == states.length);

        assertTrue(got.get(DownloadRecord.STATE_STOP).isPaused());
        assertTrue(got.get(DownloadRecord.STATE_ERROR).isError());
        assertTrue(got.get(DownloadRecord.STATE_COMPLETE).isCompleted());
        assertEquals(DOWNLOADING, got.get(DownloadRecord.STATE_DOWNLOADING).getFlags());
        // A stored downloading record reports the stored byte count, not zero.
        assertEquals(400, got.get(DownloadRecord.STATE_DOWNLOADING).downloadedBytes);
    }
}
