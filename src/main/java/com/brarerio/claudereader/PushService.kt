/*
 * Handles Firebase callbacks. A rotated token goes straight to Push.register. A data message whose
 * kind is "new" wakes a running ReaderService to poll, or runs the badge check once; any other
 * kind is dropped.
 */
package com.brarerio.claudereader

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// A ping from the relay only says that a message has landed. A running
// ReaderService is told to poll now; otherwise the badge check runs once.
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) = Push.register(this, token)

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["kind"] != "new") return
        if (ReaderService.instance != null) ReaderService.send(this, "poll_now")
        else BadgeJob.checkNow(this)
    }
}
