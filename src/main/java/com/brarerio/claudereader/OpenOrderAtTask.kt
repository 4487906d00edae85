/*
 * Opens a work order's chat at its newest stored item.
 */
package com.brarerio.claudereader

/**
 * Holds every argument of MainActivity.openOrderAt so that the call can be handed on as a
 * Runnable. Each time run is called, it passes them through unchanged and in the same order.
 */
internal class OpenOrderAtTask(
    private val activity: MainActivity,
    private val session: String?,
    private val title: String,
    private val sessions: List<Any?>,
    private val folders: List<Any?>,
    private val item: ChatItem,
    private val date: String,
    private val time: String,
    private val label: String,
    private val detail: String,
    private val orderId: String
) : Runnable {
    override fun run() {
        MainActivity.openOrderAt(activity, session, title, sessions, folders, item, date, time, label, detail, orderId)
    }
}
