// Stand-in for the GCM client helper's GCMRegistrar (push registration), which no registry serves.
// There is no push system here: register() makes a local registration id and hands it to the app's service.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

public final class GCMRegistrar {

    /** The stand-in's own store of the registration state on the device. */
    private static final String PREFS_NAME = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * The real library checks that the device has the push system installed. The stand-in has no
     * push system to look for, so there is nothing to check.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * The real library checks the push permissions and receiver in the manifest. The stand-in
     * delivers straight to the app's service, so there is nothing to check.
     */
    public static void checkManifest(Context context) {
    }

    /**
     * Makes a registration id from the sender ids and a random UUID and delivers it to the app's
     * GCMBaseIntentService as a REGISTRATION intent, the way the push system would. Like the real
     * call it returns before the service has run, so isRegistered() is still false right after it.
     */
    public static void register(Context context, String... senderIds) {
        StringBuilder regId = new StringBuilder();
        for (String senderId : senderIds) {
            regId.append(senderId).append(':');
        }
        regId.append(UUID.randomUUID().toString());

        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, findServiceClassName(context));
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId.toString());
        context.startService(intent);
    }

    /** Returns the stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPrefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /** Clears the registration and returns the id that was stored. */
    static String clearRegistrationId(Context context) {
        String oldRegId = getRegistrationId(context);
        getPrefs(context).edit().remove(PROPERTY_REG_ID).putBoolean(PROPERTY_ON_SERVER, false).commit();
        return oldRegId;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The first service of the package's manifest that extends GCMBaseIntentService. */
    private static String findServiceClassName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    Class<?> cls = Class.forName(service.name, false, context.getClassLoader());
                    if (GCMBaseIntentService.class.isAssignableFrom(cls)) {
                        return service.name;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the services of " + context.getPackageName(), e);
        }
        throw new IllegalStateException("No GCMBaseIntentService in the manifest of " + context.getPackageName());
    }
}
