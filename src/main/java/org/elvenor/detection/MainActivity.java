/*
 * Builds the Detection Lab as one scrolling column of switches, buttons and a status text. Start
 * and Stop send intents to MonitorService; the test buttons call the running instance through
 * MonitorService.current via lab(), which toasts the outcome. refresh() rebuilds the status each
 * second from the service and the saved "lastResult". Export picks a file with the document picker
 * (request 401) and writes the zip on RoadApi.IO; clearing also runs there. Results return to the
 * UI thread with runOnUiThread. Vehicle mode and audio start from the "lab" preferences; the CSV
 * switch starts off.
 */
package org.elvenor.detection;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/** The Detection Lab: runs MonitorService in lab mode for tests, replays and recordings. */
public final class MainActivity extends FormActivity {
    /**
     * Filled by refresh(), once in onCreate and then on every tick.
     */
    TextView status;
    Switch motorcycle, record, audio;

    /**
     * The same "lab" preferences that BootRecovery reads on boot.
     */
    SharedPreferences lab() { return getSharedPreferences("lab", MODE_PRIVATE); }

    Switch option(String label, boolean checked) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setChecked(checked);
        content.addView(view);
        return view;
    }

    /** Runs a service call; a missing service or a refusal is told to the user. */
    void lab(String done, BooleanSupplier call) {
        MonitorService monitor = MonitorService.current;
        // The call runs only when a service is present and running; its false result shows the
        // refusal text instead of done.
        if (monitor == null || !monitor.running) toast("Start lab monitoring first");
        else toast(call.getAsBoolean() ? done : "Refused: finish the current warning, review, replay or recording first");
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(244, 247, 250));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(24), dp(20), dp(32));
        scroll.addView(content);
        setContentView(scroll);

        text("Detection Lab", 28);
        text("Lab monitoring is local and test-only: warnings here never send real alerts.", 14);
        motorcycle = option("Motorcycle mode (otherwise Car)",
                "Motorcycle".equals(lab().getString("vehicleMode", "Car")));
        record = option("Record raw sensor CSV", false);
        audio = option("Microphone test (levels only, no audio saved)", lab().getBoolean("desiredAudio", false));
        audio.setOnCheckedChangeListener((ignored, enabled) -> {
            // Enabling the switch asks for the permission under request code 301; start() checks
            // the grant again, so a switch left on without it starts without audio.
            if (enabled && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 301);
        });
        // A second start while running is how a restart recovery gets location and audio back.
        button("Start lab monitoring / Resume full monitoring", this::start);
        // Sends the STOP action to the service with startService.
        button("Stop monitoring", () -> startService(new Intent(this, MonitorService.class).setAction("STOP")));

        text("Tests", 22);
        button("Still check (calibrate 10 s)", () -> lab("Keep the phone still for 10 seconds", () -> {
            MonitorService monitor = MonitorService.current;
            monitor.calibrate();
            // Success is judged by calibrationUntil being set; if calibrate() left it at 0 or
            // below, the refusal text is shown.
            return monitor.calibrationUntil > 0;
        }));
        button("Replay synthetic phone drop", () -> lab("Replaying a synthetic drop", () -> MonitorService.current.replayMotion(true)));
        button("Replay synthetic shake", () -> lab("Replaying a synthetic shake", () -> MonitorService.current.replayMotion(false)));
        button("Start driving protection manually", () -> lab("Driving protection started", () -> MonitorService.current.manualDrivingStart()));
        button("Pause driving protection", () -> lab("Driving protection paused", () -> {
            // pauseDriving() gives no result, so this test always reports done.
            MonitorService.current.pauseDriving();
            return true;
        }));
        button("Replay buffered crash window", () -> lab("Replaying a buffered crash window", () -> MonitorService.current.replayDrivingWindow()));

        text("Status", 22);
        status = text("", 14);
        text("Logs", 22);
        button("Export logs (zip)", () -> {
            try {
                // The chosen document's URI arrives in onActivityResult under request 401; a
                // missing picker throws and is shown as a toast.
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                        .putExtra(Intent.EXTRA_TITLE, "road-safety-lab.zip"), 401);
            } catch (RuntimeException error) { toast("No file picker available"); }
        });
        // Clearing deletes files, so it runs on RoadApi.IO and toasts back on the UI thread.
        button("Clear lab data", () -> RoadApi.IO.execute(() -> {
            LabStore.clear(this);
            runOnUiThread(() -> toast("Lab data cleared"));
        }));
        refresh();
    }

    void start() {
        // Audio is requested only when the switch is on and the permission is already granted.
        boolean wantsAudio = audio.isChecked()
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // product false selects lab mode; placement comes from the saved preference, default
        // Pocket, since this page has no control for it.
        Intent intent = new Intent(this, MonitorService.class).setAction("START")
                .putExtra("mode", motorcycle.isChecked() ? "Motorcycle" : "Car")
                .putExtra("placement", lab().getString("phonePlacement", "Pocket"))
                .putExtra("record", record.isChecked())
                .putExtra("audio", wantsAudio)
                .putExtra("product", false);
        // A refused foreground start is shown to the user instead of crashing the page.
        try { startForegroundService(intent); }
        catch (RuntimeException error) { toast("Lab monitoring could not start: " + error.getMessage()); }
    }

    void refresh() {
        MonitorService monitor = MonitorService.current;
        String last = lab().getString("lastResult", "No test result yet");
        // Without a running service only the saved last result is shown.
        status.setText(monitor == null ? "Monitoring stopped\n\nLast result: " + last
                : monitor.status() + "\n\nACTIVITY: " + monitor.travelText() + "\n\n"
                + monitor.drivingText() + "\n\nLast result: " + last);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only an export result that carries a target URI is handled; a cancelled picker or any
        // other request is ignored.
        if (request != 401 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri target = data.getData();
        RoadApi.IO.execute(() -> {
            String message;
            // The stream is closed by try-with-resources; any failure while opening or zipping
            // becomes the toast text.
            try (OutputStream out = getContentResolver().openOutputStream(target)) {
                LabStore.export(this, out);
                message = "Logs exported";
            } catch (Exception error) {
                message = "Export failed: " + error.getMessage();
            }
            // A final copy, because the lambda cannot capture message, which is assigned in two
            // branches.
            String shown = message;
            runOnUiThread(() -> toast(shown));
        });
    }
}
