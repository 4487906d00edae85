/*
 * Attached to the root's view tree, it runs before each frame and returns false to cancel that
 * draw. The holds count is shared and persists across calls.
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
        // Post-increment compares the old count, and short-circuiting means it only increments
        // while a layout is pending: starting at 0, calls see 0 to 3 and cancel, and the fifth
        // sees 4, detaches and draws.
        if (!root.isLayoutRequested || holds.element++ >= 4) {
            root.viewTreeObserver.removeOnPreDrawListener(this)
            return true
        }
        return false
    }
}
