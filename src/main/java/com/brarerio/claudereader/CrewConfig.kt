/*
 * Keeps the crew list as a JSON array string in Prefs, refreshed from a state object, and answers
 * which crew a session, order or reply belongs to and what its members are called. Every lookup
 * re-parses that string through all(), so nothing is cached in memory and a sync is seen at once.
 * crew() matches a session by its group-crew id, a member's session or a legacy-project group
 * name, and otherwise falls back to the "default" crew. Member lookups translate between the ids
 * "sol" and "gpt".
 */
package com.brarerio.claudereader

import org.json.JSONArray
import org.json.JSONObject

object CrewConfig {
    /**
     * Only a present "crews" array replaces the stored string; a null state or a missing key keeps
     * the previous list.
     */
    fun sync(prefs: Prefs, state: JSONObject?) {
        state?.optJSONArray("crews")?.let { prefs.crewsJson = it.toString() }
    }

    /**
     * Any parse failure, including one bad element, yields an empty list rather than a partial
     * one.
     */
    fun all(prefs: Prefs): List<JSONObject> = try {
        JSONArray(prefs.crewsJson).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    } catch (e: Exception) {
        emptyList()
    }

    fun selected(prefs: Prefs): JSONObject? =
        all(prefs).find { it.optString("id") == prefs.selectedCrew } ?:
        all(prefs).find { it.optString("id") == "default" }

    /**
     * If no crew matches, a group-crew- session maps to "", so it only belongs when the selected
     * crew is empty; any other session counts as "default".
     */
    fun belongs(prefs: Prefs, session: String): Boolean =
        (crew(prefs, session)?.optString("id") ?: if (session.startsWith("group-crew-")) "" else "default") == prefs.selectedCrew

    /**
     * The "general" session is also shown in the "claude" view even when its mode differs.
     */
    fun replyFits(prefs: Prefs, session: String, sessionMode: String, view: String, orderChat: Boolean = false): Boolean =
        (orderChat || belongs(prefs, session)) && (sessionMode == view || (view == "claude" && session == "general"))

    /**
     * Gives the session name that matches() recognises, e.g. id "ops" gives "group-crew-ops"; a
     * null or default crew gives "group-general".
     */
    fun group(crew: JSONObject?): String =
        if (crew?.optJSONObject("source")?.optString("kind") == "legacy-project") {
            "group-" + (crew?.optJSONObject("source")?.optString("name"))
        } else if (crew == null || crew.optString("id") == "default") {
            "group-general"
        } else {
            "group-crew-" + crew.optString("id")
        }

    /**
     * Makes "C:\Work\" and "c:/work" compare equal.
     */
    private fun orderPath(value: String) = value.replace('\\', '/').trimEnd('/').lowercase()

    /**
     * The crew is an explicit "crew" field, else one whose project folder equals the order's
     * folder, else the crew of the sending session ("from.session" or "session"), else "default".
     */
    fun orderBelongs(prefs: Prefs, order: JSONObject): Boolean {
        val projectCrew = all(prefs).firstOrNull { it.optString("project").isNotEmpty() && orderPath(it.optString("project")) == orderPath(order.optString("folder")) }
        val id = order.optString("crew").ifEmpty {
            projectCrew?.optString("id") ?: {
                val session = order.optJSONObject("from")?.optString("session") ?: order.optString("session")
                crew(prefs, session)?.optString("id") ?: "default"
            }()
        }
        return id == prefs.selectedCrew
    }

    fun crew(prefs: Prefs, session: String = prefs.session): JSONObject? {
        val list = all(prefs)
        // Unmatched group-crew- sessions get no crew instead of the default one.
        return list.find { matches(it, session) } ?: if (session.startsWith("group-crew-")) null else list.find { it.optString("id") == "default" }
    }

    private fun matches(crew: JSONObject, session: String): Boolean {
        if (session == "group-crew-${crew.optString("id")}") return true
        val members = crew.optJSONObject("members") ?: JSONObject()
        // Members with an empty session are skipped, so they never match an empty session.
        if (members.keys().asSequence().any { members.optJSONObject(it)?.optString("session").let { s -> !s.isNullOrEmpty() && s == session } }) return true
        return crew.optJSONObject("source")?.optString("kind") == "legacy-project" && session == "group-${crew.optJSONObject("source")?.optString("name")}"
    }

    fun members(crew: JSONObject?): List<JSONObject> = crew?.optJSONObject("recipe")
        ?.optJSONArray("members")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        ?: emptyList()

    /**
     * An empty session falls back to the selected crew; "sol" is stored under "gpt" in the recipe.
     */
    fun member(prefs: Prefs, id: String, session: String = prefs.session): JSONObject? {
        val memberCrew = if (session.isEmpty()) selected(prefs) else crew(prefs, session)
        val key = if (id == "sol") "gpt" else id
        return members(memberCrew).find { it.optString("id") == key }
    }

    fun name(prefs: Prefs, id: String, session: String = prefs.session): String = member(prefs, id, session)?.optString("name")
        ?: if (id == "sol" || id == "gpt") "GPT" else "Claude"

    fun voice(prefs: Prefs, id: String, session: String): String = member(prefs, id, session)?.optString("voice") ?: ""

    /**
     * Returns null when the crew has no members; each member gives its id ("gpt" shown as "sol"),
     * name and aliases, and a last entry with an empty id holds words that address everyone.
     */
    fun names(prefs: Prefs): List<Pair<String, List<String>>>? {
        val members = members(if (prefs.session.isEmpty()) selected(prefs) else crew(prefs)).ifEmpty { return null }
        return members.map {
            val aliases = it.optJSONArray("aliases") ?: JSONArray()
            val id = if (it.optString("id") == "gpt") "sol" else it.optString("id")
            id to listOf(it.optString("name")) + (0 until aliases.length()).map { i -> aliases.getString(i) }
        } + ("" to listOf("crew", "everyone", "both", "guys", "team"))
    }
}
