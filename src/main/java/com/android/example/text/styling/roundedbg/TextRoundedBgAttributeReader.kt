/*
 * Reads the rounded-background styling from a view's XML attributes and exposes it as read-only
 * properties: three paddings in pixels and fifteen drawables. All values are resolved in init from
 * one TypedArray, and that array is recycled before construction ends. The properties never change
 * after that. The reader builds the background helper, passing these values in the same order as
 * their declarations.
 */
package com.android.example.text.styling.roundedbg

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.core.content.res.getDrawableOrThrow
import com.garreno.readability.R

internal class TextRoundedBgAttributeReader constructor(context: Context,
                                                         attrs: AttributeSet?
) {
    val bigPadding: Int
    val horizontalPadding: Int
    val verticalPadding: Int
    val drawable: Drawable
    val drawableLeft: Drawable
    val drawableMid: Drawable
    val drawableRight: Drawable
    val drawableYellow: Drawable
    val drawableYellowLight: Drawable
    val drawableLeftYellow: Drawable
    val drawableMidYellow: Drawable
    val drawableRightYellow: Drawable
    val drawableRed: Drawable
    val drawableRedLight: Drawable
    val drawableBig: Drawable
    val drawableLeftBig: Drawable
    val drawableMidBig: Drawable
    val drawableRightBig: Drawable

    init {
        // The default style attribute is 0, so no theme attribute is consulted. The
        // RoundedBgTextView style supplies any value that the XML leaves unset.
        val typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.TextRoundedBgHelper,
                0, R.style.RoundedBgTextView)

        // getDimensionPixelSize converts units such as dp to whole pixels. It returns 0 when
        // neither the XML nor the default style sets the attribute.
        bigPadding = typedArray.getDimensionPixelSize(R.styleable.TextRoundedBgHelper_roundedBigPadding,
                0)
        horizontalPadding = typedArray.getDimensionPixelSize(R.styleable.TextRoundedBgHelper_roundedTextHorizontalPadding,
                0)
        verticalPadding = typedArray.getDimensionPixelSize(R.styleable.TextRoundedBgHelper_roundedTextVerticalPadding,
                0)
        // getDrawableOrThrow throws when the attribute is undefined. Every one of these fifteen
        // drawables must therefore come from the XML or the default style, or building the view
        // fails.
        drawable = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawable)
        drawableLeft = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableLeft)
        drawableMid = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableMid)
        drawableRight = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableRight)
        drawableYellow = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableYellow)
        drawableYellowLight = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableYellowLight)
        drawableLeftYellow = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableLeftYellow)
        drawableMidYellow = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableMidYellow)
        drawableRightYellow = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableRightYellow)
        drawableRed = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableRed)
        drawableRedLight = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableRedLight)
        drawableBig = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableBig)
        drawableLeftBig = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableLeftBig)
        drawableMidBig = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableMidBig)
        drawableRightBig = typedArray.getDrawableOrThrow(R.styleable.TextRoundedBgHelper_roundedTextDrawableRightBig)

        // The TypedArray can't be read after recycle, so every read above must happen first.
        typedArray.recycle()
    }
}
