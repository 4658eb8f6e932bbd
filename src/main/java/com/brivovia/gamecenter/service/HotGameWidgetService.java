package com.brivovia.gamecenter.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.brivovia.gamecenter.widget.HotGameWidgetProvider;
import com.brivovia.gamecenter.widget.HotGameWidgetProvider2;

/**
 * Fills HotGameWidgetProvider2's widgets with the daily 3 picks.
 *
 * The loading and RemoteViews filling are HotGameWidgetProvider's: this service calls a provider
 * object for Provider2's widget ids. The widgets' clicks carry HotGameWidgetProvider's actions,
 * which only its receiver takes (so a tap is handled once): the first click on a pick selects it
 * and a second one opens its details.
 */
public class HotGameWidgetService extends Service {

    private HotGameWidgetProvider mProvider;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mProvider = new HotGameWidgetProvider();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this,
                HotGameWidgetProvider2.class));
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            mProvider.onUpdate(this, appWidgetManager, appWidgetIds);
        }
        return START_STICKY;
    }
}
