/*
 * Plays a three-stage entrance animation on a view. Each stage runs translationY and both scale
 * axes together for 500 ms. AnimatorSets chain the stages one after another, so the whole
 * animation takes about 1.5 s. A null view is ignored.
 */
package com.garreno.readability.ui.utils

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View

object AnimationUtils {
    fun showChapterImageAnimation(view: View?) {
        view ?: return

        //showing chapter icon
        val animatorSet1 = AnimatorSet()
        val anim1 = ObjectAnimator.ofFloat(view, "translationY", 200f, 50f).setDuration(500)
        val scaleDown1 = ObjectAnimator.ofFloat(view, "scaleX", 2f, 1.6f).setDuration(500)
        val scaleDown2 = ObjectAnimator.ofFloat(view, "scaleY", 2f, 1.6f).setDuration(500)
        animatorSet1.playTogether(anim1, scaleDown1, scaleDown2)

        //showing chapter icon
        val animatorSet2 = AnimatorSet()
        val anim2 = ObjectAnimator.ofFloat(view, "translationY", 50f, 150f).setDuration(500)
        val scaleDown3 = ObjectAnimator.ofFloat(view, "scaleX", 1.6f, 1.4f).setDuration(500)
        val scaleDown4 = ObjectAnimator.ofFloat(view, "scaleY", 1.6f, 1.4f).setDuration(500)
        animatorSet2.playTogether(anim2, scaleDown3, scaleDown4)

        //showing chapter icon
        val animatorSet3 = AnimatorSet()
        val anim3 = ObjectAnimator.ofFloat(view, "translationY", 150f, 0f).setDuration(500)
        val scaleDown5 = ObjectAnimator.ofFloat(view, "scaleX", 1.4f, 1f).setDuration(500)
        val scaleDown6 = ObjectAnimator.ofFloat(view, "scaleY", 1.4f, 1f).setDuration(500)
        animatorSet3.playTogether(anim3, scaleDown5, scaleDown6)
        // The stages join smoothly because each one starts where the previous one ended:
        // translationY goes 200→50→150→0 pixels and scale goes 2→1.6→1.4→1, so the view settles at
        // its normal position and size.
        val animatorCoverImage = AnimatorSet()
        animatorCoverImage.playSequentially(animatorSet1, animatorSet2, animatorSet3)
        animatorCoverImage.start()
    }
}
