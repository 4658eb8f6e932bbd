/*
 * Starts installing an APK, first checking, when the package is already installed, that the APK's
 * signature matches the installed app's. The check runs as an AsyncTask behind a spinning popup. A
 * match starts the install, and a mismatch shows a dialog offering to uninstall the existing app.
 */
package com.brivovia.gamecenter.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.SpinningPopupWindow;
import com.uc.dialog.AlertDialog;

public class CheckAndInstall extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Does nothing for a null or finishing Activity. A package that is not installed has no
	 * signature to match, so its APK is installed at once.
	 */
	public static void checkAndInstall(Activity activity, String pkgName, String apkPath) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (Util.isAppInstalled(activity, pkgName)) {
			new CheckAndInstall(activity, pkgName, apkPath).execute();
		} else {
			Util.startInstall(activity, apkPath);
		}
	}

	private Activity mActivity;
	private SpinningPopupWindow mCheckingWindow;
	private String mPkgName;
	private String mApkPath;

	private CheckAndInstall(Activity activity, String pkgName, String apkPath) {
		mActivity = activity;
		mPkgName = pkgName;
		mApkPath = apkPath;
	}

	@Override
	protected void onPreExecute() {
		String msg = mActivity.getString(R.string.spinner_msg_checking_app);
		showSpinningPopupWindow(msg, false);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Both signatures null counts as a match. If only one is null, or the strings differ, the
		// result is false, e.g. an absent installed signature with a present APK signature gives
		// false.
		String installedSignature = Util.getAppSignature(mActivity, mPkgName);
		String apkSignature = Util.getAPKSignatures(mApkPath);
		if (installedSignature == null) {
			return apkSignature == null;
		}
		return installedSignature.equals(apkSignature);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		hideSpinningPopupWindow();
		if (result) {
			Util.startInstall(mActivity, mApkPath);
		} else {
			showCannotInstallMessageBox(mPkgName);
		}
	}

	private void showSpinningPopupWindow(String msg, boolean showButton) {
		if (mCheckingWindow == null) {
			String cancelTxt = mActivity.getString(R.string.cancel);
			mCheckingWindow = new SpinningPopupWindow(mActivity, null, cancelTxt);
		}
		mCheckingWindow.setMessage(msg);
		mCheckingWindow.show(showButton);
	}

	private void hideSpinningPopupWindow() {
		if (mCheckingWindow != null && mCheckingWindow.isShowing()) {
			mCheckingWindow.dismiss();
		}
	}

	/**
	 * Yes starts uninstalling the existing package; No only closes the dialog.
	 */
	private void showCannotInstallMessageBox(final String packName) {
		AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
		b.setTitle(R.string.upgrade);
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Util.startUninstall(mActivity, packName);
			}
		});
		b.setNegativeButton(R.string.no, null);
		b.setMessage(R.string.dlg_msg_signature_incompatible);
		if (mActivity != null && !mActivity.isFinishing()) {
			b.show();
		}
	}
}
