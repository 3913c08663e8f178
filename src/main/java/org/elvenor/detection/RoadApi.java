/*
 * Talks to a configured HTTPS server using a stored bearer token, and queues incidents on the
 * phone until they are handled. The network and file work queued here runs on the single-thread IO
 * executor, one task at a time in submission order, and request posts its result back to the main
 * thread. Incidents are written to an incident-outbox directory. sync uploads dirty settings and
 * queued incidents, polls the incident list, notifies about contacts' new open incidents and
 * optionally uploads one diagnostic file. The "road" preferences and the volatile status text are
 * the state these calls share.
 */
package org.elvenor.detection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoadApi {
    /**
     * Called on the main thread with the parsed response, or with null and the exception message
     * on failure; that message can itself be null.
     */
    interface Reply { void done(JSONObject response, String error); }
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("road", Context.MODE_PRIVATE);
    }
    static boolean connected(Context c) {
        return !prefs(c).getString("token", "").isEmpty() && !prefs(c).getString("server", "").isEmpty();
    }

    static final ExecutorService IO =
            Executors.newSingleThreadExecutor();
    static volatile String status = "Account not connected";
    static void request(Context c, String method, String path, JSONObject body, Reply reply) {
        // The application context keeps the queued task from holding the caller's Context.
        Context app = c.getApplicationContext();
        IO.execute(() -> {
            JSONObject result = null; String error = null;
            try { result = call(app, method, path, body); } catch (Exception e) { error = e.getMessage(); }
            JSONObject r = result; String message = error;
            new Handler(Looper.getMainLooper()).post(() -> reply.done(r, message));
        });
    }
    static JSONObject call(Context c, String method, String path, JSONObject body) throws Exception {
        SharedPreferences p = prefs(c); String base = p.getString("server", "");
        URI uri = new URI(base);
        // path is appended directly to base, so bases with user info, a query or a fragment are
        // refused along with any non-HTTPS base.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null ||
                uri.getQuery() != null || uri.getFragment() != null) throw new IOException("Configure a valid HTTPS server first");
        // Trailing slashes are trimmed so that joining with a path that starts with a slash yields
        // no double slash.
        HttpURLConnection conn = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + path).openConnection();
        // Redirects are not followed, so a 3xx reply ends as a failure rather than a request to
        // another location.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(10_000); conn.setReadTimeout(15_000); conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json");
        String token = p.getString("token", "");
        if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) { conn.setDoOutput(true); try (OutputStream out = conn.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
            // Replies of 400 or more are read from getErrorStream, which may be null. An empty
            // body then fails JSON parsing and surfaces as a JSONException.
            int code = conn.getResponseCode(); InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            var bytes = new ByteArrayOutputStream(); if (in != null) try (in) {
                byte[] buffer = new byte[4096]; int n; while ((n = in.read(buffer)) != -1) {
                    // The limit is checked before each write, so the buffered body never passes
                    // 1,000,000 bytes.
                    if (bytes.size() + n > 1_000_000) throw new IOException("Response too large");
                    bytes.write(buffer, 0, n);
                }
            }
            JSONObject value = new JSONObject(bytes.toString("UTF-8"));
            // The server's "error" field, when present, becomes the exception message that callers
            // store in status.
            if (code < 200 || code >= 300) throw new IOException(value.optString("error", "Server returned " + code));
            return value;
        } finally { conn.disconnect(); }
    }
    /**
     * Pairs arguments as key, value; obj("id", id) gives {"id": id}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    static JSONObject obj(Object... parts) {
        JSONObject j = new JSONObject(); try {
            for (int i = 0; i < parts.length; i += 2) j.put((String) parts[i], parts[i + 1]);
        } catch (JSONException e) { throw new IllegalArgumentException(e); } return j;
    }

    static void resolveIncident(Context c, String id) {
        // The flag is saved before any network work, so current and later syncs delete this
        // incident's outbox file even if the server call fails.
        prefs(c).edit().putBoolean("resolved_" + id, true).apply();
        IO.execute(() -> {
            File pending = new File(c.getFilesDir(), "incident-outbox/" + id + ".json");
            // wasPending records whether the incident was still queued locally, and this picks the
            // failure message.
            boolean wasPending = pending.exists(); pending.delete();
            // A failure is only recorded in status, because the local flag has already closed the
            // incident on this phone.
            if (connected(c)) try { call(c, "POST", "/v1/resolve", obj("id", id)); }
            catch (Exception e) { status = wasPending
                ? "Local queued incident cancelled; server resolution may be pending"
                : "Local incident closed; could not confirm server closure. Retry in People."; }
        });
    }

    static void queueIncident(Context c, JSONObject incident) {
        // Account phone and server are read on the caller's thread and stamped into the record, so
        // sync uploads it only while that same account and server are configured.
        String owner = prefs(c).getString("phone", "");
        String accountServer = prefs(c).getString("server", "");
        IO.execute(() -> {
            try {
                File dir = new File(c.getFilesDir(), "incident-outbox"); dir.mkdirs();
                // At 50 entries the new incident is not saved and status reports the outbox as
                // full; sync still runs.
                if (dir.list() != null && dir.list().length >= 50) throw new IOException("Incident outbox full");
                incident.put("account", owner);
                incident.put("accountServer", accountServer);
                // A wall-clock time 120 s ahead; sync strips it, along with the account fields,
                // before upload.
                incident.put("fallback_after_ms", System.currentTimeMillis() + 120_000);
                // Named by incident id, the same name that resolveIncident and the poll cleanup in
                // sync delete.
                File dest = new File(dir, incident.getString("id") + ".json"); write(dest, incident);
                status = "Incident queued on phone; delivery not confirmed";
            } catch (Exception e) { status = "Could not save alert: " + e.getMessage(); }
            // Runs even after a failed save. Its own network task queues behind this one on the
            // single thread.
            sync(c);
        });
    }

    /**
     * The content is written to a .tmp sibling and flushed to disk before the rename, so the .json
     * name appears only with complete content. A failed rename throws IOException.
     */
    static void write(File dest, JSONObject data) throws IOException {
        File tmp = new File(dest.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data.toString().getBytes(StandardCharsets.UTF_8)); out.getFD().sync();
        }
        if (!tmp.renameTo(dest)) throw new IOException("Cannot save record");
    }

    static JSONObject read(File f) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Set before a sync task is queued and cleared in that task's finally block. A sync call in
     * between returns at once and is not rerun later.
     */
    static volatile boolean syncing;
    /** Best-effort push of queued phone-owned records and polling of incident updates. */
    static synchronized void sync(Context context) {
        final Context c = context.getApplicationContext();
        if (syncing) return;
        if (!connected(c)) {
            // Without an account, only the SmsFallback.offline step is queued, and syncing is left
            // unset.
            IO.execute(() -> SmsFallback.offline(c));
            return;
        }
        syncing = true;
        IO.execute(() -> {
            try {
                String owner = prefs(c).getString("phone", "");
                // Each dirty flag is cleared only after its POST succeeds. A failure jumps to the
                // outer catch and skips uploads and polling for this run.
                if (prefs(c).getBoolean("pushDirty", false)) {
                    call(c, "POST", "/v1/push-token", obj("token", prefs(c).getString("pushToken","")));
                    prefs(c).edit().putBoolean("pushDirty", false).apply();
                }
                if (prefs(c).getBoolean("contactsDirty", false)) {
                    JSONArray phones = new JSONArray();
                    // Contacts are stored as one string split on newlines, commas or semicolons;
                    // "a, b;;c" gives a, b and c after trimming.
                    for (String n : prefs(c).getString("contacts", "").split("[\\n,;]+"))
                        if (!n.trim().isEmpty()) phones.put(n.trim());
                    call(c, "POST", "/v1/contacts", obj("phones",phones));
                    prefs(c).edit().putBoolean("contactsDirty", false).apply();
                }
                File[] queued = new File(c.getFilesDir(), "incident-outbox").listFiles();
                String refused = null;
                if (queued != null) for (File f : queued) {
                    if (!f.getName().endsWith(".json")) continue;
                    try {
                        JSONObject j = read(f);
                        // Incidents resolved on this phone are deleted from the outbox without
                        // being uploaded.
                        if (prefs(c).getBoolean("resolved_" + j.optString("id"), false)) { f.delete(); continue; }
                        // Records saved under another account or server stay in the outbox
                        // untouched.
                        if (!owner.equals(j.optString("account")) || !j.optString("accountServer")
                                .equals(prefs(c).getString("server", ""))) continue;
                        // The bookkeeping keys are removed only from the in-memory copy; the file
                        // on disk keeps them.
                        j.remove("account");
                        j.remove("accountServer");
                        j.remove("fallback_after_ms");
                        call(c, "POST", "/v1/incidents", j);
                        // Only records flagged phone_fallback_attempted are deleted right after
                        // upload; the others stay until the poll reports them done.
                        if (j.optBoolean("phone_fallback_attempted")) f.delete();
                    } catch (Exception e) {
                        // A record that is refused or unreadable stays queued and does not stop the
                        // others or the poll; a lost connection still fails the poll below.
                        refused = e.getMessage();
                    }
                }
                // The poll runs even after upload failures, and a failed poll sends the whole run
                // to the offline path.
                JSONObject result = call(c, "GET", "/v1/incidents", null);
                // The raw poll result is cached under "incidents".
                prefs(c).edit().putString("incidents", result.toString()).apply();
                JSONArray rows = result.optJSONArray("incidents");
                if (rows != null) SmsFallback.serverJobs(c, rows);
                SmsFallback.report(c);
                if (rows != null) for (int i = 0; i < rows.length(); i++) {
                    JSONObject j = rows.getJSONObject(i);
                    if (j.optBoolean("mine")) {
                        // One of the user's own incidents counts as done once it is responded to,
                        // resolved, or has any fallback entry past pending. Its outbox copy is
                        // then deleted.
                        boolean done = j.optBoolean("responded") || j.optString("state").equals("resolved");
                        JSONArray states = j.optJSONArray("fallback");
                        if (states != null) for (int n = 0; n < states.length(); n++)
                            if (!states.optJSONObject(n).optString("state").equals("pending")) done = true;
                        if (done) new File(c.getFilesDir(), "incident-outbox/" + j.optString("id") + ".json").delete();
                    }

                    // seen_<id> makes each contact's open incident notify at most once. It is set
                    // only after notify succeeds, so a SecurityException lets a later sync try
                    // again.
                    String key = "seen_" + j.getString("id");
                    if (!j.optBoolean("mine") && j.optString("state").equals("open")
                            && !prefs(c).getBoolean(key, false)) {
                        NotificationManager nm = c.getSystemService(NotificationManager.class);
                        nm.createNotificationChannel(new NotificationChannel("contacts", "Contact incident alerts",
                                NotificationManager.IMPORTANCE_HIGH));
                        // Request code 80 with FLAG_UPDATE_CURRENT reuses one PendingIntent that
                        // opens the People page. Notifications are tagged by incident id with id
                        // 80, so each incident gets its own entry.
                        var open = PendingIntent.getActivity(c, 80,
                                new Intent(c, HomeActivity.class).putExtra("page", "People"),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        try {
                            nm.notify(j.getString("id"), 80, new Notification.Builder(c, "contacts")
                                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                                .setContentTitle((j.optBoolean("test") ? "TEST · " : "") + "Contact may need help")
                                .setContentText(j.getString("phone") + " · Tap to view time/location and respond")
                                .setContentIntent(open).setAutoCancel(true).build());
                            prefs(c).edit().putBoolean(key, true).apply();
                        } catch (SecurityException ignored) { }
                    }
                }
                // Success is reported even if a queued record was refused, with the last refusal
                // message appended.
                status = "Server synced · " + DateFormat.getTimeInstance().format(new Date())
                        + " · inbox polling, not guaranteed instant delivery"
                        + (refused == null ? "" : " · A queued alert was not accepted: " + refused);
                // Diagnostic disclosure is optional and must never block incident
                // creation or synchronization. Network/request failure therefore
                // retries on the next automatic synchronization.
                try {
                    if (prefs(c).getBoolean("shareDiagnostics", false)) {
                        File[] files = new File(c.getFilesDir(), "confirmation-diagnostics").listFiles();
                        // A sibling .sent marker shows that a file was uploaded. The break limits
                        // each sync to one diagnostic upload.
                        if (files != null) for (File f : files) if (f.getName().endsWith(".json")
                                && !new File(f + ".sent").exists()) {
                            JSONObject diagnostic = read(f);
                            if (!diagnostic.optString("account").equals(owner) || !diagnostic.optString("accountServer")
                                    .equals(prefs(c).getString("server", ""))) continue;
                            diagnostic.remove("account");
                            diagnostic.remove("accountServer");
                            call(c, "POST", "/v1/diagnostics", diagnostic);
                            new File(f + ".sent").createNewFile();
                            break;
                        }
                    }
                } catch (Exception diagnosticError) {
                    status += " · Diagnostic upload pending: " + diagnosticError.getMessage();
                }
            } catch (Exception e) {
                // Any failure above, including the poll, runs SmsFallback.offline and leaves
                // undeleted outbox files for the next sync.
                SmsFallback.offline(c);
                status = "Not synced: " + e.getMessage() + ". Pending alerts remain on this phone.";
            } finally { syncing = false; }
        });
    }
}
