/*
 * Starts game downloads either for one game id passed in an intent or by scanning public download
 * folders for marker files whose names carry "BrivoVia_" and a game id. Each id goes through
 * processDownloadTask, which fetches download info, waits briefly for the application's bound
 * DownloadService and starts the task there. It then posts to the registered AddWebTaskCallback
 * listeners on the main thread. A marker file is deleted only after its task is handled, so a
 * failed one is tried again on a later check. Folder scans run on TaskExecutor and set
 * fastDownloadStart, which processDownloadTask reads for its timing stat.
 */
package com.brivovia.gamecenter.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.NPK;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 扫描下载目录中的快速下载标记文件并启动对应下载任务的服务
 */
public class CheckPendingDownloadTaskService extends IntentService {
	public static final String ACTION_CHECK_PENDING_DOWNLOAD="com.brivovia.gamecenter.service.ACTION_CHECK_PENDING_DOWNLOAD";
	
	private Handler mHandler = new Handler();
	
	public CheckPendingDownloadTaskService() {
		super("CheckPendingDownloadTaskService");
	}
	
	/**
	 * With an empty gameId no extras are added, and onHandleIntent then scans the download folders
	 * instead. The bound service fetched here is discarded.
	 */
	public static void start(Context context, String gameId, boolean is9pk) {
		BrivoViaApplication app = BrivoViaApplication.getInstance();
		app.getBoundDownloadService();
		Intent intent = new Intent(context, CheckPendingDownloadTaskService.class);
		intent.setAction(ACTION_CHECK_PENDING_DOWNLOAD);
		if (!TextUtils.isEmpty(gameId)) {
			intent.putExtra("game_id", gameId);
			intent.putExtra("is9pk", is9pk);
		}
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Only this action is handled; other intents are ignored.
			if (ACTION_CHECK_PENDING_DOWNLOAD.equals(action)) {
				String gameId = intent.getStringExtra("game_id");
				if (!TextUtils.isEmpty(gameId)) {
					boolean is9pk = intent.getBooleanExtra("is9pk", false);
					if (is9pk) {
						processDownloadTask(gameId, false, true);
					} else {
						processDownloadTask(gameId, false, false);
					}
				} else {
					processPendingDownloadTask();
				}
			}
		}
	}
	
	/**
	 * Zero until ScanDir stamps it just before calling processDownloadTask, so the elapsed-time
	 * stat is sent only once a scan has found a marker.
	 */
	private long fastDownloadStart;
	/**
	 * Returns false when a failure stopped the download from starting; an unknown game or one
	 * without a data pack counts as handled.
	 */
	private boolean processDownloadTask(final String gameId, boolean fromFastdownload, boolean is9pk) {
		try {
			BrivoViaApplication.getInstance().addStat("fastd_call``"+gameId+"`");
			final BrivoViaApplication app = BrivoViaApplication.getInstance();
			JSONObject info=NetService.getDownloadInfo(gameId);
			if(info!=null){
				// 等待获得服务
				int count = 0;
				DownloadService downloadService;
				while(true)
				{
					downloadService = app.getBoundDownloadService();
					if (null != downloadService)
					{
						break;
					}
					else if (count > 5)
					{
						return false;
					}
					Thread.sleep(200);
					count++;
				}
				String appName=info.getString("appName");
				String pkgName=info.getString("pkgName");
				String versionName=info.getString("versionName");
				int versionCode=info.getInt("versionCode");
				String appUrl=info.getString("appUrl");
				String appIconUrl=info.getString("appIconUrl");
				String signature=info.getString("sig");
				// A missing JSON key or a non-numeric gameId throws here and ends in the catch,
				// which returns false.
				int appId=Integer.parseInt(gameId);
				if (is9pk){ //下载9pk资源
					NPK npk = NetService.getNPKInfo(this, gameId);
					if(npk == null){
						return false;
					}else if(npk.getStatus() == 500 || npk.getStatus() == 304){//npk不可提供
						return true;
					}else{
						List<ObbRecord> obblist = Util.getObbListByNPK(npk);
						// The pack path passes the APK size, the total size and the obb list built
						// from the pack; the plain path below passes zeros and a null list.
						downloadService.startDownloadTask(appName, pkgName, versionName, versionCode, appUrl, appIconUrl, signature, appId, npk.getApkFileSize(), npk.getTotalFileSize(), obblist, false);
					}
				}else{	
					downloadService.startDownloadTask(appName, pkgName, versionName, versionCode, appUrl, appIconUrl, signature, appId, 0, 0, null, false);
				}
				// Only scans pass true, so a marker found on disk opens the app manager screen and
				// a direct intent does not.
				if (fromFastdownload) {
					final Intent managerIntent = Util.createAppManagerIntent(this, 0, 0, true);
					managerIntent.putExtra("from_fastdownload", true);
					startActivity(managerIntent);
				}
				onAddWebTaskUI();
				
				if(fastDownloadStart>0){
					long fastDownloadEnd=System.currentTimeMillis();
					long timeSpan=fastDownloadEnd-fastDownloadStart;
					BrivoViaApplication.getInstance().addStat("fastd_call_time",String.valueOf(timeSpan),"","");
				}
				
				BrivoViaApplication.getInstance().addStat("fastd_success","",gameId,"");
				BrivoViaApplication.getInstance().addStat("btn_down","fastdownload",gameId,"");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void processPendingDownloadTask()
	{
		// Paths relative to the external storage root, checked in this order.
		final String[] dirs = new String[]
		{
			"UCDownloads", "Download",
			"Android/data/org.mozilla.firefox/files/Download"
		};
		processPendingDownloadTaskInDir(dirs);
	}
	
	private void processPendingDownloadTaskInDir(final String[] dirs)
	{
		// The scan runs on TaskExecutor, so onHandleIntent returns before the scan finishes.
		TaskExecutor.executeTask(new Runnable() {
			@Override
			public void run() {
				boolean result = false;
				String dir = "";
				// Stops at the first folder where a marker was handled; dir keeps the last path
				// scanned.
				for(String tmpDir : dirs)
				{
					if (result)
					{
						break;
					}
					dir = Environment.getExternalStoragePublicDirectory(tmpDir).getAbsolutePath();
					result = ScanDir(dir);
				}
				if(!result) {
					// When nothing was handled, dir holds the last folder's path on primary
					// storage, and the other volumes are searched for the same folders.
					ScanOtherStorage(dir, dirs);
				}
			}
			
			public void ScanOtherStorage(String dir, String[] dirs) {
				StorageManager sManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
				String[] pathes = null;
				try {
					// getVolumePaths is not in the public SDK, so it is reached by reflection; any
					// failure here is swallowed and ends the scan.
					Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
					getVolumePathsMethod.setAccessible(true);
					pathes = (String[]) getVolumePathsMethod.invoke(sManager);
					
					for (int i = 0; i < pathes.length; i++) {
						String path = pathes[i];
						// Skips the volume that holds dir, since it was already scanned: for
						// example, volume /storage/emulated/0 is skipped when dir lies under it.
						if (dir.equals("") || dir.startsWith(path)) {
							continue;
						}
						
						// On each other volume, stops at the first folder with a handled marker.
						for(String item : dirs) {
							boolean result = ScanDir(path + "/" + item);
							if (result) {
								break;
							}
						}
					}
				} catch (Exception e) {
				}
			}
			
			public boolean ScanDir(String dir) {
				boolean result = false;
				File file = new File(dir);
				if (!file.exists())
				{
					return result;
				}
				File[] files = file.listFiles();
				if (null == files)
				{
					return result;
				}
				for(File f : files)
				{
					String fileName = f.getName();
					// Example: abc_BrivoVia_123_9pk.apk is cut to BrivoVia_123_9pk.apk and splits
					// into BrivoVia, 123 and 9pk.apk, so gameId is 123 and the 9pk branch is
					// taken.
					if (fileName.startsWith("BrivoVia_") || fileName.indexOf("_BrivoVia_") >= 0)
					{
						if (fileName.indexOf("_BrivoVia_") > 0)
						{
							fileName = fileName.substring(fileName.indexOf("BrivoVia_"));
						}
						String[] strList = fileName.split("_");
						String gameId = "";
						if (strList.length >= 2)
						{
							gameId = strList[1];
						}
						else
						{
							continue;
						}
						fastDownloadStart = System.currentTimeMillis();
						//处理下载任务
						boolean handled;
						if(fileName.contains("9pk")){
							handled = processDownloadTask(gameId, true, true);
						}else{
							handled = processDownloadTask(gameId, true, false);
						}
						// After a failure the marker stays for the next check.
						if (handled) {
							// Returns after the first handled marker, so each folder gives at most
							// one download per scan.
							f.delete();
							result = true;
							return result;
						}
					}
				}
				return result;
			}
		});
	}

	public interface AddWebTaskCallback {
		public void onAddWebTask();
	}

	/**
	 * Static, so it is shared by all service instances. Soft references let listeners be
	 * collected; an entry whose referent is gone stays in the list but is skipped when notifying.
	 */
	private static List<SoftReference<AddWebTaskCallback>> mCallbackList = new ArrayList<SoftReference<AddWebTaskCallback>>();
	/**
	 * Matches by identity and returns the position, or -1 if the listener is not in the list.
	 */
	private static int findAddWebTaskCallback(AddWebTaskCallback callback) {
		int index = 0;
		for (SoftReference<AddWebTaskCallback> c : mCallbackList) {
			if (c.get() == callback) {
				return index;
			}
			++index;
		}
		return -1;
	}

	/**
	 * Registering the same listener twice is ignored.
	 */
	public static void registerAddWebTaskCallback(AddWebTaskCallback callback) {
		if (findAddWebTaskCallback(callback) == -1) {
			mCallbackList.add(new SoftReference<CheckPendingDownloadTaskService.AddWebTaskCallback>(callback));
		}
	}

	public static void unregisterAddWebTaskCallback(AddWebTaskCallback callback) {
		int index = findAddWebTaskCallback(callback);
		if (index != -1) {
			mCallbackList.remove(index);
		}
	}

	/**
	 * mHandler is created with the service, which Android constructs on the main thread, so
	 * listeners run there and not on the scan or worker thread.
	 */
	private void onAddWebTaskUI() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (SoftReference<AddWebTaskCallback> callback : mCallbackList) {
					AddWebTaskCallback c = callback.get();
					if (c != null) {
						c.onAddWebTask();
					}
				}
			}
		});
	}
}
