// Stand-in for Firebase's FirebaseApp: a plain local replacement, not the real library.
// It only records which apps have been initialised in this process.
package com.google.firebase;

import android.content.Context;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> APPS = new LinkedHashMap<>();

    private final Context context;
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        this.context = context;
        this.name = name;
        this.options = options;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (APPS) { return new ArrayList<>(APPS.values()); }
    }

    // Starts the default app; a second start of the same name is an error, as callers look first.
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (APPS) {
            if (APPS.containsKey(DEFAULT_APP_NAME))
                throw new IllegalStateException("FirebaseApp " + DEFAULT_APP_NAME + " already exists");
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            FirebaseApp a = new FirebaseApp(app, DEFAULT_APP_NAME, options);
            APPS.put(DEFAULT_APP_NAME, a);
            return a;
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (APPS) {
            FirebaseApp a = APPS.get(DEFAULT_APP_NAME);
            if (a == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
            return a;
        }
    }

    public String getName() { return name; }

    public Context getApplicationContext() { return context; }
}
