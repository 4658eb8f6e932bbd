package com.brivovia.gamemanager.appmrg;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Queries the code, data and cache sizes of an installed package.
 */
public class PkgSize {

    /**
     * Asks the hidden PackageManager.getPackageSizeInfo for the sizes of pkgName; the answer comes
     * later on a binder thread. Where that method is absent or refused (newer Android), only the
     * APK file size is reported, as codeSize, at once on the calling thread. succeeded is false
     * when the package is not installed or has no APK path.
     */
    public static void createAndQueryPkgSize(final Context context, final String pkgName, final IPkgSizeObserver observer) {
        try {
            Method getPackageSizeInfo = PackageManager.class.getMethod("getPackageSizeInfo",
                    String.class, IPackageStatsObserver.class);
            getPackageSizeInfo.invoke(context.getPackageManager(), pkgName, new IPackageStatsObserver.Stub() {

                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                    // Newer Android may answer the hidden call with no stats at all.
                    if (pStats == null) {
                        queryApkSize(context, pkgName, observer);
                    } else {
                        observer.onGetSizeCompleted(pStats, succeeded);
                    }
                }
            });
        } catch (Exception e) {
            queryApkSize(context, pkgName, observer);
        }
    }

    private static void queryApkSize(Context context, String pkgName, IPkgSizeObserver observer) {
        PackageStats stats = new PackageStats(pkgName);
        boolean succeeded = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
            // An application with no APK path (as some test hosts give) is reported as failed.
            if (info.sourceDir != null) {
                stats.codeSize = new File(info.sourceDir).length();
                succeeded = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        observer.onGetSizeCompleted(stats, succeeded);
    }
}
