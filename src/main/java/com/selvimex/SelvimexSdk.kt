package com.selvimex

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import java.io.IOException
import java.io.Serializable
import java.nio.channels.SeekableByteChannel
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap

/**
 * Main entry point of the Selvimex Android SDK library.
 *
 * This class provides APIs for reading of epub books and interacting with the native code.
 *
 * Before interaction with the book, you should call with {@link #SelvimexSdk(Context, SelvimexConfig)} constructor and
 * provide platform-specific configurations and keys.
 * After that, you need to call {@link #openDocument(String)} with the path
 * to an epub file. You then should use bitmap provider system
 * for displaying book.
 *
 * To listen for events from the SDK you can implement some listeners and assign them one by one.
 *
 * Book navigation is performed via {@link #openPage(int)}, {@link #openPreviousPage()} and {@link #openNextPage()} methods.
 *
 * After interaction with the book, you should call {@link #closeDocument()}.
 */
class SelvimexSdk {
    companion object {
        const val MSG_PAGES_COUNTED             = 1
        const val MSG_CONTENT_UPDATED           = MSG_PAGES_COUNTED + 1
        const val MSG_CHAPTER_LOADED            = MSG_CONTENT_UPDATED + 1
        /**
         * Skips one value, so this is 5. All MSG_ values must stay distinct because handleMessage
         * dispatches on them.
         */
        const val MSG_LINK_CLICKED              = MSG_CHAPTER_LOADED + 2
        const val MSG_SEARCH_CHAPTER_FINISHED   = MSG_LINK_CLICKED + 1
        const val MSG_SEARCH_FINISHED           = MSG_SEARCH_CHAPTER_FINISHED + 1
        const val MSG_VIDEO_FOUND               = MSG_SEARCH_FINISHED + 1
        const val MSG_AUDIO_FOUND               = MSG_VIDEO_FOUND + 1
        const val MSG_IMAGE_CLICKED             = MSG_AUDIO_FOUND + 1
        const val MSG_CHAPTER_LOADING_STARTED   = MSG_IMAGE_CLICKED + 1
        const val MSG_BOOKMARK_FOUND            = MSG_CHAPTER_LOADING_STARTED + 1
        const val MSG_CFIES_HIGHLIGHTING        = MSG_BOOKMARK_FOUND + 1
        const val MSG_SINGLE_CFI_HIGHLIGHTED    = MSG_CFIES_HIGHLIGHTING + 1

        const val KEY_DOC_READY_CHAPTER         = "doc_ready_chapter"
        const val KEY_DOC_READY_KOEF            = "doc_ready_koef"
        const val KEY_LINK_CLICK_URL            = "link_click_url"
        const val KEY_SEARCH_TEXT               = "search_text"
        const val KEY_SEARCH_CHAPTER_INDEX      = "search_chapter_index"
        const val KEY_SEARCH_ENDED_RESULTS      = "search_ended_results"
        const val KEY_SEARCH_ENDED_FAILED       = "search_ended_failed"
        const val KEY_VIDEO_FOUND_MAP           = "video_found_map"
        const val KEY_AUDIO_FOUND_MAP           = "audio_found_map"
        const val KEY_IMAGE_CLICK_BITMAP        = "image_click_bitmap"
        const val KEY_IMAGE_CLICK_BACKGROUND    = "image_click_background"
        const val KEY_DISPLAY_POSITION          = "display_position"
        const val KEY_HIGHLIGHT_BOXES           = "highlight_boxes"
        const val KEY_SINGLE_CFI_HIGHLIGHTED    = "single_cfi_highlighted"

        const val DEFAULT_BACKGROUND_COLOR      = 0xFF222222.toInt()
        const val UNSET_COLOR                   = 0xFFFFFFFF.toInt()

        @JvmField
        val TAG: String = SelvimexSdk::class.java.simpleName

        init {
            System.loadLibrary("skia_android")
            System.loadLibrary("selvimex")
        }
    }

    val context: Context
        get() = mContext

    /**
     * Available positions of the content bitmap.
     */
    enum class EPUBBitmapPosition {
        EPUBBitmapPositionNone,
        EPUBBitmapPositionLeft,
        EPUBBitmapPositionCenter,
        EPUBBitmapPositionRight;

        /**
         * The ordinal is what the native side receives, so entries must not be reordered.
         */
        fun toInt(): Int {
            return ordinal
        }

        companion object {
            /**
             * Maps a native position index back to the enum. An out-of-range value yields
             * EPUBBitmapPositionNone instead of throwing.
             */
            internal fun fromInt(value: Int): EPUBBitmapPosition {
                for (i in values())
                    if (i.ordinal == value)
                        return i
                return EPUBBitmapPositionNone
            }
        }
    }

    /**
     * Appearance modes of the reader.
     */
    enum class EPUBAppearanceMode {
        EPUBAppearanceModeNormal,
        EPUBAppearanceModeNight;

        fun toInt(): Int {
            return ordinal
        }
    }

    /**
     * Book display mode types.
     */
    enum class DisplayMode {
        EPUBDisplayModeNone,
        EPUBDisplayModeSingle,
        EPUBDisplayModeDouble
    }

    /**
     * Metadata entries.
     */
    enum class EPUBMetadata(val typeName: String) {
        ID("ID"),
        Title("Title"),
        Creator("Creator"),
        Contrib("Contrib"),
        Subject("Subject"),
        Publisher("Publisher"),
        Description("Description"),
        Date("Date"),
        Type("Type"),
        Format("Format"),
        Source("Source"),
        Lang("Lang"),
        Relation("Relation"),
        Coverage("Coverage"),
        Rights("Rights"),
        Meta("Meta");

        fun getName(): String {
            return typeName
        }
    }

    interface BookmarkListener {
        /**
         * Called when a bookmark is found on the current page.
         */
        fun onBookmarkFoundOnPage()
    }

    /**
     * Common listener for events that don't fit other specialized listeners.
     */
    interface EventsListener {

        /**
         * Called when initialization stage is complete.
         */
        fun onInitializationComplete()

        /**
         * Called when page bitmap data needs to be registered.
         * App should call {@link #registerBitmap(EPUBBitmapPosition, Bitmap)} method with corresponding {@link EPUBBitmapPosition}.
         */
        fun doRegisterBitmaps()

        /**
         * Sent on content update events.
         */
        fun onContentUpdated(position: EPUBBitmapPosition)

        /**
         * Called when pagination is finished.
         *
         * @param pageCount - number of pages.
         */
        fun onPagesCounted(pageCount: Int)

        /**
         * Called when link is clicked.
         */
        fun onLinkClicked(url: String)

        /**
         * Called when chapter is ready.
         */
        fun onChapterLoaded(chapterIndex: Int)

        /**
         * Called when chapter is loading.
         */
        fun onChapterLoadingStarted()
    }

    /**
     * Listener for search events.
     */
    interface SearchListener {

        /**
         * Called when search is finished.
         *
         * @param searchText - search query that completed.
         * @param results - search results with corresponding bitmap positions via the search query.
         */
        fun onSearchFinished(searchText: String?, results: Map<Int, Array<RectF>>?)

        /**
         * Called when search is finished to retrieve results for the specific chapter.
         *
         * @param chapterIndex - index of the searched chapter.
         * @param searchText - search query that completed.
         * @param results - search results with corresponding bitmap positions via the search query.
         */
        fun onSearchFinishedInChapter(chapterIndex: Int, searchText: String, results: Map<Int, Array<RectF>>?)
    }

    /**
     * Listener for CFI highlighting events.
     */
    interface CfiListener {
        fun onCfiesHighlighting(highlightBoxes: Array<HighlightBox>)

        /**
         * Called when a single CFI highlight happen
         *
         * @param cfi - highlighted CFI.
         */
        @Deprecated("Use createCfiSelectedText() to get cfi value")
        fun onSingleCfiHighlighted(cfi: String) {}
    }

    /**
     * Listener for media events.
     */
    interface MediaListener {

        /**
         * Called when video content is found.
         * Passes video items map to the host app.
         */
        fun onVideoFound(videoMap: Map<Int, Array<VideoContent>>)

        /**
         * Called when audio content is found.
         * Passes audio items map to the host app.
         */
        fun onAudioFound(audioMap: Map<Int, Array<AudioContent>>)
    }

    /**
     * Listener for image events.
     */
    interface ImageListener {

        /**
         * Called when image is clicked.
         *
         * @param image  - Tapped image bitmap.
         * @param isBackground  - Whether the tapped image is a background.
         */
        fun onImageClicked(image: Bitmap, isBackground: Boolean)
    }

    /**
     * Returns table of contents.
     *
     * @return map that contains the ToC tree flattened into link -> name pairs
     */
    fun tableOfContents(): Map<String, String> {
        // LinkedHashMap keeps depth-first pre-order of the tree. A link that appears twice keeps
        // its first position with the last name written.
        val toc = LinkedHashMap<String, String>()
        if (contentsTree != null) {
            val nodes = contentsTree?.list
            nodes?.forEach { n -> addTocEntries(n, toc) }
        }
        return toc
    }

    @Deprecated("Use {@link #setTextColor(int)} instead.")
    fun setFontColor(color: Int) {
        setTextColor(color)
    }

    @Deprecated("Use {@link #resetTextColor()} instead.")
    fun setFontColorDefault() {
        resetTextColor()
    }

    @Deprecated("Use {@link #resetBackgroundColor()} instead.")
    fun setBackgroundColorDefault() {
        resetBackgroundColor()
    }

    @Deprecated("Use {@link #enableOpeningURLs(boolean)} instead.")
    fun setIgnoreUrls(ignored: Boolean) {
        // Inverts the flag: ignoring URLs means opening them is disabled.
        enableOpeningURLs(!ignored)
    }

    /**
     * Returns the number of pages in whole book.
     */
    fun totalPagesCount(): Int {
        return getTotalPageCount()
    }

    /**
     * Returns the current page number.
     */
    fun currentPageNumber(): Int {
        return currentPage
    }

    /**
     * Gets text of the current page.
     *
     * @param isFullTextFromPage - flag what to get from page: whole page whether start of it.
     * @return current page text
     */
    fun getCurrentPageText(isFullTextFromPage: Boolean): String {
        return getPageText(EPUBBitmapPosition.EPUBBitmapPositionCenter, isFullTextFromPage)
    }

    /**
     * Gets symbols of the current page.
     *
     * @param isFullTextFromPage - flag what to get from page: whole page whether start of it.
     * @return current page symbols or null
     */
    fun getCurrentPageSymbols(isFullTextFromPage: Boolean): Array<SymbolRect>? {
        return getPageSymbols(EPUBBitmapPosition.EPUBBitmapPositionCenter, isFullTextFromPage)
    }

    /**
     * Returns the current chapter page number.
     */
    fun currentChapterPage(): Int {
        return getCurrentChapterPage()
    }

    /**
     * Returns the current chapter index.
     */
    fun currentChapterIndex(): Int {
        return getCurrentChapterIndex()
    }

    /**
     * Returns the current chapter name.
     */
    fun currentChapterName(): String {
        return getCurrentChapterTitle()
    }

    /**
     * Returns the title of a chapter by the given index.
     */
    fun getChapterNameByIndex(index: Int): String {
        return getChapterTitleByIndex(index)
    }

    /**
     * Returns the number of pages that chapter have by the given index.
     */
    external fun getChapterPageCount(index: Int): Int

    /**
     * Returns the text of chapter by the given index.
     */
    fun getChapterText(index: Int): String {
        return getText(index)
    }

    /**
     * Returns whether the book is vertical.
     */
    fun isBookPageWithVerticalText(): Boolean {
        return isBookVerticalText()
    }

    /**
     * Returns whether the current page is fixed viewport.
     */
    fun isBookPageFixedViewport(): Boolean {
        return isBookFixedViewport()
    }

    /**
     * Returns whether the text is right-to-left.
     */
    fun textRtl(): Boolean {
        return isTextRtl()
    }

    private lateinit var mContext: Context
    private lateinit var assetManager: AssetManager
    var mVersionCode: Int = 0
    var mContextPtr: Long = 0
    var mControllerPtr: Long = 0
    var mDpi: Int = 0
    var mSearchListener: SearchListener? = null
    var mEventsListener: EventsListener? = null
    var mMediaListener: MediaListener? = null
    var mImageListener: ImageListener? = null
    var mBookmarkListener: BookmarkListener? = null
    var mDataPath: String? = null
    var mUseCustomFonts: Boolean = false
    var mFileData: ByteArray? = null

    private var preprocessingEnabled: Boolean = false
    private var contentsTree: ContentsTree<String, String>? = null
    private var searchResults: ConcurrentHashMap<Int, Array<RectF>>? = null
    private var handler: Handler? = null
    private var cfiListener: CfiListener? = null
    private var currentPage: Int = 0
    private var displayMode: DisplayMode? = null
    /**
     * Step used by the parameterless increaseFont and decreaseFont; the config constructor
     * overrides it.
     */
    private var fontSizeStep: Int = 2
    /**
     * UNSET_COLOR.toLong() (-1) means no user color. Values set later are masked to non-negative
     * 32-bit numbers.
     */
    private var textColor: Long = UNSET_COLOR.toLong()
    private var backgroundColor: Long = UNSET_COLOR.toLong()
    private var documentOpened: Boolean = false
    /**
     * Starts true so updatePageNumber accepts pages before any font change.
     */
    private var pageCountReady: Boolean = true
    private var alwaysSinglePage: Boolean = false
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    /**
     * Colors from the config are applied after init. UNSET_COLOR.toLong() marks "use the native
     * default". Any other value is narrowed to its low 32 bits and sent as ARGB.
     */
    constructor(context: Context, config: SelvimexConfig) {
        initContext(context)

        assetManager = context.assets
        mDataPath = config.dataPath;
        fontSizeStep = config.fontSizeStep
        alwaysSinglePage  = config.alwaysSinglePage

        mUseCustomFonts = config.useCustomFonts
        init(assetManager, config.userName, config.userApp, config.userKey)
        setCustomFonts(FontConfig())
        enableUrls(config.enableUrls)

        textColor = config.textColor
        if (textColor == UNSET_COLOR.toLong()) {
            setDefaultFontColor()
        } else {
            setTextColor(textColor.toInt())
        }

        backgroundColor = config.backgroundColor
        if (backgroundColor == UNSET_COLOR.toLong()) {
            setDefaultBackgroundColor()
        } else {
            setBackgroundColor(backgroundColor.toInt())
        }
    }

    @Deprecated("Use SelvimexSdk(Context, SelvimexConfig) instead.")
    constructor(context: Context, dataPath: String, userName: String, userInfo: String, userKey: String) {
        initContext(context)

        assetManager = context.assets
        mDataPath = dataPath
        mUseCustomFonts = false
        init(assetManager, userName, userInfo, userKey)
        enableUrls(false)
    }

    /**
     * DEFAULT_BACKGROUND_COLOR is split into channels: red, green and blue are each 0x22 and alpha
     * is 0xFF.
     */
    private fun applyDefaultBackgroundColor() {
        setBackgroundColor(Color.red(DEFAULT_BACKGROUND_COLOR),
                Color.green(DEFAULT_BACKGROUND_COLOR),
                Color.blue(DEFAULT_BACKGROUND_COLOR),
                Color.alpha(DEFAULT_BACKGROUND_COLOR))
    }

    private fun initContext(context: Context) {
        val metrics = context.resources.displayMetrics

        mContext = context
        mDpi = metrics.densityDpi

        // Stays 0 when the package lookup fails, so later code always sees a defined value.
        mVersionCode = 0
        try {
            val packInfo = mContext.packageManager.getPackageInfo(context.packageName, 0)
            mVersionCode = packInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        preprocessingEnabled = false
        searchResults = ConcurrentHashMap<Int, Array<RectF>>()

        // Bound to the main looper, so every listener callback below runs on the main thread. It
        // does not matter which thread the native side used to post the message.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // pageCountReady must be set before updatePageNumber, which ignores the native
                    // page while the flag is false.
                    MSG_PAGES_COUNTED -> {
                        pageCountReady = true
                        updatePageNumber()
                        mEventsListener?.onPagesCounted(getTotalPageCount())
                    }
                    MSG_CONTENT_UPDATED -> {
                        val position = msg.data.getInt(KEY_DISPLAY_POSITION)
                        mEventsListener?.onContentUpdated(EPUBBitmapPosition.fromInt(position))
                    }
                    MSG_CHAPTER_LOADED -> {
                        val index = msg.data.getInt(KEY_DOC_READY_CHAPTER)
                        // updateDisplays runs before the listener is told, so the listener sees
                        // displays already updated for the chapter.
                        val koef = msg.data.getFloat(KEY_DOC_READY_KOEF)
                        updateDisplays(index, koef)
                        mEventsListener?.onChapterLoaded(index)
                    }
                    MSG_LINK_CLICKED -> {
                        val url = msg.data.getString(KEY_LINK_CLICK_URL)
                            // A message without a URL is dropped rather than passed as null.
                            url?.let { mEventsListener?.onLinkClicked(it) }
                    }
                    MSG_SEARCH_CHAPTER_FINISHED -> {
                        val chapterIndex = msg.data.getInt(KEY_SEARCH_CHAPTER_INDEX)
                        val searchText = msg.data.getString(KEY_SEARCH_TEXT)
                        // Each chapter's hits are merged into searchResults, so
                        // MSG_SEARCH_FINISHED can report the whole book at once. A page index seen
                        // in two chapters keeps the later chapter's rects.
                        val results = msg.data.getSerializable(KEY_SEARCH_ENDED_RESULTS) as ConcurrentHashMap<Int, Array<RectF>>
                        searchResults?.putAll(results)
                        val failed = msg.data.getBoolean(KEY_SEARCH_ENDED_FAILED)
                        searchText?.let { mSearchListener?.onSearchFinishedInChapter(chapterIndex, it, results) }
                    }
                    MSG_SEARCH_FINISHED -> {
                        val searchText = msg.data.getString(KEY_SEARCH_TEXT)
                        // The listener gets the live searchResults map, and it is cleared right
                        // after this call returns. A listener that keeps results past the callback
                        // has to copy them first.
                        mSearchListener?.onSearchFinished(searchText, searchResults)
                        searchResults?.clear()
                    }
                    MSG_VIDEO_FOUND -> {
                        val videoMap = msg.data.getSerializable(KEY_VIDEO_FOUND_MAP) as HashMap<Int, Array<VideoContent>>
                        mMediaListener?.onVideoFound(videoMap)
                    }
                    MSG_AUDIO_FOUND -> {
                        val audioMap = msg.data.getSerializable(KEY_AUDIO_FOUND_MAP) as HashMap<Int, Array<AudioContent>>
                        mMediaListener?.onAudioFound(audioMap)
                    }
                    MSG_IMAGE_CLICKED -> {
                        val bitmap = msg.data.getParcelable(KEY_IMAGE_CLICK_BITMAP) as Bitmap?
                        val isBackground = msg.data.getBoolean(KEY_IMAGE_CLICK_BACKGROUND)
                        // No bitmap means no callback.
                        bitmap?.let { mImageListener?.onImageClicked(it, isBackground) }
                    }
                    MSG_CHAPTER_LOADING_STARTED -> mEventsListener?.onChapterLoadingStarted()
                    MSG_BOOKMARK_FOUND -> mBookmarkListener?.onBookmarkFoundOnPage()
                    MSG_CFIES_HIGHLIGHTING -> {
                        val highlightBoxArray = msg.data.getSerializable(KEY_HIGHLIGHT_BOXES) as Array<HighlightBox>
                        cfiListener?.onCfiesHighlighting(highlightBoxArray)
                    }
                    MSG_SINGLE_CFI_HIGHLIGHTED -> {
                        val cfi = msg.data.getString(KEY_SINGLE_CFI_HIGHLIGHTED)
                        cfi?.let { cfiListener?.onSingleCfiHighlighted(it) }
                    }
                }
            }
        }
    }

    /**
     * Recursive pre-order walk: a node is recorded before its children.
     */
    private fun addTocEntries(node: ContentsTree.Node<String, String>, toc: MutableMap<String, String>) {
        toc[node.key] = node.data
        for (child in node.children) {
            addTocEntries(child, toc)
        }
    }

    // In double page mode the results of each even page are shifted to the right half
    // and merged into the preceding page.
    private fun mergeDoublePageResults(results: MutableMap<Int, Array<RectF>>) {
        for (entry in results.entries) {
            if (entry.key % 2 == 0) {
                val rects = entry.value
                // offsetTo moves the rect and keeps its width and height; viewWidth / 2 is integer
                // division.
                rects.forEach { it.offsetTo(it.left + (viewWidth / 2).toFloat(), it.top) }

                val previousRects = results[entry.key - 1]
                val newRects = ArrayList<RectF>()
                previousRects?.let { newRects.addAll(it) }
                rects.forEach { newRects.add(it) }

                results[entry.key - 1] = newRects.toTypedArray()
                entry.setValue(emptyArray<RectF>())
            }
        }
    }

    /**
     * Mutates the given boxes in place. Every rect of a box on an even global page moves right by
     * viewWidth / 2, the width of one half in double mode, so callers holding the array see
     * shifted values. Odd pages stay where they are.
     */
    private fun shiftHighlightBoxesForDoublePage(highlightBoxArray: Array<HighlightBox>) {
        val evenPageHighlightBoxList = ArrayList<HighlightBox>()
        for (highlightBox in highlightBoxArray) {
            if (highlightBox.globalPage % 2 == 0) {
                evenPageHighlightBoxList.add(highlightBox)
            }
        }

        for (highlightBox in evenPageHighlightBoxList) {
            for (rects in highlightBox.cfiPositionsMap.values) {
                for (rect in rects) {
                    rect.offsetTo(rect.left + viewWidth / 2, rect.top)
                }
            }
        }
    }

    /**
     * Packs both symbols as [x, y, width, height] each, begin in slots 0–3 and end in 4–7. Float
     * coordinates are truncated toward zero by toInt.
     */
    private fun toBorderPositions(beginSymbolRect: SymbolRect, endSymbolRect: SymbolRect): IntArray {
        val borderPositions = IntArray(8)

        borderPositions[0] = beginSymbolRect.left.toInt()
        borderPositions[1] = beginSymbolRect.top.toInt()
        borderPositions[2] = (beginSymbolRect.right - beginSymbolRect.left).toInt()
        borderPositions[3] = (beginSymbolRect.bottom - beginSymbolRect.top).toInt()

        borderPositions[4] = endSymbolRect.left.toInt()
        borderPositions[5] = endSymbolRect.top.toInt()
        borderPositions[6] = (endSymbolRect.right - endSymbolRect.left).toInt()
        borderPositions[7] = (endSymbolRect.bottom - endSymbolRect.top).toInt()

        return borderPositions
    }

    private fun getPageSymbols(position: EPUBBitmapPosition, isFullTextFromPage: Boolean): Array<SymbolRect>? {
        val symbolsSet = getTextSymbols(position.toInt(), isFullTextFromPage)
        var page = getCurrentChapterPage()

        if (symbolsSet != null) {
            // Single mode returns the chapter page's symbols directly. Otherwise, including before
            // any size is set, the double-page pairing below is used.
            if (displayMode == DisplayMode.EPUBDisplayModeSingle) {
                return symbolsSet[page]
            } else {
                // In double mode the left page is even for left-to-right text, so an odd chapter
                // page is the right page of its spread: page 3 reads pages 2 and 3. Right-to-left
                // text uses page and page + 1 as they are.
                if (!isTextRtl() && page % 2 != 0)
                    page--
                val leftSymbols = symbolsSet[page]
                page++
                val rightSymbols = symbolsSet[page]

                // Returns the left page alone, or left followed by right. If the left page has no
                // symbols the result is null, even when the right page has some.
                if (rightSymbols == null && leftSymbols != null) {
                    return leftSymbols
                } else {
                    if (leftSymbols != null) {
                        val rightSymbolsLength = (rightSymbols?.size ?: 0)
                        val combinedSymbols = Arrays.copyOf(leftSymbols, leftSymbols.size + rightSymbolsLength)
                        if (rightSymbols != null) {
                            System.arraycopy(rightSymbols, 0, combinedSymbols, leftSymbols.size, rightSymbolsLength)
                        }
                        return combinedSymbols
                    }
                }
            }
        }
        return null
    }

    /**
     * The new entry is attached under the node found for baseLink. Nothing happens when no
     * document tree exists.
     */
    private fun addToCItem(link: String, name: String, baseLink: String) {
        contentsTree?.let {
            val baseNode = it.get(baseLink)
            it.add(baseNode, link, name)
        }
    }

    private fun anchorClicked(url: String) {
        val bundle = Bundle()
        bundle.putString(KEY_LINK_CLICK_URL, url)

        val msg = Message()
        msg.data = bundle
        msg.what = MSG_LINK_CLICKED

        handler?.sendMessage(msg)
    }

    private fun audioFound(audioMap: HashMap<Int?, Array<AudioContent?>?>) {
        val bundle = Bundle()
        bundle.putSerializable(KEY_AUDIO_FOUND_MAP, audioMap)

        val msg = Message()
        msg.data = bundle
        msg.what = MSG_AUDIO_FOUND

        handler?.sendMessage(msg)
    }

    private fun applyWhiteFontColor() {
        setFontColor(Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE), Color.alpha(Color.WHITE))
    }

    private fun bookmarkFoundOnPage() {
        val msg = Message()
        msg.what = MSG_BOOKMARK_FOUND

        handler?.sendMessage(msg)
    }

    /**
     * currentPage changes only for a positive native page and only when pagination is not pending.
     * While a font change is repaginating, the last known page is kept, and updateContent reopens
     * that page.
     */
    private fun updatePageNumber() {
        val page = getPage()
        if (page > 0 && pageCountReady) {
            currentPage = page
        }
    }

    private fun chapterLoadingStarted() {
        val msg = Message()
        msg.what = MSG_CHAPTER_LOADING_STARTED

        handler?.sendMessage(msg)
    }

    private fun chapterReady(chapter: Int, koef: Float) {
        val bundle = Bundle()
        bundle.putInt(KEY_DOC_READY_CHAPTER, chapter)
        bundle.putFloat(KEY_DOC_READY_KOEF, koef)

        val msg = Message()
        msg.data = bundle
        msg.what = MSG_CHAPTER_LOADED

        handler?.sendMessage(msg)
    }

    private external fun closeDocumentFile()

    private external fun decreaseFont(step: Int)

    private external fun enableUrls(enable: Boolean)

    private external fun enableUserFonts(enable: Boolean)

    private external fun free()

    private external fun getCfiHighlightRects(cfi: String): Array<HighlightBox>?

    private external fun getChapterTitleByIndex(chapterIndex: Int): String

    private external fun getCurrentChapterIndex(): Int

    private external fun getCurrentChapterPage(): Int

    private external fun getCurrentChapterTitle(): String

    private external fun getCurrentFontSize(): Int

    private external fun getDataMeta(typeIndex: Int): String

    private external fun getDocumentLanguage(): String

    private external fun getDocumentTitle(): String

    private external fun getFileMeta(typeIndex: Int): String

    private external fun getLineSpacing(): Float

    /**
     * Used heap is total minus free; -1 is returned if the runtime query throws.
     */
    private fun getMemoryUsed(): Long {
        try {
            val runtime = Runtime.getRuntime()
            val freeMemory = runtime.freeMemory()
            return runtime.totalMemory() - freeMemory
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return -1
    }

    private external fun getPage(): Int

    private external fun getPerformanceReport(): String

    private external fun getSelectionText(): String

    private external fun getText(chapterIndex: Int): String

    private external fun getTextSymbols(position: Int, isFullTextFromPage: Boolean): HashMap<Int, Array<SymbolRect>>?

    private external fun getToCTree()

    private external fun getTotalPageCount(): Int

    private fun getVideoSize(videoPath: String): IntArray {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoPath)
        // Returns [width, height]. If either metadata key is missing, extractMetadata yields null
        // and Integer.valueOf throws NumberFormatException.
        return intArrayOf(Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)))
    }

    private fun imageClicked(imagePath: String, isBackground: Boolean) {
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888

        // decodeFile returns null when the file cannot be decoded. The handler then drops the
        // message and the image listener is not called.
        val bitmap = BitmapFactory.decodeFile(imagePath, options)

        val bundle = Bundle()
        bundle.putParcelable(KEY_IMAGE_CLICK_BITMAP, bitmap)
        bundle.putBoolean(KEY_IMAGE_CLICK_BACKGROUND, isBackground)

        val msg = Message()
        msg.data = bundle
        msg.what = MSG_IMAGE_CLICKED

        handler?.sendMessage(msg)
    }

    private fun imageClicked(imageData: IntArray, width: Int, height: Int, isBackground: Boolean) {
        // Builds an ARGB_8888 bitmap from packed pixels; imageData needs at least width × height
        // entries.
        val bitmap = Bitmap.createBitmap(imageData, width, height, Bitmap.Config.ARGB_8888)

        val bundle = Bundle()
        bundle.putParcelable(KEY_IMAGE_CLICK_BITMAP, bitmap)
        bundle.putBoolean(KEY_IMAGE_CLICK_BACKGROUND, isBackground)

        val msg = Message()
        msg.data = bundle
        msg.what = MSG_IMAGE_CLICKED

        handler?.sendMessage(msg)
    }

    private external fun increaseFont(step: Int)

    private external fun init(manager: AssetManager, userName: String, userInfo: String, userKey: String)

    private fun initDisplay() {
        mEventsListener?.doRegisterBitmaps()
        mEventsListener?.onInitializationComplete()
    }

    private external fun initFonts(manager: AssetManager, path: String, reload: Boolean)

    private fun invalidateRequest(displayPosition: Int) {
        updatePageNumber()

        val bundle = Bundle()
        bundle.putInt(KEY_DISPLAY_POSITION, displayPosition)

        val msg = Message()
        msg.data = bundle
        msg.what = MSG_CONTENT_UPDATED

        handler?.sendMessage(msg)
    }

    private external fun isBookFixedViewport(): Boolean

    private external fun isBookVerticalText(): Boolean

    private external fun isTextRtl(): Boolean

    private external fun nextPage()

    private fun onPageCount() {
        // Posts with no data; the handler re-reads the total from native code.
        handler?.sendEmptyMessage(MSG_PAGES_COUNTED)
    }

    private external fun openDocumentData(filePath: String)

    private external fun openDocumentFile(filePath: String)

    private external fun openDocumentStream(fileName: String, seekableByteChannel: SeekableByteChannel)

    private external fun openToC(link: String)

    private external fun previousPage()

    private external fun registerBitmap(position: Int, bitmap: Bitmap)

    private external fun replaceBitmap(position: Int, bitmap: Bitmap)

    private external fun searchAllChapters(text: String)

    private external fun searchCancel()

    private external fun searchCurrentChapter(text: String)

    private fun searchFinish(query: String) {
        val bundle = Bundle()
        bundle.putString(KEY_SEARCH_TEXT, query)

        val msg = Message()
        msg.data = bundle
        msg.what = MSG_SEARCH_FINISHED

        handler?.sendMessage(msg)
    }

    /**
     * Unpacks native search output for one chapter. searchData holds (page, rectCount) pairs and
     * results holds four floats per rect (left, top, right, bottom), read in one running sequence
     * across all pages. Example: searchData [3, 2, 4, 1] with 12 floats gives page 3 the first two
     * rects and page 4 the third. searchData must have even length and results at least 4 × the
     * sum of the counts.
     */
    private fun searchResult(chapterIndex: Int, query: String, searchData: IntArray, results: FloatArray, failed: Boolean) {
        val chapterResults = ConcurrentHashMap<Int, Array<RectF>>()
        // g counts rects over the whole chapter, not per page, so it is not reset when i moves to
        // the next pair.
        var g = 0
        var i = 0
        while (i < searchData.size) {
            val rectCount = searchData[i + 1]
            val pageRects = Array<RectF>(rectCount) { RectF() }
            for (j in 0 until rectCount) {
                pageRects[j].left = results[g * 4]
                pageRects[j].top = results[g * 4 + 1]
                pageRects[j].right = results[g * 4 + 2]
                pageRects[j].bottom = results[g * 4 + 3]
                g++
            }
            chapterResults[searchData[i]] = pageRects
            i += 2
        }

        // Merging happens on the native callback side before posting, so listeners only ever see
        // the merged layout.
        if (displayMode == DisplayMode.EPUBDisplayModeDouble) {
            mergeDoublePageResults(chapterResults)
        }

        val bundle = Bundle()
        bundle.putInt(KEY_SEARCH_CHAPTER_INDEX, chapterIndex)
        bundle.putString(KEY_SEARCH_TEXT, query)
        bundle.putSerializable(KEY_SEARCH_ENDED_RESULTS, chapterResults)
        // The failure flag travels with the results in the same message.
        bundle.putBoolean(KEY_SEARCH_ENDED_FAILED, failed)

        val msg = Message()
        msg.data = bundle
        msg.what = MSG_SEARCH_CHAPTER_FINISHED

        handler?.sendMessage(msg)
    }

    private external fun setBackgroundColor(red: Int, green: Int, blue: Int, alpha: Int)

    private external fun setCachePath(path: String)

    private external fun setCurrentFontSize(size: Int, reload: Boolean)

    /*
     * Sets custom fonts config.
     *
     * @param fontConfig input instance.
     * @param doReload should reload page after changes or not.
     */
    fun setCustomFonts(fontConfig: FontConfig, doReload: Boolean = false) {
        initFonts(assetManager, fontConfig.fontsResource, doReload)
    }

    /*
     * Sets custom font line spacing.
     *
     * @param lineSpacing new line spacing value.
     * @param doReload should reload page after changes or not.
     */
    fun setCustomLineSpacing(lineSpacing: Float, doReload: Boolean = false) {
        setLineSpacing(lineSpacing, doReload)
    }

    private external fun setDefaultBackgroundColor()

    private external fun setDefaultFontColor()

    /*
     * Sets new master stylesheet.
     *
     * @param masterCss any CSS styles for defaults rendering.
     * @param doReload should reload page after changes or not.
     */
    fun setDefaultStyles(masterCss: String, doReload: Boolean = true) {
        setMasterCss(masterCss, doReload)
    }

    private external fun setFontColor(red: Int, green: Int, blue: Int, alpha: Int)

    private external fun setLineSpacing(lineSpacing: Float, doReload: Boolean)

    private external fun setMasterCss(css: String, doReload: Boolean)

    private external fun setPage(number: Int)

    private external fun setPreprocessingEnabled(state: Boolean)

    private external fun unregisterBitmap(position: Int)

    private external fun updateDisplays(chapter: Int, koef: Float)

    private external fun updateImageCallback()

    private external fun updateViewSize(width: Int, height: Int, doublePage: Boolean)

    private fun videoFound(videoMap: HashMap<Int?, Array<VideoContent?>?>) {
        val bundle = Bundle()
        bundle.putSerializable(KEY_VIDEO_FOUND_MAP, videoMap)

        val msg = Message()
        msg.data = bundle
        msg.what = MSG_VIDEO_FOUND

        handler?.sendMessage(msg)
    }

    /**
     * Cancels searching process.
     */
    fun cancelSearch() {
        searchCancel()
    }

    fun cfiesHighlighting(highlightBoxArray: Array<HighlightBox>) {
        // Shifts the caller's array in place before posting, so the caller's copy changes too.
        if (displayMode == DisplayMode.EPUBDisplayModeDouble) {
            shiftHighlightBoxesForDoublePage(highlightBoxArray)
        }

        val bundle = Bundle()
        // Kotlin arrays are Java arrays, which are Serializable, so the cast holds for
        // putSerializable.
        bundle.putSerializable(KEY_HIGHLIGHT_BOXES, highlightBoxArray as Serializable)

        val msg = Message()
        msg.data = bundle
        msg.what = MSG_CFIES_HIGHLIGHTING

        handler?.sendMessage(msg)
    }

    /**
     * Closes the book file and clears the table of contents.
     */
    fun closeDocument() {
        // Does nothing until some openDocument call has completed.
        if (!documentOpened) return

        if (contentsTree != null) {
            contentsTree!!.clear()
        }

        closeDocumentFile()
        // Clearing mFileData makes later getMetadata calls use the file-based native path again.
        mFileData = null
    }

    @Throws(IOException::class)
    external fun createBookmark(): String

    fun createCfiSelectedText(firstRect: SymbolRect, lastRect: SymbolRect): String {
        val borderPositions = toBorderPositions(firstRect, lastRect)
        return createCfiSelectedText(borderPositions)
    }

    external fun createCfiSelectedText(borderPositions: IntArray): String

    fun decreaseFont() {
        // Same rule as increaseFont: currentPage is frozen until the new page count is reported.
        pageCountReady = false
        decreaseFont(fontSizeStep)
    }

    external fun deleteBookmark(bookmarkId: String): String

    /**
     * Returns document language if available.
     */
    fun documentLanguage(): String {
        return getDocumentLanguage()
    }

    /**
     * Returns document title if available.
     */
    @Throws(IOException::class)
    fun documentTitle(): String {
        return getDocumentTitle()
    }

    fun enableCustomFonts(enable: Boolean) {
        mUseCustomFonts = enable
        enableUserFonts(mUseCustomFonts)
    }

    fun enableOpeningURLs(enable: Boolean) {
        enableUrls(enable)
    }

    external fun fetchImageBasedOnCfies(cfies: Array<String>)

    /**
     * Native resources are released when this object is garbage collected.
     */
    protected fun finalize() {
        free()
    }

    external fun getBookmarks(): Array<String>

    external fun getCfiBoxes(cfies: Array<String>): Array<HighlightBox>

    fun getCfiHighlightBoxes(cfi: String): Array<HighlightBox> {
        var cfiHighlightRects = getCfiHighlightRects(cfi)

        // A null native result becomes an empty array, so callers never see null.
        if (cfiHighlightRects == null) {
            cfiHighlightRects = emptyArray<HighlightBox>()
        }

        // In double mode the returned boxes are already shifted, and the shift is applied to the
        // same objects.
        if (displayMode == DisplayMode.EPUBDisplayModeDouble) {
            shiftHighlightBoxesForDoublePage(cfiHighlightRects)
        }

        return cfiHighlightRects
    }

    /**
     * Returns the current font size.
     */
    fun getFontSize(): Int {
        return getCurrentFontSize()
    }

    /**
     * Retrieves metadata type from the epub book.
     *
     * @param type to get value for
     * @return metadata value
     */
    fun getMetadata(type: EPUBMetadata): String {
        // Passes the enum ordinal, so the order of EPUBMetadata entries is part of the native
        // contract. Which call is used depends on whether the book was opened from a byte array.
        return if (mFileData == null) getFileMeta(type.ordinal) else getDataMeta(type.ordinal)
    }

    external fun getOpfData(): String

    /**
     * Retrieves the raw text from current page
     * in the book with corresponding bitmap position.
     *
     * @param position - {@link EPUBBitmapPosition} value indicating target page position.
     * @return {@link String} which contains raw text on current book page.
     */
    fun getPageText(position: EPUBBitmapPosition, isFullTextFromPage: Boolean): String {
        // Only symbols keyed by the current chapter page are joined. If the native call returns
        // null the result is the empty string.
        var page = getCurrentChapterPage()
        val text = StringBuilder()

        val symbolsSet = getTextSymbols(position.toInt(), isFullTextFromPage)
        if (symbolsSet != null) {
            for (entry in symbolsSet.entries) {
                if (entry.key == page) {
                    val symbols = entry.value
                    symbols.forEach { text.append(it.chars) }
                }
            }
        }
        return text.toString()
    }

    external fun importCfi(cfies: Array<String>)

    fun increaseFont() {
        // Marks pagination as stale so currentPage stays frozen until MSG_PAGES_COUNTED arrives.
        // The font changes by fontSizeStep, which is 2 unless the config sets it.
        pageCountReady = false
        increaseFont(fontSizeStep)
    }

    /**
     * Returns whether the double page display mode is active.
     */
    fun isDoublePageMode(): Boolean {
        // Reference equality on an enum constant behaves like ==. Before the first
        // updateBitmapSize call displayMode is null and this is false.
        return displayMode === DisplayMode.EPUBDisplayModeDouble
    }

    external fun onTouchDown(x: Float, y: Float): Boolean

    external fun onTouchMove(x: Float, y: Float): Boolean

    external fun onTouchUp(x: Float, y: Float): Boolean

    /**
     * Opens a page that a bookmark is pointed to using the parameter
     * and changes current page object in the native code to corresponding value.
     *
     * @param bookmarkId - the id of the bookmark.
     */
    external fun openBookmark(bookmarkId: String)

    external fun openCfi(cfi: String)

    /**
     * Opens table of contents entry via the given link.
     *
     * @param link - URL of the corresponding entry.
     */
    fun openChapter(link: String) {
        openToC(link)
    }

    /*
     * Opens the epub book from the given file path.
     * The cache path is set inside the data path, if one is configured.
     *
     * @param filePath path to document
     * @throws IOException
     */
    @Throws(IOException::class)
    fun openDocument(filePath: String) {
        // The tree is recreated before opening so entries added through addToCItem during
        // getToCTree go into a fresh tree.
        contentsTree = ContentsTree()
        // The cache path is the file path without its extension. With mDataPath set, the last path
        // segment is moved under it: "/books/a.epub" with mDataPath "/data/x" gives "/data/x/a".
        // filePath must contain '.', and also '/' when mDataPath is set, or substring gets a
        // negative index and throws.
        var cachePath = filePath.substring(0, filePath.lastIndexOf('.'))
        if (mDataPath != null) {
            cachePath = mDataPath + cachePath.substring(cachePath.lastIndexOf('/'))
        }
        setCachePath(cachePath)
        openDocumentFile(filePath)
        getToCTree()
        // Set only after every native step returned, so a throwing open leaves closeDocument a
        // no-op.
        documentOpened = true
    }

    /*
     * Opens the epub book from the given stream.
     * The cache path is set inside the data path, if one is configured.
     *
     * @param fileName name of the document, used for the cache path
     * @param stream book data stream to read from
     */
    fun openDocument(fileName: String, stream: SeekableByteChannel) {
        contentsTree = ContentsTree()
        var cachePath = fileName.substring(0, fileName.lastIndexOf('.'))
        if (mDataPath != null) {
            // Without '/', the extensionless name is appended to mDataPath as is, so any separator
            // must already end mDataPath. fileName must contain '.'.
            cachePath = if (fileName.contains("/")) mDataPath + cachePath.substring(cachePath.lastIndexOf('/'))
            else mDataPath + cachePath
        }
        setCachePath(cachePath)
        openDocumentStream(fileName, stream)
        getToCTree()
        documentOpened = true
    }

    /*
     * Opens the epub book from the byte array.
     * The cache path is set inside the data path, if one is configured.
     *
     * @param fileName name of the document, used for the cache path
     * @param fileData byte array with book data
     * @throws IOException
     */
    @Throws(IOException::class)
    fun openDocument(fileName: String, fileData: ByteArray) {
        contentsTree = ContentsTree()
        var cachePath = fileName.substring(0, fileName.lastIndexOf('.'))
        if (mDataPath != null) {
            // Same cache path rule as the stream variant. fileName must contain '.'.
            cachePath = if (fileName.contains("/")) mDataPath + cachePath.substring(cachePath.lastIndexOf('/'))
            else mDataPath + cachePath
        }
        setCachePath(cachePath)
        // Kept for the document's lifetime; getMetadata reads from the data-based native source
        // while this is non-null.
        mFileData = fileData
        openDocumentData(fileName)
        getToCTree()
        documentOpened = true
    }

    /**
     * Opens the next page.
     */
    fun openNextPage() {
        nextPage()
    }

    /**
     * Opens the page corresponding to the given number.
     */
    fun openPage(page: Int) {
        setPage(page)
    }

    /**
     * Opens the previous page.
     */
    fun openPreviousPage() {
        previousPage()
    }

    /**
     * Returns performance report.
     */
    fun performanceReport(): String {
        return getPerformanceReport()
    }

    /**
     * Registers bitmap target using provided parameters.
     *
     * @param position - {@link EPUBBitmapPosition} value indicating target page position.
     * @param bitmap - bitmap to display back page content.
     */
    fun registerBitmap(position: EPUBBitmapPosition, bitmap: Bitmap) {
        registerBitmap(position.toInt(), bitmap)
    }

    external fun removeAllReceivedCfi()

    external fun removeCfi(cfies: Array<String>)

    /**
     * Re-registers bitmap target using provided parameters.
     *
     * @param position - {@link EPUBBitmapPosition} value indicating target page position.
     * @param bitmap - bitmap to display back page content.
     */
    fun replaceBitmap(position: EPUBBitmapPosition, bitmap: Bitmap) {
        replaceBitmap(position.toInt(), bitmap)
    }

    /**
     * Resets the background color of the reader to its default value.
     */
    fun resetBackgroundColor() {
        backgroundColor = UNSET_COLOR.toLong()
        setDefaultBackgroundColor()
    }

    /**
     * Resets the font color of the reader to its default value.
     */
    fun resetTextColor() {
        textColor = UNSET_COLOR.toLong()
        setDefaultFontColor()
    }

    /**
     * Searches for the given search text in all chapters of the whole book.
     * The process is performed asynchronously and result is returned to the {@link SearchListener}
     * set by {@link #setSearchListener(SearchListener)} method.
     * The {@link SearchListener#onSearchFinishedInChapter(int, String, Map)} method is triggered every time
     * a search query succeeds in a chapter.
     * The {@link SearchListener#onSearchFinished(String, Map)} method is triggered when the search query
     * succeeded in all of the chapters through the book.
     *
     * @param text - the text to search for.
     */
    fun searchTextInAllChapters(text: String) {
        searchAllChapters(text)
    }

    /**
     * Searches for the given search text only in the current chapter of the whole book.
     * The process is performed asynchronously and result is returned to the {@link SearchListener}
     * set by {@link #setSearchListener(SearchListener)} method.
     * The {@link SearchListener#onSearchFinishedInChapter(int, String, Map)} method is triggered every time
     * a search query succeeds in a chapter.
     *
     * @param text - the text to search for.
     */
    fun searchTextInChapter(text: String) {
        searchCurrentChapter(text)
    }

    fun setAppearanceMode(mode: EPUBAppearanceMode) {
        // Normal mode reapplies the stored user colors, or the native defaults when none were set.
        // Night mode writes white text on the dark default background through the native setters
        // without touching textColor or backgroundColor. Switching back to Normal therefore
        // restores the user's choice.
        when (mode) {
            EPUBAppearanceMode.EPUBAppearanceModeNormal -> {
                if (textColor == UNSET_COLOR.toLong()) {
                    setDefaultFontColor()
                } else {
                    setTextColor(textColor.toInt())
                }
                if (backgroundColor == UNSET_COLOR.toLong()) {
                    setDefaultBackgroundColor()
                } else {
                    setBackgroundColor(backgroundColor.toInt());
                }
            }

            EPUBAppearanceMode.EPUBAppearanceModeNight -> {
                applyWhiteFontColor();
                applyDefaultBackgroundColor();
            }
        }
    }

    /**
     * Sets the background color of the reader using ARGB values.
     *
     * @param color - {@link Int} color value in ARGB format.
     */
    fun setBackgroundColor(color: Int) {
        // Masking to 32 bits stores colors as non-negative Longs, so opaque white is 4294967295
        // and never equals the unset sentinel UNSET_COLOR.toLong(), which is -1. A user-chosen
        // white therefore stays distinct from "no color set".
        backgroundColor = color.toLong() and 0xFFFFFFFFL
        setBackgroundColor(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color))
    }

    fun setBookmarkListener(listener: BookmarkListener) {
        mBookmarkListener = listener
    }

    fun setCfiListener(listener: CfiListener) {
        cfiListener = listener
    }

    /**
     * Sets listener for events from the SDK which are not related to search.
     *
     * @param listener - events listener as an argument.
     * @see EventsListener
     */
    fun setEventListener(listener: EventsListener) {
        mEventsListener = listener
    }

    @Deprecated("Use setCustomFonts(FontConfig) instead.")
    fun setFontConfig(fontConfig: FontConfig) {
        setCustomFonts(fontConfig)
    }

    /*
     * Sets the font size.
     *
     * @param value size to set.
     * @param doReload should reload page after changes or not.
     */
    fun setFontSize(value: Int, doReload: Boolean) {
        setCurrentFontSize(value, doReload)
    }

    /**
     * Sets the font color of the reader using ARGB values.
     *
     * @param color - {@link Int} color value in ARGB format.
     */
    fun setTextColor(color: Int) {
        // Same masking as setBackgroundColor: 0xFFFFFFFF chosen here is kept as a real color, not
        // read back as unset.
        textColor = color.toLong() and 0xFFFFFFFFL
        setFontColor(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color))
    }

    /**
     * Sets listener for image events.
     *
     * @param listener - image events listener as an argument.
     * @see ImageListener
     */
    fun setImageListener(listener: ImageListener) {
        // The listener is stored before updateImageCallback runs, so the native refresh sees it.
        mImageListener = listener
        updateImageCallback()
    }

    /**
     * Sets listener for media events.
     *
     * @param listener - media events listener as an argument.
     * @see MediaListener
     */
    fun setMediaListener(listener: MediaListener) {
        mMediaListener = listener
    }

    /**
     * Sets listener for events from the SDK which are related to search.
     *
     * @param listener - search events listener as an argument.
     * @see SearchListener
     */
    fun setSearchListener(listener: SearchListener) {
        mSearchListener = listener
    }

    fun singleCfiHighlighted(highlightedCfi: String) {
        val bundle = Bundle()
        bundle.putString(KEY_SINGLE_CFI_HIGHLIGHTED, highlightedCfi)

        val msg = Message()
        msg.data = bundle
        msg.what = MSG_SINGLE_CFI_HIGHLIGHTED

        handler?.sendMessage(msg)
    }

    fun unregisterBitmap(position: EPUBBitmapPosition) {
        unregisterBitmap(position.toInt())
    }

    fun updateBitmapSize(width: Int, height: Int) {
        // The stored size is replaced on the first call or whenever either dimension changes, so
        // viewWidth, which the double-page rect shifts use, follows the current view.
        if (viewWidth == 0 && viewHeight == 0 || viewWidth != width || viewHeight != height) {
            viewWidth = width
            viewHeight = height
        }

        // Double mode applies only to landscape sizes (width > height) and never when
        // alwaysSinglePage is set. Example: 2000×1200 gives double mode and the native view gets
        // 1000×1200 per page; 1200×2000 stays single.
        displayMode =
                if (alwaysSinglePage || width <= height) DisplayMode.EPUBDisplayModeSingle
                else DisplayMode.EPUBDisplayModeDouble;

        val isDoublePage = displayMode == DisplayMode.EPUBDisplayModeDouble
        // The native layer gets the width of one page, half the view in double mode.
        updateViewSize(if (isDoublePage) width / 2 else width, height, isDoublePage)
    }

    /*
     * Reopens the current page.
     */
    fun updateContent() {
        // Reopens the page last accepted by updatePageNumber, which may be stale while pagination
        // is pending.
        openPage(currentPageNumber())
    }

    fun usePreprocessing(used: Boolean) {
        // The flag is stored before the native state and image callback are updated.
        preprocessingEnabled = used
        setPreprocessingEnabled(used)
        updateImageCallback()
    }

    /**
     * Returns the table of contents tree.
     */
    fun treeOfContents(): ContentsTree<String, String>? {
        return contentsTree
    }

    /**
     * Unpacks book cover image into corresponding path.
     * @param targetPath to store cover file
     * @return unpacked image file path
     */
    @Throws(IOException::class)
    external fun unpackCover(fileName: String, targetPath: String): String
}
