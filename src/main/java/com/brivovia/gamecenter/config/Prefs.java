/*
 * Holds the preference file name, the key strings stored in it and helpers that reach that file
 * through the application singleton. putObj writes one value, choosing the editor method by the
 * value's runtime type, and commits at once. getEditor hands out an editor whose changes the
 * caller must commit or apply.
 */
package com.brivovia.gamecenter.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.brivovia.gamecenter.BrivoViaApplication;

import java.util.Set;

public class Prefs {

    public static final int GAMEINFO_UPDATE_INTERVAL = 7200000; //2 * 60 * 60 * 1000ms

    /**
     * Every helper here opens this one file name, so all keys share a single preference file per
     * mode.
     */
    public static final String SHARED_PREFERENCE_NAME = "BrivoViaClient";
    /**
     * The string values are what is actually stored: changing a value, not the constant name,
     * leaves old data under the previous key. Names and values differ in places, e.g.
     * PREF_KEY_DELETE_SHORTCUT is stored as "pref_key_update_shortcut".
     */
    public static final String PREF_KEY_CLIENT_START_UP_LAST_TIME = "pre_key_client_start_up_last_time";
    public static final String PREF_KEY_CLIENT_VERSION = "pref_key_client_version";
    public static final String PREFS_KEY_SHORTCUT_APP = "prefs_key_shortcut";
    public static final String PREFS_KEY_SHORTCUT_GAMEBOOSTER = "prefs_key_shortcut_gamebooster";
    public static final String PREF_BOOSTER_LOAD_TIMESTAMP = "pref_booster_load_timestamp";
    public static final String PREF_KEY_GOOGLEPLAY_REFERRER = "pref_key_googleplay_referrer";

    // 是否修改快捷方式
    public static final String PREF_KEY_DELETE_SHORTCUT = "pref_key_update_shortcut";

    /**
     * 渠道ID
     */
    public static final String PREF_KEY_CHANNEL_ID = "pref_channel_id";

    /**
     * 是否从Google play 下载
     */
    public static final String PREF_KEY_CLIENT_FROM_GP = "pref_isclient_down_from_gp";
    /**
     * 是否发送设备信息成功
     */
    public static final String PREF_KEY_POSTED_DEVICE_SPECS = "pref_posted_device_specs";

    /**
     * gcm的注册id
     */
    public static final String PREF_KEY_GCM_ID = "pref_key_gcm_id";

    public static final String PREF_KEY_HAS_GCM = "pref_key_has_gcm";

    public static final String PREF_KEY_GCM_INVAILD_SEND_ID = "pref_key_gcm_invaild_send_id";
    /**
     * 是否接受推送信息
     */
    public static final String PREFS_KEY_RECEIVE_NOTIFICATIONS = "pref_receive_notifications";

    public static final String SETTING_STATE_TIME = "setting_state_time";
    /**
     * 设置推送时间
     */
    public static final String SETTING_NOTIFICATIONS_TIME = "setting_notifications_time";
    /**
     * 当前包信息数据库的版本
     */
    public static final String PREF_KEY_CURRENT_UNZIPPED_PKGS_DATABASE_VERSION = "pref_key_cur_pkgs_db";
    public static final String PREFS_KEY_SEARCH_HISTORY="search_history";

    public static final String PREF_KEY_PKGS_DATABASE_EFFECTIVE_TIME = "pref_key_pkgs_database_effective_time";

    /**
     * GCM发送者ID
     */
    public static final String PREF_KEY_GCM_SEND_ID = "pref_key_gcm_send_id";
    /**
     * 是否显示新手向导
     */
    public static final String PREF_KEY_USER_GUIDE = "pref_key_user_guide";

    /**
     * game列表
     */
    public static final String PREF_KEY_GAMELIST = "pref_gamelist";
    /**
     * 应用列表
     */
    public static final String PREF_KEY_APPLIST = "pref_applist";
    /**
     * 游戏信息
     */
    public static final String PREF_KEY_GAME_INFO = "pref_game_info";
    public static final String PREF_KEY_GAME_INFO_COLLECTION = "pref_game_id_info";


    /**
     * 游戏信息最后更新时间
     */
    public static final String PREF_KEY_GAME_INFO_LAST_UPDATE_TIME = "pref_game_info_last_update_time";
    /**
     * 游戏包信息最后更新时间
     */
    public static final String PREF_KEY_PKGINFO_LAST_UPDATE_TIME = "pref_pkginfo_last_update_time";
    /**
     * 是否启用高效模式
     */
    public static final String PREFS_KEY_EFFICIENT_MODE = "efficient_mode";
    /**
     * 初始化时间
     */
    public static final String PREF_KEY_INIT_TIME = "pref_init_time";
    /**
     * 初始化时间有效标记
     */
    public static final String PREF_KEY_INIT_TIME_VALIDA = "pref_init_time_valida";
    /**
     * 初始化版本名称
     */
    public static final String PREF_KEY_INIT_VERSION_NAME = "pref_init_version_name";
    /**
     * 同意wifi无网下载dialog值
     */
    public static final String PREF_KEY_NPK_DOWNLOAD_WIFI = "pref_key_npk_download_wifi";
    /**
     * 没有wifi，无网是否下载提示dialog
     */
    public static final String PREF_KEY_NPK_PROMPT_VIEW = "pref_key_npk_prompt_view";

    public static final String PREF_KEY_UUID = "pref_uuid";

    public static final String PREF_OPEN_CLENT_FIRST = "pref_open_clent_first";

    public static final String PREF_KEY_AUTO_CHECK_NEW_VERSION = "auto_check_new_version";
    public static final String PREF_KEY_LAST_REJECT_UPGRADE_TIMESTAMP = "pref_last_reject_upgrade_timestamp";

    // 非wifi网络下载时进行提示
    public static final String PREF_KEY_ALERT_ON_DOWNLOAD_IN_NONE_WIFI_ENVIRONMENT = "none_wifi_alert";

    public static final String PREF_DOWNLOAD_BOOSTER = "pref_download_booster";
    
    public static final String PREF_KEY_BOOSTER_GUIDE = "pref_key_booster_guide";

    /**
     * Uses Context.MODE_PRIVATE, the same mode that putObj(String, Object) and getEditor() use.
     */
    public static SharedPreferences getSharedPreferences() {

        return getSharedPreferences(Context.MODE_PRIVATE);
    }

    /**
     * Relies on BrivoViaApplication.getInstance returning the running application; the mode is
     * passed through unchanged to Context.getSharedPreferences.
     */
    public static SharedPreferences getSharedPreferences(int mode) {
        BrivoViaApplication application = BrivoViaApplication.getInstance();
        return application.getSharedPreferences(SHARED_PREFERENCE_NAME,
                mode);
    }

    /**
     * The annotation silences lint's API-level check, which putStringSet would trigger. A value
     * matching none of the instanceof checks, null included, falls to the string-set branch and is
     * cast unchecked, so a non-Set object throws ClassCastException. Integer is tested before
     * Long, so a boxed int is stored as an int and must be read back with getInt.
     */
    @SuppressLint("NewApi")
    public static void putObj(int mode, String key,Object obj) {
        SharedPreferences.Editor editor = getSharedPreferences(mode).edit();
        if(obj instanceof Boolean) {
            editor.putBoolean(key, (Boolean) obj);
        } else if(obj instanceof Integer) {
            editor.putInt(key, (Integer) obj);
        } else if(obj instanceof Long) {
            editor.putLong(key, (Long) obj);
        } else if(obj instanceof String) {
            editor.putString(key, (String) obj);
        }else if(obj instanceof Float) {
            editor.putFloat(key, (Float) obj);
        }else {
            editor.putStringSet(key, (Set<String>) obj);
        }
        // commit writes synchronously on the calling thread, so putObj blocks until the write
        // finishes.
        editor.commit();
    }

    /**
     * Shortcut for putObj with MODE_PRIVATE.
     */
    public static void putObj(String key, Object obj) {
        putObj(Context.MODE_PRIVATE, key, obj);
    }

    /**
     * The returned editor is not committed here; its changes are lost unless the caller commits or
     * applies them.
     */
    public static SharedPreferences.Editor getEditor(int mode) {
        return getSharedPreferences(mode).edit();
    }

    /**
     * Same as getEditor(int) with MODE_PRIVATE.
     */
    public static SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }


}
