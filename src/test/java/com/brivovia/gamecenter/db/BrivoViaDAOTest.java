package com.brivovia.gamecenter.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.pojo.DownloadRecord;

public class BrivoViaDAOTest extends AppTestCase {

    private static DownloadRecord record(int versionCode) {
        return new DownloadRecord("com.example.game", "Game's Name", "1." + versionCode, versionCode,
                "http://127.0.0.1/g.apk", "/tmp/g.apk", "http://127.0.0.1/g.png", "", "sig", 7,
                1000L, 0L, 1000L, false);
    }

    @Test
    public void recordIsStoredAndReadBack() {
        BrivoViaDAO dao = new BrivoViaDAO(new BrivoViaDBHelper(RuntimeEnvironment.getApplication()));
        dao.addDownloadRecord(record(3));
        dao.updateDownloadRecord("com.example.game", 3, 400, -1, -1, -1, DownloadRecord.STATE_STOP);

        DownloadRecord read = dao.getDownloadRecordByPkgName("com.example.game");
        assertEquals("Game's Name", read.appName);
        assertEquals(3, read.versionCode);
        assertEquals(400, read.getDownloadedBytes());
        assertEquals(DownloadRecord.STATE_STOP, read.state);
        assertEquals(1, dao.getRecordCountByState(DownloadRecord.STATE_STOP));
    }

    @Test
    public void newerVersionReplacesTheOldRecordAndSameVersionResetsAPausedOne() {
        BrivoViaDAO dao = new BrivoViaDAO(new BrivoViaDBHelper(RuntimeEnvironment.getApplication()));
        dao.addDownloadRecord(record(3));
        dao.updateDownloadRecord("com.example.game", 3, 400, -1, -1, -1, DownloadRecord.STATE_STOP);

        dao.addDownloadRecord(record(3));
        DownloadRecord again = dao.getDownloadRecordByPkgName("com.example.game");
        assertEquals(DownloadRecord.STATE_PREPARE, again.state);
        assertEquals(400, again.getDownloadedBytes());

        dao.addDownloadRecord(record(4));
        assertNull(dao.getDownloadRecordByPkgNameAndVersionCode("com.example.game", 3));
        assertEquals(0, dao.getDownloadRecordByPkgNameAndVersionCode("com.example.game", 4).getDownloadedBytes());
    }
}
