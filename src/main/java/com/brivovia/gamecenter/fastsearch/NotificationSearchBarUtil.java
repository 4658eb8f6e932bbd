/*
 * Shows a quick search bar as a notification whose text is the latest search string. Tapping the
 * text opens FastSearchActivity with that string, and two buttons open MainActivity and
 * SearchActivity. One Notification and one RemoteViews are kept in static fields. They are built
 * on the first showSearchBar call and reused afterwards, so every call updates the same objects
 * whatever searchBarId it passes. searchText is static too and must be assigned before
 * getFastSearchPendingIntent runs, because that method copies it into the intent extra.
 */
package com.brivovia.gamecenter.fastsearch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.FastSearchActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.SearchActivity;

public class NotificationSearchBarUtil {

	public static int SEARCHBAR_BASE_ID = 10000;

	private static NotificationManager mNM;

	private static Context mContext;

	private static Notification notification;

	private static RemoteViews view;

	private static String searchText = "";

	/**
	 * 显示快速搜索栏
	 * 
	 * @param search
	 *            要搜索的内容，在搜索栏上显示。
	 */
	public static void showSearchBar(int searchBarId, Context context,
			Class searchBarClass, String search) {

		if (mContext == null) {
			mContext = context;
		}

		if (mNM == null) {
			mNM = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// Null becomes an empty string, so neither the bar nor the extra carries null.
		searchText = search;
		if (searchText == null) {
			searchText = "";
		}

		// The notification is built only once. Its content intent is set again on every call, so
		// the fastSearchText extra holds the text shown now.
		if (notification == null) {
			NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(
					context);
			mNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
			mNotificationBuilder.setOngoing(false);
			mNotificationBuilder.setAutoCancel(false);
			mNotificationBuilder.setContentIntent(getFastSearchPendingIntent(
					context, FastSearchActivity.class));
			notification = mNotificationBuilder.build();
			// Assigning replaces every flag the builder set, leaving only FLAG_NO_CLEAR, so
			// clearing all notifications does not remove the bar.
			notification.flags = Notification.FLAG_NO_CLEAR;            
			view = initRemoteView(context);
            notification.contentView = view;
		}
		// Rebuilds the button views if the notification exists without them.
		if(view == null){
			view=initRemoteView(context);
			notification.contentView = view;
		}
		view.setTextViewText(R.id.fast_search_notification_content, searchText);
		notification.contentIntent = getFastSearchPendingIntent(context, FastSearchActivity.class);
		mNM.notify(searchBarId, notification);
	}

	private static PendingIntent getPendingIntent(Context context,
			Class<?> activity) {
		Intent notifyIntent = new Intent(context, activity);

		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Using uptime as the request code gives calls made at different milliseconds separate
		// PendingIntents rather than matching an earlier one.
		return PendingIntent.getActivity(context,
				(int) SystemClock.uptimeMillis(), notifyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static RemoteViews initRemoteView(Context context) {
		RemoteViews view = new RemoteViews(context.getPackageName(),
				R.layout.fast_search_notification);
		view.setOnClickPendingIntent(R.id.fast_search_notification_icon,
				getPendingIntent(context, MainActivity.class));
		view.setOnClickPendingIntent(R.id.fast_search_notification_search,
				getPendingIntent(context, SearchActivity.class));

		return view;
	}

	private static PendingIntent getFastSearchPendingIntent(Context context,
			Class<?> activity) {
		Intent notifyIntent = new Intent(context, activity);
		notifyIntent.putExtra("fastSearchText", searchText);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return PendingIntent.getActivity(context,
				(int) SystemClock.uptimeMillis(), notifyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
