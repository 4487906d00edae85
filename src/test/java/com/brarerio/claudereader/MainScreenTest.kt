/*
 * Robolectric tests of MainActivity's main screen against a RelayStandIn relay fed with two chats
 * in setUp. They cover the drawer list and opening a chat, paging older messages, sending replies,
 * the missed-messages box read by the ReaderService, the "phone away" switch, dark mode
 * rebuilding, and the status text when the reply key is wrong.
 */
package com.brarerio.claudereader

import android.content.res.Configuration
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.speech.tts.TextToSpeech
import android.view.View
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var relay: RelayStandIn
    private lateinit var prefs: Prefs

    @Before fun setUp() {
        relay = RelayStandIn.start(0, "reader", "writer")
        prefs = connect(relay)
        feed("s1", "Fix the build", "The build is green again.")
        feed("s2", "Sol · Plan the trip", "Pack light.")
    }

    @After fun tearDown() = relay.stop()

    /**
     * created is sent as a string, and only when given, so otherwise the relay stamps the time
     * itself.
     */
    private fun feed(session: String, title: String, text: String, created: Any? = null) {
        relay.feed(mapOf("action" to "pc_message", "session" to session, "title" to title, "text" to text) +
            (created?.let { mapOf("created" to "$it") } ?: mapOf()))
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun texts(a: MainActivity) = a.adapter.items.map { it.text }

    @Test fun listsTheConversations() {
        val a = start()
        until("two rows") { a.drawerRows().size == 2 }
        assertEquals(setOf("Fix the build", "Sol · Plan the trip"), a.drawerRows().map { it.title }.toSet())
    }

    @Test fun opensAConversationAndShowsItsMessages() {
        // s2 now holds two messages, the second with underscores inside a word.
        feed("s2", "Sol · Plan the trip", "See packing_list_final.md")
        val a = start()
        until("sessions") { a.sessions.size == 2 }
        a.open("s2", "Sol · Plan the trip")
        until("the messages") { texts(a) == listOf("Pack light.", "See packing_list_final.md") }
        // Underscores inside a word are no italics.
        until("the file name shown whole") { views(a.window.decorView).any { (it as? TextView)?.text?.toString() == "See packing_list_final.md" } }
        assertEquals("sol", prefs.view)
        assertEquals("Sol · Plan the trip", a.findViewById<TextView>(R.id.session).text.toString())
    }

    @Test fun pagesOlderMessages() {
        val first = start()
        first.open("s1", "Fix the build")
        first.findViewById<TextView>(R.id.replyText).text = "Thanks, ship it"
        first.send()
        until("the reply") { relay.replies("s1").isNotEmpty() }
        // The relay stamps whole seconds: these share the reply's second, and the ids keep them in order.
        val second = relay.replies("s1")[0]["created"]
        // s1 now has 62 messages: the first, 60 steps in the reply's second, and the reply.
        for (i in 1..60) feed("s1", "Fix the build", "Step $i", second)
        val a = start()
        a.open("s1", "Fix the build")
        // 51 of the 62 load first, and scrolling to the top loads the 11 older ones.
        until("a page") { a.adapter.count == 51 }
        a.chat.setSelection(0)
        until("the older ones") { a.adapter.count == 62 }
        // Equal seconds keep their feed order, so the reply, sent first, still ends the list.
        assertEquals(listOf("The build is green again.") + (1..60).map { "Step $it" } + "Thanks, ship it", texts(a))
    }

    @Test fun aTypedReplyReachesTheRelay() {
        val a = start()
        a.open("s1", "Fix the build")
        a.findViewById<TextView>(R.id.replyText).text = "Thanks, ship it"
        a.send()
        until("the reply") { relay.replies("s1").isNotEmpty() }
        until("the reply in the chat") { "Thanks, ship it" in texts(a) }
        assertEquals("", a.findViewById<TextView>(R.id.replyText).text.toString())
    }

    @Test fun catchUpReadsTheMissedMessagesFromTheLocalCopy() {
        // What came before the service started is left to the missed box.
        feed("s1", "Fix the build", "Tests pass.")
        val svc = Robolectric.buildService(ReaderService::class.java).create().get()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Both s1 messages must be in the service's cache before the screen opens.
        until("the local copy") { Cache.shared(RuntimeEnvironment.getApplication(), relay.url()).after("s1", 0).messages.size == 2 }
        val a = start()
        a.open("s1", "Fix the build")
        val box = a.findViewById<View>(R.id.missedBox)
        until("the missed box") { box.visibility == View.VISIBLE }
        // Both messages count as new, within the last minute.
        assertEquals("2 new messages in the last minute", a.findViewById<TextView>(R.id.missedText).text.toString())
        a.findViewById<View>(R.id.last3).performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        until("reading") { tts.lastSpokenText?.contains("Tests pass.") == true }
    }

    @Test fun thePhoneAwayItemTellsTheRelay() {
        Robolectric.buildService(ReaderService::class.java).create()
        val a = start()
        a.findViewById<View>(R.id.sideMore).performClick()
        tap(ShadowDialog.getLatestDialog(), "The phone is away")
        // The sheet shows the switch flipped for a moment before it acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        until("away at the relay") { JSONObject(relay.read(mapOf("action" to "pc_inbox"))).getBoolean("away") }
    }

    @Test fun theMainScreenIsBuiltAgainInTheModeChosenInSettings() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.pause().stop()
        // What the dark mode switch in Settings does.
        prefs.dark = true
        // Pal.load applies the new preference before the activity is restarted.
        Pal.load(c.get())
        c.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val night = c.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Pal.dark is reset before the assertion, so a failure does not leave it set.
        Pal.dark = false
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night)
    }

    @Test fun aReplyToAMessageAmongAllConversationsGoesToItsOwnWhileAllStayShown() {
        val a = start()
        until("all conversations") { "The build is green again." in texts(a) }
        // The message's actions come from the all-conversations list, with no chat opened.
        a.actions(a.adapter.items.first { it.text == "The build is green again." })
        tap(ShadowDialog.getLatestDialog(), "Reply to it")
        a.findViewById<TextView>(R.id.replyText).text = "Ship it"
        a.send()
        until("the reply") { relay.replies("s1").isNotEmpty() }
        // The reply goes to s1, yet the screen stays on all conversations with an empty session.
        assertEquals("", prefs.session)
    }

    @Test fun aWrongReplyKeyShowsTheRelaysAnswer() {
        // The relay refuses this key, so nothing may reach s1 and the status must explain why.
        prefs.replyKey = "wrong"
        val a = start()
        a.open("s1", "Fix the build")
        a.findViewById<TextView>(R.id.replyText).text = "Hello"
        a.send()
        val status = a.findViewById<TextView>(R.id.status)
        until("the 403") { status.text.toString() == "The reply key is missing or wrong (Settings)" }
        assertTrue(relay.replies("s1").isEmpty())
    }
}
