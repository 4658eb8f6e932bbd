/*
 * Shows up to three featured games as tiles over a detail panel with the selected game's name,
 * brief and comment, plus one action button. setDaily3 binds the list, registers this view for
 * each game's app-state changes and selects the first tile by simulating a click. Clicks on tiles,
 * the panel and the button all go through onClick: a tile selects it or, if already selected,
 * opens its detail page. The button acts on the selected game's last reported state. State changes
 * arrive through onAppStateChange into dailyAppState, which is indexed by tile position like
 * mList, and refresh the button image for the current selection.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.NPkPromptActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.Daily3;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class Daily3View extends LinearLayout implements View.OnClickListener,
        AppStateManager.OnAppStateChangeCallback {

    private ImageButton downloadBtn;
    private List<Daily3> mList;
    /**
     * Last app state per tile position, filled only by onAppStateChange; a null entry means no
     * state has arrived, and updateBtnState then leaves the button image unchanged.
     */
    private AppStateManager.AppState[] dailyAppState = new AppStateManager.AppState[3];

    private RoundedImageView[] mDailyIcon;
    private TextView[] mDailyName;
    private ImageView[] mDailyUpArrow;

    private TextView choiceNameTv, briefTV, commentTV;

    /**
     * -1 means nothing is selected; clickDownloadDaily, updateBtnState and the panel click all
     * depend on this sentinel.
     */
    private int currentDaily = -1;// last click daily
    private RelativeLayout breifCommentLayout;

    private View[] mDaily;

    public Daily3View(Context context) {
        this(context, null);
    }

    public Daily3View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The three tiles are wired to this view as click listener, so onClick tells them apart by
     * reference comparison against mDaily.
     */
    private void init() {
        inflate(getContext(), R.layout.daily3_view, this);
        setOrientation(HORIZONTAL);
        LinearLayout mContent = (LinearLayout) findViewById(R.id.content);

        mDaily = new View[3];
        mDaily[0] = mContent.findViewById(R.id.daily1);
        mDaily[0].setOnClickListener(this);
        mDaily[1] = mContent.findViewById(R.id.daily2);
        mDaily[1].setOnClickListener(this);
        mDaily[2] = mContent.findViewById(R.id.daily3);
        mDaily[2].setOnClickListener(this);
        mDailyName = new TextView[3];
        mDailyName[0] = (TextView) mContent.findViewById(R.id.daily1_name);
        mDailyName[1] = (TextView) mContent.findViewById(R.id.daily2_name);
        mDailyName[2] = (TextView) mContent.findViewById(R.id.daily3_name);
        mDailyIcon = new RoundedImageView[3];
        mDailyIcon[0] = (RoundedImageView) mContent.findViewById(R.id.daily1_icon);
        mDailyIcon[1] = (RoundedImageView) mContent.findViewById(R.id.daily2_icon);
        mDailyIcon[2] = (RoundedImageView) mContent.findViewById(R.id.daily3_icon);
        mDailyUpArrow = new ImageView[3];
        mDailyUpArrow[0] = (ImageView) mContent.findViewById(R.id.daily1_icon_choice);
        mDailyUpArrow[1] = (ImageView) mContent.findViewById(R.id.daily2_icon_choice);
        mDailyUpArrow[2] = (ImageView) mContent.findViewById(R.id.daily3_icon_choice);
        choiceNameTv = (TextView) findViewById(R.id.daily_choice_name);
        briefTV = (TextView) findViewById(R.id.daily_choice_brief);
        commentTV = (TextView) findViewById(R.id.daily_choice_comment);
        breifCommentLayout = (RelativeLayout) findViewById(R.id.breif_comment_layout);
        breifCommentLayout.setOnClickListener(this);

        downloadBtn = (ImageButton) findViewById(R.id.download_daily_btn);
        downloadBtn.setOnClickListener(this);

        // Must run after the lookups above, since it sets layout params on mDaily and mDailyIcon.
        setParamsForUI();
    }

    /**
     * Releases icon and arrow drawables and drops both arrays, so it belongs at the end of the
     * view's use: setDaily3 indexes mDailyIcon and dailyClick indexes mDailyUpArrow afterwards.
     */
    public void cleanImage() {

        if (mDailyIcon != null) {
            Util.releaseImageDrawable(mDailyIcon[0]);
            Util.releaseImageDrawable(mDailyIcon[1]);
            Util.releaseImageDrawable(mDailyIcon[2]);
        }
        mDailyIcon = null;

        if (mDailyUpArrow != null) {
            Util.releaseImageDrawable(mDailyUpArrow[0]);
            Util.releaseImageDrawable(mDailyUpArrow[1]);
            Util.releaseImageDrawable(mDailyUpArrow[2]);
        }
        mDailyUpArrow = null;
    }

    /**
     * Sizes the strip from screen width alone. For a 720 px wide screen: content height 720*0.277
     * = 199, each tile 240 wide and 192 high with top margin 7, icons 129 square. At 240 px or
     * less the icons use 0.17 instead, e.g. 240*0.17 = 40, with a smaller top margin.
     */
    private void setParamsForUI() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float ratio = 0.277f;
        int height = (int) (screenWidth * ratio);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                screenWidth, height);
        View content = findViewById(R.id.content);
        content.setLayoutParams(params);

        RelativeLayout.LayoutParams p0 = new RelativeLayout.LayoutParams(screenWidth / 3,
                (int) (screenWidth * 0.267f));
        // Outer tiles get 10 px on their screen edge and 5 px inside, and the middle tile 7 px on
        // both sides.
        p0.setMargins(10, (int) (screenWidth * 0.01f), 5, 0);
        mDaily[0].setLayoutParams(p0);

        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(screenWidth / 3,
                (int) (screenWidth * 0.267f));
        p1.setMargins(7, (int) (screenWidth * 0.01f), 7, 0);
        mDaily[1].setLayoutParams(p1);

        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(screenWidth / 3,
                (int) (screenWidth * 0.267f));
        p2.setMargins(5, (int) (screenWidth * 0.01f), 10, 0);
        mDaily[2].setLayoutParams(p2);

        RelativeLayout.LayoutParams p = null;
        if (screenWidth <= 240) {
            p = new RelativeLayout.LayoutParams((int) (screenWidth * 0.17f),
                    (int) (screenWidth * 0.17f));
            p.setMargins(0, 3, 0, 0);
            p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        } else {
            p = new RelativeLayout.LayoutParams((int) (screenWidth * 0.18f),
                    (int) (screenWidth * 0.18f));
            p.setMargins(0, 7, 0, 0);
            p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        }
        // The same LayoutParams instance is shared by all three icons, so a later change to p
        // affects every icon.
        mDailyIcon[0].setLayoutParams(p);
        mDailyIcon[1].setLayoutParams(p);
        mDailyIcon[2].setLayoutParams(p);
    }

    /**
     * Binds at most three entries; any extra list items are ignored by every loop here and in
     * dailyClick and onAppStateChange.
     */
    public void setDaily3(List<Daily3> list) {

        AppStateManager am = AppStateManager.getInstance();
        // Reset before the simulated click so that dailyClick sees a new position and selects tile
        // 0 instead of treating it as a repeat click that opens the detail page.
        currentDaily = -1;
        mList = list;

        int size = Math.min(3, mList.size());
        for (int i = 0; i < size; i++) {
            Daily3 d = list.get(i);
            mDailyName[i].setText(d.getName());
            VolleyImageLoaderUitl.getInstance(getContext()).load(mDailyIcon[i],
                    d.getIconUrl());
            // Removed before being added, so repeated setDaily3 calls for the same app id do not
            // depend on whether register ignores a duplicate.
            am.unregisterOnAppStateChangeCallback(d.getAppId(), this);
            am.registerOnAppStateChangeCallback(d.getAppId(), this);
        }

        // With an empty list dailyClick returns at its guard, so no tile is selected and the panel
        // stays as it was.
        mDaily[0].performClick();
    }

    private void gotoAppManagerActivity(int position, int subTabIndex) {
        Util.openAppManager(getContext(), position, subTabIndex, false);
    }

    /**
     * Does nothing without a selection, since currentDaily indexes both the state array and the
     * list. A state can carry several flags, and the first match wins. Upgradable is tested before
     * completed, so a finished upgrade package goes to the manager's tab 1 and is not installed here.
     */
    private void clickDownloadDaily() {

        if (currentDaily == -1) {
            return;
        }
        AppStateManager.AppState state = dailyAppState[currentDaily];
        final Daily3 daily = mList.get(currentDaily);

        if (state != null) {
            // downloading
            if (state.isDownloading()) {
                gotoAppManagerActivity(0, 0);
                addState("btn_pause", daily);
                return;
            }

            // paused
            if (state.isPaused()) {
                gotoAppManagerActivity(0, 0);
                addState("btn_resume", daily);
                return;
            }

            // upgradable
            if (state.isUpgradable()) {
                // 升级安装包，确认升级
                if (state.isCompleted()) {
                    gotoAppManagerActivity(0, 1);
                }
                // 等待升级安装包下载
                else {
                    gotoAppManagerActivity(0, 2);
                }
                return;
            }

            // completed
            if (state.isCompleted()) {

                // The install path comes from the stored download record matching the state's
                // package and version code. The cast below requires the view's context to be a
                // MainActivity, or it throws ClassCastException.
                BrivoViaApplication app = BrivoViaApplication.getInstance();
                BrivoViaDAO dao = app.getBrivoViaDAO();

                DownloadRecord record = dao
                        .getDownloadRecordByPkgNameAndVersionCode(
                                state.pkg, state.versionCode);
                CheckAndInstall.checkAndInstall((MainActivity) getContext(),
                        record.pkgName, record.appDestPath);
                addState("btn_install", daily);
                return;
            }

            // installed
            if (state.isInstalled()) {
                Util.startApp(getContext(), daily.getAppId());
                addState("btn_open", daily);
                return;
            }
        }

        // can download?
        boolean canDownload = true;
        // no package size and no market link: open the detail page instead
        if (daily.getPackagesize() == 0 && (TextUtils.isEmpty(daily.getDownloadUrl())
                || !daily.getDownloadUrl().startsWith("market://"))) {
            canDownload = false;
        }

        if (!canDownload) {
            // The page-view map tags the source as the home screen's daily3 strip; dailyClick
            // builds the same map for repeat clicks.
            final int gameId = daily.getGameId();
            HashMap<String, String> pvinfoMap = new HashMap<String, String>();
            pvinfoMap.put("primary", "home");
            pvinfoMap.put("value", String.valueOf(gameId));
            pvinfoMap.put("secondary", "daily3");
            Util.openAppDetail(getContext(), gameId, pvinfoMap);
        } else {
            downloadApp(daily);
        }
    }

    /**
     * Created lazily on the first background package request and reused after that.
     */
    private Api api;

    private void downloadApp(Daily3 daily) {

        addState("btn_down", daily);

        String downloadUrl = daily.getDownloadUrl();
        if (TextUtils.isEmpty(downloadUrl)) {
            Toast.makeText(getContext(), "bad data", Toast.LENGTH_SHORT).show();
        } else {

            if (downloadUrl.startsWith("market://")) {
                Util.openMarketUrl(getContext(), downloadUrl);
            } else {
                BrivoViaApplication app = BrivoViaApplication
                        .getInstance();
                DownloadService service = app.getBoundDownloadService();
                if (service != null) {
                    String name = daily.getName();
                    String appId = daily.getAppId();
                    String versionName = daily.getVersionName();
                    // Integer.parseInt throws NumberFormatException if the version code string is
                    // not a plain integer.
                    int versionCode = Integer.parseInt(daily.getVersionCode());
                    String appUrl = daily.getDownloadUrl();
                    String iconUrl = daily.getIconUrl();
                    String signature = daily.getSignature();
                    int gameId = daily.getGameId();
                    if (daily.getHasdpk() == 1) {

                        SharedPreferences pref = Prefs
                                .getSharedPreferences();
                        // The preference defaults to true, so the prompt screen is shown until
                        // something stores false under this key.
                        boolean showDpkDialog = pref.getBoolean(
                                "pref_key_npk_prompt_view", true);

                        if (showDpkDialog) {
                            // 显示"9游机动力"引导对话框
                            Intent intent = new Intent(getContext(),
                                    NPkPromptActivity.class);
                            intent.putExtra("appId", appId);
                            intent.putExtra("name", name);
                            intent.putExtra("versionName", versionName);
                            intent.putExtra("appUrl", appUrl);
                            intent.putExtra("iconUrl", iconUrl);
                            intent.putExtra("signature", signature);
                            intent.putExtra("versionCode", versionCode);
                            intent.putExtra("gameId", gameId);
                            getContext().startActivity(intent);
                        } else {
                            // 后台下载"9游机动力"描述文件
                            if (api == null) {
                                api = new Api(getContext(), BrivoViaApplication.getInstance()
                                        .getCustomUA());
                            }
                            // The download itself starts only when the task's onPostExecute gets a
                            // usable result.
                            new GetNpkDetailTask(daily).execute(api.getNPKUrl(
                                    getContext(), false, gameId + ""));

                            BrivoViaApplication.getInstance().addStat(
                                    "btn_down", "9pk", String.valueOf(gameId),
                                    "daily3");
                        }

                    } else {
                        // Zero sizes and a null OBB list mark a plain download with no extra
                        // files.
                        service.startDownloadTask(name, appId, versionName,
                                versionCode, appUrl, iconUrl, signature,
                                gameId, 0L, 0L, null, false);
                    }
                }
            }
        }
    }

    /**
     * Fetches and parses package details off the UI thread, then starts a download that includes
     * OBB files on the UI thread.
     */
    class GetNpkDetailTask extends AsyncTask<String, Integer, NPK> {

        // the pick the package data is fetched for, whichever pick is selected when it arrives
        private final Daily3 mDaily;

        GetNpkDetailTask(Daily3 daily) {
            mDaily = daily;
        }

        @Override
        protected NPK doInBackground(String... urls) {

            HttpGet request = new HttpGet(urls[0]);
            try {
                HttpResponse res = HttpClientWrapper.getHttpClient().execute(request);

                if (res != null) {
                    int status = res.getStatusLine().getStatusCode();
                    if (status == 200) {
                        HttpEntity entity = res.getEntity();
                        InputStream in = entity.getContent();
                        String response = NetService
                                .readGzippedAndM9DecodeInputStreamAsString(in);
                        if (response != null) {
                            JSONObject json = new JSONObject(response);
                            LogUtils.d("json ==== \n" + json.toString());
                            NPK npk = new NPK();

                            int npkStatus = json.getInt("status");
                            npk.setStatus(npkStatus);

                            JSONObject data = json.optJSONObject("data");
                            String Name = data.optString("Name");
                            String Description = data.optString("Description");

                            String PackageName = data.optJSONObject("appinfo")
                                    .optString("PackageName");
                            long appFileSize = data
                                    .optJSONObject("appinfo")
                                    .optLong("FileSize");

                            long apkFileSize = data
                                    .optJSONObject("apkinfo").optLong(
                                    "FileSize");
                            String apkName = data.optJSONObject("apkinfo")
                                    .optString("APKName");

                            String apkUrl = data.optJSONObject("apkinfo")
                                    .optString("DownloadUrl");
                            String apkCRC = data.optJSONObject("apkinfo")
                                    .optString("CRC32");

                            String OBBPath = data.optJSONObject("dpkinfo")
                                    .optString("OBBPath");
                            String ZIPPath = data.optJSONObject("dpkinfo")
                                    .optString("ZIPPath");
                            JSONArray FileName = data.optJSONObject("dpkinfo")
                                    .optJSONArray("FileName");

                            JSONArray BaseUrl = data.optJSONObject("dpkinfo")
                                    .optJSONArray("BaseUrl");
                            JSONArray RelativeUrl = data.optJSONObject(
                                    "dpkinfo").optJSONArray("RelativeUrl");

                            JSONArray CRC32 = data.optJSONObject("dpkinfo")
                                    .optJSONArray("CRC32");

                            npk.setName(Name);
                            npk.setDescription(Description);
                            npk.setPackageName(PackageName);
                            npk.setTotalFileSize(appFileSize);
                            npk.setApkFileSize(apkFileSize);
                            npk.setApkName(apkName);
                            npk.setApkDownloadUrl(apkUrl);
                            npk.setApkCRC32(apkCRC);
                            npk.setObbBaseLocalPath(OBBPath);
                            npk.setZipLocalPath(ZIPPath);

                            npk.setFileName(FileName);
                            npk.setObbBaseUrl(BaseUrl);
                            npk.setObbUrls(RelativeUrl);
                            npk.setObbCRC32(CRC32);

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
        protected void onPostExecute(NPK result) {
            if (result != null) {

                int status = result.getStatus();
                if (status != 500
                        && status != 304) {

                    DownloadService downloadService = BrivoViaApplication
                            .getInstance()
                            .getBoundDownloadService();
                    if (downloadService != null) {

                        final Daily3 appInfo = mDaily;
                        String name = appInfo.getName();
                        String appId = appInfo.getAppId();
                        String versionName = appInfo.getVersionName();
                        int versionCode = Integer.parseInt(appInfo
                                .getVersionCode());
                        String appUrl = appInfo.getDownloadUrl();
                        String iconUrl = appInfo.getIconUrl();
                        String signature = appInfo.getSignature();
                        int gameId = appInfo.getGameId();

                        List<ObbRecord> obbRecords = Util
                                .getObbListByNPK(result);
                        downloadService.startDownloadTask(name, appId,
                                versionName, versionCode, appUrl, iconUrl,
                                signature, gameId, result.getApkFileSize(),
                                result.getTotalFileSize(), obbRecords, false);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {


        if (v == downloadBtn) {
            clickDownloadDaily();
        } else if (v == breifCommentLayout) {
            // Routed through dailyClick with the current position, which equals currentDaily and
            // so opens the detail page; with no selection (-1) it does nothing.
            dailyClick(currentDaily);
        } else {

            // A view matching none of the tiles leaves position at -1, which dailyClick ignores.
            int position = -1;
            if (v == mDaily[0]) {
                position = 0;
            } else if (v == mDaily[1]) {
                position = 1;
            } else if (v == mDaily[2]) {
                position = 2;
            }

            dailyClick(position);
        }

    }

    /**
     * Ignores -1, an empty or null list, and positions past the list. A second click on the
     * selected tile opens its detail page. Otherwise it moves the selection: every bound name is
     * shown again, the selected one is hidden, the up arrow moves to it, the panel is filled, and
     * currentDaily is updated before the button refresh.
     */
    public void dailyClick(int position) {

        if (position == -1 || mList == null || mList.size() == 0
                || position >= mList.size()) {
            return;
        }

        if (position == currentDaily) {
            // 已经选择，再次点击，跳入详情页
            if (position >= 0 && mList != null && mList.size() > position) {
                int gameId = mList.get(position).getGameId();
                HashMap<String, String> pvinfoMap = new HashMap<String, String>();
                pvinfoMap.put("primary", "home");
                pvinfoMap.put("value", String.valueOf(gameId));
                pvinfoMap.put("secondary", "daily3");
                Util.openAppDetail(getContext(), gameId, pvinfoMap);
            }
            return;
        }

        Daily3 appInfo = mList.get(position);

        int size = Math.min(3, mList.size());
        for (int i = 0; i < size; i++) {
            mDailyName[i].setVisibility(View.VISIBLE);
        }

        mDailyName[position].setVisibility(View.INVISIBLE);

        for (int i = 0; i < size; i++) {
            mDailyUpArrow[i].setVisibility(View.GONE);
        }

        mDailyUpArrow[position].setVisibility(View.VISIBLE);

        choiceNameTv.setText(appInfo.getName());
        briefTV.setText(appInfo.getBrief());
        commentTV.setText(appInfo.getComment());
        breifCommentLayout.setVisibility(View.VISIBLE);
        currentDaily = position;
        // Stat string with backtick separators, e.g. game 42 gives "btn_click`home`42`daily3", the
        // same shape addState produces.
        BrivoViaApplication.getInstance().addStat("btn_click`home`" + appInfo.getGameId() + "`daily3");

        updateBtnState(position);
    }

    // implement AppStateManager.OnAppStateChangeCallback
    @Override
    public void onAppStateChange(String appId, AppStateManager.AppState appState) {

        // Stores the state under the first of up to three positions with a matching app id. An
        // unknown app id stores nothing but still refreshes the button.
        int dailyPosition = -1;
        int size = Math.min(3, mList.size());
        for (int i = 0; i < size; i++) {
            Daily3 daily = mList.get(i);
            if (daily.getAppId().equals(appId)) {
                dailyPosition = i;
                break;
            }
        }
        if (dailyPosition != -1) {
            dailyAppState[dailyPosition] = appState;
        }

        // Refreshes the selected tile, not the one that changed, because the button always
        // reflects the current selection.
        updateBtnState(currentDaily);
    }

    /**
     * Flags are tested in the same order as in clickDownloadDaily, so the image always matches
     * what a click will do. A state with none of these flags shows the download image.
     */
    private void updateBtnState(int daily) {
        if (daily > -1 && dailyAppState[daily] != null) {
            if (dailyAppState[daily].isDownloading()) {
                downloadBtn.setImageResource(R.drawable.btn_stop_selector);
            } else if (dailyAppState[daily].isPaused()) {
                downloadBtn.setImageResource(R.drawable.btn_resume_selector);
            } else if (dailyAppState[daily].isUpgradable()) {
                downloadBtn.setImageResource(R.drawable.btn_update_selector);
            } else if (dailyAppState[daily].isCompleted()) {
                downloadBtn.setImageResource(R.drawable.btn_install_selector);
            } else if (dailyAppState[daily].isInstalled()) {
                downloadBtn.setImageResource(R.drawable.btn_open_selector);
            } else {
                downloadBtn.setImageResource(R.drawable.btn_download_selector);
            }
        }
    }

    /**
     * Builds "<operation>`home`<gameId>`daily3", e.g. "btn_pause`home`42`daily3", and records it
     * as one stat entry.
     */
    public void addState(String operation, Daily3 daily3) {

        String statFormat = operation + "`%s`%d`%s";
        String statString = String.format(statFormat,
                new Object[]{"home", daily3.getGameId(), "daily3"});

        BrivoViaApplication.getInstance().addStat(statString);
    }
}
