/*
 * Robolectric tests that run MonitorService end to end through the statically imported AppDriver
 * helpers. Confirmed activities, motion samples and elapsed time go in, and the tests read back
 * warning phases, notifications and their actions, sensor-gap counters, lab files and logs, and
 * incident rows fetched from the server through RoadApi. Each test begins from the phone() setup,
 * starts the service from an intent built by start(), and advances time with hold and idle. It
 * calls drain before reading anything that background work writes. State carried between steps
 * lives in the service's fields and in the "lab" and RoadApi preferences.
 */
package org.elvenor.detection;

import static org.elvenor.detection.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import com.google.android.gms.location.DetectedActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    /**
     * Runs before every test, so each one starts from fresh() with sensors() applied and the
     * activity-recognition and notification permissions already granted. Tests that need location
     * or audio grant those themselves.
     */
    @Before public void phone() throws Exception {
        fresh();
        sensors();
        grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        drain();
    }

    /** Activity results → Driving → 100 Hz buffer → window review → warning → timeout → live incident on the server. */
    @Test public void drivingCrashTimesOutIntoLiveIncidentOnServer() throws Exception {
        // A registered number, a contact and live set to true are what let the timed-out warning
        // become a real incident. Without live, the other tests' outcomes show only a preview
        // being saved.
        register("+919800000001");
        RoadApi.prefs(app()).edit().putString("contacts", "+919800000002").putBoolean("live", true).commit();
        MonitorService service = service(start(true));
        // Motion sensors stay unregistered until Driving is confirmed, which the next assertions
        // check.
        assertFalse(service.sensorRegistered);
        confirm(DetectedActivity.IN_VEHICLE);
        assertTrue(service.driving.active);
        assertTrue(service.status().contains("100 Hz driving buffer"));
        // Read as g and milliseconds, like feed in RulesTest: settle at 1 g, then a low-gravity
        // stretch, a 2.2 g spike and quiet 1 g readings. This is the same shape that RulesTest
        // turns into an AMBIGUOUS possible-fall candidate. The last 3.1 s gives the window review
        // time to raise the warning.
        hold(1, 5_000); hold(0.1, 100); hold(2.2, 10); hold(1, 3_100);
        assertEquals(WarningState.Phase.WARNING, service.warning.phase);
        // warningTest stays false for a detected warning, which is why the uploaded row's test
        // flag is false below.
        assertFalse(service.warningTest);
        // 61 s of idle time carries the warning past its 60-second countdown, so it times out into
        // INCIDENT without any answer.
        idle(61_000);
        assertEquals(WarningState.Phase.INCIDENT, service.warning.phase);
        drain();
        // Index 0 is taken to be the service's incident, which holds only while this account has
        // no other incident.
        JSONObject row = RoadApi.call(app(), "GET", "/v1/incidents", null).getJSONArray("incidents").getJSONObject(0);
        assertEquals(service.incidentId, row.getString("id"));
        assertFalse(row.getBoolean("test"));
    }

    @Test public void deliberateShakeCancelsTheWarning() throws Exception {
        MonitorService service = service(start(true));
        // Starts a warning by hand with origin "simulation", so cancellation is tested without
        // needing a detected crash.
        service.beginWarning(false, "simulation", "test");
        hold(1, 2_500);
        // Five alternating ±15 m/s² swings on x, each held for 15 samples 10 ms apart (150 ms)
        // with z at standard gravity, give 750 ms of shaking. The service must recognise this as a
        // deliberate shake and cancel the warning.
        for (int peak = 0; peak < 5; peak++)
            for (int t = 0; t < 150; t += 10) { accel(peak % 2 == 0 ? 15 : -15, 0, 9.80665); idle(10); }
        drain();
        assertEquals(WarningState.Phase.MONITORING, service.warning.phase);
        assertTrue(labLog().contains("source=deliberate_shake"));
        // Cancelling keeps exactly one confirmation-diagnostics file.
        assertEquals(1, files("confirmation-diagnostics").size());
    }

    /**
     * Notification id 1 is the monitoring notification and id 2 the warning. Each action is fired
     * as a PendingIntent and its intent is delivered back with a rising start id.
     */
    @Test public void notificationActionsAnswerTheWarningAndStop() throws Exception {
        MonitorService service = service(start(true));
        service.beginWarning(false, "simulation", "test");
        Notification alert = shadowOf(service.notifications).getNotification(2);
        assertEquals("I'm OK", alert.actions[0].title.toString());
        service.onStartCommand(sent(alert.actions[0].actionIntent), 0, 2);
        assertEquals(WarningState.Phase.MONITORING, service.warning.phase);
        service.beginWarning(false, "simulation", "test");
        alert = shadowOf(service.notifications).getNotification(2);
        assertEquals("Request help", alert.actions[1].title.toString());
        service.onStartCommand(sent(alert.actions[1].actionIntent), 0, 3);
        assertEquals(WarningState.Phase.INCIDENT, service.warning.phase);
        // Without live alerts, asking for help saves only a preview incident.
        assertTrue(service.outcome.startsWith("User requested help. Preview incident saved"));
        Notification monitor = shadowOf(service.notifications).getNotification(1);
        assertEquals("Stop", monitor.actions[0].title.toString());
        service.onStartCommand(sent(monitor.actions[0].actionIntent), 0, 4);
        // Stop both stops the service and records paused in the "lab" preferences, the flag that
        // BootRecovery reads in the restart test.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(app().getSharedPreferences("lab", 0).getBoolean("paused", false));
    }

    /**
     * Fires the PendingIntent, then returns the service intent Robolectric recorded for it, so the
     * test can hand it to the existing service instance. getNextStartedService returns null if the
     * action started no service.
     */
    static Intent sent(PendingIntent action) throws Exception {
        action.send();
        return shadowOf(app()).getNextStartedService();
    }

    @Test public void sensorGapIsReportedRetriedAndCleared() throws Exception {
        MonitorService service = service(start(false));
        // One second of samples followed by 4 s with none makes quality report a sensor gap.
        hold(1, 1_000);
        idle(4_000);
        assertTrue(service.quality.startsWith("Sensor gap"));
        // At 11 s without samples the service has retried the sensor once. A 100 ms burst of new
        // readings then clears the gap, and all three events are logged.
        idle(7_000);
        assertEquals(1, service.sensorRetries);
        hold(1, 100);
        assertFalse(service.sensorGap);
        String log = labLog();
        assertTrue(log.contains("sensor_gap") && log.contains("sensor_retry") && log.contains("sensor_resumed"));
    }

    @Test public void helpRequestSendsTheLocationFix() throws Exception {
        register("+919800000011");
        // gps true plus the location permissions let the service listen for fixes while protection
        // runs.
        RoadApi.prefs(app()).edit().putString("contacts", "+919800000012").putBoolean("live", true).putBoolean("gps", true).commit();
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MonitorService service = service(start(true));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716); fix.setLongitude(77.5946); fix.setAccuracy(8);
        // Stamping the fix with the current elapsed realtime keeps it fresh, so it is the location
        // attached when help is requested.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        crash();
        // Requesting help during the crash warning makes the server's incident carry the simulated
        // fix's latitude and 8 m accuracy.
        service.onStartCommand(new Intent("HELP"), 0, 2);
        drain();
        JSONObject location = RoadApi.call(app(), "GET", "/v1/incidents", null).getJSONArray("incidents")
                .getJSONObject(0).getJSONObject("location");
        assertEquals(12.9716, location.getDouble("latitude"), 1e-9);
        assertEquals(8, location.getDouble("accuracy_m"), 1e-9);
    }

    @Test public void labModeRecordsRawCsvAndMicrophoneEvidence() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        int[] frame = {0};
        // Replaces the microphone. Each read waits 5 ms of real time and fills the buffer with
        // values from -100 to 99 computed as (i * 37 % 200) - 100. On the 40th read, a 30 000
        // sample at position 400 forms the single transient, which needs reads longer than 400
        // samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
                try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
                for (int i = 0; i < size; i++) pcm[offset + i] = (short) ((i * 37 % 200) - 100);
                if (++frame[0] == 40) pcm[offset + 400] = 30_000;
                return size;
            }
        });
        MonitorService service = service(start(false).putExtra("record", true).putExtra("audio", true));
        hold(1, 1_000);
        // The audio source runs on real time via Thread.sleep, so each pass sleeps 20 ms of wall
        // time as well as advancing 10 ms of clock. The loop stops once an impact is counted or
        // after 250 passes (about 5 s).
        for (int i = 0; i < 250 && service.audioImpacts == 0; i++) { Thread.sleep(20); idle(10); }
        // The service is destroyed before its lab files and counters are checked; the single spike
        // must count as exactly one impact.
        service.onDestroy();
        assertTrue(files("lab").contains("sensors.csv"));
        assertEquals(1, service.audioImpacts);
        assertTrue(service.audioStatus.startsWith("Listening locally"));
        assertTrue(labLog().contains("audio_transient"));
    }

    @Test public void restartResumesMotionOnlyWhenProtectionWasOn() throws Exception {
        SharedPreferences lab = app().getSharedPreferences("lab", 0);
        // These preferences describe a phone where setup was opened, protection was not paused and
        // the vehicle is a motorcycle. Boot should then start the service with RECOVER.
        lab.edit().putBoolean("setupOpened", true).putBoolean("paused", false).putString("vehicleMode", "Motorcycle").commit();
        new BootRecovery().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent recover = shadowOf(app()).getNextStartedService();
        assertEquals("RECOVER", recover.getAction());
        MonitorService service = service(recover);
        // The recovered service runs with Motorcycle mode restored into its detector and posts
        // notification id 4 about the restart.
        assertTrue(service.running && service.recovered && service.detector.motorcycle);
        assertTrue(service.locationStatus.startsWith("Restart recovery"));
        assertNotNull(shadowOf(service.notifications).getNotification(4));
        // Once paused is true, the same boot broadcast starts no service.
        lab.edit().putBoolean("paused", true).commit();
        new BootRecovery().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test public void labModeSpeaksEachConfirmedActivity() throws Exception {
        MonitorService service = service(start(false));
        confirm(DetectedActivity.WALKING);
        idle(1_000);
        // The speech engine initialises only when the test reports SUCCESS by hand; the queued
        // announcement is spoken on the next idle.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(1_000);
        assertEquals("Walking", speech.getLastSpokenText());
        // Speaking pushes ignoreAudioUntil past the current elapsed time.
        assertTrue(service.ignoreAudioUntil > SystemClock.elapsedRealtime());
        idle(5_000);
        // Five more seconds without a new activity add no utterance, so the confirmed activity is
        // spoken only once.
        assertEquals(1, speech.getSpokenTextList().size());
        assertTrue(service.travelText().endsWith("Activity announcements: last spoken \"Walking\""));
    }
}
