/*
 * Holds one download task's app metadata, source and destination paths, byte counters and state,
 * where state is meant to be one of the STATE_ values. Progress is kept at two levels that are set
 * independently: downloadedBytes against fileLength, and totalDownloadedBytes against
 * totalFileLength. The shorter constructor sets up a record that has not started yet, and the
 * longer one restores every counter as given.
 */
package com.brivovia.gamecenter.pojo;

import com.brivovia.gamecenter.model.ObbRecord;

import java.util.List;

public class DownloadRecord {
	/**
	 * Values for state; state is a plain public int, and nothing in this class keeps it within
	 * these five values.
	 */
	public static final int STATE_PREPARE = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_STOP = 2;
	public static final int STATE_COMPLETE = 3;
	public static final int STATE_ERROR = 4;
	/**
	 * A key string equal to the state field's name; nothing in this class reads it.
	 */
	public static final String DOWNLOAD_STATE="state";
	
	public String pkgName;
	public String appName;
	public String versionName;
	public int versionCode;
	public String appUrl;
	public String appDestPath;
	public String appIconUrl;
	public String appIconDestPath;
	public String signature;
	public int gameId;
	private long downloadedBytes;
	private long fileLength;
	private long totalFileLength;
	private long totalDownloadedBytes;
	private boolean downloadObbOnly;
	/**
	 * Neither constructor sets this, so it stays 0 until setDownloadNpk is called.
	 */
	private int downloadNpk;
	public int state;
	private boolean isChecked; // 是否被删除被选中
	
	// 新游下载，对应的obb文件列表
	private List<ObbRecord> obblist; //obb文件列表
	
	public int getDownloadNpk() {
		return downloadNpk;
	}
	
	public void setDownloadNpk(int downloadNpk) {
		this.downloadNpk = downloadNpk;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}
	
	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}
	public long getFileLength() {
		return fileLength;
	}
	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}
	
	public long getTotalFileLength() {
		return totalFileLength;
	}

	public void setTotalFileLength(long totalFileLength) {
		this.totalFileLength = totalFileLength;
	}

	public long getTotalDownloadedBytes() {
		return totalDownloadedBytes;
	}

	public void setTotalDownloadedBytes(long totalDownloadedBytes) {
		this.totalDownloadedBytes = totalDownloadedBytes;
	}

	public boolean isObbOnly() {
		return downloadObbOnly;
	}

	public void setObbOnly(boolean obbOnly) {
		this.downloadObbOnly = obbOnly;
	}
	
	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * Stays null until setObblist is called; the stored list itself is returned, so changes a
	 * caller makes to it show in this record.
	 */
	public List<ObbRecord> getObblist() {
		return obblist;
	}

	public void setObblist(List<ObbRecord> obblist) {
		this.obblist = obblist;
	}
	
	/**
	 * Assigns each argument to its field; downloadNpk, isChecked and obblist keep their defaults
	 * of 0, false and null.
	 */
	public DownloadRecord(String pkgName, String appName, String versionName,
			int versionCode, String appUrl, String appDestPath,
			String appIconUrl, String appIconDestPath, String signature,
			long downloadedBytes, long fileLength, int state, int gameId,
			long totalDownloadedBytes, long totalFileLength, boolean donwloadObbOnly) {
		super();
		this.pkgName = pkgName;
		this.appName = appName;
		this.appUrl = appUrl;
		this.gameId = gameId;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.appDestPath = appDestPath;
		this.appIconUrl = appIconUrl;
		this.appIconDestPath = appIconDestPath;
		this.signature = signature;
		this.downloadedBytes = downloadedBytes;
		this.fileLength = fileLength;
		this.state = state;
		this.totalDownloadedBytes = totalDownloadedBytes;
		this.totalFileLength = totalFileLength;
		this.downloadObbOnly = donwloadObbOnly;
	}

	public DownloadRecord(String pkgName, String appName, String versionName,
			int versionCode, String appUrl, String appDestPath,
			String appIconUrl, String appIconDestPath, String signature, int gameId,
			long fileLength, long totalDownloadedBytes, long totalFileLength, boolean donwloadObbOnly) {
		// Passes 0 for downloadedBytes and 0 for state, which is STATE_PREPARE.
		// totalDownloadedBytes is still taken from the caller, so the total counter need not start
		// at zero.
		this(pkgName, appName, versionName, versionCode, appUrl, appDestPath, appIconUrl,
				appIconDestPath, signature, 0, fileLength, 0, gameId, totalDownloadedBytes, totalFileLength, donwloadObbOnly);
	}
	
	@Override
	public String toString() {
		// Lists every field, including the ones no constructor sets; an obblist that was never set
		// prints as null.
		return "DownloadRecord [pkgName=" + pkgName + ", appName=" + appName
				+ ", versionName=" + versionName + ", versionCode="
				+ versionCode + ", appUrl=" + appUrl + ", appDestPath="
				+ appDestPath + ", appIconUrl=" + appIconUrl
				+ ", appIconDestPath=" + appIconDestPath + ", signature="
				+ signature + ", gameId=" + gameId + ", downloadedBytes="
				+ downloadedBytes + ", fileLength=" + fileLength
				+ ", totalFileLength=" + totalFileLength
				+ ", totalDownloadedBytes=" + totalDownloadedBytes
				+ ", downloadObbOnly=" + downloadObbOnly + ", downloadNpk="
				+ downloadNpk + ", state=" + state + ", isChecked=" + isChecked
				+ ", obblist=" + obblist + "]";
	}
	
}
