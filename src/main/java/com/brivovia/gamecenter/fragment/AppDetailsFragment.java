/*
 * Shows one game's detail page. onCreate reads the game id and a stat map from the activity
 * intent's "breadcrumb" bundle, and onCreateView asks Api for base info and common info. The two
 * callbacks fill the header, the intro child fragment and a row of editor-choice items. The
 * base-info callback also registers this fragment with AppStateManager for the game's package, so
 * onAppStateChange keeps mAppState and the download button label current. A button click is routed
 * by mAppState to the app manager, an install, a launch, a market link, the NPK prompt or a
 * DownloadService download. Pull-to-refresh repeats both requests.
 */
package com.brivovia.gamecenter.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.BaseFragmentActivity;
import com.brivovia.gamecenter.NPkPromptActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.AppDetailsBaseInfo;
import com.brivovia.gamecenter.model.AppDetailsCommonInfo;
import com.brivovia.gamecenter.model.EditorChoice;
import com.brivovia.gamecenter.model.NPK;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.AppHorizontalScrollView;
import com.brivovia.gamecenter.widget.EditorItemView;
import com.makeramen.RoundedImageView;

import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for clicks on the download and best-game buttons, and for state changes of the one
 * package named by the last base-info reply.
 */
public class AppDetailsFragment extends BaseFragment implements
		View.OnClickListener, AppStateManager.OnAppStateChangeCallback {

	private PullToRefreshScrollView mRefreshScrollView;
	private Button appDownloadBtn;
	private RoundedImageView icon, icon9pk;
	private TextView nameTv, categoryTv, versionTv, statuTv, sizeTv;
	/**
	 * Stays null until AppStateManager first calls onAppStateChange; while it is null,
	 * clickFastDownload does nothing.
	 */
	private AppStateManager.AppState mAppState;

	protected FragmentHelper mFragmentHelper;

	private Api mApi;
	/**
	 * A second Api, created on first need in downloadApp and used only to build the NPK request
	 * URL; no callbacks are registered on it.
	 */
	private Api npkApi;
	/**
	 * Fraction of screen width used as the editor-choice row height, e.g. 1080 px wide gives
	 * (int)(1080 * 0.3) = 324 px.
	 */
	public static final float EDITOR_CHOICE_LAYOUT_HEIGHT = 0.300f;
	/**
	 * Set only by a base-info reply with retCode 0 and a non-null body; a failed refresh keeps the
	 * previous value, and the click and NPK paths read it.
	 */
	private AppDetailsBaseInfo appBaseInfo;
	private LinearLayout editorHorizontalLayout;
	private LinearLayout statusLayout, sizeLayout;
	/**
	 * Both push flags are read once in onCreate and read again by the base-info callback to pick
	 * its display-done stat tag.
	 */
	private boolean isFromPushService;
	private int fromGcm;
	private String gameId;
	/**
	 * Makes the display-done stat fire at most once per fragment, although every refresh runs the
	 * base-info callback again.
	 */
	private boolean loadComplete;
	private HashMap<String, String> mStatisticsMap = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getActivity().getIntent();
		Bundle bundle = intent.getBundleExtra("breadcrumb");
		// Kept as a string for the Api calls; the download paths parse it with Integer.parseInt,
		// which throws on a non-numeric id.
		gameId = bundle.getString("gameId");

		isFromPushService = intent.getBooleanExtra("from_push_service", false);
		if (isFromPushService) {
			int notificationId = intent.getIntExtra("notifications_id", 0);
			int notificationType = intent.getIntExtra("notifications_type",
					0);
			fromGcm = intent.getIntExtra("from_gcm", 0);
			// The click stat tag is "msg_click" unless the intent carries from_gcm equal to 1.
			String statPlace = "msg_click";
			if (fromGcm == 1) {
				statPlace = "gcm_click";
			}
			BrivoViaApplication.getInstance().addStat(statPlace,
					String.valueOf(notificationId),
					String.valueOf(notificationType), "");
		}
		// This replaces the empty initial map when the opener sent one (the home-screen widget sends
		// none). It feeds every addState call, the NPK prompt intent and the 9pk download stat.
		if (bundle.getSerializable("statistics") != null) {
			mStatisticsMap = (HashMap<String, String>) bundle
					.getSerializable("statistics");
		}
		// The callbacks are registered before onCreateView sends the first requests, so the first
		// replies reach them; onDestroy unregisters both.
		mApi = new Api(getActivity(), BrivoViaApplication.getInstance()
				.getCustomUA());
		mApi.registerOnGetAppBaseInfoCallback(onGetAppBaseInfoCallback);
		mApi.registerOnGetAppCommonInfoCallback(onGetAppCommonInfoCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.app_detail_fragment,
				container, false);

		/** 标签分页管理器 */
		mFragmentHelper = new FragmentHelper(this.getChildFragmentManager(),
				R.id.fragment_container);

		// The intro tab is added first; both Api callbacks look for AppIntroFragment at index 0 of
		// the child fragments.
		mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(this.getActivity(),
				R.id.intro, AppIntroFragment.class));
		mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(this.getActivity(),
				R.id.comment, AppCommentFragment.class));
		mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(this.getActivity(),
				R.id.rating, AppRatingFragment.class));
		switchFragment(R.id.intro);

		// 游戏内容简介
		mRefreshScrollView = (PullToRefreshScrollView) rootView
				.findViewById(R.id.pull_refresh_scrollview);
		// Only a pull from the top triggers refreshData.
		mRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						refreshData();
					}
				});
		statusLayout = (LinearLayout) rootView
				.findViewById(R.id.app_status_layout);
		sizeLayout = (LinearLayout) rootView
				.findViewById(R.id.app_size_layout);
		icon = (RoundedImageView) rootView.findViewById(R.id.app_image);
		icon9pk = (RoundedImageView) rootView.findViewById(R.id.app_image_9pk_icon);
		nameTv = (TextView) rootView.findViewById(R.id.app_name);
		statuTv = (TextView) rootView.findViewById(R.id.app_status);
		categoryTv = (TextView) rootView.findViewById(R.id.app_category);
		versionTv = (TextView) rootView.findViewById(R.id.app_version);
		sizeTv = (TextView) rootView.findViewById(R.id.app_size);
		RelativeLayout appSummaryLayout = (RelativeLayout) rootView
				.findViewById(R.id.app_summary_layout);
		appDownloadBtn = (Button) rootView.findViewById(R.id.app_download_btn);
		appDownloadBtn.setOnClickListener(this);
		Button bestGameBtn = (Button) rootView.findViewById(R.id.best_game_btn);
		bestGameBtn.setOnClickListener(this);

		// Sizes are fractions of screen width, so the header scales with the device; the margins
		// are raw pixels.
		int width = getResources().getDisplayMetrics().widthPixels;

		// Square icon, e.g. 1080 px wide gives (int)(1080 * 0.24) = 259 px per side.
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				(int) (width * 0.24f), (int) (width * 0.24f));
		iconParams.setMargins(15, 0, 0, 0);

		icon.setLayoutParams(iconParams);
		// Both icons share one params object, so they get the same size and margin.
		icon9pk.setLayoutParams(iconParams);

		// Summary row height, e.g. 1080 px wide gives (int)(1080 * 0.266) = 287 px.
		LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(width,
				(int) (width * 0.266f));
		summaryParams.setMargins(0, 17, 0, 0);
		appSummaryLayout.setLayoutParams(summaryParams);

		AppHorizontalScrollView mAppHorizontalScrollView = (AppHorizontalScrollView) rootView
				.findViewById(R.id.editor_choice_horizontal_view);
		editorHorizontalLayout = (LinearLayout) rootView
				.findViewById(R.id.editor_horizontal_layout);
		RelativeLayout.LayoutParams editorRowParams = new RelativeLayout.LayoutParams(
				width, (int) (width * EDITOR_CHOICE_LAYOUT_HEIGHT));
		mAppHorizontalScrollView.setLayoutParams(editorRowParams);

		RadioGroup mTabController = (RadioGroup) rootView
				.findViewById(R.id.tab_controller);
		mTabController
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						switchFragment(checkedId);
					}
				});

		// The requests go out only after every view field is set, because both callbacks write
		// into these views.
		mApi.getAppBaseInfo(this.getActivity(), gameId);
		mApi.getAppCommonInfo(this.getActivity());

		return rootView;
	}

	private Api.OnGetAppBaseInfoCallback onGetAppBaseInfoCallback = new Api.OnGetAppBaseInfoCallback() {

		@Override
		public void onGetAppBaseInfo(int retCode,
				AppDetailsBaseInfo appBaseInfo) {
			// Runs on every reply, success or not, so the spinner that refreshData starts always
			// stops.
			mRefreshScrollView.onRefreshComplete();
			if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
				((BaseFragmentActivity) getActivity()).showNoNetworkView();
			}
			if (retCode == 0) {
				if (appBaseInfo != null) {
					AppDetailsFragment.this.appBaseInfo = appBaseInfo;
					// Zero size with an empty download URL shows "Coming Soon" and drops the click
					// listener, so later taps on the button do nothing even if onAppStateChange
					// changes its label.
					if (AppDetailsFragment.this.appBaseInfo.getPackageSize() == 0
							&& TextUtils
									.isEmpty(AppDetailsFragment.this.appBaseInfo
											.getDownloadurl())) {
						appDownloadBtn.setText("Coming Soon");
						appDownloadBtn.setOnClickListener(null);
					}
					// Unregistering before registering lets a refresh, which runs this callback
					// again, register once more for the package rather than adding a second
					// registration on top.
					AppStateManager.getInstance()
							.unregisterOnAppStateChangeCallback(
									appBaseInfo.getAppId(),
									AppDetailsFragment.this);
					AppStateManager.getInstance()
							.registerOnAppStateChangeCallback(
									appBaseInfo.getAppId(),
									AppDetailsFragment.this);

					nameTv.setText(appBaseInfo.getName());
					categoryTv.setText(appBaseInfo.getCategory());
					statuTv.setText(appBaseInfo.getStatus());
					versionTv.setText(appBaseInfo.getVersionName());

					// For hasdpk equal to 1 the 9pk icon and a size row appear; the size is
					// package size plus dpk size, formatted by Util.getFileSizeStr. The label
					// follows mAppState: null, cancelled, completed or installed gives "One-Click
					// Install", downloading gives "Downloading...", and any other state leaves the
					// label as it is.
					if (appBaseInfo.getHasdpk() == 1) {
						icon9pk.setVisibility(View.VISIBLE);
						statusLayout.setVisibility(View.GONE);
						sizeLayout.setVisibility(View.VISIBLE);
						String size = Util.getFileSizeStr(appBaseInfo
								.getPackageSize()
								+ appBaseInfo.getDpksize());
						sizeTv.setText(size);

						if (mAppState == null || mAppState.isCancelled()
								|| mAppState.isCompleted()
								|| mAppState.isInstalled()) {
							appDownloadBtn.setText("One-Click Install");
						} else if (mAppState.isDownloading()) {
							appDownloadBtn.setText("Downloading...");
						}
					} else {
						sizeLayout.setVisibility(View.GONE);
					}
					VolleyImageLoaderUitl.getInstance(getActivity()).load(icon,
							appBaseInfo.getIconUrl());
					// 设置简介、相关推荐
					List<Fragment> childFragments = getChildFragmentManager().getFragments();
					// Only the first child is checked; the intro page gets the data only if it is
					// already added when the reply arrives.
					if (childFragments != null && childFragments.size() > 0
							&& childFragments.get(0) instanceof AppIntroFragment) {
						AppIntroFragment fragment = (AppIntroFragment) childFragments.get(0);
						if (fragment != null && fragment.isAdded()) {
							fragment.setBaseData(appBaseInfo);
						}
					}
					// Stays false, and is retried on the next reply, if the fragment has no
					// activity yet.
					if (!loadComplete) {
						if (getActivity() != null) {
							Intent intent = getActivity().getIntent();
							if (isFromPushService) {
								int notificationId = intent.getIntExtra(
										"notifications_id", 0);
								int notificationType = intent.getIntExtra(
										"notifications_type", 0);
								String gcmTag = "msg_display_done";
								if (fromGcm == 1) {
									gcmTag = "gcm_display_done";
								}
								BrivoViaApplication.getInstance().addStat(
										gcmTag,
										String.valueOf(notificationId),
										String.valueOf(notificationType), "");
							}
							loadComplete = true;
						}
					}
				}
			}
		}
	};

	/**
	 * Handles the common-info reply: hands it to the intro page, then rebuilds the editor-choice
	 * row from its list.
	 */
	private Api.OnGetAppCommonInfoCallback onGetAppCommonInfoCallback = new Api.OnGetAppCommonInfoCallback() {

		@Override
		public void onGetAppCommonInfo(int retCode,
				AppDetailsCommonInfo appCommonInfo) {
			if (retCode == 0) {
				if (appCommonInfo != null) {
					List<EditorChoice> editorList = appCommonInfo
							.getEditorChoiceList();
					List<Fragment> childFragments = getChildFragmentManager().getFragments();
					if (childFragments != null && childFragments.size() > 0
							&& childFragments.get(0) instanceof AppIntroFragment) {
						AppIntroFragment fragment = (AppIntroFragment) childFragments.get(0);
						if (fragment != null && fragment.isAdded()) {
							fragment.setCommonData(appCommonInfo);
						}
					}

					// Old item images are released before the views are removed; the cast holds
					// because this row only ever receives EditorItemView children.
					for (int i = 0; i < editorHorizontalLayout.getChildCount(); i++) {
						EditorItemView view = (EditorItemView) editorHorizontalLayout.getChildAt(i);
						Util.releaseImageDrawable(view.getImage());
					}
					editorHorizontalLayout.removeAllViews();
					for (EditorChoice editor : editorList) {
						EditorItemView item = new EditorItemView(
								getActivity());
						item.setData(editor);
						item.setOnClickCallback(new EditorItemView.OnClickCallback() {

							@Override
							public void onClick(EditorChoice editor) {
								if (editor != null) {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("primary", "editor");
									map.put("value",
											String.valueOf(editor.getId()));
									Bundle bundle = new Bundle();
									bundle.putSerializable("statistics", map);
									bundle.putString("gameId",
											String.valueOf(editor.getId()));
									getActivity().setIntent(
											new Intent().putExtra("breadcrumb",
													bundle));
									android.support.v4.app.FragmentManager fm = getActivity()
											.getSupportFragmentManager();
									android.support.v4.app.FragmentTransaction ft = fm
											.beginTransaction();
									ft.replace(R.id.app_details_root, new AppDetailsFragment());
									// Allowing state loss keeps the commit from throwing when the
									// activity has already saved its state.
									ft.commitAllowingStateLoss();
								}
							}

						});
						editorHorizontalLayout.addView(item);
					}
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onDestroy frees the header images, empties the stat map and detaches every callback this
		// fragment registered.
		Util.releaseImageDrawable(icon);
		Util.releaseImageDrawable(icon9pk);
		mStatisticsMap.clear();
		// The state manager outlives this fragment, so the registration made on base info ends here.
		if (appBaseInfo != null) {
			AppStateManager.getInstance().unregisterOnAppStateChangeCallback(
					appBaseInfo.getAppId(), this);
		}
		if (mApi != null) {
			mApi.unregisterOnGetAppBaseInfoCallback(onGetAppBaseInfoCallback);
			mApi.unregisterOnGetAppCommonInfoCallback(onGetAppCommonInfoCallback);
			mApi.setNullable(null);
			mApi = null;
		}
	}

	private void switchFragment(int viewId) {
		mFragmentHelper.show(viewId, true);
	}

	/**
	 * Tag and action are passed to Util.openAppManager; the click handler uses action 0, 1 or 2 to
	 * pick the list.
	 */
	private void gotoAppManagerActivity(int tag, int action) {
		Util.openAppManager(getActivity(), tag, action, false);
	}

	@Override
	public void onDestroyView() {
		// The editor row's images are released when the view goes; a new onCreateView sends fresh
		// requests that rebuild the row.
		super.onDestroyView();
		if (editorHorizontalLayout != null
				&& editorHorizontalLayout.getChildCount() > 0) {
			for (int i = 0; i < editorHorizontalLayout.getChildCount(); i++) {
				EditorItemView view = (EditorItemView) editorHorizontalLayout
						.getChildAt(i);
				Util.releaseImageDrawable(view.getImage());
			}
			editorHorizontalLayout.removeAllViews();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.app_download_btn:
			clickFastDownload();
			break;
		case R.id.best_game_btn:
			clickBestGame();
			break;
		}
	}

	/**
	 * Opens the "bottomfeature" featured page, passing a stat map with a fixed value and secondary
	 * label.
	 */
	private void clickBestGame() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("value", "bottomfeature");
		map.put("secondary", "Best Game of 2014");
		Util.openFeaturedDetail(this.getActivity(),
				"bottomfeature", map);
	}

	/**
	 * The order of the checks picks the action: downloading and paused go to the download list
	 * first, and upgradable comes before completed and installed. For example, a state that is
	 * both upgradable and completed opens the to-install list instead of installing.
	 */
	private void clickFastDownload() {
		if (mAppState != null) {
			if (mAppState.isDownloading()) {
				// 点击下载中的按钮，进入管理app，并跳转到正在下载的列表
				gotoAppManagerActivity(0, 0);
				addState("btn_pause");
			} else if (mAppState.isPaused()) {
				// 点击暂停按钮，进入管理app，并跳转到正在下载的列表
				gotoAppManagerActivity(0, 0);

				addState("btn_resume");
			} else if (mAppState.isUpgradable()) {
				if (mAppState.isCompleted()) {
					// 点击可更新的已下载或待安装按钮时，进入管理app，并跳转到待安装列表
					gotoAppManagerActivity(0, 1);
				} else { // 跳转到管理app并默认选中可更新列表
					gotoAppManagerActivity(0, 2);
				}
			} else if (mAppState.isCompleted()) {
				BrivoViaApplication app = BrivoViaApplication.getInstance();
				BrivoViaDAO dao = app.getBrivoViaDAO();
				// The finished file is found by the state's package and version code, and its
				// stored path is passed to CheckAndInstall.
				DownloadRecord downloadRecord = dao
						.getDownloadRecordByPkgNameAndVersionCode(
								mAppState.pkg, mAppState.versionCode);
				CheckAndInstall.checkAndInstall(getActivity(),
						downloadRecord.pkgName, downloadRecord.appDestPath);
				addState("btn_install");
			} else if (mAppState.isInstalled()) {// 点击已安装的游戏按钮时，直接开启应用。
				// Launches by the package id from base info.
				Util.startApp(getActivity(), appBaseInfo.getAppId());

				addState("btn_open");
			} else {
				String downloadUrl = appBaseInfo.getDownloadurl();
				if (downloadUrl != null && downloadUrl.startsWith("market://")) {
					Util.openMarketUrl(getActivity(), downloadUrl);
				} else {
					if (appBaseInfo.getHasdpk() == 1) {
						// While this preference is true, or unset, the prompt activity receives
						// all download fields and the method returns, so neither the 9pk stat nor
						// downloadApp runs here.
						if (Prefs.getSharedPreferences().getBoolean("pref_key_npk_prompt_view", true)) {
							Intent intent = new Intent(getActivity(), NPkPromptActivity.class);
							intent.putExtra("statistics", mStatisticsMap);
							intent.putExtra("appId", appBaseInfo.getAppId());
							intent.putExtra("name", appBaseInfo.getName());
							intent.putExtra("versionName",appBaseInfo.getVersionName());
							intent.putExtra("appUrl", appBaseInfo.getDownloadurl());
							intent.putExtra("iconUrl", appBaseInfo.getIconUrl());
							intent.putExtra("signature",appBaseInfo.getSignature());
							// An empty version code is sent as 0; any other value must parse as an
							// int.
							intent.putExtra("versionCode", TextUtils.isEmpty(appBaseInfo.getVersionCode()) ? 0
									: Integer.parseInt(appBaseInfo.getVersionCode()));
							intent.putExtra("gameId", Integer.parseInt(gameId));
							getActivity().startActivity(intent);
							return;
						}
						
						// The data-pack details are fetched once, by downloadApp below.
						// The stat value prefers the "secondary" key over "primary".
						String valueTag = mStatisticsMap
								.containsKey("secondary") ? mStatisticsMap
								.get("secondary") : mStatisticsMap
								.get("primary");
						BrivoViaApplication.getInstance().addStat(
								"btn_down", "9pk",
								gameId, valueTag);
					}
					downloadApp(appBaseInfo);
				}
			}
		}
	}

	/**
	 * Records btn_down, then starts nothing if no DownloadService is bound. Without a data pack it
	 * starts the task at once with zero sizes and a null OBB list; with one it first fetches the
	 * pack details in GetNpkDetailTask.
	 */
	private void downloadApp(AppDetailsBaseInfo appDetailsInfo) {
		addState("btn_down");

		String downloadUrl = appDetailsInfo.getDownloadurl();
		if (downloadUrl != null && downloadUrl.startsWith("market://")) {
			Util.openMarketUrl(getActivity(), downloadUrl);
		} else {
			BrivoViaApplication app = BrivoViaApplication.getInstance();
			DownloadService downloadService = app.getBoundDownloadService();
			if (downloadService != null) {
				String name = appDetailsInfo.getName();
				String pkg = appDetailsInfo.getAppId();
				String versionName = appDetailsInfo.getVersionName();
				int versionCode = TextUtils.isEmpty(appDetailsInfo
						.getVersionCode()) ? 0 : Integer
						.parseInt(appDetailsInfo.getVersionCode());
				String appUrl = appDetailsInfo.getDownloadurl();
				String iconUrl = appDetailsInfo.getIconUrl();
				String signature = appDetailsInfo.getSignature();

				if (appDetailsInfo.getHasdpk() == 1) {
					if (npkApi == null) {
						npkApi = new Api(getActivity(), BrivoViaApplication
								.getInstance().getCustomUA());
					}
					// The download starts later in onPostExecute, so the button label does not
					// change here.
					new GetNpkDetailTask().execute(npkApi.getNPKUrl(
							getActivity(), false, "" + gameId));
				} else {
					downloadService.startDownloadTask(name, pkg, versionName,
							versionCode, appUrl, iconUrl, signature,
							Integer.parseInt(gameId), 0L, 0L, null, false);
					appDownloadBtn.setText("Downloading...");
				}
			}
		}
	}

	/**
	 * Calls for other packages, and any call before base info has arrived, are ignored. A null,
	 * cancelled, completed or installed state shows "One-Click Install" for hasdpk 1 and "Fast
	 * Download" otherwise; downloading shows "Downloading..."; other states keep the label.
	 */
	@Override
	public void onAppStateChange(String pkg, AppStateManager.AppState newState) {
		if (appBaseInfo != null && appBaseInfo.getAppId().equals(pkg)) {
			mAppState = newState;
			if (mAppState == null || mAppState.isCancelled()
					|| mAppState.isCompleted() || mAppState.isInstalled()) {
				if (appBaseInfo.getHasdpk() == 1) {
					appDownloadBtn.setText("One-Click Install");
				} else {
					appDownloadBtn.setText("Fast Download");
				}
			} else if (mAppState.isDownloading()) {
				appDownloadBtn.setText("Downloading...");
			}
		}
	}

	/**
	 * Fetches the pack details off the main thread and, on the main thread, starts a download that
	 * carries the APK size, total size and OBB list.
	 */
	class GetNpkDetailTask extends AsyncTask<String, Integer, NPK> {

		@Override
		protected NPK doInBackground(String... params) {
			// Only a 200 response with a readable body yields an NPK; every other case, and any
			// exception, returns null and onPostExecute does nothing.
			HttpGet httpGet = new HttpGet(params[0]);

			try {
				HttpResponse httpResponse = HttpClientWrapper.getHttpClient()
						.execute(httpGet);
				if (httpResponse != null
						&& httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = httpResponse.getEntity();
					String retString = NetService
							.readGzippedAndM9DecodeInputStreamAsString(entity
									.getContent());
					if (retString != null) {
						JSONObject jsonObj = new JSONObject(retString);
						LogUtils.d("json ==== \n" + jsonObj.toString());
						NPK npk = new NPK();
						// getInt throws when status is missing, and optJSONObject returns null for
						// a missing data, appinfo, apkinfo or dpkinfo object, so the next read
						// throws; the catch below turns either into a null result.
						int status = jsonObj.getInt("status");
						npk.setStatus(status);

						JSONObject dataObj = jsonObj.optJSONObject("data");
						String name = dataObj.optString("Name");
						String description = dataObj.optString("Description");
						String packageName = dataObj.optJSONObject("appinfo")
								.optString("PackageName");
						long totalFileSize = dataObj.optJSONObject("appinfo")
								.optLong("FileSize");
						long apkFileSize = dataObj.optJSONObject("apkinfo")
								.optLong("FileSize");
						String apkName = dataObj.optJSONObject("apkinfo")
								.optString("APKName");
						String apkDownloadUrl = dataObj.optJSONObject(
								"apkinfo").optString("DownloadUrl");
						String apkCRC32 = dataObj.optJSONObject("apkinfo")
								.optString("CRC32");

						String obbBaseLocalPath = dataObj.optJSONObject(
								"dpkinfo").optString("OBBPath");
						String zipBaseLocalPath = dataObj.optJSONObject(
								"dpkinfo").optString("ZIPPath");
						// These dpkinfo arrays are stored as raw JSONArrays; Util.getObbListByNPK
						// turns the NPK into OBB records later.
						JSONArray obbFileName = dataObj.optJSONObject("dpkinfo")
								.optJSONArray("FileName");
						JSONArray obbBaseUrl = dataObj.optJSONObject("dpkinfo")
								.optJSONArray("BaseUrl");
						JSONArray obbUrl = dataObj.optJSONObject("dpkinfo")
								.optJSONArray("RelativeUrl");
						JSONArray obbCRC32 = dataObj.optJSONObject("dpkinfo")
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
						npk.setFileName(obbFileName);
						npk.setObbBaseUrl(obbBaseUrl);
						npk.setObbUrls(obbUrl);
						npk.setObbCRC32(obbCRC32);
						return npk;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(NPK result) {
			if (result != null) {
				int status = result.getStatus();
				// A status of 500 or 304 stops here without a download, and the button label stays
				// unchanged.
				if (status == 500 || status == 304) {
					return;
				}

				BrivoViaApplication app = BrivoViaApplication.getInstance();
				DownloadService downloadService = app.getBoundDownloadService();
				if (downloadService != null) {
					// Name, version and URLs come from appBaseInfo as it is when the task
					// finishes, not when it started.
					String name = appBaseInfo.getName();
					String pkg = appBaseInfo.getAppId();
					String versionName = appBaseInfo.getVersionName();
					int versionCode = TextUtils.isEmpty(appBaseInfo
							.getVersionCode()) ? 0 : Integer
							.parseInt(appBaseInfo.getVersionCode());
					String appUrl = appBaseInfo.getDownloadurl();
					String iconUrl = appBaseInfo.getIconUrl();
					String signature = appBaseInfo.getSignature();
					// The sizes given here replace the zeros passed by the plain download in
					// downloadApp.
					List<ObbRecord> obblist = Util.getObbListByNPK(result);
					downloadService.startDownloadTask(name, pkg, versionName,
							versionCode, appUrl, iconUrl, signature,
							Integer.parseInt(gameId), result.getApkFileSize(),
							result.getTotalFileSize(), obblist, false);
					appDownloadBtn.setText("Downloading...");
				}
			}
		}

	}

	/**
	 * Every action stat carries the opener's map, or the empty map when the opener sent none.
	 */
	private void addState(String actionName) {
		BrivoViaApplication.getInstance().addStat(actionName, mStatisticsMap);
	}

	@Override
	public void refreshData() {
		// Shows the spinner; the base-info callback stops it when its reply comes, and both
		// callbacks then run again with the new data.
		mRefreshScrollView.setRefreshing();
		mApi.getAppBaseInfo(this.getActivity(), gameId);
		mApi.getAppCommonInfo(this.getActivity());
	}

}
