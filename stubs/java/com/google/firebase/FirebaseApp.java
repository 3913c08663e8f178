// Stand-in for Firebase's FirebaseApp (Firebase is not served by any registry here): it keeps the
// application context and options so that the messaging stand-in can issue a token.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context; this.options = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        // A second call replaces the instance in this stub, unlike Firebase, which throws.
        instance = new FirebaseApp(context.getApplicationContext(), options);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("FirebaseApp is not initialized");
        return instance;
    }

    public Context getApplicationContext() { return context; }
    public FirebaseOptions getOptions() { return options; }
}
