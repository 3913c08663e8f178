/*
 * Finds the app's launcher activity through the package manager, starts it under Robolectric and
 * keeps tapping "Start protection", granting each permission request, until a tap starts a
 * service. That service is then built from the captured intent and given one start command, the
 * activity is refreshed, and the screen text must show that it is listening for activity.
 */
package org.elvenor.detection;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command: does what Android does when the user opens the app and taps
 * "Start protection", and prints the screen before and after.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(app.getPackageName()), 0);
        // The first launcher entry is used; with none, get(0) throws IndexOutOfBoundsException.
        String name = launchers.get(0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                new Intent(Intent.ACTION_MAIN)).setup().get();
        System.out.println("== " + name + " ==\n" + AppDriver.screen(activity));

        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent started = null;
        // The loop ends only when a tap starts a service; each round that starts nothing grants
        // the last requested permissions and taps again.
        while (started == null) {
            AppDriver.tap(activity, "Start protection");
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            started = Shadows.shadowOf(app).getNextStartedService();
            if (started == null && asked != null) {
                System.out.println("-- the user allows " + String.join(", ", asked.requestedPermissions));
                shadow.grantPermissions(asked.requestedPermissions);
            }
        }
        System.out.println("-- Android starts " + started.getComponent().getShortClassName()
                + " (" + started.getAction() + ")");
        // Robolectric records a started service without running it, so the service is built from
        // that intent and given startCommand with flags 0 and start id 1.
        Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1);
        // The cast requires the launcher activity to be HomeActivity; any other class throws
        // ClassCastException here.
        HomeActivity home = (HomeActivity) activity;
        home.refresh();
        String text = AppDriver.screen(activity);
        System.out.println("== after Start protection ==\n" + text);
        assertTrue(text.contains("Listening for activity · waiting for Driving"));
    }
}
