/*
 * Attached to the root's view tree, it runs before each frame and returns false to cancel that
 * draw.
 */
package com.brarerio.claudereader

import android.view.ViewTreeObserver

/**
 * Holds back drawing while the root still has a layout pending, for at most
 * four pre-draws, then lets the frame draw and removes itself.
 */
internal class FoldPreDrawListener(
    private val root: android.widget.LinearLayout,
    private val holds: kotlin.jvm.internal.Ref.IntRef
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (!root.isLayoutRequested || holds.element++ >= 4) {
            root.viewTreeObserver.removeOnPreDrawListener(this)
            return true
        }
        return false
    }
}
