/*
 * Static helpers that let Robolectric tests drive the app as Android, a user and a server would.
 * `server` starts a local HTTPS server script once per JVM and makes its certificate trusted
 * process-wide. `register`, `call` and `Peer` talk to that server. Sensor helpers add a fake
 * accelerometer and gyroscope and push readings while advancing the main looper's clock.
 * `activity` delivers activity-recognition results through the app's PendingIntent. The view
 * helpers find controls by exact text or hint with a depth-first search and click them. Tests call
 * `fresh`, `sensors` and `grant` before opening a screen or service.
 */
package org.elvenor.detection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as Android and a user would: screens, taps, sensors, activity results, server. */
final class AppDriver {
    private AppDriver() { }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Starts the server stand-in once per test JVM and trusts its certificate. */
    static synchronized String server() throws Exception {
        // The system property caches the base URL, and `synchronized` ensures concurrent first
        // callers start only one process.
        String base = System.getProperty("road.server");
        if (base != null) return base;
        Process process = new ProcessBuilder("python3", "stubs/server.py", "0", "target/server")
                .redirectError(new File("target/server.log")).start();
        // The server process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // The script's first output line is read as the base URL and its second as the path of the
        // PEM certificate.
        base = out.readLine();
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty keystore, so the server's certificate is the only
        // entry in it.
        trust.load(null, null);
        try (FileInputStream pem = new FileInputStream(out.readLine())) {
            trust.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        // Sets the default factory for every later `HttpsURLConnection` in the JVM, which covers
        // `call` here and any app code that uses the default.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        System.setProperty("road.server", base);
        return base;
    }

    /** Points the app at the stand-in and registers the number as this phone's owner. */
    static JSONObject register(String phone) throws Exception {
        // `commit` writes synchronously, so the server address and phone number are stored before
        // the registration request on the next line.
        RoadApi.prefs(app()).edit().putString("server", server()).putString("phone", phone).commit();
        // Fresh random install id and secret on each call, so every registration presents a new
        // install.
        JSONObject account = RoadApi.call(app(), "POST", "/v1/register", RoadApi.obj("phone", phone,
                "install", UUID.randomUUID().toString(), "secret", UUID.randomUUID() + "-" + UUID.randomUUID()));
        // The token from the reply is stored for the app's later authenticated calls.
        RoadApi.prefs(app()).edit().putString("token", account.getString("token")).commit();
        return account;
    }

    /** A second phone talking to the same server with its own token. */
    static final class Peer {
        final String phone, token, invitation;
        Peer(String phone) throws Exception {
            this.phone = phone;
            // Registers without a token, like a new phone, and keeps the token and invitation from
            // the reply.
            JSONObject account = AppDriver.call(null, "POST", "/v1/register", RoadApi.obj("phone", phone,
                    "install", UUID.randomUUID().toString(), "secret", UUID.randomUUID() + "-" + UUID.randomUUID()));
            token = account.getString("token");
            invitation = account.getString("invitation");
        }
        JSONObject call(String method, String path, JSONObject body) throws Exception {
            return AppDriver.call(token, method, path, body);
        }
    }

    /** What another phone's app sends, straight over HTTPS with that phone's token. */
    static JSONObject call(String token, String method, String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(server() + path).openConnection();
        connection.setRequestMethod(method);
        // A null token sends the request unauthenticated, as registration does.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            // Output must be enabled before the stream is opened; a null body sends nothing, as
            // for GET requests.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // Status 400 and above is read from the error stream; both kinds of reply must parse as
        // JSON.
        JSONObject reply = new JSONObject(new String((code >= 400 ? connection.getErrorStream()
                : connection.getInputStream()).readAllBytes(), StandardCharsets.UTF_8));
        // Server refusals surface as an exception carrying the reply's `error` text, so tests can
        // assert on them.
        if (code >= 400) throw new IllegalStateException(reply.getString("error"));
        return reply;
    }

    /** A phone that has been on for a while, with no service left from an earlier run. */
    static void fresh() throws Exception {
        // Clears the static service reference so a service from an earlier test is not reused,
        // then moves the clock on a minute.
        MonitorService.current = null;
        drain();
        idle(60_000);
    }

    /** Lets the IO thread and the main looper finish what they have, as often as they chain. */
    static void drain() throws Exception {
        // Four rounds cover work that hops between the IO executor and the main looper up to four
        // times; deeper chains are not awaited.
        for (int i = 0; i < 4; i++) {
            RoadApi.IO.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Advances the Robolectric clock and runs every main-looper task that falls due in that span.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void grant(String... permissions) { shadowOf(app()).grantPermissions(permissions); }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static MonitorService service(Intent intent) {
        MonitorService.current = null;
        MonitorService service = Robolectric.buildService(MonitorService.class, intent).create().get();
        // `create` alone does not start the service, so the start command is delivered explicitly
        // with start id 1.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** A phone with an accelerometer and a gyroscope, as the service finds them at create. */
    static void sensors() {
        SensorManager manager = app().getSystemService(SensorManager.class);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            // 78.4 is the range that the diagnostics inventory test expects to see printed.
            shadowOf(sensor).setMaximumRange(78.4f);
            shadowOf(manager).addSensor(sensor);
        }
    }

    static Intent start(boolean product) {
        return new Intent(app(), MonitorService.class).setAction("START").putExtra("mode", "Car")
                .putExtra("placement", "Pocket").putExtra("product", product);
    }

    /** One accelerometer reading, now, delivered to every registered listener. */
    static void accel(double x, double y, double z) {
        SensorManager manager = app().getSystemService(SensorManager.class);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The timestamp follows the test clock, so sensor times advance with `idle`.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{(float) x, (float) y, (float) z})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }

    /** Readings every 10 ms of the given vertical acceleration in g, advancing the clock. */
    static void hold(double g, long ms) {
        // Example: `hold(1, 500)` sends 50 readings of (0, 0, 9.80665) and advances 500 ms;
        // `hold(2.2, 10)` sends exactly one reading.
        for (long t = 0; t < ms; t += 10) { accel(0, 0, g * 9.80665); idle(10); }
    }

    /** An activity-recognition result, sent through the PendingIntent the app registered. */
    static void activity(int type, int confidence) throws Exception {
        ArrayList<DetectedActivity> list = new ArrayList<>();
        list.add(new DetectedActivity(type, confidence));
        // The result is packed under the extra that `ActivityRecognitionResult` extraction reads.
        Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(list, System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        TravelMonitor.callback(app()).send(app(), 0, result);
        // Idling runs the receiver on the main looper before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two confirming readings 2.5 s apart, as the classifier requires. */
    static void confirm(int type) throws Exception {
        activity(type, 90);
        idle(2_500);
        activity(type, 90);
    }

    /** A crash while driving as the phone sees it: confirmed Driving, then a drop and its landing. */
    static void crash() throws Exception {
        confirm(DetectedActivity.IN_VEHICLE);
        // Timeline: 5 s of rest at 1 g, 100 ms near free fall at 0.1 g, one 2.2 g reading, then
        // 3.1 s of rest, about 8.2 s in all.
        hold(1, 5_000); hold(0.1, 100); hold(2.2, 10); hold(1, 3_100);
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static void confirmDialog(String button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is checked first; if neither button text matches, nothing is clicked
        // and no error is raised.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
            if (dialog.getButton(which).getText().toString().equals(button)) dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View root, String label) {
        View view = find(root, label);
        // The failure message lists every visible text so a renamed control is easy to spot.
        if (view == null) throw new AssertionError("No control " + label + " in\n" + screen(root));
        view.performClick();
    }

    static void tap(Activity activity, String label) { tap(activity.getWindow().getDecorView(), label); }

    static View find(View root, String label) {
        // Matches the whole text exactly; the first match in depth-first order wins.
        return find(root, view -> view instanceof TextView && label.equals(((TextView) view).getText().toString()));
    }

    /** Types into the field that shows the hint. */
    static void type(Activity activity, String hint, String text) {
        ((EditText) find(activity.getWindow().getDecorView(), view -> view instanceof EditText
                && hint.equals(String.valueOf(((EditText) view).getHint())))).setText(text);
    }

    static View find(View root, Predicate<View> wanted) {
        // Pre-order search: the root itself is tested before its children, and null means no view
        // matched.
        if (wanted.test(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), wanted);
                if (found != null) return found;
            }
        return null;
    }

    static Switch toggle(Activity activity, String label) {
        return (Switch) find(activity.getWindow().getDecorView(), label);
    }

    static String screen(View root) {
        StringBuilder out = new StringBuilder();
        // Buttons appear bracketed, e.g. "[Stop monitoring]"; other views that are neither text
        // nor group add nothing.
        if (root instanceof TextView) out.append(root instanceof Button ? "[" : "")
                .append(((TextView) root).getText()).append(root instanceof Button ? "]" : "").append('\n');
        else if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(screen(((ViewGroup) root).getChildAt(i)));
        return out.toString();
    }

    static String screen(Activity activity) { return screen(activity.getWindow().getDecorView()); }

    static String labLog() throws Exception {
        File log = new File(app().getFilesDir(), "lab/events.log");
        // A missing log reads as an empty string rather than an error.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    static List<String> files(String dir) {
        String[] names = new File(app().getFilesDir(), dir).list();
        // A missing directory gives an empty list; names come in whatever order `File.list`
        // returns, so callers sort when order matters.
        return names == null ? new ArrayList<>() : List.of(names);
    }
}
