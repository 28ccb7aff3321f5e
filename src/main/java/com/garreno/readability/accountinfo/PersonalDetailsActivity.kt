package com.garreno.readability.accountinfo

import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.github.razir.progressbutton.attachTextChangeAnimator
import com.github.razir.progressbutton.TextChangeAnimatorParams

/**
 * Attaches the library's text-change animation with 100 ms fade-in and fade-out.
 */
fun ClickAnimatedButton.attachTextChangeAnimator() {
    val params = TextChangeAnimatorParams()
        .apply {
            this.fadeInMills = 100
            this.fadeOutMills = 100
        }
    this.attachTextChangeAnimator(params)
}
