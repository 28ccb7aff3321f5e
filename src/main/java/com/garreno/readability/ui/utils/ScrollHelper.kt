/*
 * A singleton that scrolls a ScrollView so that the line being read stays near the top of a
 * RoundedBgTextView. scrollTextView waits for layout, finds the first non-empty line after
 * currentLine that the target text does not contain, and scrolls so that line sits two lines below
 * the top. The line texts are cached in textLinesList for the current text, and the position is
 * kept in currentLine. This state is global across all callers until resetValues clears it.
 */
package com.garreno.readability.ui.utils

import android.widget.ScrollView
import android.widget.TextView
import com.android.example.text.styling.roundedbg.RoundedBgTextView

object ScrollHelper {
    var currentLine = 0
    var currentText = ""
    var remainingText = ""
    var textLinesList = ArrayList<String>(0)

    fun updateScroll(scrollView: ScrollView?, textView: RoundedBgTextView?) {
        scrollTextView(scrollView, textView, remainingText)
    }

    fun scrollTextView(scrollView: ScrollView?, textView: RoundedBgTextView?, text: String) {
        if (scrollView != null && textView != null) {
            remainingText = text
            // The nested posts run the lookup after layout, when textView.layout and lineCount are
            // ready to use.
            scrollView.post {
                var lineNumber = 0
                textView.post run@{
                    lineNumber = getTextLine(textView, text)
                    if (lineNumber > 2) {
                        scrollView.smoothScrollTo(0, textView.layout.getLineTop(lineNumber - 2))
                    }
                }
            }
        }
    }

    /**
     * Returns 0 whenever no scroll is needed: for empty text, for no qualifying line, or when the
     * found line equals currentLine.
     */
    private fun getTextLine(textView: TextView, targetText: String): Int {
        val linesCount = textView.lineCount
        val linesTextList = getLinesText(textView, linesCount)
        var line = currentLine
        while (line < linesCount) {
            if (linesTextList.isEmpty()) return 0
            // If the line count is larger than the cached list, this returns the line count minus
            // the empty-line adjustment.
            if (line >= linesTextList.size)
                return linesCount - getEmptyLinesCount()
            val lineText = linesTextList[line]
            val lineString = lineText.trim()
            //if line isn't empty and doesn't contains current target text
            if (lineString.isNotEmpty() && !targetText.contains(linesTextList[line])) {
                if (currentLine == line)
                    return 0
                else {
                    currentLine = line
                    // The returned line is shifted back by the number of blank lines just before
                    // the stored position.
                    return line - getEmptyLinesCount()
                }
            }
            line++
        }
        return 0
    }

    /**
     * Counts the blank cached lines among the two lines before currentLine. For example,
     * currentLine 5 checks indices 3 and 4, and currentLine 1 checks only index 0.
     */
    private fun getEmptyLinesCount(): Int {
        var count = 0
        var floorIndex = 0
        if (currentLine >= 2)
            floorIndex = currentLine - 2
        for (i in floorIndex until currentLine) {
            val lineText = textLinesList[i].trim()
            if (lineText.isEmpty())
                count++
        }
        return count
    }

    /**
     * The cache is reused only when both the text and the line count match. Otherwise the lines
     * are rebuilt and currentLine goes back to 0.
     */
    private fun getLinesText(textView: TextView, linesCount: Int): ArrayList<String> {
        return when {
            (currentText == textView.text.toString() && linesCount == textLinesList.size) -> {
                textLinesList
            }
            else -> {
                currentLine = 0
                currentText = textView.text.toString()
                val linesTextList = ArrayList<String>(0)
                for (line in 0 until linesCount) {
                    val lineTextString = getTextFromLine(textView, line)
                    linesTextList.add(lineTextString)
                }
                textLinesList = linesTextList
                linesTextList
            }
        }
    }

    private fun getTextFromLine(textView: TextView, line: Int): String {
        val lineStart = textView.layout.getLineStart(line)
        val lineEnd = textView.layout.getLineEnd(line)
        val lineText = textView.text.subSequence(lineStart, lineEnd)
        // Trimming makes lines that hold only whitespace empty, which getTextLine and
        // getEmptyLinesCount treat as blank.
        return lineText.toString().trim()
    }

    /**
     * remainingText is not cleared, so updateScroll still uses the last text passed in.
     */
    fun resetValues() {
        currentLine = 0
        currentText = ""
        textLinesList = ArrayList(0)
    }

    /**
     * Returns the singleton itself.
     */
    fun invoke(): Any = this
}
