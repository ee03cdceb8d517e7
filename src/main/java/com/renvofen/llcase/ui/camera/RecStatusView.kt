/*
 * Draws a blinking red dot: while visible, a self-reposting runnable flips display every 800 ms
 * and invalidates, and onDraw paints the circle only in the on phase.
 */
package com.renvofen.llcase.ui.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class RecStatusView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var cx = 0f
    private val paint: Paint = Paint().apply {
        color = Color.RED
        isAntiAlias = true
    }

    private val DURATION = 800L
    private var display = false
    /**
     * Reposts itself, so one start keeps it blinking until stop removes it.
     */
    private val workTask: Runnable = object : Runnable {
        override fun run() {
            display = !display
            invalidate()
            postDelayed(this, DURATION)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Half the width serves as both centre coordinates and radius; a 20-pixel-wide view gets a
        // 10-pixel circle at (10, 10), so the view should be square.
        cx = (right - left) / 2f
    }

    private fun drawPoint(canvas: Canvas) {
        if (display) {
            canvas.drawCircle(cx, cx, cx, paint)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            drawPoint(canvas)
        }
    }

    private fun start() {
        // A blink already queued is dropped, so only one chain flips the dot.
        removeCallbacks(workTask)
        postDelayed(workTask, 0)
    }

    private fun stop() {
        // Reset so the next start begins by turning the dot on.
        display = false
        removeCallbacks(workTask)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // visibility belongs to changedView, which may be an ancestor of this view.
        if (visibility == VISIBLE) {
            start()
        } else {
            stop()
        }
    }

}
