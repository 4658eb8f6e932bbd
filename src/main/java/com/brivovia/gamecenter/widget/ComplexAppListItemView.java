/*
 * Shows one download task as a list row (icon, name, status text, progress bar and one function
 * button) and keeps it in step with the download service. setAppData binds a DownloadRecord, and
 * updateViewForDownloadState maps the record's state to the visible status text, the button icon
 * and mButtonState. Service callbacks check the package name and version code against the bound
 * record, write the new state into it and redraw; most callbacks first post to the view's thread.
 * A tap on the function button reads mButtonState to pause, resume, open or install. The delete
 * button cancels the task, and both buttons then tell an optional item listener.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.listener.OnItemButtonClickListener;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.util.Util;
import com.makeramen.RoundedImageView;
import com.uc.dialog.AlertDialog;

/**
 * The row keeps a reference to the record passed to setAppData and changes its state and lengths
 * in place, so the caller's DownloadRecord object changes as callbacks arrive.
 */
public class ComplexAppListItemView extends LinearLayout implements
		DownloadService.DownloadStateChangeCallback, View.OnClickListener {

	private LinearLayout mOperationPadGroup; // 操作根布局

	private DownloadService mDownloadService;

	private ImageButton mFunctionButton;

	private RoundedImageView mAppIconView; // 应用icon of 游戏 or of 9pk
	private RoundedImageView npkIconMask; // 9pk显示的遮罩
	private TextView mAppNameView; // 应用名称
	private TextView mStatusFailured; // 下载失败提示

	/**
	 * Only updateViewForDownloadState and showDownloadSuccess assign this, always together with
	 * the button icon, so onClick picks the action that matches what the user sees. It starts at
	 * 0, which matches no case.
	 */
	private int mButtonState;
	protected static final int BUTTON_STATE_STOP = 1;
	protected static final int BUTTON_STATE_RESUME = 2;
	protected static final int BUTTON_STATE_OPEN = 3;
	protected static final int BUTTON_STATE_INSTALL = 4;

	private DownloadRecord mDownloadRecord; // 当前下载任务record

	private View mStatusTextGroup; // 下载进度文字group（状态文字1、2）

	private TextView mStatusSucceeded; // 下载完成/已安装提示
	private TextView mStatusTextView1; // 下载状态：文字1

	private TextView mStatusTextView2; // 下载状态：文字2
	
	private FragmentActivity mActivity;
	/**
	 * This must be set before a completion callback or an install tap, since installApp passes
	 * this activity to CheckAndInstall.
	 */
	public void setActivity(FragmentActivity activity){
		mActivity =activity;
	}
	private ProgressBar mProgressBar;

	/**
	 * The group and child positions are never used here except to hand them back to
	 * mOnItemButtonClickListener in onClick.
	 */
	private int mGroupPosition;

	private int mChildPosition;

	private OnItemButtonClickListener mOnItemButtonClickListener;

	public void setGroupPosition(int groupPosition) {
		this.mGroupPosition = groupPosition;
	}

	public void setChildPosition(int childPosition) {
		this.mChildPosition = childPosition;
	}

	public ComplexAppListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public void setmOnItemButtonClickListener(
			OnItemButtonClickListener mOnItemButtonClickListener) {
		this.mOnItemButtonClickListener = mOnItemButtonClickListener;
	}

	public ComplexAppListItemView(Context context) {
		this(context, null);
	}

	/**
	 * The layout is inflated with this view as root, so the findViewById calls below find its
	 * children. The function button and the delete button both use onClick, which tells them apart
	 * by id.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.complex_app_list_item_view, this, true);
		mFunctionButton = (ImageButton) findViewById(R.id.down_btn);
		mFunctionButton.setOnClickListener(this);

		mAppIconView = (RoundedImageView) findViewById(R.id.app_icon);
		npkIconMask = (RoundedImageView) findViewById(R.id.app_9pk_mask);
		mAppNameView = (TextView) findViewById(R.id.app_name);
		mStatusTextGroup = findViewById(R.id.status_text_group);
		mStatusTextView1 = (TextView) findViewById(R.id.status_text1);
		mStatusTextView2 = (TextView) findViewById(R.id.status_text2);
		mStatusSucceeded = (TextView) findViewById(R.id.status_succeeded);
		mStatusFailured = (TextView) findViewById(R.id.status_failured);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mOperationPadGroup = (LinearLayout) findViewById(R.id.download_operate_pad);
		findViewById(R.id.more_delete).setOnClickListener(this);
		// This is read once, at construction. If it is null, onClick ignores every tap and
		// pauseTask and resumeTask skip the service call.
		mDownloadService = BrivoViaApplication.getInstance()
				.getBoundDownloadService();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// This registration is paired with the unregister in onDetachedFromWindow, so a row the
		// list attaches again hears the service again.
		DownloadService.registerDownloadStateChangeCallback(this);
	}

	/**
	 * 显示或者隐藏更多操作选项
	 * 
	 */
	public void showOperationPad(boolean isShow) {
		if (isShow) {
			mOperationPadGroup.setVisibility(View.VISIBLE);
		} else {
			mOperationPadGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置应用文件下载信息
	 * 
	 * @param data
	 *            下载任务记录
	 */
	public void setAppData(DownloadRecord data) {
		mDownloadRecord = data;
		mAppNameView.setText(data.appName);
		updateViewForDownloadState(data);
		VolleyImageLoaderUitl.getInstance(getContext()).load(mAppIconView, data.appIconUrl);
		// Any non-zero value shows the mask over the icon, and zero hides it.
		if(data.getDownloadNpk()==0){
			npkIconMask.setVisibility(View.GONE);
		}else{
			npkIconMask.setVisibility(View.VISIBLE);
		}
	}

	// 下载状态：0 等待，1 下载中，2 暂停，3 完成，4 失败
	private void updateViewForDownloadState(DownloadRecord data) {
		int state = data.state;
		// A completed download shows "installed" and hides the button only when the package is
		// installed with exactly the record's versionCode. For example, installed version 5 and
		// record version 6 give the install button. A state outside 0 to 4 matches no branch, so
		// the views and mButtonState keep their old values.
		if (state == 3) {
			showSucceededText();
			if (Util.isAppInstalled(getContext(), data.pkgName)) {
				try {
					PackageInfo info = getContext().getPackageManager()
							.getPackageInfo(data.pkgName, 0);
					int installedVerCode = info.versionCode;
					if (installedVerCode == data.versionCode) {
						mStatusSucceeded.setText(R.string.installed);
						mFunctionButton.setVisibility(View.GONE);
					} else {
						showDownloadSuccess();
					}
				} catch (PackageManager.NameNotFoundException e) {
					// If the package lookup fails, the row falls back to the install button, as if
					// nothing were installed.
					e.printStackTrace();
					showDownloadSuccess();
				}
			} else {
				showDownloadSuccess();
			}
		} else if (state == 1) {
			showProgressText();
			showProgressStatus(data);
			mFunctionButton.setVisibility(View.VISIBLE);
			mFunctionButton.setImageResource(R.drawable.btn_stop_selector);
			mButtonState = BUTTON_STATE_STOP;
		} else if (state == 4) {
			showFailedText();
			mFunctionButton.setVisibility(View.VISIBLE);
			mFunctionButton.setImageResource(R.drawable.btn_refresh_selector);
			mButtonState = BUTTON_STATE_RESUME;
		} else if (state == 0) {
			showProgressText();
			showProgressStatus(data);
			mStatusTextView2.setText(R.string.waitting);
			mFunctionButton.setVisibility(View.VISIBLE);
			mFunctionButton.setImageResource(R.drawable.btn_waiting_selector);
			mButtonState = BUTTON_STATE_STOP;
		} else if (state == 2) {
			showProgressText();
			showProgressStatus(data);
			mFunctionButton.setVisibility(View.VISIBLE);
			mFunctionButton.setImageResource(R.drawable.btn_resume_selector);
			mButtonState = BUTTON_STATE_RESUME;
		}
	}

	private void showDownloadSuccess() {
		mStatusSucceeded.setText(R.string.download_success);
		mFunctionButton.setVisibility(View.VISIBLE);
		mFunctionButton.setImageResource(R.drawable.btn_install_selector);
		mButtonState = BUTTON_STATE_INSTALL;
	}

	/**
	 * A total length of zero or less shows 0% and avoids dividing by zero.
	 */
	private void showProgressStatus(DownloadRecord data) {
		if (data.getTotalFileLength() > 0) {
			// The multiplication is done in long before the cast. For example, 512 of 2048 bytes
			// gives 51200 / 2048 = 25 for both the bar and the "25%" text.
			mProgressBar.setProgress((int) (data.getTotalDownloadedBytes() * 100 / data.getTotalFileLength()));
			mStatusTextView2.setText((int) (data.getTotalDownloadedBytes() * 100 / data.getTotalFileLength()) + "%");
		} else {
			mProgressBar.setProgress(0);
			mStatusTextView2.setText("0%");
		}
		mStatusTextView1.setText(Util.getFileSizeStr(data.getTotalDownloadedBytes())+ "/"
				+ Util.getFileSizeStr(data.getTotalFileLength()));
	}

	private void showProgressText() {
		mStatusTextGroup.setVisibility(View.VISIBLE);
		mStatusFailured.setVisibility(View.GONE);
		mStatusSucceeded.setVisibility(View.GONE);
	}

	private void showSucceededText() {
		mStatusTextGroup.setVisibility(View.GONE);
		mStatusFailured.setVisibility(View.GONE);
		mStatusSucceeded.setVisibility(View.VISIBLE);
	}

	private void showFailedText() {
		mStatusTextGroup.setVisibility(View.GONE);
		mStatusFailured.setVisibility(View.VISIBLE);
		mStatusSucceeded.setVisibility(View.GONE);
	}

	@Override
	public void onReceiveFileLength(String pkgName, int versionCode,
			long fileLength) {
		if (mDownloadRecord == null) {
			return;
		}
		// Both the package name and the version code must match, so a row bound to another version
		// of the same package ignores the event. The record's pkgName must not be null.
		if (mDownloadRecord.pkgName.equals(pkgName)
				&& mDownloadRecord.versionCode == versionCode) {
			mDownloadRecord.state = 1;
			mDownloadRecord.setTotalFileLength(fileLength);
			updateViewForDownloadState(mDownloadRecord);
		}
	}

	@Override
	public void onProgressUpdate(final String pkgName, final int versionCode,
			final long downloadedBytes, final long fileLength) {
		// The callback only queues the work through post, and onProgressUpdateUI then reads and
		// changes the record and the views when the posted Runnable runs.
		this.post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdateUI(pkgName, versionCode, downloadedBytes,
						fileLength);
			}
		});
	}

	private void onProgressUpdateUI(String pkgName, int versionCode,
			long downloadedBytes, long fileLength) {
		if (mDownloadRecord == null) {
			return;
		}
		if (mDownloadRecord.pkgName.equals(pkgName)
				&& mDownloadRecord.versionCode == versionCode) {
			// Any progress event forces the downloading state, so a row shown as waiting or paused
			// switches to the stop button on its first progress.
			mDownloadRecord.state = 1;
			mDownloadRecord.setTotalFileLength(fileLength);
			mDownloadRecord.setTotalDownloadedBytes(downloadedBytes);
			updateViewForDownloadState(mDownloadRecord);
		}
	}

	@Override
	public void onPause(final String pkgName, final int versionCode) {
		this.post(new Runnable() {
			@Override
			public void run() {
				onStopUI(pkgName, versionCode);
			}
		});
	}

	private void onStopUI(String pkgName, int versionCode) {
		if (mDownloadRecord == null) {
			return;
		}
		if (mDownloadRecord.pkgName.equals(pkgName)
				&& mDownloadRecord.versionCode == versionCode) {
			// A paused record goes to state 2, which keeps the progress text and shows the resume
			// button.
			mDownloadRecord.state = 2;
			updateViewForDownloadState(mDownloadRecord);
		}
	}

	@Override
	public void onResume(final String pkgName, final int versionCode) {
		this.post(new Runnable() {
			@Override
			public void run() {
				onResumeUI(pkgName, versionCode);
			}
		});
	}

	private void onResumeUI(String pkgName, int versionCode) {
		if (mDownloadRecord == null) {
			return;
		}
		if (mDownloadRecord.pkgName.equals(pkgName)
				&& mDownloadRecord.versionCode == versionCode) {
			mDownloadRecord.state = 1;
			updateViewForDownloadState(mDownloadRecord);
		}
	}

	@Override
	public void onCancel(String pkgName, int versionCode) {
	}

	@Override
	public void onComplete(final String pkgName, final int versionCode) {
		this.post(new Runnable() {
			@Override
			public void run() {
				onCompleteUI(pkgName, versionCode);
			}
		});
	}

	private void onCompleteUI(String pkgName, int versionCode) {
		if (mDownloadRecord == null) {
			return;
		}
		if (mDownloadRecord.pkgName.equals(pkgName)
				&& mDownloadRecord.versionCode == versionCode) {
			// The redraw shows the install button before the install starts, so the row is already
			// correct if the install does nothing.
			mDownloadRecord.state = 3;
			updateViewForDownloadState(mDownloadRecord);
			installApp(mDownloadRecord);
		}
	}

	@Override
	public void onError(final String pkgName, final int versionCode) {
		this.post(new Runnable() {
			@Override
			public void run() {
				onErrorUI(pkgName, versionCode);
			}
		});
	}

	@Override
	public void onPrepare(String pkgName, int versionCode,
			long downloadedBytes, long fileLength) {
		if (mDownloadRecord == null) {
			return;
		}
		if (mDownloadRecord.pkgName.equals(pkgName)
				&& mDownloadRecord.versionCode == versionCode) {
			// The byte counts passed in are not stored, so the waiting row shows whatever lengths
			// the record already holds.
			mDownloadRecord.state = 0;
			updateViewForDownloadState(mDownloadRecord);
		}
	}

	private void onErrorUI(String pkgName, int versionCode) {
		if (mDownloadRecord == null) {
			return;
		}
		if (mDownloadRecord.pkgName.equals(pkgName)
				&& mDownloadRecord.versionCode == versionCode) {
			mDownloadRecord.state = 4;
			updateViewForDownloadState(mDownloadRecord);
		}
	}

	@Override
	public void onClick(View view) {
		// With no service or no bound record, a tap does nothing, and the item listener is not
		// told either.
		if (mDownloadService != null && mDownloadRecord != null) {
			switch (view.getId()) {
			case R.id.more_delete:
				mDownloadService.cancelDownloadTask(mDownloadRecord.pkgName,
						mDownloadRecord.versionCode);
				break;
			case R.id.down_btn:
				// Each action first logs a stat string built from the record's gameId, then acts
				// on the bound record.
				switch (mButtonState) {
				case BUTTON_STATE_STOP:
					BrivoViaApplication.getInstance().addStat("btn_pause`xz`" + String.valueOf(mDownloadRecord.gameId) + "`");
					pauseTask(mDownloadRecord);
					break;
				case BUTTON_STATE_RESUME:
					BrivoViaApplication.getInstance().addStat("btn_resume`xz`" + String.valueOf(mDownloadRecord.gameId) + "`");
					resumeTask(mDownloadRecord);
					break;
				case BUTTON_STATE_OPEN:
					BrivoViaApplication.getInstance().addStat(
							"btn_open`app`" + String.valueOf(mDownloadRecord.gameId) + "`");
					openApp(mDownloadRecord);
					break;
				case BUTTON_STATE_INSTALL:
					BrivoViaApplication.getInstance().addStat("btn_install`xz_yxz`" + String.valueOf(mDownloadRecord.gameId) + "`");
					installApp(mDownloadRecord);
					break;
				}
			default:
				break;
			}
			// The listener hears about taps on both the delete button and the function button,
			// after the service call has been made.
			if (mOnItemButtonClickListener != null) {
				mOnItemButtonClickListener.OnItemButtonClick(view, mGroupPosition,
						mChildPosition);
			}
		}
	}

	private void pauseTask(DownloadRecord record) {
		if (mDownloadService != null) {
			mDownloadService.pauseDownloadTask(record.pkgName,
					record.versionCode);
		}
	}

	private void resumeTask(DownloadRecord record) {
		// 先检查网络连接是否可用
		NetworkState state = BrivoViaApplication.getInstance()
				.getNetworkState();
		// The icon changes to waiting before the network check. mButtonState stays RESUME, so with
		// no network the waiting icon stays until a later callback redraws the row.
		mFunctionButton.setImageResource(R.drawable.btn_waiting);
		// On Wi-Fi the task resumes at once. Any other available network goes through a
		// confirmation dialog first.
		if (state == NetworkState.UNAVAILABLE) {
			Util.showToast(getContext(), R.string.toast_msg_no_network_tip);

		} else if (state == NetworkState.WIFI) {
			if (mDownloadService != null) {
				mDownloadService.resumeDownloadTask(record.pkgName,
						record.versionCode);
			}
		} else {
			showConfirmContinueDlg();
		}
	}

	private void openApp(DownloadRecord record) {
		Util.startApp(getContext(), record.pkgName);
	}

	private void installApp(DownloadRecord record) {
		// Nothing is installed when the record is null or when its package is this app's own
		// package.
		if (null != record
				&& !record.pkgName.equals(getContext().getPackageName())) {
			CheckAndInstall.checkAndInstall(mActivity, record.pkgName,
					record.appDestPath);
		}
	}

	private void showConfirmContinueDlg() {
		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setTitle(R.string.info);
		b.setMessage(R.string.dlg_msg_not_wifi_tip);
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The record is read again when the user taps yes, so if the row was bound to
				// another task after the dialog opened, that task is the one resumed.
				if (mDownloadService != null && mDownloadRecord != null) {
					mDownloadService.resumeDownloadTask(
							mDownloadRecord.pkgName,
							mDownloadRecord.versionCode);
				}
			}
		});
		b.setNegativeButton(R.string.no, null);
		b.show();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregistering ends the callbacks that started in onAttachedToWindow, so a detached row
		// no longer changes its record or its views.
		DownloadService
				.unregisterDownloadStateChangeCallback(ComplexAppListItemView.this);
	}

}
