/*
 * Robolectric tests for delivery work done in the background. They cover SMS jobs queued by the
 * server, which the phone sends and reports back, and the local SMS fallback when the server
 * cannot be reached. A third test covers uploading the push token and uploading it again after
 * rotation. Setup resets the phone, adds the sensors, grants activity, notification and SMS
 * permissions, and installs a fake SMS binder service so `SmsManager` calls can run. `lastSms`
 * reads the last multipart text that the shadow recorded.
 */
package org.elvenor.detection;

import static org.elvenor.detection.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Before public void phone() throws Exception {
        fresh();
        sensors();
        grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        // The phone's SMS service, answering with Android's defaults (subscription 0).
        Binder binder = new Binder();
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    static ShadowSmsManager.TextMultipartParams lastSms() {
        // Null when nothing has been sent, which the fallback test relies on.
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /** A live help request with no approved subscriber: the server queues SMS jobs, the phone sends and reports them. */
    @Test public void serverSmsJobsAreSentByThePhoneAndReported() throws Exception {
        register("+919800000081");
        RoadApi.call(app(), "POST", "/v1/contacts", RoadApi.obj("phones", new org.json.JSONArray().put("+919800000082")));
        // The same contact is stored locally and live mode is switched on, alongside the
        // server-side contact list.
        RoadApi.prefs(app()).edit().putString("contacts", "+919800000082").putBoolean("live", true).commit();
        // An earlier alert the server refuses stays queued but no longer stops the sync.
        RoadApi.queueIncident(app(), RoadApi.obj("id", "refused"));
        drain();
        MonitorService service = service(start(true));
        crash();
        // HELP is sent to the running service, with start id 2, after the crash sequence.
        service.onStartCommand(new Intent("HELP"), 0, 2);
        drain();
        ShadowSmsManager.TextMultipartParams sms = lastSms();
        assertEquals("+919800000082", sms.getDestinationAddress());
        assertTrue(sms.getParts().get(0).startsWith("Road Safety: possible accident involving +919800000081"));
        // Each part's sent intent reports success; after draining, the first fallback entry of the
        // incident reads `phone_sent`.
        for (PendingIntent sent : sms.getSentIntents()) sent.send(app(), Activity.RESULT_OK, null);
        drain();
        JSONObject row = RoadApi.call(app(), "GET", "/v1/incidents", null).getJSONArray("incidents").getJSONObject(0);
        assertEquals("phone_sent", row.getJSONArray("fallback").getJSONObject(0).getString("state"));
    }

    /** The app's wall clock follows the test's clock, so two minutes can pass. */
    @Config(instrumentedPackages = "org.elvenor.detection")
    @Test public void withoutTheServerThePhoneTextsContactsAfterTwoMinutes() throws Exception {
        // Nothing is expected to answer on port 1 of localhost, so every server call fails; the
        // two contacts are separated by a newline.
        RoadApi.prefs(app()).edit().putString("server", "https://localhost:1").putString("token", "unreachable")
                .putString("phone", "+919800000091").putString("contacts", "+919800000092\n+919800000093")
                .putBoolean("live", true).commit();
        MonitorService service = service(start(true));
        crash();
        service.onStartCommand(new Intent("HELP"), 0, 2);
        drain();
        // No text goes out immediately or after 60 s; one has gone out by 150 s.
        assertNull(lastSms());
        idle(60_000);
        drain();
        assertNull(lastSms());
        idle(90_000);
        drain();
        // The last text went to the second contact, and the outbox holds two files.
        assertEquals("+919800000093", lastSms().getDestinationAddress());
        assertTrue(lastSms().getParts().get(0).contains("App delivery unavailable"));
        assertEquals(2, files("sms-outbox").size());
    }

    @Test public void pushTokenIsUploadedAndRotatedTokensFollow() throws Exception {
        // A locally generated token exists before registration and is marked dirty for upload.
        String token = RoadApi.prefs(app()).getString("pushToken", "");
        assertTrue(token.startsWith("road-safety-local:"));
        assertTrue(RoadApi.prefs(app()).getBoolean("pushDirty", false));
        register("+919800000095");
        RoadApi.sync(app());
        drain();
        assertFalse(RoadApi.prefs(app()).getBoolean("pushDirty", true));
        // A rotated token sets the dirty flag again, and draining alone clears it, with no
        // explicit sync call.
        Robolectric.buildService(RoadPushService.class).create().get().onNewToken("rotated");
        assertTrue(RoadApi.prefs(app()).getBoolean("pushDirty", false));
        drain();
        assertFalse(RoadApi.prefs(app()).getBoolean("pushDirty", true));
    }
}
