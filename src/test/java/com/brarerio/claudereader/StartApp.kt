/*
 * The start: runs the app in its host, Robolectric, against a relay (the stand-in), draws each
 * screen to a PNG under target/ and prints its visible text. It asserts nothing; see the README.
 *   -Drelay=URL -Dkey=K -DreplyKey=K   the relay (default: a stand-in started here, empty)
 *   -Dopen=SESSION                     open that conversation
 *   -Dsay=TEXT                         type TEXT in the reply box and send it
 */
package com.brarerio.claudereader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.RelayStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private fun settle(ms: Long = 2500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    private fun shot(root: View, name: String) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("==== $name (target/$name.png)")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) println(v.text.toString().replace("\n", " / "))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
    }

    @Test fun start() {
        val own = if (System.getProperty("relay") == null) RelayStandIn.start(0, "reader", "writer") else null
        val prefs = Prefs(org.robolectric.RuntimeEnvironment.getApplication())
        prefs.url = System.getProperty("relay") ?: own!!.url()
        prefs.key = System.getProperty("key") ?: "reader"
        prefs.replyKey = System.getProperty("replyKey") ?: "writer"
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        shot(a.window.decorView, "start-main")
        a.findViewById<View>(R.id.session).performClick()
        settle(500)
        ShadowDialog.getLatestDialog()?.let { shot(it.window!!.decorView, "start-drawer"); it.dismiss() }
        System.getProperty("open")?.let { s ->
            a.open(s, a.sessions.firstOrNull { it.session == s }?.title ?: s)
            settle()
            shot(a.window.decorView, "start-open")
        }
        System.getProperty("say")?.let { text ->
            a.findViewById<TextView>(R.id.replyText).text = text
            a.findViewById<View>(R.id.send).performClick()
            settle()
            shot(a.window.decorView, "start-sent")
        }
        own?.stop()
    }
}
