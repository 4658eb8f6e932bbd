/*
 * Shows two yes/no dialogs and returns each dialog so callers keep a handle to it. The download
 * prompt gives the caller's listener to Yes; the launch prompt starts the named package and
 * records a statistic when Yes is pressed.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.content.DialogInterface;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.uc.dialog.AlertDialog;

public class DialogUtil {
	
	public static AlertDialog showAskMessageBox(Context context, String message, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Download");
		builder.setPositiveButton("Yes", onClickListener);
		builder.setNegativeButton("No", null);
		builder.setMessage(message);

		return builder.show();
	}
	
	public static AlertDialog showConfirmStartAppDlg(final Context context, final String pkgName, String appName, final int gameId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Launch");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Util.startApp(context, pkgName);
                // For game 42 the recorded string is "btn_open`dpage`42`"; it is recorded after
                // startApp returns.
                BrivoViaApplication.getInstance().addStat("btn_open`dpage`" + Integer.toString(gameId) + "`");
            }
        });
        builder.setNegativeButton("No", null);
        builder.setMessage("Do you want to launch [" + appName + "]?");
		return builder.show();
	}
}
