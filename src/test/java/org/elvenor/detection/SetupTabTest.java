/*
 * Drives HomeActivity's Setup page under Robolectric through AppDriver helpers and checks that its
 * status text, buttons, restart switch and server-address form change permissions, started intents
 * and the "lab" and RoadApi preferences as expected. Before every test, fresh() is called and a
 * new HomeActivity is opened with the "page" extra set to "Setup".
 */
package org.elvenor.detection;

import static org.elvenor.detection.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTabTest {
    HomeActivity setup;

    @Before public void open() throws Exception {
        fresh();
        setup = AppDriver.open(HomeActivity.class, new Intent().putExtra("page", "Setup"));
    }

    /**
     * Before any grant, activity and SMS must read as not granted; after granting activity
     * recognition, SMS and only coarse location, the same view must say "approximate" for
     * location.
     */
    @Test public void permissionAndReadinessLinesFollowTheGrants() {
        String before = setup.permissionStatus.getText().toString();
        assertTrue(before.contains("Physical activity: not granted"));
        assertTrue(before.contains("SMS permission: not granted — phone SMS fallback unavailable"));
        assertTrue(before.contains("Google Play services: 9"));
        grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The status is re-read only after idle(1_000), so the page's update of the text must have
        // happened by then.
        idle(1_000);
        String after = setup.permissionStatus.getText().toString();
        assertTrue(after.contains("Physical activity: granted"));
        assertTrue(after.contains("Location permission: approximate"));
        assertTrue(after.contains("SMS permission: granted"));
    }

    @Test public void permissionAndSettingsButtonsAskAndOpen() {
        tap(setup, "Allow emergency SMS from this phone");
        // The SMS button must ask for exactly one permission, SEND_SMS, since the whole array is
        // compared.
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, shadowOf(setup).getLastRequestedPermission().requestedPermissions);
        tap(setup, "Allow location");
        // Index 1 is checked, so the location request must hold at least two permissions with fine
        // location second; the first entry is not asserted.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(setup).getLastRequestedPermission().requestedPermissions[1]);
        tap(setup, "Notification settings");
        Intent settings = shadowOf(setup).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        tap(setup, "Open app battery settings");
        // The battery-settings intent is checked only by its data URI, "package:" plus this app's
        // package name; its action is not asserted.
        assertEquals("package:" + app().getPackageName(), shadowOf(setup).getNextStartedActivity().getDataString());
    }

    @Test public void resumeAfterRestartSwitchDecidesTheBootStart() {
        // paused is set to false first, so in this test only the autoResume switch decides whether
        // BootRecovery starts the service.
        app().getSharedPreferences("lab", 0).edit().putBoolean("paused", false).commit();
        tap(setup, "Resume after restart");
        // The read defaults to true, so the first tap must have written false rather than left the
        // key absent.
        assertFalse(app().getSharedPreferences("lab", 0).getBoolean("autoResume", true));
        new BootRecovery().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app()).getNextStartedService());
        // A second tap turns the switch back on, after which the same boot broadcast must start a
        // service with action RECOVER.
        tap(setup, "Resume after restart");
        new BootRecovery().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("RECOVER", shadowOf(app()).getNextStartedService().getAction());
    }

    @Test public void serverAddressMustBeHttpsAndDropsTheOldAccount() throws Exception {
        RoadApi.prefs(app()).edit().putString("token", "old").putBoolean("live", true).commit();
        type(setup, "https://elvenor.example", "http://localhost:8443");
        tap(setup, "Save server address");
        // An http address is refused with this toast, and the stored token must stay "old".
        assertEquals("Enter an HTTPS server address", toast());
        assertEquals("old", RoadApi.prefs(app()).getString("token", ""));
        // The trailing slash typed here is absent from the stored server value, so saving removes
        // it.
        type(setup, "https://elvenor.example", server() + "/");
        tap(setup, "Save server address");
        assertEquals("Server saved. Register this phone under People.", toast());
        assertEquals(server(), RoadApi.prefs(app()).getString("server", ""));
        assertFalse(RoadApi.prefs(app()).contains("token"));
        // Reading with default true means live must be stored as false, not merely removed like
        // the token.
        assertFalse(RoadApi.prefs(app()).getBoolean("live", true));
    }

    @Test public void checkServerReadiness() throws Exception {
        RoadApi.prefs(app()).edit().putString("server", server()).commit();
        tap(setup, "Check server readiness");
        // The readiness toast is read only after drain(), which runs whatever the tap left
        // pending.
        drain();
        assertEquals("Registration: open · SMS: sent by the owner's phone · Push: false", toast());
    }
}
