/*
 * Carries out the native side of actions requested by a web page, such as mapping an app's
 * download and install state to string codes, starting apps, opening a game detail page, adding,
 * pausing and resuming downloads, installing a finished download and closing the activity. Each
 * action receives the page's JSON arguments plus the hosting Activity and JsBridge, reads fields
 * by fixed keys and usually answers through bridge.callbackJS with the page's "callbackId".
 * Download actions go through the application's bound DownloadService, which may be null, in which
 * case the service call is skipped while the callback may still fire. Network state gates
 * downloading and resuming: with no network a toast is shown, on Wi-Fi the action runs at once,
 * and on any other network a dialog asks first and its listener repeats the action. Exceptions are
 * caught inside each action and printed, sometimes with a failure toast.
 */
package com.brivovia.gamecenter.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.WebViewActivity;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.util.DialogUtil;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeImpl {

    /**
     * String codes for a package's state as sent to the page; getAppState returns exactly one of
     * them for any AppState.
     */
    public static final String PKG_STATE_NOT_EXISTENT_NEEDS_DOWNLOAD = "0";
    public static final String PKG_STATE_INSTALLED = "1";
    public static final String PKG_STATE_UPGRADE_NEEDS_DOWNLOAD = "2";
    public static final String PKG_STATE_DOWNLOADING = "3";
    public static final String PKG_STATE_DOWNLOAD_STOPPED = "4";
    public static final String PKG_STATE_NOT_EXISTENT_NEEDS_INSTALL = "5";
    public static final String PKG_STATE_UPGRADE_NEEDS_INSTALL = "6";

    /*****************************************
     * JavaScript调用的Java方法
     ******************************************/
    static String getAppState(AppStateManager.AppState appState) {
        // Check order sets priority: downloading beats paused, paused beats completed. A completed
        // download of an upgrade gives "6" whether installed or not, while a completed,
        // non-upgradable download gives "1" if installed and "5" if not.
        if (appState.isDownloading()) {
            return PKG_STATE_DOWNLOADING;
        } else if (appState.isPaused()) {
            return PKG_STATE_DOWNLOAD_STOPPED;
        } else if (appState.isCompleted()) {
            if (appState.isUpgradable())
                return PKG_STATE_UPGRADE_NEEDS_INSTALL;
            else
                return appState.isInstalled() ? PKG_STATE_INSTALLED : PKG_STATE_NOT_EXISTENT_NEEDS_INSTALL;
        }else{
            // With no active or finished download, installed and upgradable gives "2", installed
            // only gives "1", and anything not installed gives "0" regardless of upgradability.
            if (appState.isInstalled()) {
                return appState.isUpgradable() ? PKG_STATE_UPGRADE_NEEDS_DOWNLOAD : PKG_STATE_INSTALLED;
            } else {
                return PKG_STATE_NOT_EXISTENT_NEEDS_DOWNLOAD;
            }
        }
    }


    /**
     * A missing pkgName or gameId throws and ends in the start-failed toast. When the requested
     * package is this app itself, only a toast is shown instead of the confirm dialog.
     */
    public static void startupApp(JSONObject json, Activity activity, JsBridge bridge) {
        try {
            String pkgName = json.getString("pkgName");
            int gameId = json.getInt("gameId");
            String appName = Util.getAppName(activity, pkgName);
            if(pkgName.equals(activity.getPackageName())) {
                Util.showToast(activity, R.string.toast_msg_i_am_running);
            }else {
                DialogUtil.showConfirmStartAppDlg(activity, pkgName, appName,gameId);
            }
        } catch (Exception e) {
            Util.showToast(activity, R.string.toast_msg_start_app_failed);
            e.printStackTrace();
        }
    }

    /**
     * Launches this app's own package through Util.startApp; a failure is only printed, with no
     * toast or callback.
     */
    public static void openBrivoViaStore(Activity activity, JsBridge bridge) {
        try {
            Util.startApp(activity, activity.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openDetailGame(JSONObject json, Activity activity,
            JsBridge bridge) {
        try {
            // A missing detail_game_url throws before the stat or navigation. The stat uses
            // backtick-separated fields, e.g. btn_open`refer`42` for gameId 42, and optInt writes
            // 0 when gameId is absent.
            String detailUrl = json.getString("detail_game_url");

            //统计
            BrivoViaApplication.getInstance().addStat(String.format(
                    "btn_open`%s`%d`%s", "refer", json.optInt("gameId"), ""));

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
            Intent intent = new Intent(activity, WebViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("from_primary", "addon");
            intent.putExtra("breadcrumb", bundle);
            intent.putExtra("url", detailUrl);
            // addNextIntentWithParentStack puts the parent activities declared for WebViewActivity
            // ahead of it, so startActivities launches that whole stack; the breadcrumb bundle
            // records the origin as "addon".
            stackBuilder.addNextIntentWithParentStack(intent);
            stackBuilder.startActivities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All required fields are read before anything else, so a missing key throws JSONException
     * before a download starts; only "sig" is optional and defaults to the empty string. If no
     * DownloadService is bound, the method returns silently with no download, no stat and no
     * exception, so callers still go on to their callback.
     */
    private static void addDownloadTask(final Context ctx, final JsBridge bridge,
            final JSONObject json) throws JSONException {
        String pkgName = json.getString("pkgName");
        String appName = json.getString("appName");
        String versionName = json.getString("versionName");
        int versionCode = json.getInt("versionCode");
        String apkUrl = json.getString("appUrl");
        String iconUrl = json.getString("appIconUrl");
        String sig = json.has("sig")?json.getString("sig"):"";
        // gameId is required here because getInt throws, although the stat below uses optInt.
        Integer gameId = json.getInt("gameId");

        BrivoViaApplication application = BrivoViaApplication.getInstance();
        DownloadService binder = application.getBoundDownloadService();
        if (binder != null) {
            binder.startDownloadTask(appName, pkgName, versionName, versionCode,
                    apkUrl, iconUrl, sig, gameId, 0L, 0L, null,
                    false);
            
            // The breadcrumb is dereferenced directly, so it must be non-null. Absent or empty
            // from_primary or from_secondary become "unknown", giving for example
            // btn_down`unknown`42`unknown.
            Bundle breadcrumb = bridge.getBreadcrumb();
            
            String fromPrimary = breadcrumb.getString("from_primary");
            if (TextUtils.isEmpty(fromPrimary)) {
                fromPrimary = "unknown";
            }

            String fromSecondary = breadcrumb.getString("from_secondary");
            if (TextUtils.isEmpty(fromSecondary)) {
                fromSecondary = "unknown";
            }

            //统计
            BrivoViaApplication.getInstance().addStat(String.format(
                    "btn_down`%s`%d`%s", fromPrimary, json.optInt("gameId"),
                    fromSecondary));
        }
    }

    /**
     * callbackId is read only after the task has been added, so the page is called back only when
     * addDownloadTask returned normally.
     */
    public static void downloadApp(final JSONObject json,
            final Activity activity, final JsBridge bridge) {

        try {
            BrivoViaApplication application = BrivoViaApplication.getInstance();
            NetworkState networkState = application.getNetworkState();
            if (networkState == NetworkState.UNAVAILABLE) {
                Util.showToast(activity, R.string.toast_msg_no_network_tip);
            } else if (networkState == NetworkState.WIFI) {
                addDownloadTask(activity, bridge, json);
                bridge.callbackJS(json.getString("callbackId"));
            } else {
                String promptMessage = activity
                        .getString(R.string.dlg_msg_not_wifi_tip);
                // Runs later, when the dialog calls it, after the outer try has already returned;
                // that is why it catches JSONException itself and repeats the Wi-Fi branch.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            addDownloadTask(activity, bridge, json);
                            bridge.callbackJS(json.getString("callbackId"));
                        } catch (JSONException e) {
                            Util.showToast(activity,
                                    R.string.toast_msg_add_download_task_failed);
                            e.printStackTrace();
                        }
                    }

                };
                DialogUtil.showAskMessageBox(activity, promptMessage,
                        clickListener);
            }
        } catch (Exception e) {
            Util.showToast(activity, R.string.toast_msg_add_download_task_failed);
            e.printStackTrace();
        }
    }

    /**
     * versionCode is read as a string and parsed, so a non-numeric value throws
     * NumberFormatException into the outer catch, which shows the add-download-failed toast. The
     * stat is recorded before the record lookup, e.g. btn_install`refer`42` for gameId 42.
     */
    public static void installApp(JSONObject json, final Activity activity,
            JsBridge bridge) {
        try {
            BrivoViaApplication application = BrivoViaApplication.getInstance();

            String pkgName = json.getString("pkgName");
            Integer gameId = json.getInt("gameId");
            int versionCode = Integer.parseInt(json.getString("versionCode"));

            // The record for this exact package and version supplies appDestPath, the file handed
            // to CheckAndInstall. When no record matches, the method ends after the stat and
            // nothing is installed.
            DownloadRecord downloadRecord = application.getBrivoViaDAO()
                        .getDownloadRecordByPkgNameAndVersionCode(
                                pkgName, versionCode);

            //统计
            BrivoViaApplication.getInstance().addStat("btn_install`refer`"+gameId.toString()+"`");

            if (downloadRecord != null) {
                CheckAndInstall.checkAndInstall(activity, pkgName,
                        downloadRecord.appDestPath);
            }
        } catch (Exception e) {
            Util.showToast(activity, R.string.toast_msg_add_download_task_failed);
            e.printStackTrace();
        }
    }

    /**
     * Runs on a TaskExecutor task rather than the caller's thread. The page gets the service's
     * current downloads, or an empty JSON object when no service is bound; if anything throws, the
     * error is only printed and no callback is sent.
     */
    public static void getCurDownloadingTasksAsync(final JSONObject json,
            final Activity activity, final JsBridge bridge) {
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                BrivoViaApplication application = BrivoViaApplication
                        .getInstance();
                JSONObject resultJSON = null;
                DownloadService binder = application
                        .getBoundDownloadService();
                try {
                    if (binder != null) {
                        resultJSON = binder
                                .getCurrentDownloadingTasksAsJSONObject();
                    } else {
                        resultJSON = new JSONObject("{}");
                    }
                    bridge.callbackJS(json.getString("callbackId"), resultJSON);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The request JSON is registered under pkgName before the state query. The value returned by
     * getAppState is not used in this method.
     */
    public static void getPackageState(JSONObject json, Activity activity,
            JsBridge bridge) {

        try {
            String pkgName = json.getString("pkgName");
            bridge.addJSCallback(pkgName, json);
            AppStateManager.getInstance().getAppState(pkgName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stat is recorded before pausing, and no network check is made. The page is called back
     * whether or not a service was bound to pause the task.
     */
    public static void stopDownloadTask(JSONObject json, Activity activity, JsBridge bridge) {
        try {
            String pkgName = json.getString("pkgName");
            int versionCode = Integer.parseInt(json
                    .getString("versionCode"));
            BrivoViaApplication application = BrivoViaApplication.getInstance();
            DownloadService binder = application
                    .getBoundDownloadService();

            //统计
            BrivoViaApplication.getInstance().addStat(String.format(
                    "btn_pause`%s`%d`%s", "refer", json.optInt("gameId"), ""));

            if (binder != null) {
                binder.pauseDownloadTask(pkgName,
                        versionCode);
            }
            bridge.callbackJS(json.getString("callbackId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stat is recorded before the network check, so it is logged even when there is no network
     * and nothing resumes. versionCode is parsed only in the Wi-Fi branch and inside the dialog
     * listener.
     */
    public static void resumeDownloadTask(final JSONObject json,
            final Activity activity, final JsBridge bridge) {
        try {

            NetworkState state = BrivoViaApplication.getInstance().getNetworkState();
            String pkgName = json.getString("pkgName");

            //统计
            BrivoViaApplication.getInstance().addStat(String.format(
                    "btn_resume`%s`%d`%s", "refer", json.optInt("gameId"), ""));

            if (state == NetworkState.UNAVAILABLE) {
                Util.showToast(activity, R.string.toast_msg_no_network_tip);
            } else if (state == NetworkState.WIFI) {
                int versionCode = Integer.parseInt(json
                        .getString("versionCode"));
                BrivoViaApplication application = BrivoViaApplication
                        .getInstance();
                DownloadService binder = application
                        .getBoundDownloadService();
                if (binder != null) {
                    binder.resumeDownloadTask(pkgName,
                            versionCode);
                }
                bridge.callbackJS(json.getString("callbackId"));
            } else {
                String promptMessage = activity
                        .getString(R.string.dlg_msg_not_wifi_tip);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Reads every value again from the captured json instead of the outer
                            // locals, then performs the same resume and callback as the Wi-Fi
                            // branch.
                            String pkgName = json.getString("pkgName");
                            int versionCode = Integer.parseInt(json
                                    .getString("versionCode"));
                            BrivoViaApplication application = BrivoViaApplication
                                    .getInstance();
                            DownloadService binder = application
                                    .getBoundDownloadService();
                            if (binder != null) {
                                binder.resumeDownloadTask(pkgName,
                                        versionCode);
                            }
                            bridge.callbackJS(json.getString("callbackId"));
                        } catch (JSONException e) {
                            Util.showToast(activity,
                                    R.string.toast_msg_add_download_task_failed);
                            e.printStackTrace();
                        }
                    }

                };
                DialogUtil.showAskMessageBox(activity, promptMessage,
                        clickListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the hosting activity; the bridge argument is not used.
     */
    public static void closeAddon(Activity activity, JsBridge bridge) {
        activity.finish();
    }

}
