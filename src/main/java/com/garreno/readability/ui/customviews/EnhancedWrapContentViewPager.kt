/*
 * onMeasure turns a height that is not exact into an exact one, equal to the tallest child's
 * unconstrained height, before ViewPager measures. Both touch hooks are gated by swipeEnabled, so
 * while it is false no drag reaches ViewPager's paging code.
 */
package com.garreno.readability.ui.customviews

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager that takes the height of its tallest page when its own height is not fixed, and whose
 * swiping can be turned off (page changes then come only from code).
 */
class EnhancedWrapContentViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    var swipeEnabled = true

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            var height = 0
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // An UNSPECIFIED height lets each page report its natural height. Pages of 300 and
                // 450 px give a 450 px pager.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                if (child.measuredHeight > height) height = child.measuredHeight
            }
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return swipeEnabled && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning false here also leaves every touch to the child views.
        return swipeEnabled && super.onInterceptTouchEvent(ev)
    }
}
