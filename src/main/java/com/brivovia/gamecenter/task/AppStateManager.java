/*
 * Keeps one in-memory flag set per package name, saying whether the app is installed, in which
 * download phase it is, or whether it is upgradable, and pushes each change to registered
 * listeners. States come from three sources: a scan started at construction, system package and
 * external-storage broadcasts, and download events from DownloadService. The scan reads stored
 * download records, then installed packages, then a server upgrade query. Every change goes
 * through publishState, which posts to a Handler so listeners keyed by the package name and by
 * "all" run on that Handler's thread. Until the first scan finishes, lookups for unknown packages
 * are queued in mPendingPkgs and answered when it ends. init must be called once before
 * getInstance.
 */
package com.brivovia.gamecenter.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Handler;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.db.DBRecordFetcher;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppStateManager {

    /**
     * Receives the package name and the live AppState object held in the state table, not a
     * snapshot, so reading it later may show newer flags.
     */
    public static interface OnAppStateChangeCallback {
        void onAppStateChange(String pkg, AppState state);
    }

    /**
     * Flags form a bit set of the constants below. Download events and scans leave at most one
     * download-phase bit set, while INSTALLED and UPGRADABLE can combine, e.g. 0x01|0x40 = 0x41
     * for an installed app with an upgrade.
     */
    public static class AppState {

        private static final int APP_STATE_INSTALLED = 0x01;
        private static final int APP_STATE_DOWNLOADING = 0x02;
        private static final int APP_STATE_PAUSED = 0x04;
        private static final int APP_STATE_COMPLETED = 0x08;
        private static final int APP_STATE_ERROR = 0x10;
        private static final int APP_STATE_CANCELLED = 0x20;
        private static final int APP_STATE_UPGRADABLE = 0x40;
        private static final int APP_STATE_PREPARE = 0x80;
        public String pkg;
        public int versionCode;
        private int flags;

        /**
         * Both byte counts stay -1 until a download event or a stored download record supplies
         * them.
         */
        public long downloadedBytes = -1;

        public long totalBytes = -1;

        /**
         * versionCode starts at 0, so the installed-package pass in loadAllApps never skips a
         * freshly created state, because it skips only when the stored version is above the
         * installed one.
         */
        public AppState(String pkg, int flag) {
            this.pkg = pkg;
            this.versionCode = 0;
            this.flags = flag;
        }

        public int getFlags() {
            return flags;
        }

        public boolean isInstalled() {
            return (flags & APP_STATE_INSTALLED) == APP_STATE_INSTALLED;
        }

        public boolean isDownloading() {
            return (flags & APP_STATE_DOWNLOADING) == APP_STATE_DOWNLOADING;
        }

        public boolean isPaused() {
            return (flags & APP_STATE_PAUSED) == APP_STATE_PAUSED;
        }

        public boolean isCompleted() {
            return (flags & APP_STATE_COMPLETED) == APP_STATE_COMPLETED;
        }

        public boolean isError() {
            return (flags & APP_STATE_ERROR) == APP_STATE_ERROR;
        }

        public boolean isCancelled() {
            return (flags & APP_STATE_CANCELLED) == APP_STATE_CANCELLED;
        }

        public boolean isUpgradable() {
            return (flags & APP_STATE_UPGRADABLE) == APP_STATE_UPGRADABLE;
        }

        public boolean isPrepare() {
            return (flags & APP_STATE_PREPARE) == APP_STATE_PREPARE;
        }

    }

    private static AppStateManager sInstance;

    /**
     * Must run exactly once before getInstance; a second call throws. Construction registers the
     * receivers and starts the first scan.
     */
    public static void init(Context context) {
        if (sInstance != null) {
            throw new RuntimeException("You have already called init");
        }
        sInstance = new AppStateManager(context);
    }

    /**
     * Throws instead of creating the instance lazily, because construction needs a Context that
     * only init receives.
     */
    public static AppStateManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("You should call init first!");
        }
        return sInstance;
    }

    private Context mContext;
    // 维护一份还在使用中的软引用的回调列表
    private Map<String, ArrayList<SoftReference<OnAppStateChangeCallback>>> mCallbacks = new HashMap<String, ArrayList<SoftReference<OnAppStateChangeCallback>>>();
    // 需要加载的pkg
    private ConcurrentLinkedQueue<String> mPendingPkgs = new ConcurrentLinkedQueue<String>();
    // 维护一份状态表
    private ConcurrentHashMap<String, AppState> mStates = new ConcurrentHashMap<String, AppState>();
    // 标记所有应用扫描完毕
    private AtomicBoolean mHasInitFinished = new AtomicBoolean(false);

    /**
     * Created while the constructor runs, so it posts to the Looper of the thread that called
     * init; that thread must have a Looper, such as the main thread.
     */
    private Handler mHandler = new Handler();

    private AppStateManager(Context context) {
        // The application context keeps the registered receivers from being tied to a short-lived
        // Activity.
        mContext = context.getApplicationContext();

        IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_CHANGED");
        // Package broadcasts carry a package: URI, and a filter without this scheme would match
        // none of them.
        filter.addDataScheme("package");
        mContext.registerReceiver(mPkgStateReceiver, filter);

        // External-application broadcasts carry no data URI, so they need their own filter without
        // a scheme.
        IntentFilter sdCardFilter = new IntentFilter();
        sdCardFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        sdCardFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        mContext.registerReceiver(mSDCardStateReceiver, sdCardFilter);

        DownloadService.registerDownloadStateChangeCallback(mDownloadStateCallback);

        // Hands the full scan, with both the download-record and upgrade passes, to TaskExecutor;
        // until the scan sets mHasInitFinished, unknown packages are queued.
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                loadAllApps(true, true);
            }
        });
    }

    /**
     * Returns nothing; the answer arrives later through publishState to the listeners of pkg and
     * of "all". A known state is published at once. After the scan, an unknown package gets a
     * zero-flag state. Before the scan ends, the package is queued and loadAllApps publishes it
     * when it drains the queue.
     */
    public void getAppState(String pkg) {
        AppState state = mStates.get(pkg);
        if (state == null) {
            if (mHasInitFinished.get()) {
                state = new AppState(pkg, 0);
                mStates.put(pkg, state);
            } else {
                mPendingPkgs.add(pkg);
            }
        }
        if (state != null) {
            publishState(pkg, state);
        }
    }

    /**
     * Compares by identity and returns the index of the first match or -1. A reference whose
     * referent was cleared returns null and so never matches a non-null callback.
     */
    private static int findAppStateChangeCallback(ArrayList<SoftReference<OnAppStateChangeCallback>> callbacks,
            OnAppStateChangeCallback callback) {
        int i = 0;
        for (SoftReference<OnAppStateChangeCallback> c : callbacks) {
            if (c.get() == callback) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * The key "all" subscribes to changes of every package. A callback already present under the
     * key is not added twice. It is held only through a SoftReference, so it keeps receiving
     * events only while something else holds it strongly.
     */
    public void registerOnAppStateChangeCallback(String pkg, OnAppStateChangeCallback callback) {
        ArrayList<SoftReference<OnAppStateChangeCallback>> callbacks = mCallbacks.get(pkg);
        if (callbacks == null) {
            callbacks = new ArrayList<SoftReference<OnAppStateChangeCallback>>();
            mCallbacks.put(pkg, callbacks);
        }
        if (findAppStateChangeCallback(callbacks, callback) == -1) {
            callbacks.add(new SoftReference<OnAppStateChangeCallback>(callback));
        }
       
        // For a real package the current state is sent at once, or the package is queued as in
        // getAppState while the scan is still running.
        if (!"all".equals(pkg)) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                if (mHasInitFinished.get()) {
                    state = new AppState(pkg, 0);
                    mStates.put(pkg, state);
                } else {
                    mPendingPkgs.add(pkg);
                }
            }
            if (state != null) {
                publishState(state.pkg, state);
            }
        }
    }

    /**
     * Removes only the first identity match; entries whose referents were cleared stay in the
     * list.
     */
    public void unregisterOnAppStateChangeCallback(String pkg, OnAppStateChangeCallback callback) {
        ArrayList<SoftReference<OnAppStateChangeCallback>> callbacks = mCallbacks.get(pkg);
        if (callbacks != null) {
            int index = findAppStateChangeCallback(callbacks, callback);
            if (index != -1) {
                callbacks.remove(index);
            }
        }
    }

    /**
     * Posting moves delivery off the scan, broadcast and download threads onto the Handler's
     * thread. Because the live AppState is passed, listeners see its flags as they are at
     * delivery, not at posting.
     */
    private void publishState(final String pkg, final AppState newState) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // When pkg itself is "all", skipping the per-package pass keeps "all" listeners
                // from being called twice for one post.
                if (!"all".equals(pkg)) {
                    publishStateUI(pkg, newState);
                }
                publishStateForAllUI(newState);
            }
        });
    }

    private void publishStateUI(String pkg, AppState newState) {
        ArrayList<SoftReference<OnAppStateChangeCallback>> callbacks = mCallbacks.get(pkg);
        if (callbacks != null) {
            for (SoftReference<OnAppStateChangeCallback> c : callbacks) {
                // Callbacks whose soft referent has been cleared are skipped, not removed.
                OnAppStateChangeCallback callback = c.get();
                if (callback != null) {
                    callback.onAppStateChange(newState.pkg, newState);
                }
            }
        }
    }

    private void publishStateForAllUI(AppState newState) {
        ArrayList<SoftReference<OnAppStateChangeCallback>> callbacks = mCallbacks.get("all");
        if (callbacks != null) {
            for (SoftReference<OnAppStateChangeCallback> c : callbacks) {
                OnAppStateChangeCallback callback = c.get();
                if (callback != null) {
                    callback.onAppStateChange(newState.pkg, newState);
                }
            }
        }
    }

    private BroadcastReceiver mPkgStateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The scheme-specific part of the package: URI is the package name.
            String pkg = intent.getData().getSchemeSpecificPart();
            // ADDED makes INSTALLED the only bit, e.g. 0x48 becomes 0x01. REMOVED is handled
            // below. Other actions, including PACKAGE_CHANGED, which the filter also accepts,
            // leave the state unchanged.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                AppState state = mStates.get(pkg);
                if (state == null) {
                    state = new AppState(pkg, 0);
                }
                // Storing the installed version lets a later REMOVED look up the download record
                // of this exact version.
                state.versionCode = Util.getVersionCode(mContext, pkg);
                state.flags = state.flags | AppState.APP_STATE_INSTALLED;// 1;
                state.flags = state.flags & ~AppState.APP_STATE_DOWNLOADING;// 2;
                state.flags = state.flags & ~AppState.APP_STATE_PAUSED;// 4;
                state.flags = state.flags & ~AppState.APP_STATE_COMPLETED;// 8;
                state.flags = state.flags & ~AppState.APP_STATE_PREPARE; // 0x80
                state.flags = state.flags & ~AppState.APP_STATE_CANCELLED; // 0x20
                state.flags = state.flags & ~AppState.APP_STATE_ERROR; // 0x10
                state.flags = state.flags & ~AppState.APP_STATE_UPGRADABLE; // 0x40
                mStates.put(pkg, state);
                publishState(pkg, state);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // Removal clears only INSTALLED, and bits such as UPGRADABLE stay. If a download
                // record exists for the last known version, COMPLETED is set, so 0x41 becomes 0x40
                // without a record and 0x48 with one.
                AppState state = mStates.get(pkg);
                if (state == null) {
                    state = new AppState(pkg, 0);
                }
                state.flags = state.flags & ~AppState.APP_STATE_INSTALLED; // 1
                BrivoViaApplication app = BrivoViaApplication.getInstance();
                BrivoViaDAO dao = app.getBrivoViaDAO();
                DownloadRecord record = dao.getDownloadRecordByPkgNameAndVersionCode(pkg, state.versionCode);
                if (record != null) {
                    state.flags = state.flags | AppState.APP_STATE_COMPLETED; // 8
                }
                mStates.put(pkg, state);
                publishState(pkg, state);
            }
        }
    };

    private BroadcastReceiver mSDCardStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reruns only the installed-package pass, without stored records or the server query;
            // the rerun also drains any queued packages.
            loadAllApps(false, false);
        }
    };

    /**
     * Each download event sets its own flag and clears all seven others, INSTALLED included, so an
     * app being downloaded or upgraded shows only its download phase until a package-added
     * broadcast sets INSTALLED again.
     */
    private DownloadService.DownloadStateChangeCallback mDownloadStateCallback = new DownloadService.DownloadStateChangeCallback() {

        @Override
        public void onReceiveFileLength(String pkg, int versionCode, long fileLength) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            // A fresh state is built when the package has none; an existing one is changed in
            // place, so the put below matters only for a new state.
            state.flags = state.flags | AppState.APP_STATE_DOWNLOADING; // 2;
            state.flags = state.flags & ~AppState.APP_STATE_PAUSED; // 4;
            state.flags = state.flags & ~AppState.APP_STATE_COMPLETED; // 8;
            state.flags = state.flags & ~AppState.APP_STATE_CANCELLED; // 0x20
            state.flags = state.flags & ~AppState.APP_STATE_ERROR; // 0x10
            state.flags = state.flags & ~AppState.APP_STATE_INSTALLED; // 1
            state.flags = state.flags & ~AppState.APP_STATE_UPGRADABLE; // 0x40
            state.flags = state.flags & ~AppState.APP_STATE_PREPARE; // 0x80

            // The file length comes at the start of a transfer, so progress resets to 0 of
            // fileLength, e.g. 0 of 5242880 bytes.
            state.downloadedBytes = 0;
            state.totalBytes = fileLength;

            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        @Override
        public void onProgressUpdate(String pkg, int versionCode, long downloadedBytes, long fileLength) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags = state.flags | AppState.APP_STATE_DOWNLOADING; // 2;
            state.flags = state.flags & ~AppState.APP_STATE_PAUSED; // 4;
            state.flags = state.flags & ~AppState.APP_STATE_COMPLETED; // 8;
            state.flags = state.flags & ~AppState.APP_STATE_CANCELLED; // 0x20
            state.flags = state.flags & ~AppState.APP_STATE_ERROR; // 0x10
            state.flags = state.flags & ~AppState.APP_STATE_INSTALLED; // 1
            state.flags = state.flags & ~AppState.APP_STATE_UPGRADABLE; // 0x40
            state.flags = state.flags & ~AppState.APP_STATE_PREPARE; // 0x80

            // Progress events carry running counts, e.g. 1048576 of 5242880 bytes, from which
            // listeners can compute a fraction.
            state.downloadedBytes = downloadedBytes;
            state.totalBytes = fileLength;

            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        @Override
        public void onPause(String pkg, int versionCode) {
            // Pause, resume, cancel, complete and error keep the last byte counts, so a paused
            // entry still shows how far it got.
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags = state.flags | AppState.APP_STATE_PAUSED; // 4;
            state.flags = state.flags & ~AppState.APP_STATE_DOWNLOADING; // 2;
            state.flags = state.flags & ~AppState.APP_STATE_COMPLETED; // 8;
            state.flags = state.flags & ~AppState.APP_STATE_CANCELLED; // 0x20
            state.flags = state.flags & ~AppState.APP_STATE_ERROR; // 0x10
            state.flags = state.flags & ~AppState.APP_STATE_INSTALLED; // 1
            state.flags = state.flags & ~AppState.APP_STATE_UPGRADABLE; // 0x40
            state.flags = state.flags & ~AppState.APP_STATE_PREPARE; // 0x80
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        @Override
        public void onResume(String pkg, int versionCode) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags = state.flags | AppState.APP_STATE_DOWNLOADING; // 2;
            state.flags = state.flags & ~AppState.APP_STATE_PAUSED; // 4;
            state.flags = state.flags & ~AppState.APP_STATE_COMPLETED; // 8;
            state.flags = state.flags & ~AppState.APP_STATE_CANCELLED; // 0x20
            state.flags = state.flags & ~AppState.APP_STATE_ERROR; // 0x10
            state.flags = state.flags & ~AppState.APP_STATE_INSTALLED; // 1
            state.flags = state.flags & ~AppState.APP_STATE_UPGRADABLE; // 0x40
            state.flags = state.flags & ~AppState.APP_STATE_PREPARE; // 0x80
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        @Override
        public void onCancel(String pkg, int versionCode) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags = state.flags | AppState.APP_STATE_CANCELLED; // 0x20
            state.flags = state.flags & ~AppState.APP_STATE_PAUSED; // 4;
            state.flags = state.flags & ~AppState.APP_STATE_COMPLETED; // 8;
            state.flags = state.flags & ~AppState.APP_STATE_DOWNLOADING; // 2;
            state.flags = state.flags & ~AppState.APP_STATE_ERROR; // 0x10
            state.flags = state.flags & ~AppState.APP_STATE_INSTALLED; // 1
            state.flags = state.flags & ~AppState.APP_STATE_UPGRADABLE; // 0x40
            state.flags = state.flags & ~AppState.APP_STATE_PREPARE; // 0x80
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        @Override
        public void onComplete(String pkg, int versionCode) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            // COMPLETED clears INSTALLED even for an app that is already installed; the
            // package-added broadcast that follows an installation sets it back.
            state.versionCode = versionCode;
            state.flags = state.flags | AppState.APP_STATE_COMPLETED; // 8;
            state.flags = state.flags & ~AppState.APP_STATE_PAUSED; // 4;
            state.flags = state.flags & ~AppState.APP_STATE_CANCELLED; // 0x20
            state.flags = state.flags & ~AppState.APP_STATE_DOWNLOADING; // 2;
            state.flags = state.flags & ~AppState.APP_STATE_ERROR; // 0x10
            state.flags = state.flags & ~AppState.APP_STATE_INSTALLED; // 1
            state.flags = state.flags & ~AppState.APP_STATE_UPGRADABLE; // 0x40
            state.flags = state.flags & ~AppState.APP_STATE_PREPARE; // 0x80
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        @Override
        public void onError(String pkg, int versionCode) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags = state.flags | AppState.APP_STATE_ERROR; // 0x10
            state.flags = state.flags & ~AppState.APP_STATE_PAUSED; // 4;
            state.flags = state.flags & ~AppState.APP_STATE_CANCELLED; // 0x20
            state.flags = state.flags & ~AppState.APP_STATE_DOWNLOADING; // 2;
            state.flags = state.flags & ~AppState.APP_STATE_COMPLETED; // 8;
            state.flags = state.flags & ~AppState.APP_STATE_INSTALLED; // 1
            state.flags = state.flags & ~AppState.APP_STATE_UPGRADABLE; // 0x40
            state.flags = state.flags & ~AppState.APP_STATE_PREPARE; // 0x80
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        @Override
        public void onPrepare(String pkg, int versionCode, long downloadedsize, long filesize) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags = state.flags | AppState.APP_STATE_PREPARE; // 0x80
            state.flags = state.flags & ~AppState.APP_STATE_PAUSED; // 4;
            state.flags = state.flags & ~AppState.APP_STATE_DOWNLOADING; // 2;
            state.flags = state.flags & ~AppState.APP_STATE_COMPLETED; // 8;
            state.flags = state.flags & ~AppState.APP_STATE_CANCELLED; // 0x20
            state.flags = state.flags & ~AppState.APP_STATE_ERROR; // 0x10
            state.flags = state.flags & ~AppState.APP_STATE_INSTALLED; // 1
            state.flags = state.flags & ~AppState.APP_STATE_UPGRADABLE; // 0x40

            // Unlike pause or resume, prepare records both byte counts it is given.
            state.downloadedBytes = downloadedsize;
            state.totalBytes = filesize;

            mStates.put(pkg, state);
            publishState(pkg, state);
        }
    };

    /**
     * Order of passes: stored download records, then installed packages, then the server upgrade
     * list. An installed package ends with INSTALLED set and the download flags cleared, unless
     * its record is of a newer version; the upgrade list then adds UPGRADABLE.
     */
    private void loadAllApps(boolean flgLoadDownloading, boolean flgLoadUpgradable) {
        // A null package list is treated as empty, so the passes after it still run, the queue is
        // drained and mHasInitFinished is still set.
        List<PackageInfo> apps = Util.getInstalledPackageInfoList(mContext);
        if (apps == null) {
            apps = new ArrayList<PackageInfo>();
        }
        // Download records load first so the installed-package pass below can compare their
        // version codes with the installed ones.
        if (flgLoadDownloading) {
            loadDownloadingApps();
        }
        for (PackageInfo info : apps) {
            String pkg = info.packageName;
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            // A stored version above the installed one belongs to a download of an upgrade, so its
            // download flags are kept. A record at version 12 over installed version 10 is
            // skipped, while a record at 10 over installed 10 is overwritten with INSTALLED alone.
            if (state.versionCode > info.versionCode) {
                continue;
            }
            state.versionCode = info.versionCode;
            state.flags = state.flags | AppState.APP_STATE_INSTALLED; // 1
            state.flags = state.flags & ~AppState.APP_STATE_DOWNLOADING; // 2;
            state.flags = state.flags & ~AppState.APP_STATE_PAUSED; // 4;
            state.flags = state.flags & ~AppState.APP_STATE_COMPLETED; // 8;
            state.flags = state.flags & ~AppState.APP_STATE_CANCELLED; // 0x20
            state.flags = state.flags & ~AppState.APP_STATE_ERROR; // 0x10
            state.flags = state.flags & ~AppState.APP_STATE_UPGRADABLE; // 0x40
            state.flags = state.flags & ~AppState.APP_STATE_PREPARE; // 0x80
            mStates.put(pkg, state);
            publishState(pkg, state);
        }
        if (flgLoadUpgradable) {
            // The upgrade query gets the full installed list and runs after the installed pass, so
            // UPGRADABLE lands on top of INSTALLED.
            loadUpgradableApps(apps);
        }

        // Answers packages queued by getAppState or register before the scan finished; each
        // still-unknown one gets a zero-flag state and is published.
        while (!mPendingPkgs.isEmpty()) {
            String pkg = mPendingPkgs.remove();
            if (!mStates.containsKey(pkg)) {
                AppState state = new AppState(pkg, 0);
                mStates.put(pkg, state);
                publishState(pkg, state);
            }
        }

        // From here on, getAppState and register create states for unknown packages instead of
        // queueing them.
        mHasInitFinished.set(true);

        // A second drain catches packages queued between the first drain and setting the flag,
        // where a caller read the flag as false just before it was set and queued after the first
        // loop ended.
        while (!mPendingPkgs.isEmpty()) {
            String pkg = mPendingPkgs.remove();
            if (!mStates.containsKey(pkg)) {
                AppState state = new AppState(pkg, 0);
                mStates.put(pkg, state);
                publishState(pkg, state);
            }
        }
    }

    private void loadUpgradableApps(List<PackageInfo> apps) {
        try {
            // Each installed package is sent as an object such as
            // {"pkgName":"a.b","versionCode":10}.
            JSONArray jsonArray = new JSONArray();
            for (PackageInfo pi : apps) {
                JSONObject obj = new JSONObject();
                obj.put("pkgName", pi.packageName);
                obj.put("versionCode", pi.versionCode);
                jsonArray.put(obj);
            }
            JSONObject json = NetService.getUpgradableApps(Util.getVersionName(mContext),
                    Util.getAppUUID(mContext), BusinessUtil.getChannelId(mContext), jsonArray, mContext);
            if (json != null) {
                // Each key of the response object is taken as the name of a package that has an
                // upgrade.
                Iterator<?> keys = json.keys();
                while (keys.hasNext()) {
                    String pkg = (String) keys.next();
                    AppState state = mStates.get(pkg);
                    if (state == null) {
                        state = new AppState(pkg, 0);
                    }
                    if (json.has("versionCode")) {
                        state.versionCode = json.getInt("versionCode");
                    }
                    // UPGRADABLE is added without clearing other bits, so an installed app goes
                    // from 0x01 to 0x41.
                    state.flags = state.flags | AppState.APP_STATE_UPGRADABLE; // 0x40
                    mStates.put(pkg, state);
                    publishState(pkg, state);

                }
            }
        } catch (Exception e) {
            // A network or JSON failure is only logged. States already marked keep their flag, and
            // loadAllApps goes on to drain the queue.
            e.printStackTrace();
        }

    }

    private void loadDownloadingApps() {
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        BrivoViaDAO dao = app.getBrivoViaDAO();

        dao.loadDownloadRecordList(new DBRecordFetcher() {

            @Override
            public void fetch(Cursor c) {
                // The column positions 0, 3, 9, 10 and 13 must match the column order of the DAO's
                // record query.
                String pkg = c.getString(0);
                int versionCode = c.getInt(3);
                long downloadedBytes = c.getLong(9);
                long totalBytes = c.getLong(10);
                int downloadState = c.getInt(13);

                AppState state = mStates.get(pkg);
                if (state == null) {
                    state = new AppState(pkg, 0);
                }
                state.versionCode = versionCode;
                state.downloadedBytes = downloadedBytes;
                state.totalBytes = totalBytes;
                // All eight flags are cleared first, INSTALLED included, so the stored download
                // state alone decides the flag. The installed-package pass later restores
                // INSTALLED unless the record's version is above the installed one.
                state.flags = state.flags & ~AppState.APP_STATE_DOWNLOADING; // 2;
                state.flags = state.flags & ~AppState.APP_STATE_PAUSED; // 4;
                state.flags = state.flags & ~AppState.APP_STATE_CANCELLED; // 0x20
                state.flags = state.flags & ~AppState.APP_STATE_COMPLETED; // 8;
                state.flags = state.flags & ~AppState.APP_STATE_ERROR; // 0x10
                state.flags = state.flags & ~AppState.APP_STATE_INSTALLED; // 1
                state.flags = state.flags & ~AppState.APP_STATE_UPGRADABLE; // 0x40
                state.flags = state.flags & ~AppState.APP_STATE_PREPARE; // 0x80
                // Map the stored download state to the matching flag
                if (downloadState == DownloadRecord.STATE_COMPLETE) {
                    state.flags = state.flags | AppState.APP_STATE_COMPLETED; // 8;
                } else if (downloadState == DownloadRecord.STATE_DOWNLOADING) {
                    state.flags = state.flags | AppState.APP_STATE_DOWNLOADING; // 2;
                } else if (downloadState == DownloadRecord.STATE_ERROR) {
                    state.flags = state.flags | AppState.APP_STATE_ERROR; // 0x10
                } else if (downloadState == DownloadRecord.STATE_PREPARE) {
                    state.flags = state.flags | AppState.APP_STATE_PREPARE; // 0x80
                } else if (downloadState == DownloadRecord.STATE_STOP) {
                    state.flags = state.flags | AppState.APP_STATE_PAUSED; // 4;
                }
                // A stored state outside these five leaves the flags at 0, which reads as neither
                // installed nor downloading.
                mStates.put(pkg, state);
                publishState(pkg, state);
            }
        });
    }
}
