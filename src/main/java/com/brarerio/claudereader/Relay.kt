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
