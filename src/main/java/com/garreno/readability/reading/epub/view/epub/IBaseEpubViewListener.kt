/*
 * Event callbacks an EPUB view sends to its listener. BaseReaderActivity installs the presenter as
 * this listener when the presenter implements the interface, so word taps, swipes, touches,
 * resizing and drawing reach it.
 */
package com.garreno.readability.reading.epub.view.epub

import android.graphics.Canvas
import android.view.MotionEvent

import com.garreno.readability.reading.epub.model.entity.Word
import com.garreno.readability.reading.epub.utils.PagesBitmapsHolder

interface IBaseEpubViewListener {

    fun onLongClick(word: Word)
    fun onWordClick(word: Word)
    fun onSwipeRight()
    fun onSwipeLeft()
    fun onTouchEvent(event: MotionEvent): Boolean
    fun advanceToIndex(scrollTo: Int)

    fun onDraw(action: (pagesHolder: PagesBitmapsHolder) -> Unit, bgCanvas: Canvas)

    fun onSizeChanged(w: Int, h: Int)
    fun onInterceptTouchEvent(event: MotionEvent): Boolean
}
