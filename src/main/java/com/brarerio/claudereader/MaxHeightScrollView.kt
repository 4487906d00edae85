/*
 * A ScrollView that grows with its content up to maxPx, then scrolls.
 */
package com.brarerio.claudereader

import android.content.Context
import android.view.View
import android.widget.ScrollView

class MaxHeightScrollView(context: Context, private val maxPx: Int) : ScrollView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxPx, View.MeasureSpec.AT_MOST))
    }
}
