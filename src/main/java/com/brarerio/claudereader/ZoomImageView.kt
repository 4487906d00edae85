/*
 * Shows a bitmap or an animated drawable through one image matrix, which starts fitted and
 * centred. The user can pinch-zoom between 1x and 8x of that fit, pan while zoomed, double-tap to
 * toggle 2.5x, or single-tap to run onTap. scale is the zoom relative to base and must stay in
 * step with m; fit() resets both.
 */
package com.brarerio.claudereader

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

// Pinch + pan a fitted image.
@SuppressLint("ClickableViewAccessibility")
class ZoomImageView(context: Context, private val onTap: () -> Unit) : ImageView(context) {

    /**
     * Holds every transform so far, and is reassigned to imageMatrix after each change so the view
     * redraws.
     */
    private val m = Matrix()
    private var base = 1f   // scale at which the image fits the view
    private var scale = 1f
    /**
     * The image's own size; a value of 0 or less makes fit() do nothing.
     */
    private var pw = 0; private var ph = 0

    init { scaleType = ScaleType.MATRIX }

    fun setBitmap(b: Bitmap) {
        pw = b.width; ph = b.height
        setImageBitmap(b)
        // Posted so fit() runs after layout, once the view's width and height are known.
        post { fit() }
    }

    fun setAnimated(d: Drawable) {
        pw = d.intrinsicWidth; ph = d.intrinsicHeight
        setImageDrawable(d)
        (d as? Animatable)?.start()
        post { fit() }
    }

    private fun fit() {
        if (pw <= 0 || ph <= 0 || width == 0) return
        // Example: a 1080x1920 view with a 2000x1000 image gives base = min(0.54, 1.92) = 0.54, so
        // the image is drawn at 1080x540 and translated by (0, 690).
        base = minOf(width.toFloat() / pw, height.toFloat() / ph)
        scale = 1f
        m.reset()
        m.postScale(base, base)
        m.postTranslate((width - pw * base) / 2, (height - ph * base) / 2)
        imageMatrix = m
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); fit() }

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // Example: at scale 7 with a factor of 1.5, next is clamped to 8, so the matrix is
            // scaled by only 8/7.
            val next = (scale * d.scaleFactor).coerceIn(1f, 8f)
            val f = next / scale
            scale = next
            m.postScale(f, f, d.focusX, d.focusY)
            imageMatrix = m
            return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { onTap(); return true }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // The 1.01 threshold absorbs float drift near 1. A zoomed image resets to the fit;
            // otherwise it zooms 2.5x about the tap point.
            if (scale > 1.01f) fit()
            else { scale = 2.5f; m.postScale(2.5f, 2.5f, e.x, e.y); imageMatrix = m }
            return true
        }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (scale <= 1.01f) return false
            // The scroll distances point against the finger's motion, so they are negated to make
            // the image follow the finger.
            m.postTranslate(-dx, -dy)
            imageMatrix = m
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        // Gestures are not fed during a pinch, so a pinch is never also read as a scroll or a tap.
        if (!scaler.isInProgress) gestures.onTouchEvent(event)
        return true
    }
}
