/*
 * Draws two stacked rounded bars, 20 px wide with 8 px corners. Each length is a whole-number
 * percentage of the view height. The setters only store values and call no invalidate, so a change
 * shows on the next draw.
 */
package com.garreno.readability.ui.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import com.garreno.readability.R

class ChartCompoundLine(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var progress = 0
    private var secondaryProgress = 0

    private val mainPaint = Paint()
    private val secondaryPaint = Paint()

    init {
        val array = context.obtainStyledAttributes(attrs,
                R.styleable.ChartCompoundLine)

        // Styleable indexes 0 and 1 give the main and secondary colors, falling back to white and
        // vibrant_blue.
        mainPaint.color = array.getColor(0, resources.getColor(R.color.white))
        secondaryPaint.color = array.getColor(1, resources.getColor(R.color.vibrant_blue))
        array.recycle()
    }

    fun setMainProgress(progress: Int) {
        this.progress = progress
    }

    fun setMainLineColor(@ColorRes color: Int){
        mainPaint.color = resources.getColor(color)
    }

    fun setSecondaryProgress(progress: Int) {
        this.secondaryProgress = progress
    }

    fun setSecondaryLineColor(@ColorRes color: Int){
        secondaryPaint.color = resources.getColor(color)
    }

    override fun onDraw(canvas: Canvas?) {
        // Example: height 200, progress 30 gives top 60; secondaryProgress 20 adds 40, so localTop
        // is 100. The main bar spans y 0 to 60 and the secondary bar spans 60 to 100.
        val top = height * progress / 100
        // The secondary segment is stacked on top of the main one
        val localTop = top + height * secondaryProgress / 100
        canvas?.drawRoundRect(0F, top.toFloat(), 20F, 0F, 8F, 8F, mainPaint)
        canvas?.drawRoundRect(0F, localTop.toFloat(), 20F, top.toFloat(), 8F, 8F, secondaryPaint)

        super.onDraw(canvas)
    }
}
