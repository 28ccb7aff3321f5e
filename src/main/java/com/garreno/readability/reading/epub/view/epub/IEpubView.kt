/*
 * Contract for the EPUB page view that BaseReaderActivity drives. The activity sets the page
 * count, page number, chapter index and title on it, flips pages forward or backward, blocks and
 * unblocks flipping, requests redraws and forwards pause and resume. It also highlights words and
 * ranges of symbol rects.
 */
package com.garreno.readability.reading.epub.view.epub

import android.graphics.RectF

import com.garreno.readability.reading.epub.model.entity.Word
import com.selvimex.SymbolRect

interface IEpubView {

    var totalCountOfPages: Int
    var currentPageNumber: Int
    var currentChapterIndex: Int
    var currentChapterTitle: String
    fun getCurrentWordRects(): Pair<SymbolRect, SymbolRect>?

    var isRightToLeft: Boolean

    fun enableSwiping(enableSwipes: Boolean)
    fun enableBackSwiping(enableSwipes: Boolean)
    fun blockPageFlip(isBlockForwardFlip: Boolean)
    fun unblockPageFlip()
    fun requestRedraw()
    fun onPause()
    fun onResume()
    fun resetIndexes()
    fun goToNextWord(goToPage: Int)
    fun flipPageForward()
    fun flipPageBackward()

    fun resumeFromRect(floatArray: RectF?)
    fun highlightClickedWord(clickedWord: Word?, currentTextSize: Int)

    var viewListener: IBaseEpubViewListener?
    fun highlightRectList(symbolRects: Array<SymbolRect>, wordsList: ArrayList<Word>)
    fun getStartEndRects(startRectId: Int, endRectId: Int): Pair<SymbolRect, SymbolRect>?
    fun highlightText(startRectId: Int, endRectId: Int)
    /**
     * Takes words paired with a flag; this Word is the speech-to-text type, not the EPUB model
     * Word used by the highlighting methods.
     */
    fun updateWrongWordsList(
        wrongWordsList: List<Pair<com.garreno.readability.stt.model.Word, Boolean>>,
    )
}
