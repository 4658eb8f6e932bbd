/*
 * Runs a home-screen widget that lists three daily game picks with icons and a detail panel.
 * onUpdate stores the context, manager, widget ids and a fresh layout in static fields, then asks
 * Api for the picks. The callback copies the list, fills the names and the panel, binds four tap
 * broadcasts and starts one icon download per pick. Later taps arrive in onReceive, and dailyClick
 * uses the stored state to switch the panel or open the detail screen.
 */
package com.brivovia.gamecenter.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.Daily3;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows three daily picks plus a detail panel for one of them. A receiver object is made for each
 * broadcast, so what onUpdate loads for later onReceive calls is kept in static fields. Its
 * receiver takes the taps of both widget kinds (HotGameWidgetProvider2's too).
 */
public class HotGameWidgetProvider extends AppWidgetProvider {
	
	private static AppWidgetManager appWidgetManager;
	private static Context context;
	private static RemoteViews remoteViews;
	private static int[] appWidgetIds;
	private static Api api;
	/**
	 * Index of the pick shown in the detail panel. The callback fills the panel from entry 0 and
	 * sets this back to 0.
	 */
	private static int currentDaily = 0;
	
	/**
	 * Starts empty, so dailyClick ignores taps that come before the first successful load; each
	 * callback swaps in a copy of the list it received.
	 */
	public static List<Daily3> dailyList = new ArrayList<Daily3>();

	@Override  
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		LogUtils.d("widget provider onUpdate");
		NetworkState state = BrivoViaApplication.getInstance().getNetworkState();
		
		// Without a network nothing is stored or requested, so the widgets keep what they last
		// showed and the static state stays as it was.
		if (state == NetworkState.UNAVAILABLE) {
			return;
		}
		
		this.context = context;
		this.appWidgetManager = appWidgetManager;
		this.appWidgetIds = appWidgetIds;
		
		// The Api instance is built once and reused; the callback is registered again on each
		// update.
		if (api == null) {
			api = new Api(context, BrivoViaApplication.getInstance().getCustomUA());
		}
		api.registerOnGetDaily3Callback(mOnGetDaily3Callback);
		api.getDaily3(context, true);
		
		// A fresh layout replaces the shared one and is pushed at once, so the widgets show the
		// layout's default content until the callback fills it.
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.hotgamewidget);
		
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
	
	private Api.OnGetDaily3Callback mOnGetDaily3Callback = new Api.OnGetDaily3Callback() {
		
		@Override
		public void onGetDaily3(int ret, List<Daily3> dailyList) {
			// A null list leaves the widget as it is. The code reads entries 0 to 2, so the list
			// must hold at least three picks.
			if(dailyList != null){
				
				// a new list replaces the picks of the last one
				HotGameWidgetProvider.dailyList = new ArrayList<Daily3>(dailyList);
				
				Daily3 daily1 = dailyList.get(0);
				Daily3 daily2 = dailyList.get(1);
				Daily3 daily3 = dailyList.get(2);
				
				remoteViews.setTextViewText(R.id.daily1_name, daily1.getName());
				remoteViews.setTextViewText(R.id.daily2_name, daily2.getName());
				remoteViews.setTextViewText(R.id.daily3_name, daily3.getName());
				
				remoteViews.setTextViewText(R.id.daily_choice_name, daily1.getName());
				remoteViews.setTextViewText(R.id.daily_choice_brief, daily1.getBrief());
				remoteViews.setTextViewText(R.id.daily_choice_comment, daily1.getComment());
				currentDaily = 0;
				
				// The four intents share request code 0 but have different actions, so they stay
				// separate PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier one, so the
				// new extras are used.
				Intent intent = new Intent("com.example.widget.click");  
				PendingIntent pendingIntent  = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT); 
				remoteViews.setOnClickPendingIntent(R.id.breif_comment_layout, pendingIntent);
				
				Intent click1 = new Intent("com.example.widget.click1"); 
				Bundle b1 = new Bundle();
				b1.putInt("gameId", daily1.getGameId());
				b1.putString("name", daily1.getName());
				b1.putString("brief", daily1.getBrief());
				b1.putString("comment", daily1.getComment());
				click1.putExtras(b1);
				PendingIntent pending1  = PendingIntent.getBroadcast(context, 0, click1, PendingIntent.FLAG_CANCEL_CURRENT); 
				remoteViews.setOnClickPendingIntent(R.id.daily1, pending1);
				
				Intent click2 = new Intent("com.example.widget.click2"); 
				Bundle b2 = new Bundle();
				b2.putInt("gameId", daily2.getGameId());
				b2.putString("name", daily2.getName());
				b2.putString("brief", daily2.getBrief());
				b2.putString("comment", daily2.getComment());
				click2.putExtras(b2);
				PendingIntent pending2  = PendingIntent.getBroadcast(context, 0, click2, PendingIntent.FLAG_CANCEL_CURRENT); 
				remoteViews.setOnClickPendingIntent(R.id.daily2, pending2);
				
				Intent click3 = new Intent("com.example.widget.click3"); 
				Bundle b3 = new Bundle();
				b3.putInt("gameId", daily3.getGameId());
				b3.putString("name", daily3.getName());
				b3.putString("brief", daily3.getBrief());
				b3.putString("comment", daily3.getComment());
				click3.putExtras(b3);
				PendingIntent pending3  = PendingIntent.getBroadcast(context, 0, click3, PendingIntent.FLAG_CANCEL_CURRENT); 
				remoteViews.setOnClickPendingIntent(R.id.daily3, pending3);
				
				appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
				
				// One task runs per pick; only positions 0 to 2 have an icon slot, so results for
				// further entries set no image.
				for (int i = 0; i < dailyList.size(); i++) {
					Daily3 daily = dailyList.get(i);
					new GetBitmapForRemoteViewTask(i, remoteViews, appWidgetManager, appWidgetIds).execute(daily.getIconUrl());
				}
			}
		}
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// The panel tap reuses currentDaily, so it always opens details for the pick shown. A pick
		// tap goes through dailyClick's compare-and-switch.
		if(intent.getAction().equals("com.example.widget.click")){
			
			dailyClick(currentDaily);
			
		}else if(intent.getAction().equals("com.example.widget.click1")){
			
			dailyClick(0);
			
		}else if(intent.getAction().equals("com.example.widget.click2")){
			
			dailyClick(1);
			
		}else if(intent.getAction().equals("com.example.widget.click3")){
			
			dailyClick(2);
		}
		
	}
	
	/**
	 * A tap on the pick already in the panel opens its detail screen; any other pick only moves
	 * into the panel. With currentDaily 0, a tap on the second pick shows entry 1 and sets
	 * currentDaily to 1, and a second tap on it opens the details for entry 1's game id.
	 */
	private void dailyClick(int clickId){
		LogUtils.i("dailyClick == " + clickId);
		if (dailyList == null || dailyList.size() == 0) {
			return;
		}
		
		if (clickId >= dailyList.size()) {
			return;
		}
		
		if (clickId == currentDaily) {
			if (clickId < 0) {
				return;
			}
			
			if (dailyList == null || dailyList.size() <= clickId) {
				return;
			}
			
			int gameId = dailyList.get(clickId).getGameId();
			// The activity starts from the context stored by onUpdate rather than from an
			// activity, so FLAG_ACTIVITY_NEW_TASK is required.
			Intent intent = new Intent(context, AppDetailsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = new Bundle();
			bundle.putSerializable("statistics", null);
			// The game id travels as a string inside a bundle under the breadcrumb key, next to a
			// null statistics entry.
			bundle.putString("gameId", String.valueOf(gameId));
			intent.putExtra("breadcrumb", bundle);
			context.startActivity(intent);
		} else {
			Daily3 daily = dailyList.get(clickId);
			
			remoteViews.setTextViewText(R.id.daily_choice_name, daily.getName());
			remoteViews.setTextViewText(R.id.daily_choice_brief, daily.getBrief());
			remoteViews.setTextViewText(R.id.daily_choice_comment, daily.getComment());
			
			currentDaily = clickId;
			
			// The whole shared layout is pushed again so the panel change reaches every stored
			// widget id.
			appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
		}
	}
	
	/**
	 * Downloads one pick's icon off the main thread and puts it into that pick's icon slot.
	 */
	class GetBitmapForRemoteViewTask extends AsyncTask<String, Integer, Bitmap>{
		
		private int position;
		private RemoteViews view;
		private AppWidgetManager appWidgetManager;
		private int[] appWidgetIds;
		
		public GetBitmapForRemoteViewTask(int position, RemoteViews view, AppWidgetManager appWidgetManager, int[] appWidgetIds){
			this.position = position;
			this.view = view;
			this.appWidgetManager = appWidgetManager;
			this.appWidgetIds = appWidgetIds;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			
			try {
                URL url = new URL(params[0]);  
                connection = (HttpURLConnection) url.openConnection();  
                // Only the connect step has a 10-second limit; no read timeout is set.
                connection.setConnectTimeout(10000);  
                connection.connect();
                
                inputStream = connection.getInputStream();

                // Any failure to connect, read or decode ends in null, after the stream and
                // connection are closed in finally.
                return new SoftReference<Bitmap>(BitmapFactory.decodeStream(inputStream)).get();
                
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				if (position == 0) {
					view.setImageViewBitmap(R.id.daily1_icon, bitmap);
				}
				if (position == 1) {
					view.setImageViewBitmap(R.id.daily2_icon, bitmap);
				}
				if (position == 2) {
					view.setImageViewBitmap(R.id.daily3_icon, bitmap);
				}
			}
			
			// The shared layout is pushed even when the bitmap is null, so every finished task
			// triggers one widget update.
			appWidgetManager.updateAppWidget(appWidgetIds, HotGameWidgetProvider.remoteViews);
		}
		
	}
}
