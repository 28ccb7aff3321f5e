/*
 * An image view that clips what it draws to a centred circle and then strokes a thin white outline
 * along the same circle.
 */
package com.garreno.readability.ui.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min

class SImageView : androidx.appcompat.widget.AppCompatImageView {
    private val path = Path()

    companion object {
        // One Paint in the companion is shared by every instance.
        val borderPaint =
            Paint().apply {
                this.isAntiAlias = true
                strokeWidth = 1.0f
                style = Paint.Style.STROKE
                color = Color.parseColor("#ffffff")
            }
    }

    /**
     * A null context fails at once with a NullPointerException because of !!.
     */
    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!,
        attrs,
        defStyleAttr
    )

    override fun onDraw(canvas: Canvas) {
        val radius = min(width, height) / 2f
        val x = width / 2f
        val y = height / 2f
        path.apply {
            reset()
            // The radius is reduced by 1 so the stroke stays inside the bounds. For example, a
            // 100×80 view gives centre (50, 40) and radius 39.
            addCircle(x, y, radius - 1, Path.Direction.CW)
        }
        // save and restore limit the clip to the image drawing, so the border is drawn on top
        // without being clipped.
        canvas.save()
        canvas.clipPath(path)
        super.onDraw(canvas)
        canvas.restore()
        canvas.drawPath(path, borderPaint)
    }
}
