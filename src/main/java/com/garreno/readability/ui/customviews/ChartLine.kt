/*
 * Draws a single rounded bar, 20 px wide with 8 px corners, whose length is a percentage of the
 * view height. The color comes from styleable index 0 or from setLineColor. setProgress stores the
 * value without calling invalidate.
 */
package com.garreno.readability.ui.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.garreno.readability.R

class ChartLine(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var progress = 0
    private val backgroundPaint = Paint()

    init {
        val array = context.obtainStyledAttributes(attrs,
                R.styleable.ChartLine)

        backgroundPaint.color = array.getColor(0, resources.getColor(R.color.vibrant_blue))
        array.recycle()
    }

    fun setProgress(progress: Int) {
        this.progress = progress
    }

    fun setLineColor(@ColorRes color: Int){
        backgroundPaint.color = ContextCompat.getColor(context, color)
    }

    override fun onDraw(canvas: Canvas?) {
        // Multiplying before dividing keeps integer precision: height 150 and progress 40 give
        // 6000 / 100 = 60.
        val top = height * progress / 100

        canvas?.drawRoundRect(0F, top.toFloat(), 20F, 0F, 8F, 8F, backgroundPaint)

        super.onDraw(canvas)
    }
}
