/*
 * Starts the background reader when the phone has started, if the user asked for that in Settings
 * and a relay is set.
 */
package com.brarerio.claudereader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = Prefs(context)
        if (!prefs.autoStart || !prefs.configured) return
        // Started from the background, so it has to come up as a foreground service.
        context.startForegroundService(Intent(context, ReaderService::class.java))
    }
}
