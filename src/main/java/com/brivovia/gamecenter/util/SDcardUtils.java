/*
 * Reports whether external storage is mounted read-write; a read-only mount or any other state
 * gives false.
 */
package com.brivovia.gamecenter.util;

import android.os.Environment;

public class SDcardUtils {

	/**
	 * 判断SD卡是否挂载
	 * 
	 * @return 如果SD卡存在就返回true，否者返回false
	 */
	public static boolean isSDCardExist() {

		boolean mounted = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (mounted) {
			return true;
		} else {
			return false;
		}
	}
}
