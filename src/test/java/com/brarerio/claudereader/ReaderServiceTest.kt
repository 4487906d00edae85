package com.brarerio.claudereader

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.media.AudioManager
import android.speech.tts.UtteranceProgressListener
import android.os.Vibrator
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class ReaderServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = RelayStandIn.start(0, "rk", "pk")
    private val prefs = connect(relay, "rk", "pk")
    /**
     * Stays null when a test never starts the service, so stop skips destroy.
     */
    private var svc: ServiceController<ReaderService>? = null

    @After fun stop() { svc?.destroy(); relay.stop(); Push.active = false }

    // Builds the service, lets the speech engine report ready, and waits for the first poll.
    private fun start(): ReaderService {
        val c = Robolectric.buildService(ReaderService::class.java).create().also { svc = it }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // A non-negative latest is taken here as the first poll done.
        until("the first poll") { c.get().latest >= 0 }
        return c.get()
    }

    /**
     * Pairs arguments as key, value, key, value; an odd count leaves a one-item chunk and it[1]
     * throws. The relay's answer holds the new id.
     */
    private fun feed(vararg kv: String) = JSONObject(relay.feed(kv.toList().chunked(2).associate { it[0] to it[1] }))
    /**
     * The PC's side of the relay: acks, push token and names the phone has sent.
     */
    private fun inbox() = JSONObject(relay.read(mapOf("action" to "pc_inbox")))
    private fun pollNow() = svc!!.withIntent(Intent(app, ReaderService::class.java).setAction("poll_now")).startCommand(0, 1)
    /**
     * Getters, so each use reaches the latest engine and notification manager.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun message(session: String, title: String, text: String) =
        feed("action", "pc_message", "session", session, "title", title, "text", text).getLong("id")

    @Test fun aNewMessageIsPolledCopiedAckedReadAndMarkedHeard() {
        prefs.vibrate = true
        start()
        val id = message("s1", "Work", "Hello there")
        pollNow()
        // Reading announces the title before the text, and heardIn then holds the message's id.
        until("read and heard") { tts.spokenTextList.contains("From Work. Hello there") && prefs.heardIn("s1") == id }
        // A 150 ms buzz for the new message, since vibrate is on.
        assertEquals(150L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        val cache = Cache.shared(app, relay.url())
        until("the local copy") { cache.after("s1", 0).messages.map { it.id } == listOf(id) }
        // The ack is filed under phone with the message id.
        until("the ack") { inbox().getJSONObject("acks").optJSONObject("phone")?.getLong("msg") == id }
    }

    @Test fun aForgetOrderDeletesTheLocalCopyAndIsConfirmed() {
        start()
        message("s2", "Old", "Soon gone")
        pollNow()
        val cache = Cache.shared(app, relay.url())
        until("the local copy") { cache.after("s2", 0).messages.size == 1 }
        feed("action", "pc_forget", "session", "s2")
        pollNow()
        // The cached copy is gone and the relay's forget list is empty again.
        until("forgotten and confirmed") { cache.after("s2", 0).messages.isEmpty() &&
            JSONObject(relay.read(mapOf("action" to "forgets"))).getJSONArray("forget").length() == 0 }
    }

    @Test fun quietForPcStopsReadingAndPhoneTakesOverCarriesOn() {
        prefs.overlay = true
        ShadowSettings.setCanDrawOverlays(true)
        val s = start()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(WindowManager::class.java))
        val id = message("s3", "Talk", "One two three")
        pollNow()
        // One task at a time, so the engine's own "done" has not arrived yet.
        val looper = shadowOf(Looper.getMainLooper())
        // Runs the main looper one task at a time, sleeping while it is idle so the poll can
        // deliver, for at most 400 rounds, until something is spoken.
        repeat(400) { if (tts.spokenTextList.isEmpty()) { if (looper.isIdle) Thread.sleep(20) else looper.runOneTask() } }
        assertTrue(s.speaking)
        s.quietForPc()
        assertFalse(s.speaking)
        assertTrue(tts.isStopped)
        // Going quiet keeps the message current, so it can be taken up again.
        assertEquals(id, s.current?.id)
        s.phoneTakesOver(false)
        assertTrue(s.speaking)
        // Taking over restarts the same message from its start, so it is spoken twice.
        assertEquals(listOf("From Talk. One two three", "From Talk. One two three"), tts.spokenTextList)
        // One overlay window while reading, gone once the message is heard.
        assertEquals(1, windows.views.size)
        until("heard") { prefs.heardIn("s3") == id && s.current == null }
        assertEquals(0, windows.views.size)
    }

    @Test fun aPushWakesTheRunningServiceOrElseBadgeJobPostsTheUnreadCount() {
        val push = Robolectric.buildService(PushService::class.java).create().get()
        message("s4", "News", "First")
        message("s4", "News", "Second")
        push.onMessageReceived(RemoteMessage(mapOf("kind" to "new")))
        // With no service running, the push posts the unread count, 2, on the unread notice and
        // starts nothing.
        assertEquals(2, notices.getNotification(ReaderService.UNREAD).number)
        assertNull(shadowOf(app).nextStartedService)
        start()
        push.onMessageReceived(RemoteMessage(mapOf("kind" to "new")))
        // Once the service runs, a push only asks it for a poll.
        assertEquals("poll_now", shadowOf(app).nextStartedService.action)
    }

    @Test fun volumeDownWhileReadingWithTheScreenOffMutes() {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        val s = start()
        // An engine still reading: its "done" never comes.
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) {}
            override fun onDone(id: String) {}
            @Deprecated("Deprecated in Java") override fun onError(id: String) {}
        })
        message("s9", "Night", "A long story")
        pollNow()
        until("reading") { s.speaking }
        // What the system tells apps when a volume key moves the music stream down a step.
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION")
            .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
            .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 5).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 4))
        // A step down from 5 to 4 on the music stream, with the screen off while reading, mutes.
        until("muted") { prefs.muted }
    }

    @Test fun withPushOnAtTheRelayStartUpLeavesThePhonesTokenThere() {
        // Push turned on at the relay; start-up must leave the phone's token in the inbox and set
        // Push.active.
        feed("action", "pc_push", "on", "1", "apiKey", "k", "appId", "a", "projectId", "p", "senderId", "s")
        start()
        until("the token") { inbox().getString("push_token").isNotEmpty() && Push.active }
    }

    @Test fun aSpokenPauseAfterTheWakeWordPausesAndHoldsNewMessages() {
        prefs.handsFree = true
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A recognition service registered with the package manager lets a recognizer be made,
        // which the shadow then returns as latest.
        val ear = ComponentName("speech", "speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(ear)
        shadowOf(app.packageManager).addIntentFilterForService(ear, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val s = start()
        val said = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Hey Claude, pause")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said)
        until("paused") { prefs.paused }
        message("s5", "Later", "Wait for me")
        pollNow()
        // The copy comes after the new message was handed to the main thread.
        until("the local copy") { Cache.shared(app, relay.url()).after("s5", 0).messages.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing is spoken while paused, though the message arrived; resuming reads it.
        assertTrue(tts.spokenTextList.isEmpty())
        s.pause(false)
        assertEquals(listOf("From Later. Wait for me"), tts.spokenTextList)
    }

    @Test fun aSessionThatAsksAndOneThatFinishesRaiseAlerts() {
        feed("action", "pc_message", "session", "s6", "title", "Build", "text", "Shall I go on?", "kind", "ask")
        feed("action", "pc_status", "session", "s6", "busy", "1")
        start()
        // Notice 2 is the ask alert; askNotified records 1, the id of the only message fed.
        until("the ask alert") { notices.getNotification(2) != null }
        assertEquals(1L, prefs.askNotified)
        // No finished alert while the session is still busy.
        assertNull(notices.getNotification(3))
        feed("action", "pc_status", "session", "s6", "busy", "0")
        pollNow()
        // busy going to 0 raises notice 3 on the next poll.
        until("the finished alert") { notices.getNotification(3) != null }
    }

    @Test fun namesChangedOnThePcAreTakenAndLocalOnesSent() {
        relay.feed(mapOf("action" to "names", "data" to "{\"s7\":\"Kitchen\"}"))
        prefs.rename("s8", "Garden")
        start()
        until("the names taken and sent") { prefs.nameOf("s7", "") == "Kitchen" &&
            JSONObject(inbox().getString("names")).optString("s8") == "Garden" }
        // The relay keeps its own name alongside the one sent from the phone.
        assertEquals("Kitchen", JSONObject(inbox().getString("names")).getString("s7"))
    }
}
