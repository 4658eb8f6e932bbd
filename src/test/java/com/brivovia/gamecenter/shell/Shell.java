package com.brivovia.gamecenter.shell;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BaseFragmentActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.util.BusinessUtil;

/** What the shell tests share: services, dialogs, the network, packages. */
final class Shell {

    private Shell() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
    }

    /**
     * Robolectric keeps one process for all tests: forgets what BusinessUtil caches per process
     * (uuid, channel, AutoStart done), as a new process would.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(BusinessUtil.class, "uuid", null);
        ReflectionHelpers.setStaticField(BusinessUtil.class, "channelId", null);
        ReflectionHelpers.setStaticField(BrivoViaApplication.class, "startCProgram", 0);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs, as the system would, the services of this class started so far (others are dropped). */
    static <T extends Service> int runStartedServices(Class<T> type) {
        int n = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(type, intent).create().startCommand(0, ++n);
            }
        }
        return n;
    }

    static List<String> menuTitles(BaseFragmentActivity screen) {
        List<String> titles = new ArrayList<String>();
        ViewGroup menu = (ViewGroup) screen.menuWindow.getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.menu_item_title)).getText().toString());
        }
        return titles;
    }

    static void clickMenu(BaseFragmentActivity screen, String title) {
        ((ViewGroup) screen.menuWindow.getContentView()).getChildAt(menuTitles(screen).indexOf(title)).performClick();
    }

    /** The next started activity whose action or class is what, skipping others. */
    static Intent nextStarted(String what) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (what.equals(intent.getAction())
                    || (intent.getComponent() != null && what.equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        return null;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Title, message and the two buttons of the app's alert dialog. */
    static String alertText(Dialog dialog) {
        return text(dialog, R.id.tv_titile) + "|" + text(dialog, R.id.tv_msg) + "|" + text(dialog, R.id.tv_confirm)
                + "|" + text(dialog, R.id.tv_cancel);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static void click(Dialog dialog, boolean confirm) {
        dialog.findViewById(confirm ? R.id.tv_confirm : R.id.tv_cancel).performClick();
    }

    /** Makes type (ConnectivityManager.TYPE_*) the active network and tells the app, as the system does. */
    static void setNetwork(int type, int subType, String extraInfo) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (type >= 0) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
                    NetworkInfo.State.CONNECTED);
            shadowOf(info).setExtraInfo(extraInfo);
        }
        shadowOf(cm).setActiveNetworkInfo(info);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a package whose APK is a file of size bytes (the system reports 17 data bytes); returns that file. */
    static File install(Context context, String pkg, int versionCode, int size) throws Exception {
        File apk = new File(context.getCacheDir(), pkg + ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[size]);
        out.close();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        pi.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        pi.applicationInfo.enabled = true;
        PackageStats stats = new PackageStats(pkg);
        stats.codeSize = size;
        stats.dataSize = 17;
        shadowOf(context.getPackageManager()).addPackage(pi, stats);
        return apk;
    }

    /** Makes file the APK of the installed package pkg. */
    static void setApk(Context context, String pkg, File file) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.sourceDir = file.getPath();
    }

    /** This app's own package entry, as the package manager keeps it. */
    static PackageInfo ownPackage(Context context) {
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
    }
}
