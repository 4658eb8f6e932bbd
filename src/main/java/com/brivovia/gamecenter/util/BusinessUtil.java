/*
 * Gathers device identifiers, channel ids and storage folders for the app, caching most results in
 * static fields so each lookup runs once per process. The channel id comes from preferences if
 * stored, else it is decoded from the first line of a bundled asset file and saved back. The same
 * decoding reads another installed package's channel id from its APK. Folder getters resolve a
 * base location once, add a fixed subfolder, and create it on every call.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.uc.security.MessageDigest;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BusinessUtil {

    /**
     * Each folder is cached on its first successful lookup and keeps that location for the rest of
     * the process, even if external storage later becomes available or goes away.
     */
    private static File IMAGE_CACHE_DIR;
    private static File PACKET_IMAGE_CACHE_DIR;
    private static File FAV_IMAGE_CACHE_DIR;
    private static File UPGRADE_CACHE_DIR;
    private static File APKS_CACHE_DIR;
    private static File WEBIMAGE_CACHE_DIR;

    /**
     * These start null; a null answer from the system leaves the field null, so the next call asks
     * again.
     */
    private static String imei;
    private static String country;
    private static String imsi;
    private static String uuid;
    private static String imeiM9EncodedBase64; //IMEI是ＵＣ协议要求的样子，base64编码
    private static String channelId;



    /**
     * Held around each in-place decode of the asset line in both channel-id readers, so two
     * threads never decode with the shared key array at the same moment.
     */
    private static final Object M9_ENCODER_LOCK = new Object();
    /**
     * Serialises the lazy load of channelId, so concurrent first callers read the asset and write
     * the preference only once.
     */
    private static final Object GET_CHANNEL_ID_LOCK = new Object();
    private static final int PLATFORM_GAME = 5;  // 9游中的平台id
    static int[] M9_SECRET_KEY = {// 密钥
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * The UUID comes from the application's ensureUUIDIsExisting with the "BrivoViaClient"
     * preferences and is then kept for the process.
     */
    public static String getAppUUID(Context ctx) {
        if (uuid == null) {
            SharedPreferences settings = ctx.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
            uuid = BrivoViaApplication.getInstance().ensureUUIDIsExisting(settings);
        }
        return uuid;
    }

    public static String getDeviceIMEI(Context ctx) {
        if (imei == null) {
            TelephonyManager tm = (TelephonyManager) BrivoViaApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        }
        return imei;
    }

    public static String getDeviceIMSI(Context ctx) {
        if (imsi == null) {
            TelephonyManager tm = (TelephonyManager) BrivoViaApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
        }
        return imsi;
    }

    public static String getCountry(Context ctx) {
        if (country == null) {
            TelephonyManager tm = (TelephonyManager) BrivoViaApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            country = tm.getNetworkCountryIso();
        }
        return country;
    }

    /**
     * Not cached: each call asks the WiFi service for the current connection info.
     */
    public static String getLocalMacAddress() {
        WifiManager wifi = (WifiManager) BrivoViaApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * 获取经过m9加密后，再base64过的IMEI
     *
     * @param ctx
     * @return
     */
    public static String getDeviceIMEIM9EncodedBase64(Context ctx) {
        // A cached result is returned as is, including the empty string stored for a missing IMEI;
        // if encoding threw, the field stays null and the next call retries.
        if (imeiM9EncodedBase64 != null) {
            return imeiM9EncodedBase64;
        }

        String tmpImei = BusinessUtil.getDeviceIMEI(ctx);
        if (tmpImei != null && tmpImei.length() != 0) {
            try {
                byte[] imeiBuf = tmpImei.getBytes("utf-8");
                byte[] imeiM9Buf = BusinessUtil.m9Encode(imeiBuf);
                imeiM9EncodedBase64 = new String(Base64.encode(imeiM9Buf, Base64.DEFAULT), "utf-8");

                // encode的结果可能包含\r\n或\n，去掉这些换行
                imeiM9EncodedBase64 = imeiM9EncodedBase64.replaceAll("(\r?\n)+", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            imeiM9EncodedBase64 = "";
        }

        return imeiM9EncodedBase64;
    }

    /**
     * Looks in memory, then the "pref_channel_id" preference, then the asset file. Only a value
     * parsed from the asset is written back; on failure "unknown" is held in memory but not
     * stored, so the next process start reads the asset again.
     */
    public static String getChannelId(Context ctx) {
        synchronized (GET_CHANNEL_ID_LOCK) {
            if (channelId == null) {
                SharedPreferences settings = ctx.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
                channelId = settings.getString("pref_channel_id", null);
                if (channelId == null) {
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(ctx.getAssets().open("UCGameConfig.ini")));
                        String line = reader.readLine();
                        if (line != null) {
                            synchronized (M9_ENCODER_LOCK) {
                                byte[] buffer = Base64.decode(line, Base64.DEFAULT);
                                MessageDigest.m9Decode(buffer, M9_SECRET_KEY);
                                // The text skips 8 leading and 2 trailing decoded bytes, then
                                // takes the second field of a split on "=": a middle part
                                // "channel=123" yields "123". With no "=" or a buffer under 10
                                // bytes this throws before channelId is set, so the "unknown"
                                // fallback applies.
                                channelId = new String(buffer, 8, buffer.length - 10).split("=")[1];
                            }
                            // commit() writes synchronously, so the value is stored before the
                            // lock is released.
                            settings.edit().putString("pref_channel_id", channelId).commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (channelId == null) {
                        channelId = "unknown";
                    }
                }
            }
            return channelId;
        }
    }

    /**
     * Reads another installed package's channel id by opening its APK; an unknown package, a
     * missing asset entry, an unreadable line or an empty result all give "unknown".
     */
    public static String getChannelId(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (Exception e) {
        }

        String ret = "unknown";
        if (appInfo != null) {
            ret = getChannelId(new File(appInfo.sourceDir));
            if (TextUtils.isEmpty(ret)) {
                ret = "unknown";
            }
        }
        return ret;
    }

    /**
     * Same decoding as the app's own reader, but read from the zip entry
     * "assets/UCGameConfig.ini"; every failure is swallowed and leaves the empty string, which the
     * public overload turns into "unknown". Nothing is cached.
     */
    private static String getChannelId(File apk) {
        String ret = "";
        ZipFile zipFile = null;
        ZipEntry entry = null;
        BufferedReader reader = null;
        try {
            try {
                zipFile = new ZipFile(apk);
            } catch (Exception e1) {
                e1.getMessage();
            }
            if (zipFile != null) {
                entry = zipFile.getEntry("assets/UCGameConfig.ini");
                if (entry != null) {
                    reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry)));
                    String line = reader.readLine();
                    if (line != null) {
                        synchronized (M9_ENCODER_LOCK) {
                            byte[] buffer = Base64.decode(line, Base64.DEFAULT);
                            MessageDigest.m9Decode(buffer, M9_SECRET_KEY);
                            ret = new String(buffer, 8, buffer.length - 10).split("=")[1];
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // The reader and the zip are closed whether or not parsing succeeded; errors while
            // closing are ignored.
            Util.closeCloseable(reader);
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Encodes with the game platform id 5 and the shared key; the encoding itself is done by the
     * library's m9Encode.
     */
    public static byte[] m9Encode(byte[] buffer) {
        return MessageDigest.m9Encode(PLATFORM_GAME, buffer, M9_SECRET_KEY);
    }

    /**
     * Decodes the buffer in place and returns the payload's offset and length, the same slice the
     * channel readers take: a 30-byte buffer gives {8, 20}.
     */
    public static synchronized int[] m9Decode(byte[] buffer) {
        MessageDigest.m9Decode(buffer, M9_SECRET_KEY);
        return new int[]{8, buffer.length - 10};
    }

    /**
     * Unlike the other folder getters there is no internal fallback: without external files
     * storage it returns null and caches nothing, so a later call can still succeed.
     */
    public static File getApksFilesDir(Context context) {
        if (APKS_CACHE_DIR == null) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                return null;
            }

            dir.mkdirs();
            APKS_CACHE_DIR = new File(dir, "apks");
        }

        // Calling mkdirs on every request recreates the folder if it was deleted while the app
        // runs.
        APKS_CACHE_DIR.mkdirs();
        return APKS_CACHE_DIR;
    }

    /**
     * Prefers the external Downloads files folder, else files/cache in internal storage, with an
     * "images" subfolder.
     */
    public static File getImageFilesDir(Context context) {
        if (IMAGE_CACHE_DIR == null) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(context.getFilesDir(), "cache");
            }
            dir.mkdirs();

            IMAGE_CACHE_DIR = new File(dir, "images");
        }

        IMAGE_CACHE_DIR.mkdirs();
        return IMAGE_CACHE_DIR;
    }

    /**
     * Same resolution as getImageFilesDir, with a "packetimages" subfolder.
     */
    public static File getPacketImageFilesDir(Context context) {
        if (PACKET_IMAGE_CACHE_DIR == null) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(context.getFilesDir(), "cache");
            }
            dir.mkdirs();

            PACKET_IMAGE_CACHE_DIR = new File(dir, "packetimages");
        }

        PACKET_IMAGE_CACHE_DIR.mkdirs();
        return PACKET_IMAGE_CACHE_DIR;
    }

    /**
     * Same resolution as getImageFilesDir, with a "fav_images" subfolder.
     */
    public static File getFavoriteImageFilesDir(Context context) {
        if (FAV_IMAGE_CACHE_DIR == null) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(context.getFilesDir(), "cache");
            }
            dir.mkdirs();

            FAV_IMAGE_CACHE_DIR = new File(dir, "fav_images");
        }

        FAV_IMAGE_CACHE_DIR.mkdirs();
        return FAV_IMAGE_CACHE_DIR;
    }

    /**
     * Bases the folder on the external cache directory instead of Downloads, falling back to
     * files/cache.
     */
    public static File getWebImageCacheDir(Context context) {
        if (WEBIMAGE_CACHE_DIR == null) {
            File dir = context.getExternalCacheDir();
            if (dir == null) {
                dir = new File(context.getFilesDir(), "cache");
            }
            dir.mkdirs();

            WEBIMAGE_CACHE_DIR = new File(dir, "webimages");
        }

        WEBIMAGE_CACHE_DIR.mkdirs();
        return WEBIMAGE_CACHE_DIR;
    }

    /**
     * Same resolution as getImageFilesDir, with an "upgrade" subfolder.
     */
    public static File getUpgradeCacheDir(Context context) {
        if (UPGRADE_CACHE_DIR == null) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(context.getFilesDir(), "cache");
            }
            dir.mkdirs();

            UPGRADE_CACHE_DIR = new File(dir, "upgrade");
        }

        UPGRADE_CACHE_DIR.mkdirs();
        return UPGRADE_CACHE_DIR;
    }

    /**
     * Crash log folders sit in internal storage, are not cached, and are created on each call.
     */
    public static File getCrashLogDir(Context context) {
        File dir = new File(context.getFilesDir(), "crash");
        dir.mkdirs();
        return dir;
    }

    public static File getJNICrashLogDir(Context context) {
        File dir = new File(context.getFilesDir(), "jnicrash");
        dir.mkdirs();
        return dir;
    }

    /**
     * 以gameID开始，包名结束
     * 作为gameID和包名组成的唯一字符串key
     *
     * @param gameId
     * @param pkgName
     * @return
     */
    public static String keyFromGameIdAndPkgName(int gameId, String pkgName) {
        // No separator goes between the parts: game 42 with "com.a.b" gives "42com.a.b".
        StringBuilder sb = new StringBuilder();
        sb.append(gameId).append(pkgName);
        return sb.toString();
    }

    /**
     * 返回网络类型
     * @param context
     * @return
     */
    public static String getNetworkType(Context context) {
        // Gives the active network's type name, such as "WIFI" or "MOBILE"; "unknown" for a null
        // context or when no network is active.
        String networkType = "unknown";
        if(context == null) {
            return networkType;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if(ni != null) {
            networkType = ni.getTypeName();
        }
     return networkType;
    }

    /**
     * 返回Google Play referrer中保存的subchannelId
     * @return
     */

    public static String getSubChannelID(Context context){
        // The context is only null-checked; the value comes from the
        // "pref_key_googleplay_referrer" entry of Prefs.getSharedPreferences(0), defaulting to
        // "unknown" when absent.
        String subChannelId = "unknown";

        if (context == null){
            return subChannelId;
        }

        return Prefs.getSharedPreferences(0).getString(
                "pref_key_googleplay_referrer", subChannelId);
    }

}
