/*
 * A ReplacementSpan that sizes its range in getSize and paints it in draw. draw first fills a
 * rounded-rect background over the line's full top-to-bottom height, then draws the text in its
 * own colour. The Path and RectF are reused between draws, and the shared paint's colour is put
 * back afterwards.
 */
package com.garreno.readability.ui.customviews

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.style.ReplacementSpan

/**
 * Draws its text in textColor over a rectangle of backgroundColor whose four corners have their
 * own radii. The span keeps the text's width, so the line does not reflow.
 */
class CoolBackgroundColorSpan(
    private val backgroundColor: Int,
    private val textColor: Int,
    private val cornerRadiusLeftTop: Float = 0f,
    private val cornerRadiusRightTop: Float = 0f,
    private val cornerRadiusLeftBottom: Float = 0f,
    private val cornerRadiusRightBottom: Float = 0f,
) : ReplacementSpan() {

    private val path = Path()
    private val rect = RectF()

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Copying the paint's metrics into fm keeps the line's ascent and descent the same as for
        // plain text.
        if (fm != null) paint.getFontMetricsInt(fm)
        return paint.measureText(text, start, end).toInt()
    }

    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val oldColor = paint.color
        rect.set(x, top.toFloat(), x + paint.measureText(text, start, end), bottom.toFloat())
        path.reset()
        // addRoundRect reads x/y radius pairs clockwise from the top-left, so bottom-right comes
        // before bottom-left in the array.
        path.addRoundRect(
            rect,
            floatArrayOf(
                cornerRadiusLeftTop, cornerRadiusLeftTop,
                cornerRadiusRightTop, cornerRadiusRightTop,
                cornerRadiusRightBottom, cornerRadiusRightBottom,
                cornerRadiusLeftBottom, cornerRadiusLeftBottom
            ),
            Path.Direction.CW
        )
        paint.color = backgroundColor
        canvas.drawPath(path, paint)
        paint.color = textColor
        canvas.drawText(text ?: "", start, end, x, y.toFloat(), paint)
        paint.color = oldColor
    }
}
