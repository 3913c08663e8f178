/*
 * Registers and unregisters activity-recognition updates from Google Play services on behalf of
 * `MonitorService`. The updates arrive as broadcasts to `TravelReceiver`, and a readable status
 * string reports progress. `start` checks the runtime permission on API 29+ and Play services
 * availability, then requests updates at 5 s. `stop` sets `stopped` before removing the updates.
 * This handles a stop that lands before the request's success callback: that callback then removes
 * the registration instead of reporting it active.
 */
package org.elvenor.detection;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

final class TravelMonitor {
    private final MonitorService service;
    String status = "Activity recognition not started";
    private ActivityRecognitionClient client;
    private PendingIntent callback;
    private boolean stopped;

    TravelMonitor(MonitorService service) { this.service = service; }

    /**
     * Every call builds an equal PendingIntent (same receiver, action and request code 50). This
     * lets `TravelReceiver` unregister with a freshly built one that matches the registration. On
     * API 31+ the intent is marked mutable so the result extras can be added to it.
     */
    static PendingIntent callback(Context context) {
        Intent intent = new Intent(context, TravelReceiver.class)
                .setAction("org.elvenor.detection.ACTIVITY_RESULT");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getBroadcast(context, 50, intent, flags);
    }

    void start() {
        // The permission is a runtime permission only from API 29, so older versions skip this
        // check.
        if (Build.VERSION.SDK_INT >= 29 &&
                service.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) !=
                        PackageManager.PERMISSION_GRANTED) {
            status = "Allow Physical activity permission to test Walking / Driving";
            return;
        }
        int availability = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(service);
        // Any code other than SUCCESS stops setup here, and the numeric code is shown in the
        // status.
        if (availability != ConnectionResult.SUCCESS) {
            status = "Activity service unavailable (Google Play services code "
                    + availability + "); motion tests still work";
            return;
        }
        client = ActivityRecognition.getClient(service);
        callback = callback(service);
        status = "Requesting activity updates…";
        try {
            // The 5000 ms interval is only a request, so delivery may be slower or faster.
            client.requestActivityUpdates(5_000, callback)
                    .addOnSuccessListener(unused -> {
                        // If `stop` ran while the request was pending, `remove` found no
                        // registration yet, so it is removed here.
                        if (stopped) remove();
                        else status = "Activity recognition active · 5s requested, "
                                + "actual interval varies";
                    })
                    .addOnFailureListener(error -> {
                        if (!stopped) status = "Activity recognition failed: "
                                + error.getMessage();
                    });
        } catch (SecurityException e) {
            status = "Physical activity permission unavailable";
        }
    }

    void stop() {
        stopped = true;
        remove();
    }

    private void remove() {
        // Does nothing if `start` returned before creating the client and callback.
        if (client == null || callback == null) return;
        try {
            // A failed removal is logged with only the exception class name, and a
            // SecurityException is ignored.
            client.removeActivityUpdates(callback).addOnFailureListener(error ->
                    LabStore.event(service, "activity_stop_failed",
                            error.getClass().getSimpleName()));
        } catch (SecurityException ignored) {}
    }
}
