/*
 * Saves each captured motion window and its evaluation as a pair of files in the app's
 * "motion-events" directory: a CSV of samples and a JSON metadata file. The work runs on a single
 * background writer thread with a short queue. Each file is written under a ".partial" name and
 * then renamed, and export includes only ids that have both finished files. After each save,
 * `prune` deletes the oldest events beyond 50 events or 32 MiB. `write`, `export` and `clear` are
 * synchronized on the class, so they never overlap.
 */
package org.elvenor.detection;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

final class WindowEventStore {
    static final int MAX_EVENTS = 50;
    static final long MAX_BYTES = 32L * 1024L * 1024L;
    /**
     * One thread with a queue of four, so with one write running and four waiting, the next
     * submission is rejected.
     */
    private static final ExecutorService writer = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4));
    /**
     * Counts saves that have been submitted but not finished, for `busy`.
     */
    private static final AtomicInteger pending = new AtomicInteger();

    static boolean busy() { return pending.get() > 0; }

    static File directory(Context c) {
        return new File(c.getFilesDir(), "motion-events");
    }

    static void save(Context c, MotionWindow.Event event, SignatureEvaluator.Result result,
                     String mode, String activation, double sensorRange, boolean synthetic,
                     Consumer<String> done) {
        Context app = c.getApplicationContext();
        // Converts the trigger from the elapsed clock to wall time. For example, a trigger 3 s ago
        // gives the current wall time minus 3000. This is computed before queuing, so any time
        // spent in the queue does not shift it.
        long elapsedAgeMs = (SystemClock.elapsedRealtimeNanos() - event.triggerNs) / 1_000_000L;
        long wallTrigger = System.currentTimeMillis() - elapsedAgeMs;
        // The counter is raised before submitting so `busy` is true at once. It drops exactly
        // once, either in the task's finally or in the rejection handler.
        pending.incrementAndGet();
        try {
            writer.execute(() -> {
                String message;
                try {
                    String id = write(app, event, result, mode, activation, sensorRange,
                    wallTrigger, synthetic);
                    message = "Saved event: " + id;
                    LabStore.event(app, "window_event_saved", id + "; " + result.disposition);
                } catch (Exception e) {
                    message = "Event save failed: " + e.getMessage();
                    // A failure is also published through the service's static `storageError`.
                    MonitorService.storageError = message;
                } finally {
                    pending.decrementAndGet();
                }
                // Runs on the writer thread after the counter has dropped.
                done.accept(message);
            });
        } catch (RejectedExecutionException e) {
            pending.decrementAndGet();
            MonitorService.storageError = "Event storage busy; signature evaluated but raw event not saved";
            done.accept(MonitorService.storageError);
        }
    }

    private static Object number(double value) {
        // Android's JSONObject rejects NaN and infinite doubles, so these are stored as JSON null.
        return Double.isFinite(value) ? value : JSONObject.NULL;
    }

    private static synchronized String write(Context c, MotionWindow.Event event,
                                             SignatureEvaluator.Result result, String mode,
                                             String activation, double range, long wallTrigger,
                                             boolean synthetic) throws Exception {
        File dir = directory(c);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create event directory");
        // The random UUID keeps ids unique within one millisecond. Later code takes the id as the
        // file name up to its first dot.
        String id = "event-" + wallTrigger + "-" + UUID.randomUUID();
        File csvTemp = new File(dir, id + ".csv.partial");
        File csv = new File(dir, id + ".csv");
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(csvTemp), StandardCharsets.UTF_8))) {
            out.write("sequence,sensor_timestamp_ns,received_elapsed_ns,relative_s,"
                    + "ax_m_s2,ay_m_s2,az_m_s2,magnitude_g,accuracy,"
                    + "gyro_timestamp_ns,gx_rad_s,gy_rad_s,gz_rad_s\n");
            int i = 0;
            for (MotionWindow.Sample s : event.samples) {
                // relative_s is the sample time minus the trigger time, in seconds. For example, a
                // sample 500 ms before the trigger gives -0.5.
                out.write((i++) + "," + s.ns + "," + s.receivedNs + ","
                        + ((s.ns - event.triggerNs) / 1_000_000_000.0) + ","
                        + s.x + "," + s.y + "," + s.z + "," + s.magnitude() + ","
                        + s.accuracy);
                // Without a fresh gyro reading, four empty fields keep every row at 13 columns.
                out.write(s.gyroFresh()
                        ? ("," + s.gyroNs + "," + s.gx + "," + s.gy + "," + s.gz) : ",,,,");
                out.newLine();
            }
        }
        // The CSV is finalized before the JSON is written, so a finished JSON implies a finished
        // CSV.
        if (!csvTemp.renameTo(csv)) throw new IOException("Cannot finalize event CSV");

        JSONObject meta = new JSONObject();
        meta.put("id", id);
        meta.put("version", "window-rules-0.1");
        meta.put("test_only", true);
        meta.put("synthetic", synthetic);
        meta.put("complete", true);
        meta.put("trigger", event.trigger);
        meta.put("trigger_elapsed_ns", event.triggerNs);
        meta.put("trigger_wall_ms", wallTrigger);
        meta.put("finished_elapsed_ns", event.finishedNs);
        meta.put("mode", mode);
        meta.put("activation", activation);
        meta.put("samples", event.samples.size());
        meta.put("interrupted", event.interrupted);
        meta.put("capacity_limited", event.capacityLimited);
        meta.put("rejected_samples_during_review", event.rejectedSamples);
        meta.put("sensor_axis_range_m_s2", range);
        meta.put("candidate", result.candidate.name());
        meta.put("disposition", result.disposition);
        meta.put("reason", result.reason);

        JSONObject features = new JSONObject();
        features.put("peak_g", number(result.peakG));
        features.put("minimum_g", number(result.minG));
        features.put("max_jerk_g_per_s", number(result.maxJerkGPerS));
        features.put("max_rotation_rad_s", number(result.maxRotation));
        features.put("low_g_longest_ms", result.longestLowMs);
        features.put("high_g_longest_ms", result.longestPulseMs);
        features.put("peak_count", result.peaks);
        features.put("pre_coverage_ms", result.preCoverageMs);
        features.put("post_coverage_ms", result.postCoverageMs);
        features.put("gap_count", result.gaps);
        features.put("max_gap_ms", result.maxGapMs);
        features.put("max_delivery_ms", number(result.maxDeliveryMs));
        features.put("near_sensor_limit_samples", result.clippedSamples);
        features.put("fresh_gyro_samples", result.gyroSamples);
        features.put("pre_mean_g", number(result.preMeanG));
        features.put("pre_std_g", number(result.preStdG));
        features.put("final_post_second_mean_g", number(result.postMeanG));
        features.put("final_post_second_std_g", number(result.postStdG));
        features.put("low_g_then_impact", result.lowThenImpact);
        features.put("regular_shake", result.regularShake);
        features.put("limited_coverage", result.limited);
        meta.put("features", features);

        JSONObject thresholds = new JSONObject();
        // These are fixed values written for reference; nothing in this class uses them.
        thresholds.put("pre_window_ms", 5000);
        thresholds.put("post_window_ms", 3000);
        thresholds.put("low_g", 0.45);
        thresholds.put("low_duration_ms", 80L);
        thresholds.put("landing_g", 1.8);
        thresholds.put("single_peak_g", 4.0);
        thresholds.put("sustained_g", 2.5);
        thresholds.put("sustained_duration_ms", 40L);
        thresholds.put("jerk_g_per_s", 60.0);
        thresholds.put("rotation_rad_s", 3.0);
        meta.put("experimental_thresholds", thresholds);
        meta.put("notes", "CSV relative_s is relative to trigger; negative values precede it. "
                + "Missing/stale gyro fields are blank. RAM buffer is not a continuous disk "
                + "recording. Saved cases include rejected triggers for review. Features are "
                + "not validated crash probabilities. Retention: latest 50 events or 32 MiB.");

        File jsonTemp = new File(dir, id + ".json.partial");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(jsonTemp), StandardCharsets.UTF_8)) {
            out.write(meta.toString(2));
        }
        if (!jsonTemp.renameTo(new File(dir, id + ".json"))) {
            throw new IOException("Cannot finalize event metadata");
        }
        // Pruning runs only after both files of the new event are in place.
        prune(dir);
        return id;
    }

    private static void prune(File dir) {
        // Sums the size of every file, partials included, and counts distinct ids from the name
        // prefix.
        File[] all = dir.listFiles();
        if (all == null) return;
        // Oldest modification time first, so the oldest events are deleted first.
        Arrays.sort(all, Comparator.comparingLong(File::lastModified));
        long bytes = 0;
        Set<String> ids = new HashSet<>();
        for (File f : all) {
            bytes += f.length();
            ids.add(f.getName().split("\\.")[0]);
        }
        Set<String> removed = new HashSet<>();
        for (File f : all) {
            // Stops once both limits hold. For example, with 51 events under 32 MiB, only the
            // oldest id's files are removed.
            if (ids.size() <= MAX_EVENTS && bytes <= MAX_BYTES) break;
            String id = f.getName().split("\\.")[0];
            // Each id has several files but is handled once.
            if (!removed.add(id)) continue;
            boolean complete = true;
            for (File related : all) {
                if (related.getName().startsWith(id + ".")) {
                    long size = related.length();
                    // Bytes are subtracted only for files actually deleted. If any file of an id
                    // survives, the id stays counted, so the loop moves on to the next-oldest id.
                    if (related.delete()) bytes -= size;
                    else complete = false;
                }
            }
            if (complete) ids.remove(id);
        }
    }

    static synchronized void export(Context c, ZipOutputStream zip) throws IOException {
        File[] files = directory(c).listFiles();
        if (files == null) return;
        for (File file : files) {
            // Skips partial files and any id that lacks either finished file, so an event is
            // exported only as a complete pair.
            if (file.isFile() && !file.getName().endsWith(".partial")) {
                String id = file.getName().split("\\.")[0];
                if (new File(directory(c), id + ".csv").isFile() &&
                        new File(directory(c), id + ".json").isFile()) {
                    zip(zip, "motion-events/" + file.getName(), file);
                }
            }
        }
    }

    /** Copies one file into the zip as the named entry. */
    static void zip(ZipOutputStream zip, String name, File file) throws IOException {
        // Leaves the ZipOutputStream open so the caller can add further entries.
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) zip.write(buffer, 0, count);
        }
        zip.closeEntry();
    }

    static synchronized void clear(Context c) {
        File[] files = directory(c).listFiles();
        // Delete results are ignored. The class lock keeps this from interleaving with `write`,
        // `prune` or `export`.
        if (files != null) for (File f : files) if (f.isFile()) f.delete();
    }
}
