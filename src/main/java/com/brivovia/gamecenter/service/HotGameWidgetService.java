package com.brivovia.gamecenter.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.brivovia.gamecenter.widget.HotGameWidgetProvider;
import com.brivovia.gamecenter.widget.HotGameWidgetProvider2;

/**
 * Fills HotGameWidgetProvider2's widgets with the daily 3 picks and handles their clicks.
 *
 * The loading, RemoteViews filling and click handling are HotGameWidgetProvider's: this service
 * keeps one provider object alive (its daily list lives in the instance) and calls it for
 * Provider2's widget ids. Provider2 rebroadcasts clicks as "android.intent.action.click.daily3"
 * with a position (-1 for the detail panel, 0 to 2 for the picks); they are handed to the provider
 * as its own click actions, so the first click on a pick selects it and a second one opens its
 * details.
 */
public class HotGameWidgetService extends Service {

    public static final String ACTION_CLICK_DAILY3 = "android.intent.action.click.daily3";

    /** HotGameWidgetProvider's click actions, for the panel (-1) and positions 0 to 2. */
    private static final String[] PROVIDER_CLICK_ACTIONS = new String[] {
            "com.example.widget.click", "com.example.widget.click1",
            "com.example.widget.click2", "com.example.widget.click3" };

    private HotGameWidgetProvider mProvider;

    private final BroadcastReceiver mClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position = intent.getIntExtra("position", -1);
            if (position < -1 || position > 2) {
                return;
            }
            mProvider.onReceive(HotGameWidgetService.this,
                    new Intent(PROVIDER_CLICK_ACTIONS[position + 1]));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mProvider = new HotGameWidgetProvider();
        registerReceiver(mClickReceiver, new IntentFilter(ACTION_CLICK_DAILY3));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this,
                HotGameWidgetProvider2.class));
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            // the provider's callback appends to its list, so each load starts from an empty one
            mProvider.dailyList.clear();
            mProvider.onUpdate(this, appWidgetManager, appWidgetIds);
        }
        // stays running to keep the loaded picks and the click receiver
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mClickReceiver);
        super.onDestroy();
    }
}
