/*
 * Helpers classify chat messages by author (me, Claude or Sol) from their kind, from and title
 * fields, and turn internal markers into text for display or speech. Collab-mode messages start
 * with a bracketed key line; collabModeShown rewrites them as a bold mode name, the user's note
 * and a count of attached chat items. foldThumbs goes through a message list once, using
 * thumbTarget, isAiThumb and authorOf to pull thumb reactions out of the list and into a map keyed
 * by the message they answer. openInBrowser pins the link to the default browser when it can find
 * one.
 */
package com.brarerio.claudereader

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/** Sol chats carry a "Sol · " prefix on their title. */
fun isSol(title: String) = title.startsWith("Sol · ")

/**
 * Removes the prefix only when it leads the title; any other title comes back unchanged.
 */
fun bareTitle(title: String) = title.removePrefix("Sol · ")

@JvmName("isSolTitle") fun String.isSol() = isSol(this)
@JvmName("bareTitleOf") fun String.bareTitle() = bareTitle(this)

/** One bubble of the chat: a message from the PC ("m<id>") or a reply of mine ("r<id>"). */
data class ChatItem(
  val key: String,
  val mine: Boolean,
  val text: String,
  val images: Int = 0,
  val files: List<String> = emptyList(),
  val kind: String = "",
  val from: String = "",
  val title: String = "",
  val created: Long = 0L,
  val delivered: Long = 0L,
  val previews: Int = 0,
  val session: String = "",
)

/** Colour for Sol's name. */
val SOL_GREEN get() = Pal.solName
/** Background tint for Claude's content. */
val CLAUDE_BG get() = Pal.claudeBg
val GROUP_PURPLE get() = Pal.group

/** Whether this message came from Sol. */
fun fromSol(m: Message?) = m != null && when {
  // The Sol tests run first, so kind "group-claude" with from "sol" still counts as Sol, and
  // explicit tags always beat the title prefix.
  m.kind == "group-sol" || m.from == "sol" -> true
  m.kind == "group-claude" || m.from == "claude" -> false
  // Otherwise fall back to the title prefix.
  else -> isSol(m.title)
}

/** Whether a turn is tagged [[quick]]. */
fun isQuick(md: String) = md.startsWith("[[quick]]")
/** Strip the internal [[quick]]/[[thinking]] mode markers before display. */
fun withoutQuick(md: String) = when {
  // Only one marker is removed: "[[quick]] [[thinking]] x" comes back as "[[thinking]] x".
  md.startsWith("[[quick]]") -> md.removePrefix("[[quick]]").trimStart()
  md.startsWith("[[thinking]]") -> md.removePrefix("[[thinking]]").trimStart()
  else -> md
}

/** The "Claude: " / "Sol: " label for a group message, when labels are on. */
fun speaker(kind: String, on: Boolean): String =
  if (!on) ""
  else when (kind) {
    "group-claude" -> "Claude: "
    "group-sol" -> "Sol: "
    else -> ""
  }

/** Open a link in the default browser, falling back to any app that takes it. */
fun openInBrowser(ctx: Context, url: String) {
  // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
  val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  // Resolve a neutral web link to find the default browser's package.
  val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"))
    .addCategory(Intent.CATEGORY_BROWSABLE)
  // MATCH_DEFAULT_ONLY limits the lookup to activities that accept implicit intents, which is how
  // a default handler is found.
  val browser = ctx.packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
    ?.activityInfo?.packageName
  // "android" is the system chooser: no default browser is set.
  if (browser != null && browser != "android") view.setPackage(browser)
  try {
    ctx.startActivity(view)
  } catch (e: ActivityNotFoundException) {
    // If the chosen browser cannot take this URL, the intent is sent again without a package; a
    // second failure propagates to the caller.
    view.setPackage(null)
    ctx.startActivity(view)
  }
}

/** The chat's name as it should be read aloud. */
fun spokenFrom(prefs: Prefs, session: String, title: String): String {
  // A user rename wins, then the order chat name, then the raw title.
  val name = if (prefs.renamed(session)) prefs.nameOf(session, title)
  else prefs.orderChatName(session) ?: title
  return spokenName(name)
}

/** Turn arrows and separators in a name into words for speech. */
fun spokenName(s: String): String =
  Regex("\\s+").replace(
    s.removePrefix("Claude ↔ Sol · ")
      .replace("→", " to ")
      .replace("←", " from ")
      .replace("↔", " to ")
      .replace("·", ","),
    " "
  ).replace(" ,", ",").trim()

/**
 * Marks where the quoted chat items start in a collab message; each item begins a line with "---
 * ".
 */
const val FROM_CHAT = "[From the chat]"

/** Highlight colour for marking up a message's text. */
val HIGHLIGHT get() = Pal.highlight

const val THUMB_UP = "👍"

/** Collab modes as (key, display name, description). "pins" is a request,
 *  not a mode, so it isn't listed here. */
val COLLAB_MODES = listOf(
  Triple("", "General", "Chat with Claude and Sol as usual"),
  Triple("critique", "Critique", "One reviews it, the other answers or fixes it; you settle what's left"),
  Triple("compare", "Compare", "Both answer on their own; you pick the one you like"),
  Triple("research", "Research & fact check", "Both research with links, then check each other's facts"),
)
/** Display name for a collab mode key, including "pins". */
fun collabModeName(key: String): String =
  if (key == "pins") "Summary of my pins"
  else COLLAB_MODES.firstOrNull { it.first == key }?.second ?: key

// The mode key from a leading "[Collab mode: <key>]" line, or null.
fun collabModeOf(text: String): String? =
  Regex("^\\[Collab mode: (\\w+)]").find(text.trim())?.groupValues?.get(1)
/** A sent collab-mode message, shown back as a legible note rather than the
 *  structured prefix the bridge acts on. */
fun collabModeShown(text: String): String {
  // Text without a leading mode line is returned as is.
  val key = collabModeOf(text) ?: return text
  val mode = collabModeName(key)
  // Drops the mode line itself; a one-line message gives an empty body.
  val body = text.trim().substringAfter("\n", "")
  // Split off any [From the chat] block; only a count of its items is shown.
  val note = body.substringBefore(FROM_CHAT).trim()
  val items = if (body.contains(FROM_CHAT))
    // (?m) makes ^ match at every line start, so each "--- " line after the marker counts as one
    // item.
    Regex("(?m)^--- ").findAll(body.substringAfter(FROM_CHAT)).count() else 0
  // The "general" key gets no heading, only the note.
  val head = if (key == "general") "" else "**$mode**"
  // A blank line goes between heading and note only when there is a heading.
  val notePart = note.ifEmpty { null }?.let { if (head.isEmpty()) it else "\n\n$it" } ?: ""
  // Three items with " · pinned " in the body give "_3 pins from the chat_"; one other item gives
  // "_1 message from the chat_".
  val attached = if (items > 0)
    "\n\n_$items ${if (body.contains(" · pinned ")) "pin" else "message"}${if (items == 1) "" else "s"} from the chat_"
  else ""
  // The trim drops the leading blank lines left when there is no heading or no note.
  return (head + notePart + attached).trim()
}

/** The target key of one of my [[thumb …]] marker messages, or null if this
 *  isn't one. */
fun thumbTarget(item: ChatItem): String? =
  if (!item.mine) null
  else Regex("^\\[\\[thumb!? ([mr]\\d+)]]").find(item.text.trim())?.groupValues?.get(1)

/** A bare 👍 from Claude or Sol — it gets shown under the reply it answers
 *  instead of as its own message. */
fun isAiThumb(item: ChatItem): Boolean =
  !item.mine && item.images == 0 && item.files.isEmpty() && isThumbText(item.text)

/** Only a 👍 once whitespace, '.', '!', variation selectors and skin tones are removed. */
fun isThumbText(t: String): Boolean =
  t.replace(Regex("[\\s.!\\uFE0F]|[\\x{1F3FB}-\\x{1F3FF}]"), "") == THUMB_UP

/** Whose message an item is: me, claude or sol. */
fun authorOf(item: ChatItem): String =
  if (item.mine) "me"
  else if (item.from == "sol" || (item.from.isEmpty() && isSol(item.title)) || item.kind == "group-sol") "sol"
  else "claude"

/**
 * Fold reactions into their messages. Explicit [[thumb]] markers stack under
 * the reply they name. A bare 👍 from Claude or Sol stacks under the nearest
 * earlier reply by another author; if there is none, it is dropped.
 * Returns the kept items in their original order and a target key → thumber-labels map.
 */
fun foldThumbs(all: List<ChatItem>): Pair<List<ChatItem>, Map<String, List<String>>> {
  val kept = mutableListOf<ChatItem>()
  val thumbs = HashMap<String, MutableList<String>>()
  for (item in all) {
    val target = thumbTarget(item)
    if (target != null) {
      // My markers add "me" under the named key and never appear as messages.
      thumbs.getOrPut(target) { mutableListOf() }.add("me")
      continue
    }
    if (isAiThumb(item)) {
      val author = authorOf(item)
      // The nearest earlier item from another author is the one this thumb answers.
      val parent = kept.lastOrNull { authorOf(it) != author }
      // A thumb with no earlier reply from another author is dropped without a trace.
      if (parent != null) thumbs.getOrPut(parent.key) { mutableListOf() }.add(author)
      continue
    }
    kept.add(item)
  }
  return kept to thumbs
}
