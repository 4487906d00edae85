/*
 * Keeps a per-URL SQLite copy of message records (table m) and reply records (table r), each row
 * holding the record's JSON next to its id, session and created time. put writes records, and
 * page, after, everything, byIds and oldest read them back in different shapes. localSessions and
 * buildSessions fold table m into one summary row per session; mergeSessions and lastIds build on
 * those rows, and the folded rows are memoized in the companion object. A separate JSON file keeps
 * the last saved session list for savedSessions.
 */
package com.brarerio.claudereader

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local copy of the message history in SQLite: tables m and r hold every
 * stored message and reply as its JSON. sessions.json holds the last saved
 * session list.
 */
class Cache(
    private val context: Context,
    url: String,
) : SQLiteOpenHelper(
    context, "history-${Integer.toHexString(url.hashCode())}.db", null, 1,
) {
    /**
     * Uses the same URL hash as the database name, so each URL gets its own database and its own
     * sessions file.
     */
    private val sessionsFile =
        File(context.filesDir, "sessions-${Integer.toHexString(url.hashCode())}.json")

    companion object {
        // One Cache per URL string; callers are expected to go through shared rather than the
        // constructor.
        private val open = HashMap<String, Cache>()

        // Keyed by database name, row count and max id of m.
        private var memo: Pair<String, List<JSONObject>>? = null

        // Synchronized, so two threads asking for the same URL get the same instance, and it is
        // built from the application context.
        @Synchronized
        fun shared(ctx: Context, url: String): Cache =
            open.getOrPut(url) { Cache(ctx.applicationContext, url) }
    }

    override fun onCreate(db: SQLiteDatabase) {
        for (t in listOf("m", "r")) {
            db.execSQL(
                "CREATE TABLE $t (id INTEGER PRIMARY KEY, session TEXT NOT NULL, " +
                    "created INTEGER NOT NULL, json TEXT NOT NULL)"
            )
            // Serves the session-filtered queries ordered by created, such as page and oldest.
            db.execSQL("CREATE INDEX ${t}_session ON $t (session, created)")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Store a History's raw records; a positive `since` drops every row created before it. */
    fun put(h: History) {
        // Returns early only when there is nothing to insert and nothing to prune.
        if (h.rawMessages.isEmpty() && h.rawReplies.isEmpty() && h.since <= 0) return
        val db = writableDatabase
        // Inserts and pruning commit together; if anything throws, endTransaction runs without
        // success and every change in this call is rolled back.
        db.beginTransaction()
        try {
            for (o in h.rawMessages) putRow(db, "m", o)
            for (o in h.rawReplies) putRow(db, "r", o)
            if (h.since > 0) {
                for (t in listOf("m", "r"))
                    // Pruning runs after the inserts, so a just-inserted row older than since is
                    // removed too: with since = 1000, a row created at 900 is written and then
                    // deleted.
                    db.delete(t, "created < ?", arrayOf(h.since.toString()))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // A message row replaced under the same id leaves the stamp as it was, so the folded rows
        // go too.
        if (h.rawMessages.isNotEmpty()) memo = null
    }

    private fun putRow(db: SQLiteDatabase, t: String, o: JSONObject) {
        // CONFLICT_REPLACE makes a repeat id overwrite the stored row. A record missing id,
        // session or created throws here and aborts the whole put.
        db.insertWithOnConflict(
            t, null,
            ContentValues().apply {
                put("id", o.getLong("id"))
                put("session", o.getString("session"))
                put("created", o.getLong("created"))
                put("json", o.toString())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Up to `limit` messages older than (before, beforeId), oldest first, and
     * the replies created from the first of them up to `before` (all earlier
     * replies too when the page is short).
     */
    fun page(session: String, limit: Int, before: Long = Long.MAX_VALUE,
             beforeId: Long = Long.MAX_VALUE): History {
        val db = readableDatabase
        // Keyset cursor on (created, id): with before = 100 and beforeId = 7, rows created at 99
        // or earlier match, and so do rows created at 100 with id 6 or lower.
        val where = StringBuilder("(created < ? OR (created = ? AND id < ?))")
        val args = mutableListOf(before.toString(), before.toString(), beforeId.toString())
        if (session.isNotEmpty()) { where.append(" AND session = ?"); args.add(session) }
        // Fetches the newest `limit` rows below the cursor, then reverses them so the page reads
        // oldest first.
        val msgs = rows(db, "m", where.toString(), args, "created DESC, id DESC", limit)
            .reversed()
        // The reply window starts at the oldest message on the page, or 0 when the page is empty.
        val from = msgs.firstOrNull()?.getLong("created") ?: 0L
        val rWhere = StringBuilder("created >= ? AND created < ?")
        // A short page means no older messages remain, so the lower bound drops to 0 and earlier
        // replies come along: with limit 50 and 20 rows, every reply before `before` is returned.
        val rArgs = mutableListOf(if (msgs.size < limit) "0" else from.toString(), before.toString())
        if (session.isNotEmpty()) { rWhere.append(" AND session = ?"); rArgs.add(session) }
        // A limit of 0 makes rows omit LIMIT, so all replies in the window are returned.
        val reps = rows(db, "r", rWhere.toString(), rArgs, "created ASC, id ASC", 0)
        // Records that Relay cannot convert are dropped. hasOlder is only a guess from a full
        // page.
        return History(
            messages = msgs.mapNotNull { try { Relay.message(it) } catch (e: Exception) { null } },
            replies = reps.mapNotNull { try { Relay.reply(it) } catch (e: Exception) { null } },
            hasOlder = msgs.size >= limit,
        )
    }

    /** Messages and replies with id above the watermarks; replies only when afterReply is given. */
    fun after(session: String, afterMsg: Long, afterReply: Long = Long.MAX_VALUE): History {
        val db = readableDatabase
        val s = if (session.isNotEmpty()) " AND session = ?" else ""
        // Builds the arguments in placeholder order, the watermark first and then the session when
        // one is given.
        fun args(above: Long) = if (session.isNotEmpty()) listOf(above.toString(), session) else listOf(above.toString())
        // Each table returns at most 3000 rows per call, so a caller far behind needs several
        // calls with raised watermarks.
        val msgs = rows(db, "m", "id > ?$s", args(afterMsg), "id ASC", 3000)
        // The default Long.MAX_VALUE means replies were not asked for, so no reply query runs.
        val reps = if (afterReply == Long.MAX_VALUE) emptyList()
            else rows(db, "r", "id > ?$s", args(afterReply), "id ASC", 3000)
        return History(
            messages = msgs.mapNotNull { try { Relay.message(it) } catch (e: Exception) { null } },
            replies = reps.mapNotNull { try { Relay.reply(it) } catch (e: Exception) { null } },
        )
    }

    /** Every stored record, newest first, tagged "m" or "r". */
    fun everything(session: String): List<Pair<String, JSONObject>> {
        val db = readableDatabase
        // The constant "1" matches every row, so one query shape serves both the filtered and
        // unfiltered cases.
        val where = if (session.isNotEmpty()) "session = ?" else "1"
        val args = if (session.isNotEmpty()) listOf(session) else emptyList()
        val msgs = rows(db, "m", where, args, "created DESC", 0).map { "m" to it }
        val reps = rows(db, "r", where, args, "created DESC", 0).map { "r" to it }
        // Each table is sorted on its own, so the combined list is sorted again; a record without
        // created sorts as 0, at the end.
        return (msgs + reps).sortedByDescending { it.second.optLong("created") }
    }

    /** Lowest id among still-undelivered replies from the last two days.
     * Zero when none. */
    fun oldestWaitingReply(): Long {
        // Matches undelivered replies by text, with delivered:0 followed by a comma or a closing
        // brace, which relies on the compact JSON that putRow stores. The aggregate always yields
        // one row.
        return readableDatabase.rawQuery(
            "SELECT MIN(id) FROM r WHERE created > ? AND (json LIKE '%\"delivered\":0,%' OR json LIKE '%\"delivered\":0}%')",
            arrayOf(((System.currentTimeMillis() / 1000) - 172_800).toString()),
        ).use { if (it.moveToFirst()) it.getLong(0) else 0L }
    }

    /** Ids this cache holds, as {m, r}. */
    fun ids(): JSONObject {
        val db = readableDatabase
        fun list(t: String): JSONArray {
            val a = JSONArray()
            // Ids come back in ascending order.
            db.rawQuery("SELECT id FROM $t ORDER BY id", null).use { c ->
                while (c.moveToNext()) a.put(c.getLong(0))
            }
            return a
        }
        return JSONObject().put("m", list("m")).put("r", list("r"))
    }

    /** Stored records for the given ids, as {m, r}. */
    fun byIds(m: List<Long>, r: List<Long>): JSONObject {
        val db = readableDatabase
        fun fetch(t: String, ids: List<Long>): JSONArray {
            val a = JSONArray()
            // At most 2000 ids per table.
            for (id in ids.take(2000)) {
                db.query(t, arrayOf("json"), "id = ?", arrayOf(id.toString()), null, null, null)
                    .use { c ->
                        if (c.moveToFirst()) {
                            try { a.put(JSONObject(c.getString(0))) } catch (e: Exception) {}
                        }
                    }
            }
            return a
        }
        return JSONObject().put("m", fetch("m", m)).put("r", fetch("r", r))
    }

    /** (created, id) of the oldest stored message for a session, if any. */
    fun oldest(session: String): Pair<Long, Long>? {
        val db = readableDatabase
        val where = if (session.isNotEmpty()) "session = ?" else null
        // A null where clause covers all sessions; ordering with LIMIT 1 picks the oldest
        // (created, id) pair.
        db.query("m", arrayOf("created", "id"), where,
            if (session.isNotEmpty()) arrayOf(session) else null,
            null, null, "created ASC, id ASC", "1").use { c ->
            return if (c.moveToFirst()) Pair(c.getLong(0), c.getLong(1)) else null
        }
    }

    private fun rows(db: SQLiteDatabase, t: String, where: String,
                     args: List<String>, order: String, limit: Int): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        // A limit of zero or less sends no LIMIT clause.
        db.query(t, arrayOf("json"), where, args.toTypedArray(), null, null, order,
            if (limit > 0) limit.toString() else null).use { c ->
            while (c.moveToNext()) try { out.add(JSONObject(c.getString(0))) } catch (e: Exception) {}
        }
        return out
    }

    /**
     * Merge the server's session list with the sessions found in the local
     * history. Rows are matched by session id; the one with the higher
     * last_id wins, and server-only rows are kept. Unread counts come from
     * the `seen` watermarks.
     */
    fun mergeSessions(server: JSONObject, seen: Map<String, Long>?): JSONObject {
        // Local rows carry unread only for sessions that have a watermark in seen.
        val mine = localSessions(seen)
        val arr = server.optJSONArray("sessions") ?: JSONArray()
        val byId = HashMap<String, JSONObject>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // If the server lists a session twice, the later entry wins.
            byId[o.optString("session")] = o
        }
        val live = server.optJSONObject("live")
        // Local and server unread counts are summed only when the server has counted them.
        val sumUnread = server.optInt("have_counted") == 1
        // Removing each matched server row from byId leaves only server-only sessions in it
        // afterwards.
        val out = ArrayList(mine.map { s ->
            val r = byId.remove(s.getString("session"))
            // Summing needs a server row, a local unread value and have_counted = 1: local 2 and
            // server 3 give 5. Otherwise the chosen row keeps its own unread, if any.
            val unread = if (sumUnread && r != null && s.has("unread"))
                s.optInt("unread") + r.optInt("unread") else null
            val row = if (r != null) {
                // Ties go to the server row. A newer local row is kept but takes the server's
                // status fields.
                if (r.optLong("last_id") >= s.optLong("last_id")) r
                else s.apply { for (k in listOf("busy", "compacting", "mode_status",
                    "model", "effort")) if (r.has(k)) put(k, r.get(k)) }
            } else s
            if (unread != null) row.put("unread", unread)
            // Live state fills in only what the row leaves unset.
            val l = live?.optJSONObject(s.getString("session"))
            if (l != null) {
                for (k in listOf("busy", "compacting")) {
                    // Live values never overwrite a non-zero flag or a non-empty string already on
                    // the row.
                    if (row.optInt(k) == 0 && l.optInt(k) != 0) row.put(k, l.optInt(k))
                }
                for (k in listOf("mode_status", "model", "effort")) {
                    if (row.optString(k).isEmpty() && l.optString(k).isNotEmpty())
                        row.put(k, l.optString(k))
                }
            }
            row
        })
        // Server-only sessions are appended as received.
        out.addAll(byId.values)
        if (out.size > 1) out.sortByDescending { it.optLong("last") }
        // The other top-level fields of the server response are carried over; only the sessions
        // array is replaced.
        return JSONObject(server.toString()).put("sessions", JSONArray(out))
    }

    /** Clears ask_id on session rows whose question has been answered. */
    fun clearAnswered(list: JSONObject): JSONObject {
        // Edits the given object in place and returns it; without a sessions array it comes back
        // untouched.
        val rows = list.optJSONArray("sessions") ?: return list
        // ask_id clears when the session has a reply no older than the
        // question, or when Answered marks it done.
        val db = try { readableDatabase } catch (e: Exception) { null }
        val replyAt = HashMap<String, Long>()
        // Latest reply time per session.
        db?.rawQuery("SELECT session, MAX(created) FROM r GROUP BY session", null)?.use { c ->
            while (c.moveToNext()) replyAt[c.getString(0)] = c.getLong(1)
        }
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            val sess = o.optString("session")
            val ask = o.optLong("ask_id")
            if (ask <= 0) continue
            // Every positive ask_id is passed to Answered.seen before the check.
            Answered.seen(sess, ask)
            // Done when the newest reply is no older than the ask message: ask created at 500 and
            // last reply at 500 clears it. If the ask message is not stored locally, this check is
            // false.
            val done = replyAt[sess]?.let { a ->
                db?.rawQuery("SELECT created FROM m WHERE id = ?", arrayOf(ask.toString()))
                    ?.use { it.moveToFirst() && a >= it.getLong(0) } ?: false
            } ?: false
            if (done || Answered.done(sess, ask)) o.put("ask_id", 0)
        }
        return list
    }

    /** Per-session newest message id, straight from the local copy. */
    fun lastIds(): Map<String, Long> =
        localSessions(null).associate { it.getString("session") to it.optLong("last_id") }

    // One session's running totals while the message rows are folded.
    private class SessionFold(
        val id: String,
        var title: String = "",
        var last: Long = 0,
        var count: Int = 0,
        var lastId: Long = 0,
        var askId: Long = 0,
        var shownId: Long = 0,
        val shown: ArrayList<Long> = ArrayList(),
    )

    /**
     * The session list as this device can see it: sessions folded out of
     * the local message history, one JSON row per session. The folded rows
     * are memoized by database name, row count and max id, so a repeat call
     * with unchanged data reparses nothing.
     */
    private fun localSessions(seen: Map<String, Long>?): List<JSONObject> {
        val db = readableDatabase
        /**
         * The stamp looks like "<db name>,<row count>,<max id>", so adding or deleting rows in m
         * changes it and forces a rebuild.
         */
        val stamp = "$databaseName," + db.rawQuery("SELECT COUNT(*), COALESCE(MAX(id), 0) FROM m", null)
            .use { c -> c.moveToFirst(); "${c.getLong(0)},${c.getLong(1)}" }
        /**
         * The memo holds a single entry shared by every instance, so alternating between two URLs
         * rebuilds each time.
         */
        val cached = memo?.takeIf { it.first == stamp }?.second
        val built = cached ?: buildSessions(db, stamp)
        return built.map { o ->
            val s = JSONObject(o.toString())
            val ids = s.remove("_shown") as JSONArray
            if (seen != null) {
                val after = seen[s.getString("session")]
                if (after != null) {
                    var n = 0
                    // Counts shown, non-imported ids above the watermark: with seen = 10 and
                    // _shown [8, 11, 12], unread is 2. A session with no watermark gets no unread
                    // key.
                    for (i in 0 until ids.length()) if (ids.getLong(i) > after) n++
                    s.put("unread", n)
                }
            }
            s
        }
    }

    private fun buildSessions(db: SQLiteDatabase, stamp: String): List<JSONObject> {
        val bySession = LinkedHashMap<String, SessionFold>()
        // Walking in id order leaves lastId at the largest id and lets later records overwrite the
        // title.
        db.rawQuery("SELECT id, session, created, json FROM m ORDER BY id", null).use { c ->
            while (c.moveToNext()) {
                // A row with unparseable JSON is skipped entirely and does not count toward count
                // or last.
                val o = try { JSONObject(c.getString(3)) } catch (e: Exception) { continue }
                val id = c.getLong(0)
                val s = bySession.getOrPut(c.getString(1)) { SessionFold(c.getString(1)) }
                s.count++
                s.lastId = id
                s.last = maxOf(s.last, c.getLong(2))
                // Keeps the previous title when this record has none.
                s.title = o.optString("title", s.title)
                val kind = o.optString("kind")
                // The last ask by id wins.
                if (kind == "ask") s.askId = id
                // which stored kinds count as shown
                val shown = when {
                    // These kinds never count as shown.
                    kind in setOf("activity", "look", "compact") -> false
                    // asides and betweens count only in collab- sessions
                    kind in setOf("aside", "between") -> c.getString(1).startsWith("collab-")
                    else -> true
                }
                // shownId follows every shown record, imported ones included; only non-imported
                // ids feed the unread count.
                if (shown) {
                    s.shownId = id
                    if (o.optInt("imported") == 0) s.shown.add(id)
                }
            }
        }
        val built = bySession.values.map { s ->
            JSONObject().put("session", s.id).put("title", s.title).put("last", s.last)
                .put("count", s.count).put("last_id", s.lastId).put("ask_id", s.askId)
                .put("shown_id", s.shownId).put("_shown", JSONArray(s.shown))
        }
        // Replaces the single shared memo entry.
        memo = stamp to built
        return built
    }

    // --- sessions.json ---

    fun saveSessions(json: String) {
        // Write failures are ignored, and the file keeps whatever it held before.
        try { sessionsFile.writeText(json) } catch (e: Exception) {}
    }

    /**
     * A missing or unparseable file gives an empty list.
     */
    fun savedSessions(): List<SessionInfo> = try {
        parseSessions(JSONObject(sessionsFile.readText()))
    } catch (e: Exception) {
        emptyList()
    }

    /** Forget a session's stored messages and replies — all of them, or only
     * those created before `before`. */
    fun deleteSession(session: String, before: Long = 0L) {
        // The two table deletes run without a transaction. A before of zero or less removes all of
        // the session's rows.
        val db = writableDatabase
        for (t in listOf("m", "r")) {
            if (before > 0) db.delete(t, "session = ? AND created < ?",
                arrayOf(session, before.toString()))
            else db.delete(t, "session = ?", arrayOf(session))
        }
    }
}
