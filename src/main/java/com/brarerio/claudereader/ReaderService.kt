/*
 * Text helpers for speech output: one cuts long text into pieces of bounded length, and the other
 * phrases an elapsed time.
 */
package com.brarerio.claudereader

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

/** Reads new messages aloud in the background and keeps the local copy. */
class ReaderService : android.app.Service() {
    var waitingPickup = false

    override fun onCreate() { super.onCreate(); instance = this }
    override fun onDestroy() { instance = null; super.onDestroy() }
    override fun onBind(intent: android.content.Intent?): android.os.IBinder? = null

    fun quietForPc() {}
    fun phoneTakesOver(pickup: Boolean) {}
    fun followPc() {}
    fun readFrom(msgs: List<Message>) {}

    companion object {
        @Volatile var instance: ReaderService? = null

        fun send(ctx: android.content.Context, action: String) {
            ctx.startService(android.content.Intent(ctx, ReaderService::class.java).setAction(action))
        }
    }
}
