/*
 * Pairs an installed package's PackageInfo with optional replacement-game data, a game id that is
 * -1 until assigned, a name and size stats. Its natural order puts the most recently updated
 * package first.
 */
package com.brivovia.gamecenter.pojo;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Build;

import java.io.File;

/**
 * 已安装Packageinfo和相关替换游戏信息
 */
@SuppressLint("NewApi")
public class InstalledGameInfo implements Comparable<InstalledGameInfo>{
	public PackageInfo packageInfo;
	public NewGamePkgInfo newGamePkgInfo;
	public int gameId = -1;
	public String gameName;
	public PackageStats mPackageStats;
	/**
	 * newGamePkgInfo stays null with this constructor.
	 */
	public InstalledGameInfo(PackageInfo pi) {
		packageInfo = pi;
	}
	
	public InstalledGameInfo(PackageInfo pi, NewGamePkgInfo newGamePkgInfo) {
		packageInfo = pi;
		this.newGamePkgInfo = newGamePkgInfo;
	}

	@Override
	public int compareTo(InstalledGameInfo another) {
		// Sorts in descending order of lastUpdateTime, so 200 against 100 gives -1 and the newer
		// package comes first. Before Gingerbread, which lacks that field, the APK file's
		// modification time is compared the same way.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			return this.packageInfo.lastUpdateTime == another.packageInfo.lastUpdateTime ? 0
					: this.packageInfo.lastUpdateTime < another.packageInfo.lastUpdateTime ? 1 : -1;
		} else {
			final File thisFile = new File(this.packageInfo.applicationInfo.sourceDir);
			final File anotherFile = new File(another.packageInfo.applicationInfo.sourceDir);
			return thisFile.lastModified() == anotherFile.lastModified() ? 0
					: thisFile.lastModified() < anotherFile.lastModified() ? 1 : -1;
		}
	}
}
