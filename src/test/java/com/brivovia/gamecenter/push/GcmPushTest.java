package com.brivovia.gamecenter.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import android.content.Intent;
import android.content.SharedPreferences;

import com.brivovia.booster.GCMIntentService;
import com.brivovia.gamecenter.util.PackageUtil;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/** G2: the push client registers with the server, and its messages are shown. */
public class GcmPushTest extends PushTestCase {

    private static final String REGISTER = "/gcm/register.html";
    private static final String UPDATE = "/gcm/update.html";
    private static final String SENDIDS = "/gcm/sendids.html";

    /** A message delivered by the push system goes through NotificationsBroadcast to the service and is shown. */
    @Test
    public void pushMessageIsShown() throws Exception {
        JSONObject message = server.getCatalog().notices(Integer.parseInt(PackageUtil.getVersionCode(app)));
        push(message.put("type", "gcmmsg"));

        JSONArray notices = message.getJSONArray("noticelist");
        awaitStored(notices);
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.getJSONObject(i);
            assertTrue(n.getString("title"), shown().containsKey(n.getString("title")));
            assertEquals(1, row(n.getInt("msgId")).fromGcm);
        }
    }

    /** At app start the client takes the server's first send id, registers and reports the id it got. */
    @Test
    public void appStartRegistersWithTheFirstSendId() throws Exception {
        String sendId = server.getCatalog().gcmSendIds(null).split(",")[0];
        await("the registration", () -> posted(REGISTER, regId()) != null);

        assertEquals(sendId, posted(REGISTER, regId()).get("sendId"));
        assertEquals(sendId, prefs().getString("pref_key_gcm_send_id", null));
        assertEquals("1", prefs().getString("pref_key_has_gcm", null));
        assertEquals(regId(), GCMRegistrar.getRegistrationId(app));
    }

    /**
     * A registration error marks the send id invalid; the client takes the next one and registers
     * again. A second error excludes both rejected ids, so the third is taken.
     */
    @Test
    public void errorsRegisterAgainWithTheNextSendId() throws Exception {
        String[] ids = server.getCatalog().gcmSendIds(null).split(",");
        await("the first registration", () -> posted(REGISTER, regId()) != null);
        final String first = regId();

        app.startService(registration().putExtra(GCMBaseIntentService.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        await("the second registration", () -> !first.equals(regId()) && posted(REGISTER, regId()) != null);
        assertEquals(ids[1], posted(REGISTER, regId()).get("sendId"));
        assertEquals(ids[1], prefs().getString("pref_key_gcm_send_id", null));
        final String second = regId();

        app.startService(registration().putExtra(GCMBaseIntentService.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        await("the third registration", () -> !second.equals(regId()) && posted(REGISTER, regId()) != null);
        List<String> asked = server.getQueries(SENDIDS);
        assertTrue(URLDecoder.decode(asked.get(asked.size() - 1), "UTF-8").endsWith("&invalid=" + ids[0] + "," + ids[1]));
        assertEquals(ids[2], posted(REGISTER, regId()).get("sendId"));
    }

    /** The push system handing back the id already reported makes an update, not a new registration. */
    @Test
    public void sameIdAgainIsReportedAsUpdate() throws Exception {
        await("the first registration", () -> posted(REGISTER, regId()) != null);
        final String regId = regId();
        String sendId = prefs().getString("pref_key_gcm_send_id", null);

        app.startService(registration().putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId));
        await("the update", () -> posted(UPDATE, regId) != null);
        Map<String, String> update = posted(UPDATE, regId);
        assertEquals(regId, update.get("oldRegId"));
        assertEquals(sendId, update.get("sendId"));
        assertEquals(sendId, update.get("oldSendId"));
    }

    private Intent registration() {
        return new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setClassName(app, GCMIntentService.class.getName());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("BrivoViaClient", 0);
    }

    private String regId() {
        return prefs().getString("pref_key_gcm_id", "");
    }

    /** The form last posted to path for this registration id, or null. */
    private static Map<String, String> posted(String path, String regId) throws Exception {
        Map<String, String> found = null;
        for (String body : server.getPosts(path)) {
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            if (regId.length() > 0 && regId.equals(form.get("regId"))) {
                found = form;
            }
        }
        return found;
    }
}
