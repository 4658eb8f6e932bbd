/*
 * Checks what the application does at process start and in the background: it posts the device
 * specs under a stored or new uuid, detects a client upgrade, reports installed games, queues and
 * sends statistics, uploads crash logs, posts feedback, reassigns the channel and routes requests
 * through a proxy. The two nested Application subclasses set up the process state in onCreate
 * before calling super.onCreate, so the real startup code already sees it; tests pick one with
 * @Config. Results are read from shared preferences, files and the requests recorded by server,
 * with waitFor polling until the background work has landed.
 */
package com.brivovia.gamecenter.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.uc.security.MessageDigest;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.pojo.InstalledGameInfo;
import com.brivovia.gamecenter.fastdownload.HttpServerService;
import com.brivovia.gamecenter.service.CheckPendingDownloadTaskService;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.service.NotificationsPushService;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.Util;

/** Process start (A5), installed games (J1), statistics (J2), crash logs (J3), feedback (J4). */
public class StartupTest extends ShellTestCase {

    /** A new process after an upgrade, with unposted device specs, a catalog game and crash logs. */
    public static class LaterStart extends BrivoViaApplication {
        /**
         * Stored as pref_uuid before startup, so tests can check that the later start reuses it
         * rather than generating one.
         */
        static final String UUID = "later-start-uuid";

        @Override
        public void onCreate() {
            try {
                // Sets the state up before super.onCreate reads it: version 5 against a stored
                // client version 4 makes this an upgrade, pref_posted_device_specs=false forces
                // another post, and the first catalog game is installed with 4321 as its size.
                Shell.newProcess();
                Shell.ownPackage(this).versionCode = 5;
                getSharedPreferences("BrivoViaClient", 0).edit().putString("pref_uuid", UUID)
                        .putBoolean("pref_posted_device_specs", false).putInt("pref_key_client_version", 4).commit();
                JSONObject game = server.getCatalog().games().get(0);
                Shell.install(this, game.getString("package"), game.getInt("versionCode"), 4321);
                // Each folder gets one crash_1.log holding that folder's name, so the upload test
                // can tell which folder every posted trace came from.
                File[] dirs = {BusinessUtil.getCrashLogDir(this), BusinessUtil.getJNICrashLogDir(this),
                        Util.getErrorsCacheDir(this)};
                for (File dir : dirs) {
                    Files.write(new File(dir, "crash_1.log").toPath(),
                            ("trace from " + dir.getName()).getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // onCreate cannot declare checked exceptions, so any setup failure is rethrown
                // unchecked and fails the start.
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    /** A first start in a new process while the API host cannot be reached. */
    public static class UnreachableStart extends BrivoViaApplication {
        @Override
        public void onCreate() {
            Shell.newProcess();
            // Set by reflection before super.onCreate, because startup begins the device-specs
            // post with this host.
            ReflectionHelpers.setField(this, "mApiHost", "http://127.0.0.1:1");
            super.onCreate();
        }
    }

    private static BrivoViaApplication app() {
        return BrivoViaApplication.getInstance();
    }

    /**
     * Returns true on the first recorded text containing part; null entries are skipped, and an
     * empty list gives false.
     */
    private static boolean anyContains(List<String> texts, String part) {
        for (String text : texts) {
            if (text != null && text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** The first start posts the specs with a new uuid and stores the version code (no upgrade). */
    @Test
    public void firstStartPostsTheDeviceSpecsWithANewUuid() throws Exception {
        final SharedPreferences prefs = Shell.prefs();
        waitFor("the device specs", () -> prefs.getBoolean("pref_posted_device_specs", false));
        String uuid = prefs.getString("pref_uuid", null);
        // The trailing & makes the whole uuid match rather than a prefix of a longer value; the
        // uuid is checked in the query and the model in the posted body.
        assertTrue(anyContains(server.getQueries("/init.html"), "uuid=" + uuid + "&"));
        assertTrue(anyContains(server.getPosts("/init.html"), "&model=" + Build.MODEL + "&mac="));
        assertEquals(NetworkState.NET_2G, app().getNetworkState());

        assertFalse(app().isClientUpgrade);
        assertEquals(Util.getVersionCode(app()), prefs.getInt("pref_key_client_version", 0));
        // A stored code of 9, above the running one, counts as no upgrade and is not overwritten,
        // while the later start's stored 4 below 5 does count.
        prefs.edit().putInt("pref_key_client_version", 9).commit();
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(app(), "isClientUpgrade"));
        assertEquals(9, prefs.getInt("pref_key_client_version", 0));
    }

    @Test
    @Config(application = UnreachableStart.class)
    public void deviceSpecsThatFailToPostAreMarkedForTheNextStart() throws Exception {
        final SharedPreferences prefs = Shell.prefs();
        // contains waits until the key is written at all, since false is also the value to expect;
        // the uuid stays stored although the post failed.
        waitFor("the failed post", () -> prefs.contains("pref_posted_device_specs"));
        assertFalse(prefs.getBoolean("pref_posted_device_specs", true));
        assertNotNull(prefs.getString("pref_uuid", null));
    }

    @Test
    @Config(application = LaterStart.class)
    public void laterStartRetriesTheDeviceSpecsAndSendsTheUpgradeStat() throws Exception {
        final SharedPreferences prefs = Shell.prefs();
        List<String> started = new ArrayList<String>();
        // Each started service is listed with its KEY_FROM extra, which only
        // NotificationsPushService carries as VALUE_PROCESS; containsAll also allows further
        // services.
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            started.add(intent.getComponent().getClassName() + " " + intent.getStringExtra(NotificationsPushService.KEY_FROM));
        }
        assertTrue(started.toString(), started.containsAll(Arrays.asList(DownloadService.class.getName() + " null",
                CheckPendingDownloadTaskService.class.getName() + " null", HttpServerService.class.getName() + " null",
                NotificationsPushService.class.getName() + " " + NotificationsPushService.VALUE_PROCESS)));

        // Taken before the waits so that it matches the hour stamped on the upgrade stat, which
        // uses the same yyyy-MM-dd HH form.
        String hour = new SimpleDateFormat("yyyy-MM-dd HH").format(new Date());
        waitFor("the device specs", () -> prefs.getBoolean("pref_posted_device_specs", false));
        assertEquals(LaterStart.UUID, prefs.getString("pref_uuid", null));
        assertTrue(anyContains(server.getQueries("/init.html"), "uuid=" + LaterStart.UUID + "&"));

        assertTrue(app().isClientUpgrade);
        assertEquals(5, prefs.getInt("pref_key_client_version", 0));
        waitFor("the stats", () -> anyContains(server.getQueries("/stat.html"), "uuid=" + LaterStart.UUID + "&"));
        // Stat records are backtick-separated: action, channel id, hour, then the last field.
        String stat = "upgrade`" + BusinessUtil.getChannelId(app()) + "`" + hour + "`";
        waitFor(stat, () -> anyContains(server.getPosts("/stat.html"), stat));
    }

    @Test
    @Config(application = LaterStart.class)
    public void laterStartFindsTheInstalledGameItsIdInfoAndSize() throws Exception {
        final SharedPreferences prefs = Shell.prefs();
        final JSONObject game = server.getCatalog().games().get(0);
        final String pkg = game.getString("package");
        final String id = String.valueOf(game.getInt("gameId"));
        // pref_game_info holds JSON text; quoting the id keeps an id such as 12 from matching
        // inside 123.
        waitFor("the game info", () -> prefs.getString("pref_game_info", "").contains("\"" + id + "\""));

        assertTrue(anyContains(server.getPosts("/tclient/checkappisgame.html"), "\"" + pkg + "\""));
        // The 4321 given as the game's size in LaterStart comes back as file_size in the game-id
        // lookup.
        assertTrue(anyContains(server.getPosts("/tclient/getgameidforpkg.html"), "\"" + pkg + "\":{\"file_size\":4321"));
        JSONObject ids = new JSONObject(prefs.getString("pref_game_id_info", "{}"));
        assertEquals(game.getInt("gameId"), ids.getJSONObject(pkg).getInt("game_id"));
        assertEquals(game.getString("name"), ids.getJSONObject(pkg).getString("game_name"));
        assertTrue(app().getBrivoViaPkgsDAO(false).existsPkgName(pkg));

        // The installed-games helper is read by reflection, and its list fills in the background,
        // so the wait needs exactly one game with package stats.
        Object helper = ReflectionHelpers.getField(app(), "mInstalledGamesHelper");
        final List<InstalledGameInfo> games = ReflectionHelpers.callInstanceMethod(helper, "getInstalledGameList");
        waitFor("the package size", () -> games.size() == 1 && games.get(0).mPackageStats != null);
        assertEquals(4321, games.get(0).mPackageStats.codeSize);
        assertEquals(17, games.get(0).mPackageStats.dataSize);
    }

    @Test
    @Config(application = LaterStart.class)
    public void laterStartPostsAndRemovesTheCrashLogsOfAllThreeFolders() throws Exception {
        final File[] dirs = {BusinessUtil.getCrashLogDir(app()), BusinessUtil.getJNICrashLogDir(app()),
                Util.getErrorsCacheDir(app())};
        // Waits until all three folders are empty, then checks that each trace was posted with the
        // uuid in the query and the folder name as type.
        waitFor("the logs to go", () -> dirs[0].list().length + dirs[1].list().length + dirs[2].list().length == 0);
        for (File dir : dirs) {
            assertTrue(anyContains(server.getPosts("/crashlog.html"), "trace from " + dir.getName()));
            assertTrue(anyContains(server.getQueries("/crashlog.html"), "uuid=" + LaterStart.UUID + "&"));
            assertTrue(anyContains(server.getQueries("/crashlog.html"), "&type=" + dir.getName()));
        }
    }

    /** The channel rules of reassignChannelIfNeeded, with the old package present or not. */
    @Test
    public void channelIsTakenFromTheOldPackageOnceOrKeptFromAnEarlierInstall() throws Exception {
        Context context = app();
        String old = "com.brivovia.gamecentre";
        // This app's own APK is given kd_25 as its channel.
        Shell.setApk(context, context.getPackageName(), apkWithChannel("own", "kd_25"));
        SharedPreferences prefs = Shell.prefs();

        // no old package: kd_25 marks a Google Play download; a stored other channel wins
        prefs.edit().putString("pref_channel_id", "ch_stored").commit();
        reassign();
        assertEquals("ch_stored", prefs.getString("pref_channel_id", null));
        assertEquals(1, prefs.getInt("pref_isclient_down_from_gp", 0));

        // the old package's channel replaces kd_25, once
        Shell.install(context, old, 3, 10);
        Shell.setApk(context, old, apkWithChannel("old", "ch_old"));
        // The second reassign with ch_later keeps ch_old because the reassignment is remembered;
        // removing pref_key_has_reassigned_chaanel below lets it run again.
        reassign();
        assertEquals("ch_old", prefs.getString("pref_channel_id", null));
        Shell.setApk(context, old, apkWithChannel("old", "ch_later"));
        reassign();
        assertEquals("ch_old", prefs.getString("pref_channel_id", null));

        // an old kd_25 too becomes gp2apk
        prefs.edit().remove("pref_key_has_reassigned_chaanel").commit();
        Shell.setApk(context, old, apkWithChannel("old", "kd_25"));
        reassign();
        assertEquals("gp2apk", prefs.getString("pref_channel_id", null));
    }

    private static void reassign() {
        ReflectionHelpers.callInstanceMethod(app(), "reassignChannelIfNeeded");
    }

    /** An APK holding the channel as the build tools write it: assets/UCGameConfig.ini. */
    private static File apkWithChannel(String name, String channel) throws Exception {
        // Naming the file by name and channel gives every call its own APK.
        File apk = new File(app().getCacheDir(), name + "-" + channel + ".apk");
        // The text "ch=<channel>" is encoded by m9Encode and then written as Base64 without line
        // breaks.
        byte[] encoded = MessageDigest.m9Encode(5, ("ch=" + channel).getBytes(StandardCharsets.UTF_8), new int[16]);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/UCGameConfig.ini"));
        zip.write(Base64.encode(encoded, Base64.NO_WRAP));
        // close also finishes the zip central directory, without which the file is not a readable
        // archive.
        zip.close();
        return apk;
    }

    /** addStat(action, map) fills missing fields with empty ones; addStat(action, String...) needs three. */
    @Test
    public void statRecordsHaveTheActionAndThreeFields() throws Exception {
        BrivoViaApplication app = app();
        // the first record (activate) goes at once, later ones wait for send_stat_interval
        waitFor("the first stat", () -> Shell.prefs().getBoolean("pref_posted_device_specs", false));
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("value", "3");
        // The map's value lands in the third field while the two missing fields stay empty, giving
        // x``3`; addStatOnlyAction leaves all three empty.
        app.addStat("x", map);
        app.addStat("y", "a", "b", "c");
        app.addStatOnlyAction("z");
        try {
            app.addStat("w", "a", "b");
            fail("two fields taken");
        } catch (IllegalStateException expected) {
            // the format needs exactly three fields
        }
        // Records are appended to stat_records one per line in call order; endsWith allows the
        // earlier activate record, and the rejected call added nothing.
        String queued = new String(Files.readAllBytes(new File(app.getFilesDir(), "stat_records").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(queued, queued.endsWith("x``3`\ny`a`b`c\nz```\n"));
    }

    /** Sent as typed, again and again: each reply gives its pooled connection back. */
    @Test
    public void feedbackIsPostedAsTyped() throws Exception {
        // One worker thread makes the twelve posts one after another, and the 5-second limit turns
        // a post stuck waiting for a connection into a failure instead of a hang.
        ExecutorService user = Executors.newSingleThreadExecutor();
        for (int i = 0; i < 12; i++) {
            // &, + and non-ASCII letters are changed by form encoding, so equality shows the text
            // arrived exactly as typed.
            final String text = "Great store & fast + \u00fcn\u00efcode " + i;
            assertTrue(user.submit(() -> NetService.postFeedback("1.0", "feedback-uuid", "ch", text))
                    .get(5, TimeUnit.SECONDS));
            List<String> posts = server.getPosts("/feedback");
            assertEquals(text, posts.get(posts.size() - 1));
        }
        user.shutdown();
    }

    /** The device specs reach the server as sent, also when their Base64 holds a '+' (as these do). */
    @Test
    public void deviceSpecsArePostedAsSent() throws Exception {
        assertTrue(NetService.postDeviceSpecs("1.0", "specs-uuid", "ch", "356938035643809", "310260000000000", "Nexus 5", ""));
        // The model's space must arrive unescaped, with the fields in this order.
        assertTrue(server.getPosts("/init.html").contains("imei=356938035643809&imsi=310260000000000&model=Nexus 5&mac="));
    }

    /** On a 2G WAP connection requests go through the system proxy; on any other one directly. */
    @Test
    public void wapConnectionSendsRequestsThroughTheProxyUntilTheNetworkChanges() throws Exception {
        // The system proxy is pointed at port 1 of localhost, so a request routed through it fails
        // while a direct one succeeds; finally clears it for later tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        try {
            // GPRS on the cmwap APN is read as NET_2G_WAP.
            Shell.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, "cmwap");
            assertEquals(NetworkState.NET_2G_WAP, app().getNetworkState());
            assertFalse(NetService.postFeedback("1.0", "u", "ch", "through the proxy"));
            Shell.setNetwork(ConnectivityManager.TYPE_WIFI, 0, null);
            assertEquals(NetworkState.WIFI, app().getNetworkState());
            assertTrue(NetService.postFeedback("1.0", "u", "ch", "direct"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            Shell.setNetwork(ConnectivityManager.TYPE_WIFI, 0, null);
        }
    }
}
