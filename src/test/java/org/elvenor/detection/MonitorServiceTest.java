package org.elvenor.detection;

import static org.elvenor.detection.AppDriver.*;
import static org.junit.Assert.*;

import android.Manifest;

import com.google.android.gms.location.DetectedActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    @Before public void phone() throws Exception {
        sensors();
        grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        drain();
    }

    /** Activity results → Driving → 100 Hz buffer → window review → warning → timeout → live incident on the server. */
    @Test public void drivingCrashTimesOutIntoLiveIncidentOnServer() throws Exception {
        register("+919800000001");
        RoadApi.prefs(app()).edit().putString("contacts", "+919800000002").putBoolean("live", true).commit();
        MonitorService service = service(start(true));
        assertFalse(service.sensorRegistered);
        confirm(DetectedActivity.IN_VEHICLE);
        assertTrue(service.driving.active);
        assertTrue(service.status().contains("100 Hz driving buffer"));
        hold(1, 5_000); hold(0.1, 100); hold(2.2, 10); hold(1, 3_100);
        assertEquals(WarningState.Phase.WARNING, service.warning.phase);
        assertFalse(service.warningTest);
        idle(61_000);
        assertEquals(WarningState.Phase.INCIDENT, service.warning.phase);
        drain();
        JSONObject row = RoadApi.call(app(), "GET", "/v1/incidents", null).getJSONArray("incidents").getJSONObject(0);
        assertEquals(service.incidentId, row.getString("id"));
        assertFalse(row.getBoolean("test"));
    }
}
