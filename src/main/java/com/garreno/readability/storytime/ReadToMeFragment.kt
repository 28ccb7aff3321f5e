/*
 * Shows one page of a story chapter and has it read aloud. ChapterReadingService speaks the text,
 * ReadToMeViewModel drives the highlighting, and the StoryTimeActivity stopwatch times playback.
 * onCreateView builds the service and the view models, fills the page and registers observers.
 * Those observers handle word-speech completion, vocab lookups, network errors and scrolling to
 * the highlight. When the view model reports the page as read, handleChapterFinish switches to
 * history mode, showing the next arrow and retry, and posts a log map built from elapsed seconds
 * and word counts. The historyView flag and the shouldStartAfter local in setObservers carry state
 * across callbacks, dialogs and swipes.
 */
package com.garreno.readability.storytime

import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.android.example.text.styling.roundedbg.RoundedBgTextView
import com.garreno.readability.R
import com.garreno.readability.bookhome.BookActivity
import com.garreno.readability.core.data.model.DeviceDetail
import com.garreno.readability.core.data.model.STTCompletedModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.utils.NetworkUtils
import com.garreno.readability.core.utils.PicassoUtil
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.general.BaseAndroidAuthFragment
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.onboarding.dialogonboarding.BaseOnboardingDialog
import com.garreno.readability.reading.BaseFlow
import com.garreno.readability.reading.model.LogDataResponse
import com.garreno.readability.reading.settings.ReadingColors
import com.garreno.readability.reading.settings.ReadingFonts
import com.garreno.readability.speech.tts.TextToSpeechViewModel
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.customviews.ReadingBackgroundView
import com.garreno.readability.ui.dialogs.ImageDialog
import com.garreno.readability.ui.dialogs.VocabWordDialog
import com.garreno.readability.ui.longclick.LongClickLinkMovementMethod
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.ScrollHelper
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.vocabulary.VocabWordInfo
import com.garreno.readability.vocabulary.VocabWordModel
import com.google.gson.GsonBuilder

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acts as the ChapterReadingService listener. Several callbacks wrap their UI work in a
 * Dispatchers.Main coroutine, so they can touch views whichever thread calls them.
 */
class ReadToMeFragment : BaseAndroidAuthFragment(),
    BookActivity.TtsSttInitializer,
    BaseFlow,
    ChapterReadingService.ChapterReadingListener {

    /**
     * Assigned in initViewModel, which setupViewModels calls; the same instance is returned to the
     * base fragment.
     */
    private lateinit var sttViewModel: ReadToMeViewModel

    /**
     * Created in onCreateView with this fragment as its listener; every later playback call goes
     * through it.
     */
    lateinit var readingService: ChapterReadingService
    private lateinit var ttsViewModel: TextToSpeechViewModel
    private lateinit var speakerView: ImageView
    private lateinit var redoView: View
    private lateinit var buttonsContainer: View
    private lateinit var nextArrow: View
    private lateinit var reader: Reader
    /**
     * Nullable so that onLoadingChanged does nothing before the layout is inflated.
     */
    private var loadingView: View? = null

    private lateinit var micAnimationDrawable: AnimationDrawable
    private lateinit var speakerAnimationDrawable: AnimationDrawable

    /**
     * A plain cast, so hosting this fragment in any other activity throws ClassCastException on
     * first use.
     */
    private val storyTimeActivity by lazy {
        activity as StoryTimeActivity
    }

    /**
     * Throws on first access if the activity has no book model yet.
     */
    private val bookResponseModel by lazy {
        storyTimeActivity.bookResponseModel!!
    }

    /**
     * True once the page has been finished, or when the activity opens it as history. It allows a
     * forward swipe and blocks the automatic start of reading.
     */
    private var historyView = false
    /**
     * Elapsed seconds from the last log; reused as a fallback when the stopwatch reads zero.
     */
    private var lastElapsedTime = 0L

    /**
     * Called when the service has spoken the whole text; the page is then closed through
     * finishPage.
     */
    override fun textCompleted() {
        stopSpeakerAnimation()
        sttViewModel.finishPage()
    }

    override fun speechWasStopped() {
        stopSpeakerAnimation()
    }

    override fun speechStarted() {
        CoroutineScope(Dispatchers.Main).launch {
            startSpeakerAnimation()
        }
    }

    override fun updateProgress(nextSentence: String) {
        CoroutineScope(Dispatchers.Main).launch {
            sttViewModel.updateTextHighlight(nextSentence)
        }
    }

    /**
     * Unlike the other callbacks, this runs on whatever thread the service calls from.
     */
    override fun updateSentenceProgress(wordIndex: Int, wordLength: Int) {
        sttViewModel.updateTextHighlightWordByWord(wordIndex, wordLength)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            loadingView?.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_read_to_me, container, false)
        readingService = ChapterReadingService(requireContext(), this)
        // Applies the activity's playback speed before any text is read.
        readingService.updateTtsSpeed(storyTimeActivity.playbackSpeed)

        // The duration bar only displays progress; swallow all touches
        view.findViewById<SeekBar>(R.id.duration_seekbar).setOnTouchListener { _, _ ->
            true
        }

        // The cast throws if the drawable resource is not an animation list.
        micAnimationDrawable =
            ContextCompat.getDrawable(requireContext(), R.drawable.mic_animation) as AnimationDrawable
        speakerAnimationDrawable =
            ContextCompat.getDrawable(requireContext(), R.drawable.speak_animation) as AnimationDrawable

        // Must run before the tracking and top bar calls below, because it assigns the lateinit
        // reader.
        setReaderInfo(view)
        storyTimeActivity.findViewById<ReadingBackgroundView>(R.id.background_view).visibility =
            View.GONE

        TrackingHelper.trackEvent("reader_reading", reader.fullName, bookResponseModel.book.title)

        storyTimeActivity.findViewById<CustomTopBar>(R.id.top_bar).apply {
            setChildImage(reader.imageurlv2, reader.firstname ?: " ")
        }
        // Read before setUIData, because setReadingMode uses it to decide whether to show history
        // controls.
        historyView = storyTimeActivity.isHistoryView()
        // Must come before setUIData and setObservers, which both use sttViewModel and
        // ttsViewModel.
        setupViewModels()

        // These views are looked up before setUIData, which sets the speaker icon and attaches
        // their click listeners.
        speakerView = view.findViewById(R.id.speaker_toggle)
        redoView = view.findViewById(R.id.try_again_text)
        buttonsContainer = view.findViewById(R.id.reading_buttons_container)
        nextArrow = view.findViewById(R.id.next_arrow)

        loadingView = view.findViewById(R.id.speaker_loader)
        setUIData(view)

        view.findViewById<RoundedBgTextView>(R.id.clickable_words)?.movementMethod =
            LongClickLinkMovementMethod()

        // The view model publishes the highlighted chapter text here, replacing the content view's
        // text on every change.
        sttViewModel.trackingText.observe(viewLifecycleOwner) {
            view.findViewById<RoundedBgTextView>(R.id.chapter_content)?.text = it
        }

        setObservers()

        // Remembers whether speech was playing, stops it while the image dialog is open, and
        // resumes only if it had been playing.
        view.findViewById<ImageView>(R.id.chapter_image)?.setOnClickListener {
            val state = readingService.isTtsInProgress()
            stopTTS()
            ImageDialog(
                requireContext(),
                requireView().findViewById<ImageView>(R.id.chapter_image).drawable,
                bookResponseModel.bookChapter.imageUrl,
                object: ImageDialog.ImageDialogListener{
                    override fun onDismiss() {
                        if (state) {
                            initiateProcess()
                        }
                    }
                }
            ).show()
        }

        storyTimeActivity.hideLoader()

        // Waits one second after the lifecycle reaches STARTED, then shows the coach mark or
        // starts reading automatically; a history page skips this.
        if(!historyView) {
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                delay(1000)
                showCoachMark()
            }
        }

        return view
    }

    /**
     * swipeLeft means forward. Forward is allowed only after the page is finished (historyView),
     * and backward only from page 2 on; for example, a back swipe on page 1 returns without
     * tracking.
     */
    internal fun handleSwipe(swipeLeft: Boolean) {
        if (swipeLeft) {
            if (!historyView) {
                return
            }
            TrackingHelper.trackEvent(
                "reader_reading_swipe_used",
                reader.fullName,
                bookResponseModel.book.title
            )
            storyTimeActivity.goToPage(nextPage = swipeLeft)
        } else {
            if (bookResponseModel.bookChapter.page <= 1) {
                return
            }
            TrackingHelper.trackEvent(
                "reader_reading_swipe_used",
                reader.fullName,
                bookResponseModel.book.title
            )
            storyTimeActivity.goToPage(nextPage = swipeLeft)
        }
    }

    override fun initViewModel(): AuthBaseAndroidViewModel {
        sttViewModel = ViewModelProvider(this)[ReadToMeViewModel::class.java]
        return sttViewModel
    }

    /**
     * Posted so the content container has been measured before its height is read.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.post {
            setContentViewsSizes(view)
        }
    }

    /**
     * Gives the image half the content height, so 1200 px of content yields a 600 px image. When
     * the height is still 0, the font and size steps below are skipped as well.
     */
    private fun setContentViewsSizes(view: View?) {
        if (view == null) {
            return
        }
        val contentHeight = view.findViewById<RelativeLayout>(R.id.content_container).height
        if (contentHeight == 0) {
            return
        }
        view.findViewById<ImageView>(R.id.chapter_image).layoutParams.height =
            contentHeight / 2
        view.findViewById<ImageView>(R.id.chapter_image).requestLayout()
        updateTextFont()
        updateTextSize(storyTimeActivity.dynamicSize)
    }

    /**
     * Stopping here also pauses the stopwatch, so time in the background is not counted as
     * reading.
     */
    override fun onStop() {
        super.onStop()
        stopTTS()
    }

    private fun setUIData(view: View) {
        val text = bookResponseModel.bookChapter.text
        // The service gets the full chapter text; the redo handler sets it again before a replay.
        readingService.setChapterText(text)

        // The back arrow appears only from page 2 on, matching the rule in handleSwipe.
        val showBackArrow = bookResponseModel.bookChapter.page > 1
        ViewUtils.setViewsVisibility(showBackArrow, view.findViewById(R.id.back_arrow))

        view.findViewById<TextView>(R.id.current_page).text =
            bookResponseModel.bookChapter.page.toString()
        view.findViewById<TextView>(R.id.total_pages).text =
            bookResponseModel.book.pages.toString()

        speakerView.setImageResource(R.drawable.audio_off)

        val imageUrl = bookResponseModel.bookChapter.imageUrl
        PicassoUtil.populateUrlImage(
            imageUrl,
            imageView = view.findViewById(R.id.chapter_image)
        )

        // Throws if the reader has no chid; the same id keys the prefs and the log payload.
        sttViewModel.setChapterInfo(bookResponseModel, reader.chid!!)

        setReadingMode()

        nextArrow.setOnClickListener {
            storyTimeActivity.goToPage(true)
        }
        view.findViewById<RelativeLayout>(R.id.back_arrow).setOnClickListener {
            storyTimeActivity.goToPage(false)
        }
        // Retry clears history mode, reloads the text, resets the view model indexes and restarts
        // from the top.
        redoView.setOnClickListener {
            historyView = false
            val text = bookResponseModel.bookChapter.text
            readingService.setChapterText(text)
            sttViewModel.resetIndexes()
            handleChapterStart()
        }
        speakerView.setOnClickListener {
            handleSpeakerClick()
        }

        // The chapter text uses the standard link method, while clickable_words uses the
        // long-click variant set in onCreateView.
        view.findViewById<RoundedBgTextView>(R.id.chapter_content).movementMethod =
            LinkMovementMethod.getInstance()
    }

    private fun setObservers() {
        // Captured by the observers and dialog listeners below; it records whether chapter reading
        // should resume after a single word or a dialog.
        var shouldStartAfter = false
        // Fires when single-word speech from ttsViewModel ends. It clears highlights and restarts
        // chapter reading if reading was playing before, then clears the flag.
        ttsViewModel.isTTSCompleted().observe(viewLifecycleOwner) {
            if (it == true) {
                stopSpeakerAnimation()
                sttViewModel.resetTextHighlights()
                if (shouldStartAfter) {
                    readingService.startReading()
                }
                shouldStartAfter = false
            }
        }
        sttViewModel.clickedText.observe(viewLifecycleOwner) {
            view?.findViewById<RoundedBgTextView>(R.id.clickable_words)?.text = it
        }
        // A null value still switches the page to history mode, but handleChapterFinish posts no
        // log.
        sttViewModel.isSTTCompleted.observe(viewLifecycleOwner) {
            handleChapterFinish(it)
        }
        // Stores the level-up flag from the response. The page counts as completed only when it is
        // the activity's max page.
        sttViewModel.logData.observe(viewLifecycleOwner) { data ->
            if (data is LogDataResponse) {
                storyTimeActivity.shouldLevelUp = data.data.levelUp == 1
            }

            if (storyTimeActivity.maxPage == bookResponseModel.bookChapter.page) {
                storyTimeActivity.isCurrentPageCompleted = true
            }
        }
        // Only the first returned word is offered; a null or empty list is ignored and playback is
        // left running.
        sttViewModel.vocabWord.observe(viewLifecycleOwner) {
            if (it is VocabWordInfo) {
                val words = it.data?.words
                if (words.isNullOrEmpty()) {
                    return@observe
                }
                shouldStartAfter = readingService.isTtsInProgress()
                stopTTS()
                VocabWordDialog(
                    requireContext(),
                    words.first(),
                    object : VocabWordDialog.VocabWordDialogListener {
                        override fun onDismiss() {
                            if (shouldStartAfter) {
                                initiateProcess()
                            }
                            shouldStartAfter = false
                        }

                        override fun onPlusClick(word: VocabWordModel) {
                            sttViewModel.addWordToVocab(word)
                            TrackingHelper.trackEvent(
                                "reader_vocab_add_word",
                                storyTimeActivity.reader?.fullName ?: "",
                                bookResponseModel.book.title
                            )
                        }
                    }
                )
            }
        }

        // Both buttons do the same thing: they run handleChapterFinish again with the current
        // completion value, which posts the log again.
        sttViewModel.errorMessage.observe(viewLifecycleOwner) {
            DialogsBuilder.buildNetworkErrorDialog(
                context = requireContext(),
                error = it,
                listener = object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        handleChapterFinish(sttViewModel.isSTTCompleted.value as? STTCompletedModel?)
                        dialog?.dismiss()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        handleChapterFinish(sttViewModel.isSTTCompleted.value as? STTCompletedModel?)
                        dialog?.dismiss()
                    }
                },
                buttonTextRes = R.string.try_again
            )
        }

        // The OR keeps a pending resume across repeated taps. If a first tap stops the chapter
        // (true), a second tap finds the service idle but keeps true.
        sttViewModel.speakCorrectWord.observe(viewLifecycleOwner) {
            shouldStartAfter = readingService.isTtsInProgress() || shouldStartAfter
            stopTTS()
            startSpeakerAnimation()
            ttsViewModel.startTTS(it, "en-US-Wavenet-F", storyTimeActivity.playbackSpeed)
        }

        sttViewModel.highlightStartIndex.observe(viewLifecycleOwner) {
            // Indices past the text length are dropped because substring would throw; an index
            // equal to the length is still accepted.
            if (it > bookResponseModel.bookChapter.text.length) return@observe
            val scrollView = view?.findViewById<ScrollView>(R.id.chapter_content_layout)
            val textView = view?.findViewById<RoundedBgTextView>(R.id.chapter_content)
            ScrollHelper.scrollTextView(
                scrollView,
                textView,
                bookResponseModel.bookChapter.text.substring(0, it)
            )
        }

    }

    /**
     * Stops both the word-level TTS and the chapter service.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsViewModel.stopTts()
        readingService.stopTTS()
    }

    private fun setReaderInfo(view: View) {
        // Throws if the activity has no reader.
        reader = storyTimeActivity.reader!!

        // When the reader has no per-day target, the current total minutes are used, so the bar
        // shows full; for example, a 12.7 total gives 12 of 12.
        val target = reader.mpd ?: storyTimeActivity.totalReadingMinutes.toInt()
        view.findViewById<TextView>(R.id.current_duration_text)?.text =
            getString(
                R.string.total_time_format,
                storyTimeActivity.totalReadingMinutes.toInt()
            )
        view.findViewById<TextView>(R.id.target_duration_text)?.text =
            getString(R.string.total_time_format, target)

        view.findViewById<SeekBar>(R.id.duration_seekbar)?.max = target

        view.findViewById<SeekBar>(R.id.duration_seekbar)?.progress =
            storyTimeActivity.totalReadingMinutes.toInt()
    }

    /**
     * Stops playback, shows the history controls and sets historyView before logging, so a null
     * model still leaves the page finished.
     */
    private fun handleChapterFinish(completedModel: STTCompletedModel?) {
        stopTTS()
        handleHistoryMode()
        historyView = true
        completedModel ?: return
        sttViewModel.postLogData(
            postLogData(completedModel)
        )
    }

    private fun handleHistoryMode() {
        nextArrow.visibility = View.VISIBLE
        redoView.visibility = View.VISIBLE
        buttonsContainer.visibility = View.GONE
    }

    private fun handleChapterStart() {
        ScrollHelper.resetValues()
        view?.findViewById<ScrollView>(R.id.chapter_content_layout)?.smoothScrollTo(0, 0)
        nextArrow.visibility = View.GONE
        redoView.visibility = View.GONE
        buttonsContainer.visibility = View.VISIBLE
        sttViewModel.resetTextHighlights()
        sttViewModel.resetHighlightIndexes()
        initiateProcess()
    }

    /**
     * Toggles playback and ignores taps while audio is loading. With isPageStart, an already
     * playing service is left running instead of being stopped.
     */
    private fun handleSpeakerClick(isPageStart: Boolean = false) {
        if (readingService.isTtsLoading()) {
            return
        }

        if (isPageStart && readingService.isTtsInProgress()) {
            return
        }

        if (readingService.isTtsInProgress()) {
            stopTTS()
        } else {
            initiateProcess()
        }
    }

    private fun setupViewModels() {
        initViewModel()
        ttsViewModel = ViewModelProvider(this)[TextToSpeechViewModel::class.java]
    }

    /**
     * The pref key is per reader chid. The first visit sets it and shows onboarding, which starts
     * reading on dismiss; later visits start reading directly unless in history mode.
     */
    private fun showCoachMark() {
        if (PrefsConfig.getBoolean("readingOnboarding" + reader.chid!!)) {
            if(!historyView) {
                handleSpeakerClick(true)
            }
            return
        }
        PrefsConfig.setBoolean("readingOnboarding" + reader.chid!!, true)
        showSequence()
    }

    private fun setReadingMode() {
        if (historyView) {
            handleHistoryMode()
        }
    }

    /**
     * Also pauses the stopwatch, so elapsed time covers only active reading.
     */
    fun stopTTS() {
        stopSpeakerAnimation()
        readingService.stopTTS()
        storyTimeActivity.getStopWatch().pause()
    }

    /**
     * Touches the view directly, so callers run it on the main thread: speechStarted wraps it, and
     * the observer is called on main.
     */
    private fun startSpeakerAnimation() {
        speakerView.setImageDrawable(speakerAnimationDrawable)
        val drawable = speakerView.drawable
        if (drawable != null && drawable is AnimationDrawable) {
            drawable.start()
        }
    }

    private fun stopSpeakerAnimation() {
        CoroutineScope(Dispatchers.Main).launch {
            speakerView.setImageResource(R.drawable.audio_off)
        }
    }

    /**
     * Seconds come from the stopwatch, else the previous value, else 60. For 150 words over 90 s,
     * minutes = 1.5 and wcpm = 100. The stopwatch is then reset, and the activity gets 1.5 minutes
     * added.
     */
    private fun postLogData(sttCompletedModel: STTCompletedModel): HashMap<String, Any> {
        lastElapsedTime =
            if (storyTimeActivity.getStopWatch().getElapsedTimeSecs() == 0L) {
                if (lastElapsedTime == 0L) {
                    60L
                } else lastElapsedTime
            } else storyTimeActivity.getStopWatch().getElapsedTimeSecs()

        val wcpm = sttCompletedModel.totalWordCount / (lastElapsedTime / 60f)

        storyTimeActivity.getStopWatch().reset()
        storyTimeActivity.updateReadingMinutes(lastElapsedTime / 60f)
        // Apart from the ids, counts, seconds and wcpm, every field is a fixed literal. readtext
        // is the JSON of the view model's word status list.
        return hashMapOf(
            "pid" to PrefsConfig.getLong("UserId"),
            "chid" to reader.chid!!,
            "clid" to 0,
            "bid" to bookResponseModel.book.bookId,
            "bcid" to bookResponseModel.bookChapter.bookChapterId,
            "blid" to 1,
            "wnew" to sttCompletedModel.totalWordCount,
            "wskip" to sttCompletedModel.wrongWordCount,
            "score" to 0,
            "device" to 1L,
            "devicepage" to 1L,
            "minutes" to 0.0f,
            "seconds" to lastElapsedTime,
            "wcpm" to wcpm.toLong(),
            "done" to 1L,
            "readtext" to GsonBuilder().create()
                .toJson(sttViewModel.wordReadingStatusList),
            "log" to 0L,
            "attempt" to 1L,
            "devicedetails" to GsonBuilder().create()
                .toJson(getDeviceDetails()),
            "readingmode" to 2
        )
    }

    /**
     * Combines the upper-cased manufacturer and the model with the OS release and the network type
     * from NetworkUtils.
     */
    private fun getDeviceDetails(): DeviceDetail {
        return DeviceDetail(
            "${Build.MANUFACTURER.uppercase(Locale.getDefault())} ${Build.MODEL}",
            osversion = Build.VERSION.RELEASE,
            connectiontype = NetworkUtils.getNetworkType(requireContext())
        )
    }

    /**
     * The dialog is built first but shown only if the activity is not finishing. Its dismiss
     * listener is attached after show.
     */
    private fun showSequence() {
        val dialog = BaseOnboardingDialog(
            isParentDashboard = false, isReadToMe = true,
        )
        if (storyTimeActivity.isFinishing) {
            return
        }
        dialog.show(storyTimeActivity.supportFragmentManager, null)

        dialog.setDismissListener(object : BaseOnboardingDialog.Listener {
            override fun onDismiss() {
                if(!historyView) {
                    handleSpeakerClick(true)
                }
            }
        })
    }

    /**
     * Starting the stopwatch alongside the service pairs with stopTTS pausing it.
     */
    override fun initiateProcess() {
        readingService.startReading()
        storyTimeActivity.getStopWatch().start()
    }

    /**
     * Reapplies the playback speed as well as resizing both text views.
     */
    override fun updateTextSize(size: Float) {
        readingService.updateTtsSpeed(storyTimeActivity.playbackSpeed)
        ViewUtils.setTextSize(
            view?.findViewById<RoundedBgTextView>(R.id.chapter_content),
            size
        )
        ViewUtils.setTextSize(
            view?.findViewById<RoundedBgTextView>(R.id.clickable_words),
            size
        )
    }

    /**
     * Reads per-reader color and font names, defaulting to WHITE and REGULAR. A stored name that
     * matches no enum entry leaves the background or typeface unchanged.
     */
    override fun updateTextFont() {
        val color = PrefsConfig.getString("selected_color" + reader.chid) ?: ReadingColors.WHITE.text
        ReadingColors.values().forEach {
            if (it.text == color) {
                view?.findViewById<RelativeLayout>(R.id.text_container)?.background =
                    ContextCompat.getDrawable(requireContext(), it.colorRes)
            }
        }

        val font = PrefsConfig.getString("selected_font" + reader.chid) ?: ReadingFonts.REGULAR.text
        ReadingFonts.values().forEach {
            if (it.text == font) {
                val fontFamily: Typeface? = ResourcesCompat.getFont(requireContext(), it.fontRes)
                view?.findViewById<RoundedBgTextView>(R.id.clickable_words)?.typeface = fontFamily
                view?.findViewById<RoundedBgTextView>(R.id.chapter_content)?.typeface = fontFamily
            }
        }
    }

    /**
     * Resuming simply starts reading and timing again from the service's current state.
     */
    override fun resumeFlow() {
        initiateProcess()
    }

    /**
     * Nothing happens here; this flow has no accuracy mode.
     */
    override fun setAccuracyMode(isAccuracyMode: Boolean) {

    }

    /**
     * No audio timeout applies in this flow, so the call does nothing.
     */
    override fun updateAudioTimeout() {

    }
}
