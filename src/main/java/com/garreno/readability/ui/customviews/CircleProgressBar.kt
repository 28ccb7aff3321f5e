/*
 * A View that paints a ring in two layers: onDraw strokes the whole track first, then the progress
 * arc on top. Setting max or progress calls invalidate, so a change is redrawn with the new sweep.
 * Both paints share one stroke width.
 */
package com.garreno.readability.ui.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.garreno.readability.R

/**
 * A ring around a reader's picture: a light full circle with an arc over it for progress / max,
 * starting at the top and running clockwise. With no progress set it is a plain border.
 */
class CircleProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var max: Int = 100
        set(value) {
            field = value
            invalidate()
        }

    var progress: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * 4 dp converted to pixels, for example 8 px at density 2.
     */
    private val strokeWidth = 4 * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressBar.strokeWidth
        color = ContextCompat.getColor(context, R.color.light_yellow)
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressBar.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.blazing_yellow)
    }
    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke is centred on the path, so insetting the oval by half the stroke keeps it
        // inside the view's bounds instead of clipped.
        val half = strokeWidth / 2
        oval.set(half, half, width - half, height - half)
        canvas.drawOval(oval, trackPaint)
        if (max > 0 && progress > 0) {
            // The sweep is 360 × min(progress, max) / max. Progress 30 of 120 gives 90°, a quarter
            // ring from the top; progress above max gives a full ring.
            canvas.drawArc(oval, -90f, 360f * progress.coerceAtMost(max) / max, false, progressPaint)
        }
    }
}
