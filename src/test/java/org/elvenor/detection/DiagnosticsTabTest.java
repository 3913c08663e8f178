/*
 * Robolectric tests for the Diagnostics tab of `HomeActivity`, opened through the `page` extra.
 * They check the sensor inventory text and a guided recording driven through its dialog and
 * buttons. They also check that cancellation diagnostics upload only after opt-in, that only
 * cancellations are stored, capped at the latest twenty, and that the lab screen can be opened.
 */
package org.elvenor.detection;

import static org.elvenor.detection.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTabTest {
    HomeActivity diagnostics;

    @Before public void open() throws Exception {
        fresh();
        sensors();
        grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        diagnostics = AppDriver.open(HomeActivity.class, new Intent().putExtra("page", "Diagnostics"));
    }

    @Test public void sensorInventoryNamesRangeAndWakeUp() {
        String inventory = screen(diagnostics);
        assertTrue(inventory.contains("Accelerometer: "));
        // 78.4 is the range set by `AppDriver.sensors`.
        assertTrue(inventory.contains(" · range 78.4 · wake-up false"));
        assertFalse(inventory.contains("ABSENT"));
    }

    @Test public void guidedRecordingIsMarkedStoppedAndSaved() throws Exception {
        MonitorService service = service(start(true));
        tap(diagnostics, "Record: Gentle waving");
        confirmDialog("Start recording");
        assertTrue(service.isCapturing());
        hold(1, 500);
        tap(diagnostics, "Mark action now");
        // 50 readings at 1 g plus 50 at 1.5 g give the 100 samples asserted below.
        hold(1.5, 500);
        tap(diagnostics, "Stop and save recording");
        assertFalse(service.isCapturing());
        assertEquals("Saved " + service.capture.id + ".csv · 100 samples · 1 marks", service.capture.status);
        String csv = new String(Files.readAllBytes(new File(app().getFilesDir(), "lab/" + service.capture.id + ".csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv.contains(",Gentle waving\n"));
        // Header, 100 sample rows and one mark row make 102 lines.
        assertEquals(102, csv.split("\n").length);
    }

    @Test public void cancellationDiagnosticsUploadOnlyWhenOptedIn() throws Exception {
        register("+919800000101");
        MonitorService service = service(start(true));
        service.beginWarning(false, "simulation", "test");
        hold(1, 300);
        service.cancelWarning();
        RoadApi.sync(app());
        drain();
        // Without opt-in, the sync marks no diagnostic as sent.
        assertFalse(files("confirmation-diagnostics").stream().anyMatch(name -> name.endsWith(".sent")));
        tap(diagnostics, "Upload cancellation diagnostics to my server");
        drain();
        assertEquals(2, files("confirmation-diagnostics").size());
        service.beginWarning(false, "simulation", "test");
        service.cancelWarning();
        tap(diagnostics, "Sync diagnostic reports");
        drain();
        assertEquals(2, files("confirmation-diagnostics").stream().filter(name -> name.endsWith(".sent")).count());
    }

    @Test public void onlyCancellationsAreKeptAndOnlyTheLatestTwenty() throws Exception {
        ConfirmationDiagnostics diagnostics = new ConfirmationDiagnostics();
        ShakeConfirmation shake = new ShakeConfirmation();
        // A `timeout_or_help` outcome writes no file.
        diagnostics.begin(0, "timeout", "test");
        diagnostics.finish(app(), "timeout_or_help", shake);
        drain();
        assertEquals(0, files("confirmation-diagnostics").size());
        for (int i = 0; i < 22; i++) {
            diagnostics.begin(0, "id" + i, "test");
            // Finishing twice after one `begin` is harmless; with 22 reports and a cap of 20, the
            // reports for id0 and id1 are dropped and id21 is kept.
            diagnostics.finish(app(), "manual_button", shake);
            diagnostics.finish(app(), "manual_button", shake);
            Thread.sleep(2);
        }
        drain();
        assertEquals(20, files("confirmation-diagnostics").size());
        assertTrue(files("confirmation-diagnostics").stream().anyMatch(name -> name.endsWith("-id21.json")));
        assertFalse(files("confirmation-diagnostics").stream().anyMatch(name -> name.endsWith("-id1.json")));
    }

    @Test public void opensTheDetectionLab() {
        tap(diagnostics, "Open Detection Lab / export logs");
        assertEquals(MainActivity.class.getName(), shadowOf(diagnostics).getNextStartedActivity().getComponent().getClassName());
    }
}
