/*
 * Keeps the phone's view of who holds the microphone, and syncs shared items with the relay.
 * Presence calls run on one background thread and end in applyPresence, which stores the relay's answer
 * and pulls shared items when the relay has newer ones. pullNow merges each kind into local
 * storage. Any merge that finds newer local data calls changed(kind), which pushes a merged value
 * 1.5 s later. Speaker changes go to the screen listener and ReaderService on the main thread.
 * Methods that read prefs need init to have run first.
 */
package com.brarerio.claudereader

import android.content.Context
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Passes the microphone between the phone and the PC.
 *
 * Only one of the two will be asked to speak.  Drafts, saved messages, progress
 * and requests to read aloud are shared between the two through the relay.
 */
object Handover {

    /**
     * Set by applyPresence, which falls back to "phone" when the relay omits it, and by onPoll.
     */
    @Volatile var speaker = "phone"
        private set
    @Volatile var pcOpen = false
        private set
    @Volatile var why = ""
        private set
    /**
     * From the relay's "idle" field, with 30 when it is absent.
     */
    @Volatile var idle = 30
        private set
    @Volatile var readNow = true
        private set

    /** Fired when the speaker or the shared items change, so the screen can follow. */
    @Volatile var listener: (() -> Unit)? = null

    /**
     * The newest shared_at stamp seen so far. Items are pulled only when the relay reports a later
     * one.
     */
    @Volatile private var sharedAt = 0L
    /**
     * Stays false until the first presence reply, poll or pull. readAsked drops read requests
     * until then, so a request already waiting at startup is not replayed.
     */
    @Volatile private var pulledOnce = false
    /**
     * The last known relay value for each shared kind. value merges local data into it before a
     * push and stores the result.
     */
    private val remote = ConcurrentHashMap<String, String>()
    private lateinit var app: Context
    private val prefs by lazy { Prefs(app) }
    /**
     * Every relay call runs on this one thread, in the order it was posted.
     */
    private val net by lazy { android.os.HandlerThread("handover")
        .also { it.start() }.let { android.os.Handler(it.looper) } }
    private val main = android.os.Handler(android.os.Looper.getMainLooper())

    fun init(ctx: Context) { if (!::app.isInitialized) app = ctx.applicationContext }
    private fun relay() = Relay(prefs.url, prefs.key)

    // ── Reporting, and requesting ──────────────────────────────────────────

    /** When the phone was last reported as used. */
    @Volatile private var lastUse = 0L
    /**
     * Set three seconds ahead by toggle. used ignores phone use until then.
     */
    @Volatile private var quietUntil = 0L

    /**
     * Say the phone is in use.  Only counts when a pickup is asked for, or when
     * the service is waiting for one.
     */
    fun used(ctx: Context, pickup: Boolean = false) {
        init(ctx); if (!prefs.configured) return
        // Counts only when a pickup is asked for or the service is waiting for one.
        val pick = pickup || (ReaderService.instance?.waitingPickup ?: false)
        if (!pick) return
        val now = System.currentTimeMillis()
        if (now < quietUntil) return              // just handed over by the button
        lastUse = now
        // An empty presence only reports use. Passing pickup lets speakerChanged start phoneTakesOver
        // even when the speaker was already the phone.
        net.post { try { applyPresence(relay().presence(emptyMap()), pickup = pick) } catch (_: Exception) {} }
    }

    /** The button on the phone: give the floor away, or take it back. */
    fun toggle(ctx: Context) {
        init(ctx)
        // After a deliberate change, ignore uses for a moment so they cannot
        // undo it.
        quietUntil = System.currentTimeMillis() + 3000
        // Read before posting. Example: speaker "phone" sends used=pc with pickup false, and
        // speaker "pc" sends used=phone with pickup true.
        val giving = speaker == "phone"
        net.post {
            try { applyPresence(relay().presence(mapOf("used" to if (giving) "pc" else "phone")),
                     pickup = !giving) } catch (_: Exception) {}
        }
    }

    /**
     * Sends only the arguments given. With both null it is a plain presence call.
     */
    fun settings(ctx: Context, idleSeconds: Int? = null, readAtOnce: Boolean? = null) {
        init(ctx)
        val fields = mutableMapOf<String, String>()
        idleSeconds?.let { fields["idle"] = it.toString() }
        readAtOnce?.let { fields["read_now"] = if (it) "1" else "0" }
        net.post { try { applyPresence(relay().presence(fields)) } catch (_: Exception) {} }
    }

    fun refresh(ctx: Context) {
        init(ctx)
        if (!prefs.configured) return
        net.post { try { applyPresence(relay().presence(emptyMap())) } catch (_: Exception) {} }
    }

    /** Called from the poll loop with what it has already been told. */
    fun onPoll(ctx: Context, who: String, changedAt: Long) {
        init(ctx)
        // An empty who means no news. Only a real change notifies.
        if (who.isNotEmpty() && who != speaker) {
            val was = speaker; speaker = who; speakerChanged(was, false)
        }
        // changedAt is treated like shared_at: a newer stamp pulls, otherwise the first sync
        // counts as done.
        if (changedAt > sharedAt) pull() else pulledOnce = true
    }

    /**
     * Runs on the net thread. A missing field resets to its default rather than keeping the old
     * value.
     */
    private fun applyPresence(j: JSONObject, pickup: Boolean = false) {
        val was = speaker
        speaker = j.optString("speaker", "phone")
        pcOpen = j.optBoolean("pc_open", false)
        why = j.optString("why")
        idle = j.optInt("idle", 30)
        readNow = j.optBoolean("read_now", true)
        if (j.optLong("shared_at", 0) > sharedAt) pull() else pulledOnce = true
        // Always notifies the listener. The service acts only on a transition or a pickup.
        speakerChanged(was, pickup)
    }

    private fun speakerChanged(was: String, pickup: Boolean = false) {
        main.post {
            listener?.invoke()
            val svc = ReaderService.instance ?: return@post
            when {
                // Example: "phone" to "pc" quiets the phone, while "pc" to "pc" does nothing.
                speaker == "pc" && was != "pc" -> svc.quietForPc()
                speaker == "phone" && (was != "phone" || pickup) -> svc.phoneTakesOver(pickup)
                // A pickup on the phone is the phone taking over, even
                // though the speaker was already the phone.
            }
        }
    }

    /** Whether the microphone belongs to the PC right now. */
    fun pcTalks() = speaker == "pc" && pcOpen

    /** What to say about who is speaking, for the screen. */
    fun words(): String = when {
        // A closed PC window overrides the speaker.
        !pcOpen -> "The PocketCrew window on the PC is closed, so the phone talks."
        speaker == "pc" -> "Now the PC talks."
        else -> "Now the phone talks."
    }

    // ── What is shared between the two ─────────────────────────────────────

    private fun pull() { net.post { pullNow() } }

    /**
     * Blocks on the relay on the calling thread. Any failure leaves sharedAt as it was, so the
     * same items are fetched again next time.
     */
    fun pullNow() {
        try {
            val (items, at) = relay().shared(sharedAt)
            // maxOf keeps the stamp from moving back.
            sharedAt = maxOf(sharedAt, at)
            // Stored before the merges, so a push started by them builds on these values.
            items.forEach { (k, v) -> remote[k] = v }
            items["heard"]?.let { mergeHeard(it) }
            items["seen"]?.let { mergeSeen(it) }
            items["pins"]?.let { mergePins(it) }
            items["read"]?.let { readAsked(it) }
            pulledOnce = true
            if (items.isNotEmpty()) main.post { listener?.invoke() }
            // The PC opened a session: follow it, unless the screen is showing.
            if (items.containsKey("open")) main.post {
                // Only followed while MainActivity is not visible.
                if (!MainActivity.visible) ReaderService.instance?.followPc()
            }
        } catch (_: Exception) {}
    }

    /**
     * Null or unparsable text becomes an empty object, so a missing key reads as 0.
     */
    private fun obj(s: String?) = try { JSONObject(s ?: "{}") } catch (_: Exception) { JSONObject() }

    /** Take newer progress from the PC; share back what is newer here. */
    private fun mergeHeard(json: String) {
        // Per-key progress stamps. The "*" key is skipped here and only pushed, from lastHeard, in
        // value.
        val r = obj(json)
        var givesMine = false
        for (k in r.keys()) {
            if (k == "*") continue
            if (k.isNotEmpty() && r.optLong(k) > prefs.heardIn(k)) prefs.setHeardIn(k, r.optLong(k))
        }
        val l = prefs.heardJson()
        // If any local stamp is newer than the PC's, progress is pushed back.
        for (k in l.keys()) if (l.optLong(k) > r.optLong(k)) givesMine = true
        if (givesMine) changed("heard")
    }

    private fun mergeSeen(json: String) {
        val r = obj(json); val l = obj(prefs.seen)
        var takesRemote = false; var givesMine = false
        // Example: remote {a:5}, local {a:3,b:2} gives local {a:5,b:2}, and b makes givesMine
        // true.
        for (k in r.keys()) if (r.optLong(k) > l.optLong(k)) { l.put(k, r.optLong(k)); takesRemote = true }
        for (k in l.keys()) if (l.optLong(k) > r.optLong(k)) givesMine = true
        if (takesRemote) prefs.seen = l.toString()
        if (givesMine) changed("seen")
    }

    private fun mergePins(json: String) {
        val r = obj(json)
        // Saved messages live in their own preferences file, one JSON string per key, each stamped
        // with "_at".
        val sp = app.getSharedPreferences("pins", Context.MODE_PRIVATE)
        var changedLocal = false
        var givesMine = false
        // Take every saved message the PC has newer than this phone.
        for (k in r.keys()) {
            val rj = r.optJSONObject(k) ?: continue
            val lj = sp.getString(k, null)?.let { obj(it) }
            // On equal "_at" the local copy stays.
            if (lj == null || rj.optLong("_at") > lj.optLong("_at")) {
                sp.edit().putString(k, rj.toString()).apply(); changedLocal = true
            }
        }
        // Send the PC anything this phone has newer than it.
        for ((k, v) in sp.all) {
            if (v !is String) continue
            val lj = obj(v)
            // A key missing from the PC counts as -1, so any local entry, even one stamped 0, is
            // sent.
            if (lj.optLong("_at") > (r.optJSONObject(k)?.optLong("_at") ?: -1L)) givesMine = true
        }
        if (changedLocal) pinsVersion++
        if (givesMine) changed("pins")
    }

    /** Bumped when saved messages arrive from the PC. */
    @Volatile var pinsVersion = 0
        private set

    /**
     * Ask the PC to read some messages aloud on its own machine.  At most 40
     * messages are sent, each with its text.
     */
    fun askRead(ctx: Context, list: List<Message>, done: (Boolean) -> Unit) {
        init(ctx)
        val items = org.json.JSONArray()
        // At most 40 messages, each text cut to 20000 characters.
        for (m in list.take(40))
            items.put(
                JSONObject()
                    .put("id", m.id).put("session", m.session).put("title", m.title)
                    .put("kind", m.kind).put("from", m.from)
                    .put("text", m.text.take(20000))
            )
        val json = JSONObject()
            .put("at", System.currentTimeMillis()).put("by", "phone").put("items", items)
            .toString()
        net.post {
            // remote["read"] is updated only after a successful push. done always runs on the main
            // thread.
            val ok = try { relay().setShared("read", json); remote["read"] = json; true }
                     catch (_: Exception) { false }
            main.post { done(ok) }
        }
    }

    /** The PC has asked for messages to be read aloud: read them here, now. */
    private fun readAsked(json: String) {
        val v = obj(json)
        val at = v.optLong("at")
        // Only requests from the PC newer than readDone pass. readDone is saved before the checks
        // below, so a request dropped there is never read later. Example: at=100 and readDone=90
        // set readDone to 100, then the request is dropped if the PC talks.
        if (v.optString("by") != "pc" || at <= prefs.readDone) return
        prefs.readDone = at
        val n = v.optJSONArray("items")?.length() ?: 0
        android.util.Log.d("PocketCrewRead",
            "the PC asked to read $n: " + if (!pulledOnce) "from before, not read"
            else if (speaker != "phone") "the PC talks now, not read"
            else "reading")
        // A request from before the first pull, or one that arrives while the
        // PC talks, is only recorded, never acted upon.
        if (!pulledOnce) return
        if (speaker != "phone") return
        val items = v.optJSONArray("items") ?: return
        // Missing fields become 0 or empty strings, and items with blank text are dropped.
        val msgs = (0 until items.length()).map { items.optJSONObject(it) }
            .filterNotNull()
            .map { Message(
                it.optLong("id"), it.optString("session"), it.optString("title"),
                it.optString("text"), 0, kind = it.optString("kind"), from = it.optString("from")) }
            .filter { it.text.isNotBlank() }
        if (msgs.isNotEmpty()) main.post { ReaderService.instance?.readFrom(msgs) }
    }

    fun newerDraft(session: String): String? {
        // Returns the PC's text only when its "at" is newer than the local draft's, where a
        // missing local draft counts as 0.
        val r = obj(remote["drafts"]).optJSONObject(session) ?: return null
        val l = obj(prefs.sharedDrafts).optJSONObject(session)
        return if (r.optLong("at") > (l?.optLong("at") ?: 0L)) r.optString("text") else null
    }

    fun ownDraft(session: String): String? = obj(prefs.sharedDrafts).optJSONObject(session)?.optString("text")

    /** Only a session opened by the PC, newer than the last one opened here,
     *  is followed. */
    fun newerOpen(): String? = obj(remote["open"]).let {
        // Also needs a non-empty session and an "at" newer than lastOpenAt.
        if (it.optString("by") != "pc") null
        else if (it.optString("session").isNotEmpty() &&
            it.optLong("at") > prefs.lastOpenAt) it.optString("session") else null
    }
    /**
     * Marks the PC's open as handled. lastOpenAt only moves forward.
     */
    fun followedPc() { val a = obj(remote["open"]).optLong("at")
        if (a > prefs.lastOpenAt) prefs.lastOpenAt = a }

    fun typed(ctx: Context, session: String, text: String) {
        init(ctx)
        if (session.isEmpty()) return
        val l = obj(prefs.sharedDrafts)
        // Unchanged text is neither restamped nor pushed.
        if (l.optJSONObject(session)?.optString("text") == text) return
        l.put(session, JSONObject().put("text", text).put("at", System.currentTimeMillis()))
        prefs.sharedDrafts = l.toString()
        changed("drafts")
    }

    fun opened(ctx: Context, session: String) {
        init(ctx)
        // An open from the PC older than this is no longer returned by newerOpen.
        prefs.lastOpenAt = System.currentTimeMillis()
        changed("open")
    }

    /**
     * Kinds with a push already scheduled.
     */
    private val pending = mutableSetOf<String>()
    fun changed(kind: String) {
        if (!::app.isInitialized) return
        // A repeat call within the 1.5 s is dropped. The push builds its value at send time, so it
        // carries later changes too.
        synchronized(pending) { if (!pending.add(kind)) return }
        net.postDelayed({
            // Removed before the value is built, so a change made during the push schedules
            // another one.
            synchronized(pending) { pending.remove(kind) }
            // A failed push is not retried until the next change of that kind.
            try { relay().setShared(kind, value(kind)) } catch (_: Exception) {}
        }, 1500)
    }

    /**
     * Merges local data into the last remote copy, so a push keeps the PC's entries. Example for
     * heard: remote {x:5,*:7}, local {x:9}, lastHeard 4 gives {x:9,*:7}.
     */
    private fun value(kind: String): String {
        val out = when (kind) {
            "seen" -> { val r = obj(remote["seen"]); val l = obj(prefs.seen)
                l.keys().forEach { r.put(it, maxOf(r.optLong(it), l.optLong(it))) }; r.toString() }
            "drafts" -> { val r = obj(remote["drafts"]); val l = obj(prefs.sharedDrafts)
                l.keys().forEach { k -> val mine = l.getJSONObject(k); val theirs = r.optJSONObject(k)
                    // A local draft replaces the remote one only when strictly newer.
                    if ((theirs?.optLong("at") ?: 0L) < mine.optLong("at")) r.put(k, mine) }; r.toString() }
            "heard" -> { val r = obj(remote["heard"]); val l = prefs.heardJson()
                l.keys().forEach { r.put(it, maxOf(r.optLong(it), l.optLong(it))) }
                r.put("*", maxOf(r.optLong("*"), prefs.lastHeard)).toString() }
            "pins" -> { val sp = app.getSharedPreferences("pins", Context.MODE_PRIVATE)
                val r = obj(remote["pins"])
                // The newest version of each saved message wins.
                for ((k, v) in sp.all) {
                    if (v !is String) continue
                    val lj = obj(v)
                    val rj = r.optJSONObject(k)
                    // Here ties go to the local copy, unlike mergePins, where ties keep the local
                    // copy on the receiving side.
                    if (lj.optLong("_at") >= (rj?.optLong("_at") ?: -1L)) r.put(k, lj)
                }
                r.toString() }
            "open" -> JSONObject().put("session", prefs.session)
                .put("at", prefs.lastOpenAt).put("by", "phone").toString()
            else -> "{}"
        }
        // Cached even if the push later fails, so newerDraft and the merges compare against what
        // was sent.
        remote[kind] = out
        return out
    }
}
