/*
 * Blinking red dot. While the view is visible, a self-reposting runnable flips display every 800
 * ms and redraws, and onDraw paints the dot only when display is true. Leaving the visible state
 * cancels the loop and clears the flag.
 */
package com.renvofen.llcase.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class RecStatusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    private val paint = Paint().apply {
        color = Color.RED
        isAntiAlias = true
    }

    private var display = false
    private var cx = 0f

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Half the width serves as centre x, centre y and radius, so the dot is a circle spanning
        // the view's width from its top.
        cx = (right - left)/2.0f
    }

    private fun drawPoint(canvas: Canvas) {
        if(display) {
            canvas.drawCircle(cx, cx, cx, paint)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if(canvas != null) {
            drawPoint(canvas)
        }
    }

    private val DURATION = 800L

    private val workTask = object : Runnable {
        override fun run() {
            display = !display
            invalidate()
            // Reposting itself keeps the blink running until stop removes the callback.
            postDelayed(this, DURATION)
        }
    }

    private fun start() {
        // Stopping first removes any pending post, so repeated VISIBLE callbacks never start two
        // blink loops.
        stop()
        postDelayed(workTask, 0)
    }

    private fun stop() {
        display = false
        removeCallbacks(workTask)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if(visibility == View.VISIBLE) {
            start()
        } else {
            stop()
        }
    }
}
