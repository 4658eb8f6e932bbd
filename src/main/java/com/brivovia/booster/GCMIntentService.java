/*
 * Handles the callbacks of the GCM client library: registration, unregistration, errors and
 * incoming messages. On registration it stores the new id in the private "BrivoViaClient"
 * preferences and records a statistic when the id is new or changed. It then passes the id to
 * Api.registerGCM or Api.updateRegisterGCM. Incoming messages are forwarded as an explicit
 * broadcast to NotificationsBroadcast. Errors and unregistration both hand off to
 * RegistrationTask, and the sender id comes from the stored "pref_key_gcm_send_id" preference.
 */
package com.brivovia.booster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.gcm.RegistrationTask;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.service.NotificationsBroadcast;
import com.brivovia.gamecenter.util.LogUtils;

public class GCMIntentService extends GCMBaseIntentService{

    @Override
    protected void onError(Context ctx, String registrationId) {
        try {
            LogUtils.d("Register GCM Occur error");
            RegistrationTask task = new RegistrationTask(ctx);
            // The task gets the label "OnError" as its only argument; any exception here is
            // printed rather than thrown out of the callback.
            task.execute("OnError");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onMessage(Context ctx, Intent intent) {
        String message = intent.getStringExtra("message");
        // Intents without a non-empty "message" extra are ignored.
        if (!TextUtils.isEmpty(message)) {
            try {
                LogUtils.d("GCM Recv new message->"  + message);
                // The broadcast names its receiver class explicitly and carries the raw message
                // text under the extra "notifictionsData", with the type "JSONDATA".
                Intent broadCast = new Intent(ctx, NotificationsBroadcast.class);
                broadCast.setAction("com.brivovia.gamemanager.gcm");
                broadCast.setClass(ctx, NotificationsBroadcast.class);
                broadCast.setType("JSONDATA");
                broadCast.putExtra("notifictionsData", message);
                ctx.sendBroadcast(broadCast);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onRegistered(Context ctx, String registrationId) {
        if (!TextUtils.isEmpty(registrationId)) {
            try {
                LogUtils.d("Device GCM registered->" + registrationId);
                // Both locals stay empty when the preferences object is null, which leads to
                // registerGCM with an empty sender id below.
                String localRegId = "";
                String localSendId = "";
                SharedPreferences mPrefs = ctx.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
                if (mPrefs != null) {
                    // oldRegId and localRegId read the same key, so both hold the id stored before
                    // this registration.
                    String oldRegId = mPrefs.getString("pref_key_gcm_id", "");
                    localRegId = mPrefs.getString("pref_key_gcm_id", "");
                    localSendId = mPrefs.getString("pref_key_gcm_send_id", "");
                    // Without a stored sender id the method returns before saving the new id or
                    // calling Api.
                    if (TextUtils.isEmpty(localSendId))
                        return;
                    // The statistic is recorded only for a first or changed id, and the comparison
                    // ignores case.
                    if (TextUtils.isEmpty(oldRegId) || !oldRegId.equalsIgnoreCase(registrationId)) {
                        BrivoViaApplication.getInstance().addStat("gcm_new_register```" + registrationId);
                    }
                    SharedPreferences.Editor mEditor = mPrefs.edit();
                    mEditor.putString("pref_key_gcm_id", registrationId);
                    mEditor.putString("pref_key_has_gcm", "1");
                    mEditor.commit();
                }
                Api mApi = new Api(ctx, BrivoViaApplication.getInstance().getCustomUA());
                // An unchanged id goes to updateRegisterGCM with the sender id in both last
                // arguments, and a new or first id goes to registerGCM. For example, stored "abc"
                // and received "ABC" count as unchanged.
                if (!TextUtils.isEmpty(localRegId) && localRegId.equalsIgnoreCase(registrationId))
                    mApi.updateRegisterGCM(registrationId, localRegId, localSendId, localSendId);
                else
                    mApi.registerGCM(registrationId, localSendId, "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onUnregistered(Context ctx, String registrationId) {
        if (!TextUtils.isEmpty(registrationId)) {
            try {
                LogUtils.d("Device GCM unregistered");
                // The server check only writes a log line; the task runs either way.
                if (!GCMRegistrar.isRegisteredOnServer(ctx)) {
                    LogUtils.d("Ignoring unregister callback");
                }
                RegistrationTask task = new RegistrationTask(ctx);
                task.execute("Unregistered");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected String[] getSenderIds(Context ctx) {
        // Exactly one sender id is returned, and it is the empty string when none is stored.
        String mGCMSenderIds[] = new String[1];
        String mSenderId = Prefs.getSharedPreferences().getString("pref_key_gcm_send_id", "");
        mGCMSenderIds[0] = mSenderId;
        return mGCMSenderIds;
    }
}
