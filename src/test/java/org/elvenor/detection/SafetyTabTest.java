/*
 * Robolectric tests of the Safety controls on HomeActivity, opened without a page extra: starting
 * protection and its permission requests, pausing during a warning, answering and closing
 * warnings, the location switch, enabling real contact alerts, and simulated warnings. Setup opens
 * a new home for each test. protect() grants the two required permissions, taps Start and returns
 * the running MonitorService, so tests can drive its warning state alongside the page.
 */
package org.elvenor.detection;

import static org.elvenor.detection.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SafetyTabTest {
    /**
     * Recreated by setup before each test.
     */
    HomeActivity home;

    @Before public void open() throws Exception {
        fresh();
        sensors();
        home = AppDriver.open(HomeActivity.class, new Intent());
    }

    MonitorService protect() {
        grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        tap(home, "Start protection");
        // Turns the intent the Start tap produced into a running service instance.
        return service(shadowOf(app()).getNextStartedService());
    }

    @Test public void startAsksForEachPermissionThenStartsTheService() {
        // Each tap requests one missing permission, notifications first and then activity
        // recognition; no service starts until both are granted.
        tap(home, "Start protection");
        ShadowActivity shadow = shadowOf(home);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadow.getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app()).getNextStartedService());
        grant(Manifest.permission.POST_NOTIFICATIONS);
        tap(home, "Start protection");
        assertArrayEquals(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, shadow.getLastRequestedPermission().requestedPermissions);
        grant(Manifest.permission.ACTIVITY_RECOGNITION);
        tap(home, "Start protection");
        Intent started = shadowOf(app()).getNextStartedService();
        // The Start button launches the service with START and product set to true.
        assertEquals("START", started.getAction());
        assertTrue(started.getBooleanExtra("product", false));
        service(started);
        home.refresh();
        assertTrue(screen(home).contains("Listening for activity · waiting for Driving"));
    }

    @Test public void pauseAsksFirstDuringAWarning() {
        MonitorService service = protect();
        tap(home, "Simulate warning · 60 seconds");
        // Pausing during a warning asks first. Keep monitoring leaves the warning running; Pause
        // cancels it, saves paused and stops the service.
        tap(home, "Pause protection");
        confirmDialog("Keep monitoring");
        assertEquals(WarningState.Phase.WARNING, service.warning.phase);
        tap(home, "Pause protection");
        confirmDialog("Pause");
        assertEquals(WarningState.Phase.MONITORING, service.warning.phase);
        assertTrue(app().getSharedPreferences("lab", 0).getBoolean("paused", false));
        assertEquals(MonitorService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void imOkCancelsTheWarningAndKeepsItsReadings() throws Exception {
        MonitorService service = protect();
        tap(home, "Simulate warning · 60 seconds");
        hold(1, 500);
        tap(home, "I'm OK — cancel warning");
        drain();
        assertEquals(WarningState.Phase.MONITORING, service.warning.phase);
        assertTrue(service.outcome.startsWith("You confirmed you are OK"));
        assertEquals(1, files("confirmation-diagnostics").size());
    }

    @Test public void closeIncidentMarksSafe() {
        MonitorService service = protect();
        tap(home, "Simulate warning · 60 seconds");
        // HELP turns the warning into an incident. Closing it returns to monitoring and records
        // resolved_<incidentId> in RoadApi's preferences.
        service.onStartCommand(new Intent("HELP"), 0, 2);
        assertEquals(WarningState.Phase.INCIDENT, service.warning.phase);
        tap(home, "Close incident / mark safe");
        assertEquals(WarningState.Phase.MONITORING, service.warning.phase);
        assertTrue(RoadApi.prefs(app()).getBoolean("resolved_" + service.incidentId, false));
    }

    @Test public void locationSwitchAsksPermissionThenSettingThenStartsUpdates() {
        MonitorService service = protect();
        LocationManager locations = app().getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(false);
        tap(home, "Use location during protection");
        // Coarse location is requested first. The result is delivered by hand with request code
        // 102 and both permissions granted (0).
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
        grant(asked);
        home.onRequestPermissionsResult(102, asked, new int[]{0, 0});
        // With location turned off, granting leads to the system location settings. Once location
        // is on, onResume starts updates and the service waits for a fresh fix.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home.onResume();
        assertTrue(service.locationActive);
        assertEquals("Waiting for a fresh fix", service.locationStatus);
    }

    @Test public void realAlertsNeedNumberContactsSmsAndConfirmation() {
        // Without a number, contacts and SMS permission, the switch stays off and a toast explains
        // what is missing.
        tap(home, "Send real contact alerts after timeout");
        assertFalse(toggle(home, "Send real contact alerts after timeout").isChecked());
        assertEquals("Save your number and emergency contacts, then allow SMS in Setup.", toast());
        RoadApi.prefs(app()).edit().putString("phone", "+919800000001").putString("contacts", "+919800000002").commit();
        grant(Manifest.permission.SEND_SMS);
        tap(home, "Send real contact alerts after timeout");
        // With those in place, the switch still waits for the Enable dialog before live is saved.
        assertFalse(RoadApi.prefs(app()).getBoolean("live", false));
        confirmDialog("Enable");
        assertTrue(RoadApi.prefs(app()).getBoolean("live", false));
    }

    @Test public void simulatedWarningIsNeverARealAlert() {
        tap(home, "Simulate warning · 60 seconds");
        // Simulation is refused until protection is running.
        assertEquals("Start protection first", toast());
        // Even with live alerts on, a simulated warning that times out only saves a preview and
        // leaves the incident outbox empty.
        RoadApi.prefs(app()).edit().putBoolean("live", true).commit();
        MonitorService service = protect();
        tap(home, "Simulate warning · 60 seconds");
        assertEquals("simulation", service.warning.origin);
        idle(61_000);
        assertEquals(WarningState.Phase.INCIDENT, service.warning.phase);
        assertTrue(service.outcome.contains("Preview incident saved; no contacts notified"));
        assertEquals(0, files("incident-outbox").size());
    }
}
