/*
 * A rectangle tagged with one Unicode code point and its UTF-16 chars, one char or a surrogate
 * pair.
 */
package com.selvimex

import android.graphics.RectF

class SymbolRect(left: Float, top: Float, right: Float, bottom: Float, codePoint: Int) :
    RectF(left, top, right, bottom) {
    val chars: CharArray
    val codePoint: Int

    init {
        this.codePoint = codePoint
        chars = Character.toChars(codePoint)
    }
}
