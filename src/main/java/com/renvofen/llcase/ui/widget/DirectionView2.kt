/*
 * Draws a dial variant with a white ring, a thick red arc segment on the lower left, and a red
 * needle turned by a stored angle. The angle starts at 90 degrees, so the needle points right.
 * updateAngle stores degrees and requests a redraw. drawArrow sets arrowY itself right before
 * building its path, so the needle length depends only on the view height. Unlike the other dial,
 * the labels keep their English letters with no locale switch.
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
import kotlin.math.cos
import kotlin.math.sin

class DirectionView2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    private val bgCirclePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            2f,
            context.resources.displayMetrics
        ).toInt().toFloat()
    }

    /**
     * The 10dp stroke also insets the arc's bounding oval in onDraw, so the thick stroke is not
     * clipped at the view edges.
     */
    private val bg2CirclePaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            10f,
            context.resources.displayMetrics
        ).toInt().toFloat()
    }

    private val arrowLinePaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.FILL
        isAntiAlias = true
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            2f,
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

    /**
     * At 90 degrees the needle points right until the first updateAngle call.
     */
    private var angle = 90f

    private val graphPath = Path()

    /**
     * Labels follow the index order drawText expects: top, bottom, left, right.
     */
    private val textArray = arrayOf("N", "S", "W", "E")


    private var arrowY = 0f
    private fun drawText(canvas: Canvas) {
        val fontMetric = paintText.fontMetrics
        val textHeight = (fontMetric.bottom - fontMetric.top)
        // Keeps the needle tip one and a half label heights below the top edge; height 200 and
        // text height 20 give 70.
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
                    x = textLRPadding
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
     * Degrees, clockwise from straight up; the value is stored unwrapped and only takes effect on
     * the next draw.
     */
    fun updateAngle(angle: Int) {
        this.angle = angle.toFloat()
        invalidate()
    }

    private fun drawArrow(canvas: Canvas) {
        // Half the height makes the tip reach the top edge at angle 0.
        arrowY = height/2.0f
        canvas.save()
        // Pivoting on the centre requires translating before rotate; restore undoes both so the
        // arc and ring are unaffected on the next frame.
        canvas.translate(width/2.0f, height/2.0f)
        canvas.rotate(angle)
        graphPath.reset()
        // A triangle with a base 2 * lineWidth wide at the centre and its tip arrowY upward before
        // rotation.
        graphPath.moveTo(-lineWidth, 0f)
        graphPath.lineTo(0f, -arrowY)
        graphPath.lineTo(lineWidth, 0f)
        graphPath.close()
        canvas.drawPath(graphPath, arrowLinePaint)
        canvas.restore()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawCircle(width/2.0f,width/2.0f , width/2.0f - bgCirclePaint.strokeWidth, bgCirclePaint)
        // Angles run clockwise from 3 o'clock, so a start of 130 with a sweep of 50 covers the
        // lower-left stretch up to 9 o'clock; useCenter false draws only the curved stroke.
        canvas.drawArc(
            bg2CirclePaint.strokeWidth, bg2CirclePaint.strokeWidth, width - bg2CirclePaint.strokeWidth, height - bg2CirclePaint.strokeWidth, 130f, 50f, false, bg2CirclePaint)
        drawArrow(canvas)
    }

    /**
     * Rotates (sx, sy) about (cx, cy) by angle degrees; for example, (1, 0) about the origin by 90
     * gives about (0, 1).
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
