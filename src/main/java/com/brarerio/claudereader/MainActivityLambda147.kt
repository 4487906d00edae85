/*
 * Runnable that, when run, passes its captured values to MainActivity.lambda147; counter is a
 * mutable IntRef box, so changes made through it are shared with whoever created this.
 */
package com.brarerio.claudereader

internal class MainActivityLambda147(
    private val counter: kotlin.jvm.internal.Ref.IntRef,
    private val position: Int,
    private val sessions: List<Any?>,
    private val folders: List<Any?>,
    private val adapter: android.widget.ArrayAdapter<Any?>,
    private val view: android.widget.TextView,
    private val title: String,
    private val activity: MainActivity,
    private val subtitle: String,
    private val format: java.text.SimpleDateFormat
) : Runnable {
    override fun run() {
        MainActivity.lambda147(counter, position, sessions, folders, adapter, view, title, activity, subtitle, format)
    }
}
