/*
 * Wraps one private SharedPreferences file as typed properties. Each getter reads its key with a
 * fallback default, and each setter writes through an editor with apply(). Some keys are built
 * from other stored values: per-conversation entries are namespaced through crewMode and the
 * selected crew, and the copy watermarks use the hash of the current url, so changing selectedCrew
 * or url changes which stored values later reads see. JSON-valued entries are parsed again on
 * every read and rewritten whole on every change, and an unparsable string reads as an empty
 * object.
 */
package com.brarerio.claudereader

import android.content.Context
import java.net.URI
import org.json.JSONObject

class Prefs(context: Context) {
  // The relay used when no url is stored, or when a test build rejects the stored one.
  val defaultUrl =
    context.getString(R.string.relay_default_url)

  // Test builds are recognised by their package name.
  private val localPreview = context.packageName.endsWith(".test")

  // In a test build only a plain http url on this device's loopback with a valid port is
  // trusted; anything else, or anything that does not parse, falls back to the default relay.
  private fun previewUrl(value: String): String {
    // Outside test builds any value, including an empty or malformed one, is returned unchanged.
    if (!localPreview) return value
    return try {
      val parsed = URI(value)
      val local = parsed.scheme == "http" && parsed.host == "127.0.0.1" && parsed.userInfo == null &&
        parsed.port in 1..65535
      if (local) value else defaultUrl
    } catch (_: Exception) {
      // A string URI cannot parse throws here and is treated the same as a rejected url.
      defaultUrl
    }
  }

  /**
   * Opened once per Prefs instance; every property below reads it live, so nothing is cached in
   * fields.
   */
  private val sharedPrefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE)

  // Named crews. Per-conversation keys are namespaced with crewMode(); the default crew keeps
  // the bare keys.
  var selectedCrew: String
    get() = sharedPrefs.getString("selectedCrew", "default") ?: "default"
    set(value) = sharedPrefs.edit().putString("selectedCrew", value).apply()

  var allCrewOrders: Boolean
    get() = sharedPrefs.getBoolean("allCrewOrders", false)
    set(value) = sharedPrefs.edit().putBoolean("allCrewOrders", value).apply()

  /**
   * With selectedCrew "ops" and mode "claude" this yields "crew:ops:claude". With the default crew
   * it stays "claude". selectedCrew is read on each call, so switching crews redirects
   * modeSession, setModeSession and the text scale keys together.
   */
  private fun crewMode(mode: String): String =
    if (selectedCrew == "default") mode else "crew:$selectedCrew:$mode"

  /**
   * Keyed by the crew name itself, even for the default crew, unlike crewMode; "group" is returned
   * when nothing is stored.
   */
  fun crewView(): String = sharedPrefs.getString("crewView:$selectedCrew", "group") ?: "group"

  fun saveCrewView(v: String) = sharedPrefs.edit().putString("crewView:$selectedCrew", v).apply()

  var crewsJson: String
    get() = sharedPrefs.getString("crews", "[]") ?: "[]"
    set(value) = sharedPrefs.edit().putString("crews", value).apply()

  var ding: Boolean
    get() = sharedPrefs.getBoolean("ding", true)
    set(value) = sharedPrefs.edit().putBoolean("ding", value).apply()

  var vibrate: Boolean
    get() = sharedPrefs.getBoolean("vibrate", false)
    set(value) = sharedPrefs.edit().putBoolean("vibrate", value).apply()

  var url: String
    get() = previewUrl(sharedPrefs.getString("url", defaultUrl) ?: defaultUrl)
    set(value) = sharedPrefs.edit().putString("url", previewUrl(value.trim())).apply()

  var key: String
    get() = sharedPrefs.getString("key", "") ?: ""
    set(value) = sharedPrefs.edit().putString("key", value.trim()).apply()

  // Setting the key also hands it to E2E. Empty means no end-to-end key is set.
  var e2eKey: String
    get() = sharedPrefs.getString("e2eKey", "") ?: ""
    set(value) {
      // Both the stored value and the value handed to E2E are trimmed, so " abc " becomes "abc" in
      // each; the preference is written first.
      sharedPrefs.edit().putString("e2eKey", value.trim()).apply()
      E2E.keyB64 = value.trim()
    }

  var session: String
    get() = sharedPrefs.getString("session", "") ?: ""
    set(value) = sharedPrefs.edit().putString("session", value).apply()

  var sessionTitle: String
    get() = sharedPrefs.getString("sessionTitle", "") ?: ""
    set(value) = sharedPrefs.edit().putString("sessionTitle", value).apply()

  // The session id and title remembered per mode (and per crew).
  fun modeSession(mode: String): Pair<String, String> = (sharedPrefs.getString("modeSession_${crewMode(mode)}", "") ?: "") to (sharedPrefs.getString("modeTitle_${crewMode(mode)}", "") ?: "")

  /**
   * Session and title go through one editor, so they are applied together rather than as two
   * separate writes.
   */
  fun setModeSession(mode: String, session: String, title: String) {
    sharedPrefs.edit()
      .putString("modeSession_${crewMode(mode)}", session)
      .putString("modeTitle_${crewMode(mode)}", title)
      .apply()
  }

  /**
   * Makes a conversation the open one: the view it belongs to shows it, keeps it as the one last
   * open there, and is the view its crew comes back to.
   */
  fun choose(session: String, title: String) {
    val mode = modeFor(session, title)
    this.session = session
    sessionTitle = title
    view = mode
    setModeSession(mode, session, title)
    saveCrewView(mode)
  }

  var lastHeard: Long
    get() = sharedPrefs.getLong("lastHeard", 0)
    set(value) = sharedPrefs.edit().putLong("lastHeard", value).apply()

  var askNotified: Long
    get() = sharedPrefs.getLong("askNotified", 0)
    set(value) = sharedPrefs.edit().putLong("askNotified", value).apply()

  var speed: Float
    get() = sharedPrefs.getFloat("speed", 1.0f)
    set(value) = sharedPrefs.edit().putFloat("speed", value).apply()

  // A separate voice for sol; blank means it uses the shared voice.
  var solVoice: String
    get() = sharedPrefs.getString("solVoice", "") ?: ""
    set(value) = sharedPrefs.edit().putString("solVoice", value).apply()

  /**
   * Sol lines use solVoice only when it is non-empty. Every other line always uses voice.
   */
  fun voiceFor(sol: Boolean): String = if (!sol || solVoice.isEmpty()) voice else solVoice

  var voice: String
    get() = sharedPrefs.getString("voice", "") ?: ""
    set(value) = sharedPrefs.edit().putString("voice", value).apply()

  var replyKey: String
    get() = sharedPrefs.getString("replyKey", "") ?: ""
    set(value) = sharedPrefs.edit().putString("replyKey", value.trim()).apply()

  // The old "between" view maps to "group"; an unknown view falls back to "claude".
  var view: String
    get() = when (val v = sharedPrefs.getString("view", "claude") ?: "claude") {
      "between" -> "group"
      in MODES -> v
      else -> "claude"
    }
    set(value) = sharedPrefs.edit().putString("view", value).apply()

  /**
   * Drafts are keyed by mode alone, not through crewMode, so the same draft is seen under every
   * crew.
   */
  fun draft(mode: String): String = sharedPrefs.getString("draft-$mode", "") ?: ""
  fun setDraft(mode: String, text: String) = sharedPrefs.edit().putString("draft-$mode", text).apply()

  // Per crew and per mode, clamped to 0.6..2.5.
  fun textScale(mode: String): Float = sharedPrefs.getFloat("text-scale-${crewMode(mode)}", 1f).coerceIn(MIN_SCALE, MAX_SCALE)
  /**
   * A value of 3.0 is stored as 2.5. Clamping again on read also bounds any value already stored
   * under the key.
   */
  fun setTextScale(mode: String, v: Float) = sharedPrefs.edit().putFloat("text-scale-${crewMode(mode)}", v.coerceIn(MIN_SCALE, MAX_SCALE)).apply()

  fun place(id: String): String = sharedPrefs.getString("place-$id", "") ?: ""
  fun setPlace(id: String, v: String) = sharedPrefs.edit().putString("place-$id", v).apply()

  // User-given conversation names, keyed by session.
  private fun names() = try { JSONObject(sharedPrefs.getString("names", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }

  // A blank name removes the custom name.
  fun rename(session: String, name: String) = with(names()) {
    // A name of "  x " is stored as "x". A blank name removes the session, so nameOf returns the
    // title again.
    if (name.isBlank()) remove(session) else put(session, name.trim())
    // The whole names object is reserialised and written on every rename.
    sharedPrefs.edit().putString("names", toString()).apply()
  }

  // So every surface names the same thing the same way.
  fun nameOf(session: String, title: String): String = names().optString(session, "").ifEmpty { title }
  /**
   * True only while a custom name is stored; a blank rename turns it false.
   */
  fun renamed(session: String) = names().has(session)
  fun namesJson(): String = names().toString()

  var namesSent: String
    get() = sharedPrefs.getString("names-sent", "") ?: ""
    set(value) = sharedPrefs.edit().putString("names-sent", value).apply()

  // A non-positive mark removes the entry.
  fun clearedBefore(session: String): Long = sharedPrefs.getLong("cleared_$session", 0L)

  fun setClearedBefore(session: String, t: Long) = with(sharedPrefs.edit()) {
    // setClearedBefore(s, 0) deletes the key, so clearedBefore(s) then returns 0L, the same as a
    // session never cleared.
    if (t <= 0) remove("cleared_$session") else putLong("cleared_$session", t)
    apply()
  }

  var paused: Boolean
    get() = sharedPrefs.getBoolean("paused", false)
    set(value) = sharedPrefs.edit().putBoolean("paused", value).apply()

  var pauseAt: Long
    get() = sharedPrefs.getLong("pause_at", 0L)
    set(value) = sharedPrefs.edit().putLong("pause_at", value).apply()

  var muted: Boolean
    get() = sharedPrefs.getBoolean("muted", false)
    set(value) = sharedPrefs.edit().putBoolean("muted", value).apply()

  var overlay: Boolean
    get() = sharedPrefs.getBoolean("overlay", false)
    set(value) = sharedPrefs.edit().putBoolean("overlay", value).apply()

  var bubble: Boolean
    get() = sharedPrefs.getBoolean("bubble", true)
    set(value) = sharedPrefs.edit().putBoolean("bubble", value).apply()

  // Where the bubble was left; -1 until a position is stored.
  var bubbleX: Int
    get() = sharedPrefs.getInt("bubbleX", -1)
    set(value) = sharedPrefs.edit().putInt("bubbleX", value).apply()

  var bubbleY: Int
    get() = sharedPrefs.getInt("bubbleY", -1)
    set(value) = sharedPrefs.edit().putInt("bubbleY", value).apply()

  var autoStart: Boolean
    get() = sharedPrefs.getBoolean("autoStart", true)
    set(value) = sharedPrefs.edit().putBoolean("autoStart", value).apply()

  var handsFree: Boolean
    get() = sharedPrefs.getBoolean("handsFree", false)
    set(value) = sharedPrefs.edit().putBoolean("handsFree", value).apply()

  // Latest entry seen per session, as JSON.
  var seen: String
    get() = sharedPrefs.getString("seen", "{}") ?: "{}"
    set(value) = sharedPrefs.edit().putString("seen", value).apply()

  /**
   * optLong yields 0 for an entry that is not a number. A seen string that does not parse yields
   * an empty map.
   */
  fun seenMap(): Map<String, Long> = (try { JSONObject(seen) } catch (e: Exception) { JSONObject() }).run { keys().asSequence().associateWith { optLong(it) } }

  // The newest entry heard per conversation. A conversation without a marker falls back to
  // the global lastHeard.
  private fun heardMap(): JSONObject =
    try { (sharedPrefs.getString("heardIn", "{}") ?: "{}").let(::JSONObject) } catch (e: Exception) { JSONObject() }

  /**
   * With lastHeard 40 and no marker for s this returns 40. A marker of 12 for s returns 12, even
   * though the global value is higher.
   */
  fun heardIn(session: String): Long = heardMap().optLong(session, lastHeard)
  fun hasHeardIn(session: String): Boolean = heardMap().has(session)

  // Monotonic: the marker never moves backwards.
  fun setHeardIn(session: String, id: Long) {
    // An empty session id is ignored, so no "" key is ever written.
    if (session.isEmpty()) return
    heardMap().run {
      // optLong gives 0 for a missing entry, so the first call stores a non-negative id as is. A
      // marker of 50 given id 30 stays 50.
      put(session, maxOf(optLong(session), id))
      sharedPrefs.edit().putString("heardIn", toString()).apply()
    }
  }

  // Raises every marker, and the global one, to at least id.
  fun heardAllTo(id: Long) {
    heardMap().run {
      // Only existing markers are raised: {a:5, b:20} with id 10 becomes {a:10, b:20}. A session
      // with no marker is not added and keeps falling back to lastHeard, which is raised below.
      keys().asSequence().toList().forEach {
        if (optLong(it) < id) { put(it, id) }
      }
      // Both values go through one editor. lastHeard uses maxOf, so it never drops either.
      sharedPrefs.edit().putString("heardIn", toString()).putLong("lastHeard", maxOf(lastHeard, id)).apply()
    }
  }

  /**
   * After this every conversation reads the global lastHeard until setHeardIn writes a marker
   * again.
   */
  fun forgetHeard() = sharedPrefs.edit().remove("heardIn").apply()

  /**
   * Returns a freshly parsed object on each call, so changing it does not change what is stored.
   */
  fun heardJson(): JSONObject = heardMap()

  var sharedDrafts: String
    get() = sharedPrefs.getString("sharedDrafts", "{}") ?: "{}"
    set(value) = sharedPrefs.edit().putString("sharedDrafts", value).apply()

  var lastOpenAt: Long
    set(value) = sharedPrefs.edit().putLong("lastOpenAt", value).apply()
    get() = sharedPrefs.getLong("lastOpenAt", 0)

  var sayWho: Boolean
    get() = sharedPrefs.getBoolean("sayWho", false)
    set(value) = sharedPrefs.edit().putBoolean("sayWho", value).apply()

  var pinned: Set<String>
    get() = sharedPrefs.getStringSet("pinned", emptySet())?.toSet() ?: emptySet()
    set(value) {
      sharedPrefs.edit().putStringSet("pinned", value.toSet()).apply()
    }

  var archived: Set<String>
    get() = sharedPrefs.getStringSet("archived", emptySet())?.toSet() ?: emptySet()
    set(value) {
      sharedPrefs.edit().putStringSet("archived", value.toSet()).apply()
    }

  var keepOffline: Set<String>
    get() = sharedPrefs.getStringSet("keepOffline", emptySet())?.toSet() ?: emptySet()
    set(value) {
      sharedPrefs.edit().putStringSet("keepOffline", value.toSet()).apply()
    }

  // The image cache's budget in MB.
  var pictureMb: Int
    get() = sharedPrefs.getInt("pictureMb", 500)
    set(value) = sharedPrefs.edit().putInt("pictureMb", value).apply()

  // Copy watermarks, kept per relay url.
  var copyMsg: Long
    get() = sharedPrefs.getLong("copyMsg-" + url.hashCode(), 0L)
    set(value) = sharedPrefs.edit().putLong("copyMsg-" + url.hashCode(), value).apply()

  var copyReply: Long
    get() = sharedPrefs.getLong("copyReply-" + url.hashCode(), 0L)
    set(value) = sharedPrefs.edit().putLong("copyReply-" + url.hashCode(), value).apply()

  var copyAcked: String
    get() = sharedPrefs.getString("copyAcked-" + url.hashCode(), "") ?: ""
    set(value) = sharedPrefs.edit().putString("copyAcked-" + url.hashCode(), value).apply()

  var finishedAlert: Boolean
    get() = sharedPrefs.getBoolean("finishedAlert", true)
    set(value) = sharedPrefs.edit().putBoolean("finishedAlert", value).apply()

  var readDone: Long
    get() = sharedPrefs.getLong("readDone", 0L)
    set(value) = sharedPrefs.edit().putLong("readDone", value).apply()

  // Kept per crew; the default crew uses the bare key.
  var openOrder: String
    get() = sharedPrefs.getString(if (selectedCrew == "default") "openOrder" else "openOrder:$selectedCrew", "") ?: ""
    set(value) = sharedPrefs.edit().putString(if (selectedCrew == "default") "openOrder" else "openOrder:$selectedCrew", value).apply()

  var orderBannerSeen: String
    get() = sharedPrefs.getString("orderBannerSeen", "{}") ?: "{}"
    set(value) = sharedPrefs.edit().putString("orderBannerSeen", value).apply()

  // Chat names per session, as JSON.
  var orderChatNames: String
    get() = sharedPrefs.getString("orderChatNames", "{}") ?: "{}"
    set(value) = sharedPrefs.edit().putString("orderChatNames", value).apply()

  fun orderChatName(session: String): String? {
    // optString returns "" for a missing session, which takeIf turns into null. A malformed JSON
    // string also gives null.
    return try { JSONObject(orderChatNames).optString(session).takeIf { it.isNotEmpty() } } catch (_: Exception) { null }
  }

  fun orderChats(): Set<String> {
    // Every key in the stored object counts, including one whose name is empty, so this can hold
    // sessions for which orderChatName returns null.
    return try { JSONObject(orderChatNames).keys().asSequence().toSet() } catch (_: Exception) { emptySet() }
  }

  // Kept per crew; the default crew uses the bare key.
  var beforeOrders: String
    get() = sharedPrefs.getString(if (selectedCrew == "default") "beforeOrders" else "beforeOrders:$selectedCrew", "") ?: ""
    set(value) = sharedPrefs.edit().putString(if (selectedCrew == "default") "beforeOrders" else "beforeOrders:$selectedCrew", value).apply()

  var lastOrderFolder: String
    get() = sharedPrefs.getString("lastOrderFolder", "") ?: ""
    set(value) = sharedPrefs.edit().putString("lastOrderFolder", value).apply()

  var dark: Boolean
    get() = sharedPrefs.getBoolean("dark", false)
    set(value) = sharedPrefs.edit().putBoolean("dark", value).apply()

  // The ding for a new message from Claude and from Sol, as sound uris; empty means the phone's
  // default notification sound.
  var dingSound: String
    get() = sharedPrefs.getString("dingSound", "") ?: ""
    set(value) = sharedPrefs.edit().putString("dingSound", value).apply()

  var solDingSound: String
    get() = sharedPrefs.getString("solDingSound", "") ?: ""
    set(value) = sharedPrefs.edit().putString("solDingSound", value).apply()

  /**
   * url is read through previewUrl, so in a test build a stored empty url is replaced by
   * defaultUrl before this check.
   */
  val configured get() = url.isNotEmpty() && key.isNotEmpty()

  companion object {
    const val DEFAULT_URL = "https://relay.example/relay.php"
  }
}

/*
 * Decides which open conversation a message appears in and which reply mode it maps to, using only
 * its kind, title and session strings. Between, aside and group messages are kept out of the
 * one-to-one views, and isSol(title) splits what remains between sol and claude.
 */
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
