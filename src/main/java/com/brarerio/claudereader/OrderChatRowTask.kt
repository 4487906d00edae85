/*
 * Fills a work order's row with the newest message its chat has in the local copy.
 */
package com.brarerio.claudereader

internal class OrderChatRowTask(
    private val cache: Cache,
    private val session: String?,
    private val counter: kotlin.jvm.internal.Ref.IntRef,
    private val position: Int,
    private val activity: MainActivity,
    private val title: String,
    private val status: String,
    private val sessions: List<Any?>,
    private val adapter: android.widget.ArrayAdapter<Any?>,
    private val heading: android.widget.TextView,
    private val format: java.text.SimpleDateFormat
) : Runnable {
    override fun run() {
        MainActivity.fillOrderFromChat(cache, session, counter, position, activity, title, status, sessions, adapter, heading, format)
    }
}
