/*
 * Helpers shared by relay calls. One reads a response body with a size cap. One turns the relay's
 * sessions JSON into SessionInfo values, decrypting titles through E2E. Two map a caught exception
 * to a phrase for the screen. offline picks out failures where the network is unreachable, so
 * problem can show "no internet" for those and the exception's own message for anything else.
 */
package com.brarerio.claudereader

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import org.json.JSONObject
import android.content.Context
import android.util.Base64
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

// Thrown when a relay call fails.
open class RelayException(message: String, cause: Throwable? = null) :
    Exception(message, cause)

// Largest body a download may have.
private const val MAX_DOWNLOAD = 40 * 1024 * 1024

// Read to the end, measuring as we go. A stream has no declared length to check first,
// so this is the point at which a response too large to keep is recognised.
private fun readCapped(input: InputStream, max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = input.read(buffer).takeIf { it >= 0 } ?: break
        // The check happens before the write, so the buffer never grows past max. A body of
        // exactly max bytes is still accepted.
        if (out.size() + read > max) throw RelayException("Too big to download")
        out.write(buffer, 0, read)
    }
    return out.toByteArray()
}

// The sessions list from the relay, parsed; titles arrive encrypted.
fun parseSessions(j: JSONObject): List<SessionInfo> {
    val arr = j.getJSONArray("sessions")
    // Absent optional fields fall back: first to last, shownId to lastId, and the rest to zero,
    // false or an empty string. A missing session, count or last makes the getter throw
    // JSONException, which fails the whole list.
    return (0 until arr.length()).map {
        val s = arr.getJSONObject(it)
        SessionInfo(
            session = s.getString("session"),
            title = E2E.decryptText(s.optString("title")),
            count = s.getInt("count"),
            first = s.optLong("first", s.optLong("last")),
            last = s.getLong("last"),
            lastId = s.optLong("last_id"),
            askId = s.optLong("ask_id"),
            busy = s.optInt("busy") == 1,
            unread = s.optInt("unread"),
            shownId = s.optLong("shown_id", s.optLong("last_id")),
            compacting = s.optInt("compacting") == 1,
            model = s.optString("model"),
            effort = s.optString("effort"),
            modeStatus = s.optString("mode_status"),
        )
    }
}

// The failures that mean there is no network at all (airplane mode, mountains).
fun offline(e: Exception): Boolean =
    e is UnknownHostException || e is ConnectException ||
    e is SocketTimeoutException || e is NoRouteToHostException ||
    (e is SSLHandshakeException && e.cause is EOFException)

// What goes on screen. A connectivity failure reads differently from the relay
// answering with an error.
fun problem(e: Exception): String =
    if (offline(e)) "no internet" else e.message ?: "something went wrong"

/*
 * Wraps every request the phone makes to the relay server. Reads go through get() as a
 * query-string GET and writes are form-encoded POSTs; both send the reader key and turn the JSON
 * answer into app types such as Batch, History, Summary and SessionInfo. Sealed fields are opened
 * through E2E on the way in and sealed on the way out. History and session-list reads may instead
 * be answered by the live Link, and mailbox answers are merged with the shared Cache, which is
 * only used once the companion's appContext has been set.
 */
/** Talks to the relay server over HTTP actions. Every call is blocking — call these off the main thread. */
class Relay(private val url: String, private val key: String) {

    /**
     * Every read action goes through here. The reader key travels as the X-Reader-Key header, and
     * only a 200 answer is parsed as JSON; 404 is reported as a bad key or address, and any other
     * status as a server error. Caching is turned off, so a repeated poll with the same query
     * always reaches the server.
     */
    private fun get(params: Map<String, String>): JSONObject {
        // History and session reads go over the live link when it is up; when the link gives no
        // answer they fall back to the HTTP path below.
        if (params["action"] in LINK_ACTIONS && Link.linked) Link.current?.askJson(params)?.let { return it }
        // Only values are URL-encoded; keys are written as given, so they must already be
        // URL-safe. For example {action=poll, after=5} becomes action=poll&after=5.
        val query = params.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        val conn = URL("$url?$query").openConnection() as HttpURLConnection
        // Ten seconds to connect and fifteen to read; a stalled server surfaces as an IOException
        // from the calls below, not as a RelayException.
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.useCaches = false
        conn.setRequestProperty("X-Reader-Key", key)
        try {
            // The status is checked before any body is read, and the finally block disconnects on
            // both the success and the throwing paths.
            when (val code = conn.responseCode) {
                200 -> {}
                404 -> throw RelayException("Wrong key or server address")
                else -> throw RelayException("Server error $code")
            }
            val body = conn.inputStream.bufferedReader().readText()
            // A body that is not a JSON object makes JSONObject throw JSONException, which is not
            // a RelayException, so callers that only catch RelayException let it through.
            return JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * An empty session name adds no session key at all, instead of sending session with an empty
     * value.
     */
    private fun sessionParam(session: String): Map<String, String> =
        if (session.isEmpty()) emptyMap() else mapOf("session" to session)

    /**
     * Parses an already-fetched object through parseSessions; summary() and the public sessions()
     * both use it.
     */
    private fun sessions(j: JSONObject) = parseSessions(j)

    /** Fetch one session's history since msg id `after`. Blocking. */
    fun poll(after: Long, session: String, tail: Int = 0): Batch {
        val base = mutableMapOf("action" to "poll", "after" to after.toString()) + sessionParam(session)
        // tail is sent only when positive; zero or a negative value leaves the request to after
        // alone.
        val p = if (tail > 0) base + ("tail" to tail.toString()) else base
        // poll is not a link action, so this always goes over HTTP.
        val j = get(p)
        val msgs = j.getJSONArray("messages")
        // latest is required and getLong throws when it is absent; speaker and shared_at fall back
        // to an empty string and 0.
        return Batch(j.getLong("latest"),
                     (0 until msgs.length()).map { message(msgs.getJSONObject(it)) },
                     j.optString("speaker"), j.optLong("shared_at"))
    }

    /** Messages and replies of a session: new bubbles after `afterMsg` and replies after
     *  `afterReply`; with `before` (and optionally `from` as the lower bound) a page of older ones;
     *  with `limit` a page of at most `limit` messages ending at `before`/`beforeId`. Blocking. */
    fun history(session: String, afterMsg: Long, afterReply: Long,
                before: Long = 0, from: Long = -1, limit: Int = 0, beforeId: Long = 0L): History {
        val base = mutableMapOf("action" to "history") + sessionParam(session)
        // Three request shapes are tested in order: limit wins over before, and before wins over
        // the after cursors. For example, limit=50, before=900, beforeId=12 sends limit, before
        // and before_id; before=900 alone sends before (plus from when from is 0 or more); neither
        // sends after_msg and after_reply.
        val p = when {
            // A limited page; `before` and `before_id` travel together as its cursor.
            limit > 0 -> base + ("limit" to limit.toString()) +
                if (before > 0) mapOf("before" to before.toString(), "before_id" to beforeId.toString()) else emptyMap()
            // A from of 0 is still sent; only a negative value, such as the default -1, leaves it
            // out.
            before > 0 -> base + ("before" to before.toString()) +
                if (from >= 0) mapOf("from" to from.toString()) else emptyMap()
            else -> base + ("after_msg" to afterMsg.toString()) + ("after_reply" to afterReply.toString())
        }
        // history is a link action, so this answer may come from the live link rather than from
        // HTTP.
        val j = get(p)
        val msgs = j.getJSONArray("messages")
        val replies = j.getJSONArray("replies")
        // The raw JSON objects are kept next to the parsed ones and handed to History as well.
        val mj = (0 until msgs.length()).map { msgs.getJSONObject(it) }
        val rj = (0 until replies.length()).map { replies.getJSONObject(it) }
        // days defaults to 1, and since and more to 0 and false, when the answer lacks them.
        val h = History(
            (0 until msgs.length()).map { message(msgs.getJSONObject(it)) },
            (0 until replies.length()).map { reply(replies.getJSONObject(it)) },
            j.optLong("since"), j.optBoolean("more"), j.optInt("days", 1),
            mj, rj)
        // A limited page answered by the mailbox (not by the PC) is stored in the phone's cache,
        // and the page handed back is then read from that cache.
        val appCtx = appContext
        // appContext is volatile, so it is read once into a local that the check and the cache
        // calls share. The cache path needs all of: a limited request, a mailbox answer, a source
        // other than pc, and a context. Otherwise the freshly parsed History is returned as is.
        if (limit > 0 && j.optInt("mailbox") == 1 && j.optString("from") != "pc" && appCtx != null) {
            val cache = Cache.shared(appCtx, url)
            cache.put(h)
            // A zero cursor means no upper bound and is passed to the cache as Long.MAX_VALUE. For
            // example, with before=0 and beforeId=0 both bounds become Long.MAX_VALUE.
            val floor = if (before > 0) before else Long.MAX_VALUE
            val idFloor = if (beforeId > 0) beforeId else Long.MAX_VALUE
            // What the caller gets here is whatever cache.page returns for this session, limit and
            // bounds, not the History built above.
            return cache.page(session, limit, floor, idFloor)
        }
        return h
    }

    /** Phone-away flag and the PC's state object (null when it does not open). Blocking. */
    fun state(): Pair<Boolean, JSONObject?> {
        // state is not a link action, so this always goes over HTTP.
        val j = get(mapOf("action" to "state"))
        // The PC's state arrives sealed; the away flag is plain.
        val pc = E2E.decryptText(j.optString("pc"))
        // Only opened text that starts with { is parsed. Text that did not open, or that fails to
        // parse, gives null rather than an exception.
        val pcObj = try { if (pc.startsWith("{")) JSONObject(pc) else null } catch (e: Exception) { null }
        // A missing away field reads as false.
        return (j.optBoolean("away") to pcObj)
    }

    /** The sealed orders object, opened; null when it does not parse. Blocking. */
    fun orders(): JSONObject? {
        val j = get(mapOf("action" to "orders"))
        val d = E2E.decryptText(j.optString("data"))
        // Same rule as state(): anything that did not open into an object gives null.
        return try { if (d.startsWith("{")) JSONObject(d) else null } catch (e: Exception) { null }
    }

    /** Set the phone-away flag on the server. Throws on any answer but 200. */
    fun setAway(away: Boolean) {
        // The body is the fixed form action=state&away=1 or 0, so nothing needs encoding, and the
        // answer's body is never read.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        try {
            val body = "action=state&away=${if (away) 1 else 0}".toByteArray(Charsets.UTF_8)
            conn.outputStream.use { it.write(body) }
            if (conn.responseCode != 200) throw RelayException("Server error ${conn.responseCode}")
        } finally { conn.disconnect() }
    }

    /** POST a form-encoded write with the reader key; the echoed JSON body back. */
    private fun postForm(fields: Map<String, String>): JSONObject {
        // Shared by the small writes (ack, forget_done, signal, shared, presence). Unlike setAway,
        // it returns the parsed answer.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Values are URL-encoded and keys are not; entries keep the map's order. For example
        // {action=ack, msg=7} gives action=ack&msg=7.
        val body = fields.entries.joinToString("&") {
            (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}"
        }
        try {
            // The stream is written and closed before responseCode is read, because reading the
            // status is what completes the request.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != 200) throw RelayException("Server error ${conn.responseCode}")
            // A 200 answer whose body is not JSON throws JSONException here.
            return JSONObject(conn.inputStream.bufferedReader().readText())
        } finally { conn.disconnect() }
    }

    /** Rendezvous presence. With `fields` this POSTs them and returns the server's answer; with
     *  none it GETs the current set without writing anything. */
    fun presence(fields: Map<String, String>): JSONObject {
        // An empty map means a plain read; presence is not a link action, so it always goes over
        // HTTP. Otherwise action=presence comes first and the given fields are added after it, so
        // a field named action would replace it.
        if (fields.isEmpty()) return get(mapOf("action" to "presence"))
        return postForm(mapOf("action" to "presence") + fields)
    }

    /** Shared settings since cursor `since`, opened here.
     *  Returns kind->json and the server's `shared_at` cursor. */
    fun shared(since: Long): Pair<Map<String, String>, Long> {
        val j = get(mapOf("action" to "shared", "since" to since.toString()))
        // A missing items object counts as empty, giving an empty map alongside the cursor.
        val items = j.optJSONObject("items") ?: JSONObject()
        // A LinkedHashMap keeps the order in which items.keys() yields the kinds.
        val out = LinkedHashMap<String, String>()
        val keys = items.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // getJSONObject throws if an item is not an object; a missing data field becomes an
            // empty string.
            val env = items.getJSONObject(k).optString("data")
            // A sealed body is opened; raw JSON passes through.
            val json = if (env.startsWith("{")) env else E2E.decryptText(env)
            // Only results starting with { are kept. An item that did not open is dropped on its
            // own without failing the whole call.
            if (json.startsWith("{")) out[k] = json
        }
        // shared_at defaults to 0 when absent, which callers can pass back as since.
        return out to j.optLong("shared_at")
    }

    /** Tell the server how far we have read a session. True on success, false when the server refuses. */
    fun ack(msg: Long, reply: Long): Boolean = try {
        // The answer's body is ignored. Only a RelayException (a non-200 status) becomes false;
        // IOExceptions and unparsable bodies still propagate.
        postForm(mapOf("action" to "ack", "who" to "phone",
            "msg" to msg.toString(), "reply" to reply.toString()))
        true
    } catch (e: RelayException) { false }

    /** The server's forget queue as (id, session, before); empty when the server refuses. */
    fun forgets(): List<Triple<Long, String, Long>> = try {
        // Only a non-200 answer becomes an empty list; a network failure or a malformed entry
        // still throws.
        val j = get(mapOf("action" to "forgets", "who" to "phone"))
        // A missing forget array gives an empty list.
        val arr = j.optJSONArray("forget") ?: org.json.JSONArray()
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // id and session are required in every entry, and before defaults to 0 when absent.
            Triple(o.getLong("id"), o.getString("session"), o.optLong("before"))
        }
    } catch (e: RelayException) { emptyList() }

    /** Confirm the queued forget orders through `upto`. */
    fun forgetDone(upto: Long) {
        // Unlike ack, a refusal here throws a RelayException.
        postForm(mapOf("action" to "forget_done", "who" to "phone", "upto" to upto.toString()))
    }

    /** Post an opaque signal for `to`; returns its id. */
    fun signal(to: String, data: String): Long =
        postForm(mapOf("action" to "signal", "to" to to, "data" to data)).optLong("id")

    /** Signals addressed to the phone after `after`, as (id, data) pairs. */
    fun signals(after: Long): List<Pair<Long, String>> {
        // This reads with GET on the same action name that signal() POSTs to; for=phone selects
        // the phone's own signals.
        val j = get(mapOf("action" to "signal", "for" to "phone", "after" to after.toString()))
        // A missing signals array gives an empty list rather than an error.
        val arr = j.optJSONArray("signals") ?: return emptyList()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            o.getLong("id") to o.getString("data")
        }
    }

    /** POST a shared-settings JSON to `kind`, sealed. */
    fun setShared(kind: String, json: String) {
        // The JSON is sealed before sending; shared() accepts both sealed and raw bodies when
        // reading it back.
        postForm(mapOf("action" to "shared", "k" to kind, "data" to E2E.encryptText(json)))
    }

    /** The name labels, decrypted (they live on the server only sealed). */
    fun names(): String {
        val d = get(mapOf("action" to "names")).optString("data")
        // An empty or absent data field means there are no labels yet, and it gives an empty JSON
        // object without calling decrypt.
        if (d.isEmpty()) return "{}"
        val json = E2E.decryptText(d)
        // Never hand a label file that did not open to the parser.
        if (!json.startsWith("{")) throw RelayException("The names could not be opened")
        // Unlike shared(), text that did not open is an error here, not something silently
        // skipped.
        return json
    }

    /** POST the sealed names file. */
    fun setNames(sealed: String) {
        // The caller passes already-sealed text; nothing is sealed here, only URL-encoded.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val body = "action=names&data=" + java.net.URLEncoder.encode(sealed, "UTF-8")
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != 200) throw RelayException("Server error ${conn.responseCode}")
        } finally { conn.disconnect() }
    }

    /** The Firebase wakeup config the server advertises, or null when push is not on. Blocking. */
    fun pushConfig(): JSONObject? {
        val j = get(mapOf("action" to "push_config"))
        // When push is on, firebase is required, and getJSONObject throws if it is missing.
        return if (j.optBoolean("push")) j.getJSONObject("firebase") else null
    }

    /** Deposit this phone's push token so the server can wake it. False on a non-200 answer or
     *  when push is off there. */
    fun pushToken(token: String): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val body = "action=push_token&token=" + java.net.URLEncoder.encode(token, "UTF-8")
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // A refusal returns false instead of throwing.
            if (conn.responseCode != 200) return false
            // A 200 answer still gives false when its push flag is absent or false.
            return JSONObject(conn.inputStream.bufferedReader().readText()).optBoolean("push")
        } finally { conn.disconnect() }
    }

    /** This server's retention window in days. */
    fun retention(): Int = get(mapOf("action" to "retention")).getInt("days")

    /** Change the server's retention window. Needs the reply key. */
    fun setRetention(days: Int, replyKey: String) {
        // The only write besides reply and delete that also sends the reply key as X-Reply-Key.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Reply-Key", replyKey)
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // days is an Int and is sent as is, with no range check here, so zero or a negative value
        // also reaches the server.
        val body = "action=retention&days=$days"
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != 200) throw RelayException("Server error ${conn.responseCode}")
        } finally { conn.disconnect() }
    }

    /** High-water ids without message bodies (cheap background check). */
    fun summary(after: Long, session: String): Summary {
        // summary is not a link action, so this is always an HTTP read.
        val j = get(mapOf("action" to "summary", "after" to after.toString()) + sessionParam(session))
        // latest, now and total are required; expired defaults to false; the session list is
        // parsed from the same answer.
        return Summary(j.getLong("latest"), j.getLong("now"), j.getInt("total"), sessions(j),
                       j.optBoolean("expired"))
    }

    /**
     * The conversation list. `save` is handed the raw JSON on every successful fetch, before it is
     * parsed. A caller that never wants the cache passes nothing.
     *
     * `seen` is each conversation's high-water id; when given, it is sent as `seen`, together with
     * the cache's last ids for those conversations as `have`.
     */
    fun sessions(save: ((String) -> Unit)? = null, seen: Map<String, Long>? = null): List<SessionInfo> {
        val params = mutableMapOf("action" to "sessions")
        // appContext is read once; while it is null, both the have hint and every cache step are
        // skipped.
        val app = appContext
        if (!seen.isNullOrEmpty()) {
            // seen becomes comma-joined id:value pairs. For example, {a=12, b=40} gives a:12,b:40,
            // which get() then URL-encodes as one value.
            params["seen"] = seen.entries.joinToString(",") { "${it.key}:${it.value}" }
            // The cache's newest id per session, only for the sessions in `seen`.
            if (app != null) {
                val haveKnown = try {
                    // The cache's ids are narrowed to the sessions named in seen. Any failure
                    // reading the cache just leaves have out.
                    Cache.shared(app, url).lastIds().filterKeys { it in seen }
                } catch (e: Exception) { emptyMap<String, Long>() }
                // have is sent only when at least one seen session is already in the cache.
                if (haveKnown.isNotEmpty())
                    params["have"] = haveKnown.entries.joinToString(",") { "${it.key}:${it.value}" }
            }
        }
        // sessions is a link action, so the answer may come over the live link. j is a var because
        // the cache steps below replace it.
        var j = get(params)
        // A mailbox answer, or one that counted `have`, is merged with the cache unless it came from the PC.
        if ((j.optInt("mailbox") == 1 || j.optInt("have_counted") == 1)
            && j.optString("from") != "pc" && app != null) {
            // mergeSessions receives seen as well, which may be null when the caller passed none.
            j = Cache.shared(app, url).mergeSessions(j, seen)
        }
        // Then fold in what this phone has answered.
        if (app != null) try {
            // This runs whenever a context exists, whatever the answer's source, so sessions this
            // phone answered are folded in even for PC answers.
            j = Cache.shared(app, url).clearAnswered(j)
        } catch (e: Exception) { /* the list stays as fetched */ }
        // save receives the list after merging and clearing, as text, before it is parsed.
        if (save != null) save(j.toString())
        // Calls the private overload on the final object.
        return sessions(j)
    }

    /** Bytes of picture `n` of message (or reply) `id`, or its preview. Blocking. */
    fun image(id: Long, n: Int, reply: Boolean = false, preview: Boolean = false): ByteArray {
        // Two flags pick one of four actions. For example, reply=true with preview=true gives
        // reply_preview, and both false gives image.
        val action = (if (reply) "reply_" else "") + (if (preview) "preview" else "image")
        // id and n are numbers, so the query needs no encoding.
        val conn = URL("$url?action=$action&id=$id&n=$n").openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        // A sixty-second read allows for large pictures.
        conn.readTimeout = 60000
        conn.setRequestProperty("X-Reader-Key", key)
        try {
            if (conn.responseCode != 200) throw RelayException("Image not available (${conn.responseCode})")
            // Read at most 40 MiB.
            return conn.inputStream.use { readCapped(it, MAX_DOWNLOAD) }
        } finally { conn.disconnect() }
    }

    /** Bytes of file `n` of message (or reply) `id`; over the live link first, else HTTP. Blocking. */
    fun file(id: Long, n: Int, reply: Boolean = false): ByteArray {
        // The live link is tried first, with a 120-second limit. A null or empty result falls
        // through to HTTP, so an empty file is always fetched again over HTTP.
        Link.current?.blob("f", id, n, reply, 120000L)?.takeIf { it.isNotEmpty() }?.let { return it }
        val action = if (reply) "reply_file" else "file"
        val conn = URL("$url?action=$action&id=$id&n=$n").openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        // Files get 120 seconds to read, twice the limit for images.
        conn.readTimeout = 120000
        conn.setRequestProperty("X-Reader-Key", key)
        try {
            if (conn.responseCode != 200) throw RelayException("File not available (${conn.responseCode})")
            // Read at most 40 MiB.
            return conn.inputStream.use { readCapped(it, MAX_DOWNLOAD) }
        } finally { conn.disconnect() }
    }

    /** Send a sealed reply to `session`, with optional pictures and files. Needs the reply key. */
    fun reply(session: String, text: String, replyKey: String,
              jpegs: List<ByteArray> = emptyList(), files: List<Pair<String, ByteArray>> = emptyList()) {
        // NO_WRAP keeps line breaks out of the base64, so each value is one unbroken token before
        // URL encoding.
        fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
        val sess = URLEncoder.encode(session, "UTF-8")
        // The text is sealed with the session name as an input, and decryptReply opens it the same
        // way in reply().
        val sealed = E2E.encryptReply(session, text).toByteArray(Charsets.UTF_8)
        // Base64 can contain +, / and =, so each base64 value is URL-encoded as well.
        var body = "action=reply&session=" + sess + "&text_b64=" + URLEncoder.encode(b64(sealed), "UTF-8")
        if (jpegs.isNotEmpty()) {
            val arr = JSONArray()
            for (j in jpegs) {
                // Each picture is sealed on its own, then base64'd into a JSON array; the array's
                // text is base64'd once more for the form field.
                arr.put(JSONObject().put("type", "jpg").put("b64", b64(E2E.encryptBytes(j))))
            }
            body += "&images_b64=" + URLEncoder.encode(b64(arr.toString().toByteArray(Charsets.UTF_8)), "UTF-8")
            // Previews ride along only when every picture produced one.
            val small = jpegs.map { Images.previewOf(it) }
            // A single missing preview drops every preview, so the preview list always lines up
            // one-to-one with the pictures.
            if (small.all { it != null }) {
                val pa = JSONArray()
                for (p in small) {
                    // The all-non-null check above is what makes !! hold here.
                    pa.put(b64(E2E.encryptBytes(p!!)))
                }
                body += "&previews_b64=" + URLEncoder.encode(b64(pa.toString().toByteArray(Charsets.UTF_8)), "UTF-8")
            }
        }
        if (files.isNotEmpty()) {
            val arr = JSONArray()
            for ((name, bytes) in files) {
                // File names are sealed as text, and the contents as bytes.
                arr.put(JSONObject().put("name", E2E.encryptText(name))
                    .put("b64", b64(E2E.encryptBytes(bytes))))
            }
            body += "&files_b64=" + URLEncoder.encode(b64(arr.toString().toByteArray(Charsets.UTF_8)), "UTF-8")
        }
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        // Fifteen seconds are enough for text alone; any attachment raises the read limit to 120
        // seconds.
        conn.readTimeout = if (jpegs.isEmpty() && files.isEmpty()) 15000 else 120000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Reply-Key", replyKey)
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            when (conn.responseCode) {
                200 -> {
                    // Only a 200 answer tells the live link and marks the session as answered; the
                    // control and new sessions are never marked.
                    Link.current?.replied()
                    if (session != "control" && session != "new") Answered.mark(session)
                }
                // 403 is read as a missing or wrong reply key, and 404 as a bad reader key or
                // address.
                403 -> throw RelayException("The reply key is missing or wrong (Settings)")
                404 -> throw RelayException("Wrong key or server address")
                else -> throw RelayException("Server error ${conn.responseCode}")
            }
        } finally { conn.disconnect() }
    }

    /** Delete a session on the server, or only its messages before `before` when that is set. */
    fun deleteSession(session: String, replyKey: String, before: Long = 0L) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        // Twenty seconds to read, more than the fifteen used by ordinary writes.
        conn.readTimeout = 20000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Reply-Key", replyKey)
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        try {
            // before is sent only when positive, so the default 0 asks for the whole session to
            // go.
            val body = "action=delete_session&by=phone&session=" + URLEncoder.encode(session, "UTF-8") +
                (if (before > 0) "&before=$before" else "")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // There is no 404 branch here, so a 404 is reported as a plain server error.
            when (conn.responseCode) {
                200 -> {}
                403 -> throw RelayException("The reply key is missing or wrong (Settings)")
                else -> throw RelayException("Server error ${conn.responseCode}")
            }
        } finally { conn.disconnect() }
    }

    /**
     * Holds the parsers that poll and history share, plus the process-wide context that the cache
     * paths need.
     */
    companion object {
        // Appended to a bubble whose attachments are gone.
        private const val GONE_NOTE = "_(Attachment no longer available: pictures and files are kept for 30 days.)_"

        /**
         * Volatile so that a context set on one thread is seen by the network threads that read
         * it.
         */
        @Volatile
        var appContext: Context? = null

        // Reads that may be answered over the live link.
        private val LINK_ACTIONS = setOf("history", "sessions")

        /**
         * Each file name is opened from its sealed form; a message without a files array has no
         * names.
         */
        private fun fileNames(o: JSONObject) =
            o.optJSONArray("files")?.let { a -> (0 until a.length()).map { E2E.decryptText(a.getString(it)) } }
                ?: emptyList()

        /** Turn one server message JSON into a [Message] (shared by poll and history). */
        fun message(m: JSONObject): Message {
            // The sealed text is opened, then CrewRoute.forSession gives the plain line plus the
            // routed value stored on the Message.
            val opened = E2E.decryptText(m.getString("text"))
            val (line, routed) = CrewRoute.forSession(opened, m.getString("session"))
            // md may be absent, in which case optString gives an empty string that is still passed
            // to decrypt.
            val openedMd = E2E.decryptText(m.optString("md"))
            val body = CrewRoute.forSession(openedMd, m.getString("session")).first
            // A trimmed bubble has lost its attachments.
            val trimmed = m.optInt("gone") == 1
            val kind = m.optString("kind")
            val title = E2E.decryptText(m.getString("title"))
            // between gives speaker, plain text and markdown; the title is passed to it already
            // opened.
            val (speaker, plain, markdown) = between(kind, title, line, body)
            val id = m.getLong("id")
            val session = m.getString("session")
            val created = m.getLong("created")
            // A trimmed message reports no images, no previews and no file names, whatever the
            // server counts say.
            val images = if (trimmed) 0 else m.optInt("images", 0)
            // A trimmed bubble with empty markdown shows its plain line instead, followed by a
            // blank line and the note.
            val shown = if (trimmed) {
                (if (markdown.isEmpty()) plain else markdown) + "\n\n$GONE_NOTE"
            } else markdown
            val files = if (trimmed) emptyList() else fileNames(m)
            val previews = if (trimmed) 0 else m.optInt("previews", 0)
            // The argument order must match Message's constructor, and shown is the markdown from
            // between().
            return Message(id, session, title, plain, created, images, shown, kind, files, speaker, previews, routed)
        }

        /** Splits a message into (speaker, plain text, markdown): an aside is spoken by the title's
         *  speaker; a "between" message names its speaker in a bold head line, which is cut off. */
        fun between(kind: String, title: String, text: String, md: String): Triple<String, String, String> =
            when (kind) {
                "aside" -> Triple(if (isSol(title)) "sol" else "claude", text, md)
                "between" -> {
                    // The head must start md: bold, naming Claude or Sol, with an arrow before the
                    // closing **, then the rest of the line and one or more newlines. For example,
                    // "**Claude → Sol**\n\nHi" gives speaker claude and markdown "Hi".
                    val head = Regex("^\\*\\*(Claude|Sol)[^*\\n]*?\u2192[^*\\n]*\\*\\*[^\\n]*\\n+").find(md)
                    if (head == null) {
                        // Without such a head, no speaker is named and both texts pass through
                        // unchanged.
                        Triple("", text, md)
                    } else {
                        // The plain text loses its leading "X to Y: " prefix. For example, "Sol
                        // (worker) to Claude (x): hello" becomes "hello". The markdown resumes
                        // just after the matched newlines.
                        Triple(
                            head.groupValues[1].lowercase(),
                            Regex("^(Claude|Sol)( \\(worker\\))? to (Claude|Sol)( \\(worker\\))?( \\([^)]*\\))?: ")
                                .replace(text, ""),
                            md.substring(head.range.last + 1))
                    }
                }
                else -> Triple("", text, md)
            }

        /** Turn one server reply JSON into a [Reply] (shared by poll and history). */
        fun reply(r: JSONObject): Reply {
            // A trimmed reply has lost its attachments and says so.
            val trimmed = r.optInt("gone") == 1
            // Replies are opened with the session name, matching how reply() seals them; only the
            // first part of the unpacked pair is kept.
            val text = CrewRoute.unpack(E2E.decryptReply(r.getString("session"), r.getString("text"))).first
            // For a trimmed reply, the note is appended and the result trimmed, so an empty reply
            // shows only the note. Only a source of pc sets the flag, and delivered defaults to 0.
            return Reply(
                r.getLong("id"),
                r.getString("session"),
                if (trimmed) (text + "\n\n" + GONE_NOTE).trim() else text,
                r.getLong("created"), r.optLong("delivered"),
                if (trimmed) 0 else r.optInt("images", 0),
                r.optString("source") == "pc",
                if (trimmed) emptyList() else fileNames(r),
                if (trimmed) 0 else r.optInt("previews", 0))
        }
    }
}
