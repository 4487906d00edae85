/*
 * Shows a bitmap fitted and centred in the view and lets touches add coloured strokes. undo()
 * drops the newest stroke, and result() draws all strokes onto a copy of the bitmap. onSizeChanged
 * sets the scale and offsets that both onDraw and onTouchEvent use, so they must agree for strokes
 * to land under the finger.
 */
package com.brarerio.claudereader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View

// Finger-drawing over a screenshot. Strokes are stored in the
// bitmap's own coordinates so the export isn't dependent on how the view was
// fitted to the screen.
class DrawView(context: Context, private val picture: Bitmap) : View(context) {

    var colour: Int = Color.rgb(229, 57, 53)

    /**
     * Stroke width follows the picture's longer side, e.g. 2000 px gives 2000 × 0.009 + 2 = 20 px.
     */
    private val penWidth = Math.max(picture.width, picture.height).toFloat() * 0.009f + 2f

    private class Stroke(val colour: Int, val path: Path)

    private val strokes = mutableListOf<Stroke>()
    private var scale = 1f
    private var dx = 0f
    private var dy = 0f

    private fun paint(colour: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colour
        style = Paint.Style.STROKE
        strokeWidth = penWidth
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // Fits the whole picture inside the view; a 1000×2000 picture in a 500×800 view gives
        // scale min(0.5, 0.4) = 0.4, drawn 400×800 with dx = 50 and dy = 0.
        scale = minOf(w.toFloat() / picture.width, h.toFloat() / picture.height)
        dx = (w - picture.width * scale) / 2f
        dy = (h - picture.height * scale) / 2f
    }

    override fun onDraw(c: Canvas) {
        c.save()
        c.translate(dx, dy)
        c.scale(scale, scale)
        c.drawBitmap(picture, 0f, 0f, null)
        for (s in strokes) c.drawPath(s.path, paint(s.colour))
        c.restore()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Reverses onDraw's translate and scale to turn screen points into bitmap points.
        val x = (e.x - dx) / scale
        val y = (e.y - dy) / scale
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val path = Path().apply {
                    moveTo(x, y)
                    lineTo(x + 0.1f, y)    // a dot even if it never moves
                }
                // The colour is fixed when the stroke starts, so later changes don't recolour
                // earlier strokes.
                strokes += Stroke(colour, path)
            }
            MotionEvent.ACTION_MOVE -> strokes.lastOrNull()?.path?.lineTo(x, y)
        }
        invalidate()
        return true
    }

    fun undo() {
        if (strokes.isNotEmpty()) strokes.removeAt(strokes.lastIndex)
        invalidate()
    }

    /** The picture with every stroke drawn onto it, at full resolution. */
    fun result(): Bitmap {
        // The original bitmap is left for the view to keep showing; the copy is mutable so a
        // Canvas can draw on it.
        val out = picture.copy(Bitmap.Config.ARGB_8888, true)
        val c = Canvas(out)
        for (s in strokes) c.drawPath(s.path, paint(s.colour))
        return out
    }
}
