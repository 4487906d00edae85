/*
 * Runnable that hands its captured cache, nullable key, shared IntRef counter, position, list,
 * adapter, text view and date format to MainActivity.lambda168 when run, with no work of its own.
 */
package com.brarerio.claudereader

internal class MainActivityLambda168(
    private val cache: Cache,
    private val key: String?,
    private val counter: kotlin.jvm.internal.Ref.IntRef,
    private val position: Int,
    private val activity: MainActivity,
    private val label: String,
    private val detail: String,
    private val sessions: List<Any?>,
    private val adapter: android.widget.ArrayAdapter<Any?>,
    private val view: android.widget.TextView,
    private val format: java.text.SimpleDateFormat
) : Runnable {
    override fun run() {
        MainActivity.lambda168(cache, key, counter, position, activity, label, detail, sessions, adapter, view, format)
    }
}
