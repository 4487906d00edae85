/*
 * Turns recognised speech into commands and addressees. parse normalises the phrase, tries the
 * whole-phrase keyword sets first, then the switch prefixes, then the reply prefixes, and
 * otherwise sends the whole text as a reply. wake detects a leading wake word against lists sorted
 * longest first, and findSession matches a spoken name to a session title. All lookup tables are
 * read-only, so the methods share no changing state.
 */
package com.brarerio.claudereader

sealed class Cmd {
    object Nothing : Cmd()
    object Pause : Cmd()
    object Resume : Cmd()
    object Skip : Cmd()
    object Mute : Cmd()
    object Unmute : Cmd()
    object Faster : Cmd()
    object Slower : Cmd()
    object Again : Cmd()
    object Sessions : Cmd()
    data class Switch(val name: String) : Cmd()
    data class Reply(val text: String) : Cmd()
}

/**
 * Voice-command parsing: a recognised phrase is matched against the command
 * keyword lists; anything else is forwarded to Claude as a spoken reply.
 * Pure Kotlin, no Android dependencies.
 */
object Commands {

    /** Bare commands, matched against the whole normalised phrase. */
    private val pause = setOf("pause", "stop", "stop talking", "hold on",
        "wait", "be quiet", "quiet")
    private val resume = setOf("resume", "continue", "go on", "carry on",
        "play", "keep going", "unpause")
    private val skip = setOf("skip", "next", "skip it", "skip this",
        "next message")
    private val mute = setOf("mute", "mute it", "silence")
    private val unmute = setOf("unmute", "sound on", "unmute it")
    private val faster = setOf("faster", "speed up", "read faster",
        "talk faster")
    private val slower = setOf("slower", "slow down", "read slower",
        "talk slower")
    private val again = setOf("again", "repeat",
        "repeat that", "say that again", "read that again", "read it again",
        "read the last message", "read the last message again",
        "what did you say", "what was that")
    private val sessions = setOf("sessions", "what sessions are available",
        "what sessions are there", "which sessions", "which sessions are available",
        "list sessions", "list the sessions", "what sessions", "available sessions")

    private val switchLead = listOf("switch to ", "change to ", "go to ",
        "listen to ", "open ", "switch session to ")
    private val replyLead = listOf("reply ", "send ", "tell claude ",
        "message ", "say ")

    /**
     * Characters other than a-z, digits, apostrophe and space become spaces, runs of spaces
     * collapse, and the ends are trimmed, so "Stop, talking!" becomes "stop talking". Letters
     * outside a-z, such as accented ones, also become spaces.
     */
    private fun norm(s: String): String =
        s.lowercase()
            .replace(Regex("[^a-z0-9' ]"), " ")
            .replace(Regex(" +"), " ")
            .trim()

    fun parse(text: String): Cmd {
        val raw = text.trim()
        val t = norm(raw)
        // A phrase made only of punctuation normalises to empty and yields Nothing.
        if (t.isEmpty()) return Cmd.Nothing
        // Set checks need the whole phrase to match, so "pause now" matches none of them and falls
        // through to the prefix checks or a reply.
        if (t in pause) return Cmd.Pause
        if (t in resume) return Cmd.Resume
        if (t in skip) return Cmd.Skip
        if (t in mute) return Cmd.Mute
        if (t in unmute) return Cmd.Unmute
        if (t in faster) return Cmd.Faster
        if (t in slower) return Cmd.Slower
        if (t in again) return Cmd.Again
        if (t in sessions) return Cmd.Sessions

        for (lead in switchLead) {
            if (t.startsWith(lead)) {
                // "switch to the backend session" yields "backend".
                val name = t.removePrefix(lead).removePrefix("the ").removeSuffix(" session").trim()
                // An empty target stands for all sessions.
                val target = when (name) { "all sessions", "all", "everything" -> ""; else -> name }
                return Cmd.Switch(target)
            }
        }

        for (lead in replyLead) {
            if (t.startsWith(lead) && t.length > lead.length) {
                // The cut is made on the raw text, not the normalised one, so the reply keeps its
                // casing and punctuation. It drops the first raw word, so "Reply: yes please"
                // gives "yes please".
                val cut = raw.indexOf(' ').let { if (it < 0) raw.length else it + 1 }
                val words = if (lead == "tell claude ") {
                    // "tell claude" is two words, so one more word is dropped: "Tell Claude, run
                    // tests" gives "run tests".
                    raw.substring(cut).substringAfter(' ', "")
                } else raw.substring(cut)
                // Strips punctuation left after the dropped lead word, such as a comma or colon.
                return Cmd.Reply(words.trimStart(':', ',', ' ').trim())
            }
        }

        return Cmd.Reply(raw)
    }

    /**
     * Wake names per addressee: "claude", "sol", and "" for the whole crew.
     * Each list holds the name plus its common mis-hearings.
     */
    private val names = listOf(
        "claude" to listOf("claude", "cloud", "clod", "claud"),
        "sol" to listOf("sol", "soul", "saul", "sole", "saw", "sal"),
        "" to listOf("crew", "everyone", "both", "guys", "team"))

    /** A recognised wake word and whatever speech followed it. */
    data class Wake(val who: String, val rest: String)

    /**
     * "hey <name>" wake detection; returns the addressee and the speech after
     * the wake word, or null if the text does not start with one. With [hold]
     * the bare names (without "hey") also count, except the crew ones.
     * [memberNames], when given, replaces the built-in name lists.
     */
    fun wake(text: String, hold: Boolean = false,
             memberNames: List<Pair<String, List<String>>>? = null): Wake? {
        val t = text.trim()
        val low = t.lowercase()
        // Custom member names are lowercased and get "hey" forms. Bare forms are added only with
        // hold and only for entries whose addressee is not empty, matching the built-in rules.
        val wakes = memberNames?.let { m ->
            val hey = m.flatMap { (who, ns) -> ns.map { "hey ${it.lowercase()}" to who } }
            val bare = if (hold) m.filter { it.first.isNotEmpty() }
                .flatMap { (who, ns) -> ns.map { it.lowercase() to who } } else emptyList()
            (hey + bare).sortedByDescending { it.first.length }
        } ?: if (hold) holdWakes else heyWakes
        // The character after the wake word must not be a letter or digit, so "hey solar" does not
        // match "hey sol".
        val hits = wakes.filter { (w, _) ->
            low.startsWith(w) && (low.length == w.length || !low[w.length].isLetterOrDigit())
        }
        // Wake words for different addressees matching the same text cannot be resolved.
        if (hits.map { it.second }.distinct().size > 1) return Wake("ambiguous", "")
        // The hits stay in longest-first order, so the longest matching wake word wins. The rest
        // is cut from the original text and keeps its casing: "Hey Sol, read it" gives "read it".
        for ((w, who) in hits) {
            if (low.startsWith(w) && (low.length <= w.length || !low[w.length].isLetterOrDigit())) {
                val rest = t.substring(w.length)
                    .trimStart(',', '.', '!', '?', ' ', ':')
                return Wake(who, rest)
            }
        }
        return null
    }

    /**
     * Sorting longest first lets longer mis-hearings win over shorter wake words they begin with.
     */
    private val heyWakes = names
        .flatMap { (who, ns) -> ns.map { "hey $it" to who } }
        .sortedByDescending { it.first.length }                 // longest wake word first
    /** "hey" wakes plus the bare names of Claude and Sol, longest first. */
    private val holdWakes = (heyWakes + names.filter { it.first.isNotEmpty() }
        .flatMap { (who, ns) -> ns.map { it to who } })
        .sortedByDescending { it.first.length }

    /**
     * Resolve what the user named against the session list. Returns the match
     * or `null`. An exact or prefix title match wins outright; otherwise the
     * best word overlap counts, with a 50% floor.
     */
    fun findSession(said: String, list: List<SessionInfo>): SessionInfo? {
        val words = norm(said).split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return null
        var best: SessionInfo? = null
        var bestScore = 0.0
        for (s in list) {
            val title = norm(s.title)
            // The first session in list order whose title equals or starts with the phrase is
            // returned at once, before any scoring.
            if (title == norm(said) || title.startsWith(norm(said))) return s
            val titleWords = title.split(' ').toSet()
            // A spoken word hits if it equals a title word, or if it is longer than three letters
            // and a title word starts with it. "back end api" against "backend api work" scores
            // 2/3.
            val hits = words.count { w -> titleWords.any { it == w || (w.length > 3 && it.startsWith(w)) } }
            val score = hits.toDouble() / words.size
            // The comparison is strict, so on a tie the earlier session stays the best match.
            if (score > bestScore) { bestScore = score; best = s }
        }
        return if (bestScore >= 0.5) best else null
    }
}
