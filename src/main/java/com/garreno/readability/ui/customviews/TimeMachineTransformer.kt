/*
 * Carousel transformer that sets the draw order to FirstBack and then fades, slides and scales
 * each item according to its position. Items whose position falls outside the visible range are
 * hidden.
 */
package com.garreno.readability.ui.customviews

import android.view.View

import com.gtomato.android.ui.manager.CarouselLayoutManager
import com.gtomato.android.ui.widget.CarouselView

internal class TimeMachineTransformer : CarouselView.ViewTransformer {
    private val translationXRate: Float = 0.5f

    override fun onAttach(layoutManager: CarouselLayoutManager) {
        layoutManager.drawOrder = CarouselView.DrawOrder.FirstBack
    }

    override fun transform(view: View, position: Float) {
        val width: Int = view.width
        // Only positions strictly between -5 and 1 are shown; all other items are set to GONE.
        if (-5f < position && position < 1f) {
            var alpha: Float
            var translationX: Float
            var scale: Float
            when {
                position <= 0.0f -> {
                    // For items at or behind the centre, position -1 gives alpha 0.95,
                    // translationX of -0.5 times the width, and scale 1 - 0.4 * 0.16 = 0.936.
                    alpha = Math.max(0.0f, (1.0f + position * 0.05f))
                    translationX = width * position * translationXRate * (2f / (1f + Math.abs(position)))
                    scale = Math.max(0.0f, 1f - 0.4f * Math.pow(position * 0.4, 2.0).toFloat())
                }
                else -> {
                    // Items ahead fade out linearly: position 0.5 gives alpha 0.5, translationX of
                    // 0.2 times the width (0.5 * 0.5 * 2/2.5), and scale 1.025.
                    alpha = Math.max(0.0f, 1f - position)
                    translationX = width * position * translationXRate * (2f / (2f + Math.abs(position)))
                    scale = 1f + position * 0.05f
                }
            }
            view.alpha = alpha
            view.translationX = translationX
            view.scaleX = scale
            view.scaleY = scale
            view.visibility = View.VISIBLE
        } else
            view.visibility = View.GONE
    }

}
