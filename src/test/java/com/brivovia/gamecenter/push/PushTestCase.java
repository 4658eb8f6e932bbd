package com.brivovia.gamecenter.push;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivovia.booster.GCMIntentService;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.service.NotificationsPushService;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * Plays the system's part around the notification service and the push client: runs the service
 * starts the app asks for, delivers push intents, fires alarms and reads the status bar.
 */
public abstract class PushTestCase extends AppTestCase {

    /** The notification slots NotificationsPushService uses. */
    static final int[] SLOTS = {1008611, 1008612, 1008613};

    protected BrivoViaApplication app;
    private ServiceController<NotificationsPushService> pushService;
    private int startId;
    private int gcmIntents;

    @Before
    public void setUpApp() {
        app = (BrivoViaApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the services the app asked to start, as the system would: one push service, created once.
     * Robolectric hands a broadcast sent to NotificationsBroadcast by class also to the receiver of that
     * class the service registers at run time (for package changes), which Android does not; the
     * second, equal start of such a pair is that copy and is left out.
     */
    protected void runStartedServices() {
        Intent previous = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; previous = i) {
            String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (previous != null && previous.filterEquals(i)
                    && String.valueOf(previous.getExtras()).equals(String.valueOf(i.getExtras()))) {
                continue;
            }
            if (name.equals(NotificationsPushService.class.getName())) {
                if (pushService == null) {
                    pushService = Robolectric.buildService(NotificationsPushService.class, i).create();
                }
                pushService.withIntent(i).startCommand(0, ++startId);
                if (NotificationsPushService.NOTIFICATION_GCM_TYPE.equals(i.getAction())) {
                    gcmIntents++;
                }
            } else if (name.equals(GCMIntentService.class.getName())) {
                Robolectric.buildService(GCMIntentService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /** Like waitFor, with the system running the services started meanwhile. */
    protected void await(String what, final Callable<Boolean> condition) throws Exception {
        waitFor(what, () -> {
            runStartedServices();
            return condition.call();
        });
    }

    /**
     * Waits until the push service got this many push messages and the app's background pool, where
     * the service handles them, has finished every task it was given, for 100 ms on end (the pool's
     * counts miss a task for the moment it is handed to a thread), or for 3 s after the delivery.
     */
    protected void awaitServiceDone(String what, final int pushMessages) throws Exception {
        Field field = TaskExecutor.class.getDeclaredField("EXECUTOR");
        field.setAccessible(true);
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        final long[] idleSince = {0};
        final long[] delivered = {0};
        await(what, () -> {
            if (gcmIntents >= pushMessages && delivered[0] == 0) {
                delivered[0] = System.currentTimeMillis();
            }
            // tasks left by earlier tests' apps may keep the pool busy: then 3 s after delivery do
            if (delivered[0] != 0 && System.currentTimeMillis() - delivered[0] >= 3000) {
                return true;
            }
            if (gcmIntents < pushMessages || pool.getActiveCount() > 0
                    || pool.getCompletedTaskCount() != pool.getTaskCount()) {
                idleSince[0] = 0;
                return false;
            }
            if (idleSince[0] == 0) {
                idleSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - idleSince[0] >= 100;
        });
    }

    /** Delivers a push message to the app's push service as the push system does. */
    protected void push(JSONObject message) {
        app.startService(new Intent(GCMBaseIntentService.ACTION_RECEIVE)
                .setClassName(app, GCMIntentService.class.getName())
                .putExtra("message", message.toString()));
    }

    /** A push message carrying notices. */
    protected static JSONObject message(String type, JSONObject... notices) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject n : notices) {
            list.put(n);
        }
        return new JSONObject().put("type", type).put("total", list.length()).put("noticelist", list);
    }

    protected static JSONObject notice(int msgId, String title, long displayTime, String target) throws Exception {
        return new JSONObject().put("msgId", msgId).put("typeId", 3).put("title", title)
                .put("summary", "About " + title).put("displayTime", displayTime).put("targetLocation", target);
    }

    /** The notifications in the service's slots, by the title their content view shows. */
    protected Map<String, Notification> shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, Notification> byTitle = new HashMap<String, Notification>();
        for (int id : SLOTS) {
            Notification n = shadowOf(nm).getNotification(id);
            if (n != null) {
                TextView title = (TextView) n.contentView.apply(app, new FrameLayout(app))
                        .findViewById(R.id.tvNotifTitle);
                byTitle.put(title.getText().toString(), n);
            }
        }
        return byTitle;
    }

    /** Waits until every notice of the list has its row in notifications_tb. */
    protected void awaitStored(final JSONArray notices) throws Exception {
        await("the notices stored", () -> {
            for (int i = 0; i < notices.length(); i++) {
                if (row(notices.getJSONObject(i).getInt("msgId")) == null) {
                    return false;
                }
            }
            return true;
        });
    }

    protected NotificationsInfo row(int code) {
        return app.getBrivoViaDAO().getNotificationsForShowByCode(code);
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm whose broadcast has this action and type (type null: any), or null. */
    protected ScheduledAlarm alarm(String action, String type) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction()) && (type == null || type.equals(i.getType()))) {
                return a;
            }
        }
        return null;
    }
}
