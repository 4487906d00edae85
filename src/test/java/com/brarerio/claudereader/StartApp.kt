/*
 * The start: runs the app in its host, Robolectric, against a relay (the stand-in), draws each
 * screen to a PNG under target/ and prints its visible text. It asserts nothing; see the README.
 *   -Drelay=URL -Dkey=K -DreplyKey=K   the relay (default: a stand-in started here, empty)
 *   -Dopen=SESSION                     open that conversation
 *   -Dsay=TEXT                         type TEXT in the reply box and send it
 *   -De2eKey=KEY                       the pairing key (with the PC's end running: the direct link)
 *   -Dtaps="LABEL,hold:LABEL,..."       then tap (or hold) what shows each label, in turn, in the
 *                                      topmost window, drawing each result
 *   -Dfeed="SESSION|TITLE|TEXT"        feed a message as the PC would, once the app runs; it is
 *                                      read aloud, shown over other apps while the screen is hidden
 */
package com.brarerio.claudereader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import standin.RelayStandIn
import java.io.File
import java.time.Duration
import android.os.Handler
import android.speech.tts.UtteranceProgressListener

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private fun settle(ms: Long = 2500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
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

    /** The topmost window: a showing dialog or drop-down, else the activity. */
    private fun top(a: MainActivity): View = (shadowOf(a.windowManager) as ShadowWindowManagerImpl).views.last { it.isShown }

    @Test fun start() {
        val own = if (System.getProperty("relay") == null) RelayStandIn.start(0, "reader", "writer") else null
        val prefs = Prefs(org.robolectric.RuntimeEnvironment.getApplication())
        prefs.url = System.getProperty("relay") ?: own!!.url()
        prefs.key = System.getProperty("key") ?: "reader"
        prefs.replyKey = System.getProperty("replyKey") ?: "writer"
        System.getProperty("e2eKey")?.let { prefs.e2eKey = it }
        prefs.overlay = true
        // The host: a network with internet, the reader service, and its speech engine ready.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        ShadowSettings.setCanDrawOverlays(true)
        val svc = Robolectric.buildService(ReaderService::class.java).create().get()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        // The host's speech engine: Robolectric's reports no words, so this one reports each word
        // of what it is given, then finishes a moment later.
        val heard = tts.utteranceProgressListener
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) {
                heard.onStart(id)
                heard.onAudioAvailable(id, ByteArray(2))
                Regex("\\S+").findAll(tts.lastSpokenText.orEmpty()).forEach { heard.onRangeStart(id, it.range.first, it.range.last + 1, 0) }
            }
            override fun onDone(id: String) { Handler(Looper.getMainLooper()).postDelayed({ heard.onDone(id) }, 3000) }
            @Deprecated("Deprecated in Java") override fun onError(id: String) = heard.onError(id)
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = activity.get()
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
        System.getProperty("taps")?.split(",")?.forEachIndexed { i, step ->
            val hold = step.startsWith("hold:")
            val label = step.removePrefix("hold:").trim()
            val v = views(top(a)).firstOrNull { (it as? TextView)?.text?.toString() == label }
            // What reacts itself, else the list row it stands in.
            val target = generateSequence(v) { it.parent as? View }.takeWhile { it !is ListView }
                .firstOrNull { if (hold) it.isLongClickable else it.isClickable }
            val row = generateSequence(v) { it.parent as? View }.firstOrNull { it.parent is ListView }
            val l = row?.parent as? ListView
            when {
                v == null -> println("==== nothing shows \"$label\"")
                target != null -> if (hold) target.performLongClick() else target.performClick()
                l != null && hold -> l.onItemLongClickListener?.onItemLongClick(l, row, l.getPositionForView(row), 0)
                l != null -> l.performItemClick(row, l.getPositionForView(row), 0)
            }
            settle(1500)
            shot(top(a), "start-tap-${i + 1}")
        }
        System.getProperty("feed")?.split("|")?.takeIf { it.size == 3 }?.let { (session, title, text) ->
            activity.pause().stop()
            val conn = URL(prefs.url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("X-Reader-Key", prefs.key)
            conn.outputStream.use { it.write(listOf("action" to "pc_message", "session" to session, "title" to title, "text" to text)
                .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
            println("==== fed: ${conn.responseCode}")
            // While the screen is hidden: the words lit as they are read, and what shows over other apps.
            val windows = shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl
            var shown = false
            svc.onWord = { _, start, end -> println("lit: " + svc.spoken.substring(start, end)) }
            svc.onChange = {
                if (svc.current != null && !shown) {
                    shown = true
                    windows.views.filter { it !== a.window.decorView }.forEachIndexed { i, v -> shot(v, "start-overlay-$i") }
                }
            }
            svc.onStartCommand(Intent("poll_now"), 0, 1)
            settle(6000)
            println("==== spoken: ${tts.spokenTextList}")
            println("==== heard in $session: ${prefs.heardIn(session)}")
            activity.start().resume()
            settle()
            shot(a.window.decorView, "start-fed")
        }
        own?.stop()
    }
}
