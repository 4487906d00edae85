/*
 * Checks that a chat the PC opens while MainActivity is stopped becomes the chat shown when the
 * activity resumes. The ReaderService caches the new s2 message and sees the PC's open request on
 * a poll_now, and prefs.session then follows it. Resuming must show only s2's message with the sol
 * view and the floor status.
 */
package com.brarerio.claudereader

import android.content.Intent
import android.speech.tts.TextToSpeech
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.Shadows.shadowOf
import standin.RelayStandIn

// Alone in its class: Handover keeps the first app, and so the first relay, it is given.
@RunWith(RobolectricTestRunner::class)
class HandoverTest {
    /**
     * Built when the class is instantiated, once per test, and stopped in tearDown.
     */
    private val relay = RelayStandIn.start(0, "reader", "writer")
    private val prefs = connect(relay)

    @After fun tearDown() = relay.stop()

    /**
     * Arguments pair up in order as key, value, so an odd count would drop the last key.
     */
    private fun feed(vararg kv: String) = relay.feed(kv.toList().chunked(2).associate { it[0] to it[1] })

    @Test fun aChatThePcOpensWhileTheScreenIsHiddenIsTheOneShownAgain() {
        feed("action", "pc_message", "session", "s1", "title", "Fix the build", "text", "The build is green again.")
        val svc = Robolectric.buildService(ReaderService::class.java).create()
        // The TextToSpeech init callback is fired by hand with SUCCESS.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        a.open("s1", "Fix the build")
        until("the first chat") { a.adapter.items.map { it.text } == listOf("The build is green again.") }
        c.pause().stop()
        // A Sol chat the main screen has not listed, then the PC, its window open, opens it.
        feed("action", "pc_message", "session", "s2", "title", "Sol · Plan the trip", "text", "Pack light.")
        // poll_now runs one poll of the service, which must copy s2's message into the local
        // cache.
        svc.withIntent(Intent(a, ReaderService::class.java).setAction("poll_now")).startCommand(0, 1)
        until("the local copy") { Cache.shared(a, prefs.url).after("s2", 0).messages.isNotEmpty() }
        feed("action", "pc_presence", "pc_open", "1")
        // The open request names s2, comes from the PC and is stamped a minute ahead.
        feed("action", "pc_shared", "k", "open",
            "data", JSONObject().put("session", "s2").put("at", System.currentTimeMillis() + 60_000).put("by", "pc").toString())
        svc.withIntent(Intent(a, ReaderService::class.java).setAction("poll_now")).startCommand(0, 1)
        until("followed") { prefs.session == "s2" }
        c.restart().resume()
        until("the PC's chat alone") { a.adapter.items.map { it.text } == listOf("Pack light.") }
        // A "Sol · " title opens in the sol view.
        assertEquals("sol" to "Sol · Plan the trip", prefs.view to a.findViewById<TextView>(R.id.session).text.toString())
        until("who has the floor") { a.findViewById<TextView>(R.id.status).text == "Now the phone talks." }
        svc.destroy()
    }
}
