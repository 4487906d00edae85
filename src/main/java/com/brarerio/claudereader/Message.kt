/*
 * What the relay hands back: one message from the PC, one reply from the phone, and the answers
 * of poll, history and summary that carry them.
 */
package com.brarerio.claudereader

import org.json.JSONObject

// One message from the PC; text is the plain line that is spoken, md the markdown that is shown.
data class Message(
    val id: Long,
    val session: String,
    val title: String,
    val text: String,
    val created: Long,
    val images: Int = 0,
    val md: String = "",
    val kind: String = "",
    val files: List<String> = emptyList(),
    val from: String = "",
    val previews: Int = 0,
    val routed: String = "",
)

// One reply sent from this phone (or typed on the PC); delivered is when the PC took it.
data class Reply(
    val id: Long,
    val session: String,
    val text: String,
    val created: Long,
    val delivered: Long = 0L,
    val images: Int = 0,
    val fromPc: Boolean = false,
    val files: List<String> = emptyList(),
    val previews: Int = 0,
)

// The answer of a poll.
data class Batch(val latest: Long, val messages: List<Message>, val speaker: String, val sharedAt: Long)

// A page of history, with the raw records kept for the local copy.
data class History(
    val messages: List<Message>,
    val replies: List<Reply>,
    val since: Long = 0L,
    val hasOlder: Boolean = false,
    val days: Int = 1,
    val rawMessages: List<JSONObject> = emptyList(),
    val rawReplies: List<JSONObject> = emptyList(),
)

// The cheap background check.
data class Summary(val latest: Long, val now: Long, val total: Int, val sessions: List<SessionInfo>, val expired: Boolean)
