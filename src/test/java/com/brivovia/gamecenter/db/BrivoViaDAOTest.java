/*
 * Exercises the download-record store and the packages store against real SQLite databases under
 * Robolectric. Each download test builds a DAO over a fresh helper, writes a fixture record
 * through it and reads it back with the DAO's own queries. Only the fixture's version code varies,
 * so version handling is checked by adding it twice with different numbers. One test builds an
 * old-schema database by hand, runs the helper's upgrade on it, then inserts into columns and a
 * table only the upgraded schema has, so a failed upgrade surfaces as an SQL error.
 */
package com.brivovia.gamecenter.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.database.sqlite.SQLiteDatabase;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.pojo.DownloadRecord;

public class BrivoViaDAOTest extends AppTestCase {

    /**
     * Builds the same record for every download test; only the version code and the version name
     * "1.<code>" vary, so record(3) and record(4) are two versions of one package. The app name
     * holds an apostrophe, so the read-back check also shows that a quote in text survives the
     * round trip.
     */
    private static DownloadRecord record(int versionCode) {
        return new DownloadRecord("com.example.game", "Game's Name", "1." + versionCode, versionCode,
                "http://127.0.0.1/g.apk", "/tmp/g.apk", "http://127.0.0.1/g.png", "", "sig", 7,
                1000L, 0L, 1000L, false);
    }

    @Test
    public void recordIsStoredAndReadBack() {
        BrivoViaDAO dao = new BrivoViaDAO(new BrivoViaDBHelper(RuntimeEnvironment.getApplication()));
        dao.addDownloadRecord(record(3));
        // Only the first numeric slot carries a value here and the others are -1; the reads below
        // expect 400 as the downloaded bytes and STATE_STOP as the state.
        dao.updateDownloadRecord("com.example.game", 3, 400, -1, -1, -1, DownloadRecord.STATE_STOP);

        DownloadRecord read = dao.getDownloadRecordByPkgName("com.example.game");
        assertEquals("Game's Name", read.appName);
        assertEquals(3, read.versionCode);
        assertEquals(400, read.getDownloadedBytes());
        assertEquals(DownloadRecord.STATE_STOP, read.state);
        // Counting by state confirms the update left exactly one stopped row rather than a second
        // row beside the added one.
        assertEquals(1, dao.getRecordCountByState(DownloadRecord.STATE_STOP));
    }

    @Test
    public void newerVersionReplacesTheOldRecordAndSameVersionResetsAPausedOne() {
        BrivoViaDAO dao = new BrivoViaDAO(new BrivoViaDBHelper(RuntimeEnvironment.getApplication()));
        dao.addDownloadRecord(record(3));
        dao.updateDownloadRecord("com.example.game", 3, 400, -1, -1, -1, DownloadRecord.STATE_STOP);

        // Adding the same version over a stopped record must keep its 400 downloaded bytes but
        // move its state back to STATE_PREPARE, as the next two assertions require.
        dao.addDownloadRecord(record(3));
        DownloadRecord again = dao.getDownloadRecordByPkgName("com.example.game");
        assertEquals(DownloadRecord.STATE_PREPARE, again.state);
        assertEquals(400, again.getDownloadedBytes());

        // A higher version code for the same package must remove the version 3 row, so the lookup
        // by package and version 3 returns null and the version 4 row starts at zero bytes.
        dao.addDownloadRecord(record(4));
        assertNull(dao.getDownloadRecordByPkgNameAndVersionCode("com.example.game", 3));
        assertEquals(0, dao.getDownloadRecordByPkgNameAndVersionCode("com.example.game", 4).getDownloadedBytes());
    }

    @Test
    public void stateAndProgressAreReadByPackageName() {
        BrivoViaDAO dao = new BrivoViaDAO(new BrivoViaDBHelper(RuntimeEnvironment.getApplication()));
        dao.addDownloadRecord(record(3));
        // Here 400 goes in the second numeric slot; the lookup below returns an int array of
        // state, that value, and 1000, which the fixture sets.
        dao.updateDownloadRecord("com.example.game", 3, -1, 400, -1, -1, DownloadRecord.STATE_STOP);
        assertArrayEquals(new int[] {DownloadRecord.STATE_STOP, 400, 1000},
                dao.getDownloadRecordStateAndProgressByPkgName("com.example.game"));
    }

    /** A version 1 database (downloads and notifications, no booster table yet) gets today's tables. */
    @Test
    public void version1DatabaseIsUpgraded() {
        // The file sits under the app's database directory, which may not exist yet in a fresh
        // Robolectric environment, hence the mkdirs before opening.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("v1.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 1 schema is created by hand rather than through the helper, so the upgrade
        // starts from exactly these columns.
        db.execSQL("CREATE TABLE download_list (pkg_name text, app_name text, version_name text, version_code int, "
                + "app_url text, app_dest_path text, app_icon_url text, app_icon_dest_path text, signature text, "
                + "downloaded_bytes int, file_length int, state int, game_id int, timestamp DATETIME, primary key (pkg_name))");
        db.execSQL("CREATE TABLE notifications_tb (code int primary key, type int, title text, content text, "
                + "show_time DATETIME, url text, status int, valid_start DATETIME, valid_end DATETIME, show_start text, show_end text)");
        // onUpgrade runs from version 1 to the helper's current VERSION on this open handle. The
        // inserts that follow name columns (total_downloaded_bytes, from_gcm) and a table
        // (gamebooster_app) absent from the hand-made schema, so each throws unless the upgrade
        // added it; no assertion is needed beyond these statements running.
        new BrivoViaDBHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 1, BrivoViaDBHelper.VERSION);
        db.execSQL("INSERT INTO download_list (pkg_name, total_downloaded_bytes) VALUES ('com.example.game', 400)");
        db.execSQL("INSERT INTO gamebooster_app (pkg_name, status, popular) VALUES ('com.example.game', 1, 1)");
        db.execSQL("INSERT INTO notifications_tb (code, from_gcm) VALUES (1, 1)");
        db.close();
    }

    @Test
    public void pkgNameAddedOnItsOwnIsReportedAsStored() throws Exception {
        final BrivoViaApplication app = BrivoViaApplication.getInstance();
        // Waits until the application reports its own packages DAO, so that database is set up
        // before a second helper opens it here.
        waitFor("the packages database", () -> app.getBrivoViaPkgsDAO(false) != null);
        BrivoViaPkgsDAO pkgs = new BrivoViaPkgsDAO(new BrivoViaPkgsDBHelper(app));
        // A package name added alone, with no other info, must report success and then be found by
        // the existence check.
        assertTrue(pkgs.addOrReplacePkgInfo("com.example.game"));
        assertTrue(pkgs.existsPkgName("com.example.game"));
    }
}
