/*
 * Handles push events. A new token is stored and marked dirty for the next sync. An incoming
 * message, while an account is connected, shows a generic notification keyed by its incident id
 * and then starts a sync. The notification carries no incident details; the sync fetches the
 * current state.
 */
package org.elvenor.detection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class RoadPushService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        RoadApi.prefs(this).edit().putString("pushToken", token).putBoolean("pushDirty", true).apply();
        RoadApi.sync(this);
    }
    @Override public void onMessageReceived(RemoteMessage message) {
        if (!RoadApi.connected(this)) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("contacts", "Contact incident alerts",
                NotificationManager.IMPORTANCE_HIGH));
        // Uses the same channel, request code and notification id 80 as RoadApi.sync, so a sync
        // notification for the same incident id replaces this one.
        var open = PendingIntent.getActivity(this, 80,
                new Intent(this, HomeActivity.class).putExtra("page", "People"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // A message without an incident key stops here with no notification and no sync, although
        // the channel has already been created.
        String id = message.getData().get("incident");
        if (id == null) return;
        try {
            nm.notify(id, 80, new Notification.Builder(this, "contacts")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Road Safety · contact incident update")
                .setContentText("Open to verify current status, time and location, and respond.")
                .setContentIntent(open).setAutoCancel(true).build());
        } catch (SecurityException ignored) { }
        RoadApi.sync(this);
    }
}
