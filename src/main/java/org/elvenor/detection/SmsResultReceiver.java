/*
 * Records the phone's send result for each part of an SMS job started by SmsFallback.send, and
 * updates that job's file. Once the file is updated, it sets the shared status text and calls
 * SmsFallback.report so a final state reaches the server.
 */
package org.elvenor.detection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SmsResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("id");
        // Only a 36-character id made of hex digits and hyphens, the form of a UUID, is used to
        // build the file name.
        if (id == null || !id.matches("[a-fA-F0-9-]{36}"))
            return;
        int result = getResultCode();
        int part = intent.getIntExtra("part", -1);
        // goAsync keeps the broadcast alive while the file work runs on the IO executor, and
        // finish in finally releases it on every path.
        PendingResult pending = goAsync();
        RoadApi.IO.execute(() -> {
            try {
                File file = new File(SmsFallback.directory(context), id + ".json");
                JSONObject job = RoadApi.read(file);
                JSONArray sent = job.optJSONArray("sent");
                if (sent == null) sent = new JSONArray();
                // One failing part marks the whole job failed, and a later successful part cannot
                // undo that.
                if (result != Activity.RESULT_OK) job.put("state", "phone_failed");
                else {
                    boolean duplicate = false;
                    for (int i = 0; i < sent.length(); i++)
                        if (sent.optInt(i) == part) duplicate = true;
                    if (!duplicate) sent.put(part);
                    job.put("sent", sent);
                    // A job becomes phone_sent only when the number of distinct parts reported
                    // equals the stored part count. Duplicate callbacks are not counted twice.
                    if (sent.length() == job.optInt("parts") &&
                            !job.optString("state").equals("phone_failed"))
                        job.put("state", "phone_sent");
                }
                RoadApi.write(file, job);
                RoadApi.status = job.optString("state").equals("phone_sent") ?
                        "SMS sent by phone; recipient delivery not confirmed" :
                        "SMS status: " + job.optString("state");
                SmsFallback.report(context);
            } catch (Exception ignored) {
                RoadApi.status = "Could not save SMS result";
            } finally {
                pending.finish();
            }
        });
    }
}
