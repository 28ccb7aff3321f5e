/*
 * Receives what the manager learns from the SDK: chapter loads, page counts, the current position
 * and web links.
 */
package com.garreno.readability.reading.epub.model.epub

interface IBaseEpubManagerEventsCallback {
    fun onLinkClicked(url: String)
    fun onChapterLoadingStarted(isNextChapter: Boolean)
    fun onChapterLoaded(chapterIndex: Int)
    fun onPagesCounted(pageCount: Int, currentPage: Int)
    /**
     * Reported after page changes settle, with flags for the chapter's first and last page.
     */
    fun onPageInfoUpdated(
        pageNum: Int,
        openedChapterIndex: Int,
        currentChapterName: String,
        isLastChapterPage: Boolean,
        isFirstChapterPage: Boolean
    )
    fun invalidateReader()
}
