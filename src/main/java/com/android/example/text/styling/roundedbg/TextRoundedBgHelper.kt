/*
 * Paints rounded highlight drawables under annotated ranges of text that is already laid out. draw
 * scans the Spanned for Annotation spans and picks the drawable Set named by each span's value. It
 * then measures the span's lines and x positions in the Layout and splits the range into one piece
 * per line. drawPart sizes one drawable to a piece, adds vertical padding to the line's top and
 * bottom, and paints it. The helper keeps no state between calls, so each draw reflects the spans
 * and layout of that moment.
 */
package com.android.example.text.styling.roundedbg

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.text.Annotation
import android.text.Layout
import android.text.Spanned

/**
 * Draws a rounded background behind each range of the text marked with an Annotation whose key is
 * "annotation" and whose value names the highlight:
 * "rounded" (the reading highlight), "roundedYellow" / "roundedYellowLight" and "roundedRed" /
 * "roundedRedLight" (words read wrong / nearly right), "roundedBig" (a tapped word, with the wider
 * padding). A range on one line gets the single drawable; a range over several lines gets the
 * left drawable on its first line, the mid drawable on full lines between and the right drawable
 * on its last line. Highlights with no left/mid/right set use the single drawable for every part.
 */
class TextRoundedBgHelper(
    private val bigPadding: Int,
    private val horizontalPadding: Int,
    private val verticalPadding: Int,
    drawable: Drawable,
    drawableLeft: Drawable,
    drawableMid: Drawable,
    drawableRight: Drawable,
    drawableYellow: Drawable,
    drawableYellowLight: Drawable,
    drawableLeftYellow: Drawable,
    drawableMidYellow: Drawable,
    drawableRightYellow: Drawable,
    drawableRed: Drawable,
    drawableRedLight: Drawable,
    drawableBig: Drawable,
    drawableLeftBig: Drawable,
    drawableMidBig: Drawable,
    drawableRightBig: Drawable
) {

    /**
     * The flat highlights pass one drawable four times, so draw needs no separate path for them.
     */
    private class Set(val single: Drawable, val left: Drawable, val mid: Drawable, val right: Drawable)

    /**
     * Lookup uses the exact, case-sensitive Annotation value; a value not listed here leaves the
     * span undrawn.
     */
    private val sets = mapOf(
        "rounded" to Set(drawable, drawableLeft, drawableMid, drawableRight),
        "roundedYellow" to Set(drawableYellow, drawableLeftYellow, drawableMidYellow, drawableRightYellow),
        "roundedYellowLight" to Set(drawableYellowLight, drawableYellowLight, drawableYellowLight, drawableYellowLight),
        "roundedRed" to Set(drawableRed, drawableRed, drawableRed, drawableRed),
        "roundedRedLight" to Set(drawableRedLight, drawableRedLight, drawableRedLight, drawableRedLight),
        "roundedBig" to Set(drawableBig, drawableLeftBig, drawableMidBig, drawableRightBig)
    )

    /**
     * Call with the canvas already translated to the layout's origin (inside the view's padding).
     */
    fun draw(canvas: Canvas, text: Spanned, layout: Layout) {
        /**
         * This collects every Annotation span over the whole text, whatever its key; the loop
         * drops the ones it cannot use.
         */
        val spans = text.getSpans(0, text.length, Annotation::class.java)
        for (span in spans) {
            if (span.key != "annotation") continue
            val set = sets[span.value] ?: continue
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            // A removed span reports -1, and an empty one has end equal to start. Without this
            // skip, the padding alone would draw a blob 2 × hPadding wide.
            if (start < 0 || end <= start) continue
            val hPadding = if (span.value == "roundedBig") bigPadding else horizontalPadding

            val startLine = layout.getLineForOffset(start)
            val endLine = layout.getLineForOffset(end)
            // Example: a one-line span from x 100 to x 140 with horizontalPadding 4 draws from 96
            // to 144. Positions are truncated to whole pixels.
            val startX = layout.getPrimaryHorizontal(start).toInt() - hPadding
            val endX = layout.getPrimaryHorizontal(end).toInt() + hPadding

            if (startLine == endLine) {
                drawPart(canvas, set.single, layout, startLine, startX, endX)
            } else {
                drawPart(canvas, set.left, layout, startLine, startX, layout.getLineRight(startLine).toInt() + hPadding)
                // until leaves out endLine, so a range over just two lines draws a left and a
                // right part and no mid part.
                for (line in startLine + 1 until endLine) {
                    drawPart(canvas, set.mid, layout, line,
                        layout.getLineLeft(line).toInt() - hPadding, layout.getLineRight(line).toInt() + hPadding)
                }
                drawPart(canvas, set.right, layout, endLine, layout.getLineLeft(endLine).toInt() - hPadding, endX)
            }
        }
    }

    private fun drawPart(canvas: Canvas, drawable: Drawable, layout: Layout, line: Int, left: Int, right: Int) {
        if (right <= left) return
        val top = layout.getLineTop(line) - verticalPadding
        val bottom = layout.getLineBottom(line) + verticalPadding
        // setBounds changes the shared drawable itself, so the bounds must be set right before
        // every part is drawn.
        drawable.setBounds(left, top, right, bottom)
        drawable.draw(canvas)
    }
}
