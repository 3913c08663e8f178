/*
 * Handles the boot broadcast: when shouldResume approves the "lab" preferences, it starts
 * MonitorService in the foreground with action RECOVER and the saved vehicle mode and phone
 * placement. If that start throws, a notice says protection did not resume. notice() builds either
 * the resumed or the failed message from its flag; both use notification id 4, so a later notice
 * replaces an earlier one, and a tap opens HomeActivity.
 */
package org.elvenor.detection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** "Resume after restart": restarts protection after boot, with motion and activity only. */
public final class BootRecovery extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        SharedPreferences lab = context.getSharedPreferences("lab", Context.MODE_PRIVATE);
        if (!shouldResume(lab)) return;
        try {
            // Car and Pocket are used when no vehicle mode or placement was ever saved.
            context.startForegroundService(new Intent(context, MonitorService.class)
                    .setAction("RECOVER")
                    .putExtra("mode", lab.getString("vehicleMode", "Car"))
                    .putExtra("placement", lab.getString("phonePlacement", "Pocket")));
        } catch (RuntimeException e) {
            // Starting the service can throw; the receiver then tells the user instead of failing
            // silently.
            notice(context, false);
        }
    }

    /** The Setup switch is on, setup was opened, and protection was not paused. */
    static boolean shouldResume(SharedPreferences lab) {
        // A missing "paused" counts as paused, as in MonitorService.onStartCommand.
        return lab.getBoolean("autoResume", true) && lab.getBoolean("setupOpened", false)
                && !lab.getBoolean("paused", true);
    }

    static void notice(Context context, boolean started) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The channel must exist before notify() on Android 8 and later, so it is created on every
        // call.
        nm.createNotificationChannel(new NotificationChannel("recovery", "Restart recovery",
                NotificationManager.IMPORTANCE_DEFAULT));
        // FLAG_UPDATE_CURRENT reuses the intent under request code 4; FLAG_IMMUTABLE keeps it from
        // being changed by whoever fires it.
        PendingIntent open = PendingIntent.getActivity(context, 4,
                new Intent(context, HomeActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String text = started
                ? "Resumed with motion and activity only. Open Road Safety to turn location back on."
                : "Protection could not resume after the restart. Open Road Safety and tap Start protection.";
        try {
            // setAutoCancel removes the notice on tap; a SecurityException from notify() is
            // dropped, so no notice shows.
            nm.notify(4, new Notification.Builder(context, "recovery")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(started ? "Road Safety resumed after restart"
                            : "Road Safety did not resume")
                    .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(open).setAutoCancel(true).build());
        } catch (SecurityException ignored) { }
    }
}
