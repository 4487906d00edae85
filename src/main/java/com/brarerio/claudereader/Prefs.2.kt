/*
 * Decides which open conversation a message appears in and which reply mode it maps to, using only
 * its kind, title and session strings. Between, aside and group messages are kept out of the
 * one-to-one views, and isSol(title) splits what remains between sol and claude.
 */
package com.brarerio.claudereader

// The conversation modes a message can belong to.
val MODES = listOf("claude", "sol", "group")

// Feed / zoom limits.
const val MIN_SCALE = 0.6f
const val MAX_SCALE = 2.5f

// Does a message at (kind, title, session) belong in the conversation open in `view`?
fun inView(view: String, mine: Boolean, kind: String, title: String, session: String): Boolean {
    val between = kind == "between" || kind == "aside"
    val group   = kind.startsWith("group-") || session.startsWith("group-")
    return when (view) {
        "group"   -> group || between
        "between" -> between && !mine
        else -> {
            // The "between" view shows only others' between or aside messages, never one's own.
            if (between || group) false
            else if (view == "sol") isSol(title)
            else !isSol(title)
        }
    }
}

// The mode a message belongs to — which channel a reply to it should answer with.
fun modeFor(session: String, title: String): String =
    if (session.startsWith("group-") || session.startsWith("collab-")) "group"
    else if (isSol(title)) "sol" else "claude"
