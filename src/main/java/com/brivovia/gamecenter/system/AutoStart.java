package com.brivovia.gamecenter.system;

import android.content.Context;
import android.content.Intent;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.service.NotificationsPushService;

/**
 * Starts the notification push service for this process. BrivoViaApplication calls start() once
 * per process.
 *
 * The service treats an intent with the extra from=linux_proc as a start by the process
 * keep-alive helper: it re-registers GCM if needed and counts a "pullup`c" stat. There is no
 * separate native helper process in this build, so this class starts the service in that form
 * itself, from the application process.
 */
public class AutoStart {

    public static void start() {
        Context context = BrivoViaApplication.getInstance().getApplicationContext();
        Intent intent = new Intent(context, NotificationsPushService.class);
        // onStartCommand ignores intents without an action
        intent.setAction(NotificationsPushService.NOTIFICATION_PUSH_START_SERVICE_TYPE);
        intent.putExtra(NotificationsPushService.KEY_FROM, NotificationsPushService.VALUE_PROCESS);
        context.startService(intent);
    }
}
