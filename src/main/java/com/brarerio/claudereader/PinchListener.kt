/*
 * Scales the chat text from pinch gestures: a pinch is accepted only over the chat and sets the
 * activity's pinching flag, each step updates the adapter's scale and redraws, and the end of the
 * pinch saves the result.
 */
package com.brarerio.claudereader

import android.graphics.Rect
import android.view.ScaleGestureDetector
import kotlin.math.abs

/** Pinch to resize the chat text; the size is remembered for the current view when the pinch ends. */
class PinchListener(private val activity: MainActivity) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
        // Only take pinches that start over the chat itself.
        val r = Rect()
        if (!activity.chat.getGlobalVisibleRect(r) || !r.contains(d.focusX.toInt(), d.focusY.toInt())) return false
        activity.pinching = true
        return true
    }

    override fun onScale(d: ScaleGestureDetector): Boolean {
        // Multiplies the current scale, so 1.0 × 1.5 gives 1.5, while 2.0 × 1.5 = 3.0 is clamped
        // to 2.5.
        val want = (activity.adapter.scale * d.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
        // Ignore tiny changes to avoid redrawing on every small movement.
        if (abs(want - activity.adapter.scale) < 0.03f) return false
        activity.adapter.scale = want
        // Rebinds every row so the new scale shows at once.
        activity.adapter.notifyDataSetChanged()
        return true
    }

    override fun onScaleEnd(d: ScaleGestureDetector) {
        activity.prefs.setTextScale(activity.prefs.view, activity.adapter.scale)
    }
}
