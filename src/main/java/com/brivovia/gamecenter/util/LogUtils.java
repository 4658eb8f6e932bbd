package com.brivovia.gamecenter.util;

import android.util.Log;

import com.brivovia.client4.BuildConfig;

/**
 * Log wrapper with one tag for the whole app. Debug and info lines are written only in debug
 * builds; errors are always written.
 */
public class LogUtils {

    private static final String TAG = "BrivoViaClient";

    private static final boolean DEBUG = BuildConfig.DEBUG;

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
