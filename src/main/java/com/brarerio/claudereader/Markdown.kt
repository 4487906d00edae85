/*
 * Converts a Markdown subset into styled Android text and aligns the words of a spoken string with
 * the words of a displayed one. render walks the input line by line and picks one block kind per
 * line. Each block first calls renderNewline so it starts on a fresh line, then hands its text to
 * appendInline for bold, italic, code, links and images. Tables either become zero-width TableSpot
 * marks or are flattened into label and value lines. words splits text into lowercase keys, and
 * Aligner matches spoken words to displayed words once at construction so that range can answer
 * later position queries.
 */
package com.brarerio.claudereader

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.QuoteSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan

/**
 * Renders a Markdown subset to a SpannableStringBuilder.
 */
object Markdown {
    /**
     * At any start position the alternatives are tried in order, so "**x**" is taken as bold
     * before the single-star italic can claim it. Italic openers must be followed by a non-space,
     * so "a * b" stays literal. Underscores inside a word, as in "my_file_name", stay literal.
     * Code spans cannot contain backticks.
     */
    private val inlinePattern = Regex(
        "(\\*\\*[^*]+\\*\\*|(?<![A-Za-z0-9])__[^_]+__(?![A-Za-z0-9])|`[^`]+`|" +
            // Markdown images: allow one level of balanced parens in the target
            // so "Foo_(bar)_Baz.png" doesn't terminate at its first ")".
            "!\\[[^\\]]*]\\((?:[^()]|\\([^()]*\\))+\\)|" +
            "\\[[^\\]]+]\\((?:[^()]|\\([^()]*\\))+\\)|" +
            "\\*[^*\\s][^*]*\\*|" +
            "(?<![A-Za-z0-9])_[^_\\s][^_]*_(?![A-Za-z0-9]))",
    )

    /**
     * A getter rather than a stored value, so Pal.shade is read again on every use.
     */
    private val codeBg get() = Pal.shade

    /**
     * density converts dp amounts to pixels for indents. tables chooses TableSpot output over
     * flattened rows. Trailing newlines are trimmed from the result.
     */
    fun render(md: String, density: Float, tables: Boolean = false): SpannableStringBuilder {
        val out = SpannableStringBuilder()
        // CRLF is normalized so no stray '\r' remains at line ends. A trailing newline yields an
        // empty last line, which the blank-line branch absorbs.
        val lines = md.replace("\r\n", "\n").split("\n")
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trim()
            when {
                // Fenced code block
                trimmed.startsWith("```") -> {
                    renderNewline(out)
                    val start = out.length
                    // Skips the opening fence, including any text after the backticks. The loop
                    // below stops on the closing fence, and the i++ at the bottom of the outer
                    // loop steps past it. With no closing fence, the block runs to the end of the
                    // input.
                    i++
                    val body = StringBuilder()
                    while (i < lines.size && !lines[i].trim().startsWith("```")) {
                        body.append(lines[i]).append('\n')
                        i++
                    }
                    // Dropping the last '\n' keeps the monospace, background and size spans off
                    // the trailing line break. An empty block gets zero-length spans.
                    out.append(body.toString().trimEnd('\n'))
                    out.setSpan(TypefaceSpan("monospace"), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.setSpan(BackgroundColorSpan(codeBg), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.setSpan(RelativeSizeSpan(0.85f), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.append('\n')
                }
                // Table: grab the whole contiguous block of lines starting with |,
                // skipping separator rows.
                trimmed.startsWith("|") -> {
                    renderNewline(out)
                    val rows = mutableListOf<List<String>>()
                    while (i < lines.size && lines[i].trim().startsWith("|")) {
                        val row = lines[i].trim()
                        // Separator rows such as "|---|:-:|" become empty once pipes, colons,
                        // dashes and spaces are removed, so they are skipped. Stripping the outer
                        // pipes turns "| a | b |" into ["a", "b"].
                        if (row.replace(Regex("[|:\\- ]"), "").isNotEmpty()) rows += row.trim('|').split("|").map { it.trim() }
                        i++
                    }
                    // The loop stopped on the first non-table line, so i steps back one for the
                    // outer i++ to land there.
                    i--
                    // Tables mode: hand the rendered cells to a TableSpot point span.
                    if (tables && rows.isNotEmpty()) {
                        // Rows shorter than the widest one are padded with empty cells through
                        // getOrNull. The first row is bolded as a header only when further rows
                        // follow.
                        val cols = rows.maxOf { it.size }
                        val cells = List(rows.size) { r ->
                            List(cols) { c ->
                                SpannableStringBuilder().also {
                                    appendInline(it, rows[r].getOrNull(c) ?: "")
                                    if (r == 0 && rows.size > 1) it.setSpan(StyleSpan(Typeface.BOLD), 0, it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }
                            }
                        }
                        // A zero-width mark at the current end; the newline after it gives the
                        // table its own line.
                        out.setSpan(TableSpot(cells, rows.size > 1), out.length, out.length, Spanned.SPAN_MARK_MARK)
                        out.append('\n')
                        // continue bypasses the shared i++ at the bottom, so the increment is done
                        // here.
                        i++
                        continue
                    }
                    // Otherwise tables flatten to "Column: value" lines.
                    val head = rows.firstOrNull().orEmpty()
                    // A lone row is treated as body. Labels are then suppressed below, since the
                    // row has no separate header.
                    val body = if (rows.size > 1) rows.drop(1) else rows
                    val indent = (14 * density).toInt()
                    // For example, the header "| Name | Age |" and the row "| Ann | 30 |" give a
                    // bold "Ann" line, then an indented "Age: 30" with "Age: " muted.
                    body.forEachIndexed { ri, cells ->
                        // Blank line between rows
                        if (ri > 0) out.append('\n')
                        // Row label in bold
                        val rowStart = out.length
                        appendInline(out, cells.firstOrNull().orEmpty())
                        out.setSpan(StyleSpan(Typeface.BOLD), rowStart, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        out.append('\n')
                        for (c in 1 until cells.size) {
                            // Empty cells produce nothing, not even their column label.
                            if (cells[c].isEmpty()) continue
                            val s = out.length
                            head.getOrNull(c)?.takeIf { it.isNotEmpty() }?.let {
                                if (rows.size > 1) {
                                    appendInline(out, "$it: ")
                                    out.setSpan(ForegroundColorSpan(Pal.muted), s, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }
                            }
                            appendInline(out, cells[c])
                            out.setSpan(LeadingMarginSpan.Standard(indent), s, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            out.append('\n')
                        }
                    }
                }
                // Heading
                trimmed.contains(Regex("^#{1,6} ")) -> {
                    renderNewline(out)
                    val level = trimmed.takeWhile { it == '#' }.length
                    val start = out.length
                    appendInline(out, trimmed.drop(level).trim())
                    out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // Level 1 is scaled by 1.3, level 2 by 1.18, and levels 3 to 6 all by 1.08.
                    out.setSpan(RelativeSizeSpan(when (level) { 1 -> 1.3f; 2 -> 1.18f; else -> 1.08f }), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.append('\n')
                }
                // List item
                trimmed.contains(Regex("^[-*+] ")) || trimmed.contains(Regex("^\\d+[.)] ")) -> {
                    renderNewline(out)
                    // 2 spaces = one level.
                    val depth = line.length - line.trimStart().length
                    val ordered = trimmed[0].isDigit()
                    // Ordered items keep their own number and punctuation, e.g. "3) ".
                    val marker = if (ordered) trimmed.substringBefore(' ') + " " else "•  "
                    val start = out.length
                    out.append(marker)
                    appendInline(out, trimmed.substringAfter(' ').trim())
                    // Only the first line carries the marker; wrapped lines
                    // hang to where the text begins.
                    val lead = (depth / 2 * 16 * density).toInt()
                    val hang = (16 * density).toInt() + lead
                    out.setSpan(LeadingMarginSpan.Standard(lead, hang), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.append('\n')
                }
                // Blockquote
                trimmed.startsWith(">") -> {
                    renderNewline(out)
                    val start = out.length
                    // All leading '>' characters are stripped, so nested quotes render at a single
                    // level.
                    appendInline(out, trimmed.trimStart('>').trim())
                    out.setSpan(QuoteSpan(Pal.accent), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.append('\n')
                }
                trimmed.isEmpty() -> {
                    // Runs of blank lines collapse into one empty line, and blank lines before any
                    // output are ignored.
                    if (out.isNotEmpty() && !out.endsWith("\n\n")) {
                        renderNewline(out)
                        out.append('\n')
                    }
                }
                // Horizontal rule
                trimmed.matches(Regex("^[-*_]{3,}$")) -> {
                    renderNewline(out)
                    out.append("────────\n")
                }
                else -> {
                    // Soft-wrap continuation lines with a space
                    if (out.isNotEmpty() && !out.endsWith("\n")) out.append(' ')
                    appendInline(out, trimmed)
                }
            }
            i++
        }
        // Trim trailing newlines
        while (out.isNotEmpty() && out[out.length - 1] == '\n') out.delete(out.length - 1, out.length)
        return out
    }

    /**
     * Does nothing on empty output, so a document never begins with a blank line.
     */
    private fun renderNewline(out: SpannableStringBuilder) {
        if (out.isNotEmpty() && out[out.length - 1] != '\n') out.append('\n')
    }

    // Point span marking where a non-http image was left out.
    class PictureSpot
    // Link to a local drive-letter path.
    class LocalLink(val path: String)
    // Point span carrying a table's rendered cells.
    class TableSpot(val rows: List<List<CharSequence>>, val head: Boolean)

    /**
     * Text between matches is copied unchanged. Each token is appended without its markers, and
     * its inner text is not scanned again, so markup nested inside a token stays literal.
     */
    private fun appendInline(out: SpannableStringBuilder, text: String) {
        var last = 0
        for (m in inlinePattern.findAll(text)) {
            out.append(text.substring(last, m.range.first))
            val tok = m.value
            val start = out.length
            when {
                tok.startsWith("**") || tok.startsWith("__") -> {
                    out.append(tok.substring(2, tok.length - 2))
                    out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                tok.startsWith("`") -> {
                    out.append(tok.substring(1, tok.length - 1))
                    out.setSpan(TypefaceSpan("monospace"), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.setSpan(BackgroundColorSpan(codeBg), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                tok.startsWith("![") -> {
                    // The target lies between the first "](" and the final ")", trimmed.
                    val url = tok.substring(tok.indexOf("](") + 2, tok.length - 1).trim()
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        // An empty alt text falls back to "Picture". For non-http targets nothing
                        // is appended and only a PictureSpot mark is left.
                        val label = tok.substring(2, tok.indexOf("](")).ifEmpty { "Picture" }
                        out.append(label)
                        out.setSpan(URLSpan(url), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        out.setSpan(UnderlineSpan(), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        out.setSpan(ForegroundColorSpan(Pal.link), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else out.setSpan(PictureSpot(), start, start, Spanned.SPAN_MARK_MARK)
                }
                tok.startsWith("[") -> {
                    val label = tok.substring(1, tok.indexOf("]("))
                    out.append(label)
                    val url = tok.substring(tok.indexOf("](") + 2, tok.length - 1).trim()
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        out.setSpan(URLSpan(url), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else Regex("^<?\\s*([A-Za-z]:[\\\\/][^<>]*?)\\s*>?$").find(url)?.let {
                        out.setSpan(LocalLink(it.groupValues[1]), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    out.setSpan(UnderlineSpan(), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.setSpan(ForegroundColorSpan(Pal.link), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                else -> {
                    // Only the italic forms reach this branch. One marker character is removed
                    // from each end.
                    out.append(tok.substring(1, tok.length - 1))
                    out.setSpan(StyleSpan(Typeface.ITALIC), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // range.last is inclusive, so scanning resumes one past it.
            last = m.range.last + 1
        }
        out.append(text.substring(last))
    }

    // A word's char range in its string and its lowercased key.
    class Word(val start: Int, val end: Int, val key: String)
    /**
     * Apostrophes stay inside words, and end is exclusive: "Don't stop" gives (0, 5, "don't") and
     * (6, 10, "stop"). Lowercase keys let words match regardless of case.
     */
    fun words(s: String) = Regex("[\\p{L}\\p{N}']+").findAll(s)
        .map { Word(it.range.first, it.range.last + 1, it.value.lowercase()) }.toList()

    /**
     * All matching happens in init. range only reads the finished map, so the map's indices
     * increase with spoken order.
     */
    class Aligner(spoken: String, shown: String) {
        private val sw = words(spoken)
        private val dw = words(shown)
        // map[i] = index in dw of spoken word i, or -1 when unmatched.
        private val map = IntArray(sw.size) { -1 }

        init {
            val n = sw.size; val m = dw.size
            // The product is taken as a Long so that large inputs cannot overflow Int. Above the
            // limit, the (n+1)*(m+1) byte table is never allocated.
            if (n.toLong() * m > 3_000_000L) {
                // Too big for the LCS table: greedy look-ahead of up to 25 words;
                // a match away from j also needs the next two words to agree.
                var j = 0
                for (i in sw.indices) {
                    // j only advances past a match. An unmatched spoken word leaves its entry at
                    // -1 and does not move the search window.
                    for (k in j until dw.size) if (k < j + 25
                        && dw[k].key == sw[i].key
                        && (k == j || (1..2).all { o -> i + o >= sw.size || k + o >= dw.size || sw[i + o].key == dw[k + o].key })
                    ) { map[i] = k; j = k + 1; break }
                }
            } else {
                // dir records each cell's choice: 0 means the words matched, 1 means the spoken
                // word was skipped, and 2 means the shown word was skipped. Only two rows of match
                // counts are kept.
                val dir = ByteArray((n + 1) * (m + 1))
                var prev = IntArray(m + 1); var cur = IntArray(m + 1)
                for (i in 1..n) {
                    cur[0] = 0
                    for (j in 1..m) {
                        val at = (m + 1) * i + j
                        if (sw[i - 1].key == dw[j - 1].key) { cur[j] = prev[j - 1] + 1; dir[at] = 0 }
                        else if (prev[j] >= cur[j - 1]) { cur[j] = prev[j]; dir[at] = 1 }
                        else { cur[j] = cur[j - 1]; dir[at] = 2 }
                    }
                    // Swaps the two rows without allocating new arrays.
                    prev = cur.also { cur = prev }
                }
                var i = n; var j = m
                // Walking back from the bottom-right corner recovers one longest common
                // subsequence and fills map with strictly increasing indices.
                while (i > 0 && j > 0) when (dir[(m + 1) * i + j]) {
                    0.toByte() -> { map[i - 1] = j - 1; i--; j-- }
                    1.toByte() -> i--
                    else -> j--
                }
            }
        }

        // Display char range of the first spoken word ending after pos;
        // falls back to the last mapped word before it.
        fun range(pos: Int): IntRange? {
            // indexOfFirst returns -1 when pos lies past every word, so k starts below zero and
            // the result is null.
            var k = sw.indexOfFirst { pos < it.end }
            while (k >= 0 && map[k] < 0) k--
            if (k < 0) return null
            // Built with until, so the range's end is exclusive, matching Word.end.
            return dw[map[k]].let { it.start until it.end }
        }
    }
}
