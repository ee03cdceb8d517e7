/*
 * Draws a compass dial with a white ring, four direction labels at top, bottom, left and right,
 * and a red needle turned by a stored angle. updateAngle stores degrees and requests a redraw.
 * onDraw then draws the ring, the labels and the needle in that order. The order matters because
 * drawText computes arrowY, the needle length, from the label font height before drawArrow uses
 * it. The labels switch to Chinese characters when the default locale language is zh.
 */
package com.renvofen.llcase.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

class DirectionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    private val bgCirclePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            2.0f,
            context.resources.displayMetrics
        ).toInt().toFloat()
    }

    private val arrowLinePaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.FILL
        isAntiAlias = true
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            2.0f,
            context.resources.displayMetrics
        ).toInt().toFloat()
    }

    private val paintText = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        isAntiAlias = true
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            15f,
            context.resources.displayMetrics
        ).toInt().toFloat()
        textAlign = Paint.Align.CENTER
    }

    private val lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        2f,
        context.resources.displayMetrics
    ).toInt().toFloat()

    private val textLRPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        6f,
        context.resources.displayMetrics
    ).toInt().toFloat()

    private var angle = 0f

    private val graphPath = Path()

    /**
     * Index order is fixed as 0 top, 1 bottom, 2 left, 3 right, because drawText places labels by
     * index; a fifth entry would throw.
     */
    private var textArray = arrayOf("N", "S", "W", "E")



    init {
        val language = Locale.getDefault().language
        // Only the language code is compared, so any zh region gets the Chinese labels.
        if(language.lowercase().trim() == "zh") {
            textArray = arrayOf("北", "南", "西", "东")
        }
    }

    private var arrowY = 0f
    private fun drawText(canvas: Canvas) {
        val fontMetric = paintText.fontMetrics
        val textHeight = (fontMetric.bottom - fontMetric.top)
        // The needle stops one and a half label heights short of the top so its tip clears the top
        // label; for example, height 200 and text height 20 give 100 - 20 - 10 = 70.
        arrowY = height/2.0f - textHeight - textHeight/2
        var (x, y) = width/2.0f to textHeight
        textArray.forEachIndexed {index, text->
            when(index) {
                0-> {
                    y = textHeight
                    paintText.textAlign = Paint.Align.CENTER
                }
                1-> {
                    y = height - textHeight/2
                    paintText.textAlign = Paint.Align.CENTER
                }
                2-> {
                    // LEFT alignment from a small padding keeps the label inside the left edge;
                    // index 3 mirrors this with RIGHT alignment at the right edge.
                    x = textLRPadding
                    // Adding a quarter text height to the mid-height baseline roughly centres the
                    // side labels vertically.
                    y = height/2f + textHeight/4f
                    paintText.textAlign = Paint.Align.LEFT
                }
                3-> {
                    x = width - textLRPadding
                    y = height/2f + textHeight/4f
                    paintText.textAlign = Paint.Align.RIGHT
                }
                else-> throw IllegalArgumentException()
            }
            canvas.drawText(text, x, y, paintText)
        }
    }

    /**
     * Degrees, clockwise from straight up; values are not wrapped, so 370 draws the same as 10.
     */
    fun updateAngle(angle: Int) {
        this.angle = angle.toFloat()
        invalidate()
    }

    private fun drawArrow(canvas: Canvas) {
        canvas.save()
        // Translating to the centre before rotating makes the needle pivot on the centre; save and
        // restore keep this transform from affecting later draws.
        canvas.translate(width/2.0f, height/2.0f)
        canvas.rotate(angle)
        graphPath.reset()
        // A thin triangle with a base 2 * lineWidth wide across the centre and its tip arrowY
        // straight up, so angle 0 points at the top label.
        graphPath.moveTo(-lineWidth, 0f)
        graphPath.lineTo(0f, -arrowY)
        graphPath.lineTo(lineWidth, 0f)
        graphPath.close()
        canvas.drawPath(graphPath, arrowLinePaint)
        canvas.restore()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius is half the width minus the stroke width, so the ring's stroke is not clipped
        // at the sides.
        canvas.drawCircle(width/2.0f,width/2.0f , width/2.0f - bgCirclePaint.strokeWidth, bgCirclePaint)
        drawText(canvas)
        drawArrow(canvas)
    }

    /**
     * Rotates point (sx, sy) about (cx, cy) by angle degrees using the standard 2D rotation; for
     * example, (1, 0) about (0, 0) by 90 gives about (0, 1), which is a clockwise turn on the
     * screen's downward y axis.
     */
    private fun getAnglePoint(cx: Float, cy: Float, sx: Float, sy: Float, angle: Float): FloatArray {
        val radians = (angle * Math.PI / 180).toFloat()
        val cos = cos(radians)
        val sin = sin(radians)
        val rx = (sx - cx) * cos - (sy - cy) * sin + cx
        val ry = (sx - cx) * sin + (sy - cy) * cos + cy
        return floatArrayOf(rx, ry)
    }

}
