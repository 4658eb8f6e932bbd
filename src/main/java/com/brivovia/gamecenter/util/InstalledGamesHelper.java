/*
 * Keeps an in-memory list and map of installed games and fills them with game ids and names that
 * are cached as JSON in shared preferences. A game here is an installed package that is not a
 * system app, not in the filter set, not under one of the excluded prefixes, and present in the
 * local package database. The background loop started by runRepeatableTasksIfNeeded sends the
 * candidate package names to NetService, stores the returned game names in the DAO, rebuilds the
 * list and map, and then refreshes their properties. Every two hours it also fetches general game
 * info. The JSON under "pref_game_id_info" is rewritten both by that loop and by
 * addGameInfoJsonToCollection, and every writer holds UPDATE_GAME_INFO_JSON_LOCK. The filter set
 * loads asynchronously from the constructor, so checks made right after construction may not yet
 * exclude filtered packages.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.db.BrivoViaPkgsDAO;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.pojo.InstalledGameInfo;
import com.brivovia.gamemanager.appmrg.IPkgSizeObserver;
import com.brivovia.gamemanager.appmrg.PkgSize;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个是InstalledGamesHelper初始化，更新，查询的帮助类
 */
public class InstalledGamesHelper {

	/**
	 * Action of the broadcast sent at the end of every initPropertiesForInstalledGames call,
	 * including calls that return early or fail.
	 */
	public static final String NOTIFICATION_PUSH_START_SERVICE_TYPE = "com.brivovia.gamemanager.notifications.push.start.service";

	/**
	 * 已安装且是当前环境下的游戏的信息列表
	 */
	private List<InstalledGameInfo> mInstalledGameList = new ArrayList<InstalledGameInfo>();

	/**
	 * 已安装且是当前环境下的游戏的信息Map
	 */
	private Map<String, InstalledGameInfo> mInstalledGameMap = new HashMap<String, InstalledGameInfo>();

	/**
	 * 游戏信息
	 */
	private JSONObject mGameInfo;

	/**
	 * 是否第一次为已安装游戏初始化游戏属性
	 */
	private boolean mInitGamePropertiesForInstalledGamesForTheFirstTime;

	/**
	 * 游戏属性信息数据更新重入锁
	 */
	private final ReentrantLock UPDATE_GAME_INFO_JSON_LOCK = new ReentrantLock();

	/**
	 * 应用上下文
	 */
	private BrivoViaApplication mApp = BrivoViaApplication.getInstance();

	/**
	 * Preferences
	 */
	private SharedPreferences mPrefs = mApp
			.getSharedPreferences("BrivoViaClient",
					Context.MODE_PRIVATE);

	/**
	 * Filled on a background thread from a gzip asset, one package name per line. isGameCandidate
	 * and isGame read it, so it may still be incomplete for a short time after construction.
	 */
	private Set<String> mFilteredPkgNameSet = new HashSet<String>();

	/**
	 * Loop thread created by runRepeatableTasksIfNeeded and interrupted and cleared by reset.
	 */
	private Thread mRepeatableTask;

	/**
	 * Loop condition checked before each pass. reset clears it so the thread leaves after its
	 * current pass or sleep.
	 */
	private boolean mRepeatableTaskRunning;

	public InstalledGamesHelper() {
		initFilteredPkgNameSet();
	}

	/**
	 * 从assets中的过滤文件初始化过滤包名Set
	 */
	private void initFilteredPkgNameSet() {
		// Runs on TaskExecutor so the constructor does not block while the asset is decompressed.
		TaskExecutor.executeTask(new Runnable() {

			@Override
			public void run() {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(
									mApp.getAssets().open(
											"filteredapps"))));
					String line;
					// Each line is added exactly as read, so an empty line adds an empty entry.
					while ((line = br.readLine()) != null) {
						mFilteredPkgNameSet.add(line);
					}
				} catch (Exception e) {
					// A read or decompression failure leaves the set partly filled, and the helper
					// keeps working with what it has.
					e.printStackTrace();
				} finally {
					Util.closeCloseable(br);
				}
			}
		});
	}

	/**
	 * 初始化已安装且是当前环境下的游戏的信息列表和游戏包名为键值的游戏信息Map
	 */
	public void initInstalledGameInfoListAndMap() {
		// The new collections are built locally and swapped in at the end, so readers of the
		// fields see either the old pair or the new pair, never one half-built.
		List<InstalledGameInfo> installedGameList = new ArrayList<InstalledGameInfo>();
		Map<String, InstalledGameInfo> installedGameMap = new HashMap<String, InstalledGameInfo>();
		// The DAO holds the package names that filterGamesFromInstalledApps stored from server
		// responses.
		BrivoViaPkgsDAO pkgsDao = mApp.getBrivoViaPkgsDAO(true);
		List<PackageInfo> piList = mApp.getPackageManager().getInstalledPackages(0);
		for (PackageInfo pi : piList) {
			if (isGameCandidate(pi) && pkgsDao.existsPkgName(pi.packageName)) {
				InstalledGameInfo installedGameInfo = new InstalledGameInfo(pi);
				installedGameList.add(installedGameInfo);
				installedGameMap.put(pi.packageName, installedGameInfo);
				// The size query reports through a callback, so mPackageStats can still be null
				// when this method returns.
				initPackageStatsForInstalledGameInfo(installedGameInfo);
			}
		}

		// A scan that finds no games leaves the previous list and map in place instead of emptying
		// them.
		if (installedGameList.size() > 0) {
			mInstalledGameList = installedGameList;
			mInstalledGameMap = installedGameMap;
		}

		// Applies the cached ids and names to the freshly created InstalledGameInfo objects, which
		// start without them.
		initGamePropertiesForInstalledGames();

		// 统计业务
		takeStatisticForInstalledApps(piList);
	}

	/**
	 * 判断一个已安装package是否符合过滤条件的游戏候选
	 * 
	 * @param pi
	 * @return
	 */
	private boolean isGameCandidate(PackageInfo pi) {
		String packageName = pi.packageName;
		// A package passes only if it lacks FLAG_SYSTEM, is not in the filter set, and matches
		// none of the excluded prefixes. The last prefix test excludes this app and any package
		// whose name begins with this app's package name.
		return (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM
				&& !mFilteredPkgNameSet.contains(packageName)
				&& !packageName.startsWith("com.google")
				&& !packageName.startsWith("com.android")
				&& !packageName.startsWith("com.miui")
				&& !packageName.startsWith("com.samsung")
				&& !packageName.startsWith("com.htc")
				&& !packageName.startsWith(mApp.getPackageName());
	}

	/**
	 * 为一个已安装且是当前环境下的游戏的信息获取packageStats
	 * 
	 * @param installedGameInfo
	 */
	private void initPackageStatsForInstalledGameInfo(
			final InstalledGameInfo installedGameInfo) {
		PkgSize.createAndQueryPkgSize(mApp, installedGameInfo.packageInfo.packageName, new IPkgSizeObserver() {

			@Override
			public void onGetSizeCompleted(PackageStats pStats, boolean succeeded) {
				// Stored even when succeeded is false.
				installedGameInfo.mPackageStats = pStats;
			}
		});
	}

	/**
	 * 为已安装且是当前环境下的游戏初始化其它游戏属性
	 */
	private void initGamePropertiesForInstalledGames() {
		try {
			// The "{}" default means nothing is cached yet, so the length check below skips the
			// loop.
			JSONObject gamePropertiesJsonCollection = new JSONObject(mPrefs.getString(
					"pref_game_id_info", "{}"));
			// The length also counts the timestamp and threshold keys, so a collection holding
			// only those still enters the loop but matches no package.
			if (gamePropertiesJsonCollection.length() > 0) {
				for (InstalledGameInfo igi : getInstalledGameList()) {
					if (gamePropertiesJsonCollection
							.has(igi.packageInfo.packageName)) {
						setPropertiesForInstalledGameInfo(
								gamePropertiesJsonCollection, igi);
					}
				}
			}
		} catch (Exception e) {
			// 不处理
			e.getMessage();
		}
	}

	/**
	 * Copies "game_id" and "game_name" when they are present and leaves the fields unchanged
	 * otherwise. getJSONObject throws if the package's value is not an object, and callers catch
	 * that.
	 */
	private void setPropertiesForInstalledGameInfo(
			JSONObject gamePropertiesJsonCollection, InstalledGameInfo installedGameInfo)
			throws JSONException {
		JSONObject gamePropertiesJson = gamePropertiesJsonCollection
				.getJSONObject(installedGameInfo.packageInfo.packageName);
		if (gamePropertiesJson.has("game_id")) {
			installedGameInfo.gameId = gamePropertiesJson.getInt("game_id");
		}
		if (gamePropertiesJson.has("game_name")) {
			installedGameInfo.gameName = gamePropertiesJson
					.getString("game_name");
		}
	}

	/**
	 * 从已安装app集合中筛选出属于游戏的包名，超过有效时间后才重新请求
	 */
	public void filterGamesFromInstalledApps() {
		long now = System.currentTimeMillis();
		long lastUpdateTime = mPrefs.getLong("pref_pkginfo_last_update_time",
				0);
		long effectiveTime = mPrefs.getLong(
				"pref_key_pkgs_database_effective_time", 0);
		
		// The effective time defaults to 0, so the first call always asks the server. Example:
		// last update at 1,000, effective time 3,600,000, now 2,000,000; the difference of
		// 1,999,000 is below the effective time, so the request is skipped.
		if (now - lastUpdateTime >= effectiveTime) {
			JSONArray pkgArray = new JSONArray();
			List<PackageInfo> piList = mApp.getPackageManager().getInstalledPackages(0);
			for (PackageInfo pi : piList) {
				if (isGameCandidate(pi)) {
					pkgArray.put(pi.packageName);
				}
			}
			
			if (pkgArray.length() > 0) {
				JSONObject jsonObject = NetService.filterGamesFromPackageArray(pkgArray, mApp);
				if (jsonObject != null) {
					try {
						if (jsonObject.has("pkg_names")) {
							JSONArray pkgNamesArray = jsonObject.getJSONArray("pkg_names");
							if (pkgNamesArray.length() > 0) {
								// The names are stored before the rebuild because
								// initInstalledGameInfoListAndMap keeps only packages found in the
								// DAO.
								mApp.getBrivoViaPkgsDAO(true).addPkgNameArray(pkgNamesArray);
								initInstalledGameInfoListAndMap();
								// This flag is never cleared here. After the first batch of game
								// names arrives, the fallback refresh at the end stops, and later
								// refreshes happen only when a new batch arrives.
								mInitGamePropertiesForInstalledGamesForTheFirstTime = true;
								initPropertiesForInstalledGames();
							}
						}
						
						// The timestamp is recorded only when "effective_time" is present. Without
						// it, every later call asks the server again.
						if (jsonObject.has("effective_time")) {
							mPrefs.edit()
									.putLong(
											"pref_key_pkgs_database_effective_time",
											jsonObject.getLong("effective_time"))
									.putLong("pref_pkginfo_last_update_time",
											now).commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Until the first batch arrives, every call still refreshes properties from the cache and
		// the server.
		if (!mInitGamePropertiesForInstalledGamesForTheFirstTime) {
			initPropertiesForInstalledGames();
		}
	}

	/**
	 * 统计当前应用列表
	 * 
	 * @param piList
	 */
	private void takeStatisticForInstalledApps(List<PackageInfo> piList) {

		PackageManager pm = mApp.getPackageManager();
		// Builds "applist`" followed by label_package_versionCode| for each package. Example with
		// two apps: "applist`A_a.b_1|B_c.d_2``". With no entries the result is "applist```".
		StringBuilder appListBuffer = new StringBuilder("applist`");
		for (PackageInfo pi : piList) {
			try {
				appListBuffer.append(pm.getApplicationLabel(pi.applicationInfo))
					.append('_').append(pi.packageName).append('_')
					.append(pi.versionCode).append('|');
			} catch (Exception e) {
				// 不处理crash
			}
		}

		// Every successful entry ends with '|', so this replaces the last '|' with '`' and appends
		// a closing '`'.
		if (appListBuffer.lastIndexOf("|") != -1) {
			appListBuffer.setCharAt(appListBuffer.length() - 1, '`');
			appListBuffer.append('`');
		} else {
			appListBuffer.append("``");
		}
		String appList = appListBuffer.toString();

		String oldAppList = mPrefs.getString("pref_applist", null);
		// A new commit happens only when the list's hash changes.
		if (oldAppList == null || oldAppList.hashCode() != appList.hashCode()) {
			mPrefs.edit().putString("pref_applist", appList).commit();
		}
	}

	/**
	 * 为筛选出的已安装游戏拉取并刷新游戏其它属性数据(游戏id，游戏名称等)
	 */
	private void initPropertiesForInstalledGames() {
		try {
			// The lock stays held across the network call. addGameInfoJsonToCollection therefore
			// defers its write to a background task instead of waiting.
			this.UPDATE_GAME_INFO_JSON_LOCK.lock();
			long now = System.currentTimeMillis();
			String absentGameIdsLastUpdateTimeKey = "absent_gids_last_update_time";
			String existingGameIdsLastUpdateTimeKey = "existing_gids_last_update_time";
			// If the stored string cannot be parsed, the exception is caught below, and the
			// finally block still unlocks and broadcasts.
			JSONObject gamePropertiesJsonCollection = new JSONObject(mPrefs.getString(
					"pref_game_id_info", "{}"));
			JSONObject candidateInstalledGames = new JSONObject();

			// 根据情况收集游戏候选
			int type = collectGameCandidates(
					gamePropertiesJsonCollection, candidateInstalledGames,
					absentGameIdsLastUpdateTimeKey,
					existingGameIdsLastUpdateTimeKey, now);

			// 当没有新增游戏，直接退出
			if (candidateInstalledGames.length() <= 0) {
				// Returning here still runs the finally block, so the broadcast is sent even when
				// nothing was requested.
				return;
			}

			// 更新安装过的游戏的属性信息
			JSONObject newGamePropertiesJson = NetService
					.getGamePropertiesForInstalledGames(mApp,
							candidateInstalledGames);
			if (newGamePropertiesJson != null
					&& newGamePropertiesJson.length() > 0) {
				// 根据到底是哪种类型的修改更新游戏属性信息
				if (type == 0) {
					// A full refresh replaces the whole collection with the server response. The
					// "max_effective_time" and "min_effective_time" values read by
					// collectGameCandidates survive only if that response carries them.
					gamePropertiesJsonCollection = newGamePropertiesJson;
					gamePropertiesJsonCollection.put(
							absentGameIdsLastUpdateTimeKey,
							System.currentTimeMillis());
					gamePropertiesJsonCollection.put(
							existingGameIdsLastUpdateTimeKey,
							System.currentTimeMillis());
				} else {
					// For types 1 and 2, returned entries overwrite cached ones key by key, and
					// entries the server did not return are kept.
					for (Iterator<String> it = newGamePropertiesJson.keys(); it.hasNext();) {
						String key = it.next();
						gamePropertiesJsonCollection.put(key, newGamePropertiesJson.get(key));
					}
					// Only type 1 restarts the window for games that lacked an id. Type 2 leaves
					// it running so that window can still expire.
					if (type == 1) {
						gamePropertiesJsonCollection.put(
								absentGameIdsLastUpdateTimeKey,
								System.currentTimeMillis());
					}
				}

				// 更新内存中的游戏信息
				StringBuilder gameListBuffer = new StringBuilder("gamelist`");
				// Appends each known id followed by '_'. Example: ids 12 and 34 give
				// "gamelist`12_34_", which takeStatisticsForGameListIfNeeded turns into
				// "gamelist`12_34``".
				for (InstalledGameInfo igi : getInstalledGameList()) {
					if (gamePropertiesJsonCollection.has(igi.packageInfo.packageName)) {
						setPropertiesForInstalledGameInfo(gamePropertiesJsonCollection, igi);
						// A gameId of -1 means the game has no id yet, so it is left out of the
						// statistics string.
						if (igi.gameId != -1) {
							gameListBuffer.append(igi.gameId).append('_');
						}
					}
				}

				// 更新prefs中的游戏数据
				mPrefs.edit()
						.putString("pref_game_id_info",
								gamePropertiesJsonCollection.toString()).commit();

				// 统计gamelist相关信息
				takeStatisticsForGameListIfNeeded(gameListBuffer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.UPDATE_GAME_INFO_JSON_LOCK.unlock();
			broadcastForNotificationPushService();
		}
	}

	/**
	 * @param gameListBuffer
	 */
	private void takeStatisticsForGameListIfNeeded(StringBuilder gameListBuffer) {
		// Same ending as the app list: the trailing '_' becomes '`' and one more '`' is added.
		// With no ids the result is "gamelist```".
		if (gameListBuffer.lastIndexOf("_") != -1) {
			gameListBuffer.setCharAt(gameListBuffer.length() - 1, '`');
			gameListBuffer.append('`');
		} else {
			gameListBuffer.append("``");
		}
		
		String gameList = gameListBuffer.toString();
		
		String oldGameList = mPrefs.getString("pref_gamelist", null);
		if (oldGameList == null || oldGameList.hashCode() != gameList.hashCode()) {
			mPrefs.edit().putString("pref_gamelist", gameList).commit();
		}
	}

	/**
	 * Records the current time under "pre_key_client_start_up_last_time", then broadcasts
	 * NOTIFICATION_PUSH_START_SERVICE_TYPE.
	 */
	private void broadcastForNotificationPushService() {
		// 刷新轮训启动时间
		mApp.getSharedPreferences("BrivoViaClient",
				Context.MODE_PRIVATE)
				.edit()
				.putLong("pre_key_client_start_up_last_time",
						new Date().getTime()).commit();
		
		// 广播启动推送服务
		Intent intent = new Intent();
		intent.setAction(NOTIFICATION_PUSH_START_SERVICE_TYPE);
		mApp.sendBroadcast(intent);
	}

	/**
	 * Chooses which games to request and returns 0 for all games, 1 for new games plus those with
	 * id -1, or 2 for new games only. Example with max 24h and min 1h: a collection stamped 10h
	 * ago with the absent stamp 30min ago gives 2, an absent stamp 2h ago gives 1, and a
	 * collection stamped 25h ago gives 0.
	 */
	private int collectGameCandidates(
			JSONObject gamePropertiesJsonCollection,
			JSONObject candidateInstalledGames, String absentGameIdsLastUpdateTimeKey,
			String existingGameIdsLastUpdateTimeKey, long now) throws JSONException {
		int type;
		// getLong throws JSONException when "max_effective_time" is missing, and the caller's
		// catch then ends that refresh.
		if (gamePropertiesJsonCollection.has(existingGameIdsLastUpdateTimeKey)
				&& (now - gamePropertiesJsonCollection.getLong(existingGameIdsLastUpdateTimeKey)) < gamePropertiesJsonCollection
						.getLong("max_effective_time")) {
			if (gamePropertiesJsonCollection
					.has(absentGameIdsLastUpdateTimeKey)
					&& (now - gamePropertiesJsonCollection
							.getLong(absentGameIdsLastUpdateTimeKey)) < gamePropertiesJsonCollection
							.getLong("min_effective_time")) {
				// 缺少游戏id的游戏仍在最小有效时间内，只请求新增游戏
				for (InstalledGameInfo igi : getInstalledGameList()) {
					if (!gamePropertiesJsonCollection.has(igi.packageInfo.packageName)) {
						candidateInstalledGames.put(
								igi.packageInfo.packageName,
								createInstalledGameInfoJSONObject(igi));
					}
				}
				type = 2;
			} else {
				// 在未过期的情况下，对于游戏为新增游戏和在上次调用缺少游戏id的游戏
				for (InstalledGameInfo igi : getInstalledGameList()) {
					if (!gamePropertiesJsonCollection.has(igi.packageInfo.packageName)) {
						candidateInstalledGames.put(
								igi.packageInfo.packageName,
								createInstalledGameInfoJSONObject(igi));
					} else {
						JSONObject gameInfoJson = gamePropertiesJsonCollection
								.getJSONObject(igi.packageInfo.packageName);
						if (gameInfoJson.has("game_id")
								&& gameInfoJson.getInt("game_id") == -1) {
							candidateInstalledGames.put(
									igi.packageInfo.packageName,
									createInstalledGameInfoJSONObject(igi));
						}
					}
				}
				type = 1;
			}

		} else {
			// 游戏属性信息不存在或已过期，所有已安装游戏重新请求一次
			for (InstalledGameInfo igi : getInstalledGameList()) {
				candidateInstalledGames.put(igi.packageInfo.packageName,
						createInstalledGameInfoJSONObject(igi));
			}
			type = 0;
		}

		return type;
	}

	/**
	 * 将一个游戏的部分属性更新到缓存中
	 * 
	 * @param pkgName
	 * @param gameId
	 * @param gameName
	 */
	public void addGameInfoJsonToCollection(final String pkgName, final int gameId,
			final String gameName) {
		try {
			final JSONObject jsonObject = new JSONObject();
			jsonObject.put("game_id", gameId);
			jsonObject.put("game_name", gameName);
			// tryLock lets the caller write at once when the lock is free. Otherwise the write
			// runs later on TaskExecutor, after the running refresh, so this entry overwrites
			// whatever that refresh saved for the package.
			if (UPDATE_GAME_INFO_JSON_LOCK.tryLock()) {
				try {
					updateGameInfoJsonCollection(pkgName, jsonObject);
				} finally {
					UPDATE_GAME_INFO_JSON_LOCK.unlock();
				}
			} else {
				TaskExecutor.executeTask(new Runnable() {
					@Override
					public void run() {
						InstalledGamesHelper.this.UPDATE_GAME_INFO_JSON_LOCK
								.lock();
						try {
							updateGameInfoJsonCollection(pkgName, jsonObject);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							InstalledGamesHelper.this.UPDATE_GAME_INFO_JSON_LOCK
									.unlock();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads, changes and rewrites the whole JSON. Callers hold the lock so that two writers do not
	 * overwrite each other's changes.
	 */
	private void updateGameInfoJsonCollection(String pkgName, JSONObject jsonObject)
			throws JSONException {
		JSONObject gameInfoJsonCollection = new JSONObject(mPrefs.getString(
				"pref_game_id_info", "{}"));
		gameInfoJsonCollection.put(pkgName, jsonObject);
		mPrefs.edit()
				.putString("pref_game_id_info",
						gameInfoJsonCollection.toString()).commit();
	}

	/**
	 * 为每个apk创建一个摘要信息(包含文件大小，渠道号)
	 * 
	 * @param installedGameInfo
	 * @return
	 * @throws JSONException
	 */
	private JSONObject createInstalledGameInfoJSONObject(
			InstalledGameInfo installedGameInfo) throws JSONException {
		JSONObject installedGameInfoJson = new JSONObject();
		// The request carries the size of the installed APK file at sourceDir and the channel id.
		// File.length gives 0 if the file does not exist.
		File apkFile = new File(
				installedGameInfo.packageInfo.applicationInfo.sourceDir);
		String ch=BusinessUtil.getChannelId(mApp, installedGameInfo.packageInfo.packageName);
		installedGameInfoJson.put("file_size", apkFile.length());
	    installedGameInfoJson.put("ch",ch);  
		return installedGameInfoJson;
	}

	/**
	 * 更新游戏信息
	 * @param force 是否强制刷新
	 */
	public void updateGameInfo(final boolean force) {
		// 7,200,000 ms is two hours. Nothing happens until property data has been saved at least
		// once.
		long lastUpdateTime = mPrefs.getLong("pref_game_info_last_update_time", 0);
		// 有游戏属性并且超过两小时或强制刷新
		if (mPrefs.contains("pref_game_id_info")
				&& (force || (System.currentTimeMillis() - lastUpdateTime) > 7200000)) {
			TaskExecutor.executeTask(new Runnable() {
				@Override
				public void run() {
					try {
						InstalledGamesHelper.this.UPDATE_GAME_INFO_JSON_LOCK.lock();
						JSONArray jsonArray = new JSONArray();
						// Only games with an id take part, so the request is skipped when no
						// installed game has one yet.
						for (InstalledGameInfo igi : mInstalledGameList) {
							if (igi.gameId != -1) {
								jsonArray.put(igi.gameId);
							}
						}
						if (jsonArray.length() > 0) {
							JSONObject gameInfoObject = NetService.getGameInfo(jsonArray,
									mApp);
							if (gameInfoObject != null) {
								mPrefs.edit()
										.putString("pref_game_info",
												gameInfoObject.toString())
										.commit();
								mPrefs.edit()
										.putLong(
												"pref_game_info_last_update_time",
												System.currentTimeMillis())
										.commit();
								mGameInfo = gameInfoObject;
							}
						}
					} finally {
						InstalledGamesHelper.this.UPDATE_GAME_INFO_JSON_LOCK
								.unlock();
					}
				}
			});
		}
	}

	public JSONObject getGameInfo() {
		// The cached info is loaded from preferences lazily. If the stored string fails to parse,
		// the previous value is returned, and it can be null.
		if (mGameInfo == null || mGameInfo.length() < 1) {
			String gameInfoStr = mPrefs.getString("pref_game_info", null);
			if (gameInfoStr != null) {
				try {
					mGameInfo = new JSONObject(gameInfoStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				mGameInfo = new JSONObject();
			}
		}
		return mGameInfo;
	}

	/**
	 * @return the mInstalledGameList
	 */
	public List<InstalledGameInfo> getInstalledGameList() {
		// Returns the live field, so callers see later changes, and a rebuild replaces the list
		// they hold.
		return mInstalledGameList;
	}

	/**
	 * @return the mInstalledGameMap
	 */
	public Map<String, InstalledGameInfo> getInstalledGameListMap() {
		return mInstalledGameMap;
	}

	public InstalledGameInfo getInstalledGameByPackageName(String pkgName) {
		return mInstalledGameMap.get(pkgName);
	}

	/**
	 * Removes the entry from both the map and the list so they stay in step.
	 */
	public InstalledGameInfo removeInstalledGameByPackageName(String pkgName) {
		InstalledGameInfo installedGameInfo = mInstalledGameMap.remove(pkgName);
		if (installedGameInfo != null) {
			mInstalledGameList.remove(installedGameInfo);
		}
		return installedGameInfo;
	}

	/**
	 * 判断一个包名是否为游戏
	 * 
	 * @param pkgName
	 * @return
	 */
	public boolean isGame(String pkgName) {
		BrivoViaPkgsDAO pkgsDao = mApp.getBrivoViaPkgsDAO(false);
		// A package is a game if it is in the map, or if the DAO knows it and it is not this app.
		// Either way, a filtered name is rejected. The DAO may be null here, which the check
		// allows for.
		return (mInstalledGameMap.containsKey(pkgName)
				|| (pkgsDao != null && pkgsDao.existsPkgName(pkgName)
				   && !mApp.getPackageName().equals(pkgName))) && !mFilteredPkgNameSet.contains(pkgName);
	}

	/**
	 * 添加一个安装包到游戏包集合中
	 * 
	 * @param installedGameInfo
	 */
	public void addInstalledGameByPackageName(InstalledGameInfo installedGameInfo) {
		// When the package is already known, the given object is removed from the list first so
		// that it is not added twice.
		if (mInstalledGameMap.containsKey(installedGameInfo.packageInfo.packageName)) {
			mInstalledGameList.remove(installedGameInfo);
		}
		mInstalledGameList.add(installedGameInfo);
		mInstalledGameMap.put(installedGameInfo.packageInfo.packageName, installedGameInfo);
	}

	/**
	 * 启动重复执行的任务
	 */
	public void runRepeatableTasksIfNeeded() {
		// The flag keeps a second call from starting another thread while one is running.
		if (!mRepeatableTaskRunning) {
			mRepeatableTaskRunning = true;
			mRepeatableTask = new Thread() {

				@Override
				public void run() {
					while (mRepeatableTaskRunning) {
						try {
							if (mApp.getNetworkState() != NetworkState.UNAVAILABLE) {
								filterGamesFromInstalledApps();
								// 网络可用，更新游戏信息
								if (getInstalledGameList().size() > 0) {
									updateGameInfo(false);
								}
							}
							// Waits 120,000 ms (two minutes) between passes. An interrupt from
							// reset ends the wait, and the loop then sees the cleared flag.
							Thread.sleep(120000);
						} catch (InterruptedException e) {
							// Nothing to do;
						} catch (Exception e) {
							// 防止意外的非线程中断错误使任务终止
							e.printStackTrace();
						}
					}
				}
			};
			mRepeatableTask.setName("RepeatableTask");
			mRepeatableTask.setPriority(Thread.MIN_PRIORITY);
			mRepeatableTask.start();
		}
	}

	/**
	 * 停止重复执行的任务
	 */
	public void reset() {
		// Clearing the flag before interrupting makes the woken thread leave its loop instead of
		// starting another pass.
		if (mRepeatableTaskRunning) {
			mRepeatableTaskRunning = false;
			if (mRepeatableTask != null) {
				mRepeatableTask.interrupt();
				mRepeatableTask = null;
			}
		}
	}

	/**
	 * 判断指定的gameid对应的游戏是否已安装
	 * 
	 * @param gameId
	 * @return
	 */
	public boolean hasGame(int gameId) {
		// Linear scan over the list. Passing -1 matches any installed game that has no id yet.
		for (InstalledGameInfo igi : mInstalledGameList) {
			if (igi.gameId == gameId) {
				return true;
			}
		}
		return false;
	}
}
