/*
 * Shows a prompt for downloading a game package, offering a one-click install plus separate
 * apk-only and obb-only buttons. onCreate calls init before initView: init reads the download
 * details from the intent extras and registers this activity for state changes under appId and
 * appId + ".obb", and onAppStateChange keeps the latest two states and updates the install
 * button's label. Button clicks go through clickFastDownload or clickObbFastDownload, which open
 * the app manager, install a finished file, launch the app, or start a download. A fresh package
 * download runs GetNpkDetailTask, which fetches and parses the package detail JSON, then either
 * stores records for later or hands the job to DownloadService. The three download flags are
 * shared by the click handlers, the state callback and the task.
 */
package com.brivovia.gamecenter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.NPK;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.SDcardUtils;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.AutoCancleAlterDialog;
import com.makeramen.RoundedImageView;

import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class NPkPromptActivity extends BaseFragmentActivity implements AppStateManager.OnAppStateChangeCallback {
	/**
	 * Holds APKOBBLAYOUTOFF or APKOBBLAYOUTON; starts collapsed, and the expand button flips it.
	 */
	private int apkObbLayoutOnOff = APKOBBLAYOUTOFF;
	private LinearLayout apkObbLayout;
	private ImageButton apkObbButton;
	private Button oneClickInstallBtn;
	private CheckBox downloadWifi;
	private CheckBox setDefault;
	/**
	 * Built on the first download attempt made off WiFi with the WiFi box ticked, then reused, so
	 * its listener reads the activity's fields as they are at tap time.
	 */
	private AutoCancleAlterDialog wifiDialog;
	/**
	 * true once the one-click install has been started
	 */
	private boolean downloadOneClickInstall;
	/**
	 * Set by the apk-only button; downloadApp then starts the plain apk at once without fetching
	 * package details. A one-click install cancels that task and clears the flag.
	 */
	private boolean downloadApkOnly;
	/**
	 * Set by the obb-only button; it makes GetNpkDetailTask start the job under appId + ".obb". It
	 * is also passed on as the last flag of each download record and task.
	 */
	private boolean downloadObbOnly;
	/**
	 * Latest states reported for appId and appId + ".obb". Both stay null until the first
	 * callback, and while null the matching click handler does nothing.
	 */
	private AppStateManager.AppState mAppState, mAppObbState;

	private RoundedImageView nineImageView = null;
	
	//下载信息
	private String appId;
	private String versionName;
	private String name;
	private String appUrl;
	private int versionCode;
	private String iconUrl;
	private String signature;
	/**
	 * Defaults to 0 when the extra is absent; used in the detail URL and in each statistics event.
	 */
	private int gameId;
	
	/**
	 * Created lazily by whichever path first needs a detail URL, and released in onDestroy.
	 */
	private Api mApi;
	/**
	 * Replaced in init by the "statistics" extra, which may be absent and leave this null; that is
	 * why every reader checks for null first.
	 */
	private HashMap<String, String> mStatisticsMap = new HashMap<String, String>();
	
	public static final int APKOBBLAYOUTOFF = 1;
	public static final int APKOBBLAYOUTON = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.npk_prompt_view);
		setBackActionBar();

		init();
		initView();
	}
	@Override
	protected void onDestroy() {
		// Drops both registrations made in init, so callbacks stop reaching a destroyed activity.
		AppStateManager.getInstance().unregisterOnAppStateChangeCallback(appId, this);
		AppStateManager.getInstance().unregisterOnAppStateChangeCallback(appId + ".obb", this);
		Util.releaseImageDrawable(nineImageView);
		if(mStatisticsMap != null){
			mStatisticsMap.clear();
		}
		super.onDestroy();
		if (mApi != null) {
			mApi.setNullable(null);
			mApi = null;
		}
	}
	private void init() {
		appId = getIntent().getStringExtra("appId");
		gameId = getIntent().getIntExtra("gameId", 0);
		name = getIntent().getStringExtra("name");
		versionName = getIntent().getStringExtra("versionName");
		appUrl = getIntent().getStringExtra("appUrl");
		iconUrl = getIntent().getStringExtra("iconUrl");
		signature = getIntent().getStringExtra("signature");
		versionCode = getIntent().getIntExtra("versionCode", 0);
		// Unchecked cast of a Serializable extra; if the extra is missing, the result is null.
		mStatisticsMap  = (HashMap<String, String>) getIntent().getSerializableExtra("statistics");

		// Removes any earlier registration of this activity for the key before adding it again;
		// the same pair follows for the obb key.
		AppStateManager.getInstance().unregisterOnAppStateChangeCallback(appId, this);
		AppStateManager.getInstance().registerOnAppStateChangeCallback(appId, this);

		AppStateManager.getInstance().unregisterOnAppStateChangeCallback(appId + ".obb", this);
		AppStateManager.getInstance().registerOnAppStateChangeCallback(appId + ".obb", this);
		BrivoViaApplication .getInstance().addStat("btn_click`9pk`" + gameId + "`");
	}

	private void initView() {
		oneClickInstallBtn = (Button) findViewById(R.id.one_click_install);
		downloadWifi = (CheckBox) findViewById(R.id.download_wifi_checkbox);
		setDefault = (CheckBox) findViewById(R.id.set_default_checkbox);
		// The link span runs from just after the comma to the end: the comma is at index 34, so
		// the span covers 35 to 45, the words "Click here".
		final String  text = "Some tips for this traditional way,Click here";
		SpannableString spStr = new SpannableString(text);
		spStr.setSpan(new NoLineClickSpan(), text.indexOf(",") + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) findViewById(R.id.tips_click)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView) findViewById(R.id.tips_click)).setText(spStr);

		apkObbButton = (ImageButton) findViewById(R.id.apk_obb_expand);
		apkObbButton.setOnClickListener(this);
		apkObbLayout = (LinearLayout) findViewById(R.id.apk_obb_layout);

		oneClickInstallBtn.setOnClickListener(this);
		findViewById(R.id.download_apk).setOnClickListener(this);
		findViewById(R.id.download_obb).setOnClickListener(this);
		
		nineImageView = (RoundedImageView) findViewById(R.id.npk_prompt_app_icon);
		VolleyImageLoaderUitl.getInstance(this).load(nineImageView, iconUrl);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// A one-click install first cancels any apk-only or obb-only task and clears its flag. If
		// the download service is not bound, it returns before anything is marked as started.
		case R.id.one_click_install:
			if (!SDcardUtils.isSDCardExist()) {
				Toast.makeText(getApplicationContext(), "no sdcard", Toast.LENGTH_SHORT).show();
			} else {
				if (downloadApkOnly ||downloadObbOnly) {
					BrivoViaApplication app = BrivoViaApplication.getInstance();
					DownloadService s = app.getBoundDownloadService();
					if (s == null) {
						return;
					}
					if (downloadApkOnly) {
						s.cancelDownloadTask(appId, versionCode);
						downloadApkOnly = false;
					}
					if (downloadObbOnly) {
						s.cancelDownloadTask(appId + ".obb", versionCode);
						downloadObbOnly = false;
					}
				}
				// Once set, this flag makes the two single-file buttons refuse with a toast for
				// the rest of the activity's life.
				downloadOneClickInstall = true;
				clickFastDownload();
			}
			break;
		case R.id.apk_obb_expand:
			// Swaps the arrow icon and the panel's visibility together, so the icon always matches
			// the panel's state.
			if (apkObbLayoutOnOff == APKOBBLAYOUTOFF) {
				apkObbButton.setImageResource(R.drawable.expand_off);
				apkObbLayout.setVisibility(View.VISIBLE);
				apkObbLayoutOnOff = APKOBBLAYOUTON;
			} else {
				apkObbButton.setImageResource(R.drawable.expand_on);
				apkObbLayout.setVisibility(View.GONE);
				apkObbLayoutOnOff = APKOBBLAYOUTOFF;
			}
			break;
		case R.id.download_apk:
			if(downloadOneClickInstall){
				Toast.makeText(this, "Already Downloading",Toast.LENGTH_LONG).show();
			}else{
				// The flag is set before clickFastDownload, so downloadApp takes its direct apk
				// branch.
				downloadApkOnly = true;
				clickFastDownload();
			}
			break;
		case R.id.download_obb:
			if (downloadOneClickInstall) {
				Toast.makeText(this, "Already Downloading", Toast.LENGTH_LONG).show();
			} else {
				// Goes through the obb state instead of the apk state.
				downloadObbOnly = true;
				clickObbFastDownload();
			}
			break;
		}
	}

	/**
	 * Opens the web page with an empty primary source and the given secondary source in the
	 * "breadcrumb" bundle.
	 */
	private void gotoWebViewActivity(String url, String secondary) {
		Intent intent = new Intent(this, WebViewActivity.class);

		Bundle bundleStat = new Bundle();
		bundleStat.putString("from_primary", "");
		bundleStat.putString("from_secondary", secondary);
		intent.putExtra("breadcrumb", bundleStat);
		intent.putExtra("url", url);
		startActivity(intent);
	}
	private void gotoAppManagerActivity(int tabPosition, int groupPosition) {
		Util.openAppManager(this, tabPosition, groupPosition, false); 
	}
	/**
	 * Draws the tips link in the click colour with no underline; tapping it opens the tips page in
	 * WebViewActivity and records a statistics event.
	 */
	private class NoLineClickSpan extends ClickableSpan {

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(getResources().getColor(R.color.text_click_blue));
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			gotoWebViewActivity("http://forum.example/forum.php?mod=viewthread&tid=95&mobile=yes", "");
			BrivoViaApplication.getInstance().addStat("btn_click`downloadtips``");
		}

	}

	/**
	 * 1.press install 2.downloading 3.paused 4.auto install 5.need upgrade(will
	 * auto create) 6.installed 7.have update(will auto create)
	 * */
	private void clickFastDownload() {
		// Checks run in a fixed order. Downloading and paused go to group 0, and an upgradable
		// record goes to group 1 if completed or group 2 if not, all before the plain completed
		// case, so an upgradable finished file is never installed from here. Only a state with no
		// flags set reaches downloadApp.
		if (mAppState != null) {
			if (mAppState.isDownloading()) {
				gotoAppManagerActivity(0, 0);
			} else if (mAppState.isPaused()) {
				gotoAppManagerActivity(0, 0);
			} else if (mAppState.isUpgradable()) {
				if (mAppState.isCompleted()) {
					gotoAppManagerActivity(0, 1);
				} else {
					gotoAppManagerActivity(0, 2);
				}
			} else if (mAppState.isCompleted()) {
				BrivoViaApplication app = BrivoViaApplication.getInstance();
				BrivoViaDAO d = app.getBrivoViaDAO();
				// The record is used without a null check, so a completed state requires a stored
				// record for that package and version.
				DownloadRecord r = d.getDownloadRecordByPkgNameAndVersionCode(mAppState.pkg,
						mAppState.versionCode);
				CheckAndInstall.checkAndInstall(this, r.pkgName, r.appDestPath);
			} else if (mAppState.isInstalled()) {
				// Launches the installed game by its package id.
				Util.startApp(this, appId);
			} else {
				downloadApp();
			}
		}
	}

	/**
	 * The obb version of clickFastDownload. It has no installed branch, and its last case always
	 * fetches details with clickWifiOnly false, skipping the WiFi checkbox and dialog.
	 */
	private void clickObbFastDownload() {
		if (mAppObbState != null) {
			if (mAppObbState.isDownloading()) {
				gotoAppManagerActivity(0, 0);
			} else if (mAppObbState.isPaused()) {
				gotoAppManagerActivity(0, 0);
			} else if (mAppObbState.isUpgradable()) {
				if (mAppObbState.isCompleted()) {
					gotoAppManagerActivity(0, 1);
				} else {
					gotoAppManagerActivity(0, 2);
				}
			} else if (mAppObbState.isCompleted()) {
				BrivoViaApplication app = BrivoViaApplication.getInstance();
				BrivoViaDAO d = app.getBrivoViaDAO();
				DownloadRecord r = d.getDownloadRecordByPkgNameAndVersionCode(mAppObbState.pkg,
						mAppObbState.versionCode);
				CheckAndInstall.checkAndInstall(this, r.pkgName, r.appDestPath);
			} else {
				if(mApi == null){
					mApi = new Api(this,BrivoViaApplication.getInstance().getCustomUA());
				}
				new GetNpkDetailTask(false).execute(mApi.getNPKUrl(this,false, "" + gameId));
			}
		}
	}

	/**
	 * Does nothing when the download service is not bound. Otherwise it picks one of three routes:
	 * a direct apk, a WiFi-gated package fetch, or an immediate package fetch.
	 */
	private void downloadApp() {
		BrivoViaApplication app = BrivoViaApplication.getInstance();
		DownloadService s = app.getBoundDownloadService();
		if (s != null) {

			// Passes zero sizes and a null obb list, since no package details were fetched for
			// this route.
			if (downloadApkOnly) {// download apk directly,not npk
				s.startDownloadTask(name, appId, versionName, versionCode, appUrl, iconUrl, signature, gameId, 0L, 0L, null,
						false);
				// The statistics source is "secondary" when that key exists, otherwise "primary",
				// which may itself be null; it stays empty when there is no map.
				String statFrom = "";
				if(mStatisticsMap != null){
				    if(mStatisticsMap.containsKey("secondary"))
				        statFrom = mStatisticsMap.get("secondary");
				    else statFrom = mStatisticsMap.get("primary");
				}
				BrivoViaApplication.getInstance().addStat("btn_down", "9pk", String.valueOf(gameId),statFrom);
						
			} else {
				if (downloadWifi.isChecked()) {
					NetworkState n = NetworkUtil.getNetworkState(this);
					// With no network, only a toast is shown and no task starts.
					if (n == NetworkState.UNAVAILABLE) {
						Toast.makeText(getApplicationContext(), "no network", Toast.LENGTH_SHORT).show();
					} else if (n == NetworkState.WIFI) {
						if(mApi == null){
							mApi = new Api(this,BrivoViaApplication.getInstance().getCustomUA());
						}
						new GetNpkDetailTask(false).execute(mApi.getNPKUrl(this,false, "" + gameId));
						String statFrom = "";
						if(mStatisticsMap != null){
						    if(mStatisticsMap.containsKey("secondary"))
						        statFrom = mStatisticsMap.get("secondary");
						    else statFrom = mStatisticsMap.get("primary");
						}
						BrivoViaApplication.getInstance().addStat("btn_down", "9pk", String.valueOf(gameId),statFrom);
					} else {
						// Off WiFi with the box ticked, the user is asked whether to go on.
						if (wifiDialog == null) {
							wifiDialog = new AutoCancleAlterDialog(this, new String[] { "Yes", "No,WiFi ONLY" });
							wifiDialog.setTitle("Yikes!");
							wifiDialog.addMorePadding(12, 12, 12, 12);
							wifiDialog.setMsg("We found that you are NOT under WiFi connection,still good to continue?");

							wifiDialog.setItemClickListener(new AutoCancleAlterDialog.ItemClickListener() {
								@Override
								public void onItemClick(View view, int position) {
									wifiDialog.dismiss();
									// Position 0 ("Yes") stores false and fetches with
									// clickWifiOnly false, which starts the download. Position 1
									// stores true and fetches with clickWifiOnly true, so the task
									// only saves the records.
									if (position == 0) {
										// 0,yes 1 no ,wifi only
										Prefs.putObj("pref_key_npk_download_wifi", false);
										if(mApi == null){
											mApi = new Api(NPkPromptActivity.this,BrivoViaApplication.getInstance().getCustomUA());
										}
										new GetNpkDetailTask(false).execute(mApi.getNPKUrl(NPkPromptActivity.this,false, ""
												+ gameId));
										String statFrom = "";
										if(mStatisticsMap != null){
										    if(mStatisticsMap.containsKey("secondary"))
										        statFrom = mStatisticsMap.get("secondary");
										    else statFrom = mStatisticsMap.get("primary");
										}
										BrivoViaApplication.getInstance().addStat("btn_down",
												"9pk", String.valueOf(gameId), statFrom);
									} else {
										Prefs.putObj("pref_key_npk_download_wifi", true);
										if(mApi == null){
											mApi = new Api(NPkPromptActivity.this,BrivoViaApplication.getInstance().getCustomUA());
										}
										new GetNpkDetailTask(true).execute(mApi.getNPKUrl(NPkPromptActivity.this,false, ""
												+ gameId));

										String statFrom = "";
										if(mStatisticsMap != null){
										    if(mStatisticsMap.containsKey("secondary"))
										        statFrom = mStatisticsMap.get("secondary");
										    else statFrom = mStatisticsMap.get("primary");
										}
										BrivoViaApplication.getInstance().addStat("btn_down",
												"9pk", String.valueOf(gameId), statFrom);
									}
								}
							});
						}
						// Skips show() if the dialog is already up or the activity is finishing,
						// so no dialog is attached to a closing window.
						if (!wifiDialog.isShowing() && !isFinishing()) {
							wifiDialog.show();
						}
					}
				} else {
					//download npk
					if(mApi == null){
						mApi = new Api(this,BrivoViaApplication.getInstance().getCustomUA());
					}
					new GetNpkDetailTask(false).execute(mApi.getNPKUrl(this,false, "" + gameId));
				}
			}
		}

	}

	@Override
	public void refreshData() {
	}

	@Override
	public void addChildMenuItem() {
		super.addGameCenterMenu();
	}

	@Override
	public void onAppStateChange(String pkgName, AppStateManager.AppState appState) {
		// Both keys drive the one install button, so whichever callback arrives last sets its
		// label.
		if (appId.equals(pkgName)) {
			mAppState = appState;
			// An active state (not cancelled, completed or installed) shows "Downloading..." only
			// for a one-click download and otherwise leaves the label as it is. A null or finished
			// state resets it to "One-Click Install".
			if (mAppState != null && !mAppState.isCancelled() && !mAppState.isCompleted() && !mAppState.isInstalled()) {
				if (mAppState.isDownloading() && !downloadApkOnly && !downloadObbOnly) {
					oneClickInstallBtn.setText("Downloading...");
				}
			} else {
				oneClickInstallBtn.setText("One-Click Install");
			}
		}
		if ((appId + ".obb").equals(pkgName)) {
			mAppObbState = appState;
			if (mAppObbState != null && !mAppObbState.isCancelled() && !mAppObbState.isCompleted()
					&& !mAppObbState.isInstalled()) {
				if (mAppObbState.isDownloading() && !downloadApkOnly && !downloadObbOnly) {
					oneClickInstallBtn.setText("Downloading...");
				}
			} else {
				oneClickInstallBtn.setText("One-Click Install");
			}

		}
	}
	/**
	 * Fetches the package detail JSON for a URL on a background thread and acts on the parsed NPK
	 * on the UI thread. clickWifiOnly chooses between saving records and starting the download.
	 */
	class GetNpkDetailTask extends AsyncTask<String, Integer, NPK> {
		private boolean clickWifiOnly = false;
		public GetNpkDetailTask(boolean clickWifiOnly) {
			this.clickWifiOnly = clickWifiOnly;
		}

		@Override
		protected NPK doInBackground(String... params) {
			NPK npk = null;
			LogUtils.d("url == " + params[0]);
			HttpGet get = new HttpGet(params[0]);
			HttpResponse response;
			try {
				response = HttpClientWrapper.getHttpClient().execute(get);
				if(response != null){
					// Any status other than 200, or a null decoded body, falls through and returns
					// null.
					if(response.getStatusLine().getStatusCode() == 200){
						HttpEntity httpEntity = response.getEntity();
						String result = NetService.readGzippedAndM9DecodeInputStreamAsString(httpEntity.getContent());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							LogUtils.d("json ==== \n" + obj.toString());
							npk = new NPK();
							// getInt throws when "status" is missing; the catch turns that into a
							// null result.
							int status = obj.getInt("status");
							npk.setStatus(status);
							// The data, appinfo, apkinfo and dpkinfo objects must all be present;
							// if one is missing, a call on it throws inside the try and the task
							// yields null.
							JSONObject object = obj.optJSONObject("data");
							String name = object.optString("Name");
							String description = object.optString("Description");
							
							String packageName = object.optJSONObject("appinfo").optString("PackageName");
							long totalFileSize = object.optJSONObject("appinfo").optLong("FileSize");
							
							long fileSize = object.optJSONObject("apkinfo").optLong("FileSize");
							String apkName = object.optJSONObject("apkinfo").optString("APKName");
							String apkUrl = object.optJSONObject("apkinfo").optString("DownloadUrl");
							String apkCRC32 = object.optJSONObject("apkinfo").optString("CRC32");
							
							// The dpkinfo arrays are stored as raw JSONArrays;
							// Util.getObbListByNPK later turns them into ObbRecords.
							String obbBaseLocalPath = object.optJSONObject("dpkinfo").optString("OBBPath");
							String zipBaseLocalPath  = object.optJSONObject("dpkinfo").optString("ZIPPath");
							JSONArray fileName = object.optJSONObject("dpkinfo").optJSONArray("FileName");
							JSONArray obbBaseUrl = object.optJSONObject("dpkinfo").optJSONArray("BaseUrl");
							JSONArray obbUrls = object.optJSONObject("dpkinfo").optJSONArray("RelativeUrl");
							JSONArray obbCRC32 = object.optJSONObject("dpkinfo").optJSONArray("CRC32");
							
							npk.setName(name);
							npk.setDescription(description);
							npk.setPackageName(packageName);
							npk.setTotalFileSize(totalFileSize);
							npk.setApkFileSize(fileSize);
							npk.setApkName(apkName);
							npk.setApkDownloadUrl(apkUrl);
							npk.setApkCRC32(apkCRC32);
							
							npk.setObbBaseLocalPath(obbBaseLocalPath);
							npk.setZipLocalPath(zipBaseLocalPath);
							npk.setFileName(fileName);
							npk.setObbBaseUrl(obbBaseUrl);
							npk.setObbUrls(obbUrls);
							npk.setObbCRC32(obbCRC32);
							return npk;
							
						}
					}
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(NPK npk) {
			// A null result, status 500 or status 304 ends here without a download and without any
			// message to the user.
			if (npk != null) {
				int status = npk.getStatus();
				if (status != 500) {
					if (status != 304) {
						BrivoViaApplication app = BrivoViaApplication.getInstance();
						DownloadService s = app.getBoundDownloadService();
						if (s != null) {
							List<ObbRecord> obblist = Util.getObbListByNPK(npk);
							// WiFi-only choice: writes a download record and its obb records
							// through a new DAO and starts no task. Example: cache dir /c, appId
							// g.x and versionCode 7 give /c/g.x.7.apk as the destination.
							if(clickWifiOnly){//只是点击了只用wifi下载。之前存在ninegamedao中。
								BrivoViaDBHelper dbHelper = new BrivoViaDBHelper(NPkPromptActivity.this);
								BrivoViaDAO dao = new BrivoViaDAO(dbHelper);

								String appDestDir = Util.getApksCacheDir(NPkPromptActivity.this).toString();
								String appDestPath = Util.getThreadSafeStringBuilder().append(appDestDir)
										.append('/').append(appId).append('.').append(versionCode)
										.append(".apk").toString();
								
								
								// Uses the intent's appUrl rather than the apk URL parsed from the
								// package details.
								DownloadRecord downloadRecord = new DownloadRecord(appId,
										name,
										versionName,
										versionCode, 
										appUrl,
										appDestPath,
										iconUrl, "", 
										signature, 
										gameId,npk.getApkFileSize(), 0L, npk.getTotalFileSize(), downloadObbOnly);
															
								dao.addDownloadRecord(downloadRecord);
								
								if(obblist != null){
									downloadRecord.setObblist(obblist);
									
									for (ObbRecord obbrecord : obblist) {
										dao.addObbRecord(obbrecord);
									}
								}
								
								// Sets download state 3 both in the database and on the in-memory
								// record.
								dao.updateDownloadRecord(appId, versionCode, 3);
								downloadRecord.setDownloadNpk(3);
							}else{//非只用wifi下载，直接下载
								
								if(downloadObbOnly){
									// The obb job uses the appId + ".obb" key, the same key
									// onAppStateChange listens on.
									s.startDownloadTask(name,appId + ".obb", versionName, versionCode, appUrl, iconUrl, signature, gameId, npk.getApkFileSize(), npk.getTotalFileSize(), obblist, downloadObbOnly);
								}else{
									s.startDownloadTask(name, appId,versionName, versionCode, appUrl, iconUrl, signature, gameId, npk.getApkFileSize(), npk.getTotalFileSize(), obblist, downloadObbOnly);
								}
								
								if (!downloadApkOnly && !downloadObbOnly) {
									oneClickInstallBtn.setText("Downloading...");
								}
								// Both preferences are saved only for a one-click download, never
								// for apk-only or obb-only, and each records its own statistics
								// event.
								if(setDefault.isChecked()&&!downloadObbOnly){
									if(!downloadApkOnly){
										Prefs.putObj("pref_key_npk_prompt_view", false);
										BrivoViaApplication .getInstance().addStat("btn_setting`9pksetdefault``");
									}			
								}
								if(downloadWifi.isChecked()&&!downloadObbOnly){
									if(!downloadApkOnly){
										Prefs.putObj("pref_key_npk_download_wifi", true);
										BrivoViaApplication .getInstance().addStat("btn_setting`withoutwifi``");
									}
								}
							}
						}
					}
				}
			}
		}

	}
}
