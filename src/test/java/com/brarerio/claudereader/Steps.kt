/*
 * What the screen tests share: pointing the app at a relay stand-in, waiting for the app's
 * background work, and finding views.
 */
package com.brarerio.claudereader

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.RelayStandIn

/** The app's relay settings, pointing at the stand-in. */
fun connect(relay: RelayStandIn, key: String = "reader", replyKey: String = "writer") =
    Prefs(RuntimeEnvironment.getApplication()).apply { url = relay.url(); this.key = key; this.replyKey = replyKey }

/** Runs what the main thread has queued until ok() holds; fails after ten seconds. */
fun until(what: String, ok: () -> Boolean) {
    repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(20) }
    throw AssertionError("never: $what")
}

/** Taps the [n]th view showing [text] in the dialog, or its nearest tappable parent. */
fun tap(d: Dialog, text: String, n: Int = 0) {
    var v: View? = views(d.window!!.decorView).filter { (it as? TextView)?.text?.toString() == text }[n]
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    v!!.performClick()
}

/** v and every view under it. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
