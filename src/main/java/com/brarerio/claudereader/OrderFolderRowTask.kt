/*
 * Fills a work order's row from its folder, for orders that have no chat yet.
 */
package com.brarerio.claudereader

internal class OrderFolderRowTask(
    private val counter: kotlin.jvm.internal.Ref.IntRef,
    private val position: Int,
    private val sessions: List<Any?>,
    private val folders: List<Any?>,
    private val adapter: android.widget.ArrayAdapter<Any?>,
    private val heading: android.widget.TextView,
    private val title: String,
    private val activity: MainActivity,
    private val status: String,
    private val format: java.text.SimpleDateFormat
) : Runnable {
    override fun run() {
        MainActivity.fillOrderFromFolder(counter, position, sessions, folders, adapter, heading, title, activity, status, format)
    }
}
