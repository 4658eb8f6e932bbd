/*
 * Runs as a sticky, bindable service that owns APK and OBB downloads, each keyed by package name
 * plus version code. At creation it loads stored records from the database on a background task
 * into an in-memory map. Starting a record hands it to DownloadManager, whose DownloadTask goes
 * into a second map under the same key. Each task reports through its own notifier, which writes
 * states to the DAO, updates one status-bar notification and posts events to statically
 * registered, soft-referenced callbacks on the main-thread Handler. A connectivity receiver
 * re-runs updateNetworkState, which pauses or resumes records depending on the network type.
 */
package com.brivovia.gamecenter.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.DBRecordFetcher;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.download.DownloadManager;
import com.brivovia.gamecenter.download.DownloadStateChangeNotifier;
import com.brivovia.gamecenter.download.DownloadTask;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {

    public static final int CONNECTION_LIMIT_MOBILE = 1;
    public static final int CONNECTION_LIMIT_WIFI = 5;

    private NotificationManager mNM;

    private DownloadManager mDownloadManager;

    /**
     * Registered in onCreate and unregistered first thing in onDestroy, so network changes only
     * reach updateNetworkState while the service is alive.
     */
    private NetworkStateBroadcastReceiver mNetworkStateBroadcastReceiver = new NetworkStateBroadcastReceiver();

    /**
     * Live tasks under formatPkgName keys. Entries leave only in onCancelUI and onCompleteUI, so a
     * paused or failed task stays here and is resumed in place rather than recreated.
     */
    private Map<String, DownloadTask> mDownloadTaskMap = new ConcurrentHashMap<String, DownloadTask>();

    /**
     * Records under the same keys, filled from the database at creation and by start/resume. They
     * are removed only by onCancelUI, so a completed record can still be looked up.
     */
    private Map<String, DownloadRecord> mDownloadRecordMap = new ConcurrentHashMap<String, DownloadRecord>();

    private BrivoViaDBHelper mDbHelper;

    private BrivoViaDAO mDao;

    /**
     * Created on the thread that builds the service, so every on...UI method posts its callback
     * dispatch onto that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Static, so registrations outlive one service instance. Soft references let an unregistered
     * callback be collected; cleared entries are skipped at dispatch but never pruned from the
     * list.
     */
    private static List<SoftReference<DownloadStateChangeCallback>> mCallbackList = new ArrayList<SoftReference<DownloadStateChangeCallback>>();

    @Override
    public void onCreate() {
        // Any exception in this block is only printed, so the steps after the failing one are
        // skipped and their fields stay unset.
        try {
            mDbHelper = new BrivoViaDBHelper(this);
            mDao = new BrivoViaDAO(mDbHelper);

            // The app user agent gets "; " appended, and Util then appends its extra fields into
            // the same builder before it is passed to DownloadManager.
            StringBuilder customizedUA = new StringBuilder(BrivoViaApplication.getInstance().getUserAgent()).append("; ");
            Util.getUserAgentExtra(this, customizedUA);

            mDownloadManager = new DownloadManager(this, customizedUA.toString(), 15);

            // Must run after mDao and mDownloadManager exist, since it calls setUseProxy and DAO
            // queries.
            updateNetworkState();

            registerReceiver(mNetworkStateBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // Assigned after updateNetworkState. That earlier call still works because the task
            // map is empty at creation, so pauseDownloadTask takes the branch that never touches
            // mNM.
            mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // 从数据库加载下载记录
            TaskExecutor.executeTask(new Runnable() {

                @Override
                public void run() {
                    // The fetcher is called once per stored row on the executor thread. The column
                    // indexes below must match the order the DAO's query selects.
                    mDao.loadDownloadRecordList(new DBRecordFetcher() {

                        @Override
                        public void fetch(Cursor cursor) {
                            String pkgName = cursor.getString(0);
                            String appName = cursor.getString(1);
                            String versionName = cursor.getString(2);
                            int versionCode = cursor.getInt(3);
                            String appUrl = cursor.getString(4);
                            String appDestPath = cursor.getString(5);
                            String appIconUrl = cursor.getString(6);
                            String appIconDestPath = cursor.getString(7);
                            String signature = cursor.getString(8);
                            long downloadedBytes = cursor.getLong(9);
                            long totalDownloadedBytes = cursor.getLong(10);
                            long fileLength = cursor.getLong(11);
                            long totalFileLength = cursor.getLong(12);
                            int downloadState = cursor.getInt(13);
                            int gameId = cursor.getInt(14);
                            // Stored as an int; only the value 1 turns into the obb-only flag
                            // below.
                            int downloadObbOnly = cursor.getInt(15);

                            // The constructor takes gameId before the two totals, which is not the
                            // column order read above.
                            DownloadRecord record = new DownloadRecord(pkgName, appName, versionName, versionCode, appUrl,
                                    appDestPath, appIconUrl, appIconDestPath, signature, downloadedBytes, fileLength,
                                    downloadState, gameId, totalDownloadedBytes, totalFileLength, downloadObbOnly == 1);

                            // OBB rows are looked up by package name alone, so every version of a
                            // package gets the same list.
                            List<ObbRecord> obblist = mDao.loadObbListByPkgname(pkgName);
                            if (obblist != null && obblist.size() > 0) {
                                record.setObblist(obblist);
                            }

                            // Written from the executor thread, which is why the map is
                            // concurrent. Rows can land after onCreate returns, so an early
                            // getDownloadRecord may return null.
                            mDownloadRecordMap.put(formatPkgName(pkgName, versionCode), record);
                        }
                    });

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request code comes from uptimeMillis cast to int, so each call normally yields a
     * distinct PendingIntent. FLAG_UPDATE_CURRENT only matters when a code repeats. Progress
     * notifications pass expand 0; success and failure pass 1.
     */
    private PendingIntent getPendingIntent(int expandPosition) {
        Intent notifyIntent = new Intent(this, AppManagerActivity.class);
        notifyIntent.putExtra("tabx", 0);
        notifyIntent.putExtra("expand", expandPosition);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK replaces any
        // existing task stack with the opened manager screen.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return PendingIntent.getActivity(this, (int) SystemClock.uptimeMillis(), notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        // The receiver is dropped before the manager quits and the helper closes, so a late
        // connectivity broadcast cannot run updateNetworkState against them.
        unregisterReceiver(mNetworkStateBroadcastReceiver);
        mDownloadManager.quit();
        mDbHelper.close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new Binder per bind, but every one hands back this same service instance.
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system restarts the service after killing it. The intent is not read; all
        // work comes through the Binder.
        return START_STICKY;
    }

    /**
     * Builds the shared map key, e.g. pkgName "a.b" and versionCode 7 give "a.b_7".
     */
    private String formatPkgName(String pkgName, int versionCode) {
        return String.format("%s_%d", pkgName, versionCode);
    }

    public DownloadRecord getDownloadRecord(String pkgName, int versionCode) {
        return mDownloadRecordMap.get(formatPkgName(pkgName, versionCode));
    }

    /**
     * Keys are formatPkgName strings, and each value holds the task's total downloaded bytes as
     * "progress" plus its current fileLength. Paused and failed tasks are included because they
     * stay in the map. A JSONException only prints and returns what was built so far.
     */
    public JSONObject getCurrentDownloadingTasksAsJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {

            for (Map.Entry<String, DownloadTask> entry : mDownloadTaskMap.entrySet()) {
                JSONObject obj = new JSONObject();
                DownloadTask dt = entry.getValue();
                obj.put("progress", dt.getTotalDownloadedBytes());
                obj.put("fileLength", dt.getFileLength());
                jsonObject.put(entry.getKey(), obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns 0 when no task is mapped, 2 when the task is stopped and 1 otherwise. After
     * completion it drops to 0 once the posted onCompleteUI has removed the task.
     */
    public int getDownloadTaskState(String pkgName, int vc) {
        DownloadTask dt = mDownloadTaskMap.get(formatPkgName(pkgName, vc));
        if (dt != null) {
            return dt.isStopped() ? 2 : 1;
        } else {
            return 0;
        }
    }

    /**
     * When a task already exists it is resumed if stopped, and the method returns without touching
     * the database, so the new arguments are ignored in that case.
     */
    public void startDownloadTask(String appName, String pkgName, String versionName, int versionCode, String appUrl,
            String iconUrl, String sig, int gameId, long fileLength, long totalFileLength, List<ObbRecord> obblist,
            boolean onlyForObb) {
        // 检查该任务是否已经在下载
        if (resumeDownloadTaskIfExist(pkgName, versionCode)) {
            return;
        }

        String appDestPath = getFileForApp(pkgName, versionCode);
        // The icon destination path starts empty. This constructor differs from the one used when
        // loading rows.
        DownloadRecord record = new DownloadRecord(pkgName, appName, versionName, versionCode, appUrl, appDestPath,
                iconUrl, "", sig, gameId, fileLength, 0L, totalFileLength, onlyForObb);

        // The row is written before its OBB rows and before the task starts. resumeDownloadTask
        // also reaches this call for a record that already has a row.
        mDao.addDownloadRecord(record);

        if (obblist != null) {
            record.setObblist(obblist);
            for (ObbRecord obb : obblist) {
                mDao.addObbRecord(obb);
            }

            // The downloadNpk flag is set to 1 only when an OBB list is given and the APK is
            // wanted too. updateNetworkState's loadNPKDownloadRecordList(1, 1) query finds these
            // rows when the network drops.
            if (!onlyForObb) {
                mDao.updateDownloadRecord(pkgName, versionCode, 1);
                record.setDownloadNpk(1);
            }
        }

        // Replaces any earlier record under this key, including one loaded from the database.
        mDownloadRecordMap.put(formatPkgName(pkgName, versionCode), record);

        downloadApp(record);
    }

    /**
     * If startDownload throws, the error is only printed and no task enters the map. The record
     * then stays in the map and database while getDownloadTaskState reports 0.
     */
    private void downloadApp(DownloadRecord record) {

        try {
            ApkDownloadStateChangeNotifier notifier = new ApkDownloadStateChangeNotifier(record.pkgName,
                    record.versionCode, record.appName);

            // The notifier is built per task. Its notification id comes from the package name
            // only, so two versions of one package share a notification.
            DownloadTask dt = mDownloadManager.startDownload(record, notifier);

            mDownloadTaskMap.put(formatPkgName(record.pkgName, record.versionCode), dt);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the task is running, it is stopped and its live counts are persisted with state 2. A zero
     * count is replaced by -1, the same value other calls pass when they supply no count. With no
     * task, only state 2 is written with all counts as -1.
     */
    public void pauseDownloadTask(String pkgName, int versionCode) {
        DownloadTask dt = mDownloadTaskMap.get(formatPkgName(pkgName, versionCode));
        if (dt != null) {
            if (!dt.isStopped()) {
                dt.stop();
                long fileDownloadedBytes = dt.getFileDownloadedBytes();
                if (fileDownloadedBytes == 0) {
                    fileDownloadedBytes = -1;
                }
                long totalDownloadedBytes = dt.getTotalDownloadedBytes();
                if (totalDownloadedBytes == 0) {
                    totalDownloadedBytes = -1;
                }
                long fileLength = dt.getFileLength();
                long totalFileLength = dt.getTotalFileLength();
                mDao.updateDownloadRecord(pkgName, versionCode, fileDownloadedBytes, totalDownloadedBytes, fileLength,
                        totalFileLength, 2);
            }
            // Cancels the notification even when the task was already stopped.
            mNM.cancel(((ApkDownloadStateChangeNotifier) dt.getNotifier()).notificationId);
        } else {
            mDao.updateDownloadRecord(pkgName, versionCode, -1L, -1L, -1L, -1L, 2);
        }
        // Listeners get onPause on every path, even when nothing changed.
        onPauseUI(pkgName, versionCode);
    }

    /**
     * Resumes in this order: the live task if one exists, else the mapped record, else the stored
     * row with its OBB list. If none of them exists it returns silently.
     */
    public void resumeDownloadTask(String pkgName, int versionCode) {
        if (!resumeDownloadTaskIfExist(pkgName, versionCode)) {
            // 下载任务不存在，新建一个下载任务
            DownloadRecord record = mDownloadRecordMap.get(formatPkgName(pkgName, versionCode));
            if (record == null) {
                record = mDao.getDownloadRecordByPkgNameAndVersionCode(pkgName, versionCode);
                if (record == null) {
                    return;
                }
                List<ObbRecord> obblist = mDao.loadObbListByPkgname(pkgName);
                record.setObblist(obblist);
                mDownloadRecordMap.put(formatPkgName(pkgName, versionCode), record);
            }

            // No task exists here, so startDownloadTask skips its own resume check and builds a
            // fresh record from these fields. That writes a new row and starts a new task.
            startDownloadTask(record.appName, record.pkgName, record.versionName, record.versionCode, record.appUrl,
                    record.appIconUrl, record.signature, record.gameId, record.getFileLength(),
                    record.getTotalFileLength(), record.getObblist(), record.isObbOnly());
        }
    }

    /**
     * Cancels the task and its notification, deletes cached files, removes the database row and
     * then posts onCancelUI, which clears both maps on the Handler thread. Files are deleted only
     * when a record is in the map.
     */
    public void cancelDownloadTask(String pkgName, int versionCode) {
        DownloadTask dt = mDownloadTaskMap.get(formatPkgName(pkgName, versionCode));
        if (dt != null) {
            dt.cancel();
            mNM.cancel(((ApkDownloadStateChangeNotifier) dt.getNotifier()).notificationId);
        }
        DownloadRecord record = mDownloadRecordMap.get(formatPkgName(pkgName, versionCode));
        if(record != null) {
            // Removes the downloaded file and its ".cfg" companion.
            deleteCachedFiles(record.appDestPath);
        }
        mDao.removeDownloadRecord(pkgName, versionCode);
        onCancelUI(pkgName, versionCode);
    }

    /**
     * Returns true whenever a task is mapped, running or stopped, so callers never start a
     * duplicate. A stopped task gets state 0 and the listener and notifier are told before
     * dt.resume(true) runs. The notifier's onResume passes its containsKey check at this point.
     */
    private boolean resumeDownloadTaskIfExist(String pkgName, int versionCode) {
        DownloadTask dt = mDownloadTaskMap.get(formatPkgName(pkgName, versionCode));
        if (dt != null) {
            if (dt.isStopped()) {
                mDao.updateDownloadRecord(pkgName, versionCode, -1L, -1L, -1L, -1L, 0);
                onResumeUI(pkgName, versionCode);
                dt.getNotifier().onResume(dt.getDownloadType(), dt.getFileDownloadedBytes(),
                        dt.getTotalDownloadedBytes(), dt.getFileLength(), dt.getTotalFileLength());
                dt.resume(true);
            }
            // 该任务已在队列中
            return true;
        }
        return false;
    }

    /**
     * Gives "<apk cache dir>/<pkgName>.<versionCode>.apk", e.g. "/c/apks/a.b.7.apk" for pkgName
     * "a.b" and versionCode 7.
     */
    private String getFileForApp(String pkgName, int versionCode) {
        String apksDir = Util.getApksCacheDir(this).toString();
        return Util.getThreadSafeStringBuilder().append(apksDir).append('/').append(pkgName).append('.').append(versionCode)
                .append(".apk").toString();
    }

    /**
     * Skips a callback that is already registered, matching by reference identity.
     */
    public static void registerDownloadStateChangeCallback(DownloadStateChangeCallback callback) {
        if (findDownloadStateChangeCallback(callback) == -1) {
            mCallbackList.add(new SoftReference<DownloadStateChangeCallback>(callback));
        }
    }

    /**
     * Removes only the first entry whose referent is this exact callback object.
     */
    public static void unregisterDownloadStateChangeCallback(DownloadStateChangeCallback callback) {
        int i = findDownloadStateChangeCallback(callback);
        if (i != -1) {
            mCallbackList.remove(i);
        }
    }

    /**
     * A linear scan comparing referents with ==, not equals. A cleared reference never matches a
     * non-null callback.
     */
    private static int findDownloadStateChangeCallback(DownloadStateChangeCallback callback) {
        int i = 0;
        for (SoftReference<DownloadStateChangeCallback> c : mCallbackList) {
            if (c.get() == callback) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Like each on...UI method below, it posts to mHandler, so callbacks run on the Handler's
     * thread whichever download thread fired the notifier.
     */
    private void onReceiveFileLengthUI(final String pkgName, final int versionCode, final long fileLength) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (SoftReference<DownloadStateChangeCallback> callback : mCallbackList) {
                    DownloadStateChangeCallback c = callback.get();
                    if (c != null) {
                        c.onReceiveFileLength(pkgName, versionCode, fileLength);
                    }
                }
            }
        });
    }

    /**
     * Reports the summed totals across APK and OBB parts, not the current file's counts.
     */
    private void onProgressUpdateUI(final String pkgName, final int versionCode, final long downloadedBytes,
            final long fileLength) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (SoftReference<DownloadStateChangeCallback> callback : mCallbackList) {
                    DownloadStateChangeCallback c = callback.get();
                    if (c != null) {
                        c.onProgressUpdate(pkgName, versionCode, downloadedBytes, fileLength);
                    }
                }
            }
        });
    }

    /**
     * Posted, so listeners hear it after pauseDownloadTask has already written state 2.
     */
    private void onPauseUI(final String pkgName, final int versionCode) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (SoftReference<DownloadStateChangeCallback> callback : mCallbackList) {
                    DownloadStateChangeCallback c = callback.get();
                    if (c != null) {
                        c.onPause(pkgName, versionCode);
                    }
                }
            }
        });
    }

    /**
     * Called both by resumeDownloadTaskIfExist and by the notifier's onResume.
     */
    private void onResumeUI(final String pkgName, final int versionCode) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (SoftReference<DownloadStateChangeCallback> callback : mCallbackList) {
                    DownloadStateChangeCallback c = callback.get();
                    if (c != null) {
                        c.onResume(pkgName, versionCode);
                    }
                }
            }
        });
    }

    /**
     * Map entries are removed inside the posted runnable, not at call time. Until it runs,
     * startDownloadTask and getDownloadTaskState still see the old task.
     */
    private void onCancelUI(final String pkgName, final int versionCode) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mDownloadTaskMap.remove(formatPkgName(pkgName, versionCode));
                // 清除下载任务信息
                mDownloadRecordMap.remove(formatPkgName(pkgName, versionCode));
                for (SoftReference<DownloadStateChangeCallback> callback : mCallbackList) {
                    DownloadStateChangeCallback c = callback.get();
                    if (c != null) {
                        c.onCancel(pkgName, versionCode);
                    }
                }
            }
        });
    }

    /**
     * Only the task is removed. The record stays in mDownloadRecordMap, so getDownloadRecord still
     * returns it after completion.
     */
    private void onCompleteUI(final String pkgName, final int versionCode) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mDownloadTaskMap.remove(formatPkgName(pkgName, versionCode));
                for (SoftReference<DownloadStateChangeCallback> callback : mCallbackList) {
                    DownloadStateChangeCallback c = callback.get();
                    if (c != null) {
                        c.onComplete(pkgName, versionCode);
                    }
                }
            }
        });
    }

    /**
     * The task is left in the map, so a later resume reuses it through resumeDownloadTaskIfExist.
     */
    private void onErrorUI(final String pkgName, final int versionCode) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (SoftReference<DownloadStateChangeCallback> callback : mCallbackList) {
                    DownloadStateChangeCallback c = callback.get();
                    if (c != null) {
                        c.onError(pkgName, versionCode);
                    }
                }
            }
        });
    }

    /**
     * Listeners receive total downloaded bytes and total length, matching onProgressUpdateUI.
     */
    private void onPrepareUI(final String pkgName, final int versionCode, final long downloadedBytes, final long fileLength) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (SoftReference<DownloadStateChangeCallback> callback : mCallbackList) {
                    DownloadStateChangeCallback c = callback.get();
                    if (c != null) {
                        c.onPrepare(pkgName, versionCode, downloadedBytes, fileLength);
                    }
                }
            }
        });
    }

    /**
     * Runs at creation and on each connectivity broadcast. Only NET_2G_WAP turns the proxy on. The
     * downloadNpk flag moves between 1, 2 and 3 so that records paused for lack of network can be
     * picked up again later.
     */
    private void updateNetworkState() {
        NetworkState networkState = NetworkUtil.getNetworkState(this);

        // 是否需要使用代理
        mDownloadManager.setUseProxy(networkState == NetworkState.NET_2G_WAP);

        if (networkState == NetworkState.UNAVAILABLE) {
            // Records flagged 1 are switched to 2 and paused. Those flag-2 rows are what the WIFI
            // and mobile branches below query to resume.
            List<DownloadRecord> npkDownloadignRecords = mDao.loadNPKDownloadRecordList(1, 1);
            if (npkDownloadignRecords != null && npkDownloadignRecords.size() > 0) {
                for (DownloadRecord record : npkDownloadignRecords) {
                    mDao.updateDownloadRecord(record.pkgName, record.versionCode, 2);
                    record.setDownloadNpk(2);
                    pauseDownloadTask(record.pkgName, record.versionCode);
                }
            }
        }

        if (networkState == NetworkState.WIFI) {
            // On WIFI every flag-2 record is resumed, set back to flag 1 and logged with a wifi
            // stat. A toast is shown for each such record.
            List<DownloadRecord> npkStopRecords = mDao.loadNPKDownloadRecordList(2, 2);
            if (npkStopRecords != null && npkStopRecords.size() > 0) {
                for (DownloadRecord record : npkStopRecords) {
                    Toast.makeText(this, "Reconnected,go on downloading", Toast.LENGTH_LONG).show();
                    resumeDownloadTask(record.pkgName, record.versionCode);
                    mDao.updateDownloadRecord(record.pkgName, record.versionCode, 1);

                    BrivoViaApplication.getInstance().addStat(
                            "9pk_downloadcontinue`wifi`" + record.gameId + "`");
                }
            }

            // Records flagged 3 are resumed only in this WIFI branch, with no toast or stat, and
            // then set to flag 1.
            List<DownloadRecord> clickOnlyWifiRecords = mDao.loadNPKDownloadRecordList(3);
            if (clickOnlyWifiRecords != null && clickOnlyWifiRecords.size() > 0) {
                for (DownloadRecord record : clickOnlyWifiRecords) {

                    resumeDownloadTask(record.pkgName, record.versionCode);
                    mDao.updateDownloadRecord(record.pkgName, record.versionCode, 1);
                }
            }
        }

        if (networkState == NetworkState.NET_2G || networkState == NetworkState.NET_2G_WAP
                || networkState == NetworkState.NET_3G) {
            // When "pref_key_npk_download_wifi" is true, flag-2 records stay paused on 2G/3G and
            // wait for WIFI.
            if (!Prefs.getSharedPreferences().getBoolean("pref_key_npk_download_wifi", false)) {
                List<DownloadRecord> npkStopRecords = mDao.loadNPKDownloadRecordList(2, 2);
                if (npkStopRecords != null && npkStopRecords.size() > 0) {
                    for (DownloadRecord record : npkStopRecords) {
                        Toast.makeText(this, "Reconnected,go on downloading", Toast.LENGTH_LONG).show();
                        resumeDownloadTask(record.pkgName, record.versionCode);
                        mDao.updateDownloadRecord(record.pkgName, record.versionCode, 1);

                        // Only 2G, 2G WAP and 3G can reach here, so the two cases cover every path
                        // into this switch.
                        switch (networkState) {
                            case NET_2G:
                            case NET_2G_WAP:
                                BrivoViaApplication.getInstance().addStat(
                                        "9pk_downloadcontinue`2g`" + record.gameId + "`");
                                break;
                            case NET_3G:
                                BrivoViaApplication.getInstance().addStat(
                                        "9pk_downloadcontinue`3g`" + record.gameId + "`");
                                break;
                        }
                    }
                }
            }
        }

        // This holds for every state except WIFI. Every record still in state 1 is written back as
        // 2 with its stored counts, and its task is paused (which tells the UI).
        if (networkState == NetworkState.UNAVAILABLE || networkState != NetworkState.WIFI) {
            // 非wifi网络下，将所有状态为1的下载记录切换至停止状态
            List<DownloadRecord> recordList = mDao.loadDownloadRecordListByState(1);
            if (recordList != null && recordList.size() > 0) {
                // The stored counts are written first. For a mapped running task,
                // pauseDownloadTask then overwrites them with the task's live counts.
                for (DownloadRecord downloadRecord : recordList) {
                    mDao.updateDownloadRecord(downloadRecord.pkgName, downloadRecord.versionCode,
                            downloadRecord.getDownloadedBytes(), downloadRecord.getTotalDownloadedBytes(),
                            downloadRecord.getFileLength(), downloadRecord.getTotalFileLength(),
                            2);
                    pauseDownloadTask(downloadRecord.pkgName, downloadRecord.versionCode);
                }
            }
        }
    }
    
    /**
     * Each path is deleted only if it exists as a regular file. The result of delete is not
     * checked, and a null path does nothing.
     */
    private void deleteCachedFiles(String appDestFile) {
        if (appDestFile != null) {
            File f = new File(appDestFile);
            if (f.exists() && f.isFile()) {
                f.delete();
            }
            File f1 = new File(appDestFile + ".cfg");
            if (f1.exists() && f1.isFile()) {
                f1.delete();
            }
        }
    }

    /**
     * Every method is called from a runnable posted on mHandler, never directly from a download
     * thread.
     */
    public interface DownloadStateChangeCallback {

        void onReceiveFileLength(String pkgName, int versionCode, long fileLength);

        void onProgressUpdate(String pkgName, int versionCode, long downloadedBytes, long fileLength);

        void onPause(String pkgName, int versionCode);

        void onResume(String pkgName, int versionCode);

        void onCancel(String pkgName, int versionCode);

        void onPrepare(String pkgName, int versionCode, long downloadedBytes, long fileLength);

        void onError(String pkgName, int versionCode);

        void onComplete(String pkgName, int versionCode);
    }

    /**
     * Connectivity broadcasts arrive on the main thread, so updateNetworkState and the toasts it
     * shows run there.
     */
    private class NetworkStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkState();
        }

    }

    /**
     * Gives bound clients direct access to the service's public methods.
     */
    public class Binder extends android.os.Binder {
        public DownloadService getDownloadService() {
            return DownloadService.this;
        }
    }

    /**
     * One instance per task. Events whose type equals APK update the main download row; any other
     * type is treated as an OBB part and also updates that OBB's row, found by its signature.
     */
    private class ApkDownloadStateChangeNotifier implements DownloadStateChangeNotifier {

        private int notificationId;

        private String pkgName;

        private String appName;

        private int versionCode;

        private NotificationCompat.Builder mNotificationBuilder;

        public ApkDownloadStateChangeNotifier(String pkgName, int versionCode, String appName) {
            this.pkgName = pkgName;
            this.appName = appName;

            // The same id is used by pauseDownloadTask and cancelDownloadTask to cancel this
            // notification.
            notificationId = pkgName.hashCode();
            this.versionCode = versionCode;
            // The builder is kept and reused, so icon and title are set once and later calls
            // change only text, flags, ticker and intent.
            mNotificationBuilder = new NotificationCompat.Builder(DownloadService.this);
            mNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
            mNotificationBuilder.setContentTitle(appName);
        }

        /**
         * The ticker is only set when non-empty, so an empty ticker keeps the previous one. A
         * fresh PendingIntent is built on every update.
         */
        private void notifyNotification(String content, String ticker, boolean isAutoCancel, boolean ongoing,
                int expandPosition) {
            mNotificationBuilder.setContentText(content);
            mNotificationBuilder.setOngoing(ongoing);
            if (!TextUtils.isEmpty(ticker)) {
                mNotificationBuilder.setTicker(ticker);
            }
            mNotificationBuilder.setAutoCancel(isAutoCancel);
            mNotificationBuilder.setContentIntent(getPendingIntent(expandPosition));

            // Fetches the manager again in case onCreate failed before assigning it.
            if(mNM == null) {
                mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            
            mNM.notify(notificationId, mNotificationBuilder.build());
        }

        @Override
        public void onPrepare(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength,
                long totalFileLength) {
            // Shows an ongoing "0%" notification with the app name as ticker, then tells listeners
            // the starting totals.
            notifyNotification("0%", appName, false, true, 0);
            onPrepareUI(pkgName, versionCode, totalDownloadedBytes, totalFileLength);
        }

        @Override
        public void onResume(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength,
                long totalFileLength) {
            // Does nothing once the task has left the map, so a resume arriving after cancel or
            // completion is dropped. The percentage multiplies first, e.g. 250 of 1000 bytes gives
            // 100*250/1000 = "25%".
            if (mDownloadTaskMap.containsKey(formatPkgName(pkgName, versionCode))) {
                String content;
                if (totalFileLength == 0) {
                    content = "0%";
                } else {
                    content = 100L * totalDownloadedBytes / totalFileLength + "%";
                }
                notifyNotification(content, "", false, true, 0);
                onResumeUI(pkgName, versionCode);
            }
        }

        @Override
        public void onReceiveFileLength(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength,
                long totalFileLength, String obbSignature) {

            // For APK, the total counts and lengths are stored while the per-file count is passed
            // as -1. For OBB, the OBB row gets its length and the main row gets only state 1.
            if (type == APK) {
                mDao.updateDownloadRecord(pkgName, versionCode, -1L, totalDownloadedBytes, fileLength, totalFileLength,
                        1);
            } else {
                mDao.updateObbRecord(pkgName, obbSignature, -1L, fileLength, 1);
                mDao.updateDownloadRecord(pkgName, versionCode, -1L, -1L, -1L, -1L, 1);
            }

            onReceiveFileLengthUI(pkgName, versionCode, totalFileLength);
        }

        @Override
        public void onProgressUpdate(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength,
                long totalFileLength, String obbSignature) {

            // Every progress event writes to the database. For OBB, the OBB row stores per-file
            // counts and the main row stores the totals.
            if (type == APK) {
                mDao.updateDownloadRecord(pkgName, versionCode, fileDownloadedBytes, totalDownloadedBytes, fileLength,
                        totalFileLength, 1);
            } else {
                mDao.updateObbRecord(pkgName, obbSignature, fileDownloadedBytes, fileLength, 1);
                mDao.updateDownloadRecord(pkgName, versionCode, -1L, totalDownloadedBytes, -1L, totalFileLength, 1);
            }

            onProgressUpdateUI(pkgName, versionCode, totalDownloadedBytes, totalFileLength);
            String content;
            // With a known length it shows a percentage of the totals, e.g. 512 of 2048 gives
            // "25%". Otherwise it shows raw total bytes such as "4096B".
            if (fileLength > 0) {
                content = 100L * totalDownloadedBytes / totalFileLength + "%";
            } else {
                content = totalDownloadedBytes + "B";
            }
            notifyNotification(content, "", false, true, 0);
        }

        @Override
        public void onComplete(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength,
                long totalFileLength, String obbSignature) {

            // An APK completion writes state 3. When the package is this app's own, it reads the
            // row back and starts installing the downloaded file.
            if (type == APK) {
                mDao.updateDownloadRecord(pkgName, versionCode, fileDownloadedBytes, totalDownloadedBytes, fileLength,
                        totalFileLength, 3);
                if (pkgName.equals(getPackageName())) {
                    DownloadRecord downloadRecord = mDao.getDownloadRecordByPkgNameAndVersionCode(pkgName, versionCode);
                    if (downloadRecord != null) {
                        Util.startInstall(DownloadService.this, downloadRecord.appDestPath);
                    }
                }

                onCompleteUI(pkgName, versionCode);
                // The notification becomes non-ongoing and auto-cancelling, and it opens the
                // manager with expand 1.
                String ticker = appName + " Download succeed.";
                String content = "Download succeed, click to install.";
                notifyNotification(content, ticker, true, false, 1);

                // A cancel just before completion has already removed the row.
                DownloadRecord record = mDao.getDownloadRecordByPkgNameAndVersionCode(pkgName, versionCode);
                if (record != null) {
                    BrivoViaApplication.getInstance().addStat(
                            String.format("downsuccess`%d`%d`", record.gameId, totalDownloadedBytes));
                }
            } else {
                // The OBB row becomes state 3 while the main row stays at state 1 with updated
                // totals, since other parts may still be pending.
                mDao.updateObbRecord(pkgName, obbSignature, fileDownloadedBytes, fileLength, 3);

                mDao.updateDownloadRecord(pkgName, versionCode, -1L, totalDownloadedBytes, -1L, totalFileLength, 1);

                // For obb the record, its task and its progress notification are removed once the
                // whole total has arrived, and "only_download_obb_success" is broadcast with the
                // app name in "name".
                if (totalDownloadedBytes == totalFileLength) {
                    // obb下载完成
                    mDao.removeDownloadRecord(pkgName, versionCode);
                    // Cancelling by the shared id and posting onCancelUI clears the progress
                    // notification and both map entries.
                    mNM.cancel(notificationId);
                    onCancelUI(pkgName, versionCode);

                    Intent intent = new Intent();
                    intent.putExtra("name", appName + "'s data ");
                    intent.setAction("only_download_obb_success");
                    BrivoViaApplication.getInstance().sendBroadcast(intent);
                }

            }

        }

        @Override
        public void onError(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength,
                long totalFileLength, Exception e, String obbSignature) {
            // For APK, state 4 is written with the per-file and total counts and -1 for both
            // lengths. For OBB, both the OBB row and the main row get state 4.
            if (type == APK) {
                mDao.updateDownloadRecord(pkgName, versionCode, fileDownloadedBytes, totalDownloadedBytes, -1L, -1L, 4);
            } else {
                mDao.updateObbRecord(pkgName, obbSignature, fileDownloadedBytes, fileLength, 4);

                mDao.updateDownloadRecord(pkgName, versionCode, -1L, totalDownloadedBytes, -1L, totalFileLength, 4);
            }

            // The task stays mapped, and the failure notification auto-cancels and opens the
            // manager with expand 1.
            onErrorUI(pkgName, versionCode);
            String ticker = appName + " Download failed.";
            String content = "Download failed, make sure you are connected to the internet and retry.";
            notifyNotification(content, ticker, true, false, 1);
        }
    }
}
