/*
 * Waits for the next global layout after a fold and then animates from the recorded old tops to
 * the new ones. It also builds an optional screenshot overlay for closing folds and stores the
 * running animator on the activity.
 */
package com.brarerio.claudereader

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.PathInterpolator
import android.widget.LinearLayout

/**
 * Plays the fold transition once the new layout settles: the first frame puts
 * every moved view back at its old top, then all of them ease to their new
 * positions over 250 ms while the views in `appearing` fade in.
 *
 * On a closing fold (`hiding` set) that moved the chat pane's top down, the chat
 * is also clipped from the top by the same distance, `chatOverlay` is shifted with it, and
 * the screenshot `shot` is drawn over the root as bands that relax with the views.
 */
internal class FoldWatchListener(
    private val root: LinearLayout,
    private val activity: MainActivity,
    private val before: Map<View, Int>,
    private val edgeOld: Int,
    private val frame: ViewGroup,
    private val shot: Bitmap?,
    private val appearing: List<View>,
    private val hiding: List<View>?,
    private val chatOverlay: LinearLayout?
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removing itself first makes the animation run once, for the first layout only.
        root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        activity.foldWatch = null
        // Visible views other than the frame whose top changed, with the offset
        // back to their old top. Views ending above the frame only count on a
        // closing fold.
        val moves = before.mapNotNull { (v, was) ->
            if (v !== frame && v.visibility == View.VISIBLE && v.top != was) {
                // On an opening fold, views that now end above the frame are left where they are.
                if (hiding == null && v.bottom <= frame.top) null
                else v to (was - v.top).toFloat()
            } else null
        }
        // How far the chat pane's top moved down; only used on a closing fold.
        val dEdge = (edgeOld - frame.top).toFloat().takeIf { hiding != null && it > 0f } ?: 0f
        val pic: MainActivity.FoldShot? = if (shot != null && dEdge > 0f) {
            // Bands of the old screen: one per moved view above the frame, ending at the old frame edge.
            val anchors = moves
                .filter { (v, _) -> v.bottom <= frame.top }
                .map { (v, d) -> Triple(before.getValue(v), before.getValue(v) + v.height, d) }
                .sortedBy { it.first }
                .plus(Triple(edgeOld, edgeOld, dEdge))
            val parts = mutableListOf<MainActivity.FoldShot.Part>()
            var prev: Triple<Int, Int, Float>? = null
            for (seg in anchors) {
                val p = prev
                prev = seg
                val from = p?.second ?: 0
                // Each part runs from the previous anchor's old bottom, or 0, to this anchor's old
                // top. Anchors (0,50,a), (80,120,b), (300,300,dEdge) skip the first, then give
                // parts 50–80 with b and 120–300 with dEdge. Overlapping or touching anchors yield
                // no part.
                if (seg.first <= from) continue
                parts += MainActivity.FoldShot.Part(from, seg.first, seg.third, p?.second, p?.third)
            }
            MainActivity.FoldShot(shot, parts).also {
                it.setBounds(0, 0, root.width, root.height)
                root.overlay.add(it)
            }
        } else {
            // The screenshot is recycled when no overlay will use it.
            shot?.recycle()
            null
        }
        // pic is only non-null when dEdge is above 0, so this early return never leaves an overlay
        // behind.
        if (moves.isEmpty() && appearing.isEmpty() && dEdge == 0f) return
        // f = 1 is the old geometry, f = 0 the new one.
        fun at(f: Float) {
            moves.forEach { (v, d) -> v.translationY = d * f }
            appearing.forEach { it.alpha = 1f - f }
            if (dEdge > 0f) {
                // Clipping dEdge·f pixels from the chat's top hides the part that is now above the
                // old edge, shrinking to no clip at f = 0.
                activity.chat.clipBounds = Rect(
                    0, (dEdge * f).toInt(), activity.chat.width, activity.chat.height)
                chatOverlay?.translationY = dEdge * f
            }
            pic?.let {
                it.at(f)
                root.invalidate()
            }
        }
        // Open at old geometry, ease to the measured one.
        at(1f)
        val anim = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 250L
            // Fast-out, slow-in curve: most of the movement happens early.
            interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
            addUpdateListener { at(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    // The final frame is forced to exact values, because the last update may not
                    // land on 0. The clip and overlay are then removed and the bitmap is recycled.
                    at(0f)
                    if (dEdge > 0f) activity.chat.clipBounds = null
                    pic?.let {
                        root.overlay.remove(it)
                        it.bmp.recycle()
                    }
                    // Only clears the field if it still holds this animator, so a newer animation
                    // stored there is left alone.
                    if (activity.foldAnim === a) activity.foldAnim = null
                }
            })
        }
        anim.start()
        activity.foldAnim = anim
    }
}
