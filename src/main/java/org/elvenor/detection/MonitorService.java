/*
 * Runs continuous crash monitoring as an Android foreground service. It reads the accelerometer,
 * the gyroscope, location and, optionally, the microphone. Samples go to helper detectors, and a
 * candidate impact raises a warning. The user can cancel the warning with a button or a deliberate
 * shake; if they do not, it ends as a saved incident, which may be queued for the server. A
 * one-second tick on the main-looper handler drives warning timeouts, repeated alarms, sensor-gap
 * recovery, server sync, driving-window timeouts and sample-rate downgrades. Sensor and location
 * callbacks are delivered on that same handler. Flags in the "lab" preferences (paused, pending,
 * drivingActive, vehicleMode and others) let a restarted process decide whether to resume.
 */
package org.elvenor.detection;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class MonitorService extends Service implements SensorEventListener, LocationListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance. It is
     * volatile so that other threads see the latest service. storageError is appended verbatim to
     * the end of status().
     */
    static volatile MonitorService current;
    static volatile String storageError = "";

    final TravelClassifier travelClassifier = new TravelClassifier();
    final DrivingProtection driving = new DrivingProtection();
    final MotionWindow window = new MotionWindow();
    /**
     * windowStatus holds the reason from the last signature evaluation. windowFile is filled in
     * asynchronously from the save callback, always through the handler.
     */
    String windowStatus = "No signature review yet", windowFile = "";
    ActivityAnnouncer announcer;
    /**
     * lastServerSync is the elapsed-realtime time of the last RoadApi.sync. Because it starts at
     * 0, the first tick syncs once the device has been up for 30 s, which is almost always.
     */
    TravelMonitor travel; long lastServerSync;
    /**
     * Audio frames that arrive before this elapsed-realtime instant do not update audio status or
     * impact evidence. It is set by resumeAudio (2 s) and pauseAudioForAnnouncement (10 s).
     */
    long ignoreAudioUntil;
    /**
     * Created lazily in updateSensorPower and not reference-counted, so repeated acquire calls are
     * balanced by a single release.
     */
    PowerManager.WakeLock sensorWakeLock;
    boolean sensorRegistered;
    /**
     * sensorRegisteredAt is the reference point for the gap check until the first sample arrives.
     * lastSensorRetry and sensorRetries pace and count re-registrations.
     */
    long sensorRegisteredAt, lastSensorRetry;
    long sensorRetries;
    /**
     * Latest gyroscope reading, copied into every driving-window sample. It stays NaN with
     * timestamp -1 until a gyro event arrives, and those are the values each synthetic replay
     * sample carries.
     */
    double gyroX = Double.NaN, gyroY = Double.NaN, gyroZ = Double.NaN; long gyroNs = -1;
    String travelScores = "No activity observations yet";
    /**
     * Elapsed-realtime end of the 5-second quiet period after a cancelled warning. While it is in
     * the future, confirmationSettling() is true and new sensor and driving-window candidates are
     * dropped.
     */
    long confirmationQuietUntil;
    SensorManager sensors; LocationManager locations; NotificationManager notifications;
    Sensor accel, gyro;
    /**
     * Latest accelerometer axes in m/s², their magnitude in g, and the running maximum of g.
     * rotation is the gyro magnitude in rad/s. rate is the delivered sample rate measured in
     * onSensorChanged.
     */
    double ax, ay, az, g, rotation, peak, rate;

    final Detector detector = new Detector();
    final WarningState warning = new WarningState();
    final Handler handler = new Handler(Looper.getMainLooper());
    final ShakeConfirmation shakeConfirmation = new ShakeConfirmation();
    final ConfirmationDiagnostics confirmationDiagnostics = new ConfirmationDiagnostics();
    boolean confirmationSettling() { return SystemClock.elapsedRealtime() < confirmationQuietUntil; }
    /**
     * warningTest marks warnings that did not come from real sensor or driving-window origins.
     * warningLive is only true for real warnings in product mode with the "live" preference on,
     * and it decides whether finishIncident queues a server alert.
     */
    boolean productMode = true, warningTest = true, warningLive;
    /**
     * motionPending is true while a processMotion prompt waits its 250 ms audio-corroboration
     * delay. It blocks a second prompt and new driving-window triggers.
     */
    boolean running, highRate, motionReplay, motionPending, recovered;
    boolean rawRecording, audioEnabled, audioReady;
    /**
     * lastMovement is the time of the last significant motion or speed fix; it drives the
     * 120-second downgrade in tick. burstUntil is the receive time when the short 100 Hz impact
     * burst ends.
     */
    long lastRawMs, lastMovement, rateStart, rateCount, lastSampleMs, lastMotionDecision, burstUntil;
    boolean burstRate;
    String powerStatus = "Sensor power policy not started";
    String mode = "Car", placement = "Pocket", reason = "", incidentId = "", outcome = "";
    String locationStatus = "Location not requested", recording = "Not recording", quality = "Waiting for samples";
    String activity = "Unknown", calibration = "Not calibrated", audioStatus = "Audio test mode off";
    String audioEvidence = "No impact-like sound observed";
    AudioMonitor audio;
    MotionCapture capture;
    long lastAudioFrame, audioFrames, audioImpacts;
    long lastAudioImpact = -1;
    /**
     * Battery percentage captured at start and logged with monitor_started. It is -1 until
     * monitoring starts.
     */
    int baselineBattery = -1;
    ToneGenerator tone;
    Location lastLocation; long lastLocationMs, warningWallTime; boolean locationActive;
    /**
     * calibrationUntil is 0 when no stillness check is running. Otherwise it holds the deadline,
     * and the count, sum and sum of squares of g feed the mean and deviation computed when the
     * check ends.
     */
    long calibrationUntil, calibrationSamples; double calibrationSum, calibrationSumSq;

    /**
     * Runs once per second on the main looper while running is true. Because an early return skips
     * the repost, clearing running stops the loop. The order is deliberate: the warning deadline
     * is checked first so that an expired warning turns into an incident before the alarm logic
     * runs.
     */
    final Runnable tick = new Runnable() { public void run() {
        if (!running) return;
        long now = SystemClock.elapsedRealtime();
        if (warning.tick(now)) finishIncident("Suspected accident — no user response");
        // The alarm repeats whenever the whole seconds remaining are a multiple of 5. With 15 400
        // ms left, 15 400 / 1000 = 15 and the alarm fires; with 14 400 ms left the result is 14
        // and it does not.
        if (warning.phase == WarningState.Phase.WARNING &&
                ((warning.deadline - now) / 1000) % 5 == 0) alarm();
        // Flags a microphone stall once more than 3 s pass without a frame during normal
        // monitoring. States that already explain the silence (unavailable, silenced, zero signal)
        // are left untouched.
        if (audioEnabled && lastAudioFrame > 0 && now - lastAudioFrame > 3_000 &&
                warning.phase == WarningState.Phase.MONITORING &&
                !audioStatus.startsWith("Audio unavailable") && !audioStatus.contains("silenced") &&
                !audioStatus.startsWith("Zero")) {
            audioStatus = "Audio input gap; motion monitoring continues";
            audioReady = false;
        }
        checkSensorHealth(now);
        if (now - lastServerSync >= 30_000) { lastServerSync = now; RoadApi.sync(MonitorService.this); }
        driving.checkFreshness(now);
        // Lets the driving window close a review on wall time even when samples stop. It is
        // skipped during diagnostic capture and replay because those own the window.
        if (driving.active && !isCapturing() && !motionReplay) {
            handleWindow(window.tick(SystemClock.elapsedRealtimeNanos()));
        }
        if (announcer != null && !isCapturing()) announcer.update(now);
        // When the burst deadline passes, re-registering at the current rate recomputes burstRate
        // as false and drops back from 100 Hz.
        if (burstRate && now >= burstUntil) registerSensors(highRate);
        // Drops to the 25 Hz rate after two minutes without movement, but only outside driving and
        // only while no warning is active.
        if (!driving.active && highRate && now - lastMovement > 120_000 &&
                warning.phase == WarningState.Phase.MONITORING) {
            registerSensors(false);
        }
        handler.postDelayed(this, 1_000);
    } };

    /**
     * Creates the three notification channels, picks sensors and the alarm tone, and reports a
     * warning left unfinished by a previous process.
     */
    public void onCreate() {
        super.onCreate();
        current = this;
        sensors = getSystemService(SensorManager.class);
        locations = getSystemService(LocationManager.class);
        notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("monitor",
                "Monitoring status", NotificationManager.IMPORTANCE_LOW));
        notifications.createNotificationChannel(new NotificationChannel("warning",
                "Test accident confirmation", NotificationManager.IMPORTANCE_HIGH));
        notifications.createNotificationChannel(new NotificationChannel("result",
                "Local test results", NotificationManager.IMPORTANCE_DEFAULT));
        // The wake-up variant of each sensor is preferred; the non-wake-up default is the
        // fallback. The choice later decides whether registerSensors must hold a wake lock.
        accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, true);
        if (accel == null) accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyro = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE, true);
        if (gyro == null) gyro = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // ToneGenerator can throw when audio resources are unavailable. tone then stays null, and
        // every later use checks for null.
        try { tone = new ToneGenerator(AudioManager.STREAM_ALARM, 70); }
        catch (RuntimeException ignored) {}
        // persist(true) sets pending when a warning starts, and cancellation or incident
        // completion clears it. Finding it still true on creation means the old process died
        // mid-warning. The flag is cleared with commit so the report appears only once.
        if (getSharedPreferences("lab", MODE_PRIVATE).getBoolean("pending", false)) {
            outcome = "Previous warning interrupted. No alert was sent. Run a new test.";
            LabStore.event(this, "interrupted_warning", outcome);
            getSharedPreferences("lab", MODE_PRIVATE).edit().putBoolean("pending", false).commit();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means Android recreated the service after START_STICKY. It resumes only if
        // setup was opened and monitoring was not paused. A missing paused value defaults to true,
        // so a restart with no stored state stops.
        boolean restored = intent == null;
        if (restored) {
            SharedPreferences p = getSharedPreferences("lab", MODE_PRIVATE);
            if (!p.getBoolean("setupOpened", false) || p.getBoolean("paused", true)) { stopSelf(); return START_NOT_STICKY; }
            // Rebuilds a RECOVER request from the saved mode and placement, so the restored path
            // runs the same code as an explicit recovery.
            intent = new Intent(this, MonitorService.class).setAction("RECOVER")
                    .putExtra("mode", p.getString("vehicleMode", "Car"))
                    .putExtra("placement", p.getString("phonePlacement", "Pocket"));
            LabStore.event(this, "process_recovery", "Android recreated monitoring; motion/activity only");
        }
        String action = intent.getAction();
        if ("START".equals(action) || "RECOVER".equals(action)) {
            boolean recovery = "RECOVER".equals(action);
            // An explicit RECOVER intent (not a null-intent restart) resumes only if
            // BootRecovery.shouldResume approves the saved state.
            if (recovery && !restored && !BootRecovery.shouldResume(getSharedPreferences("lab", MODE_PRIVATE))) {
                stopSelf(); return START_NOT_STICKY; }
            // Recovery reads product mode from the saved "road" preference. A normal start takes
            // it from the intent extra, defaulting to true. Either way the value is written back
            // for the next recovery.
            productMode = recovery ? getSharedPreferences("road", MODE_PRIVATE).getBoolean("product", true)
                    : intent.getBooleanExtra("product", true);
            RoadApi.prefs(this).edit().putBoolean("product", productMode).apply();
            // A second start while running does not rebuild anything. A UI start upgrades location
            // and audio, and sensors are re-registered at the rate that matches the driving state.
            if (running) {
                if (!recovery) upgradeFromUi(intent);
                registerSensors(driving.active); return START_STICKY;
            }
            recovered = recovery;
            // Saved synchronously so that a null-intent restart or a boot recovery can rebuild the
            // same mode, placement and audio wish.
            if (!recovery) getSharedPreferences("lab", MODE_PRIVATE).edit().putBoolean("paused", false)
                    .putString("vehicleMode", intent.getStringExtra("mode"))
                    .putString("phonePlacement", intent.getStringExtra("placement"))
                    .putBoolean("desiredAudio", intent.getBooleanExtra("audio", false)).commit();
            mode = intent.getStringExtra("mode"); placement = intent.getStringExtra("placement");
            detector.motorcycle = "Motorcycle".equals(mode);
            driving.restore(getSharedPreferences("lab", MODE_PRIVATE).getBoolean("drivingActive", false),
                getSharedPreferences("lab", MODE_PRIVATE).getBoolean("drivingPaused", false));
            // Recovery never enables raw recording, audio or location, so a restored process
            // monitors motion and activity only until upgradeFromUi runs from the visible app.
            rawRecording = !recovery && intent.getBooleanExtra("record", false);
            audioEnabled = !recovery && intent.getBooleanExtra("audio", false) &&
                    checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            // Lab mode always wants location. Product mode wants it only if the user turned on the
            // "gps" preference. Either way coarse permission is still required.
            boolean gpsUserEnabled = !recovery && (!productMode || RoadApi.prefs(this).getBoolean("gps", false));
            boolean locationPermission = gpsUserEnabled &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            // Builds the foreground-service type: special use on API 34+, plus location on 29+
            // when location will be requested, plus microphone on 30+ when audio is enabled.
            // startForeground can throw if a declared type is not allowed, and that failure stops
            // the service below.
            int type = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
            if (locationPermission && locationEnabled() && Build.VERSION.SDK_INT >= 29)
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            if (audioEnabled && Build.VERSION.SDK_INT >= 30)
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            try { if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification(false), type);
                else startForeground(1, notification(false)); }
            catch (RuntimeException e) {
                outcome = "Cannot start monitoring: " + e.getMessage();
                LabStore.event(this, "start_failed", outcome);
                if (recovery) BootRecovery.notice(this, false);
                stopSelf(); return START_NOT_STICKY;
            }
            // running is set only after startForeground succeeds, so the failure path above leaves
            // the service fully stopped.
            running = true; announcer = new ActivityAnnouncer(this);
            travel = new TravelMonitor(this); travel.start();
            rateStart = SystemClock.elapsedRealtime();
            baselineBattery = getSystemService(BatteryManager.class)
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Starts at the low rate. In product mode outside driving this turns into
            // activity-only mode with no accelerometer subscription.
            registerSensors(false);
            if (audioEnabled) startAudio();
            if (locationPermission && locationEnabled()) requestLocations();
            else locationStatus = locationPermission ? "Location is switched off; motion-only test"
                : "No location permission; motion-only test";
            LabStore.event(this, "monitor_started", "mode=" + mode + ", placement=" + placement +
                ", raw=" + rawRecording + ", battery=" + baselineBattery +
                ", detector=rules-lab-0.2, windowRules=window-rules-0.1");
            if (recovery) { locationStatus = "Restart recovery: tap Resume full monitoring for location/audio"; BootRecovery.notice(this, true); }
            // Starts the one-second tick loop; it is posted only on the first successful start.
            handler.post(tick);
        } else if ("OK".equals(action)) {
            cancelWarning();
        } else if ("HELP".equals(action)) {
            if (warning.help()) finishIncident("User requested help");
        } else if ("STOP".equals(action)) {
            // paused and drivingActive are committed before stopSelf. A later null-intent restart
            // therefore stops at the paused check, and onDestroy keeps driving cleared.
            getSharedPreferences("lab", MODE_PRIVATE).edit().putBoolean("paused", true)
                    .putBoolean("drivingActive", false).commit();
            if (warning.phase == WarningState.Phase.WARNING) cancelWarning("manual_stop");
            stopSelf();
        }
        // Stays sticky while running unless the request was STOP, so Android restarts a killed
        // monitor but not a stopped one.
        return running && !"STOP".equals(action) ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Re-evaluates location and audio for a service that is already running, typically after
     * recovery. It restarts the foreground state with a matching type, then resubscribes. On
     * failure it records the error and leaves recovered unchanged.
     */
    void upgradeFromUi(Intent intent) {
        boolean gpsPermission = (!productMode ||
                RoadApi.prefs(this).getBoolean("gps", false)) &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean wantsAudio = intent.getBooleanExtra("audio", false) &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!gpsPermission) disableLocation();
        // The existing microphone monitor is always stopped before the foreground type changes. It
        // is restarted below only if audio is still wanted and permitted.
        if (audio != null) { audio.stop(); audio = null; }
        int type = Build.VERSION.SDK_INT >= 34
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        if (gpsPermission && locationEnabled() && Build.VERSION.SDK_INT >= 29)
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        if (wantsAudio && Build.VERSION.SDK_INT >= 30)
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        try {
            if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification(false), type);
            else startForeground(1, notification(false));
        } catch (RuntimeException e) {
            outcome = "Could not resume location/audio: " + e.getMessage(); return;
        }
        if (gpsPermission && locationEnabled()) requestLocations();
        else locationStatus = gpsPermission ? "Location is switched off; motion-only test"
                : "No location permission; motion-only test";
        audioEnabled = wantsAudio;
        if (audioEnabled) startAudio();
        recovered = false;
        getSharedPreferences("lab", MODE_PRIVATE).edit().putBoolean("paused", false)
                .putBoolean("desiredAudio", wantsAudio).commit();
        // Clears notification 4 and refreshes the ongoing monitoring notification so it reflects
        // the new audio and location state.
        notifications.cancel(4);
        notifications.notify(1, notification(false));
        LabStore.event(this, "recovery_upgraded", "User resumed location/audio from visible app");
    }

    /**
     * Always unregisters first, so every call replaces the previous subscription. highRate records
     * the request even when the activity-only branch below skips registration.
     */
    void registerSensors(boolean high) {
        sensors.unregisterListener(this); highRate = high;
        // In product mode with no driving, no warning, no capture, no calibration and no replay,
        // no motion sensors are kept at all. The wake lock is released and the gap flag is cleared
        // so the health check stays quiet.
        if (productMode && !driving.active && warning.phase == WarningState.Phase.MONITORING &&
                !isCapturing() && calibrationUntil == 0 && !motionReplay) {
            sensorRegistered = false; sensorGap = false; releaseSensorPower();
            quality = "Activity-only mode; motion sampling waits for Driving";
            powerStatus = "Google activity recognition active; no continuous sensor wake lock";
            return;
        }
        sensorRegisteredAt = SystemClock.elapsedRealtime();
        burstRate = SystemClock.elapsedRealtime() < burstUntil;
        // Periods are in microseconds. Priority runs driving, then burst, then high, then low: 10
        // 000 µs is 100 Hz, 20 000 µs is 50 Hz and 40 000 µs is 25 Hz, the same figures status()
        // shows.
        int period = driving.active ? 10_000 : burstRate ? 10_000 : high ? 20_000 : 40_000;
        // A maximum report latency of 0 asks for unbatched delivery, and the handler routes
        // callbacks onto the main looper.
        sensorRegistered = accel != null && sensors.registerListener(this, accel, period, 0, handler);
        // The gyroscope runs only while driving, at a high rate, or in motorcycle mode: at 100 Hz
        // while driving and at 25 Hz otherwise.
        boolean gyroRegistered = gyro != null && (driving.active || high || detector.motorcycle) &&
                sensors.registerListener(this, gyro, driving.active ? 10_000 : 40_000, 0, handler);
        // A CPU wake lock is needed if any registered sensor is a non-wake-up sensor, because such
        // sensors do not wake the processor to deliver events.
        boolean wakeSensor = sensorRegistered && accel != null && !accel.isWakeUpSensor();
        if (gyroRegistered && gyro != null && !gyro.isWakeUpSensor()) wakeSensor = true;
        updateSensorPower(wakeSensor);
        quality = accel == null ? "No accelerometer: simulation only" :
                sensorRegistered ? "Waiting for accelerometer" :
                "Accelerometer registration failed; monitoring limited";
        if (!sensorRegistered) LabStore.event(this, "sensor_registration_failed", quality);
    }

    /**
     * Acquires the wake lock without a timeout when needed and releases it otherwise. powerStatus
     * reports which case is in effect.
     */
    void updateSensorPower(boolean needed) {
        if (!needed) {
            releaseSensorPower();
            powerStatus = "Wake-up sensors: no continuous CPU wake lock";
            return;
        }
        if (sensorWakeLock == null) {
            sensorWakeLock = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ElveNor:MotionMonitoring");
            sensorWakeLock.setReferenceCounted(false);
        }
        if (!sensorWakeLock.isHeld()) sensorWakeLock.acquire();
        powerStatus = "CPU kept awake for non-wake-up sensors; uses extra battery";
    }

    void releaseSensorPower() {
        if (sensorWakeLock != null && sensorWakeLock.isHeld()) sensorWakeLock.release();
    }

    String batteryStatus() {
        PowerManager pm = getSystemService(PowerManager.class);
        return pm.isIgnoringBatteryOptimizations(getPackageName())
                ? "Battery optimization exemption enabled" :
                "Battery optimization enabled: Android idle mode can still interrupt monitoring. Open battery settings.";
    }

    /**
     * Raised by the first gap the health check sees and cleared by the next fresh accelerometer
     * sample. It switches the monitoring notification title and text.
     */
    boolean sensorGap;

    /**
     * Watches for stalled accelerometer delivery. It skips devices with no accelerometer and
     * product-mode activity-only periods where nothing is registered.
     */
    void checkSensorHealth(long now) {
        if (accel == null || productMode && !sensorRegistered) return;
        // The reference is the later of the last sample and the registration time. With
        // registration at 10 000, a last sample at 12 000 and now at 15 500, the gap is 3 500 ms
        // and the text reads "Sensor gap: 3 seconds". lastSampleMs comes from event timestamps
        // that onSensorChanged accepts only when they agree with this clock.
        long reference = Math.max(lastSampleMs, sensorRegisteredAt);
        if (now - reference <= 3_000) return;
        quality = "Sensor gap: " + ((now - reference) / 1000) + " seconds; monitoring limited";
        // Logs and refreshes the notification once per gap, not on every tick.
        if (!sensorGap) {
            sensorGap = true;
            LabStore.event(this, "sensor_gap", "No fresh accelerometer samples; " + batteryStatus());
            notifications.notify(1, notification(false));
        }
        // When SensorHealth says a retry is due, the detector is reset so that samples from both
        // sides of the gap are not joined, and the sensors are re-registered at the same rate.
        if (SensorHealth.retryDue(now, sensorRegisteredAt, lastSampleMs, lastSensorRetry)) {
            lastSensorRetry = now; sensorRetries++; detector.reset();
            LabStore.event(this, "sensor_retry", "Re-registering sensors; attempt=" + sensorRetries);
            registerSensors(highRate); quality = "Sensor subscription restarted; waiting for fresh samples";
        }
    }

    boolean locationEnabled() {
        if (Build.VERSION.SDK_INT >= 28) return locations.isLocationEnabled();
        return locations.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Removing updates can throw SecurityException once permission is revoked, which is ignored.
     * The cached fix is dropped so stale coordinates are not reported.
     */
    void disableLocation() {
        try { locations.removeUpdates(this); } catch (SecurityException ignored) {}
        locationActive = false; lastLocation = null; locationStatus = "Location disabled by user";
    }

    /**
     * Shows notification 75 only in product mode while driving protection is on and location is
     * not active, linking to the home screen.
     */
    void promptDrivingLocation() {
        if (!productMode || !driving.active || locationActive) return;
        notifications.createNotificationChannel(new NotificationChannel("location_prompt",
                "Location for driving", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(this, 75,
                new Intent(this, HomeActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notifications.notify(75, new Notification.Builder(this, "location_prompt")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Driving detected · enable location?")
                .setContentText("Tap to allow location for incident alerts. Motion protection continues without it.")
                .setContentIntent(open).setAutoCancel(true).build());
    }

    /**
     * The network provider is always tried, GPS only with fine permission, and only enabled
     * providers are used. Updates come every 15 s with no distance threshold. The newest cached
     * fix, by elapsed-realtime time, seeds lastLocation.
     */
    void requestLocations() {
        try {
            boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            int requested = 0;
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (provider.equals(LocationManager.GPS_PROVIDER) && !fine) continue;
                if (locations.isProviderEnabled(provider)) {
                    locations.requestLocationUpdates(provider, 15_000, 0, this,
                            Looper.getMainLooper());
                    requested++;
                    Location cached = locations.getLastKnownLocation(provider);
                    if (cached != null && (lastLocation == null ||
                            cached.getElapsedRealtimeNanos() > lastLocation.getElapsedRealtimeNanos()))
                        lastLocation = cached;
                }
            }
            // locationActive means at least one provider subscription exists. finishIncident
            // attaches a position only when it is true.
            locationActive = requested > 0;
            locationStatus = requested > 0 ? "Waiting for a fresh fix" :
                    "No usable enabled location provider";
        } catch (SecurityException e) {
            locationStatus = "Location permission unavailable";
        }
    }

    /**
     * A fix replaces the stored copy only if it is at least as new. A copy is kept rather than the
     * callback's object.
     */
    public void onLocationChanged(Location l) {
        if (lastLocation == null || l.getElapsedRealtimeNanos() >=
                lastLocation.getElapsedRealtimeNanos()) lastLocation = new Location(l);
        lastLocationMs = SystemClock.elapsedRealtime();
        locationStatus = "Location available";
        // A speed above 3 m/s (10.8 km/h) counts as movement when speed accuracy is under 3 m/s
        // and position accuracy under 50 m. Movement raises the rate, unless registerSensors falls
        // into activity-only mode.
        if (l.hasSpeed() && l.hasSpeedAccuracy() && l.getSpeedAccuracyMetersPerSecond() < 3 &&
                l.getSpeed() > 3 && l.hasAccuracy() && l.getAccuracy() < 50) {
            lastMovement = SystemClock.elapsedRealtime();
            if (!highRate) registerSensors(true);
        }
    }

    public void onProviderDisabled(String p) { locationStatus = "Provider disabled: " + p + "; last fix may be stale"; }
    public void onProviderEnabled(String p) { locationStatus = "Provider enabled; stop/start to refresh subscriptions"; }
    public void onStatusChanged(String p, int s, Bundle b) {}
    public void onAccuracyChanged(Sensor s, int a) {}

    public void onSensorChanged(SensorEvent e) {
        // Event timestamps are in nanoseconds, converted to milliseconds here. SensorHealth.fresh
        // drops events whose timestamp is too far from receipt, such as stale batched events.
        long ms = e.timestamp / 1_000_000;
        long receivedNs = SystemClock.elapsedRealtimeNanos();
        long received = receivedNs / 1_000_000;
        if (!SensorHealth.fresh(ms, received)) return;
        if (e.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // During replay the gyroscope fields are frozen, so live rotation cannot mix with
            // synthetic samples.
            if (motionReplay) return;
            gyroNs = e.timestamp; gyroX = e.values[0]; gyroY = e.values[1]; gyroZ = e.values[2];
            rotation = Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] +
                e.values[2] * e.values[2]);
            detector.rotation(ms, rotation); return;
        }
        if (e.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        ax = e.values[0]; ay = e.values[1]; az = e.values[2];
        // Dividing by standard gravity makes a phone at rest read about 1.0 g, whatever its
        // orientation.
        g = Math.sqrt(ax * ax + ay * ay + az * az) / 9.80665;
        peak = Math.max(peak, g); lastSampleMs = ms; rateCount++;
        if (sensorGap) {
            sensorGap = false;
            LabStore.event(this, "sensor_resumed", "Fresh accelerometer samples resumed");
            notifications.notify(1, notification(false));
        }
        // The rate is measured over windows of at least 2 s. For example, 200 samples over 2 000
        // ms give 1 000 × 200 / 2 000 = 100 Hz.
        if (lastSampleMs - rateStart >= 2_000) {
            rate = 1_000.0 * rateCount / (lastSampleMs - rateStart);
            rateCount = 0; rateStart = lastSampleMs;
        }
        // Clipping is flagged when any axis reaches 98% of the sensor's maximum range; for a range
        // of 78.45 m/s² the threshold is about 76.9.
        quality = Math.max(Math.abs(ax), Math.max(Math.abs(ay), Math.abs(az))) >=
                accel.getMaximumRange() * 0.98 ? "Sensor near range limit / possible clipping" : "Samples arriving";
        // Outside driving, a reading below 0.5 g (falling) or above 2 g (impact) starts or extends
        // a 1.5-second 100 Hz burst. Registration happens only when no burst is already running.
        if (!driving.active && (g < 0.5 || g > 2.0)) {
            burstUntil = received + 1_500;
            if (!burstRate) registerSensors(true);
        }
        // A deviation above 0.25 g from rest counts as movement. For example, g = 1.3 updates
        // lastMovement and moves the rate up from 25 Hz outside driving.
        if (Math.abs(g - 1.0) > 0.25) {
            lastMovement = lastSampleMs;
            if (!driving.active && !highRate) registerSensors(true);
        }
        // Rows are written at most every 40 ms of sensor time, which caps the log at 25 rows per
        // second whatever the delivery rate.
        if (rawRecording && lastSampleMs - lastRawMs >= 40) {
            lastRawMs = lastSampleMs;
            LabStore.append(this, "sensors.csv", String.format(Locale.US,
                    "%d,%d,%.5f,%.5f,%.5f,%.5f,%s", System.currentTimeMillis(),
                    e.timestamp, ax, ay, az, rotation, mode));
            recording = "Recording locally (up to 25 rows/s, rotating files)";
        }
        // While a warning is showing, accelerometer samples go only to shake confirmation.
        // Calibration, the driving window and the detector see none of them.
        if (warning.phase == WarningState.Phase.WARNING) { acceptConfirmationSample(ms,ax,ay,az); return; }
        if (calibrationUntil > 0) {
            calibrationSamples++; calibrationSum += g; calibrationSumSq += g * g;
            if (lastSampleMs >= calibrationUntil) {
                double mean = calibrationSum / calibrationSamples;
                // Population variance is computed as mean of squares minus square of mean, clamped
                // at 0 against rounding error. A reading counts as stable when the deviation is
                // under 0.05 g and the mean is within 0.15 g of 1.
                double sd = Math.sqrt(Math.max(0, calibrationSumSq / calibrationSamples - mean * mean));
                calibration = String.format(Locale.US,
                        "Still check: %.3f g average, %.3f g deviation (%d samples). %s",
                        mean, sd, calibrationSamples, sd < .05 && Math.abs(mean - 1) < .15 ?
                        "Baseline looks stable." : "Not stable; repeat on a table.");
                // calibrationUntil returns to 0 to end the check, and the detector is reset so
                // calibration samples do not seed a candidate.
                calibrationUntil = 0; LabStore.event(this, "calibration", calibration); detector.reset();
            }
            return;
        }
        if (motionReplay) return;
        if (isCapturing()) return;
        // Driving uses the buffered window path. The older Detector path runs only in lab mode,
        // outside driving and when driving is not paused.
        if (driving.active) {
            MotionWindow.Sample sample = new MotionWindow.Sample(e.timestamp, receivedNs, ax, ay, az,
                e.accuracy, gyroNs, gyroX, gyroY, gyroZ);
            acceptDrivingSample(sample);
        } else if (!productMode && !driving.paused) processMotion(ms, ax, ay, az);
    }

    /**
     * During the post-cancel quiet period the buffer is emptied rather than filled. New triggers
     * are allowed only in normal monitoring with no motion prompt pending. The trigger is logged
     * once, on the transition into review.
     */
    void acceptDrivingSample(MotionWindow.Sample sample) {
        if (confirmationSettling()) { window.clear(); return; }
        boolean was = window.reviewing();
        handleWindow(window.sample(sample, warning.phase == WarningState.Phase.MONITORING && !motionPending));
        if (!was && window.reviewing()) {
            windowStatus = "Reviewing " + window.trigger() + " · collecting 3 seconds after trigger";
            LabStore.event(this, "window_trigger", window.trigger());
        }
    }

    /**
     * A null event means no window completed. Every completed event is evaluated, saved and
     * logged, but only an uninterrupted one that produces a candidate during monitoring starts a
     * warning. A STRONG result means a strong warning.
     */
    void handleWindow(MotionWindow.Event event) {
        if (event == null) return;
        SignatureEvaluator.Result result = SignatureEvaluator.evaluate(event,
            "Motorcycle".equals(mode), accel == null ? 0 : accel.getMaximumRange());
        windowStatus = result.reason;
        WindowEventStore.save(this, event, result, mode, driving.reason,
            accel == null ? 0 : accel.getMaximumRange(), motionReplay,
            path -> handler.post(() -> windowFile = path));
        LabStore.event(this, "window_signature", result.disposition + "; " + result.reason);
        if (!event.interrupted && running &&
                warning.phase == WarningState.Phase.MONITORING &&
                result.candidate != Detector.Candidate.NONE) {
            beginWarning(result.candidate == Detector.Candidate.STRONG,
                motionReplay ? "window-replay" : "driving-window",
                (motionReplay ? "Synthetic buffered replay: " : "") + result.reason +
                "; not a confirmed road accident");
        }
    }

    /**
     * Written with apply, which is asynchronous; start and onDestroy read these flags.
     */
    void saveDrivingState() {
        getSharedPreferences("lab", MODE_PRIVATE).edit()
                .putBoolean("drivingActive", driving.active)
                .putBoolean("drivingPaused", driving.paused).apply();
    }

    /**
     * Feeds the activity classifier's label into the driving state, passing a busy flag while a
     * review or warning is in progress. When the state changes, the buffer and detector are reset,
     * the state is saved and the sensors switch to the matching rate.
     */
    void updateDrivingActivity() {
        if (isCapturing() || motionReplay) return;
        if (driving.observe(travelClassifier.label(), travelClassifier.lastUpdate(),
                SystemClock.elapsedRealtime(), window.reviewing() ||
                warning.phase != WarningState.Phase.MONITORING || isCapturing() || motionReplay)) {
            window.clear(); detector.reset(); saveDrivingState();
            registerSensors(driving.active);
            notifications.notify(1, notification(false));
            LabStore.event(this, "driving_protection", driving.reason);
            promptDrivingLocation();
        }
    }

    /**
     * Refused unless monitoring is running and no capture or replay is active. The buffer is
     * cleared only when driving was not already active, so a repeated manual start keeps the
     * samples already collected.
     */
    boolean manualDrivingStart() {
        if (!running || isCapturing() || motionReplay) return false;
        if (!driving.active) window.clear(); driving.manualStart(); detector.reset(); saveDrivingState();
        registerSensors(true); notifications.notify(1, notification(false));
        LabStore.event(this, "driving_protection", "Manually started");
        promptDrivingLocation(); return true;
    }

    /**
     * Any review in progress is closed as an interrupted event, which is saved and logged but
     * never warns, before the buffer is cleared and the rate is lowered.
     */
    void pauseDriving() {
        handleWindow(window.interrupt(SystemClock.elapsedRealtimeNanos()));
        window.clear(); driving.pause(); saveDrivingState(); detector.reset();
        registerSensors(false); notifications.notify(1, notification(false));
        LabStore.event(this, "driving_protection", "Paused manually");
    }

    String drivingText() {
        return (driving.active ? "DRIVING PROTECTION ON" : driving.paused ?
                "DRIVING PROTECTION PAUSED" : "DRIVING PROTECTION READY") + "\n" +
                driving.reason + "\n" +
                (isCapturing() ? "Diagnostic recording active; driving buffer paused" :
                String.format(Locale.US, "RAM buffer: %.2f / 5 seconds · %d readings",
                window.spanMs() / 1_000.0, window.size())) + "\n" +
                windowStatus + "\n" + windowFile;
    }

    /**
     * The Detector-based path for lab monitoring and synthetic replays. Product mode outside
     * driving resets the detector instead, unless a replay is running.
     */
    void processMotion(long ms, double x, double y, double z) {
        if (confirmationSettling() || productMode && !driving.active && !motionReplay) {
            detector.reset(); return;
        }
        if (warning.phase != WarningState.Phase.MONITORING) return;
        Detector.Candidate result = detector.sample(ms, x, y, z);
        // decisionSerial changes only when the detector makes a new decision, so each decision is
        // logged once rather than on every sample.
        if (detector.decisionSerial != lastMotionDecision) {
            lastMotionDecision = detector.decisionSerial;
            LabStore.event(this, "motion_review",
                    (motionReplay ? "Synthetic replay: " : "") + detector.lastDecision);
        }
        // Only one prompt can be pending. Candidates that arrive while one waits are dropped.
        if (result == Detector.Candidate.NONE || motionPending) return;
        motionPending = true;
        long motionTime = detector.candidateImpactMs;
        boolean synthetic = motionReplay;
        String motionReason = (synthetic ? "Synthetic replay: " : "") + detector.lastDecision;
        // The prompt re-checks state when it runs, because during the 250 ms delay the service may
        // stop, a warning may start, or a calibration or quiet period may begin.
        Runnable prompt = () -> {
            motionPending = false; if (!running || warning.phase != WarningState.Phase.MONITORING ||
                    calibrationUntil > 0 || confirmationSettling()) return;
            // A coincident impact-like sound upgrades a real, non-synthetic candidate to a strong
            // warning. Replays never use audio.
            boolean corroborated = !synthetic && audioEnabled &&
                    AudioImpactDetector.coincides(lastAudioImpact, motionTime);
            beginWarning(result == Detector.Candidate.STRONG || corroborated, synthetic ? "replay" : "sensor",
                    motionReason + (corroborated ? " + coincident impact-like sound" : "") +
                    "; not a confirmed road accident");
        };
        // With audio on, the decision waits 250 ms so that a sound arriving just after the motion
        // can be counted.
        if (audioEnabled && !synthetic) handler.postDelayed(prompt, 250); else prompt.run();
    }

    /**
     * Feeds a synthetic 9.4-second driving window through the normal buffer path in one pass. It
     * has 941 samples 10 ms apart, with timestamps ending now. motionReplay labels the resulting
     * warning as a window replay, and the finally block clears it even if evaluation throws.
     */
    boolean replayDrivingWindow() {
        if (!running || !driving.active || isCapturing() || window.reviewing() ||
                motionReplay || motionPending || warning.phase != WarningState.Phase.MONITORING) return false;
        motionReplay = true; window.clear(); detector.reset(); calibrationUntil = 0;
        long base = SystemClock.elapsedRealtimeNanos() - 9_400_000_000L;
        try {
            // The z axis reads 1 g until 6 000 ms, 0.1 g from 6 000 through 6 100 ms, 2.2 g at
            // exactly 6 110 ms, then 1 g again. The other axes stay 0.
            for (int ms = 0; ms <= 9_400; ms += 10) {
                // 1 g at rest, 0.1 g free fall, then a 2.2 g impact (in m/s²)
                double z = ms < 6_000 ? 9.80665 : ms <= 6_100 ?
                        0.980665 : ms == 6_110 ? 21.57463 :
                        9.80665;
                long ns = base + ms * 1_000_000L;
                acceptDrivingSample(new MotionWindow.Sample(ns, ns, 0, 0, z,
                    SensorManager.SENSOR_STATUS_ACCURACY_HIGH, -1,
                    Double.NaN, Double.NaN, Double.NaN));
            }
        } finally { motionReplay = false; detector.reset(); }
        return true;
    }

    /**
     * Drives processMotion with 70 synthetic frames posted 20 ms apart, about 1.4 s in all. Sample
     * times are spaced 20 ms from the start time. motionReplay is cleared after the last frame.
     */
    boolean replayMotion(boolean drop) {
        if (!running || isCapturing() || window.reviewing() || motionReplay || motionPending ||
                warning.phase != WarningState.Phase.MONITORING) return false;
        motionReplay = true; calibrationUntil = 0; window.clear(); detector.reset();
        LabStore.event(this, "motion_replay_started", drop ? "Synthetic phone-drop sequence" : "Synthetic alternating-shake sequence");
        long replayBase = SystemClock.elapsedRealtime();
        handler.post(new Runnable() { int frame; public void run() {
            if (!running) return;
            double x = 0, z = 9.80665;
            if (drop) {
                // Drop: frames 10 to 16 (140 ms) read 0.1 g, and frame 17 reads a 2.2 g impact.
                if (frame >= 10 && frame <= 16) z = 0.980665;
                else if (frame == 17) z = 21.57463;
            } else {
                // alternating ±3.5 g shake
                if (frame >= 10 && frame < 50 && (frame - 10) % 8 < 4) x = (((frame - 10) / 8 % 2 == 0) ? 1 : -1) * 3.5 * 9.80665;
            }
            processMotion(replayBase + frame * 20L, x, 0, z);
            if (++frame < 70) handler.postDelayed(this, 20); else {
                motionReplay = false; detector.reset(); LabStore.event(MonitorService.this, "motion_replay_finished", drop ? "Synthetic phone drop" : "Synthetic shake");
            }
        } });
        return true;
    }

    boolean isCapturing() { return capture != null && capture.busy; }

    /**
     * Refused unless monitoring is idle. The announcer is closed, audio is suppressed, the
     * detector state is cleared, and the wake lock is held if the accelerometer cannot wake the
     * CPU.
     */
    boolean startCapture() {
        if (!running || isCapturing() || window.reviewing() || motionReplay || motionPending ||
                warning.phase != WarningState.Phase.MONITORING) return false;
        if (announcer != null) announcer.finish(true);
        suppressAudio(); window.clear(); detector.reset(); calibrationUntil = 0;
        updateSensorPower(accel != null && !accel.isWakeUpSensor());
        // The completion callback is posted to the handler. It ignores a capture that is no longer
        // current or a stopped service, then restores audio and the normal sensor rate.
        capture = new MotionCapture(this, accel, finished -> handler.post(() -> {
            if (!running || capture != finished) return;
            window.clear();
            detector.reset();
            resumeAudio();
            notifications.notify(1, notification(false));
            LabStore.event(this, "motion_capture_finished", capture.status);
            registerSensors(driving.active);
        }));
        notifications.notify(1, notification(false));
        LabStore.event(this, "motion_capture_started", capture.id);
        return true;
    }

    /**
     * lastAudioFrame is updated for every frame, even ignored ones, so the tick's gap check is not
     * fooled by warnings or announcements. Impact frames only raise counters and lastAudioImpact,
     * which processMotion uses for corroboration.
     */
    void startAudio() {
        audioStatus = "Starting microphone\u2026";
        audio = new AudioMonitor(handler, new AudioMonitor.Listener() {
            public void status(String text) { audioStatus = text; audioReady = false; }
            public void frame(AudioImpactDetector.Frame frame, long timeMs, long frames) {
                lastAudioFrame = timeMs; audioFrames = frames;
                if (warning.phase != WarningState.Phase.MONITORING ||
                        SystemClock.elapsedRealtime() < ignoreAudioUntil) return;
                audioReady = frame.ready;
                audioStatus = String.format(Locale.US, "%s · %.1f dBFS RMS · peak %.1f dBFS%s",
                        frame.ready ? "Listening locally" : "Learning background",
                        frame.rmsDb, frame.peakDb, frame.clipped ? " · CLIPPED" : "");
                if (frame.impact) {
                    lastAudioImpact = timeMs; audioImpacts++;
                    audioEvidence = "Impact-like sounds: " + audioImpacts +
                            ". Sound alone does not start an accident warning.";
                    LabStore.event(MonitorService.this, "audio_transient", String.format(Locale.US,
                            "rmsDbFS=%.1f; peakDbFS=%.1f; crest=%.1f; raw audio NOT saved",
                            frame.rmsDb, frame.peakDb, frame.crest));
                }
            }
        }); audio.start();
    }

    /**
     * Ignores audio for 10 s and drops any recent impact, so the announcement's own sound cannot
     * corroborate motion.
     */
    void pauseAudioForAnnouncement() {
        if (audio != null) audio.suppress(true);
        lastAudioImpact = -1; audioReady = false; ignoreAudioUntil = SystemClock.elapsedRealtime() + 10_000;
        if (audioEnabled) audioStatus = "Audio analysis paused during activity announcement";
    }

    /**
     * Drops the latest impact so it cannot corroborate after the alarm ends.
     */
    void suppressAudio() { if (audio != null) audio.suppress(true); lastAudioImpact = -1;
        audioReady = false; audioStatus = audioEnabled ? "Audio analysis paused during test alarm/incident" : "Audio test mode off"; }

    /**
     * After unsuppressing, frames are ignored for 2 s while the monitor relearns background noise.
     */
    void resumeAudio() { lastAudioImpact = -1; ignoreAudioUntil = SystemClock.elapsedRealtime() + 2_000; if (audio != null) audio.suppress(false);
        if (audioEnabled) audioStatus = "Relearning background after alarm"; }

    /**
     * Refused while a review, capture or replay owns the sensor stream. Samples go to the
     * stillness check for 10 s, and onSensorChanged computes the result.
     */
    void calibrate() {
        if (window.reviewing() || isCapturing() || motionReplay) {
            return;
        }
        window.clear();
        calibrationUntil = SystemClock.elapsedRealtime() + 10_000;
        calibrationSamples = 0; calibrationSum = 0; calibrationSumSq = 0;
        calibration = "Keep the phone still on a table for 10 seconds. Candidate detection paused for this check.";
    }

    void beginWarning(boolean strong, String origin, String why) {
        // Real sensor and driving-window candidates are dropped during the quiet period, while in
        // product mode outside driving, or when a capture or an incident is in progress. Test
        // origins still pass.
        if (confirmationSettling() && (origin.equals("sensor") || origin.equals("driving-window"))) return;
        if (!running || isCapturing() || warning.phase == WarningState.Phase.INCIDENT) return;
        if (productMode && !driving.active && (origin.equals("sensor") ||
                origin.equals("driving-window"))) return;
        // A new incident id, confirmation state and wall time are created only when leaving normal
        // monitoring. A repeat call during a warning re-runs warning.begin under the same
        // incident.
        if (warning.phase == WarningState.Phase.MONITORING) {
            incidentId = UUID.randomUUID().toString(); shakeConfirmation.begin(SystemClock.elapsedRealtime());
            warningWallTime = System.currentTimeMillis();
            warningTest = !origin.equals("sensor") && !origin.equals("driving-window");
            warningLive = productMode && !warningTest &&
                    RoadApi.prefs(this).getBoolean("live", false);
            confirmationDiagnostics.begin(SystemClock.elapsedRealtime(), incidentId, why);
        }
        calibrationUntil = 0; warning.begin(SystemClock.elapsedRealtime(), strong, origin, why);
        // pending is committed before the alarm, so a process death mid-warning is reported on the
        // next onCreate.
        reason = why; suppressAudio(); if (announcer != null) announcer.finish(true); persist(true);
        LabStore.event(this, "warning", incidentId + "; origin=" + origin +
                "; " + why + "; " + locationText());
        // The high rate (50 Hz) keeps accelerometer samples flowing for shake confirmation; during
        // a warning registerSensors never drops into activity-only mode.
        registerSensors(true); notifications.notify(2, notification(true)); alarm();
    }

    /**
     * Uses commit so the pending flag reaches storage before the call returns.
     */
    void persist(boolean pending) {
        getSharedPreferences("lab", MODE_PRIVATE).edit()
                .putBoolean("pending", pending).putString("incidentId", incidentId).commit();
    }

    void acceptConfirmationSample(long ms, double x, double y, double z) {
        if (warning.phase != WarningState.Phase.WARNING) { return; }
        // The deadline is also checked per sample, so a timeout can fire between ticks.
        if (warning.tick(SystemClock.elapsedRealtime())) {
            finishIncident("Suspected accident — no user response"); return;
        }
        boolean confirmedShake = shakeConfirmation.sample(ms, x, y, z);
        confirmationDiagnostics.sample(ms, x, y, z, shakeConfirmation.diagnostic());
        if (confirmedShake) cancelWarning("deliberate_shake");
    }

    void cancelWarning() { cancelWarning("manual_button"); }

    /**
     * Does nothing unless warning.cancel accepts the cancel. It then starts the 5-second quiet
     * period, clears pending, stops tone and vibration, and resumes monitoring at the rate
     * matching the driving state.
     */
    void cancelWarning(String confirmationSource) {
        if (!warning.cancel()) { return; }
        confirmationDiagnostics.finish(this, confirmationSource, shakeConfirmation);
        confirmationQuietUntil = SystemClock.elapsedRealtime() + 5_000;
        shakeConfirmation.stop(); persist(false); notifications.cancel(2); if (tone != null) tone.stopTone();
        LabStore.event(this, "warning_cancelled", incidentId + "; source=" +
                confirmationSource); Vibrator v = getSystemService(Vibrator.class); if (v != null) v.cancel();
        // A short acknowledgement tone confirms a shake cancel, which the user may make without
        // looking at the screen.
        if ("deliberate_shake".equals(confirmationSource) && tone != null) tone.startTone(ToneGenerator.TONE_PROP_ACK, 200);
        outcome = "You confirmed you are OK. No alert sent. Motion detection resumes after 5 seconds.";
        detector.reset(); window.clear(); resumeAudio(); registerSensors(driving.active);
    }

    /**
     * Acts only on a finished incident. It tells RoadApi the incident is resolved, then returns
     * the warning state to monitoring with clean detector, window and audio state.
     */
    void resolve() {
        if (warning.phase != WarningState.Phase.INCIDENT) return;
        RoadApi.resolveIncident(this, incidentId);
        LabStore.event(this, "test_incident_resolved", incidentId); warning.resolve(); detector.reset(); window.clear();
        outcome = "Test incident closed; monitoring resumed."; resumeAudio();
    }

    void finishIncident(String result) {
        confirmationDiagnostics.finish(this, "timeout_or_help", shakeConfirmation);
        shakeConfirmation.stop(); persist(false); notifications.cancel(2); if (tone != null) tone.stopTone();
        outcome = result + ". Preview incident saved; no contacts notified.";
        // An alert is queued only if the warning started live and the "live" preference is still
        // on at the deadline.
        boolean queued = warningLive && RoadApi.prefs(this).getBoolean("live", false);
        if (queued) {
            JSONObject location = null;
            if (locationActive && lastLocation != null) {
                // Location is attached only if it is active and the fix is at most 600 s old. A
                // fix 90.5 s old is sent with age_s 90.5; one 700 s old sends JSON null. The
                // occurrence time is sent in seconds, so 1 700 000 000 123 ms becomes 1 700 000
                // 000.123.
                double age = Math.max(0, (SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()) / 1e9);
                if (age <= 600) location = RoadApi.obj("latitude", lastLocation.getLatitude(),
                        "longitude", lastLocation.getLongitude(), "accuracy_m", lastLocation.getAccuracy(), "age_s", age);
            }
            RoadApi.queueIncident(this, RoadApi.obj("id", incidentId,
                    "occurred", warningWallTime / 1000.0, "test", false,
                    "location", location == null ? JSONObject.NULL : location));
            outcome = result + ". Alert queued for server delivery; receipt and ambulance response are not confirmed.";
        }
        LabStore.event(this, "test_incident", incidentId + "; " + outcome + "; " + locationText());
        String saved = DateFormat.getDateTimeInstance().format(new Date()) + "\n" + outcome;
        // The result is committed with a local date and time so the app can show it after this
        // notification is dismissed.
        getSharedPreferences("lab", MODE_PRIVATE).edit().putString("lastResult", saved).commit();
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this,
                productMode ? HomeActivity.class : MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notifications.notify(3, new Notification.Builder(this, "result")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(queued ? "Incident alert queued" : "Preview incident saved")
                .setContentText(outcome).setStyle(new Notification.BigTextStyle().bigText(outcome))
                .setContentIntent(open).setAutoCancel(true).build());
    }

    void alarm() {
        // Holds off shake confirmation for 600 ms, covering the 500 ms tone and 300 ms vibration
        // this call starts.
        shakeConfirmation.suppressUntil(SystemClock.elapsedRealtime() + 600);
        if (tone != null) tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 500);
        Vibrator v = getSystemService(Vibrator.class);
        if (v != null && v.hasVibrator()) v.vibrate(VibrationEffect.createOneShot(300,
                VibrationEffect.DEFAULT_AMPLITUDE));
    }

    String locationText() {
        if (lastLocation == null) return locationStatus + "; road context unknown";
        // Age is in whole seconds on the elapsed-realtime clock, clamped at 0. Speed is converted
        // from m/s, so 10 m/s shows as 36.0 km/h.
        long age = Math.max(0, (SystemClock.elapsedRealtimeNanos() -
                lastLocation.getElapsedRealtimeNanos()) / 1_000_000_000L);
        String speed = lastLocation.hasSpeed() ? String.format(Locale.US, "%.1f km/h",
                lastLocation.getSpeed() * 3.6) : "unknown speed";
        return String.format(Locale.US, "%.6f, %.6f | ±%.0f m | %s | %ds old | %s\nRoad context unknown (no map matching)",
                lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(),
                speed, age, lastLocation.getProvider());
    }

    String travelText() {
        return travelClassifier.display(SystemClock.elapsedRealtime()) + "\n" +
                (travel == null ? "Activity monitoring stopped" : travel.status) + "\n" +
                travelScores + "\n" + (announcer == null ? "" : announcer.display());
    }

    /**
     * The rate labels mirror the periods in registerSensors: 100 Hz while driving or during a
     * burst, 50 Hz high, 25 Hz low.
     */
    String status() {
        return (running ? "MONITORING · " + (driving.active ?
                "100 Hz driving buffer requested" : burstRate ? "100 Hz impact capture requested" : highRate ?
                "50 Hz requested" : "25 Hz requested") : "STOPPED") + "\n" +
                String.format(Locale.US, "Acceleration %.2f g · peak %.2f g\nRotation %.2f rad/s · delivered %.1f Hz",
                g, peak, rotation, rate) + "\n" + quality + " · gaps=" + detector.gaps +
                " · retries=" + sensorRetries + "\n" + powerStatus + "\n" + batteryStatus() + "\n" +
                (gyro == null ? "Gyroscope absent; accelerometer-only experimental detection" :
                "Gyroscope available") + "\n" + locationText() + "\n" + locationStatus +
                "\nMOTION: " + (motionReplay ? "Synthetic replay · " : "") + detector.progress() +
                "\n" + recording + "\n" + calibration + "\nAUDIO: " + audioStatus +
                "\n" + audioEvidence + "\n" + outcome + "\n" + storageError;
    }

    /**
     * Each action uses its own request code. Immutable PendingIntents route notification buttons
     * back to onStartCommand.
     */
    PendingIntent serviceAction(String action, int code) {
        return PendingIntent.getService(this, code, new Intent(this, MonitorService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    Notification notification(boolean alert) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this,
                productMode ? HomeActivity.class : MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, alert ? "warning" : "monitor")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(alert ? (warningLive ? "Are you OK?" : "PREVIEW: Are you OK?") :
                        sensorGap ? "Road Safety · sensor gap" : "Road Safety · monitoring")
                .setContentText(alert ? "Hold still briefly, then shake back and forth for 1–2 seconds to cancel." :
                        isCapturing() ? "Recording accelerometer. Test alarms paused." :
                        sensorGap ? "No fresh motion samples. Open app to check monitoring." :
                        driving.active ? "Driving protection · 5-second motion buffer" :
                        audioEnabled ?
                        "Microphone active · local analysis · no audio saved" :
                        productMode ? "Listening for activity · location optional" : "Lab monitoring · local test only")
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true);
        if (alert) {
            b.addAction(new Notification.Action.Builder(null, "I'm OK", serviceAction("OK", 1)).build());
            b.addAction(new Notification.Action.Builder(null, "Request help", serviceAction("HELP", 2)).build());
        } else b.addAction(new Notification.Action.Builder(null, "Stop", serviceAction("STOP", 3)).build());
        return b.build();
    }

    public IBinder onBind(Intent i) { return null; }

    /**
     * running is cleared first so queued callbacks and the tick stop acting. An open review is
     * saved as interrupted. drivingActive is cleared only when the user paused monitoring, so a
     * system kill keeps driving state for recovery.
     */
    public void onDestroy() {
        running = false; confirmationDiagnostics.finish(this, "service_interrupted", shakeConfirmation);
        shakeConfirmation.stop(); handleWindow(window.interrupt(SystemClock.elapsedRealtimeNanos()));
        window.clear();
        if (getSharedPreferences("lab", MODE_PRIVATE).getBoolean("paused", false))
            getSharedPreferences("lab", MODE_PRIVATE).edit().putBoolean("drivingActive", false).apply();
        if (capture != null) capture.stop();
        if (announcer != null) announcer.close();
        if (travel != null) travel.stop();
        if (audio != null) audio.stop();
        // All pending handler work, including motion prompts, replays and the tick, is removed
        // before sensors, wake lock and location updates are released.
        handler.removeCallbacksAndMessages(null); sensors.unregisterListener(this);
        releaseSensorPower();
        try { locations.removeUpdates(this); } catch (SecurityException ignored) {}
        notifications.cancel(2); if (tone != null) tone.release();
        LabStore.event(this, "monitor_stopped", "battery=" +
                getSystemService(BatteryManager.class).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        if (current == this) current = null; super.onDestroy();
    }
}
