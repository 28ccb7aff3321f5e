/*
 * Drives a SelvimexSdk instance for one document and keeps that document's state in an
 * EpubDocument loaded by base file name from SharedPreferencesManager. A screen opens the file
 * with openDocument. doRegisterBitmaps then hands the SDK three white bitmaps, sized from the
 * stored page width and height that updateBitmapSize sets, and the SDK draws pages into them. SDK
 * callbacks update the stored state and are forwarded to the events callback; content updates are
 * debounced on a Handler, so page info is reported only after 500 ms without further changes.
 * saveCurrentDocumentInfo persists the state, and closeDocument unregisters and recycles the
 * bitmaps before closing the SDK.
 */
package com.garreno.readability.reading.epub.model.epub

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.util.Patterns
import android.view.MotionEvent

import com.garreno.readability.reading.epub.model.cache.ImageCache
import com.garreno.readability.reading.epub.model.entity.EpubDocument
import com.garreno.readability.reading.epub.preferences.SharedPreferencesManager
import com.selvimex.AudioContent
import com.selvimex.SelvimexConfig
import com.selvimex.SelvimexSdk
import com.selvimex.SelvimexSdk.EPUBBitmapPosition
import com.selvimex.VideoContent

import java.io.File
import java.io.IOException

import kotlin.math.ceil

import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils

import timber.log.Timber

/**
 * Bridges SelvimexSdk events to the callback and keeps the page bitmaps and saved state of one
 * document. Subclasses supply the config and SDK; both are built during this constructor, before
 * any subclass property is initialized.
 */
abstract class BaseEpubManager(
    documentAbsolutePath: String?,
    private val epubManagerEventsCallback: IBaseEpubManagerEventsCallback,
    private val context: Context,
) : IBaseEpubManager, SelvimexSdk.EventsListener, SelvimexSdk.MediaListener {


    /**
     * Lazy, yet initialized during construction, because currentDocument below reads from it.
     */
    private val preferencesManager by lazy { SharedPreferencesManager() }
    /**
     * Key for the saved document state: the file name without folders or extension, so
     * books/novel.epub gives novel.
     */
    private val documentName: String = FilenameUtils.getBaseName(documentAbsolutePath)
    /**
     * Shared mutable state that callbacks and commands below write into; only
     * saveCurrentDocumentInfo persists it.
     */
    private val currentDocument = preferencesManager.getEPUBDocument(documentName)

    /**
     * Mirrors which bitmap is registered with the SDK at each position, so closeDocument can
     * unregister and recycle them and clearBitmap can find the center page.
     */
    private var pagesBitmaps = mutableMapOf<EPUBBitmapPosition, Bitmap>()
    /**
     * Config from the subclass, with custom fonts switched on and URLs switched off before the SDK
     * is built from it.
     */
    protected val selvimexConfig = initSelvimexConfig().also {
        it.useCustomFonts = true
        it.enableUrls = false
    }
    /**
     * Declared after selvimexConfig so the config already exists when initSelvimexSdk runs.
     */
    private val selvimexSdk = initSelvimexSdk(context)
    /**
     * Sized to hold as many bitmaps as doRegisterBitmaps registers; it is both the source of
     * reusable bitmaps and the place new ones are added.
     */
    private var imageCache = ImageCache(
        ImageCache.ImageCacheParams().apply {
            memContainerSize = COUNT_OF_LOADED_BITMAPS
        }
    )

    /**
     * Set once onPagesCounted has run.
     */
    private var werePagesUpdated = false

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the manager must
     * be built on a Looper thread, and contentObserver runs there.
     */
    private val contentHandler = Handler()

    // Runs once the content has stopped changing for the observer delay
    private val contentObserver = Runnable {
        contentUpdated()
        // Drops any copy still queued, so one pause in updates yields one report.
        stopContentObserver()
    }

    /**
     * Each content update restarts the debounce rather than reporting at once.
     */
    private fun startSpeechObserver() {
        resetContentObserver()
    }

    private fun stopContentObserver() {
        contentHandler.removeCallbacks(contentObserver)
    }

    /**
     * Removing before posting keeps at most one run pending: updates at 0, 200 and 400 ms lead to
     * a single contentUpdated at about 900 ms.
     */
    private fun resetContentObserver() {
        stopContentObserver()
        contentHandler.postDelayed(contentObserver, 500)
    }


    /**
     * Uses the page size stored in currentDocument; Bitmap.createBitmap throws if either side is
     * zero or negative, so a size must already be set or saved.
     */
    override fun doRegisterBitmaps() {
        val width = currentDocument.pageWidth
        val height = currentDocument.pageHeight
        // Bitmaps are bound to the positions following the first enum value
        for (i in 1..COUNT_OF_LOADED_BITMAPS) {
            var bitmap: Bitmap
            val options = BitmapFactory.Options()
            options.inSampleSize = 1
            options.outWidth = width
            options.outHeight = height
            // The options carry the wanted size so the cache can match a reusable bitmap;
            // otherwise a new ARGB_8888 one is made.
            bitmap = imageCache.getBitmapFromReusableSet(options) ?: Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
            )
            imageCache.addBitmapToCache(bitmap.toString(), bitmap)
            // A reused bitmap may still hold an old page, so each one is erased to white before
            // the SDK gets it.
            clearBitmap(bitmap)
            // values()[i] for i in 1..3 needs at least four EPUBBitmapPosition constants, or it
            // throws ArrayIndexOutOfBoundsException.
            replaceBitmap(EPUBBitmapPosition.values()[i], bitmap)
        }

    }

    override fun onChapterLoadingStarted() {
        // Passes whether the SDK is on page 1 of its chapter at the moment loading starts.
        epubManagerEventsCallback.onChapterLoadingStarted(isFirstPageOfChapterOpened())
    }

    override fun onChapterLoaded(chapterIndex: Int) {
        epubManagerEventsCallback.onChapterLoaded(chapterIndex)
    }

    /**
     * True whenever the SDK is on chapter page 1.
     */
    private fun isFirstPageOfChapterOpened(): Boolean = selvimexSdk.currentChapterPage() == 1

    override fun onContentUpdated(position: EPUBBitmapPosition) {
        Timber.e("Epub logs onContentUpdated ${position.name}")
        // Page info is not read here; it waits until the updates pause.
        startSpeechObserver()
    }

    /**
     * Stores the current page number so it gets saved, then reports the position. Page 5 of 5
     * gives last true and first false; a one-page chapter is both first and last.
     */
    private fun contentUpdated() {
        val currentPageNumber = selvimexSdk.currentPageNumber()
        currentDocument.lastOpenedPageNumber = currentPageNumber
        val currentChapterIndex = selvimexSdk.currentChapterIndex()
        val currentChapterPage = selvimexSdk.currentChapterPage()
        val chapterPageCount = selvimexSdk.getChapterPageCount(selvimexSdk.currentChapterIndex())

        Timber.e("Epub manager $currentChapterPage $chapterPageCount ${selvimexSdk.totalPagesCount()}")
        epubManagerEventsCallback.onPageInfoUpdated(
            currentPageNumber,
            currentChapterIndex,
            getChapterNameForBookmark(selvimexSdk.currentChapterName()),
            currentChapterPage == chapterPageCount,
            currentChapterPage == 1
        )
    }

    override fun onLinkClicked(url: String) {
        // Only strings matching Patterns.WEB_URL reach the callback; any other link is dropped.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            epubManagerEventsCallback.onLinkClicked(url)
        }
    }

    /**
     * The stored count, together with the orientation saved later, lets
     * calcPageNumForOtherOrientation scale a saved page after rotation.
     */
    override fun onPagesCounted(pageCount: Int) {
        currentDocument.countOfPages = pageCount
        Timber.e("Epub manager $pageCount")
        werePagesUpdated = true
        epubManagerEventsCallback.onPagesCounted(pageCount, selvimexSdk.currentPageNumber())
    }

    /**
     * Returns false for a null or empty path or an IOException, and true otherwise; other
     * exceptions propagate. Preprocessing is set before opening. With unpacking, the SDK opens by
     * path; without it, the whole file is read into memory and passed along with the path.
     * Metadata is copied into currentDocument only after a successful open.
     */
    override fun openDocument(isNeedUnpackFiles: Boolean, filePath: String?): Boolean {
        var result = false
        if (!filePath.isNullOrEmpty()) {
            result = true
            try {
                selvimexSdk.usePreprocessing(isNeedUnpackFiles)
                if (isNeedUnpackFiles) {
                    selvimexSdk.openDocument(filePath)
                } else {
                    val byteArray = FileUtils.readFileToByteArray(File(filePath))
                    selvimexSdk.openDocument(filePath, byteArray)
                }
                // A mutable copy of the table of contents becomes the chapter list.
                currentDocument.chapters = selvimexSdk.tableOfContents().toMutableMap()
                currentDocument.documentLanguage = selvimexSdk.documentLanguage()
                // Text direction is always stored as left to right.
                currentDocument.textRtl = false
                currentDocument.isOpened = true
            } catch (e: IOException) {
                result = false
            }
        }
        return result
    }

    protected abstract fun initSelvimexConfig(): SelvimexConfig
    protected abstract fun initSelvimexSdk(context: Context): SelvimexSdk

    /**
     * Erases the given bitmap to white; with null, it erases the center page bitmap instead, if
     * one is registered. Subclasses may override this.
     */
    protected open fun clearBitmap(bitmap: Bitmap?) {
        bitmap?.eraseColor(Color.WHITE)
            ?: pagesBitmaps[EPUBBitmapPosition.EPUBBitmapPositionCenter]?.eraseColor(Color.WHITE)
    }

    /**
     * A position seen for the first time is registered; a known position has its map entry and its
     * SDK binding replaced.
     */
    private fun replaceBitmap(position: EPUBBitmapPosition, bitmap: Bitmap) {
        if (!pagesBitmaps.containsKey(position)) {
            registerBitmap(position, bitmap)
        } else {
            pagesBitmaps.remove(position)
            pagesBitmaps[position] = bitmap
            selvimexSdk.replaceBitmap(position, bitmap)
        }
    }

    private fun registerBitmap(position: EPUBBitmapPosition, bitmap: Bitmap) {
        pagesBitmaps[position] = bitmap
        selvimexSdk.registerBitmap(position, bitmap)
    }

    /**
     * Saving the size in currentDocument lets doRegisterBitmaps and later sessions use it.
     */
    override fun updateBitmapSize(width: Int, height: Int) {
        currentDocument.pageWidth = width
        currentDocument.pageHeight = height
        selvimexSdk.updateBitmapSize(width, height)
    }

    /**
     * Bitmaps are unregistered from the SDK before they are recycled. The map is cleared only
     * after the loop, since removing entries during iteration would throw
     * ConcurrentModificationException.
     */
    override fun closeDocument() {
        for ((key, value) in pagesBitmaps) {
            unRegisterBitmap(key)
            value.recycle()
        }
        pagesBitmaps.clear()
        clearImageCache()
        selvimexSdk.closeDocument()
        currentDocument.isOpened = false
    }

    private fun unRegisterBitmap(position: EPUBBitmapPosition) {
        selvimexSdk.unregisterBitmap(position)
    }

    private fun clearImageCache() {
        imageCache.clearCache()
    }


    override fun openPage(pageNum: Int) {
        selvimexSdk.openPage(pageNum)
    }

    override fun openChapter(link: String) {
        selvimexSdk.openChapter(link)
    }

    /**
     * When the given name is null or empty, names are looked up by index from the current chapter
     * downward. The first non-empty name found at index 1 or higher is returned, and an empty
     * string once index 0 has been looked up. For example, current index 2 with an empty name at 2
     * and "Part One" at 1 returns "Part One".
     */
    private fun getChapterNameForBookmark(currentChapterName: String?): String {
        var chapter = currentChapterName
        var currentIndex = selvimexSdk.currentChapterIndex()
        while (chapter.isNullOrEmpty()) {
            chapter = selvimexSdk.getChapterNameByIndex(currentIndex)
            if (--currentIndex < 0)
                return ""
        }
        return chapter
    }

    /**
     * Does nothing without a saved page number above 0. In the same orientation it reopens that
     * page. Otherwise, if both the new and the saved page totals are known, the page is scaled by
     * calcPageNumForOtherOrientation; failing that, the saved page id is opened as a bookmark.
     */
    override fun tryOpenSavedPage(currentDeviceOrientation: Int) {
        if (currentDocument.lastOpenedPageNumber > 0) {
            if (currentDeviceOrientation == currentDocument.lastOrientation) {
                selvimexSdk.openPage(currentDocument.lastOpenedPageNumber)
            } else if (selvimexSdk.totalPagesCount() > 0 && currentDocument.countOfPages > 0) {
                selvimexSdk.openPage(calcPageNumForOtherOrientation())
            } else if (!currentDocument.currentPageId.isNullOrEmpty()) {
                selvimexSdk.openBookmark(currentDocument.currentPageId ?: "")
            }
        }
    }

    /**
     * Keeps the same share of the book. Page 50 of 200 is 25%, which with 130 pages now gives
     * 32.5: truncated to 32 when the saved orientation was portrait, rounded up to 33 otherwise.
     */
    private fun calcPageNumForOtherOrientation(): Int {
        val percent =
            ((currentDocument.lastOpenedPageNumber * 100).toDouble() / currentDocument.countOfPages)
        val otherOrientationPageNum =
            ((percent * selvimexSdk.totalPagesCount()) / 100).let {
                if (currentDocument.lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    it.toInt()
                } else {
                    ceil(it).toInt()
                }
            }
        return otherOrientationPageNum
    }

    override fun openNextPage() = selvimexSdk.openNextPage()

    override fun openPreviousPage() {
        selvimexSdk.openPreviousPage()
    }


    /**
     * Returns the live map itself, so later registrations and closeDocument show through to the
     * caller.
     */
    override fun getAvailableBitmaps(): Map<EPUBBitmapPosition, Bitmap> =
        pagesBitmaps

    override fun getCurrentEpubDocument(): EpubDocument =
        currentDocument

    /**
     * The orientation is saved with the state so tryOpenSavedPage can tell whether the saved page
     * number still fits the layout.
     */
    override fun saveCurrentDocumentInfo(currentDeviceOrientation: Int) {
        currentDocument.lastOrientation = currentDeviceOrientation
        preferencesManager.saveEPUBDocument(currentDocument)
    }

    /**
     * An IOException from the SDK is printed and null is returned.
     */
    override fun getCurrentPageId(): String? {
        try {
            return selvimexSdk.createBookmark()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    override fun getCurrentPage() = selvimexSdk.currentPageNumber()

    override fun getEpubSdk(): SelvimexSdk = selvimexSdk


    /**
     * Down, move and up go to the SDK with their coordinates, and its result is returned; any
     * other action value is answered true without reaching the SDK.
     */
    override fun doTouchEventInEpubSDK(event: MotionEvent): Boolean = selvimexSdk.run {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                return@run onTouchDown(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                return@run onTouchMove(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> {
                return@run onTouchUp(event.x, event.y)
            }
        }
        return@run true
    }

    /**
     * Logs the found audio. The return inside the inlined forEach leaves the whole method at the
     * first entry with at least one path, after logging that path; nothing is played.
     */
    override fun onAudioFound(audioMap: Map<Int, Array<AudioContent>>) {
        Timber.e("TAG $audioMap")
        audioMap.forEach {
            val audioContent = it.value
            audioContent.forEach {
                Timber.e("TAG ${it.mediaPaths.size}")
                if (it.mediaPaths.size > 0) {
                    Timber.e("TAG ${it.mediaPaths[0]}")
                    return
                }

            }
        }
    }

    /**
     * Plays the path once through a new MediaPlayer that starts immediately; its completion
     * listener does nothing.
     */
    private fun playAudioFromPath(path: String) {
        val mediaPlayer = MediaPlayer.create(context, Uri.parse(path)).apply {
            isLooping = false
            setOnCompletionListener {

            }
            start()
        }
    }

    /**
     * Video content is only logged.
     */
    override fun onVideoFound(videoMap: Map<Int, Array<VideoContent>>) {
        videoMap.forEach {
            val videoContent = it.value
            videoContent.forEach {
                Timber.e("TAG ${it.mediaPaths}")
            }
        }
    }

    companion object {
        /**
         * Sets both the number of bitmaps registered and the cache's memory container size.
         */
        private const val COUNT_OF_LOADED_BITMAPS = 3
        private const val CACHE_SIZE_PERCENT = 0.3f
    }
}
