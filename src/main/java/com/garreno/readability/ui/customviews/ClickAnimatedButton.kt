/*
 * A button that shrinks when pressed and grows back when released, using two animations loaded
 * once at construction. Touch events still go to AppCompatButton afterward, so normal press and
 * click handling is unchanged.
 */
package com.garreno.readability.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatButton
import com.garreno.readability.R

class ClickAnimatedButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    private val scaleUp: Animation = AnimationUtils.loadAnimation(context, R.anim.scale_up_button)
    private val scaleDown: Animation = AnimationUtils.loadAnimation(context, R.anim.scale_down_button)

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when(event?.action){
            MotionEvent.ACTION_DOWN -> {
                startAnimation(scaleDown)
            }
            MotionEvent.ACTION_UP -> {
                startAnimation(scaleUp)
            }
        }
        // Returning the superclass result keeps click listeners and pressed states working; the
        // animation only adds a visual effect.
        return super.onTouchEvent(event)
    }
}
