package com.renvofen.llcase.player

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class FixSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr) {

    private val ratio = 1.7777778f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height follows width at 16:9, truncated toward zero; a 1080-pixel-wide spec gives 607
        // pixels. When that is taller than the display, the height spec is kept and width follows
        // it.
        val height = (width / ratio).toInt()
        if (height > resources.displayMetrics.heightPixels) {
            val specHeight = MeasureSpec.getSize(heightMeasureSpec)
            setMeasuredDimension((specHeight * ratio).toInt(), specHeight)
        } else {
            setMeasuredDimension(width, height)
        }
    }

}
