/*
 * Draws a gauge as two round-capped stroked arcs on one oval that fills the view: a fixed track in
 * the background color, then a progress arc over the same path, with a sweep scaled by progress.
 * The setters redraw only when a value changes.
 */
package com.garbelia.connect.util.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.garbelia.connect.R

class SemiCircularProgressBar : View {
    private val thicknessPercent = 0.029f
    private val startAngle = 145F
    /**
     * A negative sweep runs counterclockwise, so the track goes from 145° through 90° (the bottom)
     * to 35°.
     */
    private val arcLength = -110F

    var progress = 0
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Holds a color resource id, not a color value, and is resolved on each draw.
     */
    var progressColor = R.color.active_green
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)


    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val stroke = width * thicknessPercent
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // Insetting by half the stroke keeps the line inside the bounds: a width of 1000 gives a
        // stroke of 29 and an inset of 14.5.
        rect.inset(stroke / 2, stroke / 2)

        val mPaint = Paint()
        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = stroke
        mPaint.strokeCap = Paint.Cap.ROUND

        canvas.also { canvas->
            mPaint.also { it.color = ContextCompat.getColor(context, R.color.progress_background) }
            canvas.drawArc(rect, startAngle, arcLength, false, mPaint)
            mPaint.also { it.color = ContextCompat.getColor(context, progressColor) }
            // The sweep is linear in percent and is not limited to 0–100: a progress of 50 gives
            // -55°, which ends at the bottom.
            canvas.drawArc(rect, startAngle, arcLength * progress / 100f, false, mPaint)
        }
    }
}
