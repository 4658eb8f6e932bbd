package com.brivovia.gamecenter.download;

/**
 * 下载状态通知器,使用observer模式实现
 */
public interface DownloadStateChangeNotifier {

	/**
	 * These are the values used for downloadType. DownloadManager passes 0 to onPrepare, which is
	 * neither of them.
	 */
	static final int APK = 0x01;
	static final int OBB = 0x02;

	/**
	 * 下载进度更新
	 * @param downloadType 下载类型
	 * @param downloadedBytes 文件下载大小
	 * @param totalDownloadedBytes 总共下载的大小
	 * @param fileSize 文件总长度
	 * @param totalSize 总长度
	 * @param fileName 文件名
	 */
	void onProgressUpdate(int downloadType, long downloadedBytes,
			long totalDownloadedBytes, long fileSize, long totalSize, String fileName);

	/**
	 * Called on the caller's thread before the task is run or queued. It reports the progress
	 * saved in the database, so a resumed download shows its earlier byte counts.
	 */
	void onPrepare(int downloadType, long downloadedBytes,
			long totalDownloadedBytes, long fileSize, long totalSize);

	void onResume(int downloadType, long downloadedBytes,
			long totalDownloadedBytes, long fileSize, long totalSize);

	void onReceiveFileLength(int downloadType, long downloadedBytes,
			long totalDownloadedBytes, long fileSize, long totalSize, String fileName);

	/**
	 * 下载完成回调函数
	 * @param downloadType 下载类型
	 * @param downloadedBytes 文件下载大小
	 * @param totalDownloadedBytes  总共下载的大小
	 * @param fileSize 文件总长度
	 * @param totalSize 总长度
	 * @param fileName 文件名
	 */
	void onComplete(int downloadType, long downloadedBytes,
			long totalDownloadedBytes, long fileSize, long totalSize, String fileName);
	
	/**
	 * 下载过程中出现异常时的回调函数
	 * @param downloadType 下载类型
	 * @param downloadedBytes 文件下载大小
	 * @param totalDownloadedBytes 总共下载的大小
	 * @param fileSize 文件总长度
	 * @param totalSize 总长度
	 * @param e 异常
	 * @param fileName 文件名
	 */
	void onError(int downloadType, long downloadedBytes,
			long totalDownloadedBytes, long fileSize, long totalSize,
			Exception e, String fileName);
	
}
