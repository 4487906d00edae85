/*
 * Wraps message text and a route (crew, run, session) into one JSON string behind a fixed prefix,
 * and unwraps it again. Text without the prefix passes through with an empty route, while
 * malformed or wrong-session routed text becomes a placeholder.
 */
package com.brarerio.claudereader

import org.json.JSONException
import org.json.JSONObject

object CrewRoute {
    private const val PREFIX = "pocketcrew-route-v1:"

    fun unpack(text: String): Pair<String, String> {
        if (!text.startsWith(PREFIX)) return text to ""
        return try {
            val o = JSONObject(text.removePrefix(PREFIX))
            val route = o.getJSONObject("route")
            // Each of crew, run and session must be a string of 1 to 100 characters; a missing key
            // or any other failure falls into the catch.
            require(listOf("crew", "run", "session").all { route.getString(it).length in 1..100 })
            o.getString("text") to route.toString()
        } catch (e: Exception) {
            "(Invalid crew message)" to ""
        }
    }

    /**
     * An empty route leaves the text unchanged, so unpack gives it back as is.
     */
    fun pack(text: String, route: String) =
        if (route.isEmpty()) text else PREFIX + JSONObject().put("route", JSONObject(route)).put("text", text)

    @Throws(JSONException::class)
    fun forSession(text: String, session: String): Pair<String, String> {
        val opened = unpack(text)
        return if (opened.second.isNotEmpty() && JSONObject(opened.second).getString("session") != session)
            "(Invalid crew message)" to "" else opened
    }
}
