package org.elvenor.detection;

import android.content.Context;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a warning countdown's accelerometer readings and the shake recognizer's state, and saves
 * them as a report when the user cancels, so a missed or false shake can be reviewed.
 */
final class ConfirmationDiagnostics {
    /**
     * Caps a report at 3000 readings. Once full, the oldest reading is dropped for each new one.
     */
    static final int MAX_READINGS = 3_000;
    static final int MAX_REPORTS = 20;
    /**
     * Only these finish sources produce a saved report. Any other source discards the readings.
     */
    static final List<String> CANCELLATIONS =
            Arrays.asList("manual_button", "manual_stop", "deliberate_shake");

    private boolean active;
    private long began;
    private String incidentId = "", why = "";
    private final ArrayDeque<String> readings = new ArrayDeque<>();

    static File directory(Context c) { return new File(c.getFilesDir(), "confirmation-diagnostics"); }

    /**
     * A begin while a report is active discards the unfinished one.
     */
    void begin(long nowMs, String incidentId, String why) {
        active = true;
        began = nowMs;
        this.incidentId = incidentId;
        this.why = why;
        readings.clear();
    }

    /** Keeps the latest readings, so the cancelling motion at the end is never cut off. */
    void sample(long ms, double x, double y, double z, String recognizerState) {
        if (!active) return;
        if (readings.size() >= MAX_READINGS) readings.removeFirst();
        // Time is relative to begin(). The columns follow readings_columns.
        readings.addLast((ms - began) + "," + x + "," + y + "," + z + "," + recognizerState);
    }

    /** Ends the report once; only a cancellation is saved. */
    void finish(Context c, String source, ShakeConfirmation shake) {
        if (!active) return;
        // Cleared first, so a second finish for the same countdown does nothing.
        active = false;
        if (!CANCELLATIONS.contains(source)) { readings.clear(); return; }
        try {
            // JSONArray copies the readings, so clearing them right after does not empty the
            // report.
            JSONObject report = RoadApi.obj("id", incidentId, "source", source, "reason", why,
                    "finished_wall_ms", System.currentTimeMillis(),
                    "recognizer", shake.diagnostic(),
                    "readings_columns", "relative_ms,ax_m_s2,ay_m_s2,az_m_s2,recognizer",
                    "readings", new JSONArray(readings),
                    "account", RoadApi.prefs(c).getString("phone", ""),
                    "accountServer", RoadApi.prefs(c).getString("server", ""));
            readings.clear();
            // The application context goes to the IO task so it does not hold the caller's
            // context.
            Context app = c.getApplicationContext();
            RoadApi.IO.execute(() -> save(app, report));
        } catch (RuntimeException e) {
            // A failure is only visible through storageError.
            MonitorService.storageError = "Confirmation diagnostics not saved: " + e.getMessage();
        }
    }

    private static void save(Context c, JSONObject report) {
        try {
            File dir = directory(c);
            dir.mkdirs();
            // The name begins with the save time in ms, which gives the name-order sort below.
            RoadApi.write(new File(dir, System.currentTimeMillis() + "-" + report.optString("id")
                    + ".json"), report);
            // Names start with the save time, so sorting by name puts the oldest first.
            File[] saved = dir.listFiles((d, name) -> name.endsWith(".json"));
            if (saved == null) return;
            Arrays.sort(saved);
            // Keeps the newest 20. For example, with 23 files the first 3 are deleted, along with
            // any ".sent" file beside them.
            for (int i = 0; i < saved.length - MAX_REPORTS; i++) {
                saved[i].delete();
                new File(saved[i] + ".sent").delete();
            }
        } catch (Exception e) {
            MonitorService.storageError = "Confirmation diagnostics not saved: " + e.getMessage();
        }
    }
}
