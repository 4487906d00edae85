/*
 * The settings screen. Each control writes where the rest of the app already reads it: Prefs for
 * the phone's own choices, the relay for its retention window, and Handover's presence calls for
 * what the PC does. Relay calls run on background threads and show their outcome, or problem(e),
 * on the main thread. A Narrator lives here only to list the engine's voices and to speak the
 * previews.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import kotlin.math.roundToInt

// A stored ding sound; an empty choice is the phone's default notification sound.
internal fun dingUri(stored: String): Uri =
    if (stored.isEmpty()) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) else Uri.parse(stored)

class SettingsActivity : Activity() {
    private lateinit var prefs: Prefs
    private lateinit var status: TextView
    private lateinit var narrator: Narrator

    override fun attachBaseContext(base: Context) = super.attachBaseContext(Pal.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        Handover.init(this)
        Images.init(this)
        Pal.styleSystemBars(window)
        Pal.uprightOnPhones(this)
        setContentView(R.layout.activity_settings)
        status = findViewById(R.id.status)
        connection()
        narrator = Narrator(this, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()) { voices() }
        speech()
        sounds()
        behaviour()
        storage()
        retention()
        findViewById<Button>(R.id.pcTalkNow).setOnClickListener { Handover.toggle(this) }
        // The PC's own choice, kept on the relay; shown as last told and refreshed in onResume.
        toggle(R.id.pcReadNow, Handover.readNow) { Handover.settings(this, readAtOnce = it) }
        findViewById<Button>(R.id.pcPermissions).setOnClickListener {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
    }

    override fun onResume() {
        super.onResume()
        Handover.listener = { showPc() }
        showPc()
        Handover.refresh(this)
        storageNote()
    }

    override fun onPause() {
        Handover.listener = null
        super.onPause()
    }

    override fun onDestroy() {
        narrator.shutdown()
        super.onDestroy()
    }

    private fun showPc() {
        findViewById<Button>(R.id.pcTalkNow).text = Handover.words()
        findViewById<Switch>(R.id.pcReadNow).isChecked = Handover.readNow
    }

    // Sets a switch from the stored value, and stores what the user turns it to. A click listener
    // fires only for the user's own taps, never when the screen sets the switch.
    private fun toggle(id: Int, now: Boolean, store: (Boolean) -> Unit) {
        val s = findViewById<Switch>(id)
        s.isChecked = now
        s.setTextColor(Pal.ink)
        s.setOnClickListener { store(s.isChecked) }
    }

    // A spinner over values, showing each one's label and starting at current; picking another
    // hands its value to store.
    private fun <T> choose(id: Int, values: List<T>, current: T, label: (T) -> String, store: (T) -> Unit) {
        val sp = findViewById<Spinner>(id)
        sp.onItemSelectedListener = null
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, values.map(label))
        sp.setSelection(values.indexOf(current).coerceAtLeast(0))
        var now = current
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (values[position] != now) { now = values[position]; store(now) }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun say(text: String, bad: Boolean = false) {
        status.text = text
        status.setTextColor(if (bad) Pal.red else Pal.muted)
    }

    // ── Connection ────────────────────────────────────────────────────────

    private fun connection() {
        val url = findViewById<EditText>(R.id.url)
        val key = findViewById<EditText>(R.id.key)
        val replyKey = findViewById<EditText>(R.id.replyKey)
        val e2eKey = findViewById<EditText>(R.id.e2eKey)
        for (f in listOf(url, key, replyKey, e2eKey)) { f.setTextColor(Pal.ink); f.setHintTextColor(Pal.faint) }
        url.setText(prefs.url)
        url.hint = prefs.defaultUrl
        key.setText(prefs.key)
        replyKey.setText(prefs.replyKey)
        e2eKey.setText(prefs.e2eKey)
        findViewById<Button>(R.id.save).setOnClickListener {
            // A cleared address goes back to the default relay.
            prefs.url = url.text.toString().ifBlank { prefs.defaultUrl }
            prefs.key = key.text.toString()
            prefs.replyKey = replyKey.text.toString()
            prefs.e2eKey = e2eKey.text.toString()
            check()
        }
    }

    // A read shows whether the address and the reader key work; once they do, push and the
    // reader start on them.
    private fun check() {
        if (!prefs.configured) { say("Set the relay address and the reader key", bad = true); return }
        say("Checking…")
        val relay = Relay(prefs.url, prefs.key)
        Thread {
            val outcome = try { relay.sessions(); null } catch (e: Exception) { problem(e) }
            runOnUiThread {
                if (outcome != null) { say(outcome, bad = true); return@runOnUiThread }
                say("Connected")
                Push.start(this)
                ReaderService.send(this, "poll_now")
                Handover.refresh(this)
                retention()
            }
        }.start()
    }

    // ── Voices and speed ──────────────────────────────────────────────────

    private fun speech() {
        findViewById<Button>(R.id.preview).setOnClickListener {
            preview(prefs.voiceFor(false), "This is how Claude's messages will sound.")
        }
        findViewById<Button>(R.id.solPreview).setOnClickListener {
            preview(prefs.voiceFor(true), "This is how Sol's messages will sound.")
        }
        // 0.5 to 2.0 times, in steps of 0.05, on a bar of 30 steps.
        val speed = findViewById<SeekBar>(R.id.speed)
        val label = findViewById<TextView>(R.id.speedLabel)
        label.setTextColor(Pal.ink)
        fun show(v: Float) { label.text = String.format("Reading speed %.2f×", v) }
        speed.progress = ((prefs.speed * 100 - 50) / 5).roundToInt().coerceIn(0, speed.max)
        show(prefs.speed)
        speed.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                prefs.speed = (50 + progress * 5) / 100f
                show(prefs.speed)
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        toggle(R.id.sayWho, prefs.sayWho) { prefs.sayWho = it }
    }

    // Called when the engine is ready, or has failed, which leaves only the stored choices.
    private fun voices() {
        val names = if (narrator.ready) narrator.engine.voices.orEmpty().map { it.name }.sorted() else emptyList()
        // The stored voice stays listed even when the engine does not offer it now.
        choose(R.id.voice, (listOf("") + prefs.voice + names).distinct(), prefs.voice,
            { it.ifEmpty { "The phone's own voice" } }) { prefs.voice = it }
        choose(R.id.solVoice, (listOf("") + prefs.solVoice + names).distinct(), prefs.solVoice,
            { it.ifEmpty { "Same voice as Claude" } }) { prefs.solVoice = it }
    }

    private fun preview(voice: String, sample: String) {
        narrator.setRate(prefs.speed)
        narrator.setVoiceByName(voice)
        narrator.speak(sample)
    }

    // ── Sounds ────────────────────────────────────────────────────────────

    private fun sounds() {
        toggle(R.id.ding, prefs.ding) { prefs.ding = it }
        toggle(R.id.vibrate, prefs.vibrate) { prefs.vibrate = it }
        toggle(R.id.finishedAlert, prefs.finishedAlert) { prefs.finishedAlert = it }
        findViewById<Button>(R.id.dingSound).setOnClickListener { pickSound(prefs.dingSound, PICK_DING) }
        findViewById<Button>(R.id.solDingSound).setOnClickListener { pickSound(prefs.solDingSound, PICK_SOL_DING) }
        findViewById<Button>(R.id.dingSoundTry).setOnClickListener { play(prefs.dingSound) }
        findViewById<Button>(R.id.solDingSoundTry).setOnClickListener { play(prefs.solDingSound) }
        soundNames()
    }

    private fun pickSound(current: String, request: Int) {
        val pick = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, dingUri(current))
        startActivityForResult(pick, request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) return
        @Suppress("DEPRECATION")
        val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)?.toString() ?: ""
        when (requestCode) {
            PICK_DING -> prefs.dingSound = uri
            PICK_SOL_DING -> prefs.solDingSound = uri
            else -> return
        }
        soundNames()
    }

    private fun soundNames() {
        for ((id, stored) in listOf(R.id.dingSoundName to prefs.dingSound, R.id.solDingSoundName to prefs.solDingSound)) {
            findViewById<TextView>(id).text =
                if (stored.isEmpty()) "Default" else RingtoneManager.getRingtone(this, Uri.parse(stored))?.getTitle(this) ?: "Default"
        }
    }

    private fun play(stored: String) { RingtoneManager.getRingtone(this, dingUri(stored))?.play() }

    // ── Behaviour and look ────────────────────────────────────────────────

    private fun behaviour() {
        // BootReceiver reads it when the phone starts.
        toggle(R.id.autoStart, prefs.autoStart) { prefs.autoStart = it }
        toggle(R.id.handsFree, prefs.handsFree) { prefs.handsFree = it }
        toggle(R.id.overlay, prefs.overlay) {
            prefs.overlay = it
            if (it && !Settings.canDrawOverlays(this))
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        toggle(R.id.bubble, prefs.bubble) { prefs.bubble = it }
        findViewById<Button>(R.id.battery).setOnClickListener {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
        // The colours change at once: Pal follows the flag, and the screen is built again with it.
        toggle(R.id.darkMode, prefs.dark) {
            prefs.dark = it
            Pal.load(this)
            recreate()
        }
    }

    // ── Picture storage ───────────────────────────────────────────────────

    private fun storage() {
        choose(R.id.pictureRoom, (listOf(100, 250, 500, 1000, 2000) + prefs.pictureMb).distinct().sorted(),
            prefs.pictureMb, { "Keep up to $it MB of pictures" }) { prefs.pictureMb = it }
        findViewById<TextView>(R.id.pictureRoomNote).setTextColor(Pal.muted)
    }

    private fun storageNote() {
        val (fetched, kept, previews) = Images.usage()
        fun mb(bytes: Long) = (bytes + 512 * 1024) / (1024 * 1024)
        findViewById<TextView>(R.id.pictureRoomNote).text =
            "Pictures use ${mb(fetched + kept + previews)} MB (${mb(kept)} MB kept offline, ${mb(previews)} MB previews)"
    }

    // ── Server retention ──────────────────────────────────────────────────

    // Shows the relay's window once it is read; a change goes back with the reply key.
    private fun retention() {
        if (!prefs.configured) return
        val relay = Relay(prefs.url, prefs.key)
        Thread {
            val days = try { relay.retention() } catch (e: Exception) { runOnUiThread { say(problem(e), bad = true) }; return@Thread }
            runOnUiThread {
                choose(R.id.retention, (listOf(1, 3, 7, 14, 30, 90, 365) + days).distinct().sorted(), days,
                    { if (it == 1) "1 day" else "$it days" }) { setRetention(relay, it) }
            }
        }.start()
    }

    private fun setRetention(relay: Relay, days: Int) {
        val replyKey = prefs.replyKey
        Thread {
            try {
                relay.setRetention(days, replyKey)
                runOnUiThread { retention() }
            } catch (e: Exception) {
                // The spinner goes back to what the relay still keeps.
                runOnUiThread { say(problem(e), bad = true); retention() }
            }
        }.start()
    }

    companion object {
        private const val PICK_DING = 21
        private const val PICK_SOL_DING = 22
    }
}
