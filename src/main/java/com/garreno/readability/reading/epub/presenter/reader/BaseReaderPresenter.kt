/*
 * Drives an EPUB reading screen by connecting a reader view to the Selvimex SDK, which it reaches
 * through an epub manager. Lifecycle callbacks create the manager, open the document on resume,
 * record the page on pause, save document info on stop and close the manager on destroy. Page
 * changes come back from the SDK through BaseEpubManagerEventsImpl.onPageInfoUpdated. That
 * callback may first redirect to a pending bookmark or chapter, or hold navigation inside the
 * configured content range, and only then sends page text, words and symbols to the view. The
 * content range comes from EpubConfig chapter names, resolved in setEpubConfigModel and
 * updateContentPages. Swipes and touches are routed to the SDK, and the swipe direction is flipped
 * for right-to-left text.
 */
package com.garreno.readability.reading.epub.presenter.reader

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent

import androidx.core.content.ContextCompat

import com.garreno.readability.R
import com.garreno.readability.core.data.model.EpubConfig
import com.garreno.readability.reading.epub.model.entity.ChapterMenuItem
import com.garreno.readability.reading.epub.model.entity.EpubDocument
import com.garreno.readability.reading.epub.model.entity.Word
import com.garreno.readability.reading.epub.model.epub.IBaseEpubManager
import com.garreno.readability.reading.epub.model.epub.IBaseEpubManagerEventsCallback
import com.garreno.readability.reading.epub.presenter.base.BasePresenter
import com.garreno.readability.reading.epub.utils.PagesBitmapsHolder
import com.garreno.readability.reading.epub.view.base.IBaseView
import com.garreno.readability.reading.epub.view.epub.IBaseEpubViewListener
import com.garreno.readability.reading.epub.view.reader.IBaseReaderView
import com.garreno.readability.reading.settings.ReadingColors
import com.garreno.readability.ui.ReadabilityApplication
import com.selvimex.SelvimexSdk
import com.selvimex.FontConfig
import com.selvimex.HighlightBox
import com.selvimex.SymbolRect

import java.io.File
import java.util.Arrays
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

abstract class BaseReaderPresenter<V : IBaseReaderView, M : IBaseEpubManager> : BasePresenter(),
    IBaseReaderPresenter, IBaseEpubViewListener {


    /**
     * The attached view. It is cleared on detach and on destroy, so every use goes through a
     * null-safe call.
     */
    protected var readerView: V? = null

    /**
     * Built by onCreatingView and set to null in onViewDestroy. All SDK access goes through
     * getEpubSdk on this manager.
     */
    protected var epubManager: M? = null

    /**
     * Last accepted view size. onSizeChanged compares new sizes against these fields and drops
     * repeats.
     */
    protected var epubViewWidth: Int = 0

    protected var epubViewHeight: Int = 0

    protected var documentFile: File? = null

    /**
     * Set through isLastPageShowed. While it is true, a forward page turn shows the book-end flow
     * instead of turning the page.
     */
    protected var isLastPage: Boolean = false

    /**
     * Set by swipe-driven page turns. handleHistoryMode consumes it once, on the next page update.
     */
    private var wasArrowButtonClicked: Boolean = false

    /**
     * Records whether the SDK accepted the last ACTION_DOWN. The rest of that gesture is forwarded
     * to the SDK only when it did.
     */
    private var actionDownWasHandledBySelvimex: Boolean = false

    /**
     * Never null. Without a manager or an open document, each read builds a new empty
     * EpubDocument, so any write to that fallback object is lost.
     */
    protected val currentDocument: EpubDocument
        get() = epubManager?.getCurrentEpubDocument() ?: EpubDocument()

    /**
     * Highest page index reached by a forward or direct move. A swipe that lands below it turns
     * history mode on.
     */
    private var biggestPageShowed: Int = 0

    /**
     * Captured in onViewResume and passed to saveCurrentDocumentInfo in onViewStop.
     */
    protected var screenOrientationOnStart: Int = Configuration.ORIENTATION_PORTRAIT

    /**
     * Assigned in setEpubConfigModel. onViewResume, updateContentPages and the page callbacks all
     * read it, so it must be set before any of them run.
     */
    private lateinit var epubConfigModel: EpubConfig

    /**
     * Last canvas passed to onDraw. Until one arrives, page updates only invalidate the view and
     * skip text extraction.
     */
    private var canvas: Canvas? = null
    /**
     * Bounds of the content range, computed by updateContentPages and used by
     * isPageShownNotCorrect to hold navigation inside the range. contentEndPageChapterIndex ends
     * one past the last counted chapter.
     */
    private var contentStartChapterIndex: Int = 0
    private var contentStartPage: Int = 0
    private var contentEndPageChapterIndex: Int = 1
    private var contentEndPage: Int = 1
    /**
     * Set when the book-end flow is shown. While it is set, isPageShownNotCorrect drops every page
     * update.
     */
    private var isComprehensionShowed: Boolean = false

    protected abstract fun createEpubManager(): M

    /**
     * Symbols of the last processed page. If the next update returns an equal array, it is treated
     * as the same page and only the loader is hidden.
     */
    private var lastChapterSymbols: Array<SymbolRect>? = arrayOf()
    /**
     * True only while the first page of the first content chapter is shown. While it is true, back
     * swipes are ignored.
     */
    private var isFirstPage: Boolean = true

    /**
     * Pending chapter link. The next page update opens it unless a pending bookmark is also set,
     * in which case the bookmark wins and this field is cleared.
     */
    private var chapterToOpen: String = ""

    /**
     * Pending bookmark CFI. The next page update opens it before anything else.
     */
    private var bookmarkToOpen: String = ""

    private var progressBookmark: String = ""

    override fun isLastPageShowed(isLast: Boolean) {
        isLastPage = isLast
    }

    /**
     * Resolves color.fontColorRes to an ARGB int and hands that to the SDK. Nothing happens when
     * there is no manager or SDK.
     */
    override fun setBackgroundColor(color: ReadingColors) {
        epubManager?.getEpubSdk()?.setBackgroundColor(
            ContextCompat.getColor(
                getAppContext(),
                color.fontColorRes
            )
        )
    }

    /**
     * Returns the SDK's bookmark for the current position, or null when there is no manager or
     * SDK.
     */
    override fun setBookmark(): String? {
        return epubManager?.getEpubSdk()?.createBookmark()
    }

    override fun importCfi(cfi: String) {
    }

    /**
     * With a null pair, bookmarks the current position. Otherwise builds a CFI spanning the
     * selection from the first symbol to the second.
     */
    override fun createCfiForText(startSymbolRect: Pair<SymbolRect, SymbolRect>?): String? {
        return if (startSymbolRect == null)
            epubManager?.getEpubSdk()?.createBookmark()
        else
            epubManager?.getEpubSdk()
                ?.createCfiSelectedText(startSymbolRect.first, startSymbolRect.second)
    }

    override fun removeCfis(cfi: String) {
        // The SDK removes CFIs in batches, so the single CFI is wrapped in an array.
        epubManager?.getEpubSdk()?.removeCfi(arrayOf(cfi))
    }

    /**
     * The chapter map is keyed by link, with titles as values. The cover match is exact, while the
     * first and last chapter matches ignore case. Indices are positions in the map's key order:
     * with keys [c0, c1, c2] and c1 titled like firstChapterName, firstChapterId becomes 1. The
     * passed config object is updated in place.
     */
    override fun setEpubConfigModel(config: EpubConfig) {
        this.epubConfigModel = config
        currentDocument.chapters.forEach { entry: Map.Entry<String, String> ->
            if (entry.value == config.skippedChapterNames[0])
                config.coverLink = entry.key

            if (entry.value.lowercase() == config.firstChapterName.lowercase()) {
                config.firstChapterLink = entry.key
                config.firstChapterId = currentDocument.chapters.keys.indexOf(entry.key)
            }
            if (entry.value.lowercase() == config.lastChapterName.lowercase()) {
                this.epubConfigModel.lastChapterId =
                    currentDocument.chapters.keys.indexOf(entry.key)
            }
        }
        // Content pages depend on the SDK's per-chapter page counts, so they are not computed
        // until the SDK exists.
        if (epubManager?.getEpubSdk() == null) return
        updateContentPages()
    }

    /**
     * Walks chapters from index 0, summing page counts up to and including the chapter named
     * lastChapterName (case-insensitive), or to the end of the book (an empty name). Example: page counts [2, 5, 7, 3], first content chapter
     * at index 1, last at index 2 give contentStartPage 2, contentStartChapterIndex 1,
     * contentEndPageChapterIndex 3 and contentEndPage 14.
     */
    override fun updateContentPages() {
        // lastChapterId is set only when setEpubConfigModel found the last chapter's title.
        // Without it, the range keeps its defaults.
        if (epubConfigModel.lastChapterId == null) return
        if (epubManager?.getEpubSdk() != null) {
            var countPages = 0
            var chapterIndex = 0
            // Chapter 0 is always counted. The loop stops right after it adds the chapter named
            // lastChapterName, or after a chapter whose name is null or empty.
            do {
                val chapterName = epubManager?.getEpubSdk()?.getChapterNameByIndex(chapterIndex)
                if (chapterName?.lowercase() == epubConfigModel.firstChapterName.lowercase()) {
                    contentStartPage = countPages
                    contentStartChapterIndex = chapterIndex
                }
                countPages += epubManager?.getEpubSdk()?.getChapterPageCount(chapterIndex)!!
                chapterIndex++
            } while (
                !chapterName.isNullOrEmpty() &&
                chapterName.lowercase() != epubConfigModel.lastChapterName.lowercase()
            )
            contentEndPageChapterIndex = chapterIndex
            contentEndPage = countPages
        }
    }

    /**
     * Returns the last computed range, or (0, 1) if updateContentPages has not yet run.
     */
    override fun getContentPages(): Pair<Int, Int> {
        return Pair(contentStartPage, contentEndPage)
    }

    override fun openPage(pageNumber: Int) {
        epubManager?.getEpubSdk()?.openPage(pageNumber)
    }

    override fun setBookmarkListener(listener: SelvimexSdk.BookmarkListener) {
        epubManager?.getEpubSdk()?.setBookmarkListener(listener)
    }

    override fun setCfiListener(listener: SelvimexSdk.CfiListener) {
        epubManager?.getEpubSdk()?.setCfiListener(listener)
    }

    /**
     * importCfi can be overridden by subclasses and runs before the SDK opens the same CFI.
     */
    override fun openBookmark(bookmarkId: String) {
        Timber.e("bookmark id: $bookmarkId")
        importCfi(bookmarkId)
        epubManager?.getEpubSdk()?.openCfi(bookmarkId)
    }

    /**
     * Queries highlight boxes for one CFI only.
     */
    override fun getCfiHighlightBoxes(bookmarkId: String): Array<HighlightBox>? {
        return epubManager?.getEpubSdk()?.getCfiBoxes(listOf(bookmarkId).toTypedArray())
    }

    /**
     * Opens nothing directly. It only records a pending target, which isPageShownNotCorrect opens
     * on the next page update. An empty id targets the first content chapter: the stored
     * firstChapterLink is used, or else the link whose title matches firstChapterName ignoring
     * case, or "" if no title matches.
     */
    override fun openBookBookmark(bookmarkId: String) {
        if (bookmarkId.isEmpty()) {
            var firstChapterLink = epubConfigModel.firstChapterLink
            if (firstChapterLink != null) {
                chapterToOpen = firstChapterLink
            } else {
                firstChapterLink = epubConfigModel.firstChapterName
                chapterToOpen = currentDocument.chapters.entries.firstOrNull { entry ->
                    entry.value.lowercase() == epubConfigModel.firstChapterName.lowercase()
                }?.key ?: ""
            }
        } else
            updateBookmarks(bookmarkId)
    }

    /**
     * The same id becomes both the pending target to open and the progress bookmark.
     */
    private fun updateBookmarks(bookmarkId: String) {
        bookmarkToOpen = bookmarkId
        progressBookmark = bookmarkId
    }

    /**
     * Only the first call builds a manager. Later calls keep the existing one.
     */
    override fun onCreatingView(view: IBaseView, bundle: Bundle?) {
        if (epubManager == null)
            this.epubManager = createEpubManager()
    }

    override fun setFontSize(size: Int) {
        epubManager?.getEpubSdk()?.setFontSize(size, true)
    }

    /**
     * Returns 0 when there is no manager or SDK.
     */
    override fun getFontSize(): Int {
        return epubManager?.getEpubSdk()?.getFontSize() ?: 0
    }

    /**
     * Stores bookmarkId as pending, so the page update that follows the font change reopens that
     * position.
     */
    override fun setCustomFont(assetName: String, bookmarkId: String) {
        epubManager?.getEpubSdk()?.enableCustomFonts(true)
        epubManager?.getEpubSdk()?.setCustomFonts(FontConfig(assetName), true)
        updateBookmarks(bookmarkId)
    }

    override fun onViewResume() {
        super.onViewResume()
        // The document is opened only when it is not already open. If opening fails, the method
        // shows a toast and closes the view, but it still runs the steps below.
        val isOpen = if (!currentDocument.isOpened) openDocument() else true
        if (!isOpen) {
            showShortToast(resId = R.string.msg_couldnt_open_book)
            readerView?.closeView()
        }

        screenOrientationOnStart = getScreenOrientation()

        // Re-applies the current config once the document is open, so chapter links and content
        // pages are resolved against its chapters.
        readerView?.let {
            it.setChaptersInToDrawer(convertChapterMapToList(currentDocument.chapters))
            it.setSwipeDirectionsInToEpubView(currentDocument.textRtl)
            setEpubConfigModel(epubConfigModel)
        }
    }

    /**
     * @return TRUE in case if document successfully opened
     * FALSE otherwise
     */
    private fun openDocument() = epubManager?.openDocument(true, documentFile?.absolutePath)
        ?: false

    override fun onViewPause() {
        // Records the current page id on the document object before onViewStop saves the document
        // info.
        currentDocument.currentPageId = epubManager?.getCurrentPageId()
    }

    override fun onViewStop() {
        epubManager?.saveCurrentDocumentInfo(screenOrientationOnStart)
    }

    /**
     * Only the view reference is dropped here. The manager and the open document survive until
     * onViewDestroy.
     */
    override fun onViewDetach() {
        readerView = null
    }

    override fun onViewDestroy() {
        super.onViewDestroy()
        // The document is closed before the manager is dropped. A later onCreatingView then builds
        // a fresh manager.
        epubManager?.closeDocument()
        epubManager = null
        readerView = null
    }

    override fun onOptionsItemSelected(item: MenuItem) {
    }

    private fun resumeHighlight(result: Array<HighlightBox>) {
        for (items in result) {
            val listHighlightRect = items.cfiPositionsMap?.get(progressBookmark)
            val ss = listHighlightRect?.get(0)
            if (ss != null) {
                Timber.e("bookmark $progressBookmark")
                readerView?.updateHighlightRectValue(ss)
                removeCfis(progressBookmark)
                progressBookmark = ""
                break
            }
        }
    }

    /**
     * Inner class, so it can read and update the presenter's navigation and page state when the
     * SDK reports events.
     */
    open inner class BaseEpubManagerEventsImpl : IBaseEpubManagerEventsCallback {
        override fun onPageInfoUpdated(
            pageNum: Int,
            openedChapterIndex: Int,
            currentChapterName: String,
            isLastChapterPage: Boolean,
            isFirstChapterPage: Boolean
        ) {
            // A redirect, or the book-end state, drops this update entirely.
            if (
                isPageShownNotCorrect(
                    openedChapterIndex,
                    isLastChapterPage
                )
            ) return

            // Runs before the view update so history mode matches the page being shown.
            handleHistoryMode(pageNum)
            readerView?.let {
                it.setCurrentPageInToEpubView(
                    pageNum,
                    openedChapterIndex,
                    currentChapterName,
                    isLastChapterPage
                )
                if (canvas == null) {
                    it.invalidate()
                } else {
                    val symbols = epubManager?.getEpubSdk()?.getCurrentPageSymbols(true)
                    // Arrays.equals compares element by element, and two null arrays count as
                    // equal.
                    if (Arrays.equals(symbols, lastChapterSymbols)) {
                        readerView?.hideLoader()
                    } else {
                        lastChapterSymbols = symbols
                        // The text is built from the first char of each symbol, so it has one char
                        // per symbol.
                        var text = ""
                        if (symbols != null) {
                            symbols.forEach { symbolRect ->
                                text += symbolRect.chars[0]
                            }
                            Timber.e(text)
                        }
                        it.setChapterText(text, isLastChapterPage, isFirstChapterPage)
                        handleChapterPage(currentChapterName, isFirstChapterPage)
                        val strings = parseWords(text)
                        var start = 0
                        val words = ArrayList<Word>(0)
                        // Each word is located case-insensitively, starting the search at the
                        // previous word's end offset. Example: "Hi there" gives Hi(0,2) and
                        // there(3,8).
                        strings.forEach { string ->
                            start = text.indexOf(string, start, true)
                            words.add(Word(text = string, start, start + string.length))
                            start += string.length
                        }
                        val paint = Paint()
                        paint.color = Color.RED
                        // Word offsets index into text, which has one char per symbol. A word's
                        // start and end are therefore also positions in the symbol array.
                        it.highlightText(lastChapterSymbols ?: arrayOf(), words)
                        it.invalidate()
                    }
                }
            }
        }

        /**
         * Uses an exact title match, unlike the case-insensitive matches elsewhere. The back arrow
         * is hidden only on the first page of the first content chapter.
         */
        private fun handleChapterPage(
            currentChapterName: String,
            isFirstChapterPage: Boolean
        ) {
            if (currentChapterName == epubConfigModel.firstChapterName && isFirstChapterPage) {
                readerView?.setBackArrowVisibility(false)
                isFirstPage = true
            } else {
                isFirstPage = false
                readerView?.setBackArrowVisibility(true)
            }
        }

        /**
         * Notifies viewer about current page count information.
         *
         * @param pageCount the page count for current set of source pages.
         */
        override fun onPagesCounted(pageCount: Int, currentPage: Int) {
            // Only pageCount is passed on to the view. currentPage is not used.
            Timber.e("Epub logs onPagesCounted")
            readerView?.setPageCountInToEpubView(pageCount)
        }

        /**
         * Opens the link in an external app if one can handle it.
         */
        override fun onLinkClicked(url: String) {
            // The resolveActivity check means an ACTION_VIEW intent with no handling app is never
            // started, which avoids ActivityNotFoundException.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (i.resolveActivity(ReadabilityApplication.appInstance!!.applicationContext.packageManager) != null) {
                readerView?.startActivity(i)
            }
        }

        /**
         * Called when the reader should be redrawn.
         */
        override fun invalidateReader() {
            readerView?.invalidate()
        }

        override fun onChapterLoadingStarted(isNextChapter: Boolean) {

        }

        /**
         * Called when the chapter by the passed index has been loaded.
         *
         * @param chapterIndex the index of the loaded chapter.
         */
        override fun onChapterLoaded(chapterIndex: Int) {

        }

    }

    /**
     * Returns true when the caller should drop the update. Checks run in this order: pending
     * bookmark, pending chapter, book-end state, chapter before the content start, chapter after
     * the content end. Example: with contentStartChapterIndex 1, an update for chapter 0 opens
     * firstChapterLink. With contentEndPageChapterIndex 3, chapter 3 passes and chapter 4 opens
     * contentEndPage.
     */
    private fun isPageShownNotCorrect(
        currentChapterIndex: Int,
        isLastPageOfTheChapter: Boolean
    ): Boolean {
        if (bookmarkToOpen.isNotEmpty()) {
            importCfi(bookmarkToOpen)
            epubManager?.getEpubSdk()?.openCfi(bookmarkToOpen)
            bookmarkToOpen = ""
            chapterToOpen = ""
            return true
        } else if (chapterToOpen.isNotEmpty()) {
            epubManager?.getEpubSdk()?.openChapter(chapterToOpen)
            chapterToOpen = ""
            return true
        }

        if (isComprehensionShowed)
            return true
        else if (currentChapterIndex < contentStartChapterIndex) {
            epubManager?.getEpubSdk()?.openChapter(epubConfigModel.firstChapterLink ?: "")
            return true
        } else if (currentChapterIndex > contentEndPageChapterIndex) {
            epubManager?.getEpubSdk()?.openPage(contentEndPage)
            return true
        }
        return false
    }


    private fun verifyPage(
        currentChapterName: String,
        isLastPageOfTheChapter: Boolean,
    ) {
        if (!this::epubConfigModel.isInitialized) return
        if (currentChapterName.lowercase() == epubConfigModel.lastChapterName.lowercase()) {
            if (isLastPageOfTheChapter) {
                isLastPageShowed(true)
            } else
                isLastPageShowed(false)
        } else {
            isLastPageShowed(false)
        }
    }

    /**
     * Example: biggestPageShowed is 10 and a back swipe lands on 9, so history mode turns on and
     * 10 is kept. A swipe back up to 10 turns it off. Any update that is not from a swipe, such as
     * a seek or chapter jump, turns it off and resets the maximum to that page.
     */
    private fun handleHistoryMode(pageIndex: Int) {
        if (!wasArrowButtonClicked) {
            biggestPageShowed = pageIndex
            readerView?.setHistoryMode(false)
            return
        }
        wasArrowButtonClicked = false

        if (pageIndex >= biggestPageShowed) {
            biggestPageShowed = pageIndex
            readerView?.setHistoryMode(false)
            return
        }

        readerView?.setHistoryMode(true)

    }

    protected fun getPagesInfoAsText(currentPageNum: Int, countOfPages: Int): String {
        // A count of zero or less is shown as "-".
        val countOfPagesText: String = (if (countOfPages <= 0) "-" else countOfPages).toString()

        // Landscape passes two page numbers. Example: page 4 with count 0 gives the arguments 4, 5
        // and "-".
        return if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            getResourceString(
                R.string.readability,
                currentPageNum,
                currentPageNum + 1,
                countOfPagesText
            )
        else
            getResourceString(R.string.readability, currentPageNum, countOfPagesText)
    }

    /**
     * Titles are cleaned by removing double spaces, turning newlines into spaces and trimming, so
     * "Chapter\nOne " becomes "Chapter One". Items keep the map's iteration order.
     */
    private fun convertChapterMapToList(data: Map<String, String>): List<ChapterMenuItem> {
        val list: MutableList<ChapterMenuItem> = mutableListOf()
        for ((key, value) in data) list.add(
            ChapterMenuItem(
                value.replace("  ", "").replace("\n", " ").trim(),
                key,
                false
            )
        )

        return list
    }

    override fun onStopTrackingTouchSeekBar(seekBarProgress: Int?) {
        if (seekBarProgress != null) {
            // Progress 0 maps to page 1, and any other progress n maps to n + 1, so 5 opens page
            // 6. A null progress is ignored.
            epubManager?.openPage(if (seekBarProgress != 0) seekBarProgress + 1 else 1)
        }
    }

    override fun onChapterInDrawerClicked(tag: String) {
        epubManager?.openChapter(tag)
    }

    override fun onDraw(drawingCallback: (PagesBitmapsHolder) -> Unit, canvas: Canvas) {
        // Storing the canvas switches later page updates onto the text-extraction path.
        this.canvas = canvas
        val availableBitmaps = epubManager?.getAvailableBitmaps() ?: return
        if (availableBitmaps.isEmpty()) return

        val bitmapsHolder = PagesBitmapsHolder(
            previousPageBitmap = availableBitmaps[SelvimexSdk.EPUBBitmapPosition.EPUBBitmapPositionLeft],
            currentPageBitmap = availableBitmaps[SelvimexSdk.EPUBBitmapPosition.EPUBBitmapPositionCenter],
            nextPageBitmap = availableBitmaps[SelvimexSdk.EPUBBitmapPosition.EPUBBitmapPositionRight]
        )

        // Draws only when the center bitmap exists. The previous and next bitmaps may be null.
        if (bitmapsHolder.currentPageBitmap != null)
            drawingCallback(bitmapsHolder)
    }

    override fun onSizeChanged(width: Int, height: Int) {

        // Ignores zero or negative sizes and unchanged sizes, so repeated layout passes do not
        // resize the bitmaps or reopen the page.
        if (
            width <= 0 || height <= 0 ||
            width == epubViewWidth && height == epubViewHeight
        ) {
            return
        }

        epubViewWidth = width
        epubViewHeight = height

        // Bitmaps are resized before the saved page is reopened for the current orientation.
        epubManager?.updateBitmapSize(width, height)
        epubManager?.tryOpenSavedPage(getScreenOrientation())
    }

    override fun onSwipeLeft() {
        // For right-to-left text, a left swipe goes back and a right swipe goes forward.
        if (!currentDocument.textRtl)
            handleNextPageClick()
        else
            handleBackClick()
    }

    override fun onSwipeRight() {
        if (!currentDocument.textRtl)
            handleBackClick()
        else
            handleNextPageClick()
    }

    /**
     * Shows the loader and flags the turn for handleHistoryMode, then opens the previous page on
     * the IO dispatcher after 250 ms.
     */
    private fun handleBackClick() {
        if (isFirstPage) return
        readerView?.showLoader()
        readerView?.onPageChanged()
        wasArrowButtonClicked = true
        CoroutineScope(Dispatchers.IO).launch {
            delay(250)
            epubManager?.openPreviousPage()
        }
    }

    private fun handleNextPageClick() {
        // On the last page, this sets isComprehensionShowed, which from then on makes
        // isPageShownNotCorrect drop every page update.
        if (isLastPage) {
            isComprehensionShowed = true
            readerView?.showBookEndFlow()
            return
        }
        readerView?.showLoader()
        readerView?.onPageChanged()
        wasArrowButtonClicked = true
        CoroutineScope(Dispatchers.IO).launch {
            delay(250)
            epubManager?.openNextPage()
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        var isIntercepted = false
        epubManager?.let {
            // Only ACTION_DOWN decides the gesture. If the SDK rejects the down event, the
            // following MOVE and UP events are not sent to it here.
            if (event.action == MotionEvent.ACTION_DOWN) {
                val isTouchEventProcessed = it.doTouchEventInEpubSDK(event)
                actionDownWasHandledBySelvimex = isTouchEventProcessed
                isIntercepted = isTouchEventProcessed
            } else if (actionDownWasHandledBySelvimex) {
                val isTouchEventProcessed = it.doTouchEventInEpubSDK(event)
                isIntercepted = isTouchEventProcessed
            }
        }
        return isIntercepted
    }

    /**
     * Falls back to portrait when the resources or configuration are null.
     */
    private fun getScreenOrientation(): Int =
        getAppContext().resources?.configuration?.orientation
            ?: Configuration.ORIENTATION_PORTRAIT

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Actions other than DOWN, MOVE and UP, such as CANCEL, return false without reaching the
        // SDK.
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                return epubManager?.doTouchEventInEpubSDK(event) ?: false
            }
        }
        return false
    }

    fun parseWords(text: String, toLowerCase: Boolean = false): List<String> {
        val words = ArrayList<String>(0)

        // The first branch keeps numbers with separators as one token. The second joins word parts
        // linked by an apostrophe, curly apostrophe, underscore or hyphen. Example: "It's 3.5
        // well-known" gives It's, 3.5 and well-known.
        val regex =
            "\\b\\d[\\d,.]*\\b|[\\w_]+(?:['’_-][\\w_]+)*"   // allows words like can't
        val p = Pattern.compile(regex)

        val m = p.matcher(text)

        while (m.find()) {
            if (toLowerCase) {
                // Lowercasing uses the device's default locale.
                words.add(m.group().lowercase(Locale.getDefault()))
            } else
                words.add(m.group())
        }
        return words
    }

    override fun onWordClick(word: Word) {
        readerView?.onWordClick(word)
    }

    /**
     * A long press opens the vocabulary view for the word, while a plain click is passed through
     * unchanged.
     */
    override fun onLongClick(word: Word) {
        readerView?.showVocab(word)
    }

    override fun advanceToIndex(index: Int) {
        readerView?.advanceToIndex(index)
    }
}
