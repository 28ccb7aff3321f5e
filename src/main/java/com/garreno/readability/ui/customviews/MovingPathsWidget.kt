/*
 * Decorative view that inflates three path images and starts an endless rotation on each of them
 * as soon as the widget is built.
 */
package com.garreno.readability.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout

import com.garreno.readability.R
import kotlinx.android.synthetic.main.moving_paths_layout.view.*

class MovingPathsWidget : RelativeLayout {
    lateinit var view: View

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.moving_paths_layout, this)
        startAnimations(blue_path,pink_path, yellow_path)
    }


    private fun startAnimations(blue_path: ImageView?,pink_path: ImageView?,yellow_path: ImageView?) {
        // Synthetic view lookups are nullable, so the animation starts only when all three path
        // views are found in the inflated layout.
        if(blue_path!=null && pink_path!=null && yellow_path!=null){
            animateView(blue_path)
            animateView(pink_path)
            animateView(yellow_path)
        }

    }

    private fun animateView(imageView: ImageView) {
        val animationWidth=imageView.width/3
        //for circle moving animation
        val anim = RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.7f)
        // Each image turns 360 degrees about a point at half its width and 70% of its height.
        // Linear timing and infinite repeats give a steady 10-second loop.
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = Animation.INFINITE
        anim.duration = 10000
        imageView.startAnimation(anim)
    }


}
