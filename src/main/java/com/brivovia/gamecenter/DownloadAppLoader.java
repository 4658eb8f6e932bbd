package com.brivovia.gamecenter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.brivovia.gamecenter.db.DBRecordFetcher;
import com.brivovia.gamecenter.pojo.DownloadRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载下载任务列表
 */
public class DownloadAppLoader extends AsyncTaskLoader<List<DownloadRecord>> {

	/**
	 * The last delivered list. onStartLoading returns it immediately instead of reloading.
	 */
	private List<DownloadRecord> mDownloads;

	public DownloadAppLoader(Context context) {
		super(context);
	}

	@Override
	public List<DownloadRecord> loadInBackground() {

		final List<DownloadRecord> unfinished = new ArrayList<DownloadRecord>();
		final List<DownloadRecord> finished = new ArrayList<DownloadRecord>();
		BrivoViaApplication brivoViaApp = BrivoViaApplication.getInstance();
		// Unfinished downloads first, finished ones after
		brivoViaApp.getBrivoViaDAO().loadDownloadRecordList(
				new DBRecordFetcher() {
					@Override
					public void fetch(Cursor cursor) {
						// Columns 0 to 15 are read by position, so the query's column order must
						// stay as listed.
						String packageName = cursor.getString(0);
						String appName = cursor.getString(1);
						String versionName = cursor.getString(2);
						int versionCode = cursor.getInt(3);
						String appUrl = cursor.getString(4);
						String saveFullPath = cursor.getString(5);
						String iconUrl = cursor.getString(6);
						String iconFullPath = cursor.getString(7);
						String signature = cursor.getString(8);
						long downloadedBytes = cursor.getLong(9);
						long totalDownloadedBytes = cursor.getLong(10);
						long fileLength = cursor.getLong(11);
						long totalFileLength = cursor.getLong(12);
						int state = cursor.getInt(13);
						int gameId = cursor.getInt(14);
						int downloadObbOnly = cursor.getInt(15);
						// Read by name, so this column's position does not matter.
						int downloadNpk = cursor.getInt(cursor
								.getColumnIndex("download_npk"));

						DownloadRecord dl = new DownloadRecord(packageName,
								appName, versionName, versionCode, appUrl,
								saveFullPath, iconUrl, iconFullPath, signature,
								downloadedBytes, fileLength, state, gameId,
								totalDownloadedBytes, totalFileLength,
								downloadObbOnly == 1);
						dl.setDownloadNpk(downloadNpk);
						if(state == DownloadRecord.STATE_COMPLETE){
							finished.add(dl);
						} else {
							unfinished.add(dl);
						}
					}
				});
		List<DownloadRecord> records = new ArrayList<DownloadRecord>();
		records.addAll(unfinished);
		records.addAll(finished);
		return records;
	}

	@Override
	public void deliverResult(List<DownloadRecord> downloads) {
		// onReleaseResources does nothing here. These calls are hooks for subclasses that hold
		// resources.
		if (isReset()) {
			// An async query came in while the loader is stopped. We
			// don't need the result.
			if (downloads != null) {
				onReleaseResources();
			}
		}
		List<DownloadRecord> oldDownloads = mDownloads;
		mDownloads = downloads;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(downloads);
		}

		// At this point we can release the resources associated with
		// 'oldDownloads'.
		if (oldDownloads != null) {
			onReleaseResources();
		}
	}

	@Override
	protected void onStartLoading() {
		if (mDownloads != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(mDownloads);
		}

		// A pending content change or a missing result triggers a fresh load.
		if (takeContentChanged() || mDownloads == null) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public void onCanceled(List<DownloadRecord> downloads) {
		super.onCanceled(downloads);
		// At this point we can release the resources associated with 'downloads'
		// if needed.
		onReleaseResources();
	}

	@Override
	protected void onReset() {
		// Ensure the loader is stopped
		super.onReset();
		// onStopLoading cancels any running load before the cached list is dropped.
		onStopLoading();

		// At this point we can release the resources associated with 'mDownloads'
		// if needed.
		if (mDownloads != null) {
			onReleaseResources();
			mDownloads = null;
		}
	}

	protected void onReleaseResources() {

	}

}
