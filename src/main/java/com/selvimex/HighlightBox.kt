/*
 * Pairs a global page number with rectangles grouped under string keys.
 */
package com.selvimex

import android.graphics.RectF

import java.util.HashMap

class HighlightBox(
    val globalPage: Int,
    val cfiPositionsMap: HashMap<String, Array<RectF>>
)
