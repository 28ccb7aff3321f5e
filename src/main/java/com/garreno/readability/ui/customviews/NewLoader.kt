/*
 * Loading indicator that becomes visible with its dots animating as soon as it is created.
 * hideLoader only sets it to GONE, while each showLoader call makes it visible and loads and
 * starts the loading animation again.
 */
package com.garreno.readability.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

import com.garreno.readability.R
import kotlinx.android.synthetic.main.new_loader_layout.view.*

class NewLoader : LinearLayout {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.new_loader_layout, this)
        showLoader()
    }

    fun hideLoader() {
        visibility = GONE
    }

    fun showLoader() {
        visibility = VISIBLE
        val op = AnimationUtils.loadAnimation(context!!, R.anim.loading_animation)
        loading_dots.startAnimation(op)
    }
}
