/*
 * Reads this app's own version, builds a JSON report of installed third-party packages, and
 * decodes a channel string from a stream. getPackageList reports only when a game-id map is stored
 * in the "BrivoViaClient" preferences, and only when the sorted list of installed package names
 * differs from the one saved last time. Each report entry carries the package name, version code,
 * channel and game id. The list is saved only after the report is built, so a JSONException leaves
 * the old value and the next call reports again.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import cn.uc.security.MessageDigest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取手机安装包名
 */
public class PackageUtil {

    /**
     * Holds the installed package names joined from the last completed report; the next call
     * compares against it.
     */
    public static final String PREF_KEY_APP_LIST = "pre_key_app_list";

    public static final String APPLIST_PACKAGE_NAME = "pkgName";//应用程序的包名
    public static final String APPLIST_GAME_ID = "gameid";//游戏id
    public static final String APPLIST_VERSION_CODE = "versionCode";
    public static final String APPLIST_CH = "ch";// 渠道号

    /**
     * Returns versionCode as a string, or null if the package lookup throws.
     */
    public static String getVersionCode(Context ctx) {
        String versionCode = null;
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = String.valueOf(info.versionCode);
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * Uses the same lookup as getVersionCode and also returns null on failure.
     */
    public static String getVersionName(Context ctx) {
        String versionName = null;
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }


    /**
     * Returns an object keyed by package name. It is empty when no game ids are stored, when the
     * installed list is unchanged, or when a JSONException occurs.
     */
    public JSONObject getPackageList(Context ctx) {
        JSONObject gameIdInfo;
        JSONObject data = new JSONObject();

        try {
            SharedPreferences customPref = ctx.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
            // 包名到游戏id的映射，用来获取安装包的id
            gameIdInfo = new JSONObject(customPref.getString("pref_game_id_info", "{}"));
            if (gameIdInfo.length() == 0) {// 如果没有游戏id信息，直接返回，不取安装包列表。
                return data;
            }

            PackageManager pm = ctx.getPackageManager();
            final List<PackageInfo> piList = pm.getInstalledPackages(0);

            // Sorting makes the fingerprint independent of the order PackageManager lists
            // packages, so the same set in another order counts as unchanged.
            Collections.sort(piList, new Comparator<PackageInfo>() {

                @Override
                public int compare(PackageInfo lhs, PackageInfo rhs) {

                    return lhs.packageName.compareTo(rhs.packageName);
                }

            });

            StringBuilder allAppNew = new StringBuilder();
            String selfPkgName = ctx.getPackageName();
            for (PackageInfo info : piList) {
                // Only the exact own package name is left out here, while the report loop below
                // also skips any name that merely starts with it.
                if (!selfPkgName.equals(info.packageName)) {
                    allAppNew.append(info.packageName);
                }
            }
            String allAppOld = customPref.getString(PREF_KEY_APP_LIST, null);
            // 安装列表没有变化时返回空结果
            boolean updateData = allAppOld == null || allAppNew.toString().hashCode() != allAppOld.hashCode();
            if (!updateData) {
                return new JSONObject();
            }

            for (PackageInfo pi : piList) {
                // Skipped packages still count toward the fingerprint above, so installing or
                // removing one triggers a report that omits it.
                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM // 系统的包
                        || pi.packageName.startsWith("com.google") // google系列的包
                        || pi.packageName.startsWith("com.android") // 包名以com.android开头的一律不发。
                        || pi.packageName.startsWith("com.miui")
                        || pi.packageName.startsWith(ctx.getPackageName())
                        ) {
                    continue;
                }

                JSONObject json = new JSONObject();
                json.put(APPLIST_PACKAGE_NAME, pi.packageName);
                json.put(APPLIST_VERSION_CODE, pi.versionCode);

                // A null or empty channel is stored as "", so every entry has the ch key.
                String ch = BusinessUtil.getChannelId(ctx, pi.packageName);
                if(ch != null && !"".equals(ch)){//当前游戏的渠道号
                    json.put(APPLIST_CH, ch);
                }else{
                    json.put(APPLIST_CH, "");
                }

                // Packages missing from the map get game id 0. An entry without an integer game_id
                // throws JSONException, which discards the whole report.
                if (gameIdInfo.has(pi.packageName)) {
                    JSONObject gameJson = gameIdInfo.getJSONObject(pi.packageName);
                    json.put(APPLIST_GAME_ID, gameJson.getInt("game_id"));// 如果有游戏id，就填入。
                } else {
                    json.put(APPLIST_GAME_ID, 0);
                }

                data.put(pi.packageName, json);
            }
            // 保存当前的结果，只在结果建好之后，出错时下次还会重新上报
            customPref.edit().putString(PREF_KEY_APP_LIST, allAppNew.toString()).commit();
        } catch (JSONException e) {
            data = new JSONObject();
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Base64-decodes only the first line and runs m9Decode on the bytes with BusinessUtil's key.
     * It then reads the same buffer as text, dropping 8 leading and 2 trailing bytes, and returns
     * the part after the first "=". For example, a middle of "ch=123" yields "123". An empty
     * stream, a middle without "=", a buffer under 10 bytes or any error gives "".
     */
    public static String deCodeCh(InputStream chStream) {
        String ch = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(chStream));
            String line;
            if ((line = reader.readLine()) != null) {
                byte[] chContent = Base64.decode(line, Base64.DEFAULT);
                MessageDigest.m9Decode(chContent, BusinessUtil.M9_SECRET_KEY);
                ch = new String(chContent, 8, chContent.length - 10);
                ch = ch.split("=")[1];
            }
        } catch (Exception e) {
            ch = "";
        } finally {
            // Closing the BufferedReader also closes the caller's chStream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e1) {
                }
            }
        }
        return ch;
    }

}
