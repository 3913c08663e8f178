// Stand-in for Firebase Cloud Messaging's client (not served by any registry here). It issues one
// token per install and project, kept in this app's preferences; no push ever arrives through it.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) { this.app = app; }

    public static FirebaseMessaging getInstance() { return new FirebaseMessaging(FirebaseApp.getInstance()); }

    private SharedPreferences prefs() {
        return app.getApplicationContext().getSharedPreferences("firebase-stand-in", Context.MODE_PRIVATE);
    }

    public void setAutoInitEnabled(boolean enabled) { prefs().edit().putBoolean("autoInit", enabled).apply(); }

    public Task<String> getToken() {
        String token = prefs().getString("token", "");
        if (token.isEmpty()) {
            token = app.getOptions().getProjectId() + ":" + UUID.randomUUID();
            prefs().edit().putString("token", token).apply();
        }
        // This task is already complete in this stub, unlike Firebase, which fetches the token
        // asynchronously.
        return Tasks.forResult(token);
    }
}
