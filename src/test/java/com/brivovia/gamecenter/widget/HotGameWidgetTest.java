/*
 * Robolectric tests of the hot-game home-screen widget, checking what its views show and which
 * activity its taps start, using the same daily-3 list the catalogue serves. Each test creates a
 * widget through the shadow AppWidgetManager and reads its rendered views by id.
 * HotGameWidgetProvider loads the list directly, while HotGameWidgetProvider2 has the system start
 * HotGameWidgetService, which runStartedService drives by hand. Taps arrive either as clicks on
 * the rendered views or as broadcasts to a fresh provider object. Because the selected pick lives
 * in static provider fields, setUp resets them before every test.
 */
package com.brivovia.gamecenter.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.service.HotGameWidgetService;

public class HotGameWidgetTest extends AppTestCase {

    private Application app;
    private ShadowAppWidgetManager widgets;
    /**
     * The daily-3 entries in served order; index 0, 1 and 2 are expected in the daily1, daily2 and
     * daily3 rows.
     */
    private JSONArray daily;

    /** The provider keeps its Api, views and selected pick in static fields, which live as long as the process. */
    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"api", "currentDaily"}) {
            Field field = HotGameWidgetProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            // api goes back to null and currentDaily to 0, so each test starts on the first pick
            // with no carried-over Api; otherwise a pick selected in an earlier test of the same
            // process would still be current.
            field.set(null, "api".equals(name) ? null : Integer.valueOf(0));
        }
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Built from the catalogue itself, so expectations follow the data file rather than fixed
        // names.
        daily = server.getCatalog().daily3().getJSONArray("list");
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private void waitForPicks(final int widgetId) throws Exception {
        // The condition compares the third row's name with the third entry, so it is true only
        // once the third row shows it.
        waitFor("the daily 3 in the widget", () -> daily.getJSONObject(2).getString("name")
                .equals(text(widgets.getViewFor(widgetId), R.id.daily3_name)));
    }

    /** Taps a view of the widget; its PendingIntent broadcast reaches the receivers. */
    private void tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        // Runs the work the click posted to the main looper, so the broadcast is handled before
        // the caller asserts.
        shadowOf(app.getMainLooper()).idle();
    }

    private void assertPanelShows(int widgetId, JSONObject pick) throws Exception {
        View widget = widgets.getViewFor(widgetId);
        assertEquals(pick.getString("name"), text(widget, R.id.daily_choice_name));
        assertEquals(pick.getString("brief"), text(widget, R.id.daily_choice_brief));
        assertEquals(pick.getString("comment"), text(widget, R.id.daily_choice_comment));
    }

    private void assertOpensDetailsOf(JSONObject pick) throws Exception {
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The start comes from outside an activity (a receiver or service), which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((details.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The breadcrumb carries gameId as a String, so the JSON int is converted before
        // comparing.
        assertEquals(String.valueOf(pick.getInt("gameId")),
                details.getBundleExtra("breadcrumb").getString("gameId"));
    }

    /** A tap as a device delivers it: a new provider object receives the click broadcast of the view. */
    private void tapOnDevice(String action) {
        // A new instance for every tap, so the selection can only persist between taps through the
        // provider's static fields.
        new HotGameWidgetProvider().onReceive(app, new Intent(action));
        shadowOf(app.getMainLooper()).idle();
    }

    private ServiceController<HotGameWidgetService> service;

    /** Runs the service the provider asked the system to start, as the system does (one instance, started again). */
    private void runStartedService() {
        Intent started;
        do {
            // Skips services of other classes that were started on the way; if the queue runs out
            // first, started is null and the loop ends with a NullPointerException.
            started = shadowOf(app).getNextStartedService();
        } while (!HotGameWidgetService.class.getName().equals(started.getComponent().getClassName()));
        // One controller is kept across calls, so later runs hand a new start command to the same
        // service instance.
        if (service == null) {
            service = Robolectric.buildService(HotGameWidgetService.class, started).create();
        }
        service.withIntent(started).startCommand(0, 1);
    }

    @Test
    public void updateShowsTheDaily3AndTheirIcons() throws Exception {
        // Creating the widget triggers the provider's first update for this id.
        final int id = widgets.createWidget(HotGameWidgetProvider.class, R.layout.hotgamewidget);
        waitForPicks(id);
        View widget = widgets.getViewFor(id);
        assertEquals(daily.getJSONObject(0).getString("name"), text(widget, R.id.daily1_name));
        assertEquals(daily.getJSONObject(1).getString("name"), text(widget, R.id.daily2_name));
        assertPanelShows(id, daily.getJSONObject(0));
        // the layout's placeholder until the server's icons arrive
        final int[] icons = {R.id.daily1_icon, R.id.daily2_icon, R.id.daily3_icon};
        for (int i = 0; i < icons.length; i++) {
            // The icon is fetched from the URL the widget uses and decoded only to learn its size.
            InputStream in = new URL(daily.getJSONObject(i).getString("iconUrl")).openStream();
            final Bitmap served = BitmapFactory.decodeStream(in);
            in.close();
            final int icon = icons[i];
            waitFor("icon " + i, () -> {
                Drawable shown = ((ImageView) widgets.getViewFor(id).findViewById(icon)).getDrawable();
                // Only width and height are compared, so any bitmap of the served icon's size
                // passes.
                return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == served.getWidth()
                        && ((BitmapDrawable) shown).getBitmap().getHeight() == served.getHeight();
            });
        }
    }

    @Test
    public void tapsSelectAPickThenOpenItAndThePanelOpensTheCurrentPick() throws Exception {
        int id = widgets.createWidget(HotGameWidgetProvider.class, R.layout.hotgamewidget);
        waitForPicks(id);
        // The first click2 selects the second pick: the panel switches to it and no activity
        // starts.
        tapOnDevice("com.example.widget.click2");
        assertPanelShows(id, daily.getJSONObject(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A second tap on the already selected pick opens its details.
        tapOnDevice("com.example.widget.click2");
        assertOpensDetailsOf(daily.getJSONObject(1));
        // The panel tap opens whichever pick is current, here still the second.
        tapOnDevice("com.example.widget.click");
        assertOpensDetailsOf(daily.getJSONObject(1));
    }

    @Test
    public void anUpdateWhileOfflineKeepsWhatTheWidgetShows() throws Exception {
        // Views are rebuilt from each update's RemoteViews, so an offline update that cleared the
        // rows would show up in the check below.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(HotGameWidgetProvider.class, R.layout.hotgamewidget);
        waitForPicks(id);
        // Request count before going offline; an unchanged count afterwards shows the offline
        // update asked the server for nothing.
        int asked = server.getQueries("/daily3.html").size();

        // A null active network is how the shadow reports no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The connectivity broadcast goes first so the provider already sees the offline state
        // when the update arrives.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, HotGameWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(daily.getJSONObject(0).getString("name"), text(widgets.getViewFor(id), R.id.daily1_name));
        assertEquals(asked, server.getQueries("/daily3.html").size());
    }

    @Test
    public void serviceWidgetLoadsAndTheSecondTapOnAPickOpensIt() throws Exception {
        // This provider loads through the service, so picks appear only after runStartedService.
        int id = widgets.createWidget(HotGameWidgetProvider2.class, R.layout.hotgamewidget);
        runStartedService();
        waitForPicks(id);
        assertPanelShows(id, daily.getJSONObject(0));

        tap(id, R.id.daily3);
        assertPanelShows(id, daily.getJSONObject(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        tap(id, R.id.daily3);
        assertOpensDetailsOf(daily.getJSONObject(2));
        // The second tap started exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void afterAReloadOnUnlockOrBootThePanelOpensThePickItShows() throws Exception {
        final int id = widgets.createWidget(HotGameWidgetProvider2.class, R.layout.hotgamewidget);
        runStartedService();
        waitForPicks(id);
        // Both broadcasts run against the same widget: each pass selects the second pick, sends
        // the broadcast, runs the service it started, and expects the panel back on the first
        // pick.
        for (String action : new String[] {Intent.ACTION_USER_PRESENT, Intent.ACTION_BOOT_COMPLETED}) {
            tap(id, R.id.daily2);
            assertPanelShows(id, daily.getJSONObject(1));

            app.sendBroadcast(new Intent(action));
            shadowOf(app.getMainLooper()).idle();
            runStartedService();
            waitFor("the panel back on the first pick", () -> daily.getJSONObject(0).getString("name")
                    .equals(text(widgets.getViewFor(id), R.id.daily_choice_name)));
            // A tap on the panel must then open the first pick, not the second one selected before
            // the reload.
            tap(id, R.id.breif_comment_layout);
            assertOpensDetailsOf(daily.getJSONObject(0));
        }
    }
}
