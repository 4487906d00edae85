/*
 * Keeps each session's pins as one JSON object stored under the session's key in the "pins"
 * preferences, holding a current list and an array of named saved sets. Every read parses afresh
 * through read, and every change goes through write, which stamps "_at", saves with apply and
 * calls Handover.changed("pins"). Sets are addressed by index, and a negative index means the
 * current list. marks merges the current pins of every session into one key-to-colour map.
 */
package com.brarerio.claudereader

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pins and saved pin sets per session, kept as JSON in shared preferences.
 */
class PinStore(ctx: Context) {
    private val sp = ctx.getSharedPreferences("pins", Context.MODE_PRIVATE)

    /**
     * A missing key or unparsable text both yield an empty object, so a corrupt entry reads as
     * having no pins and is replaced by the next write.
     */
    private fun read(session: String): JSONObject =
        try { JSONObject(sp.getString(session, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }

    private fun write(session: String, j: JSONObject) {
        j.put("_at", System.currentTimeMillis())
        sp.edit().putString(session, j.toString()).apply()
        Handover.changed("pins")
    }

    /**
     * When a is null the range is 0 until 0, so the a!! in the lambda is never reached.
     */
    private fun list(a: JSONArray?) =
        (0 until (a?.length() ?: 0)).map { Pin.of(a!!.getJSONObject(it)) }
    private fun arr(pins: List<Pin>) = JSONArray().apply { pins.forEach { put(it.json()) } }

    fun current(session: String) = list(read(session).optJSONArray("current"))

    fun sets(session: String): List<PinSet> {
        // A missing name or time reads as an empty string or 0 through optString and optLong.
        val a = read(session).optJSONArray("sets") ?: return emptyList()
        return (0 until a.length()).map { val s = a.getJSONObject(it)
            PinSet(s.optString("name"), s.optLong("at"), list(s.optJSONArray("pins"))) }
    }

    /** A negative set means the current pins; otherwise an index into [sets]. */
    fun pins(session: String, set: Int): List<Pin> =
        if (set < 0) current(session) else sets(session).getOrNull(set)?.pins ?: emptyList()

    private fun change(session: String, set: Int, f: (MutableList<Pin>) -> Unit) {
        val j = read(session)
        if (set < 0) {
            val l = current(session).toMutableList(); f(l); j.put("current", arr(l))
        } else {
            // A missing sets array or an out-of-range index returns before write, so nothing is
            // stored and no change is signalled.
            val a = j.optJSONArray("sets") ?: return
            val s = a.optJSONObject(set) ?: return
            val l = list(s.optJSONArray("pins")).toMutableList(); f(l); s.put("pins", arr(l))
        }
        write(session, j)
    }

    /** Add, or replace in place. The time a pin was put down is not re-stamped. */
    fun put(session: String, p: Pin, set: Int = -1) = change(session, set) { l ->
        val k = l.indexOfFirst { it.same(p) }
        // Matching uses same, and the stored at is carried over: if the old pin has at=100 and p
        // has at=500, the result has p's other fields with at=100.
        if (k >= 0) l[k] = p.copy(at = l[k].at) else l.add(p)
    }
    /**
     * removeAll drops every matching pin, not only the first.
     */
    fun remove(session: String, p: Pin, set: Int = -1) = change(session, set) { l -> l.removeAll { it.same(p) } }
    fun clear(session: String, set: Int = -1) = change(session, set) { l -> l.clear() }

    fun saveSet(session: String, name: String) {
        val j = read(session)
        val a = j.optJSONArray("sets") ?: JSONArray()
        // The snapshot is appended, so the new set's index equals the set count before the call;
        // current is then emptied in the same write.
        a.put(JSONObject().put("name", name).put("at", System.currentTimeMillis()).put("pins", arr(current(session))))
        write(session, j.put("sets", a).put("current", JSONArray()))
    }

    fun deleteSet(session: String, set: Int) {
        val j = read(session)
        val a = j.optJSONArray("sets") ?: return
        // Later sets shift down by one, so any set index a caller holds moves after a delete; an
        // out-of-range index copies every set and still writes.
        val b = JSONArray(); for (k in 0 until a.length()) if (k != set) b.put(a.get(k))
        write(session, j.put("sets", b))
    }

    /** Adds a saved set's pins to the current ones, skipping any already there. */
    fun restore(session: String, set: Int) {
        val add = sets(session).getOrNull(set)?.pins ?: return
        // The saved set is left in place, and pins already in current keep their own values.
        change(session, -1) { l -> for (p in add) if (l.none { it.same(p) }) l.add(p) }
    }

    /** Colour for every pinned key across all sessions. Sentence pins are applied first
     *  and whole pins override them; between sentence pins the first of red, yellow,
     *  green wins. */
    fun marks(): Map<String, String> {
        val out = HashMap<String, String>()
        // Every key in the file is a session, so sets held by each session are ignored here; only
        // current pins count.
        for (s in sp.all.keys)
            for (p in current(s).sortedBy { if (it.sentence) 0 else 1 }) {
                out[p.key] = if (out.containsKey(p.key) && p.sentence)
                    // Sentence pins sort first. For example, yellow then red sentence pins on one
                    // key store yellow, then pick red as it comes first in the list; a later whole
                    // green pin sets green outright.
                    listOf("red", "yellow", "green").first { it == out[p.key] || it == p.color }
                else p.color
            }
        return out
    }

    /** The colour of the whole (non-sentence) pin on [key] in [session], if any. */
    fun wholeColor(session: String, key: String): String? =
        current(session).firstOrNull { it.key == key && !it.sentence }?.color
}
