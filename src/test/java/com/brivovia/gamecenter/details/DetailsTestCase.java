package com.brivovia.gamecenter.details;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.util.Util;

/** Opens a game's details page the way the app does and reads what it shows. */
public abstract class DetailsTestCase extends AppTestCase {

    /**
     * Drops the comments and scores posted by the test. The image loader is a process singleton
     * made on the first Application; Robolectric makes a new one (and clears the main looper) for
     * each test, which would leave the loader's delayed reply delivery pending forever.
     */
    @After
    public void forgetPostedData() throws Exception {
        server.reset();
    }

    /**
     * Like waitFor, but lets the main looper's clock run on while waiting (20 ms a turn), as time
     * passes on a device: replies that the app delivers after a delay (Volley's image loader
     * batches its replies for 100 ms) arrive only then.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Opens the details of a game as the app's rows do, and waits for the server's header. */
    static AppDetailsActivity open(String gameId) throws Exception {
        Intent intent = Util.creatAppDetailIntent(RuntimeEnvironment.getApplication(), Integer.parseInt(gameId),
                new HashMap<String, String>());
        final AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().get();
        await("the header of " + gameId, () -> text(details, R.id.app_name).length() > 0);
        return details;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The server's detail data of a game (server-api A9). */
    static JSONObject detail(String gameId) throws Exception {
        return server.getCatalog().appDetail(gameId).getJSONObject("data");
    }
}
