/*
 * Renders one row of a file-manager list, either as an upgradable app or as an installed one, with
 * an expandable operation pad under it. One of the two setAppData overloads fills the texts and
 * icon and records in mOperationStatus which pad kind applies. showOperationPad later reads that
 * status to reveal the matching pad. Update, new, ignore and detail taps go to an external
 * listener with the stored group and child positions, while launch and uninstall are handled here
 * from the bound AppInfo.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.imageload.AppIconLoader;
import com.brivovia.gamecenter.listener.OnItemButtonClickListener;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gamecenter.model.UpgradableAppInfo;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.util.Util;

import java.io.File;

public class FileManagerListItemView extends LinearLayout implements View.OnClickListener {

	private ImageView appIcon;
	private TextView appName;
	private TextView appVersion;
	private TextView appSize;
	private ImageView expandButton;
	private ImageButton btnUpdate;
	private ImageButton btnLaunch;
	private LinearLayout mOperationPadGroup;
	private LinearLayout mUpgradePad;
	private LinearLayout mInstalledPad;

	private DownloadService mDownloadService;
	/**
	 * Group and child indexes handed back to the listener so it can find this row's data. The view
	 * keeps whatever values were set last, so callers set them on every bind.
	 */
	private int mGroupPosition;
	private int mChildPosition;

	private OnItemButtonClickListener mOnItemButtonClickListener;
	private AppInfo mAppInfo;
	/**
	 * Chooses the pad showOperationPad reveals: 1 for the upgrade pad, 2 for the installed pad. It
	 * stays 0 until a setAppData call, and while it is 0 neither sub-pad's visibility is changed.
	 */
	private int mOperationStatus;

	private static final int OPERATE_STATUS_UPGRADE = 1;
	private static final int OPERATE_STATUS_INSTALL = 2;

	public FileManagerListItemView(Context context) {
		this(context, null);
	}

	public FileManagerListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
		// which is why findViewById can be called on this view directly.
		inflater.inflate(R.layout.file_manager_list_item_view, this, true);

		appIcon = (ImageView) findViewById(R.id.app_icon);
		appName = (TextView) findViewById(R.id.app_name);
		appVersion = (TextView) findViewById(R.id.app_version);
		appSize = (TextView) findViewById(R.id.app_size);
		expandButton = (ImageView) findViewById(R.id.expand);

		findViewById(R.id.more_detail).setOnClickListener(this);
		findViewById(R.id.more_uninstall).setOnClickListener(this);

		btnUpdate = (ImageButton) findViewById(R.id.update_btn);
		btnLaunch = (ImageButton) findViewById(R.id.launch_btn);
		btnUpdate.setOnClickListener(this);
		btnLaunch.setOnClickListener(this);

		mOperationPadGroup = (LinearLayout) findViewById(R.id.download_operate_pad);
		mUpgradePad = (LinearLayout) findViewById(R.id.download_operate_layout1);
		findViewById(R.id.more_new).setOnClickListener(this);
		findViewById(R.id.more_ignore).setOnClickListener(this);

		mInstalledPad = (LinearLayout) findViewById(R.id.download_operate_layout2);

		// The download service is fetched once here; the upgrade overload of setAppData uses it to
		// fill a missing download record.
		mDownloadService = BrivoViaApplication.getInstance().getBoundDownloadService();
	}

	public void setAppData(UpgradableAppInfo app) {
		// A null app is ignored and leaves the row showing its previous data.
		if (null != app) {
			// Looks up the record by package and version code only when it is absent, and stores
			// it on the app object so later binds of the same object skip the lookup.
			if (null == app.download_record) {
				app.download_record = mDownloadService.getDownloadRecord(app.pkg, app.version_code);
			}

			appName.setText(app.label);
			appIcon.setImageDrawable(app.icon);
			// Builds the old and new versions side by side: with old 1.2 and new 1.3 the text
			// reads "v1.2 | v1.3", and only the "v1.3" part gets the dark red span.
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append("v").append(app.old_version_name).append(" | ");
			String newVersionStr = "v" + app.version_name;
			SpannableString spanVersionStr = new SpannableString(newVersionStr);
			// 新版本号显示为深红色
			spanVersionStr.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.dark_red)), 
					0, newVersionStr.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(spanVersionStr);
			appVersion.setText(builder);
			appSize.setText(Util.getFileSizeStr(app.size));

			mOperationStatus = OPERATE_STATUS_UPGRADE;

			btnLaunch.setVisibility(View.GONE);
			btnUpdate.setVisibility(View.VISIBLE);
		}
	}

	public void setAppData(AppInfo appInfo) {
		mAppInfo = appInfo;
		appName.setText(appInfo.getAppName());
		// The icon is loaded by package name through the shared loader rather than taken from the
		// model.
		AppIconLoader.getInstance(getContext()).displayImage(appInfo.getPackageName(), appIcon);
		appVersion.setText("V" + appInfo.getVersionName());
		appSize.setText(getAppSize(appInfo.getAppPath()));

		btnLaunch.setVisibility(View.VISIBLE);
		btnUpdate.setVisibility(View.GONE);

		mOperationStatus = OPERATE_STATUS_INSTALL;
	}

	/**
	 * File.length() returns 0 for a missing file, so a path without an apk yields the formatted
	 * size of 0 instead of an error.
	 */
	public String getAppSize(String apkPath) {
		File file = new File(apkPath);
		long length = file.length();
		return Util.getFileSizeStr(length);
	}

	public void setGroupPosition(int groupPosition) {
		mGroupPosition = groupPosition;
	}

	public void setChildPosition(int childPosition) {
		mChildPosition = childPosition;
	}

	public void setmOnItemButtonClickListener(OnItemButtonClickListener listener) {
		mOnItemButtonClickListener = listener;
	}

	private void openApp() {
		String packageName = mAppInfo.getPackageName();
		// The stat is a backtick-separated record; for package a.b named X it reads
		// btn_open`fm`a.b`X.
		BrivoViaApplication.getInstance().addStat(
				"btn_open`fm`" + packageName + "`" + mAppInfo.getAppName());
		Util.startApp(getContext(), packageName);
	}

	@Override
	public void onClick(View v) {
		// Update, new, ignore and detail all forward the tapped view, so the listener tells them
		// apart by its id; with no listener set, these taps do nothing. Launch and uninstall read
		// mAppInfo, so they need the AppInfo overload of setAppData to have been called.
		switch (v.getId()) {
			case R.id.update_btn:
				if (mOnItemButtonClickListener != null) {
					mOnItemButtonClickListener.OnItemButtonClick(v, mGroupPosition, mChildPosition);
				}
				break;
			case R.id.launch_btn:
				openApp();
				break;
			case R.id.more_new:
				if (mOnItemButtonClickListener != null) {
					mOnItemButtonClickListener.OnItemButtonClick(v, mGroupPosition, mChildPosition);
				}
				break;
			case R.id.more_ignore:
				if (mOnItemButtonClickListener != null) {
					mOnItemButtonClickListener.OnItemButtonClick(v, mGroupPosition, mChildPosition);
				}
				break;
			case R.id.more_detail:
				if (mOnItemButtonClickListener != null) {
					mOnItemButtonClickListener.OnItemButtonClick(v, mGroupPosition, mChildPosition);
				}
				break;
			case R.id.more_uninstall:
				BrivoViaApplication.getInstance().addStat(
						"btn_uninstall`" + mAppInfo.getAppName() + "``");
				Util.startUninstall(getContext(), mAppInfo.getPackageName());
				break;
		}
	}

	/**
	 * Collapsing hides the whole pad group and swaps the expand icon, leaving the inner pads as
	 * they were; expanding also shows only the pad matching mOperationStatus.
	 */
	public void showOperationPad(boolean isShow) {
		if (isShow) {
			mOperationPadGroup.setVisibility(View.VISIBLE);
			expandButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.expand_off_red));
			switch (mOperationStatus) {
				case OPERATE_STATUS_UPGRADE:
					mUpgradePad.setVisibility(View.VISIBLE);
					mInstalledPad.setVisibility(View.GONE);
					break;
				case OPERATE_STATUS_INSTALL:
					mUpgradePad.setVisibility(View.GONE);
					mInstalledPad.setVisibility(View.VISIBLE);
					break;
			}
		} else {
			mOperationPadGroup.setVisibility(View.GONE);
			expandButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.expand_on_red));
		}
	}
}
