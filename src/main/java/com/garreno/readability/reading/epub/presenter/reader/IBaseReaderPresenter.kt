/*
 * Contract for a reader presenter built on the base lifecycle. It covers moving through the book
 * by bookmark, chapter, page or seek bar, and creating, importing, removing and highlighting CFIs
 * with Selvimex SDK types. It also sets how reading looks through colors, font and font size. CFI
 * and bookmark events go to listeners that the view registers through the two setter methods.
 */
package com.garreno.readability.reading.epub.presenter.reader

import android.view.MenuItem
import com.garreno.readability.core.data.model.EpubConfig
import com.garreno.readability.reading.epub.presenter.base.IBasePresenter
import com.garreno.readability.reading.settings.ReadingColors
import com.selvimex.SelvimexSdk
import com.selvimex.HighlightBox
import com.selvimex.SymbolRect
import kotlin.Pair

interface IBaseReaderPresenter: IBasePresenter{
    fun openBookmark(bookmarkId: String)
    fun onOptionsItemSelected(item: MenuItem)
    fun onChapterInDrawerClicked(chapterSrc: String)
    fun setEpubConfigModel(epubConfigParam: EpubConfig)
    /**
     * Takes a start and end SymbolRect pair, and both the argument and the result may be null.
     */
    fun createCfiForText(startSymbolRect: Pair<SymbolRect, SymbolRect>?): String?
    fun getCfiHighlightBoxes(bookmarkId: String): Array<HighlightBox>?
    fun setBookmark(): String?
    fun openPage(page: Int)
    fun isLastPageShowed(isLastPage: Boolean)
    fun setBackgroundColor(readingColors: ReadingColors)
    /**
     * bookmarkId defaults to an empty string, so callers can change the font without naming a
     * bookmark.
     */
    fun setCustomFont(fontName: String, bookmarkId: String = "")
    fun setCfiListener(callback: SelvimexSdk.CfiListener)
    fun setBookmarkListener(callback: SelvimexSdk.BookmarkListener)
    fun importCfi(cfi: String)
    fun removeCfis(bookmarkId: String)
    fun openBookBookmark(bookmarkId: String)
    fun onStopTrackingTouchSeekBar(progress: Int?)
    fun getFontSize(): Int
    fun setFontSize(fontSize: Int)
    fun updateContentPages()
    fun getContentPages(): Pair<Int, Int>
}
