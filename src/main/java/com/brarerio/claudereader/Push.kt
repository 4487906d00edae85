/*
 * Push setup runs on background threads. start asks the relay for its Firebase config, starts the
 * default app from it, then passes the token to register. register reports the token to the relay
 * and sets active. PushService calls register again whenever the token rotates.
 */
package com.brarerio.claudereader

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

// Optional push delivery: fetch the Firebase config the relay serves, start the
// default Firebase app with it if none exists yet, and hand this device's token
// to the relay. Every failure is silent; polling covers it.
object Push {
    @Volatile var active = false

    fun start(context: Context) {
        val prefs = Prefs(context)
        if (!prefs.configured) return
        Thread {
            try {
                val cfg = Relay(prefs.url, prefs.key).pushConfig() ?: return@Thread
                // Looking first keeps a repeated start from initialising the default app a second
                // time.
                val existing = FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
                if (existing == null) {
                    FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
                        .setApiKey(cfg.getString("apiKey"))
                        .setApplicationId(cfg.getString("appId"))
                        .setProjectId(cfg.getString("projectId"))
                        .setGcmSenderId(cfg.getString("senderId"))
                        .build())
                }
                // Token delivery is asynchronous, so registration happens later on another thread,
                // after this try block has finished.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                    register(context, token)
                }
            } catch (_: Exception) {
                // No config, no Play Services, or no token: polling covers it.
            }
        }.start()
    }

    fun register(context: Context, token: String) {
        val prefs = Prefs(context)
        Thread {
            try { active = Relay(prefs.url, prefs.key).pushToken(token) }
            catch (_: Exception) { }
        }.start()
    }
}
