package com.brivovia.gamecenter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.task.AppStateManager;

import stubserver.StubServer;

/**
 * Base of the tests that run the app in Robolectric against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    /**
     * Robolectric makes a new Application for each test in one process: what the app keeps once per
     * process is dropped, as a new process would start without it (AppStateManager may be set up
     * once, the shared HTTP client's pooled connections and the image loader of the old
     * Application must not carry over). Robolectric also drops the loopers' pending messages after
     * each test: a Volley request whose reply was among them would never finish, and the shared
     * queue would hold every later request for the same image behind it, so the queue goes too.
     */
    @After
    public void forgetProcessState() throws Exception {
        // The app's AsyncTasks share one serial executor for the whole run. A task still running
        // when Robolectric resets the loopers after the test (a prefs commit waits on one) would
        // never end and hold up the tasks of every later test, so they finish here first.
        awaitAsyncTasks();
        Field instance = AppStateManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field client = HttpClientWrapper.class.getDeclaredField("sHttpClient");
        client.setAccessible(true);
        HttpClient httpClient = (HttpClient) client.get(null);
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            client.set(null, null);
        }
        Field imageLoader = VolleyImageLoaderUitl.class.getDeclaredField("instance");
        imageLoader.setAccessible(true);
        imageLoader.set(null, null);
        Field queue = BrivoViaApplication.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        RequestQueue requestQueue = (RequestQueue) queue.get(null);
        if (requestQueue != null) {
            requestQueue.stop();
            queue.set(null, null);
        }
    }

    /** Installs the app of info with a launcher activity, as the package manager would. */
    public static void installLaunchable(PackageInfo info) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Waits until the AsyncTasks queued so far have finished. */
    protected static void awaitAsyncTasks() throws InterruptedException {
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(30, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds, while the server's replies arrive. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
