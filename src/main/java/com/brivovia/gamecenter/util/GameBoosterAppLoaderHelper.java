/*
 * Keeps two in-memory lists, the apps shown for game boosting and the launchable installed apps,
 * in step with the database and with package install and uninstall broadcasts. The constructor
 * registers a package receiver and asks Api for a filter dictionary. Its callback then runs
 * loadContent on a worker thread, using the server dictionary or one read from assets. loadContent
 * writes each qualifying installed app to the DAO, drops blacklisted rows, moves popular games to
 * the front and marks the rest as shown. Every change is announced with "gamebooster_changed" or
 * "installed_changed" broadcasts, and unregisterReceiver undoes the constructor's registration.
 */
package com.brivovia.gamecenter.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.GameBoosterAppDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.model.GameBoosterDictionary;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GameBoosterAppLoaderHelper implements Api.OnGetBoosterDictionaryCallback {

    private Context mContext;

    private ArrayList<GameBoosterAPP> mGameBoosterAppList;

    private ArrayList<AppInfo> mInstalledAppList;

    private PackageReceiver mPkgStateReceiver;

    /**
     * Volatile because the worker thread in the dictionary callback replaces it while the package
     * handlers read it on the receiver's thread.
     */
    private volatile GameBoosterDictionary mGameBoosterDictionary;

    private GameBoosterAppDAO mDao;

    /**
     * These version strings start empty and are sent with the constructor's dictionary request.
     * The callback overwrites each one only with a non-empty value.
     */
    private String mVer = "";

    private String mAfkVer = "";

    private String mAfpVer = "";

    private String mHpVer = "";
    
    /**
     * Bound to the constructing thread's looper, so the constructor must run on a thread with a
     * Looper. It is used to close the database helper after a load.
     */
    private Handler mHandler;

    public GameBoosterAppLoaderHelper(Context context) {
        mGameBoosterAppList = new ArrayList<GameBoosterAPP>();
        mInstalledAppList = new ArrayList<AppInfo>();
        mPkgStateReceiver = new PackageReceiver();
        mContext = context;
        mHandler = new Handler();

        mGameBoosterDictionary = new GameBoosterDictionary();
        Api api = new Api(context, BrivoViaApplication.getInstance().getCustomUA());
        mDao = new GameBoosterAppDAO(new BrivoViaDBHelper(mContext));
        // The receiver is registered before the dictionary request, so install and uninstall
        // events are handled while the first load is still pending.
        registerReceiver();
        api.registerOnGetBoosterDictionaryCallback(this);
        api.getBoosterDictionary(context, mVer, mAfkVer, mAfpVer, mHpVer);
    }

    /**
     * Returns the live list rather than a copy, so later edits by the handlers show up for
     * callers.
     */
    public List<GameBoosterAPP> getGameBoosterAppList() {
        return mGameBoosterAppList;
    }

    /**
     * Synchronized like the package handlers: the load runs on a worker after the dictionary
     * reply, while install and uninstall broadcasts edit the same lists on the main thread.
     */
    private synchronized void loadContent() {
        // Both lists are cleared first so that a reload rebuilds them instead of appending
        // duplicates.
        mGameBoosterAppList.clear();
        mInstalledAppList.clear();

        List<PackageInfo> apps = Util.getInstalledPackageInfoList(mContext);
        // With no packages the method returns early: both lists stay empty, no broadcast goes out
        // and the load timestamp is not written.
        if (apps == null || apps.size() == 0) {
            return;
        }

        for (PackageInfo packageInfo : apps) {
            // A null result skips the package. Adding a GameBoosterAPP to the AppInfo list
            // compiles only because it is an AppInfo.
            GameBoosterAPP gameBoosterAPP = Util.getGameBoosterAPPInfo(mContext, packageInfo);
            if (gameBoosterAPP != null) {
                mInstalledAppList.add(gameBoosterAPP);
                // 先添加到数据库，之后再根据条件更新status
                mDao.addGameBoosterApp(gameBoosterAPP);
            }
        }

        List<GameBoosterAPP> tempList = new ArrayList<GameBoosterAPP>();
        List<GameBoosterAPP> tempGameBoosterAppList = new ArrayList<GameBoosterAPP>();
        // The rows are split by status: STATUS_INIT rows still need filtering, STATUS_ADD rows are
        // already shown, and any other status, such as STATUS_REMOVE, is left out.
        List<GameBoosterAPP> dbList = mDao.getGameBoosterAppList(mContext);
        if (dbList != null && dbList.size() > 0) {
            for (GameBoosterAPP gameBoosterAPP : dbList) {
                if (gameBoosterAPP.getStatus() == GameBoosterAPP.STATUS_INIT) {
                    tempGameBoosterAppList.add(gameBoosterAPP);
                } else if (gameBoosterAPP.getStatus() == GameBoosterAPP.STATUS_ADD) {
                    mGameBoosterAppList.add(gameBoosterAPP);
                }
            }
        }

        // Type 0 with an empty package marks a full refresh of the installed list. Type 1 means an
        // install and type 2 an uninstall.
        sendInstallAppBroadcast(0, "");

        // 查找从数据库中读出来的程序，有多少在黑名单中的
        for (GameBoosterAPP gameBoosterAPP : tempGameBoosterAppList) {
            // 程序名在黑名单里边，一律不显示，并筛除无用程序
            if (mGameBoosterDictionary.getPackageNames().contains(gameBoosterAPP.getPackageName())) {
                mDao.removeGameBoosterApp(gameBoosterAPP);
                tempList.add(gameBoosterAPP);
                continue;
            }
            // The label is lowercased before the substring test. Asset entries are lowercased when
            // loaded, so for example the label "Foo Bar" matches the entry "bar".
            for (String appName : mGameBoosterDictionary.getAppNames()) {
                final String tempName = gameBoosterAPP.getAppName().toLowerCase();
                if (tempName.contains(appName)) {
                    mDao.removeGameBoosterApp(gameBoosterAPP);
                    tempList.add(gameBoosterAPP);
                    break;
                }
            }
        }
        // removeAll compares with equals, so it drops the same objects collected during the
        // blacklist pass.
        tempGameBoosterAppList.removeAll(tempList);

        // 将数据库里的程序筛选出热门游戏
        tempList.clear();
        for (GameBoosterAPP gameBoosterAPP : tempGameBoosterAppList) {
            if (mGameBoosterDictionary.getPopularGames().contains(gameBoosterAPP.getPackageName())) {
                gameBoosterAPP.setPopular(1);
                mDao.updateGameBoosterAppStatus(gameBoosterAPP);
                tempList.add(gameBoosterAPP);
            }
        }
        tempGameBoosterAppList.removeAll(tempList);
        // Popular apps are moved to the front in their original order, so [A, B, C] with B popular
        // becomes [B, A, C].
        tempGameBoosterAppList.addAll(0, tempList);

        tempList.clear();
        // 将剩下的程序添加修改status为显示
        for (GameBoosterAPP gameBoosterAPP : tempGameBoosterAppList) {
            // Once marked STATUS_ADD, a row skips filtering on later loads even if a later
            // dictionary would blacklist it.
            gameBoosterAPP.setStatus(GameBoosterAPP.STATUS_ADD);
            mDao.updateGameBoosterAppStatus(gameBoosterAPP);
        }

        // New apps are appended after the rows that were already STATUS_ADD, so previously shown
        // apps stay at the top.
        mGameBoosterAppList.addAll(tempGameBoosterAppList);

        // 发送数据变化广播
        sendGameBoosterAppBroadcast();

        // reloadContent reads this timestamp to decide whether the data is stale.
        Prefs.putObj("pref_booster_load_timestamp", System.currentTimeMillis());
    }

    /**
     * 注册PackageReceiver
     */
    private void registerReceiver() {
        IntentFilter pkgFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a "package:" URI as data. Without this scheme the filter would
        // match none of them.
        pkgFilter.addDataScheme("package");
        mContext.registerReceiver(mPkgStateReceiver, pkgFilter);
    }

    public void unregisterReceiver() {
        mContext.unregisterReceiver(mPkgStateReceiver);
    }

    /**
     * 安装后的处理方法
     * 
     * @param pkgName
     */
    private synchronized void handleAppInstalled(String pkgName) {
        try {
            // Packages that cannot be launched are ignored entirely, with no database write and no
            // broadcast.
            if (Util.isAPPCanLaunch(mContext, pkgName)) {

                PackageManager manager = mContext.getPackageManager();
                PackageInfo packageInfo = manager.getPackageInfo(pkgName, 0);
                GameBoosterAPP gameBoosterAPP = Util.getGameBoosterAPPInfo(mContext, packageInfo);
                if (packageInfo != null && gameBoosterAPP != null) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    String tempName = appInfo.loadLabel(manager).toString();
                    // 标志是否为需要显示在游戏加速表的程序
                    boolean shown = true;
                    // The name blacklist is checked before the package blacklist. A hit on either
                    // saves the app with STATUS_REMOVE, so later loads keep it hidden.
                    for (String appName : mGameBoosterDictionary.getAppNames()) {
                        final String lowerName = tempName.toLowerCase();
                        if (lowerName.contains(appName)) {
                            shown = false;
                            gameBoosterAPP.setStatus(GameBoosterAPP.STATUS_REMOVE);
                            mDao.addGameBoosterApp(gameBoosterAPP);
                            break;
                        }
                    }

                    if (shown) {
                        for (String packageName : mGameBoosterDictionary.getPackageNames()) {
                            if (packageName.equals(pkgName)) {
                                shown = false;
                                gameBoosterAPP.setStatus(GameBoosterAPP.STATUS_REMOVE);
                                mDao.addGameBoosterApp(gameBoosterAPP);
                                break;
                            }
                        }

                        if (shown) {
                            if (mGameBoosterDictionary.getPopularGames().contains(gameBoosterAPP.getPackageName())) {
                                gameBoosterAPP.setPopular(1);
                            }
                            gameBoosterAPP.setStatus(GameBoosterAPP.STATUS_ADD);
                            // Inserting at index 0 shows the newly installed app first.
                            mGameBoosterAppList.add(0, gameBoosterAPP);
                            mDao.addGameBoosterApp(gameBoosterAPP);
                            sendGameBoosterAppBroadcast();
                        }
                    }
                }

                // The installed list is updated whether or not the app passed the booster filters.
                AppInfo info = Util.getAppInfo(BrivoViaApplication.getInstance(), pkgName);
                if (info != null) {
                    mInstalledAppList.add(0, info);
                }

                sendInstallAppBroadcast(1, pkgName);
            }
        } catch (Exception e) {
            // Any exception, including a missing package, lands here, and the install broadcast is
            // then not sent.
            e.printStackTrace();
        }
    }

    /**
     * 卸载后的处理方法
     * 
     * @param pkgName
     */
    private synchronized void handleAppUninstalled(String pkgName) {
        // The break right after remove stops the for-each iterator before it can advance over the
        // changed list. The second loop below does the same.
        for (GameBoosterAPP gameBoosterAPP : mGameBoosterAppList) {
            if (gameBoosterAPP.getPackageName().equals(pkgName)) {
                mGameBoosterAppList.remove(gameBoosterAPP);
                mDao.deleteGameBoosterApp(pkgName);
                // 发送数据变化广播
                sendGameBoosterAppBroadcast();
                break;
            }
        }

        for (AppInfo info : mInstalledAppList) {
            if (pkgName.equals(info.getPackageName())) {
                mInstalledAppList.remove(info);
                sendInstallAppBroadcast(2, pkgName);
                break;
            }
        }
    }

    /**
     * 广播游戏加速数据发生变化
     */
    private void sendGameBoosterAppBroadcast() {
        Intent intent = new Intent();
        intent.setAction("gamebooster_changed");
        mContext.sendBroadcast(intent);
    }

    /**
     * type is 0 for a full refresh, 1 for an install and 2 for an uninstall. pkg is empty for type
     * 0.
     */
    private void sendInstallAppBroadcast(int type, String pkg) {
        Intent intent = new Intent();
        intent.setAction("installed_changed");
        intent.putExtra("type", type);
        intent.putExtra("pkg", pkg);
        mContext.sendBroadcast(intent);
    }

    private class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String dataString = intent.getDataString();
            // For data "package:com.example.game", the text after the first colon,
            // "com.example.game", becomes the package name.
            String pkg = dataString.substring(dataString.indexOf(":") + 1, dataString.length());
            // ACTION_PACKAGE_CHANGED matches the filter but reaches neither branch. On an update
            // Android sends REMOVED and then ADDED, so the app is removed and then added again.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                handleAppInstalled(pkg);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                handleAppUninstalled(pkg);
            }
        }
    };

    /**
     * Clears the checked flag on every installed app, for example before a new selection starts.
     */
    public void resetCheckedApp() {
        for (AppInfo info : mInstalledAppList) {
            info.setChecked(false);
        }
    }

    public ArrayList<AppInfo> getInstalledAppList() {
        return mInstalledAppList;
    }

    /*
     * Callback method of Api.class to get game booster dictionaries.
     */
    @Override
    public void onGetBoosterDictionaryCallback(int code, final GameBoosterDictionary dictionary, String ver,
            String afkVer, String afpVer, String hpVer) {
        // Only non-empty versions from the reply replace the stored ones.
        if (!TextUtils.isEmpty(ver)) {
            mVer = ver;
        }

        if (!TextUtils.isEmpty(afkVer)) {
            mAfkVer = afkVer;
        }

        if (!TextUtils.isEmpty(afpVer)) {
            mAfpVer = afpVer;
        }

        if (!TextUtils.isEmpty(hpVer)) {
            mHpVer = hpVer;
        }

        // Runs on a worker because loadContent queries the package manager and the database.
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                // A null server dictionary falls back to the assets. The asset reader always
                // returns an object, even a partly filled one after a read error.
                GameBoosterDictionary temp = dictionary != null ? dictionary : getBoosterDictionaryFromAssets();
                if (temp == null) {
                    temp = new GameBoosterDictionary();
                }

                // Set here, not posted to the main thread, so loadContent below filters with it.
                mGameBoosterDictionary = temp;

                loadContent();
                
                // The helper is closed on the handler's thread once this load has finished with
                // the database.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDao != null) {
                            mDao.getSQLiteOpenHelper().close();
                        }
                    }
                });
                
            }
        });
    }

    /**
     * 从assets文件夹中获取黑名单和热门游戏信息
     * 
     * @return GameBoosterDictionary
     */
    private GameBoosterDictionary getBoosterDictionaryFromAssets() {
        GameBoosterDictionary gameBoosterDictionary = new GameBoosterDictionary();
        BufferedReader br = null;
        try {
            // The three asset files are read line by line into the package, name and popular sets.
            // An exception stops the remaining reads but keeps what was already added.
            br = new BufferedReader(new InputStreamReader(BrivoViaApplication.getInstance().getAssets()
                    .open("filter_pkgname")));
            String pkgName = null;
            while ((pkgName = br.readLine()) != null) {
                gameBoosterDictionary.getPackageNames().add(pkgName);
            }

            br = new BufferedReader(new InputStreamReader(BrivoViaApplication.getInstance().getAssets()
                    .open("filter_appname")));
            String appName = null;
            while ((appName = br.readLine()) != null) {
                // Names are lowercased here because they are matched against lowercased labels.
                gameBoosterDictionary.getAppNames().add(appName.toLowerCase());
            }

            br = new BufferedReader(new InputStreamReader(BrivoViaApplication.getInstance().getAssets()
                    .open("filter_populargame")));
            String popularGame = null;
            while ((popularGame = br.readLine()) != null) {
                gameBoosterDictionary.getPopularGames().add(popularGame);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.closeCloseable(br);
        }

        return gameBoosterDictionary;
    }

    /**
     * 添加指定游戏加速对象到数据库，并发送数据有更新广播
     * 
     * @param gameBoosterAPP
     */
    public void addGameBoosterApp(GameBoosterAPP gameBoosterAPP) {
        // Appends the app to the end of the shown list and persists the status with an update, not
        // an insert.
        gameBoosterAPP.setStatus(GameBoosterAPP.STATUS_ADD);
        mGameBoosterAppList.add(gameBoosterAPP);
        mDao.updateGameBoosterAppStatus(gameBoosterAPP);
        // 发送数据变化广播
        sendGameBoosterAppBroadcast();
    }

    /**
     * 从数据库中删除指定的游戏加速对象，并发送数据有变化广播
     * 
     * @param gameBoosterAPP
     */
    public void removeGameBoosterApp(GameBoosterAPP gameBoosterAPP) {
        // Drops the app from the shown list and calls the DAO's remove, which loadContent also
        // uses for blacklisted rows.
        mGameBoosterAppList.remove(gameBoosterAPP);
        mDao.removeGameBoosterApp(gameBoosterAPP);
        // 发送数据变化广播
        sendGameBoosterAppBroadcast();
    }

    public synchronized GameBoosterAppDAO getGameBoosterAppDAO() {
        return mDao;
    }

    public void reloadContent() {
        long lastTimestamp = Prefs.getSharedPreferences().getLong("pref_booster_load_timestamp", 0L);
        // Two days in milliseconds: 1000 × 60 × 60 × 24 × 2 = 172,800,000.
        long twoDay = 1000L * 60 * 60 * 24 * 2;
        // A zero timestamp means no load has ever finished, and then nothing is reloaded.
        // Otherwise the load runs on the caller's thread once more than two days have passed.
        if (lastTimestamp != 0L) {
            if (lastTimestamp + twoDay < System.currentTimeMillis()) {
                loadContent();
            }
        }
    }
}
