/*
 * Runnable that forwards its captured activity, nullable key, session and folder lists, ChatItem
 * and date, time and text strings to MainActivity.lambda253 when run.
 */
package com.brarerio.claudereader

internal class MainActivityLambda253(
    private val activity: MainActivity,
    private val key: String?,
    private val name: String,
    private val sessions: List<Any?>,
    private val folders: List<Any?>,
    private val item: ChatItem,
    private val date: String,
    private val time: String,
    private val label: String,
    private val detail: String,
    private val extra: String
) : Runnable {
    override fun run() {
        MainActivity.lambda253(activity, key, name, sessions, folders, item, date, time, label, detail, extra)
    }
}
