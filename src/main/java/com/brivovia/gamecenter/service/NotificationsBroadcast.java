package com.brivovia.gamecenter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every broadcast it gets (the push alarm, the show-notification alarms, GCM messages, the
 * start broadcast and package changes) on to NotificationsPushService, with the same action, data,
 * type and extras. The service does the work in onStartCommand.
 */
public class NotificationsBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, NotificationsPushService.class);
        service.setAction(intent.getAction());
        service.setDataAndType(intent.getData(), intent.getType());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }
}
