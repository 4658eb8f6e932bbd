package com.brivovia.gamemanager.appmrg;

import android.content.pm.PackageStats;

/**
 * Receives the sizes PkgSize found for a package.
 */
public interface IPkgSizeObserver {

    void onGetSizeCompleted(PackageStats pStats, boolean succeeded);
}
