/*
 * Maps pin color keys to palette colors and labels, and splits markdown-like text into sentences
 * after stripping bold markers, quote and bullet prefixes.
 */
package com.brarerio.claudereader

const val PIN_GREEN = "green"
const val PIN_RED = "red"
const val PIN_YELLOW = "yellow"
val PIN_COLORS: List<String> = listOf("green", "yellow", "red")

/**
 * Any key other than "red" or "yellow", including an unknown or empty one, falls back to green.
 */
fun pinColor(c: String): Int {
    if (c == "red") {
        return Pal.pinRed
    }
    return if (c == "yellow") Pal.pinYellow else Pal.pinGreen
}

fun pinWords(c: String): String {
    return if (c == "red") "Against" else if (c == "yellow") "Not sure yet" else "For it"
}

/**
 * Splits markdown-ish text into sentences. Bare list markers ("1.", "a)") and
 * trailing abbreviations ("e.g.", "Dr.") are carried over and joined to the next piece.
 */
fun sentencesOf(text: String): List<String> {
    val out = ArrayList<String>()
    val bare = Regex("^(\\d+|[A-Za-z])[.)]$")
    val abbrev = Regex("(?i)\\b(e\\.g|i\\.e|vs|mr|mrs|dr|st)\\.$")
    var carry = ""
    for (raw in text.lines()) {
        val line = raw.trim().replace("**", "").removePrefix(">").trim()
            .removePrefix("- ").removePrefix("* ").removePrefix("• ").trim()
        if (line.isNotEmpty()) {
            // Splits only where whitespace after . ! or ? precedes an optional quote or bracket
            // and then a capital or digit.
            for (p in Regex("(?<=[.!?])\\s+(?=[\"'(\\[]?[A-Z0-9])").split(line, 0)) {
                val t = (carry + p).trim()
                // "Dr." matches, so carry becomes "Dr. " and the next piece "Smith left." yields
                // "Dr. Smith left."
                if (bare.matches(t) || abbrev.containsMatchIn(t)) {
                    carry = "$t "
                } else {
                    carry = ""
                    // One-character pieces are dropped.
                    if (t.length > 1) {
                        out.add(t)
                    }
                }
            }
            // At line end an abbreviation carry is emitted alone, but a bare marker like "1."
            // waits for the next line.
            if (!carry.isBlank() && !bare.matches(carry.trim())) {
                out.add(carry.trim())
                carry = ""
            }
        }
    }
    if (!carry.isBlank()) {
        out.add(carry.trim())
    }
    return out
}
