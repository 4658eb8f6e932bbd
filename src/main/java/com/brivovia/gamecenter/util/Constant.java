/*
 * Holds shared string keys and integer codes: action names, origin values, download-list group
 * indexes, upgrade-check modes and tab indexes.
 */
package com.brivovia.gamecenter.util;

/**
 * Constants
 *
 */
public class Constant {
    /**
     * These are compile-time constants, so classes that use them embed the values when compiled;
     * changing one means rebuilding those classes too.
     */
    public static final String ACTION_GAMEBOOSTERAPP_CHANGED = "gamebooster_changed";
	public static final String ACTION_INSTALLAPP_CHANGED     = "installed_changed";
    public static final String ACTION_ONLY_DOWNLOAD_OBB_SUCCESS    = "only_download_obb_success";


	// formFrom
	public static final String FROM_PRIMARY = "primary";
	public static final String FROM_SECONDARY = "secondary";
	
	// from
	public static final String FROM_VALUE = "value";
	// group for download listview
	public static final int GROUP_DOWN_DOWNLOADING = 0;	// 正在下载
	public static final int GROUP_DOWN_DOWNLOADED = 1;	// 已下载
	public static final int GROUP_DOWN_UPDATE = 2;	// 可更新
	
	// manual check upgrade
    public static final int MODEL_MANUAL_CHECK_UPGRADE = 1;
    
    // auto check upgrade
    public static final int MODEL_AUTO_CHECK_UPGRADE   = 2;
    
    // tab index
    public static final int TAB_FILEMANAGER = 0;
    public static final int TAB_BOOSTER     = 1;
    
}
