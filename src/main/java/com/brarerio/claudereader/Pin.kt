/*
 * A pinned message or sentence, stored as JSON. A whole-message pin is known by its key, a sentence
 * pin by its key and text.
 */
package com.brarerio.claudereader

import org.json.JSONObject

data class Pin(
    val key: String,
    val text: String,
    val color: String,
    val sentence: Boolean = false,
    val who: String = "",
    val created: Long = 0L,
    val at: Long = System.currentTimeMillis(),
) {
    fun same(p: Pin) = key == p.key && sentence == p.sentence && (!sentence || text == p.text)

    fun json(): JSONObject = JSONObject().put("key", key).put("text", text).put("color", color)
        .put("sentence", sentence).put("who", who).put("created", created).put("at", at)

    companion object {
        fun of(o: JSONObject) = Pin(o.optString("key"), o.optString("text"), o.optString("color", PIN_GREEN),
            o.optBoolean("sentence"), o.optString("who"), o.optLong("created"), o.optLong("at"))
    }
}

// A named, saved set of pins.
data class PinSet(val name: String, val at: Long, val pins: List<Pin>)
