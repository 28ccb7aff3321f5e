/*
 * Draws a reading page supplied by a listener and overlays highlights on it, locating text through
 * an array of per-character rectangles. highlightRectList loads those rectangles and builds one
 * bounding Rect per word. updateWrongWordsList, highlightText and highlightClickedWord store
 * highlight state and invalidate, and onDraw then paints the page, the wrong-word boxes, the
 * current range and the enlarged clicked word, in that order. Touches go first to the listener's
 * intercept, then to a GestureDetector: taps and long presses are mapped to words, and horizontal
 * flings flip pages. Each flip blocks further flips in its direction until unblockPageFlip is
 * called.
 */
package com.garreno.readability.reading.epub

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener

import androidx.core.content.ContextCompat
import androidx.core.content.ContextCompat.getDrawable

import com.garreno.readability.R
import com.garreno.readability.reading.epub.model.entity.Word
import com.garreno.readability.reading.epub.utils.PagesBitmapsHolder
import com.garreno.readability.reading.epub.view.epub.IBaseEpubViewListener
import com.garreno.readability.reading.epub.view.epub.IEpubView
import com.garreno.readability.ui.utils.ViewUtils
import com.selvimex.SymbolRect

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

@SuppressLint("ViewConstructor")
open class EpubView : View, IEpubView, OnTouchListener, GestureDetector.OnDoubleTapListener,
    GestureDetector.OnGestureListener {

    /**
     * Set by blockPageFlip after a flip and cleared only by unblockPageFlip; while a flag is set,
     * flips in that direction do nothing.
     */
    private var isBackwardPageFlippingBlocked: Boolean = false
    private var isForwardPageFlippingBlocked: Boolean = false

    /**
     * Page numbers start at 1; canFlipForward and canFlipBackward compare this against 1 and
     * totalCountOfPages.
     */
    override var currentPageNumber: Int = DEFAULT_PAGE_NUM
    override var currentChapterIndex: Int = 0

    override var totalCountOfPages: Int = 0
    override var currentChapterTitle: String = ""
    override var viewListener: IBaseEpubViewListener? = null

    /**
     * Half-open range of indices into rects for the current highlight; drawing runs i from
     * startIndex while i < endIndex.
     */
    private var startIndex = 0
    private var endIndex = 0
    private var lastStartIndex = 0
    private var lastEndIndex = 0
    /**
     * When set, the clicked word is drawn enlarged over its own rect after the range highlight.
     */
    private var wordClicked: Word? = null
    private var wordClickedFontSize: Int? = null

    override var isRightToLeft = false

    private var isSwipeEnabled = false
    private var isBackSwipeEnabled = false
    /**
     * Pixel width of each edge strip, computed lazily on the first touch; it stays 0 until then.
     */
    private var turnPageArea = 0
    /**
     * Holds a rect to resume from until highlightRectList supplies rects that resumeFromRect can
     * match it against; cleared after a successful resume.
     */
    private var startingRectF: RectF? = null

    private var wordIndex = 0

    private var gestureDetector = GestureDetector(context, this)

    /**
     * Last gesture kind seen; only DOWN lets events that no one else handled reach the listener's
     * onTouchEvent.
     */
    private var previousEvent = TouchEvents.DEFAULT

    /**
     * currentWords and wordsRect are filled together in highlightRectList, so index n in one
     * matches index n in the other.
     */
    private var currentWords: ArrayList<Word> = arrayListOf()
    private var wordsRect: ArrayList<Rect> = arrayListOf()

    /**
     * The Boolean selects the drawable: true uses the light "incomplete" background, false the
     * full wrong-word background.
     */
    private var wrongWordsList = arrayListOf<Pair<Word, Boolean>>()

    /**
     * Indexed by the same character offsets as Word.startIndex and Word.endIndex.
     */
    private var rects: Array<SymbolRect> = arrayOf()

    /**
     * Bound to the current page bitmap in drawPageOnCanvas, so drawing on it writes into that
     * bitmap.
     */
    private val additionalContentCanvas = Canvas()
    private var bookmarkChars: Pair<Char, Char>? = null

    /**
     * Nullable because getDrawable may return null; the draw code applies checkNotNull, which
     * throws if either drawable is missing.
     */
    private var wrongWordDrawable: Drawable?
    private var incompleteWordDrawable: Drawable?
    private var wrongWordColorTag = YELLOW_TAG

    constructor(context: Context) : super(context) {
        setOnTouchListener(this)
        wrongWordDrawable = getDrawable(context, R.drawable.rounded_text_bg_yellow)
        incompleteWordDrawable = getDrawable(context, R.drawable.rounded_text_bg_yellow_light)
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    ) {
        setOnTouchListener(this)
        wrongWordDrawable = getDrawable(context, R.drawable.rounded_text_bg_yellow)
        incompleteWordDrawable = getDrawable(context, R.drawable.rounded_text_bg_yellow_light)
    }

    /**
     * Returns early for an unchanged tag. Any tag other than YELLOW_TAG selects the red pair of
     * drawables.
     */
    fun updateWrongWordColor(colorTag: String) {
        if (colorTag == wrongWordColorTag) return
        wrongWordColorTag = colorTag
        wrongWordDrawable =
            getDrawable(
                context,
                if (wrongWordColorTag == YELLOW_TAG)
                    R.drawable.rounded_text_bg_yellow
                else R.drawable.rounded_text_bg_red
            )
        incompleteWordDrawable = getDrawable(
            context,
            if (wrongWordColorTag == YELLOW_TAG)
                R.drawable.rounded_text_bg_yellow_light
            else R.drawable.rounded_text_bg_red_light
        )
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Passes the new size to the listener so it can respond to the changed dimensions.
        viewListener?.onSizeChanged(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        // The listener decides when to run the lambda with its PagesBitmapsHolder. The highlights
        // below are painted afterwards, so they sit on top of the page.
        viewListener?.onDraw({ pagesBitmapsHolder: PagesBitmapsHolder ->
            drawPageOnCanvas(canvas, pagesBitmapsHolder.currentPageBitmap)
        }, canvas)

        highlightWrongWords(canvas)
        highlightText(canvas)
    }

    /**
     * Each word's character rects are merged into one box per line. When a character's top differs
     * from the current box's top, the box so far is drawn and a new one starts. Example: with
     * characters 10..13 where 10–12 share top 100 and 13 has top 130, the first box spans 10's
     * left to 12's right and is drawn at i=13; the last box covers 13 alone and is drawn after the
     * loop.
     */
    private fun highlightWrongWords(canvas: Canvas) {
        if (wrongWordsList.isEmpty()) return

        for (wrongWord in wrongWordsList) {
            val word = wrongWord.first
            // A startIndex past the end of rects falls back to 0 for the first box's top and left.
            var wordTop = if (word.startIndex >= rects.size) {
                0F
            } else {
                rects[word.startIndex].top
            }
            var wordLeft = if (word.startIndex >= rects.size) {
                0F
            } else {
                rects[word.startIndex].left
            }

            val internalDrawable = if (wrongWord.second){
                incompleteWordDrawable
            }else{
                wrongWordDrawable
            }

            var wordBottom = 0f
            var wordRight = 0f
            var i = word.startIndex

            while (i < word.endIndex) {
                // This return leaves the whole method, so wrong words later in the list are not
                // drawn either.
                if (i >= rects.size) {
                    return
                }
                if (rects.size == 0) return

                if (rects[i].top != wordTop) {
                    checkNotNull(internalDrawable)
                    // Boxes closed at a line break are padded 5px on each side and inset 2px
                    // vertically; the final box after the loop uses the exact bounds.
                    internalDrawable.setBounds(
                        (wordLeft).roundToInt() - 5,
                        (wordTop).roundToInt() + 2,
                        (wordRight).roundToInt() + 5,
                        (wordBottom).roundToInt() - 2
                    )

                    internalDrawable.draw(canvas)
                    wordLeft = rects[i].left
                    wordTop = rects[i].top
                }
                wordBottom = rects[i].bottom
                wordRight = rects[i].right
                i++
            }

            checkNotNull(internalDrawable)
            internalDrawable.setBounds(
                (wordLeft).roundToInt(),
                (wordTop).roundToInt(),
                (wordRight).roundToInt(),
                (wordBottom).roundToInt()
            )

            internalDrawable.draw(canvas)
        }

    }

    /**
     * Uses the same per-line merging as highlightWrongWords, with every top shifted down 2px, over
     * the range startIndex until endIndex.
     */
    private fun highlightText(canvas: Canvas) {
        if (currentWords.isEmpty()) return
        var wordTop = if (startIndex >= rects.size) {
            0F
        } else {
            rects[startIndex].top + 2
        }

        var wordLeft = if (startIndex >= rects.size) {
            0F
        } else {
            rects[startIndex].left
        }

        // The highlight drawable is loaded again on every draw.
        val page = ContextCompat.getDrawable(context, R.drawable.rounded_text_bg)
        var wordBottom = 0f
        var wordRight = 0f
        var i = startIndex

        while (i < endIndex) {
            if (i >= rects.size) {
                return
            }
            if (rects.size == 0) return

            if (rects[i].top + 2 != wordTop) {
                checkNotNull(page)
                page.setBounds(
                    (wordLeft).roundToInt() - 5,
                    (wordTop).roundToInt(),
                    (wordRight).roundToInt() + 5,
                    (wordBottom).roundToInt()
                )
                page.draw(canvas)
                wordLeft = rects[i].left
                wordTop = rects[i].top + 2
            }

            // Keeps the box's left edge at the leftmost rect seen on the current line, even if a
            // later character sits further left.
            if (wordLeft > rects[i].left) {
                wordLeft = rects[i].left
            }

            wordBottom = rects[i].bottom
            wordRight = rects[i].right
            i++
        }

        // Nothing to highlight; only the clicked word is drawn
        if (startIndex == endIndex) {
            if (wordClicked != null) {
                drawClickedWord(canvas)
            }
        } else {
            // Draws the last line's box, then the clicked word on top of it.
            checkNotNull(page)
            page.setBounds(
                wordLeft.roundToInt(),
                wordTop.roundToInt(),
                wordRight.roundToInt(),
                wordBottom.roundToInt()
            )
            page.draw(canvas)
            if (wordClicked != null) {
                drawClickedWord(canvas)
            }

            // Records the range that was last drawn.
            lastStartIndex = startIndex
            lastEndIndex = endIndex
        }
    }


    /**
     * Finds wordClicked by equality in currentWords and draws nothing if it is absent. The shadow
     * grows horizontally by (length + 2) * 5 px and vertically by 30px; for example, "cat" gets
     * 25px on each side. The text is sized to fit the rect's width, and its baseline sits one
     * third of the rect height above the bottom.
     */
    private fun drawClickedWord(canvas: Canvas) {
        val textPaint = Paint()
        textPaint.color = Color.BLACK
        val page = getDrawable(context, R.drawable.bg_shadow)
        if (currentWords.indexOf(wordClicked) >= 0) {
            val rect: Rect = wordsRect[currentWords.indexOf(wordClicked)]

            Timber.e(
                "TAG rect height " +
                        "${rect.height()} ${rect.flattenToString()} ${rect.exactCenterX()} ${rect.exactCenterY()}"
            )

            checkNotNull(page)
            page.setBounds(
                rect.left - (wordClicked!!.text.length + 2) * 5,
                rect.top - 30,
                rect.right + (wordClicked!!.text.length + 2) * 5,
                rect.bottom + 30
            )
            page.draw(canvas)

            ViewUtils.setTextSizeForWidth(textPaint, rect.width().toFloat(), wordClicked!!.text)

            canvas.drawText(
                wordClicked!!.text,
                rect.left.toFloat(),
                rect.bottom.toFloat() - rect.height() / 3,
                textPaint
            )
        }
    }

    /**
     * A null bitmap draws nothing but still unbinds additionalContentCanvas by setting its bitmap
     * to null.
     */
    private fun drawPageOnCanvas(canvas: Canvas, bitmap: Bitmap?) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0f, 0f, null)
        }
        additionalContentCanvas.setBitmap(bitmap)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Handling order: compute the turn areas lazily, let the listener intercept, then the
        // gesture detector, and finally forward to the listener only if the last gesture was a
        // plain DOWN.
        if (turnPageArea == 0) {
            calculateTurnAreas()
        }

        val isConsumed = viewListener?.onInterceptTouchEvent(event) == true
        return when {
            isConsumed -> true
            gestureDetector.onTouchEvent(event) -> true
            else -> {
                when (previousEvent) {
                    TouchEvents.DOWN -> viewListener?.onTouchEvent(event) ?: false
                    else -> false
                }
            }
        }
    }

    private fun calculateTurnAreas() {
        // Example: a width of 1080 px gives 1080 * 25 / 100 = 270 px per edge.
        turnPageArea = (width * DEFAULT_PERCENT_SCREEN_TURN_AREA / 100)
    }

    /*
     * START GESTURES ****************************************************************************
     */

    override fun onDoubleTap(e: MotionEvent): Boolean =
        getMotionWord(e)?.run {
            // A double tap on a word reports the same onLongClick as a long press. A double tap
            // away from any word returns false.
            viewListener?.onLongClick(this)
            true
        } ?: false

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean =
        if (onBeforeFlip()) {
            checkWordTap(e)
            true
        } else {
            false
        }

    /**
     * Hook that subclasses can override to refuse single taps; by default taps are always
     * accepted.
     */
    protected open fun onBeforeFlip(): Boolean = true

    private fun checkWordTap(e: MotionEvent) {
        getMotionWord(e)?.run {
            viewListener?.onWordClick(this)
        }
    }

    /**
     * Linear scan with inclusive bounds that returns the first hit. Because indexOf matches by
     * equality, two equal Rects both map to the earlier word.
     */
    private fun getMotionWord(motionEvent: MotionEvent): Word? {
        for (rect in wordsRect) {
            if (motionEvent.x >= rect.left && motionEvent.x <= rect.right && motionEvent.y <= rect.bottom && motionEvent.y >= rect.top) {
                return currentWords[wordsRect.indexOf(rect)]
            }
        }
        return null
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any exception thrown while dispatching, including from the touch listener, is swallowed
        // and the event is reported as unhandled.
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            false
        }
    }

    override fun onDown(e: MotionEvent): Boolean {
        previousEvent = TouchEvents.DOWN
        // Returning true makes the detector report ACTION_DOWN as handled, so onTouch consumes it
        // and the view keeps receiving the rest of the gesture.
        return true
    }

    override fun onPause() {}

    override fun onResume() {}

    override fun onShowPress(e: MotionEvent) {}

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Taps inside either edge strip are reported as handled, but nothing flips here.
        return e.x <= turnPageArea || e.x >= width - turnPageArea
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        previousEvent = TouchEvents.SCROLL
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        previousEvent = TouchEvents.LONG_TOUCH
        getMotionWord(e)?.run {
            viewListener?.onLongClick(this)
        }
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // The e1!! assertion throws on a null start event; dispatchTouchEvent catches that
        // exception.
        val xDiff = e2.x - e1!!.x
        val yDiff = e2.y - e1.y
        // A fling counts only if it is mostly horizontal and longer than 100px. Rightward (xDiff >
        // 0) flips backward, leftward flips forward, and a disabled direction is still consumed.
        // Example: xDiff = -150 and yDiff = 40 flips forward.
        if (abs(xDiff) > abs(yDiff)) {
            if (abs(xDiff) > DEFAULT_SWIPE_DISTANCE) {
                if (xDiff > 0) {
                    if (isBackSwipeEnabled) flipPageBackward() else return true
                } else {
                    if (isSwipeEnabled) flipPageForward() else return true
                }
                return true
            }
        }
        return false
    }

    private fun canFlipForward(): Boolean {
        // Left-to-right: forward is allowed until the last page. Right-to-left: forward moves
        // toward page 1, so it needs a page above 1.
        return if (!isRightToLeft) currentPageNumber != totalCountOfPages else currentPageNumber > 1
    }

    private fun canFlipBackward(): Boolean {
        return if (!isRightToLeft) currentPageNumber > 1 else currentPageNumber != totalCountOfPages
    }

    override fun flipPageForward() {
        // After notifying the listener, further forward flips are blocked until unblockPageFlip is
        // called.
        if (canFlipForward() && !isForwardPageFlippingBlocked) {
            onSwipeStarted()
            viewListener?.onSwipeLeft()
            blockPageFlip(true)
        }
    }

    override fun flipPageBackward() {
        // After notifying the listener, further backward flips are blocked until unblockPageFlip
        // is called.
        if (canFlipBackward() && !isBackwardPageFlippingBlocked) {
            onSwipeStarted()
            viewListener?.onSwipeRight()
            blockPageFlip(false)
        }
    }

    protected open fun onSwipeStarted() {}

    /*
     * END GESTURES ******************************************************************************
     */

    override fun requestRedraw() {
        invalidate()
    }

    override fun blockPageFlip(isBlockForwardFlip: Boolean) {
        if (isBlockForwardFlip) {
            isForwardPageFlippingBlocked = true
        } else {
            isBackwardPageFlippingBlocked = true
        }
    }

    override fun unblockPageFlip() {
        isForwardPageFlippingBlocked = false
        isBackwardPageFlippingBlocked = false
    }

    override fun goToNextWord(index: Int) {
        // An index of 0 clears the wrong-word list.
        if (index == 0) {
            clearWrongWordsList()
        }
        wordIndex = index
        invalidate()
    }

    /**
     * Converts each incoming word into this package's Word with an exclusive end, startIndex +
     * text length; for example, "book" at 20 becomes 20..24. No redraw is requested here.
     */
    override fun updateWrongWordsList(wrongWords: List<Pair<com.garreno.readability.stt.model.Word, Boolean>>) {
        clearWrongWordsList()
        for (word in wrongWords) {
            wrongWordsList.add(
                Pair(
                    Word(
                        word.first.text,
                        word.first.startIndex,
                        word.first.startIndex + word.first.text.length
                    ), word.second
                )
            )
        }

    }

    private fun clearWrongWordsList() {
        wrongWordsList.clear()
    }

    override fun highlightText(startIndex: Int, endIndex: Int) {
        // Ranges that start before the current start are ignored, so the highlight only moves
        // forward until resetIndexes or highlightRectList sets startIndex back to 0.
        if (startIndex < this.startIndex) return
        this.startIndex = startIndex
        this.endIndex = endIndex
        invalidate()
    }

    override fun highlightClickedWord(word: Word?, fontSize: Int) {
        wordClicked = word
        // A null word or a font size of 0 both store null.
        wordClickedFontSize = if (word == null || fontSize == 0) {
            null
        } else {
            fontSize
        }
        invalidate()
    }

    override fun enableSwiping(enable: Boolean) {
        isSwipeEnabled = enable
    }

    override fun enableBackSwiping(enable: Boolean) {
        isBackSwipeEnabled = enable
    }

    override fun getCurrentWordRects(): Pair<SymbolRect, SymbolRect>? {
        return getRectsPair(startIndex, endIndex)
    }

    override fun getStartEndRects(
        startIndex: Int,
        endIndex: Int
    ): Pair<SymbolRect, SymbolRect>? {
        // The arguments are not used; the range 0..rects.size always falls into getRectsPair's
        // fallback, which returns the last two rects.
        return getRectsPair(0, rects.size)
    }

    override fun resetIndexes() {
        startIndex = 0
        endIndex = 0
    }

    /**
     * Searches the rects that share the target's top and bottom for one whose left matches (the
     * start) and one whose right matches (the end). Later matches overwrite earlier ones, and
     * indexOf returns the first equal rect. The word index comes from rounding the target out and
     * looking it up in wordsRect; it is -1 if there is no match.
     */
    override fun resumeFromRect(rectangle: RectF?) {
        rectangle?.let { startingRect ->
            startingRectF = startingRect
            var startIndex: Int? = null
            var endIndex: Int? = null
            val rectList = rects
            rectList
                .filter { it.top == startingRect.top && it.bottom == startingRect.bottom }
                .forEach { filteredRect ->
                    if (filteredRect.left == startingRect.left) {
                        startIndex = rects.indexOf(filteredRect)
                    }
                    if (filteredRect.right == startingRect.right) {
                        endIndex = rects.indexOf(filteredRect)
                    }
                }

            if (startIndex != null && endIndex != null && startIndex!! < rects.size && endIndex!! < rects.size) {
                val wordIndex = wordsRect.indexOf(Rect().also { startingRect.roundOut(it) })
                // Runs on the main dispatcher; startingRectF is cleared only here, after both
                // indices were found.
                CoroutineScope(Dispatchers.Main).launch {
                    // let the first onDraw happen before moving to the resumed rect
                    delay(100)
                    viewListener?.advanceToIndex(wordIndex)
                    highlightText(startIndex!!, endIndex!!)
                    startingRectF = null
                }
            }
        }
    }

    /**
     * Returns null when rects is empty. Both indices must be below lastIndex, otherwise the last
     * two rects are returned; with a single rect, both halves are rects[0].
     */
    private fun getRectsPair(
        startIndex: Int,
        endIndex: Int
    ): Pair<SymbolRect, SymbolRect>? {
        val lastIndex = rects.lastIndex
        return if (lastIndex < 0) {
            null
        } else {
            if (startIndex < lastIndex && endIndex < lastIndex) Pair(
                rects[startIndex],
                rects[endIndex]
            )
            else Pair(rects[maxOf(lastIndex - 1, 0)], rects[lastIndex])
        }
    }

    /**
     * Resets the range, replaces rects and rebuilds both parallel word lists. An empty rect array
     * returns before resumeFromRect runs.
     */
    override fun highlightRectList(symbolRects: Array<SymbolRect>, wordsList: ArrayList<Word>) {
        startIndex = 0
        endIndex = 0
        rects = symbolRects
        currentWords.clear()
        wordsRect.clear()
        if (rects.size == 0) {
            return
        }
        for (word in wordsList) {
            // This return also skips the resumeFromRect call at the end. A startIndex equal to
            // rects.size is clamped to the last rect.
            if (word.startIndex > rects.size) return
            val firstRect = if (word.startIndex >= rects.size) {
                rects[rects.lastIndex]
            } else rects[word.startIndex]
            // endIndex is exclusive, so a word's last character is at endIndex - 1. The word's
            // rect runs from its first character's left/top to its last character's right/bottom.
            val lastRect = if (word.endIndex >= rects.size) rects[rects.lastIndex]
            else rects[word.endIndex - 1]
            wordsRect.add(
                Rect(
                    firstRect.left.roundToInt(),
                    firstRect.top.roundToInt(),
                    lastRect.right.roundToInt(),
                    lastRect.bottom.roundToInt()
                )
            )
            currentWords.add(word)
        }

        resumeFromRect(startingRectF)
    }


    private enum class TouchEvents {
        DEFAULT, SCROLL, DOWN, LONG_TOUCH
    }

    companion object {
        private const val DEFAULT_PAGE_NUM = 1
        private const val DEFAULT_PERCENT_SCREEN_TURN_AREA = 25
        /**
         * The swipe distance is in pixels and the turn area is a percentage of the view width.
         */
        private const val DEFAULT_SWIPE_DISTANCE = 100
        private const val YELLOW_TAG = "roundedYellow"
    }
}
