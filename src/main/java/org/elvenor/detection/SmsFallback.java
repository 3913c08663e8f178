/*
 * Sends emergency text messages from the phone's own SMS service. Each job is a JSON file in the
 * sms-outbox folder, and its state field moves from claim_pending or attempting to phone_sent,
 * phone_failed or delivery_unknown. serverJobs claims jobs listed on the user's own open incidents
 * before sending them, and offline texts the configured contacts once an unsent incident's
 * fallback time has passed. send hands each message part to SmsResultReceiver for status updates,
 * and report posts final states back to the server account that the job belongs to.
 */
package org.elvenor.detection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SmsFallback {
    /**
     * This returns a text for the user, and enabled() checks that text's exact prefix, so changing
     * the wording changes whether SMS is enabled.
     */
    static String readiness(Context context) {
        if (context.checkSelfPermission(android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED)
            return "SMS permission not granted";
        if (SubscriptionManager.getDefaultSmsSubscriptionId() < 0)
            return "Choose a default SMS SIM in Android settings";
        return "Phone SMS available; carrier charges may apply";
    }

    static boolean enabled(Context context) {
        return RoadApi.prefs(context).getBoolean("live", false) &&
                readiness(context).startsWith("Phone SMS available");
    }

    static File directory(Context context) {
        File directory = new File(context.getFilesDir(), "sms-outbox");
        directory.mkdirs(); return directory;
    }

    static void serverJobs(Context context, JSONArray incidents) throws Exception {
        if (!enabled(context)) return;
        for (int index = 0; index < incidents.length(); index++) {
            JSONObject incident = incidents.getJSONObject(index);
            // Missing test flags count as true, so an incident is only handled when it is
            // explicitly marked as not a test.
            if (RoadApi.prefs(context).getBoolean("resolved_" + incident.optString("id"), false) ||
                    incident.optBoolean("test", true) ||
                    !incident.optBoolean("mine") || !incident.optString("state").equals("open") ||
                    incident.optJSONArray("sms_jobs") == null) continue;
            JSONArray jobs = incident.optJSONArray("sms_jobs");
            for (int jobIndex = 0; jobIndex < jobs.length(); jobIndex++) {
                JSONObject job = jobs.getJSONObject(jobIndex);
                File file = new File(directory(context), job.getString("id") + ".json");
                // An existing file means this install already took the job, so each job id is
                // attempted at most once here.
                if (file.exists()) continue;
                // The job is written before the claim request, so a crash or failed request still
                // leaves a record that report can send back.
                job.put("state", "claim_pending");
                job.put("server", RoadApi.prefs(context).getString("server", ""));
                job.put("account", RoadApi.prefs(context).getString("phone", ""));
                RoadApi.write(file, job);
                try {
                    JSONObject claimed = RoadApi.call(context, "POST", "/v1/sms/claim",
                            RoadApi.obj("id", job.getString("id")));
                    claimed.put("state", "attempting");
                    claimed.put("server", job.getString("server"));
                    claimed.put("account", job.getString("account"));
                    RoadApi.write(file, claimed);
                    send(context, file, claimed);
                } catch (Exception error) {
                    // This state is also set when the claim request fails or send throws a
                    // non-runtime exception.
                    job.put("state", "delivery_unknown"); RoadApi.write(file, job);
                }
            }
        }
    }

    static void send(Context context, File file, JSONObject job) throws Exception {
        if (!enabled(context)) return;
        String id = job.getString("id");
        SmsManager manager = SmsManager.getDefault();
        ArrayList<String> parts = manager.divideMessage(job.getString("text"));
        // The part count and an empty sent list are saved before sending, because
        // SmsResultReceiver marks the job phone_sent only once the sent list covers every part.
        job.put("parts", parts.size()); job.put("sent", new JSONArray());
        job.put("state", "attempting"); RoadApi.write(file, job);
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            // Every PendingIntent shares request code 0, so the id/part data URI is what keeps
            // them separate. Without it, FLAG_UPDATE_CURRENT would merge them into one.
            Intent intent = new Intent(context, SmsResultReceiver.class)
                    .setAction("org.elvenor.SMS_SENT")
                    .setData(Uri.parse("elvenor://sms/" + id + "/" + i))
                    .putExtra("id", id).putExtra("part", i);
            sentIntents.add(PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            // No delivery intents are passed, so only the phone's send result is tracked.
            manager.sendMultipartTextMessage(job.getString("phone"), null, parts,
                    sentIntents, null);
        } catch (RuntimeException error) {
            job.put("state", "phone_failed");
            job.put("error", error.getClass().getSimpleName());
            RoadApi.write(file, job);
            RoadApi.status = "SMS failed; review phone/SIM permissions";
        }
    }

    /**
     * Only terminal states are reported, and only for jobs that are not offline and belong to the
     * current server and account. The reported flag stops duplicate posts. A file that fails is
     * skipped and tried again on the next call.
     */
    static void report(Context context) {
        File[] files = directory(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.getName().endsWith(".json")) continue;
            try {
                JSONObject job = RoadApi.read(file);
                String state = job.optString("state");
                if (!job.optBoolean("reported") && !job.optBoolean("offline") &&
                        Arrays.asList("phone_sent", "phone_failed", "delivery_unknown")
                        .contains(state) &&
                        job.optString("server").equals(
                                RoadApi.prefs(context).getString("server", "")) &&
                        job.optString("account").equals(
                                RoadApi.prefs(context).getString("phone", ""))) {
                    RoadApi.call(context, "POST", "/v1/sms/result",
                            RoadApi.obj("id", job.getString("id"), "state", state));
                    job.put("reported", true); RoadApi.write(file, job);
                }
            } catch (Exception ignored) {}
        }
    }

    // Final transport fallback: a single phone SMS attempt per pending incident once its fallback time has passed.
    static void offline(Context context) {
        if (!enabled(context)) return;
        File[] incidents = new File(context.getFilesDir(), "incident-outbox").listFiles();
        if (incidents == null) return;
        for (File file : incidents) {
            if (!file.getName().endsWith(".json")) continue;
            try {
                JSONObject incident = RoadApi.read(file);
                // Incidents that are resolved, not explicitly marked as non-tests, already
                // attempted, not yet due, or from another server or account are skipped.
                if (RoadApi.prefs(context).getBoolean("resolved_" + incident.optString("id"), false) ||
                        incident.optBoolean("test", true) ||
                        incident.optBoolean("phone_fallback_attempted") ||
                        System.currentTimeMillis() < incident.optLong("fallback_after_ms") ||
                        !incident.optString("accountServer").equals(
                                RoadApi.prefs(context).getString("server", "")) ||
                        !incident.optString("account").equals(
                                RoadApi.prefs(context).getString("phone", "")))
                    continue;
                String configured = RoadApi.prefs(context).getString("contacts", "");
                if (configured.isEmpty()) continue;
                // The attempted flag is saved before any message goes out, so a crash partway
                // through never texts the contacts a second time.
                incident.put("phone_fallback_attempted", true);
                RoadApi.write(file, incident);
                // The occurred field is in seconds and is converted to milliseconds for Date.
                String body = "Road Safety: possible accident involving " +
                        incident.optString("account") + " at " +
                        new Date((long) (incident.optDouble("occurred") * 1000));
                body += ". App delivery unavailable. ";
                JSONObject location = incident.optJSONObject("location");
                body += location == null ? "Location unavailable." :
                        "https://maps.google.com/?q=" + location.optDouble("latitude") + "," +
                                location.optDouble("longitude") + " (fix age " +
                                location.optDouble("age_s") + "s, accuracy " +
                                location.optDouble("accuracy_m") + "m).";
                body += " Please contact them. Ambulance dispatch not confirmed.";
                // Contacts may be separated by newlines, commas or semicolons, and each non-empty
                // entry gets its own job and UUID file.
                for (String raw : configured.split("[\\n,;]+")) {
                    if (raw.trim().isEmpty()) continue;
                    String id = UUID.randomUUID().toString();
                    JSONObject job = RoadApi.obj("id", id,
                            "phone", PhoneNumbers.normalize(raw.trim()),
                            "text", body, "offline", true, "state", "attempting");
                    File outFile = new File(directory(context), id + ".json");
                    RoadApi.write(outFile, job);
                    send(context, outFile, job);
                }
            } catch (Exception error) {
                RoadApi.status = "Offline SMS fallback failed: " + error.getMessage();
            }
        }
    }
}
