/*
 * Sets up push messaging at application start, using options read from a bundled
 * firebase-options.json asset. When a token is issued, it is stored with pushDirty set and a sync
 * is started, which uploads the token once an account is connected. A missing asset leaves push
 * off without any message. Any other setup failure is written to RoadApi.status as the exception's
 * class name.
 */
package org.elvenor.detection;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;

public final class RoadApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        try (InputStream in = getAssets().open("firebase-options.json")) {
            var bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) != -1) bytes.write(buf, 0, n);
            // The asset must supply the string fields applicationId, apiKey, projectId and
            // senderId. A missing field throws JSONException, which lands in the generic catch.
            JSONObject j = new JSONObject(bytes.toString("UTF-8"));
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(j.getString("applicationId"))
                    .setApiKey(j.getString("apiKey")).setProjectId(j.getString("projectId"))
                    .setGcmSenderId(j.getString("senderId")).build();
            FirebaseApp.initializeApp(this, options);
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                RoadApi.prefs(this).edit().putString("pushToken", token)
                        .putBoolean("pushDirty", true).apply();
                RoadApi.sync(this);
            });
        } catch (FileNotFoundException ignored) { }
        catch (Exception e) { RoadApi.status = "Push setup unavailable: " + e.getClass().getSimpleName(); }
    }
}
