/*
 * Shows a floating panel over other apps with the spoken text, a highlight on the current word,
 * and pause, mute, skip and close buttons wired to the constructor callbacks. show() builds the
 * view tree on its first call through create() and refreshes the button states on every call, but
 * it resets the body only when the id or the spoken text changes. word() then highlights ranges
 * inside that stored text. hide() removes the window and clears the stored id and text, so the
 * next show() builds the panel again. The dragged vertical position survives across these rebuilds
 * in draggedY.
 */
package com.brarerio.claudereader

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Floating panel shown over other apps with the text being read aloud. */
class Overlay(
    service: Context,
    private val prefs: Prefs,
    private val onPause: () -> Unit,
    private val onSkip: () -> Unit,
    private val onMute: () -> Unit,
) {
    /**
     * Wrapping the service context in the app theme lets the views built here resolve themed
     * attributes.
     */
    private val ctx = ContextThemeWrapper(service, R.style.AppTheme)
    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val density = ctx.resources.displayMetrics.density
    /**
     * At density 2.0, dp(16) gives 32 pixels, and any fraction is truncated.
     */
    private fun dp(v: Int) = (v * density).toInt()

    private var root: View? = null
    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var scroll: ScrollView
    private lateinit var images: LinearLayout
    private lateinit var pauseButton: ImageButton
    private lateinit var muteButton: ImageButton
    private var text = ""
    /**
     * Long.MIN_VALUE means that no item is shown or dismissed.
     */
    private var shownId = Long.MIN_VALUE
    private var dismissedId = Long.MIN_VALUE
    /**
     * The value -1 means the panel has not been dragged yet, and create() then uses a default
     * offset.
     */
    private var draggedY = -1

    /**
     * The window is full width, only as tall as its content and pinned to the top.
     * FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP }

    /**
     * The panel is refused when the setting is off, when overlay permission is missing, or while
     * the main activity is visible.
     */
    fun allowed(): Boolean =
        prefs.overlay && Settings.canDrawOverlays(ctx) && !MainActivity.visible

    fun show(id: Long, heading: String, spoken: String, message: Message?, paused: Boolean, muted: Boolean) {
        // An id closed through the close button stays hidden until a different id arrives.
        if (!allowed() || id == dismissedId) return hide()
        if (root == null) create()
        title.text = heading
        pauseButton.setImageResource(if (paused) R.drawable.ic_play else R.drawable.ic_pause)
        pauseButton.contentDescription = if (paused) "Resume" else "Pause"
        muteButton.setImageResource(if (muted) R.drawable.ic_muted else R.drawable.ic_volume)
        muteButton.contentDescription = if (muted) "Unmute" else "Mute"
        // When neither the id nor the text has changed, the body is left alone, so the scroll
        // position and highlight stay as they are.
        if (id != shownId || spoken != text) {
            shownId = id
            text = spoken
            body.text = spoken
            scroll.scrollTo(0, 0)
            images.removeAllViews()
            if (message != null && message.images > 0) {
                images.addView(Images.thumbnails(ctx, prefs, message, 64) { openApp() })
                images.visibility = View.VISIBLE
            } else images.visibility = View.GONE
        }
    }

    /** Highlights the word being spoken; keeps its line in view. */
    fun word(start: Int, endIn: Int) {
        // start must index into the text stored by show(), and nothing happens before the panel
        // exists.
        if (root == null || start !in text.indices) return
        // When endIn is not after start, the end is found by scanning to the next whitespace: for
        // "hi there" with start 3 and endIn 0, end becomes 8.
        val end = if (endIn > start) endIn else {
            var i = start; while (i < text.length && !text[i].isWhitespace()) i++; i
        }
        // Building a fresh span from the plain text drops the previous highlight.
        val sp = SpannableString(text)
        sp.setSpan(BackgroundColorSpan(Pal.highlight), start, end.coerceAtMost(text.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        body.text = sp
        // Posting waits until the new text has been laid out, so the line positions are current.
        body.post {
            val l = body.layout ?: return@post
            val line = l.getLineForOffset(start)
            val yTop = l.getLineTop(line)
            // This keeps the word's line about a third of the way down the visible area, never
            // scrolling past the top.
            scroll.smoothScrollTo(0, (yTop - scroll.height / 3).coerceAtLeast(0))
        }
    }

    fun hide() {
        // Any failure while removing the view is ignored, and the state is reset either way.
        root?.let { try { wm.removeView(it) } catch (_: Exception) {} }
        root = null
        // Clearing shownId and text makes the next show() refill the body.
        shownId = Long.MIN_VALUE
        text = ""
    }

    private fun create() {
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(Pal.surface)
                setStroke(dp(1), Pal.line)
            }
            elevation = dp(6).toFloat()
            setPadding(dp(14), dp(6), dp(6), dp(12))
        }
        val header = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        title = TextView(ctx).apply {
            setTextColor(Pal.accent); setTypeface(null, Typeface.BOLD); textSize = 13f; maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        header.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        pauseButton = iconButton(R.drawable.ic_pause, "Pause") { onPause() }
        header.addView(pauseButton)
        muteButton = iconButton(R.drawable.ic_volume, "Mute") { onMute() }
        header.addView(muteButton)
        header.addView(iconButton(R.drawable.ic_skip, "Skip") { onSkip() })
        // dismissedId must be set before hide(), because hide() resets shownId.
        header.addView(iconButton(R.drawable.ic_close, "Close and skip") { dismissedId = shownId; hide(); onSkip() })
        card.addView(header)
        body = TextView(ctx).apply {
            setTextColor(Pal.ink); textSize = 16f; setLineSpacing(0f, 1.15f)
            setOnClickListener { openApp() }
        }
        scroll = MaxHeightScrollView(ctx, dp(150)).apply { addView(body); setPadding(0, 0, dp(8), 0) }
        card.addView(scroll)
        images = LinearLayout(ctx).apply { setPadding(0, dp(8), 0, 0) }
        card.addView(images)
        val frame = FrameLayout(ctx).apply { setPadding(dp(8), 0, dp(8), dp(8)); addView(card) }

        // Dragging the header moves the panel vertically and remembers the position
        var startY = 0f; var startOffset = 0
        // Returning true consumes the whole gesture, so the move events keep arriving at the
        // header.
        header.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { startY = e.rawY; startOffset = params.y }
                MotionEvent.ACTION_MOVE -> {
                    // The new offset is the offset at touch-down plus the finger's travel, clamped
                    // at 0. For example, 80 plus a 30 px drag down gives 110.
                    params.y = (startOffset + (e.rawY - startY)).toInt().coerceAtLeast(0)
                    draggedY = params.y; root?.let { wm.updateViewLayout(it, params) }
                }
            }
            true
        }

        // A rebuilt panel reopens where it was last dragged, or 40dp from the top the first time.
        params.y = if (draggedY >= 0) draggedY else dp(40)
        wm.addView(frame, params)
        root = frame
    }

    /**
     * Each button is a transparent 42dp square with its icon tinted in the ink colour.
     */
    private fun iconButton(icon: Int, label: String, click: () -> Unit) = ImageButton(ctx).apply {
        setImageResource(icon); imageTintList = ColorStateList.valueOf(Pal.ink)
        contentDescription = label
        setBackgroundResource(android.R.color.transparent); setPadding(dp(8), dp(8), dp(8), dp(8))
        setOnClickListener { click() }
        layoutParams = LinearLayout.LayoutParams(dp(42), dp(42))
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context.
     * SINGLE_TOP reuses the instance if it is already on top.
     */
    private fun openApp() {
        ctx.startActivity(
            Intent(ctx, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        )
    }
}
