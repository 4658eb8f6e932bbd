// Stand-in for the GCM client helper's GCMBaseIntentService (push client), which no registry serves.
// Turns the intents the push system (here: GCMRegistrar or a test) delivers into the subclass's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_UNREGISTERED = "unregistered";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    /** A push message arrived; its data are the intent's extras. */
    protected abstract void onMessage(Context context, Intent intent);

    /** Registration failed; errorId is the push system's error code. */
    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    /** The device was unregistered; registrationId is the id it had. */
    protected abstract void onUnregistered(Context context, String registrationId);

    /** The sender ids the app registers with. */
    protected abstract String[] getSenderIds(Context context);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        } else if (ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(EXTRA_ERROR);
            String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (error != null) {
                onError(context, error);
            } else if (unregistered != null) {
                String oldRegistrationId = GCMRegistrar.clearRegistrationId(context);
                onUnregistered(context, oldRegistrationId);
            }
        }
    }
}
