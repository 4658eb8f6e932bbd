/*
 * Shows one app as a list row (icon, name, rating, size, download count, badges) with one action
 * button whose image and click action follow the app's download and install state. setApp binds
 * the fields and registers this view with AppStateManager under the app id. State updates arrive
 * in onAppStateChange, which stores mAppState and swaps the button image; onClick reads that
 * stored state to open details or the app manager, install, launch or download. bindData reads
 * keys from the map given by setMap, so for type 1 apps that map must be set before setApp. A 9pk
 * download either opens NPkPromptActivity or fetches NPK details with GetNpkDetailTask and then
 * starts DownloadService.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.NPkPromptActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.NPK;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;
import com.makeramen.RoundedImageView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用列表的项目View
 * 
 */
public class SimpleAppListItemView extends RelativeLayout 
		implements AppStateManager.OnAppStateChangeCallback, View.OnClickListener {
	
	/**
	 * Only used to install a finished download; set through setActivity and null until then.
	 */
	private FragmentActivity mActivity;
	// 应用图标
	private RoundedImageView mAppIcon;
	// 应用的遮罩，目前有最新和热门两种
	private ImageView mAppIconMask;
	// 应用名称
	private TextView mAppName;
	// 评分
	private SimpleRatingBar mAppRating;
	// 应用包的大小
	private TextView mAppSize;
	
	/**
	 * Separator between rating and size, hidden and shown together with mAppSize.
	 */
	private View rateSizeLine;
	// 下载次数
	private TextView mDownloadCount;
	// 进行下载或下载后操作的按钮
	private ImageButton mButton;
	
	// 应用对象
	private App mApp;
	// 应用的状态
	private AppStateManager.AppState mAppState;
	// 搜索列表的额外属性
	private Map<String, Object> mMap = new HashMap<String, Object>();
	//9pk	图标
	private ImageView mHas9pk;
	/**
	 * Shown and hidden together with mHas9pk, both driven by getHas9pk.
	 */
	private ImageView m9pkMask;
	/**
	 * Created on the first 9pk download that skips the prompt, then reused to build NPK detail
	 * URLs.
	 */
	private Api api;
	/**
	 * Extra parameters sent with each addStat call; setStatisticsMap stores the caller's map
	 * itself, so a "value" entry added by addState also appears there.
	 */
	private HashMap<String,String> mStatisticsMap = new HashMap<String,String>();

	public SimpleAppListItemView(Context context) {
		this(context, null);
	}

	public SimpleAppListItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SimpleAppListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Releases the drawables of the icon, mask, 9pk badges and action button through
	 * Util.releaseImageDrawable.
	 */
	public void cleanBitmap() {
		Util.releaseImageDrawable(mAppIconMask);
		Util.releaseImageDrawable(mHas9pk);
		Util.releaseImageDrawable(m9pkMask);
		Util.releaseImageDrawable(mButton);
		Util.releaseImageDrawable(mAppIcon);
	}


	public void setActivity(FragmentActivity activity) {
		this.mActivity = activity;
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) 
				getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the layout's children this RelativeLayout's children, so
		// the findViewById calls below search them. The hot/new mask is not looked up here; it
		// sits in a ViewStub that initMaskView inflates on demand.
		inflater.inflate(R.layout.app_list_item_view, this, true);
		mAppIcon = (RoundedImageView) findViewById(R.id.app_icon);
		mAppName = (TextView) findViewById(R.id.app_name);
		mAppRating = (SimpleRatingBar) findViewById(R.id.app_rating);
		mAppSize = (TextView) findViewById(R.id.app_size);
		rateSizeLine = findViewById(R.id.rate_size_line);
		mDownloadCount = (TextView) findViewById(R.id.app_download_count);
		mButton = (ImageButton) findViewById(R.id.fuction_button);
		mHas9pk = (ImageView) findViewById(R.id.app_has_9pk);
		m9pkMask = (ImageView) findViewById(R.id.app_9pk_mask);
		mButton.setOnClickListener(this);
	}
	
	public void setMap(Map<String, Object> map) {
		mMap = map;
	}
	
	/**
	 * 设置应用对象，这是个比较重要的方法，它可以根据应用对象绑定数据到各个View上，
	 * 也会把this类添加到AppStateManager以关注应用状态的变化
	 * @param app
	 */
	public void setApp(App app) {
		// Unregistering the previous app first keeps a reused row from reacting to that app's
		// state changes; the new app is registered only after its data is bound. app must not be
		// null.
		AppStateManager am = AppStateManager.getInstance();
		if (mApp != null) {
			am.unregisterOnAppStateChangeCallback(mApp.getAppId(), this);
		}
		mApp = app;
		bindData(app);
		am.registerOnAppStateChangeCallback(mApp.getAppId(), this);
	}
	
	/**
	 * mApp stays set, so a later setApp unregisters it again before binding the next app.
	 */
	public void detachFromApp() {
		AppStateManager am = AppStateManager.getInstance();
		if (mApp != null) {
			am.unregisterOnAppStateChangeCallback(mApp.getAppId(), this);
		}
	}
	
	private void bindData(final App app) {
		// With an empty URL nothing is loaded and the icon view keeps whatever it showed before.
		if (!TextUtils.isEmpty(app.getIconUrl())) {
			VolleyImageLoaderUitl.getInstance(getContext()).loadForBitmapForListView(
					mAppIcon, app.getIconUrl(), R.drawable.app_icon_default);
		}
		
		// 0 hides both 9pk views; any other value shows them.
		if(app.getHas9pk() == 0){
			mHas9pk.setVisibility(View.GONE);
			m9pkMask.setVisibility(View.GONE);
		}else{
			mHas9pk.setVisibility(View.VISIBLE);
			m9pkMask.setVisibility(View.VISIBLE);
		}
		
		String appName = app.getAppName();
		String tempName = appName.toLowerCase();
		// Matching ignores case because both name and keyword are lowercased, while the span is
		// set on the original name. Example: name "Angry Birds", keyword "bird": "angry
		// birds".indexOf("bird") is 6, so characters 6 to 10, "Bird", turn dark red. A missing or
		// empty "keyword" shows the plain name.
		if (app.getType() == 3) {
			// 如果是搜索应用，要把关键字的颜色标红
			String keyword = (String)mMap.get("keyword");
			if (!TextUtils.isEmpty(keyword) && tempName.contains(keyword.toLowerCase())) {
				SpannableString ss = new SpannableString(appName);
				int start = tempName.indexOf(keyword.toLowerCase());
				ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_red)),
						start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mAppName.setText(ss);
			} else {
				mAppName.setText(appName);
			}
		} else {
			mAppName.setText(appName);
		}
		// 下载次数
		mDownloadCount.setText(Util.getDownloadCountStr(app.getDownloadCount()));
		// 评分
		mAppRating.setRating(app.getAppRate());
		// 如果没有大小属性，则隐藏字段
		if (app.getPackageSize() == 0) {
			// A size of 0 hides the size text and its separator.
			mAppSize.setVisibility(View.GONE);
			rateSizeLine.setVisibility(View.GONE);
		} else {
			// 大小
			mAppSize.setText(Util.getFileSizeStr(app.getPackageSize()));
			mAppSize.setVisibility(View.VISIBLE);
			rateSizeLine.setVisibility(View.VISIBLE);
		}
		
		// 如果是应用，要根据Map属性显示不同的遮罩图标（仅限于热门搜索）
		if (app.getType() == 1) {
			// The mask stub is inflated only for type 1 apps. "priority" decides which badge wins:
			// 1 tries hot then new, 2 tries new then hot, anything else shows none. The drawable
			// is cleared when no badge applies, so a reused row drops an earlier badge.
			initMaskView();
			// mMap must hold an Integer under "priority" for type 1 apps, since the cast unboxes
			// it.
			int priority = (Integer) mMap.get("priority");
			Map<String, Object> appMap = app.getMap();
			
			if (priority == 1) {
				if (!showHotIcon(appMap)) {
					if (!showNewIcon(appMap)) {
						mAppIconMask.setImageDrawable(null);
					}
				}
			} else if (priority == 2) {
				if (!showNewIcon(appMap)) {
					if (!showHotIcon(appMap)) {
						mAppIconMask.setImageDrawable(null);
					}
				}
			} else {
				mAppIconMask.setImageDrawable(null);
			}
		}
	}
	
	/**
	 * 根据App中传过来的extra信息判断应用所要显示的图标（热门）
	 * @param appMap
	 * @return
	 */
	private boolean showHotIcon(Map<String, Object> appMap) {
		// appMap must hold an Integer "hot"; only the value 1 shows the hot badge.
		int hot = (Integer) appMap.get("hot");
		boolean shouldShowHotIcon = hot == 1;
		if (shouldShowHotIcon) {
			mAppIconMask.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_hot));
		}
		return shouldShowHotIcon;
	}
	
	/**
	 * 根据App中传过来的extra信息判断应用所要显示的图标（最新）
	 * @param appMap
	 * @return
	 */
	private boolean showNewIcon(Map<String, Object> appMap) {
		// uploadTime is compared with System.currentTimeMillis, so it is in milliseconds, and span
		// is in hours. Example: span 24 allows 24 * 3600 * 1000 = 86,400,000 ms, so an app
		// uploaded 10 hours ago gets the new badge and one uploaded 30 hours ago does not. A zero
		// or negative uploadTime or span never shows it.
		long uploadTime = (Long)appMap.get("uploadTime");
		int span = (Integer) mMap.get("span");
		boolean shouldShowNewIcon = (uploadTime > 0 && span > 0 
				&& System.currentTimeMillis() - uploadTime 
				<= span * 3600 * 1000);
		if (shouldShowNewIcon) {
			mAppIconMask.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_new));
		}
		return shouldShowNewIcon;
	}
	
	/**
	 * 有需要的话再加载显示遮罩的图层，减少了ViewInflate的次数
	 */
	private void initMaskView() {
		// ViewStub.inflate replaces the stub in the hierarchy, so it can run only once; the null
		// check keeps later bindings on the mask found the first time.
		if (mAppIconMask == null) {
			mAppIconMask = (ImageView)((LinearLayout)((ViewStub)findViewById(R.id.app_icon_stub)).inflate())
					.findViewById(R.id.app_icon_mask);
		}
	}

	@Override
	public void onClick(View v) {
		// 如果应用已知为不存在（即占位应用），或者应用不存在于市场内，则打开应用详情页
		if (mApp.getPackageSize() == 0 && (TextUtils.isEmpty(mApp.getDownloadUrl()) || !mApp.getDownloadUrl().startsWith("market://"))) {
			int gameId = mApp.getGameId();
			Util.openAppDetail(getContext(), gameId, mStatisticsMap);
			return;
		}
		
		if (mAppState != null) {
			// 如果正在下载中，则跳转到应用管理页
			if (mAppState.isDownloading()) {
				gotoAppManagerActivity(0, 0);
				addState("btn_pause");
			} 
			// 如果已暂停，则跳转到应用管理页
			else if (mAppState.isPaused()) {
				gotoAppManagerActivity(0, 0);
				addState("btn_resume");
			} 
			// 如果是可升级的，则跳转到应用管理的更新页
			else if (mAppState.isUpgradable()) {
				// Upgradable apps go to the app manager with action 1 when the state is also
				// completed and 2 otherwise.
				if (mAppState.isCompleted()) {
					gotoAppManagerActivity(0, 1);
				} else {
					gotoAppManagerActivity(0, 2);
				}
			} 
			// 如果已下载且未安装，则检查安装
			else if (mAppState.isCompleted()) {
				// The download record is looked up by the state's package and version code and
				// must exist, as its fields are read unchecked. Installing uses mActivity from
				// setActivity.
				BrivoViaApplication app = BrivoViaApplication.getInstance();
				BrivoViaDAO dao = app.getBrivoViaDAO();
				DownloadRecord downloadRecord = dao.getDownloadRecordByPkgNameAndVersionCode(mAppState.pkg, mAppState.versionCode);
				CheckAndInstall.checkAndInstall(mActivity, downloadRecord.pkgName, downloadRecord.appDestPath);
				addState("btn_install");
			} 
			// 如果已安装，则打开应用
			else if (mAppState.isInstalled()) {
				// The app id serves as the package to launch, the same id matched in
				// onAppStateChange.
				Util.startApp(getContext(), mApp.getAppId());
				addState("btn_open");
			} else {
				// Every remaining state, including the one shown with the waiting image, starts a
				// download.
				downloadApp(mApp);
			}
		}
	}
	
	/**
	 * 点击按钮下载的动作
	 * @param app
	 */
	private void downloadApp(App app) {
		
		// Recorded before any check, so it is sent even when the download service is not bound.
		addState("btn_down");
		// 根据应用的类型进行何种处理
		String url = app.getDownloadUrl();
		if (url != null && url.startsWith("market://")) {
			// 如果是跳转型，则跳到市场url
			Util.openMarketUrl(getContext(), url);
		} else {
			// 如果是下载型，则开始下载
			BrivoViaApplication application = BrivoViaApplication.getInstance();
			// Without a bound service the click only records the statistic.
			DownloadService service = application.getBoundDownloadService();
			if (service != null) {
				String name = mApp.getAppName();
				String pkg = mApp.getAppId();
				String versionName = mApp.getVersionName();
				int versionCode = mApp.getVersionCode();
				String appUrl = mApp.getDownloadUrl();
				String iconUrl = mApp.getIconUrl();
				String signature = mApp.getSignature();
				int gameId = mApp.getGameId();
				if(mApp.getHas9pk()==1){
					// The prompt shows while this preference is unset or true; otherwise the NPK
					// details are fetched first and the download starts in
					// GetNpkDetailTask.onPostExecute with the sizes and OBB files they list.
					if(Prefs.getSharedPreferences().getBoolean("pref_key_npk_prompt_view", true)){
							Intent intent = new Intent(getContext(),NPkPromptActivity.class);
							intent.putExtra("appId", pkg);
							intent.putExtra("name", name);
							intent.putExtra("versionName", versionName);
							intent.putExtra("appUrl", appUrl);
							intent.putExtra("iconUrl", iconUrl);
							intent.putExtra("signature", signature);
							intent.putExtra("versionCode", versionCode);
							intent.putExtra("gameId", gameId);
							getContext().startActivity(intent);
					}else{
							if(api == null){
								api = new Api(getContext(), BrivoViaApplication.getInstance().getCustomUA());
							}
							new GetNpkDetailTask().execute(api.getNPKUrl(getContext(), false, gameId+""));
							// The 9pk statistic label prefers the "secondary" entry and falls back
							// to "primary".
							String statis = "";
							if(mStatisticsMap.containsKey("secondary")){
								statis = mStatisticsMap.get("secondary");
							}
							else{
								statis = mStatisticsMap.get("primary");
							}
							BrivoViaApplication.getInstance().addStat("btn_down", "9pk",
									String.valueOf(gameId), statis);
					}
				}
				else{
					// A plain download passes zero sizes and no OBB list.
					service.startDownloadTask(name, pkg, versionName, 
							versionCode, appUrl, iconUrl, signature, gameId, 0, 
							0, null, false);
				}
			}
		}
	}
	
	/**
	 * 跳转至应用管理页
	 */
	private void gotoAppManagerActivity(int type, int action) {
		Util.openAppManager(getContext(), type, action, false);
	}

	@Override
	public void onAppStateChange(String pkg, AppStateManager.AppState state) {
		// Callbacks before setApp are ignored, and only those whose package equals the app id
		// update the view.
		if (mApp == null) return;
		// 收到消息，如果包名匹配则进行处理
		if (mApp.getAppId().equals(pkg)) {
			updateViewByState(state);
		}
	}
	
	/**
	 * 根据应用的最新状态改变界面
	 * @param state
	 */
	private void updateViewByState(AppStateManager.AppState state) {
		// 记录最新状态
		mAppState = state;
		// 更新按钮状态
		mButton.setVisibility(View.VISIBLE);
		// The first matching check sets the image, so downloading outranks paused, upgradable,
		// completed, installed and prepare, in the same order onClick checks them. The button is
		// made visible on every update.
		if (state.isDownloading()) {
			mButton.setImageResource(R.drawable.btn_stop_selector);
		} else if (state.isPaused()) {
			mButton.setImageResource(R.drawable.btn_resume_selector);
		} else if (state.isUpgradable()) {
			mButton.setImageResource(R.drawable.btn_update_selector);
		} else if (state.isCompleted()) {
			mButton.setImageResource(R.drawable.btn_install_selector);
		} else if (state.isInstalled()) {
			mButton.setImageResource(R.drawable.btn_open_selector);
		} else if (state.isPrepare()) {
			mButton.setImageResource(R.drawable.btn_waiting_selector);
		} else {
			// 因为卸载了应用或者有其它原因导致应用状态变回了未下载，需重置下载按钮状态
			mButton.setImageResource(R.drawable.btn_download_selector);
		}
	}
	
	/**
	 * 添加统计
	 * @param btnId 要对应点击的按钮btnId
	 */
	public void addState(String btnId) {
		// A missing or empty "value" is filled with the game id before sending; a value already
		// present is kept.
		if(TextUtils.isEmpty(mStatisticsMap.get("value"))){
			mStatisticsMap.put("value", String.valueOf(mApp.getGameId()));
		}
		BrivoViaApplication.getInstance().addStat(btnId, mStatisticsMap);
	}
	
	public void setStatisticsMap(HashMap<String,String> statisticsMap) {
		this.mStatisticsMap = statisticsMap;
	}
	
	/**
	 * Runs the NPK detail request off the UI thread and, once the details are parsed, starts the
	 * download for the app captured when the task was created.
	 */
	class GetNpkDetailTask extends AsyncTask<String, Integer, NPK>{
		// The app tapped: a list may show another app in this view before the details come.
		private final App mApp = SimpleAppListItemView.this.mApp;

		@Override
		protected NPK doInBackground(String... urls) {
			HttpGet request = new HttpGet(urls[0]);
            try {
                // 执行请求
                HttpResponse response;
                response = HttpClientWrapper.getHttpClient().execute(request);
                if (response != null) {
                    // Any status other than 200, a null body string or any exception yields null,
                    // and onPostExecute then does nothing.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // 获取响应
                        HttpEntity entity = response.getEntity();
                        InputStream is = entity.getContent();
                        String responseString = NetService.readGzippedAndM9DecodeInputStreamAsString(is);
                        if (responseString != null) {
                            JSONObject json = new JSONObject(responseString);
                            LogUtils.d("json ==== \n" + json.toString());
                            NPK npk = new NPK();
                            // A missing "status" makes getInt throw, and a missing "data",
                            // "appinfo", "apkinfo" or "dpkinfo" object causes a
                            // NullPointerException; both are caught below and yield null. Absent
                            // fields inside those objects get the opt defaults instead.
                            int status = json.getInt("status");
                            npk.setStatus(status);
                            JSONObject jo = json.optJSONObject("data");
                            String name = jo.optString("Name");
                            String description = jo.optString("Description");
                            String packageName = jo.optJSONObject("appinfo")
                                    .optString("PackageName");
                            long totalFileSize = jo.optJSONObject("appinfo")
                                    .optLong("FileSize");
                            long apkFileSize  = jo.optJSONObject("apkinfo")
                            		.optLong("FileSize");
                            String apkName = jo.optJSONObject("apkinfo")
                            		.optString("APKName");
                            String apkDownloadUrl = jo.optJSONObject("apkinfo")
                            		.optString("DownloadUrl");
                            String apkCRC32 = jo.optJSONObject("apkinfo")
                            		.optString("CRC32");
                            String obbBaseLocalPath = jo.optJSONObject("dpkinfo")
                                    .optString("OBBPath");
                            String zipBaseLocalPath = jo.optJSONObject("dpkinfo")
                            		.optString("ZIPPath");
                            JSONArray fileName = jo.optJSONObject("dpkinfo")
                                    .optJSONArray("FileName");
                            JSONArray obbBaseUrl = jo.optJSONObject("dpkinfo")
                                    .optJSONArray("BaseUrl");
                            JSONArray obbUrl = jo.optJSONObject("dpkinfo")
                                    .optJSONArray("RelativeUrl");
                            JSONArray obbCRC32 = jo.optJSONObject("dpkinfo")
                                    .optJSONArray("CRC32");
                            npk.setName(name);
                            npk.setDescription(description);
                            npk.setPackageName(packageName);
                            npk.setTotalFileSize(totalFileSize);
                            npk.setApkFileSize(apkFileSize);
                            npk.setApkName(apkName);
                            npk.setApkDownloadUrl(apkDownloadUrl);
                            npk.setApkCRC32(apkCRC32);
                            npk.setObbBaseLocalPath(obbBaseLocalPath);
                            npk.setZipLocalPath(zipBaseLocalPath);
                            npk.setFileName(fileName);
                            npk.setObbBaseUrl(obbBaseUrl);
                            npk.setObbUrls(obbUrl);
                            npk.setObbCRC32(obbCRC32);
                            return npk;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
		}
		
		@Override
		protected void onPostExecute(NPK npk) {
			// Statuses 500 and 304 stop here without downloading; any other status goes on.
			if(npk != null){
				int status = npk.getStatus();
				if(status == 500)
					return;
				else if(status == 304)
					return;
				else{
					// The service is fetched again as it may have been unbound while the request
					// ran; if it is null no download starts.
					DownloadService service = BrivoViaApplication.getInstance().getBoundDownloadService();
					if (service != null) {
						String name = mApp.getAppName();
						String pkg = mApp.getAppId();
						String versionName = mApp.getVersionName();
						int versionCode = mApp.getVersionCode();
						String appUrl = mApp.getDownloadUrl();
						String iconUrl = mApp.getIconUrl();
						String signature = mApp.getSignature();
						int gameId = mApp.getGameId();
						// The APK and total sizes come from the NPK detail. Name, version and URLs
						// come from the app tapped.
						List<ObbRecord> obblist = Util.getObbListByNPK(npk);
						
						service.startDownloadTask(name, pkg, versionName, 
								versionCode, appUrl, iconUrl, signature, gameId, npk.getApkFileSize(), 
								npk.getTotalFileSize(), obblist, false);
					}
				}
			}
		}
	}
}
