/*
 * Robolectric tests that drive the Detection Lab screen by its button labels and then inspect the
 * running service, its log files and its toasts. `startLab` taps the start button and builds the
 * service from the intent the tap recorded. The tests cover monitoring options, still calibration,
 * synthetic and buffered replays, manual driving protection, the live status text, zip export and
 * clearing, and the size-based rotation of lab files.
 */
package org.elvenor.detection;

import static org.elvenor.detection.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.location.DetectedActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetectionLabTest {
    MainActivity lab;

    @Before public void open() throws Exception {
        fresh();
        sensors();
        grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        lab = AppDriver.open(MainActivity.class, new Intent());
    }

    MonitorService startLab() {
        tap(lab, "Start lab monitoring / Resume full monitoring");
        // Tapping only records the start intent in the shadow, so the service is built and started
        // from that intent here.
        return service(shadowOf(app()).getNextStartedService());
    }

    @Test public void labMonitoringStartsWithItsOptionsAndStops() {
        tap(lab, "Motorcycle mode (otherwise Car)");
        tap(lab, "Record raw sensor CSV");
        tap(lab, "Microphone test (levels only, no audio saved)");
        // Turning on the microphone test requests RECORD_AUDIO; it is never granted, so the
        // service starts with audio off.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(lab).getLastRequestedPermission().requestedPermissions);
        MonitorService service = startLab();
        assertFalse(service.productMode);
        assertTrue(service.detector.motorcycle && service.rawRecording);
        assertFalse(service.audioEnabled);
        // Without driving protection the status shows 25 Hz; the driving test expects 100 Hz.
        assertTrue(service.status().startsWith("MONITORING · 25 Hz requested"));
        tap(lab, "Stop monitoring");
        assertEquals("STOP", shadowOf(app()).getNextStartedService().getAction());
    }

    @Test public void stillCheckCalibratesOnTenSecondsOfStillness() {
        tap(lab, "Still check (calibrate 10 s)");
        // Before monitoring starts, the still check is refused with a toast.
        assertEquals("Start lab monitoring first", toast());
        MonitorService service = startLab();
        tap(lab, "Still check (calibrate 10 s)");
        assertEquals("Keep the phone still for 10 seconds", toast());
        // 10.1 s at 1 g is 1010 readings, a little past the 10 s window.
        hold(1, 10_100);
        assertTrue(service.calibration, service.calibration.endsWith("Baseline looks stable."));
    }

    @Test public void syntheticDropWarnsAndSyntheticShakeDoesNot() throws Exception {
        MonitorService service = startLab();
        tap(lab, "Replay synthetic phone drop");
        idle(1_500);
        assertEquals(WarningState.Phase.WARNING, service.warning.phase);
        assertEquals("replay", service.warning.origin);
        service.cancelWarning();
        idle(5_100);
        tap(lab, "Replay synthetic shake");
        idle(1_500);
        assertEquals(WarningState.Phase.MONITORING, service.warning.phase);
        String log = labLog();
        // Only the latest `motion_review` entry is checked, found with `lastIndexOf`.
        String review = log.substring(log.lastIndexOf("motion_review"));
        assertTrue(review, review.contains("shake"));
    }

    @Test public void drivingStartsManuallyAndPauses() {
        MonitorService service = startLab();
        tap(lab, "Start driving protection manually");
        assertEquals("Driving protection started", toast());
        assertTrue(service.driving.active);
        assertTrue(service.status().startsWith("MONITORING · 100 Hz driving buffer requested"));
        tap(lab, "Pause driving protection");
        assertFalse(service.driving.active);
        assertTrue(app().getSharedPreferences("lab", 0).getBoolean("drivingPaused", false));
        assertTrue(service.drivingText().startsWith("DRIVING PROTECTION PAUSED"));
    }

    @Test public void bufferedCrashWindowReplayWarnsAndSavesTheWindow() throws Exception {
        MonitorService service = startLab();
        tap(lab, "Replay buffered crash window");
        // Before driving protection starts, the buffered replay is refused.
        assertEquals("Refused: finish the current warning, review, replay or recording first", toast());
        tap(lab, "Start driving protection manually");
        tap(lab, "Replay buffered crash window");
        assertEquals("window-replay", service.warning.origin);
        // Polls real time for up to 250 × 20 ms = 5 s, because the two files are not written by
        // the looper that `idle` advances.
        for (int i = 0; i < 250 && files("motion-events").size() < 2; i++) Thread.sleep(20);
        assertEquals(2, files("motion-events").size());
    }

    @Test public void liveStatusShowsServiceActivityDrivingAndLastResult() throws Exception {
        MonitorService service = startLab();
        activity(DetectedActivity.WALKING, 80);
        service.beginWarning(false, "simulation", "test");
        service.onStartCommand(new Intent("HELP"), 0, 2);
        idle(1_000);
        String status = lab.status.getText().toString();
        assertTrue(status.startsWith("MONITORING"));
        assertTrue(status.contains("ACTIVITY: Uncertain — checking Walking"));
        assertTrue(status.contains("DRIVING PROTECTION READY"));
        assertTrue(status.contains("User requested help. Preview incident saved"));
    }

    @Test public void exportsLogsToAZipAndClearsThem() throws Exception {
        MonitorService service = startLab();
        tap(lab, "Start driving protection manually");
        tap(lab, "Replay buffered crash window");
        for (int i = 0; i < 250 && files("motion-events").size() < 2; i++) Thread.sleep(20);
        service.cancelWarning();
        drain();
        tap(lab, "Export logs (zip)");
        Intent create = shadowOf(lab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri target = Uri.parse("content://picked/road-safety-lab.zip");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        shadowOf(app().getContentResolver()).registerOutputStream(target, zip);
        // Simulates the user picking the target; the registered stream captures the zip the export
        // writes.
        shadowOf(lab).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        drain();
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) names.add(entry.getName().replaceAll("/.*\\.", "/*."));
        }
        assertTrue(names.toString(), names.containsAll(List.of("lab/*.log", "confirmation-diagnostics/*.json", "motion-events/*.csv", "motion-events/*.json")));
        assertEquals("Logs exported", toast());
        tap(lab, "Clear lab data");
        drain();
        // Clearing empties both the lab and the motion-events directories.
        assertEquals(List.of(), files("lab"));
        assertEquals(List.of(), files("motion-events"));
    }

    @Test public void labFilesRotatePastTheirCap() throws Exception {
        String row = "x".repeat(1023);
        // Each row plus its line end is 1024 bytes, and the loop stops only once the written total
        // passes `ROTATE_BYTES`, so the file goes over its cap.
        for (long written = 0; written <= LabStore.ROTATE_BYTES; written += 1024) LabStore.append(app(), "sensors.csv", row);
        LabStore.append(app(), "sensors.csv", "after");
        assertEquals(List.of("sensors.csv", "sensors.csv.1"), files("lab").stream().sorted().toList());
        // "after" lands in a fresh `sensors.csv`: 5 characters plus a one-byte line end gives 6,
        // with the earlier rows now in `.1`.
        assertEquals(6, new File(app().getFilesDir(), "lab/sensors.csv").length());
    }
}
