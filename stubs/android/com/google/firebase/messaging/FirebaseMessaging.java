// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: a plain local replacement, not the
// real library. There is no push service: the token is a random id made once for this install
// and kept in the app's preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Context context;
    private String token;

    private FirebaseMessaging(Context context) { this.context = context; }

    // Needs the default app, as the real one does.
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    public Task<String> getToken() { return Tasks.forResult(token()); }

    private synchronized String token() {
        if (token != null) return token;
        SharedPreferences p = context == null ? null : context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE);
        token = p == null ? null : p.getString("token", null);
        if (token == null) {
            byte[] b = new byte[24];
            new SecureRandom().nextBytes(b);
            token = "local:" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            if (p != null) p.edit().putString("token", token).apply();
        }
        return token;
    }
}
