/*
 * Base EPUB reader screen that connects the presenter with an EpubView. Subclasses inflate views
 * and load the config in onViewInit, after which this activity wires the chapter drawer adapter,
 * the page-flip buttons and the view listener. The presenter pushes chapter text, page positions,
 * page counts, chapters and highlights back through the IBaseReaderView methods. Those methods
 * forward them to the EpubView, the drawer adapter or the progress bar.
 */
package com.garreno.readability.reading.epub.view.reader

import android.os.Bundle
import android.view.View
import android.widget.SeekBar

import com.garreno.readability.core.data.model.EpubConfig
import com.garreno.readability.reading.epub.EpubView
import com.garreno.readability.reading.epub.model.entity.ChapterMenuItem
import com.garreno.readability.reading.epub.model.entity.Word
import com.garreno.readability.reading.epub.presenter.reader.IBaseReaderPresenter
import com.garreno.readability.reading.epub.view.base.activity.BaseActivityWithPresenter
import com.garreno.readability.reading.epub.view.epub.IBaseEpubViewListener
import com.selvimex.SelvimexSdk
import com.selvimex.HighlightBox
import com.selvimex.SymbolRect

import timber.log.Timber

abstract class BaseReaderActivity<T : IBaseReaderPresenter> : BaseActivityWithPresenter<T>(),
    IBaseReaderView {

    protected var fullText: String = ""
    internal lateinit var epubViewReader: EpubView
    protected lateinit var epubConfigModel: EpubConfig
    protected lateinit var nextButton: View
    protected lateinit var previousButton: View
    protected lateinit var bookProgressBar: SeekBar

    /**
     * When non-null, the reader closes once the view reports a higher chapter index; see
     * handleCurrentChapter.
     */
    private var lastChapterIndex: Int? = null
    private lateinit var chaptersMenuAdapter: ChaptersMenuAdapter
    protected var isChapterLastPage = false
    /**
     * Percent through the presenter's content page range, last computed in updateBookProgress.
     */
    protected var bookProgress = 0

    private val bookmarkListener = object : SelvimexSdk.BookmarkListener {
        override fun onBookmarkFoundOnPage() {

        }
    }
    /**
     * Only logs the received highlight boxes; it is handed to the presenter again on every resume.
     */
    private val cfiListener = object : SelvimexSdk.CfiListener {
        override fun onCfiesHighlighting(highlightBoxes: Array<HighlightBox>) {
            Timber.e(highlightBoxes.toString())
        }
    }

    /**
     * Order matters: the two-argument super.onCreate creates the presenter and sets the layout.
     * onViewInit must then assign epubViewReader, epubConfigModel and both buttons, because the
     * lateinit reads below throw if they are unset. It must also assign bookProgressBar before
     * page updates arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, intent?.extras)
        onViewInit()
        chaptersMenuAdapter = ChaptersMenuAdapter().apply {
            itemClickListener = { urlChapter ->
                presenter?.onChapterInDrawerClicked(urlChapter)
            }
        }

        epubViewReader.apply {
            // The as? cast yields null, leaving the view without a listener, when the presenter
            // does not implement IBaseEpubViewListener.
            viewListener = presenter as? IBaseEpubViewListener
        }

        nextButton.setOnClickListener { epubViewReader.flipPageForward() }
        previousButton.setOnClickListener { epubViewReader.flipPageBackward() }
        presenter?.setEpubConfigModel(epubConfigModel)
    }


    override fun onResume() {
        super.onResume()
        epubViewReader.onResume()
        presenter?.setCfiListener(cfiListener)
    }

    override fun onPause() {
        super.onPause()
        epubViewReader.onPause()

    }

    protected abstract fun onViewInit()

    override fun highlightText(symbolRects: Array<SymbolRect>, wordsList: ArrayList<Word>) {
        epubViewReader.highlightRectList(symbolRects, wordsList)
    }

    /**
     * Keeps the page text for subclasses and calls goToNextWord(0) on the view before running the
     * chapter checks.
     */
    override fun setChapterText(pageText: String, isLastChapterPage: Boolean , isFirstChapterPage: Boolean) {
        fullText = pageText
        epubViewReader.goToNextWord(0)
        handleCurrentChapter(pageText, isLastChapterPage)
    }

    override fun setReaderTheme(themeResId: Int) {

    }

    open fun handleSkippedPage() {
    }

    /**
     * Reports the last page as shown only when the view's chapter title equals the configured last
     * chapter name ignoring case and the page is the chapter's last. For example, "Epilogue"
     * against "EPILOGUE" on the last page reports true. If lastChapterIndex is set and the view's
     * chapter index exceeds it, the activity finishes and initKeenSdk is skipped.
     */
    private fun handleCurrentChapter(pageText: String, isLastChapterPage: Boolean) {
        val currentChapterName = epubViewReader.currentChapterTitle
        if (currentChapterName.lowercase() == epubConfigModel.lastChapterName.lowercase() && isLastChapterPage) {
            presenter?.isLastPageShowed(true)
        } else {
            presenter?.isLastPageShowed(false)
        }
        if (lastChapterIndex != null) {
            if (lastChapterIndex!! < epubViewReader.currentChapterIndex) {
                finish()
                return
            }
        }
        initKeenSdk(pageText, currentChapterName)
    }

    protected abstract fun initKeenSdk(pageText: String, currentChapterName: String)

    /**
     * Writes the position into the view and keeps the last-page flag. It then has the presenter
     * refresh its content page range before reading it, so progress is computed against the
     * updated range.
     */
    override fun setCurrentPageInToEpubView(
        page: Int,
        openedChapterIndex: Int,
        currentChapterName: String,
        isLastChapterPage: Boolean
    ) {
        epubViewReader.currentPageNumber = page
        epubViewReader.currentChapterIndex = openedChapterIndex
        epubViewReader.currentChapterTitle = currentChapterName
        isChapterLastPage = isLastChapterPage
        presenter?.updateContentPages()
        updateBookProgress(presenter?.getContentPages(), page)
    }

    /**
     * Null range leaves progress unchanged. With range (10, 60) and page 35, delta is 50 and
     * progress is 25*100/50 = 50. With an empty range (10, 10) the divisor falls back to 100, so
     * page 10 gives 0. Integer division truncates.
     */
    private fun updateBookProgress(contentPages: Pair<Int, Int>?, page: Int) {
        contentPages ?: return
        val progressDelta = contentPages.second - contentPages.first
        bookProgress =
            ((page - contentPages.first) * 100 / if (progressDelta > 0) progressDelta else 100)
        bookProgressBar.progress = bookProgress
    }

    override fun setPageCountInToEpubView(pageCount: Int) {
        epubViewReader.totalCountOfPages = pageCount
    }

    override fun setChaptersInToDrawer(data: List<ChapterMenuItem>) {
        chaptersMenuAdapter.data = data
    }

    override fun invalidate() {
        epubViewReader.requestRedraw()
    }

    override fun setSwipeDirectionsInToEpubView(isRightToLeft: Boolean) {
        epubViewReader.isRightToLeft = isRightToLeft
    }

    override fun closeView() {
        finish()
    }

    override fun blockPageFlip(isNextChapter: Boolean) {
        epubViewReader.blockPageFlip(isNextChapter)
    }

    override fun unblockPageFlip() {
        epubViewReader.unblockPageFlip()
    }

    /**
     * Measured size of the EpubView, which stays 0 until a layout pass has measured it.
     */
    override fun getEpubViewMeasuredWidth() = epubViewReader.measuredWidth

    override fun getEpubViewMeasuredHeight() = epubViewReader.measuredHeight
}
