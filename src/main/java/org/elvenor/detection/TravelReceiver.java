/*
 * Receives activity-recognition broadcasts and passes each result's confidences to the running
 * `MonitorService`'s `TravelClassifier`. When the classifier accepts a reading, the receiver
 * refreshes the service's driving activity and score summary and logs an observation event. If no
 * service is running, it unregisters the updates so further broadcasts stop.
 */
package org.elvenor.detection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public final class TravelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ActivityRecognitionResult.hasResult(intent)) return;
        MonitorService service = MonitorService.current;
        // `TravelMonitor.callback` rebuilds a PendingIntent equal to the one registered, so the
        // removal matches it without a reference to the original.
        if (service == null || !service.running) {
            try {
                ActivityRecognition.getClient(context)
                        .removeActivityUpdates(TravelMonitor.callback(context));
            } catch (SecurityException ignored) {}
            return;
        }
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result == null) return;
        int walking = result.getActivityConfidence(DetectedActivity.WALKING);
        int running = result.getActivityConfidence(DetectedActivity.RUNNING);
        int vehicle = result.getActivityConfidence(DetectedActivity.IN_VEHICLE);
        int cycling = result.getActivityConfidence(DetectedActivity.ON_BICYCLE);
        int still = result.getActivityConfidence(DetectedActivity.STILL);
        int foot = result.getActivityConfidence(DetectedActivity.ON_FOOT);
        int tilting = result.getActivityConfidence(DetectedActivity.TILTING);
        int unknown = result.getActivityConfidence(DetectedActivity.UNKNOWN);
        // Both timestamps use the elapsed-realtime clock, so the classifier's age and future
        // checks compare like with like. A rejected reading leaves the driving state, score text
        // and log untouched.
        if (service.travelClassifier.update(result.getElapsedRealtimeMillis(),
                SystemClock.elapsedRealtime(), walking, running, vehicle, cycling,
                still, foot, tilting, unknown)) {
            service.updateDrivingActivity();
            // The raw confidences are kept as text, including those the classifier's choice
            // ignored.
            service.travelScores = "Walking " + walking + " · vehicle " + vehicle +
                    " · still " + still + " · running " + running + " · cycling " +
                    cycling + " · on foot " + foot + " · handling " + tilting +
                    " · unknown " + unknown;
            LabStore.event(context, "activity_observation",
                    service.travelClassifier.label() + "; " +
                            service.travelScores + "; source=Google Play services");
        }
    }
}
