/*
 * The one-shot unread check for when the reader service is not running: a push wake-up runs it,
 * it asks the relay for a summary and posts the unread count.
 */
package com.brarerio.claudereader

import android.app.NotificationManager
import android.content.Context

object BadgeJob {
    /**
     * Asks the relay once for what came after the newest seen message and posts the unread
     * count, or takes the notice away when nothing is new. Blocking; failures are silent.
     */
    fun checkNow(ctx: Context) {
        val prefs = Prefs(ctx)
        if (!prefs.configured) return
        // Chat titles arrive sealed, and this may run before anything else loaded the key.
        E2E.keyB64 = prefs.e2eKey
        try {
            val summary = Relay(prefs.url, prefs.key).summary(prefs.seenMap().values.maxOrNull() ?: 0L, "")
            // Each row's unread counts the shown messages after that newest seen id.
            val news = summary.sessions.filter { it.unread > 0 }
            val count = news.sumOf { it.unread }
            if (count == 0) ctx.getSystemService(NotificationManager::class.java).cancel(ReaderService.UNREAD)
            else ReaderService.alert(ctx, ReaderService.UNREAD,
                if (count == 1) "1 new message" else "$count new messages",
                news.joinToString(", ") { prefs.nameOf(it.session, bareTitle(it.title)) }, count)
        } catch (_: Exception) {}
    }
}
