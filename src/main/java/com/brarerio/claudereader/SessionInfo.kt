/*
 * Holds one session row from the relay; modelWords turns the raw model id and the effort into a
 * short label.
 */
package com.brarerio.claudereader

// One conversation as listed by the relay.
data class SessionInfo(
    val session: String,
    val title: String,
    val count: Int,
    val first: Long,
    val last: Long,
    val lastId: Long = 0L,
    val askId: Long = 0L,
    val busy: Boolean = false,
    val unread: Int = 0,
    val shownId: Long = lastId,
    val compacting: Boolean = false,
    val model: String = "",
    val effort: String = "",
    val modeStatus: String = "",
) {
    // The model as words — "Opus 4.7 · xhigh".
    fun modelWords(): String {
        // The family is a word and the version is its own numbers.
        // A release date after the major number, as in "claude-opus-4-20250514", is no minor one.
        val m = Regex("^claude-([a-z]+)-(\\d+)(?:-(\\d{1,2})(?!\\d))?").find(model)
        // Examples: "claude-sonnet-4-5" gives "Sonnet 4.5" and "gpt-5.1" gives "GPT-5.1". An
        // unmatched model leaves only the effort, and if both are empty the label is empty.
        val family = m?.let {
            it.groupValues[1].replaceFirstChar { c -> c.uppercase() } + " " + it.groupValues[2] + it.groupValues[3].let { n -> if (n.isEmpty()) "" else ".$n" }
        } ?: Regex("^gpt-([\\d.]+)").find(model)?.let { "GPT-" + it.groupValues[1] } ?: ""
        return listOfNotNull(family.takeIf { it.isNotEmpty() }, effort.takeIf { it.isNotEmpty() })
            .joinToString(" · ")
    }
}
