/*
 * Keeps a second widget kind fed by starting HotGameWidgetService on each update, on unlock and on
 * boot. It also turns the four widget tap actions into one click broadcast carrying a position.
 * The panel tap becomes position -1 and the three pick taps become 0 to 2, so whatever handles
 * that broadcast must tell them apart by that extra.
 */
package com.brivovia.gamecenter.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.brivovia.gamecenter.service.HotGameWidgetService;

public class HotGameWidgetProvider2 extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Intent intent = new Intent(context, HotGameWidgetService.class);
		context.startService(intent);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super runs first so the standard widget update action still reaches onUpdate before the
		// custom checks below.
		super.onReceive(context, intent);

		// 系统解锁时，开启拉取服务
		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			context.startService(new Intent(context, HotGameWidgetService.class));
			// 开机启动时，启动拉取服务
		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			context.startService(new Intent(context, HotGameWidgetService.class));
		}

		// Tap actions are checked after the service triggers; an action that matches none of the
		// four sends nothing.
		if (intent.getAction().equals("com.example.widget.click")) {
			Intent clickIntent = new Intent("android.intent.action.click.daily3");
			clickIntent.putExtra("position", -1);
			context.sendBroadcast(clickIntent);

		} else if (intent.getAction().equals("com.example.widget.click1")) {
			Intent clickIntent = new Intent("android.intent.action.click.daily3");
			clickIntent.putExtra("position", 0);
			context.sendBroadcast(clickIntent);

		} else if (intent.getAction().equals("com.example.widget.click2")) {
			Intent clickIntent = new Intent("android.intent.action.click.daily3");
			clickIntent.putExtra("position", 1);
			context.sendBroadcast(clickIntent);

		} else if (intent.getAction().equals("com.example.widget.click3")) {
			Intent clickIntent = new Intent("android.intent.action.click.daily3");
			clickIntent.putExtra("position", 2);
			context.sendBroadcast(clickIntent);
		}
	}
}
