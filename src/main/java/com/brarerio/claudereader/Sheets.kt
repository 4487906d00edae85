/*
 * Builds the app's modal pickers from code-made views on plain Dialogs: a session drawer docked at
 * the top, two bottom sheets and a popup menu in the top-end corner. Each public builder first
 * calls already() and, if a sheet is showing, returns that dialog without building anything.
 * Otherwise it builds a card of rows, wraps it in swipeToClose (the popup menu skips this step),
 * and hands the dialog to shown, which records it as the one open sheet. Colours are read from Pal
 * each time a view is built. Tapping a row dismisses the dialog before the caller's callback runs.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * Themed sheets, drawers and menus built from plain views, one open at a time.
 */
object Sheets {
    private val AVATARS = intArrayOf(
        0xFFC15F3C.toInt(), 0xFF3F7CC1.toInt(), 0xFF4E9A5B.toInt(),
        0xFF8E5CC1.toInt(), 0xFFC1873F.toInt(), 0xFF3FA3A0.toInt(),
        0xFFB34E7A.toInt(), 0xFF6B7A3F.toInt(),
    )

    // Palette roles, read on every use so a palette switch applies.
    private val ACCENT: Int get() = Pal.accent
    /**
     * A getter rather than a stored value, so a view built after a palette switch picks up the new
     * colour. Views that are already built keep the colour they were given.
     */
    private val ACCENT_SOFT: Int get() = Pal.accentSoft
    private val INK: Int get() = Pal.ink
    private val MUTED: Int get() = Pal.muted
    private val LINE: Int get() = Pal.line
    /**
     * NEW_DOT and DANGER both read Pal.red. The unread badge and destructive rows therefore always
     * share one colour.
     */
    private val NEW_DOT: Int get() = Pal.red
    private val DANGER: Int get() = Pal.red

    /**
     * Converts density-independent pixels to raw pixels and truncates with toInt. For example, 14
     * dp at a density of 2.75 gives 38.5, which becomes 38 px. Every size, margin and radius in
     * this object goes through this conversion.
     */
    private fun dp(a: Activity, v: Int) =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            v.toFloat(),
            a.resources.displayMetrics,
        ).toInt()

    /* ---- Drawables ------------------------------------------------------ */

    private fun round(color: Int, radius: Float, topOnly: Boolean = false, bottomOnly: Boolean = false) = GradientDrawable().apply {
        setColor(color)
        // bottomOnly is tested first, so if both flags are true only the bottom corners are
        // rounded.
        cornerRadii = when {
            bottomOnly -> floatArrayOf(0f, 0f, 0f, 0f, radius, radius, radius, radius)
            topOnly -> floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
            else -> FloatArray(8) { radius }
        }
    }

    // Ripple in the palette's press colour over a rounded fill.
    private fun pressable(a: Activity, fill: Int, radius: Int): RippleDrawable {
        // A fill of 0 is fully transparent ARGB, so the row shows only the ripple. The white mask
        // limits the ripple to the same rounded outline as the fill.
        val r = dp(a, radius).toFloat()
        return RippleDrawable(
            ColorStateList.valueOf(Pal.ripple),
            round(fill, r),
            round(0xFFFFFFFF.toInt(), r), // mask only
        )
    }

    /* ---- Core sheet ----------------------------------------------------- */

    // One sheet at a time: while one is showing, callers get it back.
    private var open: WeakReference<Dialog>? = null

    /**
     * Returns a dialog only if it is still referenced and still showing. A dismissed or collected
     * sheet returns null, which lets a new sheet open.
     */
    private fun already(): Dialog? = open?.get()?.takeIf { it.isShowing }

    /**
     * show() runs before the reference is stored. A sheet that is built but never shown is
     * therefore never treated as open.
     */
    private fun shown(d: Dialog): Dialog {
        d.show()
        open = WeakReference(d)
        return d
    }

    /** A title-less dialog on a transparent, dimmed window. */
    private fun dialog(a: Activity, anim: Int, gravity: Int, dim: Float, width: Int): Dialog {
        // Shared setup for the drawer, the choice sheet and the menu. actions sets its dialog up
        // inline instead.
        val d = Dialog(a)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setCanceledOnTouchOutside(true)
        // If the window is null, all of this styling is skipped silently. The dialog would then
        // open with its default frame.
        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setWindowAnimations(anim)
            setGravity(gravity)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(dim)
            // Writes the width to a copy of the layout params and reassigns it. The window only
            // applies changes to attributes when they are set back.
            val params = attributes
            params.width = width
            attributes = params
        }
        return d
    }

    /**
     * Swipe-to-close: wraps [content] so dragging it toward its docked edge
     * (down for bottom sheets, up when [fromTop]) moves it with the finger and
     * fades the dim. Releasing with a fast flick or past half its height
     * dismisses the dialog; otherwise it springs back. When [scroll] can still
     * scroll in the drag's direction, the drag is left to it.
     */
    fun swipeToClose(d: Dialog, content: View, fromTop: Boolean, scroll: View? = null): View {
        // The touch slop is the platform's minimum travel before a movement counts as a drag
        // rather than a tap.
        val ctx = content.context
        val slop = ViewConfiguration.get(ctx).scaledTouchSlop
        // Release speed (px/s) that counts as a flick-to-close.
        val fling = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 900f, ctx.resources.displayMetrics,
        )
        // Lazy, so the dim is read at the first drag and not when the wrapper is built. actions
        // sets its dim after calling this, and this still picks up its 0.35. The value read here
        // is the base that the fade scales down and the spring-back restores.
        val dim by lazy { d.window?.attributes?.dimAmount ?: 0f }
        // For a bottom sheet dir is 1, so a downward finger movement (positive dy) closes it. For
        // the top drawer dir is -1, so an upward movement closes it.
        val dir = if (fromTop) -1 else 1 // drag sign that closes the sheet
        // The wrapper watches every gesture over the content. It lets children keep taps and
        // scrolls, and takes over only once a closing drag starts.
        val wrapper = object : FrameLayout(ctx) {
            private var startX = 0f
            private var startY = 0f
            private var dragging = false
            private var tracker: VelocityTracker? = null

            // A drag toward the closing edge, mostly vertical, past the slop,
            // that the scroller can't absorb.
            private fun beginsDrag(ev: MotionEvent): Boolean {
                // Both distances come from raw screen coordinates. This keeps them stable while
                // the content itself is being moved by translationY.
                val dy = (ev.rawY - startY) * dir
                val dx = abs(ev.rawX - startX)
                // canScrollVertically(-dir) asks whether the scroller can still move toward the
                // closing edge. A bottom sheet checks whether it can scroll up; the top drawer
                // checks whether it can scroll down. Example: slop 16, dy 20, dx 5 gives a drag
                // only if that check is false. The same movement with dx 30 stays a horizontal
                // gesture.
                return dy > slop && dy > dx && scroll?.canScrollVertically(-dir) != true
            }

            // Returns false until a drag starts, so children receive taps and scrolls. Once it
            // returns true, the children get a cancel and every later event of the gesture goes to
            // onTouchEvent.
            override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = ev.rawX
                        startY = ev.rawY
                        dragging = false
                        // Each new gesture recycles any leftover tracker before obtaining a new
                        // one. Without this, trackers would leak across gestures.
                        tracker?.recycle()
                        tracker = VelocityTracker.obtain().also { it.addMovement(ev) }
                    }
                    // Once dragging is true, MOVE events stop arriving here and are handled by
                    // onTouchEvent.
                    MotionEvent.ACTION_MOVE -> if (!dragging) {
                        tracker?.addMovement(ev)
                        if (beginsDrag(ev)) dragging = true
                    }
                }
                return dragging
            }

            // Also receives the whole gesture when a touch lands where no child consumes it, such
            // as padding or a non-clickable label. That is why ACTION_DOWN is handled again here.
            override fun onTouchEvent(ev: MotionEvent): Boolean {
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = ev.rawX
                        startY = ev.rawY
                        dragging = false
                        tracker?.recycle()
                        tracker = VelocityTracker.obtain().also { it.addMovement(ev) }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        tracker?.addMovement(ev)
                        // A gesture that starts on non-clickable space never passes through
                        // interception, so the drag can also begin here.
                        if (!dragging && beginsDrag(ev)) dragging = true
                        if (dragging) {
                            // Clamped at zero, so dragging away from the docked edge cannot move
                            // the sheet past its resting position.
                            val pull = ((ev.rawY - startY) * dir).coerceAtLeast(0f)
                            content.translationY = pull * dir
                            // Kept at least 1 so the division cannot fail before the content is
                            // laid out. Example: dim 0.4, height 600, pull 150 gives 0.4 × 0.75 =
                            // 0.3. A pull of 600 or more fades the dim to 0.
                            val h = content.height.coerceAtLeast(1)
                            d.window?.setDimAmount(dim * (1f - pull / h).coerceIn(0f, 1f))
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        var speed = 0f
                        tracker?.let { t ->
                            t.addMovement(ev)
                            // Passing 1000 makes the velocity pixels per second, the same unit as
                            // fling. Multiplying by dir makes a flick toward the closing edge a
                            // positive speed.
                            t.computeCurrentVelocity(1000)
                            speed = t.yVelocity * dir
                            t.recycle()
                        }
                        tracker = null
                        val pull = content.translationY * dir
                        // Only a real drag that ends with ACTION_UP can close the sheet;
                        // ACTION_CANCEL always springs back. Example: height 800 closes at a pull
                        // over 400, or with a pull of 100 if the release speed is above about 900
                        // dp/s.
                        val close = dragging && ev.actionMasked == MotionEvent.ACTION_UP &&
                            (speed > fling || pull > content.height / 2f)
                        dragging = false
                        if (close) {
                            // Slides the sheet a full height toward its edge and dismisses only
                            // when the animation ends. This keeps it from disappearing halfway.
                            content.animate()
                                .translationY(dir * content.height.toFloat())
                                .withEndAction { d.dismiss() }
                                .start()
                        } else {
                            content.animate().translationY(0f).start()
                            // Restores the starting dim right away while the sheet animates back
                            // to zero offset.
                            d.window?.setDimAmount(dim)
                        }
                    }
                }
                // Always claims the event, so this view keeps getting MOVE and UP for the gesture
                // it is handling.
                return true
            }
        }
        // The content keeps its natural height. This is the height the half-height and fade
        // calculations measure.
        wrapper.addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        return wrapper
    }

    /* ---- Session drawer ------------------------------------------------- */

    /**
     * Session drawer docked at the top: [fixed] entries as tiles two per row,
     * then the [sessions] rows (or an empty note, with a "Sessions" label when
     * tiles sit above), [footer] rows below a thin rule, and an optional [hint].
     * A tap dismisses and calls [onPick]; a long-press on a holdable row
     * dismisses and calls [onHold]. A non-null [onBack] adds a ‹ chevron that
     * dismisses and calls it.
     */
    fun sessionDrawer(
        a: Activity,
        heading: String,
        fixed: List<DrawerRow>,
        sessions: List<DrawerRow>,
        footer: List<DrawerRow>,
        hint: String,
        onPick: (DrawerRow) -> Unit,
        onHold: (DrawerRow) -> Unit,
        onBack: (() -> Unit)? = null,
    ): Dialog {
        // A second call while any sheet is showing returns that sheet. The heading and rows passed
        // here are ignored.
        already()?.let { return it }
        val d = dialog(a, R.style.DrawerAnim, Gravity.TOP, 0.40f, ViewGroup.LayoutParams.MATCH_PARENT)

        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            // Only the bottom corners are rounded, because the card hangs from the top edge of the
            // screen.
            background = round(Pal.surface, dp(a, 28).toFloat(), bottomOnly = true)
            elevation = dp(a, 8).toFloat()
            setPadding(dp(a, 16), dp(a, 14), dp(a, 16), dp(a, 10))
        }

        // Header: optional ‹ back, the title, and a close button.
        card.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            if (onBack != null) {
                addView(TextView(a).apply {
                    text = "‹"
                    textSize = 28f
                    setTextColor(ACCENT)
                    setPadding(dp(a, 4), 0, dp(a, 12), dp(a, 2))
                    // Dismisses the drawer before calling onBack, so the callback can open another
                    // sheet. already() no longer finds this one showing.
                    setOnClickListener { d.dismiss(); onBack() }
                })
            }
            addView(TextView(a).apply {
                text = heading
                textSize = 20f
                setTextColor(INK)
                typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ImageView(a).apply {
                setImageResource(R.drawable.ic_close)
                setColorFilter(MUTED)
                setPadding(dp(a, 6), dp(a, 6), dp(a, 6), dp(a, 6))
                background = pressable(a, 0, 18)
                contentDescription = "Close"
                setOnClickListener { d.dismiss() }
            }, LinearLayout.LayoutParams(dp(a, 36), dp(a, 36)))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(a, 10) })

        val stack = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

        // Fixed entries as tiles, two per row.
        if (fixed.isNotEmpty()) {
            // chunked(2) groups the entries in pairs. With an odd count the last tile sits alone
            // and, at weight 1, fills the row. Example: three entries give [a, b] and then [c] at
            // full width.
            fixed.chunked(2).forEach { pair ->
                stack.addView(LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL
                    pair.forEachIndexed { col, r ->
                        addView(tile(a, r) { d.dismiss(); onPick(r) },
                            LinearLayout.LayoutParams(0, dp(a, 42), 1f).apply {
                                // Only the second tile of a pair gets a start margin, so the pair
                                // stays flush with the card's padding.
                                if (col > 0) marginStart = dp(a, 10)
                            })
                    }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(a, 10) })
            }
        }

        if (sessions.isNotEmpty()) {
            // The "Sessions" heading appears only when tiles sit above the list. Without tiles the
            // rows follow the header directly.
            if (fixed.isNotEmpty()) stack.addView(label(a, "Sessions"))
            sessions.forEach { r -> addSessionRow(stack, a, d, onPick, onHold, r) }
        } else {
            stack.addView(TextView(a).apply {
                text = "No sessions here yet."
                setTextColor(MUTED)
                textSize = 15f
                setPadding(dp(a, 8), dp(a, 12), dp(a, 8), dp(a, 12))
            })
        }

        // Footer rows below a thin rule.
        if (footer.isNotEmpty()) {
            // The 1 dp rule with 6 dp margins above and below separates the footer from the
            // sessions or the empty note.
            stack.addView(android.view.View(a).apply { setBackgroundColor(LINE) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 1)).apply {
                    topMargin = dp(a, 6); bottomMargin = dp(a, 6)
                })
            // Footer rows are built exactly like session rows, so tap and long-press behave the
            // same way.
            footer.forEach { r -> addSessionRow(stack, a, d, onPick, onHold, r) }
        }

        if (hint.isNotEmpty()) {
            stack.addView(TextView(a).apply {
                text = hint
                setTextColor(MUTED)
                textSize = 12.5f
                gravity = Gravity.CENTER
                setPadding(dp(a, 8), dp(a, 10), dp(a, 8), dp(a, 2))
            })
        }

        // The rows scroll inside the card while the header and the grip stay fixed.
        val scroll = ScrollView(a).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(stack)
        }
        card.addView(scroll)

        // Grab handle at the bottom; a tap on it dismisses.
        val grip = FrameLayout(a).apply { setPadding(0, dp(a, 10), 0, dp(a, 2)) }
        // A 40 × 5 dp bar with a 3 dp radius. Its ends are fully rounded.
        grip.addView(View(a).apply { background = round(Pal.line, dp(a, 3).toFloat()) },
            FrameLayout.LayoutParams(dp(a, 40), dp(a, 5), Gravity.CENTER_HORIZONTAL))
        grip.setOnClickListener { d.dismiss() }
        card.addView(grip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 22)))

        // fromTop closes the drawer on an upward drag. Passing the scroll view means the drag only
        // takes over when the list can no longer scroll down.
        d.setContentView(swipeToClose(d, card, fromTop = true, scroll = scroll))
        // Re-applies the width after setContentView together with a wrap-content height, so the
        // drawer is only as tall as its content.
        d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return shown(d)
    }

    /** Adds one session row to [stack]; tap picks it, long-press (when holdable) holds it, both dismissing first. */
    private fun addSessionRow(
        stack: LinearLayout,
        a: Activity,
        d: Dialog,
        onPick: (DrawerRow) -> Unit,
        onHold: (DrawerRow) -> Unit,
        r: DrawerRow,
    ) {
        // A row that is not holdable gets no long-press listener.
        stack.addView(row(a, r,
            onTap = { d.dismiss(); onPick(r) },
            onHold = if (r.holdable) ({ d.dismiss(); onHold(r) }) else null,
        ))
    }

    /** Small uppercase section heading (Sessions). */
    private fun label(a: Activity, s: String) = TextView(a).apply {
        // Kotlin's uppercase() does not depend on the device locale, so the heading reads the same
        // in every language setting.
        text = s.uppercase()
        textSize = 11.5f
        letterSpacing = 0.08f
        setTextColor(MUTED)
        typeface = android.graphics.Typeface.create("sans-serif-medium", 0)
        setPadding(dp(a, 8), dp(a, 2), dp(a, 8), dp(a, 6))
    }

    /**
     * A compact tile: icon + label on a rounded field, solid accent when the
     * row is current and soft accent when it is an accent row.
     */
    private fun tile(a: Activity, r: DrawerRow, onTap: () -> Unit): View {
        // current takes precedence over accent. A row that is both gets the solid accent look.
        val fill = when { r.current -> ACCENT; r.accent -> ACCENT_SOFT; else -> Pal.field }
        val edge = when { r.current -> ACCENT; r.accent -> Pal.accentEdge; else -> Pal.line }
        // White text and icon on the solid accent fill. Soft-accent tiles use accent-coloured ink
        // instead.
        val fg = when { r.current -> 0xFFFFFFFF.toInt(); r.accent -> ACCENT; else -> INK }
        return LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(a, 8), 0, dp(a, 8), 0)
            background = RippleDrawable(
                ColorStateList.valueOf(Pal.ripple),
                GradientDrawable().apply {
                    setColor(fill); cornerRadius = dp(a, 12).toFloat()
                    setStroke(dp(a, 1), edge)
                },
                round(0xFFFFFFFF.toInt(), dp(a, 12).toFloat()), // mask only
            )
            isClickable = true
            // The tile's content description is the title, so screen readers announce it as one
            // control.
            contentDescription = r.title
            setOnClickListener { onTap() }
            addView(ImageView(a).apply {
                setImageResource(r.icon)
                setColorFilter(fg)
            }, LinearLayout.LayoutParams(dp(a, 18), dp(a, 18)))
            addView(TextView(a).apply {
                text = r.title
                textSize = 14f
                setTextColor(fg)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                typeface = android.graphics.Typeface.create("sans-serif-medium", 0)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = dp(a, 8) })
        }
    }

    /**
     * One session row: a circular badge (a letter or the row's icon), a
     * title/subtitle column, and a trailing status mark. The current row sits
     * on a soft accent wash.
     */
    private fun row(
        a: Activity,
        r: DrawerRow,
        onTap: () -> Unit,
        onHold: (() -> Unit)?,
    ): View = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(a, 8), dp(a, 9), dp(a, 10), dp(a, 9))
        // Only the current row gets a visible wash. Other rows have a transparent fill and show
        // just the ripple.
        background = pressable(a, if (r.current) ACCENT_SOFT else 0, 14)
        isClickable = true
        setOnClickListener { onTap() }
        // Returning true consumes the long-press, so the click listener does not also fire when
        // the finger lifts.
        if (onHold != null) setOnLongClickListener { onHold(); true }

        addView(FrameLayout(a).apply {
            if (r.letter) {
                // Coloured disc with the title's first letter or digit ("•" if none):
                // purple for group keys, green for Sol rows, else the accent.
                val fill = when {
                    // The group check is a key-prefix test and runs before the sol flag. A group
                    // row that is also sol gets GROUP_PURPLE.
                    r.key.startsWith("group-") -> GROUP_PURPLE
                    r.sol -> SOL_GREEN
                    else -> ACCENT
                }
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(fill) }
                // Skips leading symbols. Example: a title of "  #42 notes" shows "4", and a title
                // with no letters or digits shows "•".
                val letter = r.title.trim().firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase() ?: "•"
                addView(TextView(a).apply {
                    text = letter
                    setTextColor(0xFFFFFFFF.toInt())
                    textSize = 16f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            } else {
                // Rows without a letter show their icon, tinted muted, on a disc in the track
                // colour.
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Pal.track) }
                addView(ImageView(a).apply {
                    setImageResource(r.icon)
                    setColorFilter(MUTED)
                }, FrameLayout.LayoutParams(dp(a, 20), dp(a, 20), Gravity.CENTER))
            }
        }, LinearLayout.LayoutParams(dp(a, 38), dp(a, 38)).apply { marginEnd = dp(a, 12) })

        // Title (pinned rows get a pin) and optional subtitle.
        addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(a).apply {
                text = (if (r.pinned) "📌 " else "") + r.title
                textSize = 16f
                setTextColor(if (r.current) ACCENT else INK)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // New and current rows get a medium weight so they stand out from older entries.
                typeface = if (r.isNew || r.current)
                    android.graphics.Typeface.create("sans-serif-medium", 0) else android.graphics.Typeface.DEFAULT
            })
            if (r.subtitle.isNotEmpty()) {
                addView(TextView(a).apply {
                    text = r.subtitle
                    textSize = 12.5f
                    setTextColor(MUTED)
                    maxLines = 1
                })
            }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // Trailing status: asks-you > new-dot > current-check.
        when {
            // Only one trailing mark is shown. "asks you" wins over the new badge, and the badge
            // wins over the check mark.
            r.asks -> addView(TextView(a).apply {
                text = "asks you"
                textSize = 12f
                setTextColor(0xFFFFFFFF.toInt())
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setPadding(dp(a, 8), dp(a, 2), dp(a, 8), dp(a, 3))
                background = round(Pal.amber, dp(a, 11).toFloat())
            })
            r.isNew -> addView(TextView(a).apply {
                // Example: 150 unread shows "99+", 7 shows "7", and a new row with 0 unread shows
                // "new".
                text = when {
                    r.unread > 99 -> "99+"
                    r.unread > 0 -> r.unread.toString()
                    else -> "new"
                }
                textSize = 12f
                setTextColor(0xFFFFFFFF.toInt())
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                // The minimum width keeps a one-digit count round instead of a narrow pill.
                minWidth = dp(a, 24)
                setPadding(dp(a, 7), dp(a, 2), dp(a, 7), dp(a, 3))
                background = round(NEW_DOT, dp(a, 11).toFloat())
            })
            r.current -> addView(TextView(a).apply {
                text = "✓"
                textSize = 18f
                setTextColor(ACCENT)
            })
        }
    }

    /**
     * Bottom sheet listing [entries] as icon rows under an optional [title].
     * A tap dismisses the sheet, then runs the entry.
     */
    fun choiceSheet(
        a: Activity,
        title: String,
        entries: List<MenuEntry>,
    ): Dialog {
        // Returns any sheet that is already showing, unchanged.
        already()?.let { return it }
        val d = dialog(a, R.style.SheetAnim, Gravity.BOTTOM, 0.35f, ViewGroup.LayoutParams.MATCH_PARENT)
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            // Only the top corners are rounded, because this card rests on the bottom edge.
            background = round(Pal.surface, dp(a, 28).toFloat(), topOnly = true)
            elevation = dp(a, 8).toFloat()
            setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 18))
        }
        // A decorative grab bar with no listener. The sheet closes through swipeToClose or by
        // tapping the scrim.
        card.addView(FrameLayout(a).apply {
            setPadding(0, dp(a, 4), 0, dp(a, 10))
            addView(View(a).apply { background = round(Pal.line, dp(a, 3).toFloat()) },
                FrameLayout.LayoutParams(dp(a, 40), dp(a, 5), Gravity.CENTER_HORIZONTAL))
        })
        if (title.isNotEmpty()) {
            card.addView(TextView(a).apply {
                text = title
                textSize = 18f
                setTextColor(INK)
                typeface = android.graphics.Typeface.create("sans-serif-medium", 0)
                setPadding(dp(a, 8), 0, dp(a, 8), dp(a, 8))
            })
        }
        // Entries are added straight to the card with no scroll view around them. A long list is
        // not limited in height.
        entries.forEach { e ->
            card.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(a, 8), dp(a, 10), dp(a, 8), dp(a, 10))
                background = pressable(a, 0, 14)
                isClickable = true
                // The sheet is dismissed before the entry runs, so the entry can open another
                // sheet.
                setOnClickListener { d.dismiss(); e.onClick() }
                addView(FrameLayout(a).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL; setColor(ACCENT_SOFT)
                    }
                    addView(ImageView(a).apply {
                        setImageResource(e.icon); setColorFilter(Pal.menuIcon)
                    }, FrameLayout.LayoutParams(dp(a, 22), dp(a, 22), Gravity.CENTER))
                }, LinearLayout.LayoutParams(dp(a, 42), dp(a, 42)).apply { marginEnd = dp(a, 14) })
                addView(TextView(a).apply {
                    text = e.label
                    textSize = 16f
                    setTextColor(INK)
                })
            })
        }
        // No scroller is passed, so any downward drag past the slop can start a close.
        d.setContentView(swipeToClose(d, card, false))
        d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return shown(d)
    }

    /**
     * Bottom action sheet: an optional title, an optional [strip] of icon
     * buttons, then [groups] of rows separated by hairlines. [tintFirst]
     * highlights the first row. A tap dismisses the sheet, then runs the entry.
     */
    fun actions(
        a: Activity,
        title: String,
        groups: List<List<MenuEntry>>,
        tintFirst: Boolean = false,
        strip: List<MenuEntry> = emptyList(),
        // Fires only when the sheet is dismissed without a row tap (swipe
        // away, scrim, back), not on any action.
        onCancel: (() -> Unit)? = null,
    ): Dialog {
        // Returns any sheet that is already showing, unchanged. onCancel is not called for that
        // call.
        already()?.let { return it }
        // The ink colour is read once and reused for the title and every row of this sheet.
        val ink = Pal.ink
        // Built inline rather than through dialog(). The window background, gravity, dim, size and
        // animation are set further down, after the content.
        val d = Dialog(a).apply { requestWindowFeature(Window.FEATURE_NO_TITLE); setCanceledOnTouchOutside(true) }
        // Set to true by every row and strip tap before dismiss(), so the dismiss listener can
        // tell a chosen action from a cancel.
        var chosen = false // an action fired (vs swipe/scrim dismissal) → no cancel

        val sheet = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 16))
            background = round(Pal.surface, dp(a, 28).toFloat(), topOnly = true)
        }
        // Grab handle.
        sheet.addView(View(a).apply {
            background = round(Pal.line, dp(a, 2).toFloat())
        }, LinearLayout.LayoutParams(dp(a, 40), dp(a, 4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(a, 18)
        })
        if (title.isNotEmpty()) {
            sheet.addView(TextView(a).apply {
                text = title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                setTypeface(null, Typeface.BOLD)
                setTextColor(ink)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(a, 12), 0, dp(a, 12), dp(a, 14))
            })
        }
        // Tracks whether the next group row is the first row of the sheet. A strip counts as the
        // first element, so tintFirst has no effect when a strip is shown.
        var first = true
        // Optional strip of round icon buttons above the groups.
        if (strip.isNotEmpty()) {
            sheet.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(a, 4), 0, dp(a, 4), dp(a, 4))
                strip.forEach { e ->
                    addView(LinearLayout(a).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_HORIZONTAL
                        setPadding(0, dp(a, 4), 0, dp(a, 4))
                        background = pressable(a, 0, 16)
                        isClickable = true
                        contentDescription = e.label
                        addView(FrameLayout(a).apply {
                            background = round(Pal.quickBg, dp(a, 24).toFloat())
                            addView(ImageView(a).apply {
                                setImageResource(e.icon)
                                setColorFilter(Pal.quickIcon)
                            }, FrameLayout.LayoutParams(dp(a, 22), dp(a, 22), Gravity.CENTER))
                        }, LinearLayout.LayoutParams(dp(a, 48), dp(a, 48)))
                        addView(TextView(a).apply {
                            text = e.label
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                            setTextColor(Pal.quickText)
                            maxLines = 1
                            gravity = Gravity.CENTER
                            setPadding(0, dp(a, 5), 0, 0)
                        })
                        // Each strip button has weight 1, so the buttons share the width equally
                        // whatever their labels.
                        setOnClickListener { chosen = true; d.dismiss(); e.onClick() }
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
            })
            // From here on no group row can be the tinted first row.
            first = false
        }
        // Empty groups are skipped; a hairline separates the rest (and the strip).
        groups.filter { it.isNotEmpty() }.forEachIndexed { gi, group ->
            if (gi > 0 || strip.isNotEmpty()) sheet.addView(
                View(a).apply { setBackgroundColor(Pal.line) },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 1),
                ).apply { setMargins(dp(a, 10), dp(a, 8), dp(a, 10), dp(a, 8)) },
            )
            // Example: groups [[a], [], [b, c]] with no strip add a, then a rule, then b and c.
            // With tintFirst, only a is tinted.
            group.forEach { e ->
                val tint = tintFirst && first
                // Cleared after the first row of the first non-empty group, so later groups are
                // never tinted.
                first = false
                val fg = if (e.danger) DANGER else ink
                sheet.addView(LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(a, 16), dp(a, 14), dp(a, 16), dp(a, 14))
                    // The tinted row gets the soft accent fill. All other rows have a transparent
                    // fill and show only the ripple.
                    background = pressable(a, if (tint) Pal.accentSoft else 0, 22)
                    isClickable = true
                    addView(ImageView(a).apply {
                        setImageResource(e.icon)
                        setColorFilter(if (e.danger) DANGER else Pal.menuIcon)
                    }, LinearLayout.LayoutParams(dp(a, 26), dp(a, 26)))
                    addView(LinearLayout(a).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(TextView(a).apply {
                            text = e.label
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                            typeface = android.graphics.Typeface.create("sans-serif-medium", 0)
                            setTextColor(fg)
                        })
                        if (e.sub.isNotEmpty()) addView(TextView(a).apply {
                            text = e.sub
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                            setTextColor(MUTED)
                        })
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = dp(a, 20)
                    })
                    // The tinted row repeats its icon at the trailing end as an extra marker.
                    if (tint) addView(ImageView(a).apply {
                        setImageResource(e.icon)
                        setColorFilter(Pal.menuIcon)
                    }, LinearLayout.LayoutParams(dp(a, 20), dp(a, 20)))
                    // chosen is set before dismiss(). The dismiss listener therefore sees the row
                    // tap and skips onCancel.
                    setOnClickListener { chosen = true; d.dismiss(); e.onClick() }
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(a, 2) })
            }
        }
        // Swipe/scrim/back dismissal — but NOT a tap action — fires onCancel.
        d.setOnDismissListener { if (!chosen) onCancel?.invoke() }

        // Cap the height (85% in portrait, 75% in landscape) so a tall menu
        // scrolls; short menus stay content-sized.
        val screen = a.resources.displayMetrics
        // Portrait is detected by height being greater than width. Example: 2400 × 1080 px gives a
        // cap of 2040 px, and 1080 × 2400 in landscape gives 810 px.
        val maxH = (screen.heightPixels * if (screen.heightPixels > screen.widthPixels) 0.85f else 0.75f).toInt()
        val scroll = object : ScrollView(a) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // The parent's height spec is replaced with AT_MOST maxH. Short content measures
                // at its own height, and taller content is clipped to the cap and scrolls.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST))
            }
        }
        scroll.addView(sheet)
        // The scroll view is both the moving content and the scroller checked by the swipe. A
        // downward drag closes the sheet only when the list is scrolled to the top.
        d.setContentView(swipeToClose(d, scroll, false, scroll))
        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.35f)
            // At most 560dp wide; narrower screens get the full width.
            setLayout(minOf(screen.widthPixels, dp(a, 560)), WindowManager.LayoutParams.WRAP_CONTENT)
            // Reuses the platform's input-method slide, so the sheet rises like a keyboard.
            setWindowAnimations(android.R.style.Animation_InputMethod)
        }
        return shown(d)
    }

    /**
     * A compact popup menu pinned to the top-end corner: rows with icon, label
     * and, for entries with a checked state, a switch; plus an optional footer.
     */
    fun menu(a: Activity, title: String, entries: List<MenuEntry>, footer: String = ""): Dialog {
        already()?.let { return it }
        // The 0.15 dim is lighter than the sheets' because the menu covers only a corner.
        val d = dialog(a, R.style.MenuAnim, Gravity.TOP or Gravity.END, 0.15f, dp(a, 288))
        // With TOP|END gravity, x and y are offsets from that corner. The card sits 8 dp from the
        // end edge and 6 dp below the top.
        d.window?.attributes = d.window!!.attributes.apply { x = dp(a, 8); y = dp(a, 6) }
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = round(Pal.surface, dp(a, 20).toFloat())
            elevation = dp(a, 10).toFloat()
            setPadding(dp(a, 8), dp(a, 10), dp(a, 8), dp(a, 8))
        }
        // The optional title is a small muted single-line caption, not a heading.
        if (title.isNotEmpty()) card.addView(TextView(a).apply {
            text = title
            textSize = 12f
            setTextColor(MUTED)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(a, 12), dp(a, 2), dp(a, 12), dp(a, 6))
        })
        entries.forEach { e ->
            val fg = if (e.danger) DANGER else INK
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(a, 12), dp(a, 11), dp(a, 12), dp(a, 11))
                background = pressable(a, 0, 12)
                isClickable = true
            }
            row.addView(ImageView(a).apply {
                setImageResource(e.icon)
                setColorFilter(if (e.danger) DANGER else Pal.menuIcon)
            }, LinearLayout.LayoutParams(dp(a, 22), dp(a, 22)).apply { marginEnd = dp(a, 14) })
            row.addView(TextView(a).apply {
                text = e.label
                textSize = 15.5f
                setTextColor(fg)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Only entries with a non-null checked value get a switch. The others run and dismiss
            // on a plain tap.
            if (e.checked != null) {
                // The switch only displays the state; the whole row takes the
                // tap, flips it, and dismisses 180 ms later so the change shows.
                val sw = Switch(a).apply {
                    // The switch is neither clickable nor focusable, so a touch on it goes to the
                    // row and the toggle happens only once.
                    isChecked = e.checked; isClickable = false; isFocusable = false
                    // A ColorStateList uses the first state set that matches. Checked switches get
                    // the first colour, and the empty set catches every other state.
                    thumbTintList = ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(Pal.switchOn, Pal.piece))
                    trackTintList = ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(Pal.accentFaint, 0x33000000))
                }
                row.addView(sw)
                row.setOnClickListener {
                    sw.isChecked = !sw.isChecked
                    // The entry's onClick is the only place the new state is acted on. The flipped
                    // switch is a visual cue, and the sheet stays open 180 ms so the user sees it.
                    row.postDelayed({ d.dismiss(); e.onClick() }, 180)
                }
            } else row.setOnClickListener { d.dismiss(); e.onClick() }
            card.addView(row)
        }
        if (footer.isNotEmpty()) card.addView(TextView(a).apply {
            text = footer
            textSize = 11.5f
            setTextColor(MUTED)
            gravity = Gravity.CENTER
            setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 2))
        })
        // The card is set as content directly, without swipeToClose. The menu closes by tap, by
        // touching outside or by back.
        d.setContentView(card)
        // Sets the width again to the same 288 dp passed to dialog(). The height wraps the rows.
        d.window?.setLayout(dp(a, 288), ViewGroup.LayoutParams.WRAP_CONTENT)
        return shown(d)
    }
}
