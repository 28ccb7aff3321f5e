/*
 * Declares the operations a reader screen exposes on top of IBaseView: loader and theme control,
 * page count and position updates for the EPUB view, chapter drawer content, word taps, vocabulary
 * and highlight display, history mode, and page-flip blocking. Implementations supply all
 * behavior, and the interface holds no state.
 */
package com.garreno.readability.reading.epub.view.reader

import android.graphics.RectF

import com.garreno.readability.reading.epub.model.entity.ChapterMenuItem
import com.garreno.readability.reading.epub.model.entity.Word
import com.garreno.readability.reading.epub.view.base.IBaseView
import com.selvimex.SymbolRect

interface IBaseReaderView : IBaseView {
    fun showLoader()
    fun hideLoader()
    fun setReaderTheme(themeBackResId: Int)
    fun setSwipeDirectionsInToEpubView(isRightSwiper: Boolean)
    fun getEpubViewMeasuredWidth(): Int
    fun getEpubViewMeasuredHeight(): Int
    fun setPageCountInToEpubView(totalCount: Int)
    fun setCurrentPageInToEpubView(currentPage: Int, pageWaterMarkCurrent: Int, currentChapterName: String, isLastPageChapter: Boolean)
    fun advanceToIndex(index: Int)
    fun invalidate()
    fun setChaptersInToDrawer(chapters: List<ChapterMenuItem>)
    fun onPageChanged()
    fun showBookEndFlow()
    fun onWordClick(word: Word)
    fun showVocab(word: Word)
    fun updateHighlightRectValue(highlightRegion: RectF)
    fun highlightText(highlightedSymbolRects: Array<SymbolRect>, words: ArrayList<Word>)
    fun setHistoryMode(historyMode: Boolean)
    fun setBackArrowVisibility(visible: Boolean)
    fun setChapterText(string: String, open: Boolean, lastPage: Boolean)
    fun closeView()
    /**
     * blockPageFlip takes a direction flag but unblockPageFlip takes none, so callers cannot name
     * a direction when unblocking.
     */
    fun blockPageFlip(next: Boolean)
    fun unblockPageFlip()
}
