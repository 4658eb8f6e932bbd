/*
 * Shows the app-management screen as an expandable list with four groups: downloading, downloaded,
 * update and installed. A loader supplies the download records, which are split into the first two
 * groups. The update group is filled on a background thread: the installed packages are sent to a
 * network service, and the reply is filtered and posted back to the handler's thread. The
 * installed group comes from the game booster helper. Service, Api and broadcast callbacks are
 * registered in onCreate and removed in onDestroy, and each one either reloads through the loader
 * or edits one group in place. The mExpandPosition, isExpand and isFirstLoad fields decide which
 * single group a finished load expands.
 */
package com.brivovia.gamecenter.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.DownloadAppLoader;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.DownloadAdapter;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.imageload.AppIconLoader;
import com.brivovia.gamecenter.listener.OnItemButtonClickListener;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.UpgradableAppInfo;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.CheckPendingDownloadTaskService;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<DownloadRecord>>,
		OnItemButtonClickListener, DownloadService.DownloadStateChangeCallback,
		CheckPendingDownloadTaskService.AddWebTaskCallback, Api.OnGetFeatureDeatialsCallback{
	
	/**
	 * Column id sent to getFeatureDetails; the title in its reply becomes the adapter's header for
	 * the downloading group.
	 */
	public static final String DOWNLOADING_COLMID = "featured-games.downloading";
	
	/**
	 * Column id for the bottom button; the reply's title is kept for that button's statistics and
	 * its featured-detail page.
	 */
	private static final String BUTTOM_COLMID = "featured-games.filemanager.morehotgames";
	
	private FloatingGroupExpandableListView mListView;
	private DownloadAdapter mAdapter;

	/**
	 * Built once in onCreate and returned by onCreateLoader for id 0, so reloadContent and
	 * onPrepare trigger a new onLoadFinished by calling onContentChanged on it.
	 */
	private DownloadAppLoader mLoader;
	/**
	 * Stays true until a load expands a group; while it is true, the tab flag comes from
	 * uninstalled downloads and the new-task count check is skipped.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Built during field initialization, so posts from the background update task run on the
	 * thread that created the fragment.
	 */
	private Handler mHandler = new Handler();
	
	private BrivoViaDAO mDao;
	
	private Api mApi;

	/**
	 * Set true by reloadContent and false by onPrepare, so a reload caused by a download being
	 * prepared does not re-expand a group.
	 */
	private boolean isExpand = true;
	private MyReceiver mReceiver = new MyReceiver();

	/**
	 * Index of the expanded group: read from the activity in onCreateView and updated by the
	 * expand listener and by expandGroup; a negative value lets the first load pick a group.
	 */
	private int mExpandPosition;
	/**
	 * Total record count from the previous load; a larger count on a later load means a task was
	 * added.
	 */
	private int currentTaskCount;
	
	/**
	 * Both titles are filled asynchronously by onGetFeatureDeatials and stay null until their
	 * reply arrives.
	 */
	private String downloadingFeaturedTitle;
	private String buttomFeaturedTitle;
	
	/**
	 * Receives the reply to the more_detail button's getAppDetail request; an empty detail URL
	 * falls back to gotoHomePage.
	 */
	private Api.OnGetAppDetailCallback mOnGetAppDetailCallback = new Api.OnGetAppDetailCallback() {
		
		@Override
		public void onGetAppDetail(int code, String detailUrl, String packname, String appName) {
			if(TextUtils.isEmpty(detailUrl)) {
				gotoHomePage(appName);
			} else {
				intentAppDetail(detailUrl, packname, appName);
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every registration below has a matching unregister in onDestroy, so the callbacks
		// outlive view recreation but end with the fragment; the receiver is registered on the
		// activity and needs it attached.
		mLoader = new DownloadAppLoader(getActivity());
		mDao = BrivoViaApplication.getInstance().getBrivoViaDAO();
		CheckPendingDownloadTaskService.registerAddWebTaskCallback(this);
				
        mApi = new Api(getActivity(),BrivoViaApplication.getInstance().getCustomUA());
        mApi.registerOnGetFeatureDeatialsCallback(this);
        mApi.registerOnGetAppDetailCallback(mOnGetAppDetailCallback);
		DownloadService.registerDownloadStateChangeCallback(this);
		registerMyReceiver();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		CheckPendingDownloadTaskService.unregisterAddWebTaskCallback(this);
		DownloadService.unregisterDownloadStateChangeCallback(this);
		// The receiver was registered on the activity, so it must be unregistered through it as
		// well.
		getActivity().unregisterReceiver(mReceiver);
		mHandler.removeMessages(0);
		if(mApi != null) {
			mApi.unregisterOnGetAppDetailCallback(mOnGetAppDetailCallback);
			mApi.unregisterOnGetFeatureDeatialsCallback(this);
			mApi.setNullable(null);
			mApi = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The casts to AppManagerActivity mean this fragment only works inside that activity.
		mExpandPosition = ((AppManagerActivity)getActivity()).getExpandGroupPosition();
		View rootView = inflater.inflate(R.layout.download_fragment_view, container, false);
		String downloading = getActivity().getResources().getString(R.string.downloading);
		String downloaded = getActivity().getResources().getString(R.string.downloaded);
		String update = getActivity().getResources().getString(R.string.update);
		String installed = getActivity().getResources().getString(R.string.installed);
		mListView = (FloatingGroupExpandableListView) rootView.findViewById(R.id.download_list);
		// The order fixes the group indices (0 downloading, 1 downloaded, 2 update, 3 installed);
		// expandGroup(…, 0/1), removeItem(2, i) and the get(0)/get(1) reads depend on it.
		final String[] groups = new String[]{downloading, downloaded, update, installed};
		mAdapter = new DownloadAdapter(getActivity(), groups, this, BrivoViaApplication.getInstance().getBoundDownloadService());
		WrapperExpandableListAdapter wrapperExpandableListAdapter = new WrapperExpandableListAdapter(mAdapter);
		mListView.setAdapter(wrapperExpandableListAdapter);
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Selection is handed to the adapter, and returning true marks the click as
				// handled.
				mAdapter.setChildSelectedItem(groupPosition, childPosition);
				return true;
			}

		});
		// only one group is expanded at a time
		mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				// Storing the position lets a later load re-expand the group the user opened.
				mExpandPosition = groupPosition;
				for (int i = 0; i < groups.length; i++) {
					if (groupPosition != i) {
						mListView.collapseGroup(i);
					}
				}
			}
		});
		rootView.findViewById(R.id.bottom_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The statistic carries the title and two empty strings; the title is null if its
				// feature reply has not arrived yet.
				String[] params = new String[3];
            	params[0] = buttomFeaturedTitle;
            	params[1] = "";
            	params[2] = "";
            	BrivoViaApplication.getInstance().addStat("btn_more_hot", params);
            	HashMap<String, String> statisticsMap = new HashMap<String, String>();
            	statisticsMap.put("primary", buttomFeaturedTitle);
            	Util.openFeaturedDetail(getActivity(), BUTTOM_COLMID, statisticsMap);
			}
		});
		// With id 0 this returns mLoader, whose results reach onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
		// The installed list is set synchronously, while the update list and the titles arrive
		// later through their own callbacks.
		mAdapter.setInstalledAppLists(BrivoViaApplication.getInstance().getGameBoosterHelper().getInstalledAppList());
		getUpdateAppList();
		getFeaturedTitle();
		// This uses whatever title is already stored; a later feature reply updates the adapter
		// again.
		mAdapter.setDownloadingFeatureTitle(downloadingFeaturedTitle);
		return rootView;
	}
	
	public Loader<List<DownloadRecord>> onCreateLoader(int id, Bundle args) {
		return mLoader;
	}
	
	public void onLoadFinished(Loader<List<DownloadRecord>> loader, List<DownloadRecord> data) {
		// Downloading, stopped and preparing records go to group 0, and every other state goes to
		// group 1.
		ArrayList<DownloadRecord> downloading = new ArrayList<DownloadRecord>();
		ArrayList<DownloadRecord> downloaded = new ArrayList<DownloadRecord>();
		for (DownloadRecord downloadRecord : data) {
			if(downloadRecord.state == DownloadRecord.STATE_DOWNLOADING || downloadRecord.state == DownloadRecord.STATE_STOP || downloadRecord.state == DownloadRecord.STATE_PREPARE) {
				downloading.add(downloadRecord);
			} else {
				downloaded.add(downloadRecord);
			}
		}
		
		List<List<DownloadRecord>> list = new ArrayList<List<DownloadRecord>>();
		list.add(downloading);
		list.add(downloaded);
		mAdapter.setDownloadRecordList(list);
		
		// Example: the previous load had 3 records and this one has 4, so the tab is flagged and,
		// if isExpand, group 0 is expanded.
		if(!isFirstLoad) {
			int count = downloading.size() +downloaded.size();
			if(count > currentTaskCount) {
				((AppManagerActivity)getActivity()).updateTab(true);
				if(isExpand) {
					expandGroup(false, 0);
				}
			}
		}
		// Updated after the comparison so the next load is measured against this one.
		currentTaskCount = downloading.size() +downloaded.size();
		
		boolean hasNotInstalled = false;
		// Only the first load sets the tab flag, and only if some downloaded record is not
		// installed.
		if(isFirstLoad) {
			hasNotInstalled = hasNoinstallDownloadRecord(downloaded);
			 ((AppManagerActivity)getActivity()).updateTab(hasNotInstalled);
		}
        // A stored non-negative position wins. Otherwise only the first load chooses: for example,
        // with mExpandPosition -1 and an uninstalled download present, group 1 opens; with none,
        // group 0. isFirstLoad is cleared only when a group is expanded here.
        if(isExpand) {
			 if(mExpandPosition >= 0) {
				 expandGroup(false, mExpandPosition);
				isFirstLoad = false;
			 } else if (isFirstLoad) {
				 int group = 0;
				 if(hasNotInstalled) {
					 group = 1;
				 } 
				 expandGroup(false, group);
				 isFirstLoad = false;
			 } 
		}
		
    }
	
	/**
	 * Stops at the first downloaded record that Util reports as not installed; an empty list gives
	 * false.
	 */
	private boolean hasNoinstallDownloadRecord(ArrayList<DownloadRecord> list) {
		boolean flag = false;
		for (DownloadRecord downloadRecord : list) {
			if(Util.isDownloadRecordNotInstall(getActivity(), downloadRecord)){
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	private void getFeaturedTitle(){
		// Both replies come back through onGetFeatureDeatials, in any order, and are told apart by
		// their column id.
		mApi.getFeatureDetails(getActivity(), 0, 0, BUTTOM_COLMID, "");
		mApi.getFeatureDetails(getActivity(), 0, 0, DOWNLOADING_COLMID, "");

	}
	
	public void onLoaderReset(Loader<List<DownloadRecord>> loader) {
		mAdapter.setDownloadRecordList(null);
	}
	
	/**
	 * Dispatches on the clicked view's id; groupPosition and childPosition are the adapter
	 * positions of the row.
	 */
	public void OnItemButtonClick(View v, int groupPosition, int childPosition) {
		HashMap<String, String> statisticsMap = new HashMap<String, String>();
		switch (v.getId()) {
		case R.id.down_btn:
			((AppManagerActivity)getActivity()).updateTab(false);
		    break;
		    
		case R.id.more_delete:
			// Both positions are checked against the adapter's current lists, so a click on a row
			// that has since gone removes nothing.
			if(groupPosition <= mAdapter.getDownloadRecords().size()-1) {
				if(childPosition <= mAdapter.getDownloadRecords().get(groupPosition).size()-1) {
				    DownloadRecord downloadRecord = mAdapter.getDownloadRecords().get(groupPosition).get(childPosition);
				    if(groupPosition == 0) {
				    	// The statistic key differs between the downloading group (0) and the
				    	// other group.
				    	BrivoViaApplication.getInstance().addStat(
				    			"btn_delete`xz_zxz`" + Integer.toString(downloadRecord.gameId) + "`"
							        );
				    } else {
				    	BrivoViaApplication.getInstance().addStat(
				    			"btn_delete`xz_yxz`" + Integer.toString(downloadRecord.gameId) + "`"
							        );
				    }
					mAdapter.removeItem(groupPosition, childPosition);
					// Once both download groups are empty, the tab flag is cleared.
					int size = mAdapter.getDownloadRecords().get(0).size();
					int size2 = mAdapter.getDownloadRecords().get(1).size();
					if(size+size2 == 0) {
						((AppManagerActivity)getActivity()).updateTab(false);
					}
				}
			}
			break;
		case R.id.update_btn:
			// childPosition indexes the upgradable list directly; getAppName gives null unless
			// groupPosition is the update group.
			statisticsMap.put("primary", getAppName(groupPosition, childPosition));
			statisticsMap.put("value", String.valueOf(mAdapter.getUpgradableAppLists().get(childPosition).game_id));
			BrivoViaApplication.getInstance().addStat("btn_updateapp", statisticsMap);
			mAdapter.upgradeApp(mAdapter.getUpgradableAppLists().get(childPosition));
			break;
		case R.id.more_new:
			statisticsMap.put("primary", getAppName(groupPosition, childPosition));
			int gameid = mAdapter.getUpgradableAppLists().get(childPosition).game_id;
			statisticsMap.put("value", String.valueOf(gameid));
			Util.openAppDetail(getActivity(), gameid, statisticsMap);
			BrivoViaApplication.getInstance().addStat("btn_whatsnew", statisticsMap);
			break;
		case R.id.more_ignore:
			statisticsMap.put("primary", getAppName(groupPosition, childPosition));
			statisticsMap.put("value", String.valueOf(mAdapter.getUpgradableAppLists().get(childPosition).game_id));
		    BrivoViaApplication.getInstance().addStat("btn_ignore", statisticsMap);
			// Ignoring stores the offered version code under the package name; getUpdateAppList
			// skips an entry whose stored value equals the offered version, so a newer version
			// shows again.
			UpgradableAppInfo info = mAdapter.getUpgradableAppLists().get(childPosition);
			Prefs.putObj(info.pkg, Integer.valueOf(info.version_code));
			mAdapter.removeItem(groupPosition, childPosition);
			break;
			
		case R.id.more_detail:
			// The detail URL arrives asynchronously in mOnGetAppDetailCallback.
			getAppDetailUrl(groupPosition, childPosition);
			break;
		}
	}
	
	/**
	 * Optionally reloads, then expands only the requested group and collapses the rest; a negative
	 * group expands nothing but is still stored as the position.
	 */
	private void expandGroup(boolean isContentChanged, int group) {
		if (isContentChanged) {
			reloadContent();
		}
		if (group >= 0) {
			for (int i = 0; i < mAdapter.getGroupCount(); i++) {
				if (i == group) {
					mListView.expandGroup(i);
				} else {
					mListView.collapseGroup(i);
				}
			}
		}
		mExpandPosition = group;
	}
	
	/**
	 * A task added from the web reloads the list and allows a group to be re-expanded.
	 */
	public void onAddWebTask() {
		reloadContent();
	}
	
	/**
	 * Does nothing unless the fragment is attached; isExpand is set before the reload so the
	 * resulting load may expand a group.
	 */
	public void reloadContent() {
		if(isAdded()) {
			if(mLoader != null) {
				isExpand = true;
			    mLoader.onContentChanged();
			}
		}
	}
	
	/**
	 * The stored position is applied by the next load when isExpand is true.
	 */
	public void setExpandPosition(int expandPosition) {
		mExpandPosition = expandPosition;
	}
	
	/**
	 * Runs on TaskExecutor. It sends {pkgName, versionCode} for each installed package, turns each
	 * key of the JSON reply into an entry, and keeps an entry only if that package is installed at
	 * a different version and not ignored. Entries that a pending download of the same version
	 * already covers are then removed, and the list is posted to the adapter.
	 */
	private void getUpdateAppList() {
		TaskExecutor.executeTask(new Runnable() {
			public void run() {
				final List<UpgradableAppInfo> upgradableApps = new ArrayList<UpgradableAppInfo>();
				JSONArray jsonArray;
				List<PackageInfo> apps = Util.getInstalledPackageInfoList(BrivoViaApplication.getInstance());
				// Stops if the fragment was detached while packages were listed; nothing is
				// posted.
				if(DownloadFragment.this.getActivity() == null) {
					return;
				}
				PackageManager pm = BrivoViaApplication.getInstance().getPackageManager();
				// If the package list is null, nothing is posted and the adapter keeps its
				// previous update list.
				if(apps != null) {
					try {
						jsonArray= new JSONArray();
						for (PackageInfo pi : apps) {
							JSONObject obj = new JSONObject();
							obj.put("pkgName", pi.packageName);
							obj.put("versionCode",
								    pi.versionCode);
						    jsonArray.put(obj);
						}
						JSONObject json = NetService.getUpgradableApps(Util.getVersionName(BrivoViaApplication.getInstance()),
								Util.getAppUUID(BrivoViaApplication.getInstance()),
								BusinessUtil.getChannelId(BrivoViaApplication.getInstance()), 
								jsonArray,BrivoViaApplication.getInstance());
						// A null reply returns without posting, leaving the old list in place.
						if(json == null) {
							return;
						}
						for(@SuppressWarnings("unchecked") Iterator<String> keys = json.keys(); keys.hasNext();) {
					        String key = keys.next();
					        JSONObject body = json.getJSONObject(key);
					        UpgradableAppInfo upgradableAppinfo = new UpgradableAppInfo();
					        upgradableAppinfo.pkg = key;
					        upgradableAppinfo.category_type = body.getString("category");
					        upgradableAppinfo.category_id = body.getString("categoryId");
					        upgradableAppinfo.game_type = body.getString("gameType");
					        upgradableAppinfo.game_id = body.getInt("gameId");
					        upgradableAppinfo.description = body.getString("description");
					        upgradableAppinfo.size = body.getInt("size");
					        upgradableAppinfo.version_name = body.getString("versionName");
					        upgradableAppinfo.version_code = body.getInt("versionCode");
					        upgradableAppinfo.signature = body.getString("sig");
					        upgradableAppinfo.app_url = body.getString("appUrl");
					        upgradableAppinfo.icon_url = body.getString("iconUrl");
					        
					        // Null when the package is not installed or is already at the offered
					        // version; either way the entry is dropped.
					        PackageInfo pkgInfo = findPackageInfo(upgradableAppinfo.pkg, upgradableAppinfo.version_code, apps);
					        if(pkgInfo != null){
					            upgradableAppinfo.old_version_name = pkgInfo.versionName;
					            upgradableAppinfo.old_version_code = pkgInfo.versionCode;
					            upgradableAppinfo.label = pkgInfo.applicationInfo
										.loadLabel(pm).toString();
					            // An out-of-memory error while loading the icon is logged, and the
					            // entry is kept without an icon.
					            try {
					            	upgradableAppinfo.icon = pkgInfo.applicationInfo
										 .loadIcon(pm);
					            } catch (OutOfMemoryError e) {
									e.printStackTrace();
								}
					            
					            // 判断这个应用是否是被隐藏起来的
								 int showVersionCode = Prefs.getSharedPreferences().getInt(upgradableAppinfo.pkg, 0);
								 // getInt defaults to 0. Example: after ignoring version 57 the
								 // stored value is 57, so an offer of 57 is skipped and an offer
								 // of 58 is shown.
								 if (showVersionCode != upgradableAppinfo.version_code) {
									 upgradableApps.add(upgradableAppinfo);
								 }
					        }  
				        }
						// For each stored download record, any offered update with the same
						// package and version that is not complete is removed from the update
						// list.
						List<DownloadRecord> downloadRecords = mDao.loadDownloadRecordListByState(-1);
						if(downloadRecords != null) {
							for (DownloadRecord downloadRecord : downloadRecords) {
								List<UpgradableAppInfo>temp = new ArrayList<UpgradableAppInfo>();
								for (UpgradableAppInfo upgradableAppinfo : upgradableApps) {
									if (downloadRecord.pkgName.equals(upgradableAppinfo.pkg)) {
										if (downloadRecord.versionCode == upgradableAppinfo.version_code && downloadRecord.state != DownloadRecord.STATE_COMPLETE) {
											temp.add(upgradableAppinfo);
										}
									}
								}
								if(temp.size() >0) {
									upgradableApps.removeAll(temp);
								}
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Posted to the handler so the adapter is changed on its own thread rather
					// than the executor's.
					mHandler.post(new Runnable() {
						public void run() {
						    mAdapter.setUpgradableAppLists(upgradableApps);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Returns the first installed package with this name whose version differs from versionCode; a
	 * matching version gives null.
	 */
	private PackageInfo findPackageInfo(String pkg, int versionCode, List<PackageInfo> apps){
	     
		 PackageInfo result = null;
		 for(PackageInfo pkgInfo : apps){
			 if(pkgInfo.packageName.equals(pkg)){
				 if(versionCode != pkgInfo.versionCode){
				     result = pkgInfo;
				     break;
				 }
			 }
		 }
		 return result;
	 }
	
	/**
	 * If the downloaded group (index 1) holds a record for pkg, the whole list is reloaded.
	 */
	private void resetDownloadList(String pkg) {
		List<List<DownloadRecord>> downloadRecords = mAdapter.getDownloadRecords();
		if(downloadRecords != null) {
			if(downloadRecords.get(1).size() > 0) {
				for (DownloadRecord downloadRecord : downloadRecords.get(1)) {
					if(downloadRecord.pkgName.equals(pkg)) {
						reloadContent();
						break;
					} 
				}
			}
		}
	}
	
	/**
	 * Removes the first update entry for pkg from group 2, the update group.
	 */
	private void resetUpdateAppList(String pkg) {
		List<UpgradableAppInfo> upgradableAppInfos = mAdapter.getUpgradableAppLists();
		if(upgradableAppInfos != null) {
			for (int i = 0; i < upgradableAppInfos.size(); i++) {
				UpgradableAppInfo upgradableAppinfo = upgradableAppInfos.get(i);
				if(upgradableAppinfo.pkg.equals(pkg)) {
					mAdapter.removeItem(2, i);
					break;
				} 
			}
		}
	}
	/**
	 * Resets the helper's checked apps before reading the installed list again.
	 */
	private void resetInstalledAppList() {
		BrivoViaApplication.getInstance().getGameBoosterHelper().resetCheckedApp();
		mAdapter.setInstalledAppLists(BrivoViaApplication.getInstance().getGameBoosterHelper().getInstalledAppList());
	}
	
	/**
	 * The name and package are read before the asynchronous request; the reply goes to
	 * mOnGetAppDetailCallback.
	 */
	private void getAppDetailUrl(int group, int child) {
		String packName = getAppPackageName(group, child);
		mApi.getAppDetail(getActivity(), packName, getAppName(group, child));
	}
	
	private String getAppName(int group, int child) {
		String appName = null;
		// The update group reads the upgradable list and the installed group the installed list;
		// any other group yields null.
		if(group == DownloadAdapter.GROUP_UPDATE) {
			appName = mAdapter.getUpgradableAppLists().get(child).label;
		} else if(group == DownloadAdapter.GROUP_INSTALLED) {
			appName = mAdapter.getInstalledAppLists().get(child).getAppName();
		}
		return appName;
	}
	
	/**
	 * The update group reads the upgradable list and every other group the installed list; a null
	 * or empty name becomes "".
	 */
	private String getAppPackageName(int group, int child) {
		String packagename = null;
		if(group == DownloadAdapter.GROUP_UPDATE) {
			packagename = mAdapter.getUpgradableAppLists().get(child).pkg;
		} else {
			packagename = mAdapter.getInstalledAppLists().get(child).getPackageName();
		} 
		if(TextUtils.isEmpty(packagename)) {
			packagename = "";
		}
		return packagename;
	}
	/**
	 * A market URL is rebuilt from the package name, or falls back to the home page when there is
	 * none; any other URL is parsed for the game id.
	 */
	private void intentAppDetail(String detailUrl, String packagename, String appName) {
		if(detailUrl.startsWith("market://")) {
			if(TextUtils.isEmpty(packagename)) {
				gotoHomePage(appName);
			} else {
			    String url = "market://details?id=" + packagename;
			    Util.openMarketUrl(getActivity(), url);
			}
		} else {
			// the game id is the last path segment before ".html?"
			String withoutScheme = detailUrl.replace("http://", "");
			int index = withoutScheme.lastIndexOf("/");
			String gameid = withoutScheme.substring(index+1, withoutScheme.indexOf(".html?"));
			HashMap<String, String> detailStatistics = new HashMap<String, String>();
			detailStatistics.put("primary", appName);
			detailStatistics.put("value", gameid);
			BrivoViaApplication.getInstance().addStat("btn_detail", detailStatistics);
			HashMap<String, String> updateStatistics = new HashMap<String, String>();
			updateStatistics.put("primary", "btn_updateapp");
			Util.openAppDetail(getActivity(),  Integer.parseInt(gameid), updateStatistics);
		}
	}
	
	/**
	 * Records the detail statistic with only the app name, then asks the activity to send its back
	 * broadcast.
	 */
	private void gotoHomePage(String appName) {
		HashMap<String, String> statisticsMap = new HashMap<String, String>();
		statisticsMap.put("primary", appName);
		BrivoViaApplication.getInstance().addStat("btn_detail", statisticsMap);
		((AppManagerActivity)getActivity()).sendBackBroadcast(true);
	}

	/**
	 * Reloads when a download is being prepared, but clears isExpand so the user's expanded group
	 * is left alone.
	 */
	public void onPrepare(String pkg, int versionCode, long downloadedBytes, long fileLength) {
		if(isAdded()){
            if(mLoader != null) {
    			 mLoader.onContentChanged();
    			 isExpand = false;
    		}
        }
	}
	
	/**
	 * File length and progress do not trigger a reload here.
	 */
	public void onReceiveFileLength(String pkg, int versionCode, long fileLength) {
		
	}
	
	public void onProgressUpdate(String pkg, int versionCode,
			long downloadedBytes, long fileLength) {
		
	}
	
	public void onPause(String pkg, int versionCode) {
		
	}
	
	/**
	 * A download-resume callback, not the fragment lifecycle method: it reloads and expands the
	 * downloading group.
	 */
	public void onResume(String pkg, int versionCode) {
		expandGroup(true, 0);
	}
	
	public void onCancel(String pkg, int versionCode) {
	}
	
	/**
	 * Completion reloads, expands the downloaded group and, if the fragment is attached, flags the
	 * tab.
	 */
	public void onComplete(String pkg, int versionCode) {
		expandGroup(true, 1);
		if(isAdded()){
			((AppManagerActivity)getActivity()).updateTab(true);
		}
	}
	
	/**
	 * Handled the same way as completion.
	 */
	public void onError(String pkg, int versionCode) {
		expandGroup(true, 1);
		if(isAdded()){
			((AppManagerActivity)getActivity()).updateTab(true);
		}
	}
	
	/**
	 * Routes each title by column id; the downloading title is stored only once the adapter
	 * exists, that is, after the view has been created.
	 */
	@Override
	public void onGetFeatureDeatials(int code, List<App> list, int page,
			int totalCount, String ver, String imageUrl, String description,
			String title, String colmid) {
		if (colmid.equals(BUTTOM_COLMID)){
			buttomFeaturedTitle = title;
		} else if (colmid.equals(DOWNLOADING_COLMID)){
			if(mAdapter != null){
				this.downloadingFeaturedTitle = title;
				mAdapter.setDownloadingFeatureTitle(downloadingFeaturedTitle);
			}
		}
		
	}
	
	/**
	 * Listens on the activity for the two custom actions that MyReceiver handles.
	 */
	private void registerMyReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("installed_changed");
		filter.addAction("only_download_obb_success");
		getActivity().registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Type 0 refreshes the installed group, type 1 also checks the downloaded group, and type 2
	 * also drops the update entry and the cached icon for pkg. Other types are ignored.
	 */
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("installed_changed")) {
				int type = intent.getIntExtra("type", 0);
				String pkg = intent.getStringExtra("pkg");
				if(type == 0) {
					resetInstalledAppList();
				} else if (type == 1) {
					resetInstalledAppList();
					resetDownloadList(pkg);
				} else if(type == 2) {
					resetDownloadList(pkg);
					resetUpdateAppList(pkg);
					resetInstalledAppList();
					if (getActivity() != null) {
						AppIconLoader.getInstance(getActivity()).remove(pkg);
					}
				}
			} else if(intent.getAction().equals("only_download_obb_success")) {
				String name = intent.getStringExtra("name");
				// The name is joined to the message with no separating space.
				Toast.makeText(BrivoViaApplication.getInstance(), name+ "files download completed", Toast.LENGTH_LONG).show();
				reloadContent();
			}
		}
		
	}
}
