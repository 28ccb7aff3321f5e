/*
 * Paints rounded backgrounds behind spanned text, then draws the text over them. The constructor
 * reads the styled attributes once and builds a helper that keeps them. Each onDraw moves the
 * canvas into text coordinates and passes the spanned text and its layout to that helper, then
 * lets the superclass draw.
 */
package com.android.example.text.styling.roundedbg

import android.content.Context
import android.graphics.Canvas
import android.text.Spanned
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.withTranslation

class RoundedBgTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Built once in init, so attribute values are fixed for the view's lifetime.
     */
    private val textRoundedBgHelper: TextRoundedBgHelper

    init {
        val attributeReader = TextRoundedBgAttributeReader(context, attrs)
        // The arguments follow the helper's constructor order; several are drawables of the same
        // type, so a swap would still compile.
        textRoundedBgHelper = TextRoundedBgHelper(
                attributeReader.bigPadding, attributeReader.horizontalPadding,
                attributeReader.verticalPadding, attributeReader.drawable,
                attributeReader.drawableLeft, attributeReader.drawableMid,
                attributeReader.drawableRight, attributeReader.drawableYellow,
                attributeReader.drawableYellowLight, attributeReader.drawableLeftYellow,
                attributeReader.drawableMidYellow, attributeReader.drawableRightYellow,
                attributeReader.drawableRed, attributeReader.drawableRedLight,
                attributeReader.drawableBig, attributeReader.drawableLeftBig,
                attributeReader.drawableMidBig, attributeReader.drawableRightBig
        )
    }

    override fun onDraw(canvas: Canvas) {
        // Draw the rounded backgrounds in text coordinates, beneath the text itself
        if (text is Spanned && layout != null) {
            // The layout's coordinates start at the content area, so shifting by the total left
            // and top padding lines the backgrounds up with the glyphs.
            canvas.withTranslation(x = totalPaddingLeft.toFloat(),
                    y = totalPaddingTop.toFloat()) {
                textRoundedBgHelper.draw(this, text as Spanned, layout)
            }
        }
        // Called after the backgrounds so the text paints on top of them.
        super.onDraw(canvas)
    }

}
