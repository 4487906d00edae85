/*
 * Tests the phone's Link to a PcLink through the RelayStandIn relay. pair() points prefs and E2E
 * at the relay and a fresh random key, and gives the shadow network an internet capability.
 * linked() starts both ends and waits until the PC answers over the link. The tests then check
 * that history and pictures come from the PC even when the server refuses the phone's key, and
 * that the PC's questions are answered from the phone's cache. They also check stall reporting,
 * the retry backoff on Robolectric's clock, and the sealing of link messages by kind and age.
 */
package com.brarerio.claudereader

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import standin.PcLink
import standin.RelayStandIn
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = RelayStandIn.start(0, "rk", "pk")
    /**
     * A new random 32-byte key, Base64 encoded, for each test.
     */
    private val e2e = Base64.getEncoder().encodeToString(Random.nextBytes(32))
    private val prefs = Prefs(app)
    private var pc: PcLink? = null
    private var link: Link? = null
    private val news = AtomicInteger()
    private val changes = CopyOnWriteArrayList<Boolean>()
    private val stalls = CopyOnWriteArrayList<String>()

    @Before fun pair() {
        // E2E.keyB64 is a shared setting, so stop() clears it again.
        prefs.url = relay.url(); prefs.key = "rk"; prefs.e2eKey = e2e; E2E.keyB64 = prefs.e2eKey
        // Robolectric's network has no internet capability of its own.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }
    /**
     * Shut down in reverse order of start, with link and pc null when a test never made them.
     */
    @After fun stop() { link?.shutdown(); pc?.stop(); relay.stop(); E2E.keyB64 = "" }

    /**
     * Extra key, value pairs override the defaults, because the right map wins in +. The relay's
     * answer is parsed for the new message's id.
     */
    private fun message(vararg kv: String) = JSONObject(relay.feed(mapOf("action" to "pc_message",
        "session" to "s1", "title" to "Work", "text" to "hi") + kv.toList().chunked(2).associate { it[0] to it[1] })).getLong("id")

    // The PC's end and the phone's Link, as the service makes it, until the PC has said hello.
    private fun linked(): Link {
        pc = PcLink.start(relay.url(), "rk", e2e)
        // news counts news calls, changes records each open or closed report in order, and stalls
        // collects each stall report.
        val l = Link(app, prefs, { news.incrementAndGet() }, { changes += it }, { stalls += it }).also { link = it }
        l.want(true)
        until("the link open") { l.open }
        until("the PC's answer") { l.askJson(mapOf("action" to "sessions")) != null }
        return l
    }

    @Test fun theLinkOpensThroughTheRelayAndAnswersHistoryForThePc() {
        val id = message()
        val l = linked()
        // Exactly one change, to open, so the link opened once and never dropped.
        assertEquals(listOf(true), changes)
        assertEquals("pc", l.askJson(mapOf("action" to "sessions"))!!.getString("from"))
        // The server refuses this key, so only the PC can have answered.
        assertEquals(listOf(id), Relay(prefs.url, "wrong").history("s1", 0, 0).messages.map { it.id })
        message()
        // A message fed after linking must reach the phone as news.
        until("the news") { news.get() > 0 }
    }

    @Test fun aPictureComesOverTheLinkInPieces() {
        // Three pieces of 48 KiB.
        val pic = E2E.encryptBytes(Random.nextBytes(120_000))
        val list = """[{"b64":"${Base64.getEncoder().encodeToString(pic)}"}]"""
        val id = message("images_b64", Base64.getEncoder().encodeToString(list.toByteArray()))
        linked()
        prefs.key = "wrong"   // the server no longer lets this phone in
        Images.init(app)
        Images.load(prefs, id, 0) {}
        // The sealed bytes come back exactly as they were encrypted.
        until("the picture") { Images.localSealed("i", id, 0, false) != null }
        assertArrayEquals(pic, Images.localSealed("i", id, 0, false))
    }

    @Test fun thePcsQuestionsAreAnsweredFromThePhonesCache() {
        Cache.shared(app, prefs.url).put(History(emptyList(), emptyList(), rawMessages =
            listOf(JSONObject("""{"id":7,"session":"s1","created":100,"text":"kept"}"""))))
        linked()
        // The PC asks for ids and gets only the cached id 7.
        val ids = JSONObject(pc!!.ask(mapOf("action" to "ids"), 5000) as String)
        assertEquals("[7]", ids.getJSONArray("m").toString())
        // Asking for 7 and 8 returns just one row, since only 7 is cached.
        val rows = JSONObject(pc!!.ask(mapOf("action" to "rows", "m" to listOf(7L, 8L)), 5000) as String)
        assertEquals("kept", rows.getJSONArray("m").getJSONObject(0).getString("text"))
        assertEquals(1, rows.getJSONArray("m").length())
    }

    @Test fun whenThePcStopsAnsweringTheServerAnswersAndTheStallIsReported() {
        val id = message()
        linked()
        pc!!.quiet(true)
        // Five seconds without a word from the PC, then the relay answers.
        assertEquals(listOf(id), Relay(prefs.url, prefs.key).history("s1", 0, 0).messages.map { it.id })
        // The quiet PC must be reported as exactly one stall.
        assertEquals(1, stalls.size)
        // Five more quiet seconds (the link's delays run on Robolectric's clock) and the link is dropped.
        Thread.sleep(200)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        until("the link dropped") { changes == listOf(true, false) }
        // After the drop, the relay alone still answers the history.
        assertFalse(Link.linked)
        assertEquals(listOf(id), Relay(prefs.url, prefs.key).history("s1", 0, 0).messages.map { it.id })
    }

    @Test fun aFailedAttemptWaitsOutItsBackoffUntilTheNetworkChanges() {
        pc = PcLink.start(relay.url(), "rk", e2e)
        prefs.key = "wrong"   // the offer is refused, so the first attempt fails at once
        val l = Link(app, prefs, {}, { changes += it }).also { link = it }
        l.want(true)
        // The refusal is seen in the log line starting "not linked (server".
        until("the refused attempt") { ShadowLog.getLogs().any { it.msg.startsWith("not linked (server") } }
        prefs.key = "rk"
        // The next try is 15 s away (on both clocks: the link's delays run on Robolectric's).
        Thread.sleep(1500)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        Thread.sleep(2000)
        // Ten of the 15 seconds have passed, so no retry has opened the link yet.
        assertFalse(l.open)
        l.networkChanged()
        Thread.sleep(300)   // it schedules its try 1.5 s ahead
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        until("the link open") { l.open }
    }

    @Test fun linkMessagesOpenOnlyAsTheirKindAndWhileFresh() {
        // A sealed message opens only as the kind it was sealed as, and only while younger than
        // maxAgeMs. With no key, nothing is sealed.
        val s = E2E.sealLink("offer", JSONObject().put("conn", "ab"))!!
        assertEquals("ab", E2E.openLink("offer", s)!!.getString("conn"))
        assertNull(E2E.openLink("answer", s))
        Thread.sleep(30)
        assertNull(E2E.openLink("offer", s, maxAgeMs = 10))
        E2E.keyB64 = ""
        assertNull(E2E.sealLink("offer", JSONObject()))
    }
}
