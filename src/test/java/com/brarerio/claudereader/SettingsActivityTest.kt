package com.brarerio.claudereader

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import standin.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    companion object {
        const val READER = "reader-k"
        const val REPLY = "reply-k"
        // One relay for the class, so every screen (and Handover, bound to the first one) sees it.
        lateinit var relay: RelayStandIn
        @BeforeClass @JvmStatic fun up() { relay = RelayStandIn.start(0, READER, REPLY) }
        @AfterClass @JvmStatic fun down() = relay.stop()
    }

    /**
     * Stores the relay settings before the activity is built, because the screen reads them during
     * setup; an empty replyKey lets a test see how the relay answers a change made without one.
     */
    private fun open(replyKey: String = REPLY): SettingsActivity {
        connect(relay, READER, replyKey)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /**
     * Calls the spinner's listener directly with the position of the first item equal to label, so
     * the screen's handler runs as for a user's choice; the spinner's own selection is not moved,
     * and a label with no matching item throws NoSuchElementException.
     */
    private fun pick(s: Spinner, label: String) =
        s.onItemSelectedListener!!.onItemSelected(s, null, (0 until s.count).first { s.getItemAtPosition(it) == label }, 0)

    /**
     * Asks the relay itself for its current value and parses the JSON reply, so assertions check
     * what reached the relay rather than what the screen shows.
     */
    private fun onRelay(action: String) = JSONObject(relay.read(mapOf("action" to action)))

    @Test fun savingTheConnectionChecksItAndStartsReading() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val status = a.findViewById<TextView>(R.id.status)
        fun save(key: String) {
            a.findViewById<EditText>(R.id.url).setText(relay.url())
            a.findViewById<EditText>(R.id.key).setText(key)
            a.findViewById<EditText>(R.id.replyKey).setText(REPLY)
            a.findViewById<EditText>(R.id.e2eKey).setText(" pair ")
            a.findViewById<Button>(R.id.save).performClick()
        }
        // A wrong key must first show the relay's refusal; only then does the right key connect,
        // so one screen covers both outcomes.
        save("wrong")
        until("404 shown") { status.text == "Wrong key or server address" }
        save(READER)
        until("connected") { status.text == "Connected" }
        val p = Prefs(a)
        // The pairing key is typed with spaces around it and must be stored trimmed, and it lives
        // in E2E.keyB64, not in Prefs.
        assertEquals(listOf(relay.url(), READER, REPLY, "pair"), listOf(p.url, p.key, p.replyKey, E2E.keyB64))
        // A successful save starts the reader service with the poll_now action.
        assertEquals("poll_now", shadowOf(a).nextStartedService.action)
        // E2E.keyB64 is shared by the whole process, so it is cleared to keep the key out of later
        // tests.
        E2E.keyB64 = ""
    }

    @Test fun theChosenVoiceAndSpeedAreStoredAndPreviewed() {
        // Registers a voice with the shadow engine so the voice spinner has an item to pick.
        ShadowTextToSpeech.addVoice(Voice("en-x-sol", Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        // A screen closed before its engine is ready leaves nothing polling.
        val closed = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val early = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        closed.destroy()
        early.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Ten seconds of idling runs any delayed task; ZERO from nextScheduledTaskTime means
        // nothing is left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        val a = open()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine never reports readiness on its own, so success is fired here and the
        // queued work is run before a voice is picked.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        pick(a.findViewById(R.id.solVoice), "en-x-sol")
        // Progress 20 must be stored as speed 1.5f, and picking the Sol voice must leave the other
        // author's voice unset.
        a.findViewById<SeekBar>(R.id.speed).progress = 20
        val p = Prefs(a)
        assertEquals("en-x-sol", p.voiceFor(true))
        assertEquals("", p.voiceFor(false))
        assertEquals(1.5f, p.speed)
        a.findViewById<Button>(R.id.solPreview).performClick()
        assertEquals("en-x-sol", tts.currentVoice.name)
        assertTrue(tts.lastSpokenText, tts.lastSpokenText.contains("Sol"))
    }

    @Test fun eachAuthorsDingIsPickedFromTheSystemSounds() {
        val a = open()
        a.findViewById<Button>(R.id.solDingSound).performClick()
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, asked.intent.action)
        val chosen = Uri.parse("content://media/internal/audio/media/7")
        // Hands the picker's result back as if the user had chosen this sound; only the Sol ding
        // changes, while the other keeps its unset value and shows as Default.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen))
        assertEquals(listOf("", chosen.toString()), Prefs(a).run { listOf(dingSound, solDingSound) })
        assertEquals("Default", a.findViewById<TextView>(R.id.dingSoundName).text)
    }

    @Test fun switchesAreStoredWhereTheAppReadsThem() {
        val a = open()
        val p = Prefs(a)
        // Pairs each switch id with the Prefs getter it must change; the resource entry name
        // labels a failing assertion.
        val reads = listOf<Pair<Int, () -> Boolean>>(R.id.sayWho to { p.sayWho }, R.id.ding to { p.ding },
            R.id.vibrate to { p.vibrate }, R.id.finishedAlert to { p.finishedAlert }, R.id.autoStart to { p.autoStart },
            R.id.handsFree to { p.handsFree }, R.id.overlay to { p.overlay }, R.id.bubble to { p.bubble })
        // Each click must invert whatever value was stored, so the loop holds whichever default
        // each switch starts with.
        for ((id, read) in reads) {
            val was = read()
            a.findViewById<Switch>(id).performClick()
            assertEquals(a.resources.getResourceEntryName(id), !was, read())
        }
        // Off now: the phone's start leaves the reader alone; on again, it starts it.
        fun boot(): Intent? {
            a.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(a).nextStartedService
        }
        assertEquals(null, boot())
        a.findViewById<Switch>(R.id.autoStart).performClick()
        assertEquals(ReaderService::class.java.name, boot()?.component?.className)
        a.findViewById<Button>(R.id.battery).performClick()
        a.findViewById<Button>(R.id.pcPermissions).performClick()
        // nextStartedActivity pops one intent per call and gives null when none are left, which
        // ends the sequence; a set makes the order of the three actions irrelevant.
        val asked = generateSequence { shadowOf(a).nextStartedActivity }.map { it.action }.toSet()
        assertEquals(setOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS), asked)
        a.findViewById<Switch>(R.id.darkMode).performClick()
        // Dark mode must reach both Prefs and Pal.dark; Pal.dark is reset afterwards so later
        // screens start light.
        assertTrue(p.dark && Pal.dark)
        Pal.dark = false
    }

    @Test fun pictureRoomIsStoredAndTheUsageShown() {
        val app = RuntimeEnvironment.getApplication()
        // 3 shl 20 and 1 shl 20 are 3 MiB and 1 MiB, so the note must total 4 MB, split 3 kept and
        // 1 previews.
        File(app.filesDir, "kept-pictures").apply { mkdirs() }.resolve("a.bin").writeBytes(ByteArray(3 shl 20))
        File(app.filesDir, "previews").apply { mkdirs() }.resolve("b.bin").writeBytes(ByteArray(1 shl 20))
        val a = open()
        assertEquals("Pictures use 4 MB (3 MB kept offline, 1 MB previews)", a.findViewById<TextView>(R.id.pictureRoomNote).text)
        pick(a.findViewById(R.id.pictureRoom), "Keep up to 1000 MB of pictures")
        assertEquals(1000, Prefs(a).pictureMb)
    }

    @Test fun retentionIsReadFromAndSetOnTheRelay() {
        val r = open().findViewById<Spinner>(R.id.retention)
        // The spinner stays empty until the relay has answered, so the test waits for items before
        // comparing the shown days with the relay's.
        until("retention read") { r.count > 0 }
        assertEquals("${onRelay("retention").getInt("days")} days", r.selectedItem)
        pick(r, "7 days")
        until("retention set") { onRelay("retention").getInt("days") == 7 }
    }

    @Test fun aMissingReplyKeyShowsTheRelaysAnswer() {
        val a = open(replyKey = "")
        val r = a.findViewById<Spinner>(R.id.retention)
        until("retention read") { r.count > 0 }
        pick(r, "1 day")
        val status = a.findViewById<TextView>(R.id.status)
        until("403 shown") { status.text == "Server error 403" }
        assertTrue(onRelay("retention").getInt("days") != 1)
    }

    @Test fun thePcButtonsReachTheRelay() {
        // Presence is fed before the screen opens, saying the phone has the floor and the PC end
        // is open.
        relay.feed(mapOf("action" to "pc_presence", "speaker" to "phone", "pc_open" to "1"))
        val a = open()
        // Handover keeps the first app it is given, as one process has one; under Robolectric an
        // earlier test's app may hold it, so its stored relay is pointed at this one.
        val held = Handover::class.java.getDeclaredMethod("getPrefs").apply { isAccessible = true }.invoke(Handover)
        (Prefs::class.java.getDeclaredField("sharedPrefs").apply { isAccessible = true }.get(held) as SharedPreferences)
            .edit().putString("url", relay.url()).putString("key", READER).commit()
        Handover.refresh(a)
        val talk = a.findViewById<Button>(R.id.pcTalkNow)
        until("presence shown") { talk.text == "Now the phone talks." }
        // Passing the floor must change both the button text and the speaker the relay records.
        talk.performClick()
        until("floor passed") { talk.text == "Now the PC talks." }
        assertEquals("pc", onRelay("presence").getString("speaker"))
        val readNow = a.findViewById<Switch>(R.id.pcReadNow)
        assertTrue(readNow.isChecked)
        // Unchecking must reach the relay as read_now false.
        readNow.performClick()
        until("read_now off") { !onRelay("presence").getBoolean("read_now") }
    }
}
