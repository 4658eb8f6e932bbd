/*
 * Tests the notification centre run by NotificationsPushService: the poll alarm set at app start,
 * notices arriving through push, rules on display and validity times, repeated notices, null texts
 * in the DAO, wake-up pushes that store nothing, and the activity a tap opens. PushTestCase
 * supplies the helpers: push delivers a message, row(msgId) reads the stored row, shown() maps
 * notification titles to the posted Notification, and alarm finds a scheduled alarm by action and
 * name. The constants alias the service's action types and status codes so the assertions read as
 * states. Tests that change the default time zone restore it in a finally block.
 */
package com.brivovia.gamecenter.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.WebViewActivity;
import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.service.NotificationsPushService;
import com.brivovia.gamecenter.util.PackageUtil;

/** G1: the notification centre. */
public class NotificationsPushTest extends PushTestCase {

    /**
     * One hour in milliseconds, 3,600,000, the unit for every time offset in these tests.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private static final String PUSH = NotificationsPushService.NOTIFICATION_PUSH_TYPE;
    private static final String SHOW = NotificationsPushService.NOTIFICATION_TO_SHOW_TYPE;
    private static final int SHOWN = NotificationsPushService.NOTIFICATIONS_STATUS_SHOWED;
    private static final int WAITING = NotificationsPushService.NOTIFICATIONS_STATUS_WAITSHOW;
    private static final int EXPIRED = NotificationsPushService.NOTIFICATIONS_STATUS_EXPIRED;

    /** The service started at app start sets the poll alarm; its poll shows the server's notices. */
    @Test
    public void pollAlarmFetchesAndShowsTheServersNotices() throws Exception {
        // The poll alarm has no name of its own, hence null.
        await("the poll alarm", () -> alarm(PUSH, null) != null);
        ScheduledAlarm poll = alarm(PUSH, null);
        // The repeat interval is taken from the app's resources rather than fixed in the service.
        assertEquals(app.getResources().getInteger(R.integer.notifications_interval), poll.interval);

        alarms().fireAlarm(poll);
        // The notices expected are those the catalogue serves for this app's version code.
        JSONArray notices = server.getCatalog().notices(Integer.parseInt(PackageUtil.getVersionCode(app)))
                .getJSONArray("noticelist");
        awaitStored(notices);
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.getJSONObject(i);
            assertTrue(n.getString("title"), shown().containsKey(n.getString("title")));
            assertEquals(SHOWN, row(n.getInt("msgId")).status);
        }
    }

    /** The installed-games refresh at app start and MainActivity both ask for the service through the receiver. */
    @Test
    public void bothStartBroadcastsReachTheReceiver() throws Exception {
        // The installed-games refresh runs asynchronously, so the test polls for its request.
        waitFor("the start asked for by the installed-games refresh", () -> startRequests() > 0);
        // Cleared so that only MainActivity's request is counted below.
        shadowOf(app).clearStartedServices();

        Robolectric.buildActivity(MainActivity.class).create();
        // Idling the main looper delivers MainActivity's broadcast so that the receiver's service
        // start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("start asked for by MainActivity", startRequests() > 0);
    }

    /** Service starts for the start action that came through NotificationsBroadcast (not from AutoStart). */
    private int startRequests() {
        int n = 0;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            // A start counts only when it names the service, carries the start action and lacks
            // KEY_FROM.
            if (i.getComponent() != null
                    && NotificationsPushService.class.getName().equals(i.getComponent().getClassName())
                    && NotificationsPushService.NOTIFICATION_PUSH_START_SERVICE_TYPE.equals(i.getAction())
                    && !i.hasExtra(NotificationsPushService.KEY_FROM)) {
                n++;
            }
        }
        return n;
    }

    /** Validity and display time decide: show now, schedule (and show when the alarm fires), or expire. */
    @Test
    public void noticeIsShownScheduledOrExpiredByItsTimes() throws Exception {
        // Read once, so that every time in the message and every assertion derive from the same
        // instant.
        long now = System.currentTimeMillis();
        // Four cases: 11 is inside a validity window around now, 12 has a display time an hour
        // ahead, 13 has one an hour past, and 14 has a validity window that ended an hour ago.
        push(message("gcmmsg",
                valid(notice(11, "Inside its validity", 0, ""), now - HOUR, now + HOUR, "", ""),
                notice(12, "Later display time", now + HOUR, ""),
                notice(13, "Past display time", now - HOUR, ""),
                valid(notice(14, "Past its validity", 0, ""), now - 2 * HOUR, now - HOUR, "", "")));
        // Waits on the last notice in the list.
        await("all four stored", () -> row(14) != null);

        assertEquals(SHOWN, row(11).status);
        assertEquals(WAITING, row(12).status);
        assertEquals(EXPIRED, row(13).status);
        assertEquals(EXPIRED, row(14).status);
        assertEquals(1, shown().size());
        assertTrue(shown().containsKey("Inside its validity"));

        // A scheduled notice's alarm is named "NotificationsIn" followed by its msgId.
        ScheduledAlarm later = alarm(SHOW, "NotificationsIn12");
        assertEquals(AlarmManager.RTC_WAKEUP, later.type);
        // The alarm fires exactly at the notice's display time.
        assertEquals(now + HOUR, later.triggerAtTime);
        alarms().fireAlarm(later);
        await("the scheduled notice", () -> row(12).status == SHOWN);
        assertTrue(shown().containsKey("Later display time"));
    }

    /** A daily window around now shows at once; one later today is scheduled in its first ten minutes. */
    @Test
    public void dailyWindowShowsNowOrSchedulesInItsFirstTenMinutes() throws Exception {
        long now = System.currentTimeMillis();
        // a zone where it is about noon now, so that the windows fall on one day
        TimeZone zone = TimeZone.getDefault();
        // The offset is (12h - now mod 24h) mod 24h; with now mod 24h at 9h it is +3h, and at 15h
        // it is -3h, since Java's % keeps the sign. Either way local time is about 12:00, and
        // windows from half an hour before to two hours after stay on one day.
        TimeZone.setDefault(new SimpleTimeZone((int) ((12 * HOUR - now % (24 * HOUR)) % (24 * HOUR)), "noon"));
        try {
            dailyWindow(now);
        } finally {
            // The default zone is restored even on failure so that later tests see the usual zone.
            TimeZone.setDefault(zone);
        }
    }

    private void dailyWindow(long now) throws Exception {
        // The formatter takes the default zone when created, so the HH:mm:ss strings are local
        // times in the noon zone.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        // HH:mm:ss drops milliseconds, so the later window's start is rounded down to a whole
        // second: for example, ...12,345,678 ms becomes ...12,345,000.
        long laterStart = (now + HOUR) / 1000 * 1000;
        push(message("gcmmsg",
                valid(notice(15, "In today's window", 0, ""), now - HOUR, now + 3 * HOUR,
                        time.format(new Date(now - HOUR / 2)), time.format(new Date(now + HOUR / 2))),
                valid(notice(16, "Window later today", 0, ""), now - HOUR, now + 3 * HOUR,
                        time.format(new Date(now + HOUR)), time.format(new Date(now + 2 * HOUR)))));
        await("both stored", () -> row(16) != null);

        assertEquals(SHOWN, row(15).status);
        assertTrue(shown().containsKey("In today's window"));
        assertEquals(WAITING, row(16).status);
        long at = alarm(SHOW, "NotificationsIn16").triggerAtTime;
        // The alarm must fall in the first 600,000 ms of the window.
        assertTrue("alarm at " + new Date(at), at >= laterStart && at < laterStart + 10 * 60 * 1000);
    }

    /** A msgId already stored with the same title is passed over; the notices after it are still stored and shown. */
    @Test
    public void repeatedNoticeIsPassedOverAndTheRestOfTheListKept() throws Exception {
        push(message("gcmmsg", notice(21, "First", 0, "")));
        await("the first notice", () -> row(21) != null);

        // The repeat of 21 comes after the new notice 22 in the list.
        push(message("gcmmsg", notice(22, "After the repeat", 0, ""), notice(21, "First", 0, "")));
        // A repeated notice adds no row, so the test waits for the service to finish with the
        // second message instead of a row.
        awaitServiceDone("the second message", 2);
        assertNotNull(row(22));
        assertEquals(SHOWN, row(22).status);
        // Only 21 and 22 were shown; the repeat did not post a second notification.
        assertEquals(2, shown().size());
    }

    /** A notice stored, then changed, without a daily window, content or target keeps them null, not the text "null". */
    @Test
    public void missingTextsAreStoredAsNull() throws Exception {
        // The daily window's start and end are passed as null.
        NotificationsInfo info = new NotificationsInfo(51, 3, "No window", "About it", 0, "", WAITING, 0, 0, null,
                null, 0);
        app.getBrivoViaDAO().insertNotifications(info);
        assertNull(row(51).show_start);
        assertNull(row(51).show_end);

        // Clearing the content and url before the update tests the update path, which is separate
        // from the insert path.
        info.content = null;
        info.url = null;
        app.getBrivoViaDAO().updateNotificationsStatus(info);
        assertNull(row(51).content);
        assertNull(row(51).url);
    }

    /** A push of another type stores nothing and only shows the notices left waiting. */
    @Test
    public void wakeUpPushOnlyShowsTheWaitingNotices() throws Exception {
        // A row stored directly in the waiting state stands for a notice left from an earlier run.
        app.getBrivoViaDAO().insertNotifications(new NotificationsInfo(31, 3, "Left waiting", "From an earlier run",
                0, "", WAITING, 0, 0, "", "", 0));
        // The message type is "wakeup" rather than "gcmmsg", so its notice list is not stored.
        push(message("wakeup", notice(32, "In the wake-up", 0, "")));
        await("the waiting notice shown", () -> shown().containsKey("Left waiting") && row(31).status == SHOWN);
        awaitServiceDone("the wake-up", 1);

        // The notice carried by the wake-up is never stored.
        assertNull(row(32));
        assertEquals(1, shown().size());
    }

    /** A tap opens the target derived from targetLocation. */
    @Test
    public void tapOpensTheTargetOfEachKind() throws Exception {
        String scheme = "9game://"; // the app scheme NotificationsPushService.notifyObject tests for
        // The first game and the first featured column in the catalogue give ids the targets can
        // open.
        String gameId = String.valueOf(server.getCatalog().games().get(0).getInt("gameId"));
        String colmid = String.valueOf(server.getCatalog().data().getJSONArray("featured").getJSONObject(0).getInt("id"));
        String page = server.getBaseUrl() + "/addon.html";

        // A plain http page opens WebViewActivity with that URL and a breadcrumb marking the
        // source as "gcm".
        Intent web = tap(41, page);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("url"));
        assertEquals("gcm", web.getBundleExtra("breadcrumb").getString("from_primary"));

        Intent details = tap(42, scheme + "detail?gameId=" + gameId);
        assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(gameId, details.getBundleExtra("breadcrumb").getString("gameId"));

        Intent feature = tap(43, scheme + "feature?featureId=" + colmid);
        assertEquals(FeatureDetailsActivity.class.getName(), feature.getComponent().getClassName());
        assertEquals(colmid, feature.getStringExtra("colmid"));

        // A market link to the app's own package opens MainActivity with a jump request and the
        // notice's id.
        Intent main = tap(44, "market://details?id=" + app.getPackageName());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("notifictions_jump_to_page", main.getStringExtra("request"));
        assertEquals(44, main.getIntExtra(NotificationsPushService.NOTIFICATIONS_ID, 0));
    }

    /** Pushes a notice with this target and taps its notification; returns the activity intent it started. */
    private Intent tap(int msgId, String target) throws Exception {
        final String title = "Notice " + msgId;
        push(message("gcmmsg", notice(msgId, title, 0, target)));
        await(title, () -> shown().containsKey(title));
        Notification n = shown().get(title);
        // Cleared so that activities started by earlier taps are not read.
        shadowOf(app).clearNextStartedActivities();
        // Sending the content PendingIntent does what a tap on the notification would.
        n.contentIntent.send();
        // Idling the main looper lets the started activity be recorded before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        // Drains the started-activity queue and keeps the last intent, or null when the tap
        // started none.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
            last = i;
        }
        return last;
    }

    /**
     * Adds validity times in milliseconds and daily-window strings in HH:mm:ss; the tests pass
     * empty strings for a notice without a window.
     */
    private static JSONObject valid(JSONObject notice, long start, long end, String showStart, String showEnd)
            throws Exception {
        return notice.put("validStartTime", start).put("validEndTime", end).put("showStartTime", showStart)
                .put("showEndTime", showEnd);
    }
}
