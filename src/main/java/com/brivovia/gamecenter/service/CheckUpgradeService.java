package com.brivovia.gamecenter.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;

import java.io.File;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Self-update of the client: checks the server for a newer version, and downloads and opens the
 * install of the new apk. Requests run one at a time on the service's worker thread, and the
 * service stops when none is left, which is what BaseFragmentActivity's "is running" test relies
 * on.
 */
public class CheckUpgradeService extends IntentService {

    private static final String ACTION_CHECK = "com.brivovia.gamecenter.service.ACTION_CHECK_UPGRADE";
    private static final String ACTION_DOWNLOAD = "com.brivovia.gamecenter.service.ACTION_DOWNLOAD_UPGRADE";

    private static final String EXTRA_REPLY = "reply";
    private static final String EXTRA_MODEL = "model";
    private static final String EXTRA_APK_URL = "apk_url";
    private static final String EXTRA_GAME_ID = "gameId";

    /** Replies: the check failed (obj Integer model). */
    private static final int MSG_CHECK_FAILED = 1;
    /** Replies: a newer version exists (obj Bundle with the version data and the model). */
    private static final int MSG_NEW_VERSION = 2;
    /** Replies: this is the latest version (obj Integer model). */
    private static final int MSG_LATEST_VERSION = 3;

    /** Model 1 is the check the user asked for from the menu. */
    private static final int MODEL_USER = 1;

    public CheckUpgradeService() {
        super("CheckUpgradeService");
    }

    /**
     * Checks for a newer client. Model 1 (menu) always checks; other models are automatic checks
     * and run only while BrivoViaApplication.needCheckNewVersion allows it. The result goes to
     * reply.
     */
    public static void startCheck(Context context, Messenger reply, int model) {
        Intent intent = new Intent(context, CheckUpgradeService.class);
        intent.setAction(ACTION_CHECK);
        intent.putExtra(EXTRA_REPLY, reply);
        intent.putExtra(EXTRA_MODEL, model);
        context.startService(intent);
    }

    /**
     * Downloads the new apk into the upgrade cache folder and opens its install.
     */
    public static void startDownload(Context context, String apkUrl, int gameId) {
        Intent intent = new Intent(context, CheckUpgradeService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_APK_URL, apkUrl);
        intent.putExtra(EXTRA_GAME_ID, gameId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CHECK.equals(intent.getAction())) {
            Messenger reply = intent.getParcelableExtra(EXTRA_REPLY);
            int model = intent.getIntExtra(EXTRA_MODEL, MODEL_USER);
            checkNewVersion(reply, model);
        } else if (ACTION_DOWNLOAD.equals(intent.getAction())) {
            downloadAndInstall(intent.getStringExtra(EXTRA_APK_URL),
                    intent.getIntExtra(EXTRA_GAME_ID, 0));
        }
    }

    private void checkNewVersion(Messenger reply, int model) {
        if (model != MODEL_USER) {
            BrivoViaApplication app = BrivoViaApplication.getInstance();
            if (!app.needCheckNewVersion(this, getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE))) {
                // automatic check not due yet: nothing is asked and nothing is answered
                return;
            }
        }
        if (NetworkUtil.getNetworkState(this) == NetworkState.UNAVAILABLE) {
            sendReply(reply, MSG_CHECK_FAILED, Integer.valueOf(model));
            return;
        }
        try {
            int currentVersionCode = Util.getVersionCode(this);
            // null means the request failed; an empty object is the server's "{}" (no upgrade)
            JSONObject json = NetService.checkNewVersion(Util.getVersionName(this),
                    BusinessUtil.getAppUUID(this), BusinessUtil.getChannelId(this),
                    String.valueOf(Build.VERSION.SDK_INT), currentVersionCode, new HttpGet());
            if (json == null) {
                sendReply(reply, MSG_CHECK_FAILED, Integer.valueOf(model));
                return;
            }
            int versionCode = json.length() == 0 ? currentVersionCode : json.getInt("versionCode");
            if (versionCode <= currentVersionCode) {
                sendReply(reply, MSG_LATEST_VERSION, Integer.valueOf(model));
                return;
            }
            Bundle data = new Bundle();
            data.putInt("model", model);
            data.putString("versionName", json.optString("versionName"));
            data.putInt("versionCode", versionCode);
            data.putString("apk_url", json.getString("apk_url"));
            data.putString("desc", json.optString("desc"));
            data.putInt("gameId", json.optInt("gameId"));
            data.putBoolean("force", json.optBoolean("force"));
            sendReply(reply, MSG_NEW_VERSION, data);
        } catch (Exception e) {
            LogUtils.e("upgrade check failed", e);
            sendReply(reply, MSG_CHECK_FAILED, Integer.valueOf(model));
        }
    }

    private void sendReply(Messenger reply, int what, Object obj) {
        if (reply == null) {
            return;
        }
        try {
            reply.send(Message.obtain(null, what, obj));
        } catch (RemoteException e) {
            LogUtils.e("upgrade reply failed", e);
        }
    }

    private void downloadAndInstall(String apkUrl, int gameId) {
        File apk = new File(Util.getUpgradeCacheDir(this), getPackageName() + "_" + gameId + ".apk");
        if (apk.exists()) {
            apk.delete();
        }
        boolean ok = NetService.downloadFile(apkUrl, apk, new NetService.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(long bytesRead, long totalBytes) {
                // no progress display for the client's own update
            }
        });
        if (ok) {
            Util.startInstall(this, apk.getAbsolutePath());
        } else {
            LogUtils.e("upgrade download failed: " + apkUrl);
            apk.delete();
        }
    }
}
