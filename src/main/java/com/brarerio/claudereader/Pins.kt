/*
 * Maps pin color keys to palette colors and labels, and splits markdown-like text into sentences
 * after stripping bold markers, quote and bullet prefixes.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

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

/*
 * Builds the pin dialogs in code: a bottom sheet for choosing a pin colour, a full-screen sentence
 * picker, the pinned screen, and a dialog that settles yellow pins before a work order. Each entry
 * point creates its own Dialog and keeps its selection state in local sets or maps that the click
 * lambdas capture. After every tap the views are redrawn from that state. The sentence picker and
 * the pinned screen both pass the colour choice to colorSheet, which calls back with a colour, or
 * null for removal. Stored pins change only through PinStore, and outward actions leave through
 * Host callbacks.
 */
/** The pin screens and pickers: colour sheet, sentence picker, pinned screen and yellow settling. */
object Pins {
    /**
     * These are getters rather than stored values, so every view built later reads the palette as
     * it is at that moment, not as it was when the object first loaded.
     */
    private val INK get() = Pal.ink
    private val MUTED get() = Pal.muted
    private val ACCENT get() = Pal.accent
    private val PAPER get() = Pal.page

    /**
     * Converts density-independent pixels to whole pixels by truncating; for example, 14 at a
     * density of 2.75 gives 38.5, which is stored as 38.
     */
    private fun dp(context: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics).toInt()

    /**
     * Builds a rounded-rectangle background; the stroke is drawn only when its width is above
     * zero, so a call with the defaults gives a borderless fill.
     */
    private fun round(color: Int, r: Float, stroke: Int = 0, strokeColor: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = r
            setColor(color)
            if (stroke > 0) setStroke(stroke, strokeColor)
        }

    /**
     * The size is in scale-independent pixels, so it follows the user's font scale; the typeface
     * is changed only when bold is asked for.
     */
    private fun text(a: Context, s: CharSequence, size: Float, color: Int = INK, bold: Boolean = false): TextView =
        TextView(a).apply {
            text = s
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            setTextColor(color)
            if (bold) setTypeface(null, android.graphics.Typeface.BOLD)
        }

    /**
     * A filled pill is white text on the accent colour, and an outlined one is accent text on the
     * surface colour with a 1dp line border. Both use a 20dp radius.
     */
    private fun pill(a: Context, label: String, filled: Boolean, onTap: () -> Unit): TextView =
        text(a, label, 14.5f, if (filled) Color.WHITE else ACCENT, bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(a, 14), dp(a, 9), dp(a, 14), dp(a, 9))
            background = if (filled) round(ACCENT, dp(a, 20).toFloat())
                         else round(Pal.surface, dp(a, 20).toFloat(), dp(a, 1), Pal.line)
            isClickable = true
            setOnClickListener { onTap() }
        }

    /** Pads the root by the system bars and the display cutout, on top of its own padding. */
    private fun fitBars(root: View) {
        // The view's own padding is captured once, before the listener is set, so each inset pass
        // adds the bars to the same base instead of piling up.
        val pad = intArrayOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
        root.setOnApplyWindowInsetsListener { v, ins ->
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                val b = ins.getInsets(android.view.WindowInsets.Type.systemBars() or android.view.WindowInsets.Type.displayCutout())
                v.setPadding(pad[0] + b.left, pad[1] + b.top, pad[2] + b.right, pad[3] + b.bottom)
            } else {
                v.setPadding(pad[0] + ins.systemWindowInsetLeft, pad[1] + ins.systemWindowInsetTop,
                    pad[2] + ins.systemWindowInsetRight, pad[3] + ins.systemWindowInsetBottom)
            }
            // The insets are returned as received, not consumed.
            ins
        }
        // Asks for a fresh inset pass, so the padding is applied even when the view is already
        // attached.
        root.requestApplyInsets()
    }

    /**
     * Shared bottom-sheet dialog with no title bar and a transparent window, so the card's own
     * rounded corners show. It sits at the bottom of the screen and closes on a tap outside.
     */
    private fun sheet(a: Activity): Dialog = Dialog(a).apply {
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setGravity(Gravity.BOTTOM)
    }

    /** Bottom sheet to pick a pin colour; when [now] is set it also offers to remove the pin. */
    fun colorSheet(a: Activity, title: String, now: String?, onPick: (String?) -> Unit) {
        val d = sheet(a)
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 18), dp(a, 10), dp(a, 18), dp(a, 20))
            background = GradientDrawable().apply {
                setColor(Pal.surface)
                // The eight values are four x/y radius pairs, clockwise from top-left; the first
                // four round only the top corners, and the bottom corners stay square against the
                // screen edge.
                cornerRadii = FloatArray(8) { if (it < 4) dp(a, 28).toFloat() else 0f }
            }
        }
        // A 40 by 4 dp bar, centred above the title.
        card.addView(View(a).apply {
            background = round(Pal.line, dp(a, 2).toFloat())
        }, LinearLayout.LayoutParams(dp(a, 40), dp(a, 4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(a, 16)
        })
        card.addView(text(a, title, 21f, bold = true).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(a, 4), 0, dp(a, 4), dp(a, 2))
        })
        card.addView(text(a, "Pin it in a colour that says what you think", 14f, MUTED).apply {
            setPadding(dp(a, 4), 0, dp(a, 4), dp(a, 16))
        })
        val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        // One equal-width button per colour, in PIN_COLORS order; only buttons after the first get
        // a left margin, so gaps appear just between buttons.
        PIN_COLORS.forEachIndexed { i, c ->
            val on = c == now
            row.addView(
                text(a, (if (on) "✓ " else "") + pinWords(c), 15f, Color.WHITE, bold = true).apply {
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    minHeight = dp(a, 64)
                    setPadding(dp(a, 6), dp(a, 12), dp(a, 6), dp(a, 12))
                    background = round(pinColor(c), dp(a, 14).toFloat(), if (on) dp(a, 3) else 0, INK)
                    isSelected = on
                    contentDescription = pinWords(c) + (if (on) ", selected" else "")
                    isClickable = true
                    // The sheet is dismissed before the choice is reported, so the callback can
                    // open another dialog or redraw without this sheet still on top.
                    setOnClickListener { d.dismiss(); onPick(c) }
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    .apply { if (i > 0) leftMargin = dp(a, 10) },
            )
        }
        card.addView(row)
        // Removal is offered only when a colour is already set, and choosing it reports null to
        // onPick.
        if (now != null) {
            card.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(a, 4), dp(a, 14), dp(a, 4), dp(a, 4))
                isClickable = true
                addView(ImageView(a).apply {
                    setImageResource(R.drawable.ic_delete); setColorFilter(Pal.red)
                }, LinearLayout.LayoutParams(dp(a, 22), dp(a, 22)))
                addView(text(a, "Remove the pin", 16f, Pal.red).apply { setPadding(dp(a, 14), 0, 0, 0) })
                setOnClickListener { d.dismiss(); onPick(null) }
            })
        }
        d.setContentView(Sheets.swipeToClose(d, card, false))
        // The layout is set after the content, so the sheet fills the screen width while its
        // height follows the card.
        d.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        d.show()
    }

    /**
     * Full-screen picker for the sentences of one message. The picks, in the order they were
     * tapped, can be replied to, or pinned in a colour when [onPin] is given.
     */
    fun sentencePicker(
        a: Activity,
        who: String,
        text: String,
        pinnedColor: (String) -> String?,
        onReply: (List<String>) -> Unit,
        onPin: ((List<String>, String?) -> Unit)?,
    ) {
        // Nothing opens when the text yields no sentences. The row indexes k point into this list.
        val all = sentencesOf(text).takeIf { it.isNotEmpty() } ?: return
        // Picked sentence indexes; LinkedHashSet keeps tap order. That order sets the number shown
        // on each row and the order of the list given to onReply and onPin: tapping the third row
        // and then the first shows 2 on the third and 1 on the first.
        val picked = LinkedHashSet<Int>()
        val d = Dialog(a, android.R.style.Theme_Material_Light_NoActionBar)

        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(PAPER) }

        val top = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 8), dp(a, 10), dp(a, 16), dp(a, 6))
        }
        // The back arrow only closes the picker; no callback is made.
        top.addView(text(a, "\u2039", 30f, INK).apply {
            setPadding(dp(a, 10), 0, dp(a, 14), dp(a, 4)); isClickable = true
            setOnClickListener { d.dismiss() }
        })
        val heading = text(a, "Pick sentences", 21f, bold = true)
        top.addView(heading, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(top)
        root.addView(text(a, "From $who's message. Tap the ones you mean, in any order.", 13.5f, MUTED).apply {
            setPadding(dp(a, 20), 0, dp(a, 20), dp(a, 8))
        })

        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a, 14), 0, dp(a, 14), dp(a, 14)) }

        // Bottom actions are built before the rows so a row tap can refresh them.
        val bar = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 12))
            setBackgroundColor(Pal.surface)
        }
        // Declared here because the row click handlers refer to them, but both buttons are made
        // after the rows. Rows can only be tapped once the dialog is shown, and by then both are
        // set.
        lateinit var replyB: TextView
        lateinit var pinB: TextView

        all.forEachIndexed { k, s ->
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP
                setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 10))
            }
            val mark = text(a, "", 15f, Color.WHITE, bold = true).apply { gravity = Gravity.CENTER }
            // Looked up once per row while building, so the dot does not change while the picker
            // is open.
            val c = pinnedColor(s)
            row.addView(mark, LinearLayout.LayoutParams(dp(a, 26), dp(a, 26)).apply { marginEnd = dp(a, 12); topMargin = dp(a, 1) })
            row.addView(text(a, s, 15.5f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // A sentence that is already pinned shows its colour as a dot.
            if (c != null) {
                row.addView(View(a).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(pinColor(c)) }
                }, LinearLayout.LayoutParams(dp(a, 12), dp(a, 12)).apply { marginStart = dp(a, 8); topMargin = dp(a, 6) })
            }
            row.isClickable = true
            row.setOnClickListener {
                // Toggles the pick: remove returns false when the index was absent, and only then
                // is it added.
                if (!picked.remove(k)) picked.add(k)
                // Each row keeps its repaint as its tag.
                children(list).forEach { (it.tag as? () -> Unit)?.invoke() }
                refreshBar(picked, heading, replyB, pinB, bar)
            }
            // The tag closure captures this row and its mark, so the loop above can repaint any
            // row without a separate list of them.
            row.tag = { paintRow(picked, k, row, a, mark) }
            paintRow(picked, k, row, a, mark)
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(a, 8) })
        }
        // A width of -1 (match parent) with a height of 0 and a weight of 1 gives the scroll area
        // whatever height the header and bar leave.
        root.addView(ScrollView(a).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))

        // Maps the picked indexes back to sentences, in tap order.
        fun chosen(): List<String> = picked.map { all[it] }

        // Reply does nothing while nothing is picked, which matches the greyed bar.
        replyB = pill(a, "Reply", true) {
            if (picked.isNotEmpty()) { d.dismiss(); onReply(chosen()) }
        }
        pinB = pill(a, "Pin", false) {
            if (picked.isEmpty()) return@pill
            // Preselect the colour only when all picks already share it.
            val earlier = chosen().map(pinnedColor).distinct().singleOrNull()
            // When the picks share a colour, the sheet also offers removal, and its null is passed
            // to onPin for every chosen sentence.
            colorSheet(a, if (picked.size == 1) "This sentence" else "These ${picked.size} sentences", earlier) { c ->
                d.dismiss(); onPin?.invoke(chosen(), c)
            }
        }
        // The Pin button is always built but added only when onPin is given; Reply gets the larger
        // weight, 1.4 to 1.
        if (onPin != null) bar.addView(pinB, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(a, 10) })
        bar.addView(replyB, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f))
        root.addView(bar)
        // Sets the starting state: with zero picks the labels are plain and the bar is greyed.
        refreshBar(picked, heading, replyB, pinB, bar)
        fitBars(root)

        d.setContentView(root)
        d.show()
    }

    /**
     * The labels follow the pick count: with 3 picked, the heading reads "3 picked" and the
     * buttons read "Reply to 3" and "Pin 3". At 0 or 1 picks, the buttons keep their plain
     * wording.
     */
    private fun refreshBar(picked: Set<Int>, heading: TextView, replyB: TextView, pinB: TextView, bar: LinearLayout) {
        val n = picked.size
        heading.text = if (n == 0) "Pick sentences" else "$n picked"
        replyB.text = if (n <= 1) "Reply" else "Reply to $n"
        pinB.text = if (n <= 1) "Pin" else "Pin $n"
        // Greyed until something is picked.
        bar.alpha = if (n == 0) 0.45f else 1f
    }

    /**
     * Paints one row from picked: a picked row gets a 2dp accent border and a soft accent fill,
     * and the others get a 1dp line border. The mark shows the pick's 1-based tap position, found
     * by indexOf walking the set in insertion order.
     */
    private fun paintRow(picked: Set<Int>, k: Int, row: LinearLayout, a: Activity, mark: TextView) {
        val on = k in picked
        row.background = round(
            if (on) Pal.accentSoft else Pal.surface, dp(a, 12).toFloat(),
            dp(a, if (on) 2 else 1), if (on) ACCENT else Pal.line,
        )
        mark.text = if (on) (picked.indexOf(k) + 1).toString() else ""
        mark.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (on) setColor(ACCENT) else { setColor(Pal.surface); setStroke(dp(a, 2), Pal.line) }
        }
    }

    /**
     * Snapshot of the list's children, in display order.
     */
    private fun children(list: LinearLayout): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /** What the pinned screen calls back into. */
    interface Host {
        fun changed()
        fun jumpTo(p: Pin)
        fun reply(pins: List<Pin>)
        fun summary(pins: List<Pin>)
        fun workOrder(pins: List<Pin>)
        fun timeOf(created: Long): String
    }

    /** The collection view: live pins, and saved named sets you can open or put back. */
    fun screen(a: Activity, store: PinStore, session: String, chatName: String, host: Host, startSet: Int = -1) {
        // Full-screen dialog with a light theme and no action bar.
        val d = Dialog(a, android.R.style.Theme_Material_Light_NoActionBar)
        var set = startSet                 // -1 live, otherwise the saved set being opened
        val ticked = LinkedHashSet<String>() // ids of the ticked pins, which the pills act on
        // A pin's identity is its key and text joined by a NUL character, so pins that share a key
        // but differ in text stay apart. A tick also survives redraws because it does not depend
        // on the Pin object.
        fun id(p: Pin) = p.key + "\u0000" + p.text

        // lateinit because the menu, card and dialog callbacks all call draw, which is assigned
        // further down, once the views it fills exist.
        lateinit var draw: () -> Unit

        // The name prompt is prefilled with at most 40 characters of the chat name, all selected,
        // so typing replaces it.
        fun askName() {
            val e = EditText(a).apply {
                setText(chatName.take(40)); selectAll()
                setSingleLine()
            }
            val box = LinearLayout(a).apply { setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0); addView(e, LinearLayout.LayoutParams(-1, -2)) }
            AlertDialog.Builder(a).setTitle("Save these pins as")
                .setMessage("They are kept under this name, and the current pins start empty again.")
                .setView(box)
                .setPositiveButton("Save") { _, _ ->
                    val n = e.text.toString().trim().ifEmpty { "Pins" }
                    // A blank name falls back to "Pins". After saving, the ticks are cleared and
                    // the screen is redrawn from the store.
                    store.saveSet(session, n)
                    ticked.clear(); host.changed(); draw()
                    Toast.makeText(a, "Saved as \"$n\"", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancel", null).show()
        }

        // The overflow menu is built fresh on each open from the store and the current set index.
        fun menu() {
            val sets = store.sets(session)
            val rows = mutableListOf<MenuEntry>()
            // On the live view, saving is offered only when there are current pins. Inside a saved
            // set, the options are going back to the live pins or adding this set's pins to them.
            if (set < 0) {
                if (store.current(session).isNotEmpty()) rows.add(
                    MenuEntry("Save these as a named set", R.drawable.ic_archive) { askName() })
            } else {
                rows.add(MenuEntry("Back to the current pins", R.drawable.ic_pin) { set = -1; ticked.clear(); draw() })
                rows.add(MenuEntry("Add these to the current pins", R.drawable.ic_add) {
                    // After a restore, the view switches back to the live pins.
                    store.restore(session, set); host.changed(); set = -1; ticked.clear(); draw()
                })
            }
            // Every saved set except the open one is listed with its pin count, for example "1
            // pin" or "4 pins".
            sets.forEachIndexed { i, s ->
                if (i != set) rows.add(MenuEntry("Open \"${s.name}\"", R.drawable.ic_open,
                    sub = "${s.pins.size} pin${if (s.pins.size == 1) "" else "s"}") { set = i; ticked.clear(); draw() })
            }
            val pins = store.pins(session, set)
            // Clearing all is offered only on the live view; the count in the confirm title is
            // taken when the menu opens.
            if (pins.isNotEmpty() && set < 0) rows.add(MenuEntry("Remove all current pins", R.drawable.ic_delete, danger = true) {
                AlertDialog.Builder(a).setTitle("Remove all ${pins.size} pins?")
                    .setMessage("The messages stay in the chat. Saved sets are kept.")
                    .setPositiveButton("Remove all") { _, _ -> store.clear(session); ticked.clear(); host.changed(); draw() }
                    .setNegativeButton("Cancel", null).show()
            })
            // After deleting, the view returns to the live pins, because this index no longer
            // names the deleted set.
            if (set >= 0) rows.add(MenuEntry("Delete the set \"${sets.getOrNull(set)?.name}\"", R.drawable.ic_delete, danger = true) {
                AlertDialog.Builder(a).setTitle("Delete this saved set?")
                    .setMessage("Its pins are removed. The messages stay in the chat.")
                    .setPositiveButton("Delete") { _, _ -> store.deleteSet(session, set); set = -1; ticked.clear(); draw() }
                    .setNegativeButton("Cancel", null).show()
            })
            // An empty menu still shows a placeholder row, and tapping it does nothing.
            if (rows.isEmpty()) rows.add(MenuEntry("No saved sets yet", R.drawable.ic_archive) {})
            Sheets.actions(a, "Pins", listOf(rows))
        }

        // Builds one card: a colour strip, then the sender, the time and a sentence marker, up to
        // six lines of text, two text links and a tick circle. The border width and the tick both
        // follow whether id(p) is in ticked.
        fun pinCard(p: Pin): View {
            val on = id(p) in ticked
            return LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                background = round(Pal.surface, dp(a, 12).toFloat(), dp(a, if (on) 2 else 1), if (on) ACCENT else Pal.line)
                addView(View(a).apply {
                    // The radius pairs run top-left, top-right, bottom-right, bottom-left; only
                    // the left two are rounded, matching the card's own corners.
                    background = GradientDrawable().apply { setColor(pinColor(p.color)); cornerRadii = floatArrayOf(dp(a,12).toFloat(),dp(a,12).toFloat(),0f,0f,0f,0f,dp(a,12).toFloat(),dp(a,12).toFloat()) }
                }, LinearLayout.LayoutParams(dp(a, 6), ViewGroup.LayoutParams.MATCH_PARENT))
                val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a,12), dp(a,10), dp(a,8), dp(a,10)) }
                col.addView(text(a, "${p.who}  ·  ${host.timeOf(p.created)}${if (p.sentence) "  ·  one sentence" else ""}", 12.5f, MUTED))
                col.addView(text(a, p.text, 15f).apply { maxLines = 6; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(a,3), 0, 0) })
                // Shared by the link and the long press. A null from the sheet removes the pin
                // from the open set, and any colour rewrites the pin with put. The tick is dropped
                // in both cases before redrawing.
                val recolor = { colorSheet(a, if (p.sentence) "This sentence" else "This message", p.color) { c ->
                        if (c == null) store.remove(session, p, set) else store.put(session, p.copy(color = c), set)
                        ticked.remove(id(p)); host.changed(); draw()
                    } }
                col.addView(LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(a,4), 0, 0)
                    addView(text(a, "Show in chat ›", 14f, ACCENT, true).apply { setPadding(0, dp(a,8), dp(a,22), dp(a,4))
                        // Showing the pin in chat closes this screen first.
                        isClickable = true; setOnClickListener { d.dismiss(); host.jumpTo(p) } })
                    addView(text(a, "Colour or remove", 14f, ACCENT, true).apply { setPadding(0, dp(a,8), dp(a,8), dp(a,4))
                        isClickable = true; setOnClickListener { recolor() } })
                })
                addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // The tick mark toggles the pin, the same as tapping the card.
                addView(text(a, if (on) "✓" else "", 15f, Color.WHITE, bold = true).apply { gravity = Gravity.CENTER
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL
                        if (on) setColor(ACCENT) else { setColor(Pal.surface); setStroke(dp(a,2), Pal.line) } }
                    isClickable = true
                    setOnClickListener { if (!ticked.remove(id(p))) ticked.add(id(p)); draw() }
                    contentDescription = if (on) "Picked" else "Pick this pin"
                }, LinearLayout.LayoutParams(dp(a, 28), dp(a, 28)).apply {
                    gravity = Gravity.CENTER_VERTICAL; marginEnd = dp(a,12); marginStart = dp(a,4)
                })
                isClickable = true
                // Tapping the card toggles its tick and redraws the whole screen, because the pill
                // labels and counts depend on the ticks.
                setOnClickListener { if (!ticked.remove(id(p))) ticked.add(id(p)); draw() }
                // Returning true consumes the long press, so no click follows it.
                setOnLongClickListener { recolor(); true }
            }
        }

        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(PAPER) }
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a,14), 0, dp(a,14), dp(a,24)) }
        val scroll = ScrollView(a).apply { addView(body) }

        // Header: back, title, overflow.
        val top = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a,8), dp(a,10), dp(a,8), dp(a,2)) }
        top.addView(text(a, "‹", 30f).apply { setPadding(dp(a,10), 0, dp(a,14), dp(a,4)); isClickable = true
            setOnClickListener { d.dismiss() } })
        val title = text(a, "Pinned", 22f, bold = true)
        top.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(text(a, "⋯", 26f).apply { setPadding(dp(a,14), 0, dp(a,12), dp(a,6)); isClickable = true
            setOnClickListener { menu() } })
        root.addView(top)
        val sub = text(a, "", 13.5f, MUTED).apply { setPadding(dp(a,20), 0, dp(a,20), dp(a,8)) }
        root.addView(sub)
        // The action pills scroll sideways rather than wrap.
        val actions = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(a,14), dp(a,2), dp(a,14), dp(a,10)) }
        root.addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(actions) })
        // The scroll area takes the height left under the header, subtitle and pills.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // Rebuilds the title, subtitle, pills and body from the store on every call; the only
        // state kept between calls is set and ticked.
        draw = {
            val sets = store.sets(session)
            val pins = store.pins(session, set)
            val picked = pins.filter { id(it) in ticked }
            title.text = if (set >= 0) sets.getOrNull(set)?.name ?: "Pinned" else "Pinned"
            sub.text = (if (set < 0) chatName else "A saved set from $chatName") +
                "  ·  " + (if (pins.isEmpty()) "no pins" else PIN_COLORS.mapNotNull { c -> pins.count { it.color == c }.takeIf { it > 0 }?.let { "$it ${pinWords(c).lowercase()}" } }.joinToString(", ")) +
                (if (set < 0 && sets.isNotEmpty()) "  ·  ${sets.size} saved set${if(sets.size==1)"" else "s"} in ⋯" else "")
            actions.removeAllViews()
            if (pins.isNotEmpty()) {
                // The pills act on the ticked pins, or on all pins when no ticked id is in this
                // list. The count appears whenever anything is ticked: with 2 of 5 ticked, the
                // label reads "Use 2 in reply"; with none, "Use in reply" acts on all 5.
                val toUse = if (picked.isEmpty()) pins else picked
                val n = if (ticked.isEmpty()) "" else " ${toUse.size}"
                // A factory, because each pill needs its own LayoutParams.
                val lp = { LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(a,8) } }
                actions.addView(pill(a, "Use$n in reply", true) { d.dismiss(); host.reply(toUse) }, lp())
                actions.addView(pill(a, "Summary", false) { d.dismiss(); host.summary(toUse) }, lp())
                actions.addView(pill(a, "Work order", false) { d.dismiss(); host.workOrder(toUse) }, lp())
                if (ticked.isNotEmpty()) actions.addView(pill(a, "Clear picks", false) { ticked.clear(); draw() }, lp())
            }
            body.removeAllViews()
            if (pins.isEmpty()) body.addView(text(a, if (set < 0)
                "No pins yet. Hold a message and tap Pin, or pick its sentences, to pin it green (for it), yellow (not sure yet) or red (against)."
                else "This set has no pins left.", 15f, MUTED).apply { setPadding(dp(a,6), dp(a,20), dp(a,6), 0) })
            for (c in PIN_COLORS) {
                // Groups pins by colour in PIN_COLORS order, oldest first within each group; a pin
                // whose colour is not in PIN_COLORS gets no card.
                val group = pins.filter { it.color == c }.sortedWith(PinCreatedComparator())
                if (group.isEmpty()) continue
                body.addView(LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(a,4), dp(a,14), 0, dp(a,8))
                    addView(View(a).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(pinColor(c)) } }, LinearLayout.LayoutParams(dp(a,14), dp(a,14)).apply { marginEnd = dp(a,8) })
                    addView(text(a, "${pinWords(c)}  (${group.size})", 16.5f, bold = true)) })
                group.forEach { p -> body.addView(pinCard(p), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(a,8) }) }
            }
            if (pins.isNotEmpty()) body.addView(text(a, "Tap pins to tick them, and the buttons above use just those. With none ticked, they use all of them.", 12.5f, MUTED)
                .apply { setPadding(dp(a,6), dp(a,8), dp(a,6), 0) })
        }
        // The first draw happens before the dialog is shown, so it opens already filled.
        draw()
        fitBars(root)
        d.setContentView(root)
        d.show()
    }

    /**
     * Before a work order: each yellow pin is settled as a task, a must-not, or left out.
     * [go] gets the green pins plus the yellow tasks, and the red pins plus the yellow must-nots.
     */
    fun settleYellow(a: Activity, pins: List<Pin>, go: (usePins: List<Pin>, stops: List<Pin>) -> Unit) {
        // Colours are matched by these literal names.
        val yellow = pins.filter { it.color == "yellow" }
        val settled = pins.filter { it.color == "green" }
        val stops = pins.filter { it.color == "red" }
        // With no yellow pins, no dialog is shown and go runs at once.
        if (yellow.isEmpty()) { go(settled, stops); return }

        // Every yellow pin starts as "out", so a pin left untouched ends up in neither list. The
        // keys are Pin values, so equal pins share one choice.
        val pick = yellow.associateWith { "out" }.toMutableMap()

        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a, 18), dp(a, 4), dp(a, 18), 0) }
        col.addView(text(a, "These are pinned yellow, not sure yet. Settle each one before the work order is made.", 13.5f, MUTED)
            .apply { setPadding(0, 0, 0, dp(a, 8)) })
        yellow.forEach { p ->
            col.addView(text(a, p.text, 14.5f).apply { maxLines = 4; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(a, 8), 0, dp(a, 4)) })
            // The keys task, not and out are what pick stores and what the final filters read.
            val opts = listOf("task" to "A task", "not" to "Must not", "out" to "Leave out")
            val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
            val views = mutableListOf<TextView>()
            opts.forEach { (key, label) ->
                val v = text(a, label, 13.5f, bold = true).apply {
                    gravity = Gravity.CENTER; setPadding(dp(a, 6), dp(a, 7), dp(a, 6), dp(a, 7)); isClickable = true
                    // A tap records the key and repaints only this pin's three buttons.
                    setOnClickListener { pick[p] = key; paint(views, pick, p, opts, a) }
                }
                views.add(v)
                row.addView(v, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(a, 6) })
            }
            // The first paint shows "Leave out" as chosen.
            paint(views, pick, p, opts, a)
            col.addView(row)
        }
        // Cancel calls nothing, so no work order is made. For example, green A, yellow B set to a
        // task, yellow C set to must-not and red D give go([A, B], [D, C]).
        AlertDialog.Builder(a)
            .setTitle("Not sure yet")
            .setView(ScrollView(a).apply { addView(col) })
            .setPositiveButton("Make the work order") { _, _ ->
                go(settled + yellow.filter { pick[it] == "task" }, stops + yellow.filter { pick[it] == "not" })
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * The buttons line up with opts by index. The chosen one is white text on red for a must-not,
     * on green for a task, or on the muted colour for leave out; the others stay on the surface
     * colour. All keep a 1dp line border.
     */
    private fun paint(views: List<TextView>, pick: Map<Pin, String>, p: Pin, opts: List<Pair<String, String>>, a: Activity) {
        views.forEachIndexed { i, v ->
            val on = pick[p] == opts[i].first
            v.setTextColor(if (on) Color.WHITE else INK)
            v.background = round(
                if (on) (if (opts[i].first == "not") pinColor("red") else if (opts[i].first == "task") pinColor("green") else MUTED)
                else Pal.surface, dp(a, 8).toFloat(), dp(a, 1), Pal.line,
            )
        }
    }
}
