/*
 * Application subclass that runs process-wide startup in onCreate and then acts as the shared
 * access point for databases, services, stats and network requests. onCreate works in a set order:
 * preferences and channel reassignment come before the StatService is built, and then come the
 * image cache, the WebView user agent, the download DAO and DownloadService, device-spec posting
 * and package-database setup on background tasks, network monitoring and push registration. Other
 * components reach it through getInstance and get lazily built objects from it, such as the DAOs,
 * the API host and the Volley queue. Stats go through the addStat overloads, which join an action
 * and three fields with backticks before passing the string to StatService.
 */
package com.brivovia.gamecenter;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.db.BrivoViaPkgsDAO;
import com.brivovia.gamecenter.db.BrivoViaPkgsDBHelper;
import com.brivovia.gamecenter.fastdownload.HttpServerService;
import com.brivovia.gamecenter.gcm.RegistrationTask;
import com.brivovia.gamecenter.imageload.BitmapCache;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.service.CheckPendingDownloadTaskService;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.service.StatService;
import com.brivovia.gamecenter.system.AutoStart;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.ErrorReporter;
import com.brivovia.gamecenter.util.GameBoosterAppLoaderHelper;
import com.brivovia.gamecenter.util.InstalledGamesHelper;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class BrivoViaApplication extends Application {
	public final static String EXIT = "com.brivovia.gamecenter.exit";
	public boolean isClientUpgrade;
	private static final String TAG = "BrivoViaApplication";
	/**
	 * Set at the start of onCreate, so getInstance returns null before the application has been
	 * created.
	 */
	private static BrivoViaApplication mApp;
	private boolean mIsMainProcess = false;
	public boolean isGCMInited;

	/**
	 * Captured once in onCreate from a throwaway WebView and reused by getCustomUA.
	 */
	private String mUserAgent;

	private String mApiHost;

	private String mApiHostServer;

	/**
	 * Filled in asynchronously by the service connection callback and cleared on disconnect, so it
	 * can be null even after bindDownloadService has been called.
	 */
	private DownloadService mDownloadService;

	private NetworkState mNetworkState;

	private ServiceConnection mServiceConnection;

	private ErrorReporter mErrorReporter;

	private SharedPreferences mPrefs;

	private BrivoViaDAO mDao;

	private BrivoViaPkgsDAO mPkgsDao;

	private InstalledGamesHelper mInstalledGamesHelper;

	private GameBoosterAppLoaderHelper gameBoosterAppLoaderHelper;

	private StatService mStatService;

	BitmapCache memoryCache;

	/**
	 * Static and created lazily by getRequestQueue, so one queue is shared by every caller in the
	 * process.
	 */
	private static RequestQueue mRequestQueue;
	
	public boolean fromAppShortCutIcon = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = this;

		mIsMainProcess = checkMainProcess();
		// Must be assigned before reassignChannelIfNeeded, which reads and writes mPrefs.
		mPrefs = getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);

		// 针对停止迁移过来的用户,需要吧渠道ID重新赋值,要注意时序,应该放在第一位,防止还未重新设置ID,就开始了播报统计
		reassignChannelIfNeeded();
		// addStat silently drops actions while mStatService is null, so any stat recorded before
		// this line would be lost.
		mStatService = new StatService(this);

		// 给每个图片设置缓存大小为可用内在的1/8.
		ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
		// Memory class is in megabytes; for a class of 64 this gives 67,108,864 bytes, and the
		// cache gets 8,388,608 bytes.
		int memorySize = am.getMemoryClass() * 1024 * 1024;
		int maxSize = memorySize / 8;
		memoryCache = new BitmapCache(maxSize);

		// Runs after the StatService exists, so the upgrade stat it records is not dropped.
		isClientUpgrade = isClientUpgrade();

		System.setProperty("http.agent", ""); // make our http ua unaccessible
		// cache user agent
		WebView wv = new WebView(this);
		// The WebView exists only to read its default user agent string and is destroyed right
		// after.
		mUserAgent = wv.getSettings().getUserAgentString();
		wv.destroy();

		mErrorReporter = new ErrorReporter(this);
		mDao = new BrivoViaDAO(new BrivoViaDBHelper(this));

		// When no DownloadService is running, nothing is driving downloads, so records left in an
		// active state are marked stopped before a fresh service starts.
		if (!Util.isServiceRunning(this, DownloadService.class.getCanonicalName())) {
			mDao.updateDownloadRecordStatesToStopped();
			startService(new Intent(this, DownloadService.class));
		}

		// The service is both started and bound, so the binding gives direct access while the
		// started state keeps it alive independently of this connection.
		bindDownloadService();

		genUUIDAndPostDeviceSpecs(mPrefs);

		mNetworkState = NetworkUtil.getNetworkState(this);

		mInstalledGamesHelper = new InstalledGamesHelper();
		runAsyncInitializations();

		gameBoosterAppLoaderHelper = getGameBoosterHelper();

		AppStateManager.init(this);

		// 应用程序启动就应该检查是否有任务在等待下载
		CheckPendingDownloadTaskService.start(this, null, false);

		HttpServerService.start(this);

		monitorNetworkState();
		
		// The static flag limits this call to once per process.
		if (startCProgram == 0) {
			startCProgram = 1;
			AutoStart.start();
		}
		/********************************* 注册推送消息 **************************/
		registerMessage();

	}

	/**
	 * Any exception from constructing or starting the registration task is printed and swallowed,
	 * so push setup cannot abort onCreate.
	 */
	private void registerMessage() {
		try {
			RegistrationTask registerTask=new RegistrationTask(this);
			registerTask.execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public BitmapCache getMemoryCache() {
		return memoryCache;
	}

	public ErrorReporter getErrorReporter() {
		return mErrorReporter;
	}

	public boolean isMainProcess() {
		return mIsMainProcess;
	}

	/**
	 * Result is the cached WebView user agent, then "; ", then whatever Util appends to the same
	 * builder.
	 */
	public String getCustomUA() {
		StringBuilder uaBuffer = new StringBuilder(getUserAgent()).append("; ");
		Util.getUserAgentExtra(this, uaBuffer);
		return uaBuffer.toString();
	}

	/**
	 * Runs on a background task with three outcomes: no stored UUID means create one and post
	 * specs; a UUID with no successful post means retry the post; otherwise nothing. The post
	 * result is stored, so a failed post is retried on the next launch.
	 */
	private void genUUIDAndPostDeviceSpecs(final SharedPreferences prefs) {
		TaskExecutor.executeTask(new Runnable() {

			@Override
			public void run() {
				String uuid = prefs.getString("pref_uuid", null);
				SharedPreferences.Editor editor;
				boolean posted;
				if (uuid == null) {
					// Rechecks the preference under the application lock and records the
					// activation stat only when it actually creates the UUID.
					uuid = ensureUUIDIsExisting(prefs);
					editor = prefs.edit();
					posted = postDeviceSpecs(uuid);
					editor.putBoolean("pref_posted_device_specs", posted);
					editor.commit();
				} else if (!prefs.getBoolean("pref_posted_device_specs", false)) {
					editor = prefs.edit();
					posted = postDeviceSpecs(uuid);
					editor.putBoolean("pref_posted_device_specs", posted);
					editor.commit();
				}
			}

			// Gathers version name, channel, telephony identifiers, device model and Wi-Fi MAC,
			// and returns NetService's boolean result as the posted flag.
			private boolean postDeviceSpecs(final String uuid) {

				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String version = Util.getVersionName(BrivoViaApplication.this);
				String channelId = BusinessUtil.getChannelId(BrivoViaApplication.this);
				String imei = telephonyManager.getDeviceId();
				String imsi = telephonyManager.getSubscriberId();
				String model = android.os.Build.MODEL;
				String mac = Util.getWifiMacAddress(mApp);
				return NetService.postDeviceSpecs(version, uuid, channelId, imei, imsi, model, mac);
			}
		});
	}

	/**
	 * Logs the action and forwards it; the call does nothing until the StatService has been
	 * created in onCreate.
	 */
	public synchronized void addStat(String action) {
		if (mStatService != null) {
			LogUtils.i(action);
			mStatService.addStat(action);
		}
	}

	public synchronized void addStat(String actionName, boolean needUidWhenNonChannel) {
		if (mStatService != null) {
			mStatService.addStat(actionName, needUidWhenNonChannel);
		}
	}

	/**
	 * Builds action`primary`value`secondary, with missing keys becoming empty fields; for action
	 * "click" and a map holding only primary="home" the result is "click`home``". A key that is
	 * present but mapped to null appends "null".
	 */
	public void addStat(String action, HashMap<String, String> statisticsMap) {
		if (statisticsMap == null) {
			statisticsMap = new HashMap<String, String>();
		}
		final String[] keys = new String[] { "primary", "value", "secondary" };
		String[] params = new String[keys.length];
		StringBuilder sb = Util.getThreadSafeStringBuilder();
		sb.append(action);
		for (int i = 0; i < keys.length; i++) {
			params[i] = statisticsMap.containsKey(keys[i]) ? statisticsMap.get(keys[i]) : "";
			sb.append("`").append(params[i]);
		}

		addStat(sb.toString());
	}

	/**
	 * Enforces exactly three fields so the string keeps the same four-part shape as the map
	 * overload, throwing IllegalStateException otherwise.
	 */
	public void addStat(String action, String... param) {
		if (param.length != 3) {
			throw new IllegalStateException("参数必须为3个");
		}
		StringBuilder sb = new StringBuilder();
		sb.append(action);
		for (String p : param) {
			sb.append("`");
			sb.append(p);
		}
		addStat(sb.toString());
	}

	/**
	 * Appends three empty fields so an action alone still has the four-part backtick shape.
	 */
	public void addStatOnlyAction(String action) {
		addStat(action + "```");
	}

	/**
	 * Synchronized on the application, so two threads cannot each generate and store a different
	 * UUID.
	 */
	public synchronized String ensureUUIDIsExisting(SharedPreferences prefs) {
		String uuid = prefs.getString("pref_uuid", null);
		if (uuid == null) {
			addStat("activate```");
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("pref_uuid", uuid).commit();
		}

		return uuid;
	}

	public static BrivoViaApplication getInstance() {
		return mApp;
	}

	/**
	 * Normally set in onCreate; rebuilt here only if it is still null.
	 */
	public BrivoViaDAO getBrivoViaDAO() {
		if (mDao == null) {
			mDao = new BrivoViaDAO(new BrivoViaDBHelper(this));
		}
		return mDao;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	/**
	 * Filled from getApiHost on first use and cached separately.
	 */
	public String getApiHostServer() {
		if (mApiHostServer == null) {
			mApiHostServer = getApiHost();
		}
		return mApiHostServer;
	}

	/**
	 * Reads the host from the string resource on first call and caches it.
	 */
	public final String getApiHost() {

		if (mApiHost == null) {
			loadApiHost();
		}

		return mApiHost;
	}

	private void loadApiHost() {
		
		mApiHost = getResources().getString(R.string.api_host);
	}

	/**
	 * Each call creates a new connection and binds again; mDownloadService is set only if the
	 * returned binder is a DownloadService.Binder.
	 */
	public void bindDownloadService() {
		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					if (service instanceof DownloadService.Binder) {
						mDownloadService = ((DownloadService.Binder) service).getDownloadService();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mDownloadService = null;
			}

		};

		bindService(new Intent(this, DownloadService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Binds only when no connection exists yet, and because connection is asynchronous the first
	 * call right after binding usually returns null.
	 */
	public DownloadService getBoundDownloadService() {
		if (null == mServiceConnection) {
			bindDownloadService();
		}

		return mDownloadService;
	}

	/**
	 * Turns the HTTP proxy on only for NET_2G_WAP and off for every other state.
	 */
	private void setNetworkState(NetworkState networkState) {
		mNetworkState = networkState;

		if (networkState == NetworkState.NET_2G_WAP) {
			HttpClientWrapper.setUseProxy(true);
		} else {
			HttpClientWrapper.setUseProxy(false);
		}
	}

	public NetworkState getNetworkState() {
		return mNetworkState;
	}

	/**
	 * Returns false for 24 hours after the user last rejected an upgrade; for example a rejection
	 * at time T blocks checks until just after T plus 86,400,000 ms. Channels whose id starts with
	 * "wm" (case-insensitive) also wait 24 hours from a first-start timestamp. Any exception
	 * yields false.
	 */
	public boolean needCheckNewVersion(Context context, SharedPreferences prefs) {
		try {
			boolean check = true;
			if (BusinessUtil.getChannelId(context).toLowerCase().startsWith("wm")) {
				check = false;
			}

			long HOURS_24 = 86400000;
			long lastRejectUpgradeTime = prefs.getLong("pref_last_reject_upgrade_timestamp", 0);
			// 判断经过多久以后,用户才可以再次检查新的版本
			if ((0 == lastRejectUpgradeTime || (lastRejectUpgradeTime + HOURS_24 < System.currentTimeMillis()))) {
				// 针对迁移过来的渠道的用户,不需要开启自动更新
				if (!check) {
					// The installed APK's modification time shows whether the package was
					// installed or updated after the stored first-start timestamp, in which case
					// the timestamp is reset to now and the 24-hour wait starts over.
					File apk = new File(getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.sourceDir);
					String firstTimeTmpKey = "tmp_first_start_ts";
					long tmpFirstTime = prefs.getLong(firstTimeTmpKey, 0);
					if (tmpFirstTime == 0 || tmpFirstTime < apk.lastModified()) {
						tmpFirstTime = System.currentTimeMillis();
						prefs.edit().putLong(firstTimeTmpKey, tmpFirstTime).commit();
					}
					if (tmpFirstTime + HOURS_24 < System.currentTimeMillis()) {
						check = true;
					} else {
						check = false;
					}
				} else {
					check = true;
				}
			} else {
				check = false;
			}

			return check;
		} catch (Exception e) {
		}
		return false;
	}

	/*
	 * 一些初始化可以放在这里执行
	 */
	private void runAsyncInitializations() {
		// The lock serializes package-database setup and the scheduling of installed-game loading;
		// crash logs are posted after the lock is released so the upload does not hold it.
		TaskExecutor.executeTask(new Runnable() {

			@Override
			public void run() {

				synchronized (INITIALIZATION_LOCK) {
					getBrivoViaPkgsDAO(true);
					// This only submits another task, so the lock covers the scheduling but not
					// the installed-game loading itself.
					initInstalledGameInfo();
				}

				postErrorLogs(mErrorReporter);
			}
		});
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		gameBoosterAppLoaderHelper.unregisterReceiver();
	}

	/*
	 * 初始化已安装的游戏信息
	 */
	private void initInstalledGameInfo() {
		TaskExecutor.executeTask(new Runnable() {
			@Override
			public void run() {
				// The list and map are built first because the repeatable tasks run after them in
				// the same task.
				mInstalledGamesHelper.initInstalledGameInfoListAndMap();
				mInstalledGamesHelper.runRepeatableTasksIfNeeded();
			}
		});
	}

	private void postErrorLogs(ErrorReporter errorReporter) {
		errorReporter.checkAndPostCrashLog();
	}

	private void monitorNetworkState() {
		// The receiver updates the stored network state and proxy flag on every connectivity
		// broadcast for the life of the process.
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				setNetworkState(NetworkUtil.getNetworkState(mApp));
			}
		}, filter);
	}

	/**
	 * A stored version of 0 means first install: the current code is saved and false is returned.
	 * If stored is 10 and current is 12, an upgrade stat with channel and hour-resolution time is
	 * recorded, 12 is saved and true is returned; equal or lower codes change nothing.
	 */
	private boolean isClientUpgrade() {
		boolean isClientUpgrade = false;

		int version = Prefs.getSharedPreferences().getInt("pref_key_client_version", 0);
		int curVersion = Util.getVersionCode(this);
		if (version == 0) { // 第一次安装
			Prefs.putObj("pref_key_client_version", curVersion);
		} else {
			if (curVersion > version) {
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH");
				addStat("upgrade`" + BusinessUtil.getChannelId(mApp) + "`" + sdf.format(date) + "`");
				isClientUpgrade = true;
				Prefs.putObj("pref_key_client_version", curVersion);
			}
		}

		return isClientUpgrade;
	}

	/**
	 * 主要针对停止迁移过来的用户,需要吧渠道ID重新赋值
	 */
	private void reassignChannelIfNeeded() {
		// When the package named here is installed, a one-time flag makes this branch act at most
		// once; the flag is written before any reassignment, so a failure after it is not retried.
		String oldClientPkgName = "com.brivovia.gamecentre";

		if (Util.isAppInstalled(this, oldClientPkgName)) {
			boolean hasHandle = mPrefs.getBoolean("pref_key_has_reassigned_chaanel", false);
			if (!hasHandle) {
				mPrefs.edit().putBoolean("pref_key_has_reassigned_chaanel", true).commit();
				String newChannelID = BusinessUtil.getChannelId(this, getPackageName());
				// Only a "kd_25" channel on this package is replaced by the other package's
				// channel, which becomes "gp2apk" if it is also "kd_25".
				if ("kd_25".equalsIgnoreCase(newChannelID)) {
					String oldChannelID = BusinessUtil.getChannelId(this, oldClientPkgName);
					if ("kd_25".equalsIgnoreCase(oldChannelID)) {
						oldChannelID = "gp2apk";
					}

					mPrefs.edit().putString("pref_channel_id", oldChannelID).commit();

				}
			}

		} else {
			// This branch runs on every launch without the other package; for example, a stored
			// "abc" with a new "kd_25" keeps "abc", while an empty stored value saves the new
			// channel.
			String newChannel = BusinessUtil.getChannelId(this, getPackageName());
			String oldChannel = Prefs.getSharedPreferences().getString("pref_channel_id", "");

			if ("kd_25".equalsIgnoreCase(newChannel) || "kd_25".equalsIgnoreCase(oldChannel)) {
				Prefs.putObj("pref_isclient_down_from_gp", Integer.valueOf(1));
			}

			// a stored non-kd_25 channel takes precedence
			if (!TextUtils.isEmpty(oldChannel) && !"kd_25".equalsIgnoreCase(oldChannel)) {
				newChannel = oldChannel;
			}
			Prefs.putObj("pref_channel_id", newChannel);

		}
	}

	/**
	 * 获取插件服务
	 */
	public GameBoosterAppLoaderHelper getGameBoosterHelper() {

		if (gameBoosterAppLoaderHelper == null) {
			gameBoosterAppLoaderHelper = new GameBoosterAppLoaderHelper(this);
		}
		return gameBoosterAppLoaderHelper;
	}

	/**
	 * 判断是否是主进程
	 */
	private boolean checkMainProcess() {
		// Looks for the first running process named exactly as the package and treats this process
		// as main only if that entry's pid is ours; the loop stops at the first name match.
		boolean isMain = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infos = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : infos) {
			if (appProcess.processName.equals(this.getPackageName())) {
				if (appProcess.pid == android.os.Process.myPid()) {
					isMain = true;
				}
				break;
			}
		}
		return isMain;
	}

	/**
	 * Serializes the background initialization block in runAsyncInitializations.
	 */
	private static final Object INITIALIZATION_LOCK = new Object();
	/**
	 * Ensures only one thread extracts or replaces the package database file at a time.
	 */
	private static final Object SYNC_UNZIPPING_PKGS_DB = new Object();
	private static int startCProgram = 0;

	/**
	 * 在AsyncTask中不要调用该方法,会造成阻塞
	 * 
	 */
	public BrivoViaPkgsDAO getBrivoViaPkgsDAO(boolean needCreate) {
		// With needCreate false this returns the current DAO, possibly null. The gzipped asset is
		// extracted when pkgs.db is missing or the versionCode is newer than the one recorded; a
		// missing pkgs.db is written directly, and an existing one whose recorded version is above
		// 8 gets the new data in pkgs.db.tmp so it can be merged rather than overwritten.
		if (mPkgsDao == null && needCreate) {
			String tmpDbName = "pkgs.db.tmp";
			File file = getDatabasePath(tmpDbName);
			String pkgDbPath = mApp.getDatabasePath("pkgs.db").getAbsolutePath();
			synchronized (SYNC_UNZIPPING_PKGS_DB) {
				int curVersion = 1;// 默认版本
				try {
					// If the package lookup fails, version 1 is used, which is not newer than any
					// recorded version from 1 up.
					curVersion = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				File pkgDbFile = new File(pkgDbPath);
				boolean notExist = !pkgDbFile.exists();
				int lastVersion = mPrefs.getInt("pref_key_cur_pkgs_db", 0);
				if (notExist || curVersion > lastVersion) {
					/** the bundled "pkgs" asset is a gzipped database */
					InputStream gzipIn = null;
					FileOutputStream fout = null;
					int BUFFER = 4096;
					try {
						gzipIn = new GZIPInputStream(mApp.getAssets().open("pkgs"));
						// For example recorded 12 and current 13 writes the tmp file for merging,
						// while recorded 5 and current 13 overwrites pkgs.db directly.
						if (!notExist && lastVersion > 8) {
							pkgDbPath = file.getAbsolutePath();
						}
						fout = new FileOutputStream(pkgDbPath);
						int count = 0;
						byte data[] = new byte[BUFFER];
						while ((count = gzipIn.read(data)) != -1) {
							fout.write(data, 0, count);
						}

						// Reached only after the whole stream is copied, so a failed extraction
						// leaves the old version recorded and is tried again on the next call.
						mPrefs.edit().putInt("pref_key_cur_pkgs_db", curVersion).commit();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						Util.closeCloseable(gzipIn);
						Util.closeCloseable(fout);
					}
				}
			}
			BrivoViaPkgsDBHelper pkgsDbHelper = new BrivoViaPkgsDBHelper(this);
			mPkgsDao = new BrivoViaPkgsDAO(pkgsDbHelper);
			// Any tmp file, from this extraction or left by an earlier one, is merged into the
			// opened database and then deleted.
			if (file.exists()) {
				/**
				 * 将老的包名数据库合并到新的中
				 */
				mergePkgsDatabases(tmpDbName, file, pkgsDbHelper);
			}
		}
		return mPkgsDao;
	}

	/**
	 * Opens the tmp file with a bare helper whose create and upgrade do nothing, then copies every
	 * pkg_name into the destination inside one transaction. INSERT OR IGNORE skips rows that
	 * conflict, so existing names stay as they are; an exception rolls back every insert. The tmp
	 * file is deleted in every case, so a failed merge is not repeated.
	 */
	private void mergePkgsDatabases(String tmpDbName, File file, BrivoViaPkgsDBHelper helper) {
		SQLiteOpenHelper tmpHelper = null;
		SQLiteDatabase tmpDbRO = null;
		Cursor cursor = null;
		SQLiteDatabase desDb = null;
		boolean isTranscation = false;
		tmpHelper = new SQLiteOpenHelper(BrivoViaApplication.this, tmpDbName, null, 1) {

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
			}
		};
		try {
			desDb = helper.getWritableDatabase();
			tmpDbRO = tmpHelper.getReadableDatabase();
			desDb.beginTransaction();
			isTranscation = true;
			String sql = "INSERT OR IGNORE INTO pkgs (pkg_name) VALUES (?)";
			// Compiled once and rebound for each row, avoiding a new statement per package name.
			SQLiteStatement statement = desDb.compileStatement(sql);
			cursor = tmpDbRO.rawQuery("SELECT pkg_name FROM pkgs", null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String pkgName = cursor.getString(0);
					statement.bindString(1, pkgName);
					statement.executeInsert();
					cursor.moveToNext();
				}
			}
			desDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// endTransaction is called only if beginTransaction was reached, since calling it
			// without an open transaction would itself fail.
			if (isTranscation) {
				desDb.endTransaction();
			}
			if (cursor != null) {
				cursor.close();
			}
			if (tmpDbRO != null) {
				tmpDbRO.close();
			}
			/**
			 * 文件不存在，就不要删去
			 */
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Uses the application context so the queue does not hold an activity.
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// set the default tag if tag is empty
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

		VolleyLog.d("Adding request to queue: %s", req.getUrl());

		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		req.setTag(TAG);

		getRequestQueue().add(req);
	}

	public void cancelPendingRequests(Object tag) {
		// Does nothing if no request has created the queue yet.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}
}
