/*
 * Text helpers for speech output: one cuts long text into pieces of bounded length, and the other
 * phrases an elapsed time. Then the reader service: a worker thread polls the relay (at once on
 * "poll_now"), keeps the local copy, carries out the PC's forget orders and raises the alerts; new
 * messages go to the main thread, where a queue feeds the Narrator one message at a time. The
 * queue, the message being read, the Overlay, the bubble, the VolumeKeys and the Ear are only
 * touched on the main thread.
 */
package com.brarerio.claudereader

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// ── Speech chunking ─────────────────────────────────────────────────────────

// Splits text into trimmed chunks of at most maxLen characters, preferring a
// line break, then a sentence end, then a space as the cut point.
internal fun splitForSpeech(text: String, maxLen: Int): List<String> {
    if (text.isBlank()) return emptyList()
    if (text.length <= maxLen) return listOf(text)
    val out = mutableListOf<String>()
    var rest = text
    while (rest.length > maxLen) {
        val window = rest.substring(0, maxLen)
        var cut = window.lastIndexOf("\n")
        // The +1 keeps the punctuation mark in the earlier chunk. With no mark, -1 + 1 = 0 fails
        // the half-window test and the space is tried next.
        if (cut < maxLen / 2) cut = maxOf(window.lastIndexOf(". "), window.lastIndexOf("? "), window.lastIndexOf("! ")) + 1
        if (cut < maxLen / 2) cut = window.lastIndexOf(' ')
        // With no usable cut the text is cut hard at maxLen, so every pass shortens rest.
        if (cut <= 0) cut = maxLen
        out.add(rest.substring(0, cut).trim())
        rest = rest.substring(cut)
    }
    if (rest.isNotBlank()) out.add(rest.trim())
    return out
}

// A rough English phrase for a duration given in seconds: whole minutes below
// an hour, whole hours from two hours on.
internal fun humanDuration(seconds: Long): String {
    val mins = seconds / 60
    return when {
        // Examples: 90 seconds is 1 minute, giving "minute"; 3700 seconds is 61 minutes, giving
        // "hour"; 7300 seconds is 121 minutes, giving "2 hours".
        mins <= 1   -> "minute"
        mins < 60   -> "$mins minutes"
        mins < 120  -> "hour"
        else        -> "${mins / 60} hours"
    }
}

// Names shared with the PC: a name changed on the PC since this phone last sent the list is
// taken; then the list goes back, sealed, whenever it differs from what was sent.
internal fun syncNames(prefs: Prefs, relay: Relay) {
    val sent = try { JSONObject(prefs.namesSent) } catch (_: Exception) { JSONObject() }
    val theirs = JSONObject(relay.names())
    for (k in theirs.keys()) if (theirs.optString(k) != sent.optString(k)) prefs.rename(k, theirs.optString(k))
    val json = prefs.namesJson()
    if (json != prefs.namesSent) {
        relay.setNames(E2E.encryptText(json))
        prefs.namesSent = json
    }
}

/** Reads new messages aloud in the background and keeps the local copy. */
class ReaderService : Service() {
    /**
     * Set while the PC has the floor and this phone still has something to read, so that using
     * the phone (Handover.used) takes the floor back.
     */
    var waitingPickup = false

    /** The message being read, or stopped in (paused, or quiet for the PC); null between messages. */
    var current: Message? = null
        private set
    /**
     * What the Narrator was given for current: "From <chat>. " when it comes from another chat
     * than the open one, the speaker label, then the message's text. Word ranges index into it.
     */
    var spoken = ""
        private set
    /** Set by the main screen to light the word being read: the message and the range in spoken. */
    var onWord: ((Message, Int, Int) -> Unit)? = null
    /** Set by the main screen; called on the main thread whenever reading, pause or mute change. */
    var onChange: (() -> Unit)? = null
    /** The newest message id polled; -1 until the first poll. */
    @Volatile var latest = -1L
        private set
    /** The phone-away flag as the relay last reported it (or as setAway last set it). */
    @Volatile var away = false
        private set
    /** Why the last poll failed, as problem() words it; empty while polls succeed. */
    @Volatile var status = ""
        private set
    val speaking get() = narrator.speaking

    private lateinit var prefs: Prefs
    private lateinit var narrator: Narrator
    private lateinit var overlay: Overlay
    private lateinit var keys: VolumeKeys
    private var ear: Ear? = null
    private var bubble: View? = null
    private val main = Handler(Looper.getMainLooper())
    // Messages waiting to be read, oldest first.
    private val queue = ArrayDeque<Message>()
    // The last message read, for Again.
    private var last: Message? = null
    // Where current stopped, so reading carries on from that word.
    private var at = 0
    // The ongoing notice as last posted, so it is only posted again when it changes.
    private var notice = ""
    @Volatile private var running = true
    // Released by "poll_now" (and by onDestroy) to end the worker's wait early.
    private val nudge = Semaphore(0)
    // Each session's busy flag at the last check, worker thread only.
    private val busy = HashMap<String, Boolean>()
    // The direct link to the PC while the service runs, and the callback that tells it of network changes.
    private var link: Link? = null
    private var network: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        startUp(this)
        startForeground(NOTICE, notice(null))
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        narrator = Narrator(this, attrs) { ok -> if (ok) next() }
        // Announcements (current null) light nothing.
        narrator.onWord = { s, e -> current?.let { overlay.word(s, e); onWord?.invoke(it, s, e) } }
        narrator.onFinished = { current?.let { heard(it) }; current = null; next() }
        overlay = Overlay(this, prefs, { pause() }, { skip() }, { mute() })
        keys = VolumeKeys(this) { mute(it) }
        keys.mutedBy { prefs.muted }
        instance = this
        link = Link(this, prefs, { send(this, "poll_now") }, { main.post { Handover.listener?.invoke() } },
            { why -> Log.i("ReaderService", why); status = why }).apply { want(true) }
        network = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) { link?.networkChanged() }
        }.also { try { getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(it) } catch (_: Exception) {} }
        Thread({ loop() }, "reader").start()
        listen()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "poll_now") nudge.release()
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        running = false
        nudge.release()
        main.removeCallbacksAndMessages(null)
        narrator.shutdown()
        keys.release()
        ear?.destroy()
        overlay.hide()
        showBubble(false)
        network?.let { try { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } catch (_: Exception) {} }
        link?.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ── The worker ──────────────────────────────────────────────────────────

    // Polls every 4 s, or every 30 s while push wakes it; the other chores run every 30 s and on
    // every wake-up.
    private fun loop() {
        var asked = true
        var choresAt = 0L
        while (running) {
            if (prefs.configured) try {
                val relay = Relay(prefs.url, prefs.key)
                poll(relay)
                if (asked || System.currentTimeMillis() - choresAt > 30_000) {
                    choresAt = System.currentTimeMillis()
                    chores(relay)
                }
                status = ""
            } catch (e: Exception) { status = problem(e) }
            main.post { if (running) { update(); listen() } }
            asked = nudge.tryAcquire(if (Push.active) 30_000L else 4_000L, TimeUnit.MILLISECONDS)
            nudge.drainPermits()
        }
    }

    // The first poll only learns where the relay stands: what came before the service ran is the
    // main screen's missed box, not read out.
    private fun poll(relay: Relay) {
        val first = latest < 0
        val b = relay.poll(maxOf(latest, 0L), "", tail = if (first) 1 else 0)
        Handover.onPoll(this, b.speaker, b.sharedAt)
        val fresh = if (first) emptyList() else b.messages.filter { it.id > latest }
        latest = maxOf(latest, b.latest)
        for (m in fresh) Images.prefetch(prefs, m.id, m.images, previews = m.previews, full = m.session in prefs.keepOffline)
        if (fresh.isNotEmpty()) main.post { if (running) arrived(fresh) }
    }

    private fun chores(relay: Relay) {
        alerts(relay.summary(maxOf(latest, 0L), "").sessions)
        copy(relay)
        val orders = relay.forgets()
        if (orders.isNotEmpty()) {
            val cache = Cache.shared(this, prefs.url)
            for ((_, session, before) in orders) cache.deleteSession(session, before)
            relay.forgetDone(orders.maxOf { it.first })
        }
        val (away, pc) = relay.state()
        this.away = away
        CrewConfig.sync(prefs, pc)
        // Names that do not open are left alone until they do.
        try { syncNames(prefs, relay) } catch (_: Exception) {}
    }

    // The local copy: everything after the copy watermarks goes into the Cache, and the relay is
    // told how far the phone has it.
    private fun copy(relay: Relay) {
        val cache = Cache.shared(this, prefs.url)
        do {
            val h = relay.history("", afterMsg = prefs.copyMsg, afterReply = prefs.copyReply)
            cache.put(h)
            h.messages.maxOfOrNull { it.id }?.let { if (it > prefs.copyMsg) prefs.copyMsg = it }
            h.replies.maxOfOrNull { it.id }?.let { if (it > prefs.copyReply) prefs.copyReply = it }
        } while (h.hasOlder && (h.messages.isNotEmpty() || h.replies.isNotEmpty()))
        val mark = "${prefs.copyMsg}/${prefs.copyReply}"
        if (mark != prefs.copyAcked && relay.ack(prefs.copyMsg, prefs.copyReply)) prefs.copyAcked = mark
    }

    // A session asks when its ask id passes askNotified; it finished when it was busy at the last
    // check and is not now.
    private fun alerts(list: List<SessionInfo>) {
        val notified = prefs.askNotified
        for (s in list) {
            val name = prefs.nameOf(s.session, bareTitle(s.title))
            if (s.askId > notified) alert(this, ASK, name, "asks you something")
            if (prefs.finishedAlert && busy[s.session] == true && !s.busy) alert(this, FINISHED, name, "has finished")
            busy[s.session] = s.busy
        }
        list.maxOfOrNull { it.askId }?.let { if (it > notified) prefs.askNotified = it }
    }

    // ── Reading aloud (main thread) ─────────────────────────────────────────

    private fun arrived(msgs: List<Message>) {
        // Activity, look and compact rows are never shown as messages (see Cache), so they are
        // neither announced nor read.
        val shown = msgs.filter { it.kind !in UNSHOWN && it.text.isNotBlank() }
        if (shown.isEmpty()) return
        ding(shown.last())
        queue.addAll(shown.filter { inView(prefs.view, false, it.kind, it.title, it.session) })
        next()
    }

    private fun ding(m: Message) {
        if (prefs.ding) try {
            RingtoneManager.getRingtone(this, dingUri(if (fromSol(m)) prefs.solDingSound else prefs.dingSound))?.play()
        } catch (_: Exception) {}
        if (prefs.vibrate) getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    // Carries on with current where it stopped, or starts the next queued message; nothing while
    // paused or while the PC has the floor.
    private fun next() {
        if (narrator.speaking || !narrator.ready || prefs.paused) return update()
        if (Handover.pcTalks()) {
            waitingPickup = current != null || queue.isNotEmpty()
            return update()
        }
        if (current != null) narrator.speak(spoken, at, prefs.muted)
        else queue.removeFirstOrNull()?.let { read(it) }
        update()
    }

    private fun read(m: Message) {
        current = m
        last = m
        at = 0
        val sol = fromSol(m)
        val from = if (m.session != prefs.session) "From ${spokenFrom(prefs, m.session, m.title)}. " else ""
        spoken = from + speaker(m.kind, prefs.sayWho) + m.text
        narrator.setRate(prefs.speed)
        narrator.setVoiceByName(CrewConfig.voice(prefs, if (sol) "sol" else "claude", m.session).ifEmpty { prefs.voiceFor(sol) })
        narrator.speak(spoken, 0, prefs.muted)
    }

    private fun heard(m: Message) {
        prefs.setHeardIn(m.session, m.id)
        Handover.changed("heard")
    }

    // Stops the voice but keeps current, remembering the word it reached.
    private fun stopHere() {
        if (narrator.speaking) { at = narrator.position; narrator.stop() }
    }

    // An announcement (a command's answer); the message it interrupts is read again after it.
    private fun say(text: String) {
        current?.let { queue.addFirst(it) }
        current = null
        spoken = text
        narrator.speak(text, 0, prefs.muted)
        update()
    }

    private fun update() {
        keys.setSpeaking(narrator.speaking)
        val m = current
        if (m != null) overlay.show(m.id, prefs.nameOf(m.session, bareTitle(m.title)), spoken, m, prefs.paused, prefs.muted)
        else overlay.hide()
        showBubble(m != null && prefs.bubble && !prefs.overlay && !MainActivity.visible && Settings.canDrawOverlays(this))
        val text = if (m == null) "" else prefs.nameOf(m.session, bareTitle(m.title)) + if (prefs.paused) " (paused)" else ""
        if (text != notice) {
            notice = text
            getSystemService(NotificationManager::class.java).notify(NOTICE, notice(m))
        }
        onChange?.invoke()
    }

    // ── Controls: the main screen, the Overlay's buttons and voice commands ─

    /** Pauses, or resumes where it stopped; with no argument it toggles. */
    fun pause(on: Boolean = !prefs.paused) {
        prefs.paused = on
        if (on) { prefs.pauseAt = System.currentTimeMillis(); stopHere() }
        next()
    }

    /** Drops the message being read (it counts as heard) and goes on to the next. */
    fun skip() {
        narrator.stop()
        current?.let { heard(it) }
        current = null
        next()
    }

    /** Mutes or unmutes (reading goes on, silently); with no argument it toggles. */
    fun mute(on: Boolean = !prefs.muted) {
        prefs.muted = on
        narrator.restartHere(on)
        update()
    }

    /** Reads the current (or the last) message again from its start. */
    fun again() {
        val m = current ?: last ?: return
        narrator.stop()
        current = null
        queue.addFirst(m)
        prefs.paused = false
        next()
    }

    fun faster() = rate(prefs.speed + 0.25f)
    fun slower() = rate(prefs.speed - 0.25f)

    private fun rate(speed: Float) {
        prefs.speed = speed.coerceIn(0.5f, 3f)
        narrator.setRate(prefs.speed)
        narrator.restartHere(prefs.muted)
    }

    /**
     * Reads these messages now, in order, then what was queued; the message they interrupt is
     * read again after them. Handover calls it when the PC asks.
     */
    fun readFrom(msgs: List<Message>) {
        if (msgs.isEmpty()) return
        val ids = msgs.map { it.id }.toSet()
        val rest = listOfNotNull(current) + queue
        narrator.stop()
        current = null
        queue.clear()
        queue.addAll(msgs)
        queue.addAll(rest.filter { it.id !in ids })
        prefs.paused = false
        next()
    }

    /** Catch-up from the main screen: the missed messages from the local copy, read in order. */
    fun catchUp(msgs: List<Message>) = readFrom(msgs)

    /** The PC has the floor: stop the voice, keep the queue. */
    fun quietForPc() {
        stopHere()
        waitingPickup = current != null || queue.isNotEmpty()
        update()
    }

    /** The phone has the floor again: carry on reading. */
    fun phoneTakesOver(pickup: Boolean) {
        waitingPickup = false
        next()
    }

    /** The PC opened a chat while the main screen is hidden: open it here too. */
    fun followPc() {
        val s = Handover.newerOpen() ?: return
        // The title from the saved list, else from the local copy of its messages.
        val cache = Cache.shared(this, prefs.url)
        prefs.choose(s, cache.savedSessions().firstOrNull { it.session == s }?.title
            ?: try { cache.page(s, 1).messages.lastOrNull()?.title } catch (_: Exception) { null } ?: "")
        Handover.followedPc()
        onChange?.invoke()
    }

    /** Sets the phone-away flag on the relay off the main thread; done gets "" or the problem. */
    fun setAway(on: Boolean, done: (String) -> Unit = {}) {
        Thread {
            val result = try { Relay(prefs.url, prefs.key).setAway(on); away = on; "" } catch (e: Exception) { problem(e) }
            main.post { done(result) }
        }.start()
    }

    /**
     * Does what a voice command says. who is the addressee of a Reply: "claude", "sol", or "" for
     * the crew.
     */
    fun command(c: Cmd, who: String = "") {
        when (c) {
            Cmd.Pause -> pause(true)
            Cmd.Resume -> pause(false)
            Cmd.Skip -> skip()
            Cmd.Mute -> mute(true)
            Cmd.Unmute -> mute(false)
            Cmd.Faster -> faster()
            Cmd.Slower -> slower()
            Cmd.Again -> again()
            Cmd.Sessions -> answer { r ->
                "Sessions: " + r.sessions().take(8).joinToString(", ") { spokenFrom(prefs, it.session, it.title) }
            }
            is Cmd.Switch -> answer { r ->
                // An empty name stands for all sessions.
                if (c.name.isEmpty()) { prefs.session = ""; prefs.sessionTitle = ""; "All sessions" }
                else Commands.findSession(c.name, r.sessions())?.let {
                    prefs.choose(it.session, it.title)
                    Handover.opened(this, it.session)
                    "Now ${spokenFrom(prefs, it.session, it.title)}"
                } ?: "No session called ${c.name}"
            }
            is Cmd.Reply -> answer { r -> r.reply(replySession(who), c.text, prefs.replyKey); "Sent" }
            Cmd.Nothing -> {}
        }
    }

    // Runs a relay job off the main thread and says its answer, or the problem.
    private fun answer(job: (Relay) -> String) {
        Thread {
            val said = try { job(Relay(prefs.url, prefs.key)) } catch (e: Exception) { problem(e) }
            main.post { if (running) say(said) }
        }.start()
    }

    // The crew member's own session, else the one last open in that mode, else the open one.
    private fun replySession(who: String): String =
        CrewConfig.member(prefs, who)?.optString("session").orEmpty()
            .ifEmpty { prefs.modeSession(if (who.isEmpty()) "group" else who).first }
            .ifEmpty { prefs.session }

    // ── Hands-free ──────────────────────────────────────────────────────────

    // Listens again after every result or error while hands-free is on.
    private fun listen() {
        if (!prefs.handsFree) { ear?.cancel(); return }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        val e = ear ?: Ear(this, { heardSaid(it) }) { error ->
            main.postDelayed({ if (running) listen() }, if (error == 0) 0L else 1000L)
        }.also { ear = it }
        if (e.available() && !e.listening) e.start(false)
    }

    // Only speech that starts with a wake word counts.
    private fun heardSaid(text: String) {
        val w = Commands.wake(text, false, CrewConfig.names(prefs)) ?: return
        if (w.who == "ambiguous") return
        Handover.used(this, pickup = true)
        command(Commands.parse(w.rest), w.who)
    }

    // ── The bubble and the notices ──────────────────────────────────────────

    // A small round button over other apps while reading; dragged, it stays where it is left, and
    // a tap opens the app.
    private fun showBubble(want: Boolean) {
        val wm = getSystemService(WindowManager::class.java)
        if (!want) {
            bubble?.let { try { wm.removeView(it) } catch (_: Exception) {} }
            bubble = null
            return
        }
        if (bubble != null) return
        val size = (56 * resources.displayMetrics.density).toInt()
        val lp = WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START
            x = if (prefs.bubbleX >= 0) prefs.bubbleX else 0
            y = if (prefs.bubbleY >= 0) prefs.bubbleY else size * 3
        }
        val v = ImageView(this).apply {
            setImageResource(R.drawable.ic_bars_moving)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Pal.accent) }
            setPadding(size / 4, size / 4, size / 4, size / 4)
        }
        var sx = 0f; var sy = 0f; var px = 0; var py = 0
        v.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { sx = e.rawX; sy = e.rawY; px = lp.x; py = lp.y }
                MotionEvent.ACTION_MOVE -> {
                    lp.x = (px + e.rawX - sx).toInt().coerceAtLeast(0)
                    lp.y = (py + e.rawY - sy).toInt().coerceAtLeast(0)
                    wm.updateViewLayout(v, lp)
                }
                // A move of less than a quarter of the bubble is a tap.
                MotionEvent.ACTION_UP ->
                    if (Math.abs(e.rawX - sx) + Math.abs(e.rawY - sy) < size / 4) startActivity(openApp(this))
                    else { prefs.bubbleX = lp.x; prefs.bubbleY = lp.y }
            }
            true
        }
        wm.addView(v, lp)
        bubble = v
    }

    private fun notice(m: Message?): Notification {
        channels(this)
        return Notification.Builder(this, READING)
            .setSmallIcon(R.drawable.ic_speaker)
            .setContentTitle(if (m == null) getString(R.string.app_name) else prefs.nameOf(m.session, bareTitle(m.title)))
            .setContentText(if (m == null) "Waiting for new messages" else if (prefs.paused) "Paused" else "Reading aloud")
            .setContentIntent(PendingIntent.getActivity(this, 0, openApp(this), PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .build()
    }

    companion object {
        @Volatile var instance: ReaderService? = null

        fun send(ctx: android.content.Context, action: String) {
            ctx.startService(android.content.Intent(ctx, ReaderService::class.java).setAction(action))
        }

        // Notification ids: the ongoing notice, a session asking, a session finished, the unread count.
        private const val NOTICE = 1
        private const val ASK = 2
        private const val FINISHED = 3
        internal const val UNREAD = 4
        private const val READING = "reading"
        private const val NEWS = "news"
        private val UNSHOWN = setOf("activity", "look", "compact")

        private fun openApp(ctx: Context) = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        private fun channels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(READING, "Reading aloud", NotificationManager.IMPORTANCE_LOW))
            nm.createNotificationChannel(NotificationChannel(NEWS, "Asks, finished work and unread messages", NotificationManager.IMPORTANCE_DEFAULT))
        }

        /** Posts an alert that opens the app; number is the count a launcher badge shows. */
        internal fun alert(ctx: Context, id: Int, title: String, text: String, number: Int = 0) {
            channels(ctx)
            val n = Notification.Builder(ctx, NEWS)
                .setSmallIcon(R.drawable.ic_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(number)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, id, openApp(ctx), PendingIntent.FLAG_IMMUTABLE))
                .build()
            ctx.getSystemService(NotificationManager::class.java).notify(id, n)
        }
    }
}
