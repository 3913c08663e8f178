// Stand-in for Firebase Cloud Messaging's service (not served by any registry here): a plain
// Service whose callbacks a run calls directly to hand in a token or a message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) { }
    public void onMessageReceived(RemoteMessage message) { }
    @Override public IBinder onBind(Intent intent) { return null; }
}
