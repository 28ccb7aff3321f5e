/*
 * Declares what a reader screen calls to open, draw, page through, save and close one document.
 */
package com.garreno.readability.reading.epub.model.epub

import android.graphics.Bitmap
import android.view.MotionEvent

import com.garreno.readability.reading.epub.model.entity.EpubDocument
import com.selvimex.SelvimexSdk

/**
 * Operations a reader screen uses to drive one EPUB document through SelvimexSdk.
 */
interface IBaseEpubManager {
    /**
     * Returns whether the document opened; the flag chooses between opening by path with unpacking
     * and reading the file into memory.
     */
    fun openDocument(isNeedUnpackFiles: Boolean, filePath: String?): Boolean
    fun updateBitmapSize(width: Int, height: Int)
    fun closeDocument()
    fun openPage(pageNum: Int)
    fun openChapter(link: String)
    /**
     * The orientation decides whether the saved page number can be reused as it is.
     */
    fun tryOpenSavedPage(currentDeviceOrientation: Int)
    fun openNextPage()
    fun openPreviousPage()
    fun getAvailableBitmaps(): Map<SelvimexSdk.EPUBBitmapPosition, Bitmap>
    fun getCurrentEpubDocument(): EpubDocument
    fun saveCurrentDocumentInfo(currentDeviceOrientation: Int)
    /**
     * Null when no bookmark for the current page could be made.
     */
    fun getCurrentPageId(): String?
    fun getCurrentPage(): Int
    fun getEpubSdk(): SelvimexSdk
    fun doTouchEventInEpubSDK(event: MotionEvent): Boolean
}
