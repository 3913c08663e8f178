/*
 * Records the accelerometer into a seven-column CSV in the lab directory, named by the local time
 * to the second. The constructor opens the file, writes the header and registers the object as a
 * listener on the service's handler. Each reading becomes one row, and `mark` adds a row that
 * holds only the wall time and a label. `stop` unregisters the listener and writes a summary into
 * `status`. `end` then closes the file, logs a `motion_capture` event and hands the object to
 * `finished`. If setup fails, `end` runs inside the constructor, so the callback fires before the
 * caller holds the object.
 */
package org.elvenor.detection;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * A guided recording from the Diagnostics tab: the accelerometer at 100 Hz into a CSV among the lab
 * files, with marked rows where the user tapped "Mark action now".
 */
final class MotionCapture implements SensorEventListener {
    final String id;
    /**
     * True only from successful registration until `stop`, and every write checks it; volatile
     * because listener calls on the service handler and `mark`/`stop` callers read it.
     */
    volatile boolean busy;
    String status;
    private final MonitorService service;
    private final Consumer<MotionCapture> finished;
    private final long started = SystemClock.elapsedRealtime();
    private BufferedWriter out;
    private long samples, marks;

    MotionCapture(MonitorService service, Sensor accel, Consumer<MotionCapture> finished) {
        this.service = service;
        this.finished = finished;
        id = "capture-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        try {
            if (accel == null) throw new IOException("no accelerometer");
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                    new File(LabStore.directory(service), id + ".csv")), StandardCharsets.UTF_8));
            out.write("wall_ms,sensor_timestamp_ns,ax_m_s2,ay_m_s2,az_m_s2,magnitude_g,mark\n");
            // The period of 10 000 µs asks for 100 Hz, and a report latency of 0 asks for no
            // batching; `registerListener` returns false when it refuses, which leaves `busy`
            // false.
            busy = service.sensors.registerListener(this, accel, 10_000, 0, service.handler);
            status = busy ? "Recording " + id : "Recording failed: accelerometer registration refused";
        } catch (IOException e) {
            status = "Recording failed: " + e.getMessage();
        }
        // Covers all three failures (no sensor, I/O error, refused registration): the file is
        // closed if it was opened, and `finished` still receives the failure status.
        if (!busy) end();
    }

    @Override public void onSensorChanged(SensorEvent e) {
        if (!busy) return;
        // Magnitude in g is the vector length divided by standard gravity, e.g. (0, 0, 9.80665)
        // gives 1.00000 and (0, 0, 14.71) gives about 1.5.
        double g = Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1]
                + e.values[2] * e.values[2]) / 9.80665;
        // The trailing comma leaves the seventh (`mark`) column empty, so sample rows and mark
        // rows line up.
        row(String.format(Locale.US, "%d,%d,%.5f,%.5f,%.5f,%.5f,", System.currentTimeMillis(),
                e.timestamp, e.values[0], e.values[1], e.values[2], g));
        samples++;
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    void mark(String label) {
        if (!busy) return;
        // Wall time, five empty fields, then the label; commas in the label become spaces so the
        // row keeps exactly seven columns.
        row(System.currentTimeMillis() + ",,,,,," + label.replace(',', ' '));
        marks++;
    }

    private void row(String line) {
        // A write failure calls `stop`, which keeps this "Recording failed" status instead of the
        // saved summary.
        try { out.write(line); out.newLine(); }
        catch (IOException e) { status = "Recording failed: " + e.getMessage(); stop(); }
    }

    /** Ends and saves the recording; finished is called once. */
    void stop() {
        // Makes `stop` idempotent, so `end`, and with it `finished`, runs at most once per
        // recording.
        if (!busy) return;
        busy = false;
        service.sensors.unregisterListener(this);
        if (!status.startsWith("Recording failed"))
            status = "Saved " + id + ".csv · " + samples + " samples · " + marks + " marks";
        end();
    }

    private void end() {
        // `out` is still null when the accelerometer was missing or the file could not be opened.
        try { if (out != null) out.close(); }
        catch (IOException e) { status = "Recording not saved: " + e.getMessage(); }
        LabStore.event(service, "motion_capture", status);
        finished.accept(this);
    }

    String display() {
        // Elapsed time uses the monotonic clock and is truncated, e.g. 12 900 ms shows as 12 s.
        return String.format(Locale.US, "Recording %s · %d s · %d samples · %d marks", id,
                (SystemClock.elapsedRealtime() - started) / 1000, samples, marks);
    }
}
