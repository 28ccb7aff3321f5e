/*
 * Runs an EPUB reading screen where a child reads each page aloud, speech recognition tracks the
 * words read, and text-to-speech reads hints and tapped words. onViewInit reads the intent extras,
 * creates the three view models, registers observers and opens the book at its bookmark. For each
 * page, initKeenSdk checks the microphone permission and calls startKeenInitialization, which asks
 * sttViewModel to build a recognizer. When speechInitialized fires, the mic and speaker buttons
 * are wired and initiateProcess starts listening, but only after keenStt has delivered sttService.
 * A finished page becomes logDataMap, which is posted when the next page initializes or when the
 * book ends; the rewards response then opens CongratsActivity.
 */
package com.garreno.readability.reading.epub

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.RectF
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.garreno.readability.R
import com.garreno.readability.bookhome.BookActivity
import com.garreno.readability.core.data.model.BookChapterModel
import com.garreno.readability.core.data.model.DeviceDetail
import com.garreno.readability.core.data.model.EpubConfig
import com.garreno.readability.core.data.model.STTCompletedModel
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.utils.NetworkUtils
import com.garreno.readability.core.utils.Stopwatch
import com.garreno.readability.core.view_models.BookHomeViewModel
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.onboarding.dialogonboarding.BaseOnboardingDialog
import com.garreno.readability.reading.BaseFlow
import com.garreno.readability.reading.BaseTextToSpeechViewModel
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionResponse
import com.garreno.readability.reading.comprehension.view.StartComprehensionFragment
import com.garreno.readability.reading.congrats.BookActionResponse
import com.garreno.readability.reading.congrats.CongratsActivity
import com.garreno.readability.reading.epub.model.entity.Word
import com.garreno.readability.reading.epub.presenter.reader.IBaseReaderPresenter
import com.garreno.readability.reading.epub.utils.DailyProgressTimeService
import com.garreno.readability.reading.epub.view.reader.BaseReaderActivity
import com.garreno.readability.reading.model.ConfigurationResponseModel
import com.garreno.readability.reading.model.LogDataResponse
import com.garreno.readability.reading.settings.ReadingColors
import com.garreno.readability.reading.settings.ReadingFonts
import com.garreno.readability.reading.settings.ReadingSettingsActivity
import com.garreno.readability.reading.logs.LogsService
import com.garreno.readability.speech.tts.TextToSpeechViewModel
import com.garreno.readability.stt.model.CountType
import com.garreno.readability.stt.services.KeenSTTService
import com.garreno.readability.subscription.model.NoVoicePrompt
import com.garreno.readability.subscription.model.VttPrompt
import com.garreno.readability.subscription.model.WrongWordsPrompt
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.dialogs.VocabWordDialog
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.CustomVttDialog
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.InfoDialog
import com.garreno.readability.ui.utils.cleanPunctuations
import com.garreno.readability.ui.utils.toast
import com.garreno.readability.utils.AppsFlyerEvents
import com.garreno.readability.utils.FirebaseHelper
import com.garreno.readability.vocabulary.VocabWordInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.zenvovio.keenasr.KASRRecognizer
import java.io.Serializable
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_sample_reader.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class SampleReaderActivity : BaseReaderActivity<IBaseReaderPresenter>(),
    BookActivity.TtsSttInitializer, BaseTextToSpeechViewModel.TextSpeechCompleted,
    BaseFlow {

    /**
     * Set in onViewInit from the negated per-child "booksIndicationsFlag" preference, and cleared
     * by updateIndicationsFlag once the start-reading prompt has been spoken.
     */
    private var shouldSpeakIndications = false
    /**
     * When true, textCompleted starts recognition as soon as the spoken prompt or sentence
     * finishes.
     */
    private var shouldStartMic = false
    /**
     * Set by handleBookModel for comprehension-only books, and makes startKeenInitialization
     * return without preparing recognition.
     */
    private var isComprehensionMode = false
    internal lateinit var reader: Reader
    internal lateinit var bookResponseModel: BookResponseModel
    private var hasComprehension = false
    /**
     * True once a page has been finished; handleChapterStart and setReadingMode then show the
     * review controls instead of starting live reading. The try-again button clears it.
     */
    private var historyView = false
    /**
     * Taken from reader.chid in setReaderInfo, with 0 when that is null, and appended to
     * preference keys so that settings are kept per child.
     */
    private var childId = 0L
    /**
     * True from initiateProcess until stopSTT; the TTS-completed observer and the settings flow
     * use it to decide whether to resume listening.
     */
    var isSttOn = false
    private var isTTSInProgress = false
    private lateinit var speakerAnimationDrawable: AnimationDrawable
    private var sttService: KeenSTTService? = null
    internal lateinit var sttViewModel: EpubReadBookViewModel
    internal lateinit var viewModel: BookHomeViewModel
    private lateinit var ttsViewModel: TextToSpeechViewModel
    /**
     * Only checked for null in saveNewSettings; when it is null, accuracy is forced to 0.
     */
    private val readingConfig = PrefsConfig.getObject("reading_config")
    private var maxPage = 0
    private lateinit var dailyProgressTimeService: DailyProgressTimeService

    /** To highlight clicked word*/
    private var isWordClick = false
    /**
     * Sent to the settings screen as "font_size" and saved as an int under "textSize" plus
     * childId; nothing in this class changes it.
     */
    private var dynamicSize = 20f
    /**
     * CFI of the word under the reading cursor, captured before the settings screen opens, so that
     * a font reload in updateTextFont can return to the same place.
     */
    private var progressBookmark = ""
    /**
     * Font that was selected when settings opened; updateTextFont skips the reload when the newly
     * selected font matches it.
     */
    private var previouslyFontName = ""

    /**
     * Handler on the thread that creates the activity, used to poll the recognizer's input level.
     */
    private val speechHandler = Handler()
    /**
     * Each run reads the input level, reschedules itself 100 ms later through resetSpeechObserver,
     * logs the level and updates the mic icon on the main thread. It keeps looping until
     * stopSpeechObserver removes it.
     */
    private val speechObserver = Runnable {
        // Null while the recognizer field has not been set; setUiBasedOnInput then fetches the
        // shared instance, so later polls return a real level.
        val inputLevel = recognizer?.inputLevel
        Timber.e("Input level " + inputLevel)
        resetSpeechObserver()
        logsService?.addInputLevel(inputLevel)
        CoroutineScope(Dispatchers.Main).launch {
            setUiBasedOnInput(inputLevel)
        }
    }
    /**
     * Maps the input level to one of the mic images. A when takes the first matching branch, so
     * shared bounds go to the lower bucket: -60 shows microphone_minim, -52 shows microphone_20,
     * -10 shows microphone_maxim, and anything above 0 or below -75 shows microphone_minim.
     */
    internal fun setUiBasedOnInput(inputLevel: Float?) {
        if (inputLevel == null) {
            mic_toggle.setImageResource(R.drawable.microphone_minim)
            // The recognizer is acquired lazily here, so the first poll after start shows the
            // minimum icon.
            recognizer = KASRRecognizer.sharedInstance()
            return
        }
        when (inputLevel) {
            in -75f..-60f -> mic_toggle.setImageResource(R.drawable.microphone_minim)
            in -60f..-55f -> mic_toggle.setImageResource(R.drawable.microphone_10)
            in -55f..-50f -> mic_toggle.setImageResource(R.drawable.microphone_20)
            in -50f..-45f -> mic_toggle.setImageResource(R.drawable.microphone_40)
            in -45f..-40f -> mic_toggle.setImageResource(R.drawable.microphone_60)
            in -40f..-35f -> mic_toggle.setImageResource(R.drawable.microphone_70)
            in -35f..-30f -> mic_toggle.setImageResource(R.drawable.microphone_80)
            in -30f..0f -> mic_toggle.setImageResource(R.drawable.microphone_maxim)
            else -> {
                mic_toggle.setImageResource(R.drawable.microphone_minim)
            }
        }
    }

    private var recognizer: KASRRecognizer? = null

    /**
     * Started in initiateProcess, paused in stopSTT and reset in postLogData, so it measures only
     * the time spent listening on the current page; its readings also timestamp each logged word.
     */
    private var stopWatch = Stopwatch()
    /**
     * TTS speaking rate. The settings screen gets it multiplied by 100 (0.95 becomes 95) and
     * returns the new value as "playback_speed".
     */
    internal var playbackSpeed = 0.95f
    private var bookName = ""
    private var readingDuration = 0
    private lateinit var readingHandler: Handler
    private lateinit var readingRunnable: Runnable
    /**
     * Minutes read today, shown by the duration seekbar and the current-duration text.
     */
    private var totalReadingMinutes = 0f
    /**
     * Text of the page most recently passed to initKeenSdk. When it is empty, handleChapterFinish
     * stops before showing the try-again button.
     */
    private var pageText = ""
    private var bookPath: String? = ""
    /**
     * Last page text prepared for recognition. When the same non-empty text arrives again, reading
     * restarts without rebuilding the recognizer.
     */
    private var lastPageText = ""
    /**
     * Elapsed seconds from the last log. It is reused when the stopwatch reads 0, so the
     * words-per-minute division always has a non-zero divisor.
     */
    private var lastElapsedTime = 0L
    /**
     * Result of the finished page, built by postLogData. postLogDataIfNeeded sends it and replaces
     * it with an empty map, and showBookEndFlow sends it at the end of the book.
     */
    private var logDataMap = hashMapOf<String,Any?>()
    private var shouldGetComprehensionQuestions = false
    var shouldLevelUp = false
    internal var logsService: LogsService? = null
    /**
     * Together with logsConfig.recordingsEnabled, these preferences decide whether audio
     * recordings are uploaded, either per word or for the whole session in stopSTT.
     */
    private var shouldRecord = PrefsConfig.isTrialRecordingEnabled()
    private var shouldRecordFully = PrefsConfig.shouldRecordFully()
    private val logsConfig = PrefsConfig.getObject("logs_config") as ConfigurationResponseModel?

    private fun startSpeechObserver() {
        resetSpeechObserver()
    }

    private fun stopSpeechObserver() {
        speechHandler.removeCallbacks(speechObserver)
    }

    /**
     * The pending poll is removed before a new one is posted, so repeated calls never stack
     * parallel polling loops.
     */
    private fun resetSpeechObserver() {
        stopSpeechObserver()
        speechHandler.postDelayed(speechObserver, 100)
    }

    /**
     * Tapping a word pauses recognition and polling and speaks that word. isWordClick tells the
     * TTS-completed observer to clear the word highlight afterwards.
     */
    override fun onWordClick(word: Word) {
        isWordClick = true
        isTTSInProgress = true
        startSpeakerAnimation()
        sttService?.stopSttService()
        stopMicAnimation()
        stopSpeechObserver()
        sttViewModel.stopSpeechObserver()
        ttsViewModel.startTTS(word.text, "en-US-Wavenet-F", playbackSpeed)
        // presenter must be set here, because the non-null assertion throws otherwise.
        epubViewReader.highlightClickedWord(word,presenter!!.getFontSize())
        Timber.e("SIZE " + epubViewReader.height + " , " + epubViewReader.width)
    }

    override fun setBackArrowVisibility(visible: Boolean){
        back_arrow.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Book title and location come from the "epubName" and "epubPath" preferences, not from the
     * intent.
     */
    override fun createPresenterInstance(): SampleReaderPresenter {
        val epubTitle = PrefsConfig.getString("epubName")
        val epubLocation = PrefsConfig.getString("epubPath")
        return SampleReaderPresenter(epubTitle, epubLocation)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewInit() {
        epubViewReader = findViewById(R.id.epub_view_reader)
        bookProgressBar = findViewById(R.id.book_progress_bar)
        nextButton = findViewById(R.id.next_arrow)
        previousButton = findViewById(R.id.back_arrow)
        reading_back_button.setOnClickListener {
            onBackClick()
        }
        settings_button.setOnClickListener {
            onSettingsClick()
        }
        // readingHandler must exist before startReadingDuration or stopReadingDuration post to it.
        readingHandler = Handler()
        val intent = intent
        // The "reader", "bookResponseModel" and "epubConfig" extras are required, because a
        // missing extra makes the cast throw.
        reader = intent.getSerializableExtra("reader") as Reader
        // Requires comprehension to be non-null here. setReaderInfo later sets it again, with
        // false as the fallback.
        hasComprehension = reader.comprehension!!
        bookResponseModel = intent.getSerializableExtra("bookResponseModel") as BookResponseModel
        epubConfigModel = intent.getSerializableExtra("epubConfig") as EpubConfig
        presenter?.setEpubConfigModel(epubConfigModel)
        bookName = bookResponseModel.book.title
        bookPath = intent.getStringExtra("epubPath")

        // Consuming every touch keeps the progress bar and the duration seekbar display-only, so
        // the user cannot drag them.
        bookProgressBar.setOnTouchListener { _, _ ->
            true
        }
        duration_seekbar.setOnTouchListener { _, _ ->
            true
        }

        speakerAnimationDrawable =
            ContextCompat.getDrawable(this, R.drawable.speak_animation) as AnimationDrawable
        // vttPrompt keeps its default prompts unless a VttPrompt object was stored under
        // "vttPrompts".
        val storedVttPrompt = PrefsConfig.getObject("vttPrompts")
        if (storedVttPrompt is VttPrompt) {
            vttPrompt = storedVttPrompt
        }
        sttViewModel = ViewModelProvider(this).get(EpubReadBookViewModel::class.java)
        ttsViewModel = ViewModelProvider(this).get(TextToSpeechViewModel::class.java)
        viewModel = ViewModelProvider(this).get(BookHomeViewModel::class.java)
        sttViewModel.stopSpeechObserver()
        sttViewModel.setVttMode(reader.speakingmode, 0)
        sttViewModel.stopSpeechObserver()
        setObservers()
        // Minutes already read today, or 0 when mpda is null, shown before any page is finished.
        totalReadingMinutes = (reader.mpda ?: 0).toFloat()
        setReaderInfo()
        // childId is known only after setReaderInfo()
        shouldSpeakIndications = !PrefsConfig.getBoolean("booksIndicationsFlag" + childId)
        Timber.e("DailyProgressTime readermpda " + reader.mpdaInSeconds)
        // Tracks reading seconds against the reader's stored daily total, which defaults to 0.
        dailyProgressTimeService = DailyProgressTimeService(childId, reader.mpdaInSeconds ?: 0)
        dailyProgressTimeService.checkValuesValability()

        // Uses the child's chosen background color, or white when none is stored. Only the
        // wrong-word highlight color is set here, from the first enum entry whose text matches; if
        // none matches, the view keeps its own color.
        var readerSelectedColor = PrefsConfig.getString("selected_color" + reader.chid)
        if (readerSelectedColor == null) {
            readerSelectedColor = ReadingColors.WHITE.text
        }
        for (option in ReadingColors.values()) {
            if (option.text == readerSelectedColor) {
                epubViewReader.updateWrongWordColor(option.wrongWordColorTag)
                break
            }
        }
        // With true, a comprehension-only book goes straight to fetching questions instead of
        // reading.
        handleBookModel(true)
        // Opens at the saved bookmark. An empty string is passed when there is none, and the same
        // value seeds progressBookmark.
        presenter?.openBookBookmark(bookResponseModel.bookmark ?: "")
        progressBookmark = bookResponseModel.bookmark ?: ""
        viewModel.sendLogs()
    }

    override val layoutId: Int get() {
        return R.layout.activity_sample_reader
    }

    private fun setObservers() {
        setReadingObservers()
        // The recognizer service arrives asynchronously. Until this sets it, initiateProcess
        // returns without doing anything.
        sttViewModel.keenStt.observe(this, Observer {
            sttService = it
        })
        // After any TTS playback ends, the tapped-word highlight is cleared and the speaker icon
        // reset. Recognition, input polling and the mic icon resume only if the mic was on, so
        // speech does not reach the recognizer while audio is playing.
        ttsViewModel.isTTSCompleted().observe(this, Observer {
            if (this.isWordClick) {
                epubViewReader.highlightClickedWord(null,presenter!!.getFontSize())
                this.isWordClick = false
            }
            isTTSInProgress = false
            stopSpeakerAnimation()
            if (isSttOn) {
                sttViewModel.resetSpeechObserver()
            } else {
                sttViewModel.stopSpeechObserver()
            }

            if (isSttOn) {
                sttService?.startSttService()
                startSpeechObserver()
                startMicAnimation()
            }
        })

        // The recognizer reports the page as finished: the page result is built, pending logs are
        // sent and the session log is cleared.
        sttViewModel.isSTTCompleted.observe(this, Observer {
            handleChapterFinish(it)
            viewModel.sendLogs()
            logsService?.clear()
        })

        sttViewModel.logData.observe(this, Observer {
            when (it) {
                is LogDataResponse -> {
                    // Kept for the comprehension fragment, where a value of 1 means the reader
                    // levels up.
                    shouldLevelUp = it.data.levelUp == 1
                }
            }
        })

        // The first value of the pair says whether to show a dialog, and the second chooses
        // between the no-voice dialog (true) and the wrong-words dialog.
        sttViewModel.showDialog.observe(this, Observer {
            if (it!!.first) {
                stopSTT()
                showDialog(it.second)
            }
        })
        // Only the first returned definition is shown, and an empty list is ignored. The mic state
        // is captured before stopSTT, so the dialog callback can restore listening.
        sttViewModel.vocabWord.observe(this, Observer {
            if (it is VocabWordInfo) {
                it.data?.words?.let { words ->
                    if (words.isEmpty()) return@Observer
                    val isSpeakOn = isSttOn
                    stopSTT()
                    VocabWordDialog(this, words.first()
                    , VocabWordDialogCallback(isSpeakOn, this)
                    )
                }
            }
        })
        sttViewModel.errorMessage.observe(this, Observer {
            DialogsBuilder.buildNetworkErrorDialog(this, it!!, object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }

                override fun listenNegativeEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }
            }, R.string.try_again)
        })

        viewModel.setTTSListener(this)
        // Pair of the word to pronounce and whether to upload a recording for it. Recognition
        // stops before TTS plays so that the spoken word is not heard as reading.
        sttViewModel.speakCorrectWord.observe(this, Observer {
            isTTSInProgress = true
            startSpeakerAnimation()
            sttService?.stopSttService()
            sttViewModel.stopSpeechObserver()
            ttsViewModel.startTTS(it.first, "en-US-Wavenet-F", playbackSpeed)
            if (shouldRecord && logsConfig?.recordingsEnabled == true && it.second) {
                val recordingId = logsService?.getCurrentSessionId()
                uploadRecording(recordingId, bookResponseModel.bookChapter, it.first)
            }
        })

        sttViewModel.wordToAdd.observe(this, Observer {
            // Read and skipped words are both logged with whole seconds and milliseconds from the
            // page stopwatch.
            logsService?.addWordToList(it.first, it.second, stopWatch.getElapsedTimeSecs().toInt(), stopWatch.getElapsedTimeMs())
        })

        sttViewModel.skippedWordToAdd.observe(this, Observer {
            logsService?.addWordToList(it.first, it.second, stopWatch.getElapsedTimeSecs().toInt(), stopWatch.getElapsedTimeMs())
        })

        sttViewModel.counterChangedPair.observe(this, Observer {
            logsService?.onCountChanged(it)
        })

        sttViewModel.skipTriesCounter.observe(this, Observer {
            // skipTriesCounter is asserted non-null when it is logged.
            logsService?.onCountChanged(Pair(it!!, CountType.SKIP_TRIES))
        })

        sttViewModel.wrongWordsList.observe(this, Observer {
            // wrongWordsList is asserted non-null before it is handed to the view.
            epubViewReader.updateWrongWordsList(it!!)
        })
        /*For tracking speech*/
        sttViewModel.currentWord.observe(this,
            Observer { integer ->
                Timber.e("SPEECH "+integer)
                // Moves the reading cursor to the word index reported by the recognizer.
                epubViewReader.goToNextWord(integer!!)
            })
        /*For tracking speech*/
        sttViewModel.trackingText.observe(this,
            Observer { intPair ->
                epubViewReader.highlightText(intPair!!.first,intPair.second)
            })
        // Any response other than ComprehensionQuestionResponse, including null, ends the book
        // through the end widget.
        viewModel.questionResult.observe(this, Observer { questions ->
            when (questions) {
                is ComprehensionQuestionResponse -> {
                    handleComprehensionResponse(questions)
                }
                else -> showBookEndWidget()
            }
        })

        /*For recognizer logs*/
        lifecycleScope.launch {
            sttViewModel.recognizerLogFlow.collect {
                logsService?.addRecognizerState(it)
            }
        }
        /*For logs*/
        sttViewModel.results.observe(this, Observer {
            logsService?.addPartialResult(it)
        })
        // A rewards response counts one more book read, opens the congrats screen with the reader,
        // book and comprehension flags, and finishes this activity.
        viewModel.actionResponse.observe(this, Observer {
            if (it is BookActionResponse) {
                PrefsConfig.incrementBooksReadCount()
                val intent = Intent(this, CongratsActivity::class.java)
                intent.putExtra("reader", reader as Serializable)
                intent.putExtra("action_response", it as Serializable)
                intent.putExtra("bookResponseModel", bookResponseModel as Serializable)
                intent.putExtra("has_comprehension", hasComprehension)
                intent.putExtra("should_get_questions", shouldGetComprehensionQuestions)
                startActivity(intent)
                finish()
            }
        })
    }

    /**
     * Leaving the screen stops listening, and the session log is stored along with the current
     * history flag.
     */
    override fun onPause() {
        super.onPause()
        stopSTT()
        logsService?.updateToStorage(historyView)
    }

    override fun updateHighlightRectValue(rect: RectF) {
        epubViewReader.resumeFromRect(rect)
    }

    /**
     * A null or empty question list skips comprehension and ends the book; otherwise the
     * comprehension fragment gets its arguments and the top bar is hidden.
     */
    private fun handleComprehensionResponse(questions: ComprehensionQuestionResponse) {
        if (questions.data?.questions.isNullOrEmpty()) {
            showBookEndWidget()
            return
        }
        hideLoader()
        val bundle = Bundle()
        bundle.putSerializable("bookResponseModel", bookResponseModel)
        bundle.putSerializable("questionResponse", questions)
        bundle.putBoolean("shouldLevelUp", shouldLevelUp)
        bundle.putSerializable("reader", reader)
        bundle.putLong("childId", childId)
        navigateToFragment(StartComprehensionFragment(), R.id.comp_fragment_container, bundle)
        top_bar.visibility = View.GONE
    }

    /**
     * Prepares recognition for one page. Comprehension mode skips it. The same non-empty text
     * restarts reading unless initialization is still running. New text tears down the old
     * service, resets the UI, checks permission and then either finishes an empty page or starts
     * building the recognizer.
     */
    private fun startKeenInitialization(pageText: String, pageNumber: Int) {
        Timber.e("Keen init page text $pageText")
        if (isComprehensionMode) return
        if (pageText == lastPageText && pageText.isNotEmpty()) {
            if (sttViewModel.isInitializing) return
            sttViewModel.stopKeenInitialization()
            handleChapterStart()
            return
        }
        // Recorded before the permission and empty-page checks, so later calls with this text take
        // the restart branch.
        this.lastPageText = pageText

        // The previous page's service is detached and destroyed. sttService stays null until
        // keenStt emits a new one.
        sttService?.setResultsListener(null)
        sttService?.destroy()
        sttService = null

        setUIData()

        val permissionAlreadyGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (!permissionAlreadyGranted) {
            // Without permission the Dexter request is made and the method returns; the grant
            // callback calls this method again.
            checkRecordPermission(pageText)
            return
        }

        val listOfChapters = arrayListOf<String>()
        // A blank page has nothing to recognize: the previous page's pending log is sent and the
        // loader hidden.
        if (pageText.trim().isEmpty()) {
            postLogDataIfNeeded()
            try_again_text.visibility = View.GONE
            hideLoader()
            return
        }
        // Typographic apostrophes become ASCII ones before punctuation is stripped, and the page
        // is given as a one-element list.
        listOfChapters.add(pageText.replace("\u2019", "'").cleanPunctuations())

        sttViewModel.initKeenStt(listOfChapters, pageNumber)
    }

    /**
     * Resets both icons to off, hands the full text to the view model and starts the page in live
     * or history mode.
     */
    private fun setUIData() {
        mic_toggle.setImageResource(R.drawable.microphone_off)
        speaker_toggle.setImageResource(R.drawable.audio_off)
        val fullTextToRead = fullText
        sttViewModel.setChapterInfo(bookResponseModel, fullTextToRead, reader)
        handleChapterStart()
        setReadingMode()
        try_again_text.setOnClickListener {
            // Taps are ignored while the recognizer is being built. Clearing historyView makes
            // handleChapterStart run the live-reading branch again.
            if (sttViewModel.isInitializing) return@setOnClickListener
            historyView = false
            handleChapterStart()
        }
    }

    /**
     * childId must be set here before onViewInit builds any per-child preference key.
     */
    private fun setReaderInfo() {
        hasComprehension = this.reader.comprehension ?: false
        childId = this.reader.chid ?: 0L
        updateReaderProgress()
    }

    /**
     * reader.mpd is the daily minute target and must be non-null. It becomes the seekbar's
     * maximum, and the minutes read so far become its progress.
     */
    private fun updateReaderProgress() {
        Timber.e("Total reading minutes: $totalReadingMinutes")
        val maxReadingMinutes = reader.mpd!!
        current_duration_text?.text = totalReadingMinutes.toInt().toString()
        target_duration_text?.text = getString(R.string.total_time_format, maxReadingMinutes)
        duration_seekbar.max = maxReadingMinutes
        duration_seekbar.progress = totalReadingMinutes.toInt()
    }

    /**
     * Puts the finished page into review mode: swiping is on, the next arrow is shown and the
     * reading buttons are hidden. An empty page stops before the try-again button, and a null
     * result builds no log.
     */
    private fun handleChapterFinish(logData: STTCompletedModel?) {
        stopSTT()
        historyView = true
        next_arrow?.visibility = View.VISIBLE
        reading_buttons_container?.visibility = View.GONE
        epubViewReader.enableSwiping(true)
        if (pageText.isEmpty()) return
        try_again_text?.visibility = View.VISIBLE
        if (logData == null) return
        logDataMap = postLogData(logData)
    }

    override fun setHistoryMode(isHistory: Boolean) {
        this.historyView = isHistory
    }

    /**
     * Builds the upload map for one page and also updates the daily reading time.
     */
    private fun postLogData(sttCompletedModel: STTCompletedModel): HashMap<String, Any?> {
        // Falls back to the previous elapsed time (at least 1 second) when the stopwatch reports none
        lastElapsedTime = if (stopWatch.getElapsedTimeSecs() == 0L) {
            if (lastElapsedTime == 0L) 1L else lastElapsedTime
        } else {
            stopWatch.getElapsedTimeSecs()
        }
        // Example: 90 s read gives 1.5 minutes, so 60 words give a wcpm of 40.
        val minutes = lastElapsedTime.toFloat() / 60f
        stopWatch.reset()
        // The page seconds are added to the chapter and day totals. The last-page flag tells the
        // service whether the chapter is ending.
        dailyProgressTimeService.updateProgressTime(lastElapsedTime.toInt(), isChapterLastPage)
        updateReadingMinutes(dailyProgressTimeService.getTotalTime())
        val readingSpeed = (sttCompletedModel.totalWordCount / minutes).toLong()
        Timber.e("ReadingSpeed = $readingSpeed")
        val map = hashMapOf<String, Any?>()
        map["pid"] = PrefsConfig.getLong("UserId")
        map["chid"] = reader.chid!!
        map["clid"] = 0
        map["bid"] = bookResponseModel.book.bookId
        map["blid"] = 1
        map["wnew"] = sttCompletedModel.totalWordCount
        map["wskip"] = sttCompletedModel.wrongWordCount
        // Percent of words read correctly, using integer division: 60 words with 6 wrong gives
        // 5400 / 60 = 90. A zero word count divides by 1, so an empty page scores 0.
        map["score"] = ((sttCompletedModel.totalWordCount - sttCompletedModel.wrongWordCount) * 100) / (if (sttCompletedModel.totalWordCount == 0) 1 else sttCompletedModel.totalWordCount)
        map["device"] = 1L
        map["devicepage"] = 1L
        map["minutes"] = 0f
        map["seconds"] = dailyProgressTimeService.getChapterTotalTime()
        map["wcpm"] = readingSpeed
        // The chapter counts as done on its last page or when book progress reaches 100.
        map["done"] = if (isChapterLastPage || bookProgress == 100) 1L else 0L

        val gson: Gson = GsonBuilder().create()

        // Per-word reading status from the view model, serialized to a JSON string.
        val readTextJson = gson.toJson(sttViewModel.wordReadingStatusList)
        map["readtext"] = readTextJson
        map["log"] = 0L
        map["attempt"] = 1L
        map["ePubChapterTitle"] = dailyProgressTimeService.currentChapterName
        val deviceInfoJson = GsonBuilder().create().toJson(getDeviceDetails())
        map["devicedetails"] = deviceInfoJson
        return map
    }

    /**
     * Adds the reading position to the pending log. At the end of the book the bookmark is empty;
     * otherwise it is a CFI for the current word, or for the rects from getStartEndRects(0, 0), or
     * the presenter's own bookmark when no CFI can be made.
     */
    private fun addNextPageBookmarkToLogs(isBookEnd: Boolean = false) {
        logDataMap["ePubBookProgress"] = bookProgress
        if (isBookEnd){
            logDataMap["bookmark"] = ""
            return
        }
        val result = epubViewReader.getCurrentWordRects() ?: epubViewReader.getStartEndRects(0,0)
        val cfi = presenter?.createCfiForText(result).run {
            if (!this.isNullOrEmpty()) return@run this
            else return@run presenter?.setBookmark() ?: ""
        }
        logDataMap["bookmark"] = cfi
    }

    /**
     * Stores whole minutes by integer division (150 s becomes 2), saves the reader to the database
     * and refreshes the seekbar.
     */
    private fun updateReadingMinutes(totalSeconds: Int) {
        reader.mpdaInSeconds = totalSeconds
        reader.mpda = reader.mpdaInSeconds?.div(60)
        totalReadingMinutes = reader.mpda!!.toFloat()
        ReaderRepository.setReaderToDatabase(reader, this, true)
        updateReaderProgress()
    }

    private fun getDeviceDetails(): DeviceDetail {
        // The manufacturer is upper-cased with the default locale and followed by the model, for
        // example "ACME Tab 8".
        val deviceName = Build.MANUFACTURER.uppercase(Locale.getDefault()) + " " + Build.MODEL
        val deviceOs = Build.VERSION.RELEASE
        return DeviceDetail(deviceName, osversion = deviceOs, connectiontype = NetworkUtils.getNetworkType(this))
    }

    private fun handleHistoryMode() {
        next_arrow?.visibility = View.VISIBLE
        reading_buttons_container?.visibility = View.GONE
        try_again_text?.visibility = View.VISIBLE
    }

    /**
     * Starts a page: a new LogsService is created for each start when logs are enabled, and
     * highlight indexes and counters are reset. History mode stops after the reset. Otherwise
     * swiping is locked, the reading controls are shown, and recognition starts unless
     * shouldStartStt is false.
     */
    private fun handleChapterStart(shouldStartStt: Boolean = true) {
        if (logsConfig?.logsEnabled == true){
            logsService = LogsService(bookResponseModel, this, reader, true)
        }
        sttViewModel.resetHighlightIndexes()
        sttViewModel.vttMode.resetCounters()
        epubViewReader.resetIndexes()
        epubViewReader.unblockPageFlip()
        if (historyView) return
        epubViewReader.enableSwiping(false)
        next_arrow?.visibility = View.GONE
        reading_buttons_container?.visibility = View.VISIBLE
        try_again_text?.visibility = View.GONE
        sttViewModel.startReading()
        // The log session starts on the word the reading mode is currently expecting.
        logsService?.prepareNewWord(sttViewModel.vttMode.currentWord)
        if (shouldStartStt) {
            initiateProcess()
        }
    }

    /**
     * The mic button toggles listening. The speaker button is disabled for the duration of the
     * toggle so both actions cannot run at once.
     */
    private fun setMicListener() {
        mic_toggle.setOnClickListener {
            speaker_toggle.isEnabled = false
            if (!isSttOn) {
                initiateProcess()
            } else {
                stopSTT()
            }
            speaker_toggle.isEnabled = true
        }
    }

    /**
     * A tap during playback stops it. Otherwise listening stops, the hint is logged and the
     * current sentence is spoken with the now-you-read prompt; shouldStartMic makes textCompleted
     * restart listening afterwards.
     */
    private fun setSpeakerListener() {
        speaker_toggle.setOnClickListener {
            if (isTTSInProgress) {
                stopSpeakerAnimation()
                stopTTS()
                ttsViewModel.stopTts()
                isTTSInProgress = false
                return@setOnClickListener
            }
            mic_toggle.isEnabled = false
            isTTSInProgress = true
            startSpeakerAnimation()
            shouldStartMic = true
            stopSTT()
            logsService?.onHintClick()
            speakSentenceWithPrompt(sttViewModel.vttMode.getSentenceHighlightText())
            // Dispatchers.Main posts this to run after the current click handler returns, so the
            // mic button is re-enabled then.
            CoroutineScope(Dispatchers.Main).launch {
                mic_toggle.isEnabled = true
            }
        }
    }

    private fun speakSentence(sentence: String) {
        Timber.e("speak this : $sentence")
        viewModel.speakWord(sentence, playbackSpeed)
    }

    /**
     * An empty sentence speaks nothing.
     */
    private fun speakSentenceWithPrompt(sentence: String) {
        if (sentence.isEmpty()) return
        speakSentence("$sentence. ${bookResponseModel.nowYouReadPrompt}")
    }

    /**
     * On a child's first page the start-reading prompt is spoken, and listening begins when it
     * ends. The flag is then saved, so later pages start listening directly.
     */
    private fun tellSpeakerIndications() {
        if (!this.shouldSpeakIndications){
            initiateProcess()
            return
        }
        shouldStartMic = true
        speakSentence(bookResponseModel.startReadingPrompt)
        updateIndicationsFlag()
        startSpeakerAnimation()
    }

    private fun updateIndicationsFlag(){
        this.shouldSpeakIndications = false
        PrefsConfig.setBoolean("booksIndicationsFlag" + childId, true)
    }

    /**
     * The first time for each child, the onboarding dialog is shown and its dismissal continues
     * the flow. Later pages go straight to the spoken prompt or to listening.
     */
    private fun showCoachMark() {
        if (PrefsConfig.getBoolean("readingOnboarding" + reader.chid!!)) {
            if (::bookResponseModel.isInitialized && bookResponseModel.startReadingPrompt.isNotEmpty() && !historyView) {
                tellSpeakerIndications()
                return
            } else if (!historyView && !isSttOn) {
                initiateProcess()
            }
            return
        }
        PrefsConfig.setBoolean("readingOnboarding" + reader.chid!!, true)
        showSequence()
    }

    private fun setReadingMode() {
        if (historyView) {
            handleHistoryMode()
            return
        }
        sttViewModel.startReading()
    }

    override fun showLoader() {
        if (loading_reading.visibility == View.VISIBLE) return
        loading_reading.visibility = View.VISIBLE
    }

    /**
     * The loader stays visible while the recognizer is still initializing, so it cannot be hidden
     * too early.
     */
    override fun hideLoader() {
        if (loading_reading.visibility != View.GONE) {
            if (!sttViewModel.isInitializing) {
                loading_reading.visibility = View.GONE
            }
        }
    }

    /**
     * Starts listening only when a recognizer service exists. TTS is stopped first, then icon
     * updates, input polling, the reading timer and the stopwatch start before the service does.
     */
    override fun initiateProcess() {
        if (this.sttService == null) return
        isSttOn = true
        stopTTS()
        startMicAnimation()
        startSpeechObserver()
        startReadingDuration()
        sttViewModel.startSpeechObserver()
        stopWatch.start()
        sttService?.startSttService()
        if (logsService != null) {
            logsService?.addRecognizerState(KASRRecognizer.sharedInstance()?.recognizerState?.name ?: "Recognizer or state is null!")
        }
        logsService?.addMicState("ON")
    }

    /**
     * Resets the speaker icon and asks the home view model to stop speaking.
     */
    private fun stopTTS() {
        stopSpeakerAnimation()
        viewModel.stopTTS()
    }

    /**
     * Local state, timers, polling and icons are always stopped. Stopping the service, the state
     * logs and the full-session recording upload happen only when a service exists.
     */
    private fun stopSTT() {
        isSttOn = false
        sttViewModel.stopSpeechObserver()
        stopReadingDuration()
        stopMicAnimation()
        stopSpeechObserver()
        stopWatch.pause()
        if (sttService == null) return
        sttService?.stopSttService()
        if (logsService != null) {
            logsService?.addRecognizerState(KASRRecognizer.sharedInstance()?.recognizerState?.name ?: "Recognizer or state is null!")
        }
        logsService?.addMicState("OFF")
        if (shouldRecord && shouldRecordFully) {
            if (logsConfig?.recordingsEnabled == true) {
                val recordingId = logsService?.getCurrentSessionId()
                uploadRecording(recordingId, bookResponseModel.bookChapter)
            }
        }
    }

    /**
     * Nothing is uploaded without a session id. A word is passed only for per-word recordings.
     */
    private fun uploadRecording(recordingId: String?, bookChapter: BookChapterModel, word: String? = null) {
        if (recordingId == null) return
        sttViewModel.uploadRecording(recordingId, bookChapter, word)
    }

    /**
     * Counts ticks into readingDuration with a runnable that reposts itself every 10 ms until
     * stopReadingDuration removes it.
     */
    private fun startReadingDuration() {
        lifecycleScope.launch {
            readingRunnable = Runnable {
                readingDuration++
                readingHandler.postDelayed(readingRunnable, 10)
            }
            readingHandler.postDelayed(readingRunnable, 10)
        }
    }

    private fun stopReadingDuration() {
        lifecycleScope.launch {
            // Returns when stopSTT runs before a timer was ever created, because reading an
            // uninitialized lateinit property throws.
            if (!this@SampleReaderActivity::readingHandler.isInitialized ||
                !this@SampleReaderActivity::readingRunnable.isInitialized) return@launch
            readingHandler.removeCallbacks(readingRunnable)
        }
    }

    /**
     * Shows the lowest level icon; the input-level poll then updates it.
     */
    private fun startMicAnimation() {
        CoroutineScope(Dispatchers.Main).launch {
            mic_toggle.setImageResource(R.drawable.microphone_minim)
        }
    }

    private fun stopMicAnimation() {
        mic_toggle.setImageResource(R.drawable.microphone_off)
    }

    private fun startSpeakerAnimation() {
        CoroutineScope(Dispatchers.Main).launch {
            speaker_toggle.setImageDrawable(speakerAnimationDrawable)
            (speaker_toggle.drawable as? AnimationDrawable)?.start()
        }

    }

    /**
     * Looks the word up for this book; the vocabWord observer shows the result.
     */
    override fun showVocab(word: Word) {
        val query = word.text
        sttViewModel.getVocabWord(query, bookResponseModel.book.bookId.toInt())
    }

    /**
     * Ending the book stops listening. When the last page was empty and no log is pending, a
     * zero-count log is built; any pending log is sent with an empty bookmark before the end
     * widget.
     */
    override fun showBookEndFlow() {
        stopSTT()
        if (lastPageText.isEmpty() && logDataMap.isEmpty()){
            initLogMapEmptyPage()
        }
        if (logDataMap.isNotEmpty()){
            addNextPageBookmarkToLogs(true)
            sttViewModel.postLogData(logDataMap)
        }
        showBookEndWidget(hasComprehension)
    }

    private fun initLogMapEmptyPage(){
        // With zero words the score becomes (0 * 100) / 1 = 0 and the wcpm 0.
        logDataMap = postLogData(STTCompletedModel(0,0,true))
    }

    override fun onPageChanged(){
        stopSTT()
    }

    /**
     * A skipped page hides the controls, clears the chapter text in the view model and drops the
     * service reference, so initiateProcess does nothing until a new service arrives.
     */
    override fun handleSkippedPage() {
        reading_buttons_container.visibility = View.INVISIBLE
        stopSTT()
        sttViewModel.resetHighlightIndexes()
        sttViewModel.setChapterInfo(bookResponseModel,"",reader)
        sttService=null
    }

    private fun stopSpeakerAnimation() {
        speaker_toggle.setImageResource(R.drawable.audio_off)
    }

    /**
     * Dexter reports through three callbacks: rationale, grant and denial. Only the grant proceeds
     * to recognition, using the view's current page number.
     */
    private fun checkRecordPermission(pageText: String) {
        Dexter.withContext(this)
                .withPermission(Manifest.permission.RECORD_AUDIO)
                .withListener(object : PermissionListener {
                    override fun onPermissionRationaleShouldBeShown(p0: PermissionRequest?, p1: PermissionToken?) {
                        showPermissionRationale(p1!!)
                    }

                    override fun onPermissionGranted(p0: PermissionGrantedResponse?) {
                        startKeenInitialization(pageText, epubViewReader.currentPageNumber)
                    }

                    override fun onPermissionDenied(p0: PermissionDeniedResponse?) {
                        p0?.let {
                            if (p0.isPermanentlyDenied) {
                                // Only a permanent denial opens the settings dialog; any other
                                // denial does nothing.
                                DialogsBuilder.showSettingsDialog(this@SampleReaderActivity as AppCompatActivity)
                            }
                        }
                    }
                }).check()
    }

    /**
     * Cancel ends the pending request and OK continues it; closing the dialog by any other means
     * cancels it.
     */
    fun showPermissionRationale(token: PermissionToken) {
        AlertDialog.Builder(this).setTitle(R.string.permission_rationale_title)
                .setMessage(R.string.permission_rationale_message_record)
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog?.dismiss()
                    token.cancelPermissionRequest()
                }
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog?.dismiss()
                    token.continuePermissionRequest()
                }.setOnDismissListener { token.cancelPermissionRequest() }
                .show()
    }

    private fun showDialog(isNoVoice: Boolean) {
        if (isNoVoice) {
            showNoVoiceDialog()
        } else {
            showWrongWordsDialog()
        }
    }

    /**
     * The no-voice dialog offers an info screen. Continue restarts listening and speaks the
     * expected word again.
     */
    private fun showNoVoiceDialog() {
        val dialog = CustomVttDialog(this, vttPrompt.noVoicePrompt.okButtonText, vttPrompt.noVoicePrompt.description, true, object : CustomVttDialog.CustomDialogListener {
            override fun onInfoClick() {
                showInfoDialog()
            }

            override fun onContinueClick() {
                isSttOn = true
                initiateProcess()
                sttViewModel.speakCurrentWord(sttViewModel.vttMode.currentWord)
            }
        })
        dialog.show()
    }

    private fun showSequence() {
        val onboardingDialog = BaseOnboardingDialog(false)
        // The dialog is not shown on an activity that is finishing.
        if (this.isFinishing) return
        onboardingDialog.show(supportFragmentManager, null)
        onboardingDialog.setDismissListener(object : BaseOnboardingDialog.Listener {
            // After onboarding, the start prompt is spoken when there is one; otherwise a
            // simulated mic tap starts listening. History mode does neither.
            override fun onDismiss() {
                if (bookResponseModel.startReadingPrompt.isNotEmpty() && !historyView) {
                    tellSpeakerIndications()
                } else if (!historyView) {
                    mic_toggle.performClick()
                }
            }

        })
    }

    /**
     * Before the wrong-words dialog appears, the recording of the current word is uploaded when
     * recording is enabled.
     */
    private fun showWrongWordsDialog() {
        var recordingId: String? = null
        if (shouldRecord && logsConfig?.recordingsEnabled == true){
            recordingId = logsService?.getCurrentSessionId()
            uploadRecording(recordingId,
                bookResponseModel.bookChapter, logsService?.getCurrentWord())
        }
        val dialog = CustomVttDialog(this, vttPrompt.wrongWordsPrompt.okButtonText, vttPrompt.wrongWordsPrompt.description, false, object : CustomVttDialog.CustomDialogListener {
            override fun onContinueClick() {
                isSttOn = true
                initiateProcess()
            }

            override fun onInfoClick() {

            }
        })
        dialog.show()
    }

    /**
     * Default prompts, replaced in onViewInit by any stored VttPrompt.
     */
    private var vttPrompt = VttPrompt(NoVoicePrompt(), WrongWordsPrompt())

    private fun showInfoDialog() {
        // Bullets are separated by "|" and turned into lines: "a|b" becomes " • a\n • b".
        val dialog = InfoDialog(this, vttPrompt.noVoicePrompt.infoDialogDetails.header, " • " + vttPrompt.noVoicePrompt.infoDialogDetails.bullets.replace("|", "\n • "), vttPrompt.noVoicePrompt.infoDialogDetails.footer)
        dialog.show()
    }

    /**
     * Called for each page with its text. The chapter is registered for time tracking before
     * permission is checked and recognition is prepared.
     */
    override fun initKeenSdk(pageText: String, currentChapterName: String) {
        dailyProgressTimeService.setChapter(currentChapterName, historyView)
        Timber.e("Page text: $pageText")
        this.pageText = pageText
        checkRecordPermission(pageText)
    }

    /**
     * The recognizer service is detached and destroyed before the activity goes away.
     */
    override fun onDestroy() {
        sttViewModel.stopSpeechObserver()
        sttService?.setResultsListener(null)
        sttService?.destroy()
        sttService = null
        super.onDestroy()
    }

    /**
     * Logs the close event and brings back the existing home screen, clearing the activities above
     * it.
     */
    private fun onBackClick() {
        val bundle = Bundle()
        bundle.putLong("book_id", bookResponseModel.book.bookId)
        bundle.putLong("user_id", PrefsConfig.getLong("UserId"))
        FirebaseHelper.logEvent(this, "close_epub_book", bundle)
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    override fun onBackPressed() {
        onBackClick()
    }

    private var shouldStartAfter = false
    private var accuracy = 0
    /**
     * Remembers whether listening was on, stops it, stores the current word's CFI and the current
     * font, and opens settings for a result.
     */
    private fun onSettingsClick() {
        shouldStartAfter = isSttOn
        stopSTT()
        TrackingHelper.trackEvent("reader_setting_change", reader.fullName, bookResponseModel.book.title)
        epubViewReader.getCurrentWordRects()?.let {
            progressBookmark = presenter?.createCfiForText(it) ?: ""
        }

        previouslyFontName = PrefsConfig.getString("selected_font" + reader.chid)
                ?: ReadingFonts.REGULAR.text
        showLoader()
        val readingSettingsActivity = Intent(this, ReadingSettingsActivity::class.java)
        readingSettingsActivity.putExtra("isEpubBook", true)
        readingSettingsActivity.putExtra("font_size", dynamicSize)
        readingSettingsActivity.putExtra("playback_speed", playbackSpeed * 100)
        readingSettingsActivity.putExtra("reader", reader as Serializable)
        startActivityForResult(readingSettingsActivity, 0)
    }

    /**
     * Only a result that carries data is processed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.let {
            saveNewSettings(it)
        }
    }

    /**
     * Audio timeout and maximum wrong tries are always refreshed. Without changes, listening
     * resumes if it was on. With changes, speed and size are persisted on the IO dispatcher, and
     * accuracy mode, text size, color and font are reapplied before listening resumes.
     */
    private fun saveNewSettings(data: Intent) {
        val isSettingsChanged = data.getBooleanExtra("settingsChanged", false)
        updateAudioTimeout()
        if (!isSettingsChanged) {
            if (shouldStartAfter) {
                resumeFlow()
            }
            hideLoader()
            return
        }
        val bundle = Bundle()
        bundle.putLong("book_id", bookResponseModel.book.bookId)
        bundle.putLong("user_id", PrefsConfig.getLong("UserId"))
        FirebaseHelper.logEvent(this, "epub_setting_changed", bundle)
        // Falls back to 0.75 when the settings result has no speed.
        playbackSpeed = data.getFloatExtra("playback_speed", 0.75f)
        reader = data.getSerializableExtra("reader") as Reader
        CoroutineScope(Dispatchers.IO).launch {
            PrefsConfig.setObject("ttsPlaybackSpeed" + childId, playbackSpeed)
            PrefsConfig.setInt("textSize" + childId, dynamicSize.toInt())
        }
        // Accuracy is 0 when no reading config exists; otherwise it is the reader's strictness, or
        // 0 when unset. Accuracy mode is on when the value is above 0.
        accuracy = if (readingConfig == null) 0 else (reader.aiStrictness ?: "0").toInt()
        hasComprehension = this.reader.comprehension ?: false
        // Passing 0 selects the presenter's default font size through the size <= 20 branch.
        updateTextSize(0f)
        updateTextFont()
        setAccuracyMode(this.accuracy > 0)
        if (shouldStartAfter) {
            resumeFlow()
        }
    }

    /**
     * Called when spoken text finishes. Listening restarts only if a prompt or hint requested it.
     */
    override fun textCompleted() {
        stopSpeakerAnimation()
        if (shouldStartMic){
            initiateProcess()
        }

    }

    private fun setReadingObservers() {
        sttViewModel.showLoader.observe(this, Observer {
            CoroutineScope(Dispatchers.Main).launch {
                showLoader()
            }
        })
        sttViewModel.hideLoader.observe(this, Observer {
            CoroutineScope(Dispatchers.Main).launch {
                hideLoader()
            }
        })
        // A failed recognizer setup shows a toast and closes the screen. Success wires both
        // buttons, runs the onboarding or prompt flow, and sends the previous page's log with the
        // new page's bookmark.
        sttViewModel.speechInitialized.observe(this, Observer { initialized ->
            if (!initialized) {
                toast("Something went wrong. Please try again.")
                finish()
                return@Observer
            }
            this.logsService?.setDecodingGraph()
            setMicListener()
            setSpeakerListener()
            showCoachMark()
            postLogDataIfNeeded()
        })
    }

    /**
     * Sends the pending page log once, with a bookmark for the current position, and then clears
     * it.
     */
    private fun postLogDataIfNeeded(){
        if (logDataMap.isEmpty()) return
        addNextPageBookmarkToLogs()
        sttViewModel.postLogData(logDataMap)
        logDataMap = hashMapOf()
    }

    /**
     * Records completion analytics, hides the reader and bottom bar, and requests rewards; the
     * rewards observer then opens the congrats screen with the stored comprehension flag.
     */
    private fun showBookEndWidget(shouldGetComprehensionQuestions: Boolean = false) {
        val context = this@SampleReaderActivity
        val bundle = Bundle()
        bundle.putLong("book_id", bookResponseModel.book.bookId)
        bundle.putLong("user_id", PrefsConfig.getLong("UserId"))
        FirebaseHelper.logEvent(context, "finish_reading_epub_book", bundle)
        AppsFlyerEvents.postEvent("book_read_complete", context)
        epubViewReader.visibility = View.INVISIBLE
        bottom_bar.visibility = View.INVISIBLE
        bottom_bar.isClickable = false
        maxPage = 0
        this.shouldGetComprehensionQuestions = shouldGetComprehensionQuestions
        viewModel.getActionRewards(bookResponseModel.book.bookId, childId)
    }

    /**
     * Without comprehension the screen closes. Otherwise questions are requested for this reader,
     * book, chapter and page, with attempt 0.
     */
    fun getQuestion() {
        if (!hasComprehension) {
            finish()
        } else {
            showLoader()
            with(HashMap<String, Any>()) {
                this["pid"] = PrefsConfig.getLong("UserId")
                this["chid"] = reader.chid!!
                this["bid"] = bookResponseModel.book.bookId
                this["bcid"] = bookResponseModel.bookChapter.bookChapterId
                this["page"] = bookResponseModel.bookChapter.page
                this["attempt"] = 0
                viewModel.getQuestion(this)
            }
        }
    }

    /**
     * Sizes up to 20 map to 0 for the presenter; larger sizes are rounded, so 24.6 becomes 25.
     */
    override fun updateTextSize(size: Float) {
        when {
            size <= 20f -> {
                presenter?.setFontSize(0)
            }
            else -> {
                presenter?.setFontSize(size.roundToInt())
            }
        }
    }

    override fun advanceToIndex(index: Int) {
        sttViewModel.vttMode.advanceToIndex(index)
    }

    /**
     * Applies the stored background and wrong-word colors for every matching enum entry. The font
     * is reloaded at the saved bookmark only when it differs from the one selected before settings
     * opened.
     */
    override fun updateTextFont() {
        val readerSelectedColor = PrefsConfig.getString("selected_color" + reader.chid)
                ?: ReadingColors.WHITE.text
        for (option in ReadingColors.values()) {
            if (option.text == readerSelectedColor) {
                presenter?.setBackgroundColor(option)
                epubViewReader.updateWrongWordColor(option.wrongWordColorTag)
            }
        }

        val fileName = PrefsConfig.getString("selected_font" + reader.chid)
                ?: ReadingFonts.REGULAR.text

        if (fileName == previouslyFontName) return
        presenter?.setCustomFont("$fileName.pkg",progressBookmark)
    }

    override fun resumeFlow() {
        initiateProcess()
    }

    override fun setAccuracyMode(isAccuracyMode: Boolean) {
        sttViewModel.vttMode.setAccuracyMode(isAccuracyMode)
    }

    override fun updateAudioTimeout() {
        sttViewModel.updateAudioTimeoutValue()
        sttViewModel.vttMode.updateMaxWrongTries()
    }

    /**
     * Replaces the container's content, so only one comprehension fragment is shown at a time.
     */
    private fun navigateToFragment(fragment: Fragment, containerId: Int, bundle: Bundle? = null) {
        if (bundle != null) {
            fragment.arguments = bundle
        }
        supportFragmentManager.beginTransaction()
                .replace(containerId, fragment)
                .commit()
    }

    /**
     * Comprehension-only books skip reading: they either fetch questions or show the end widget
     * with questions enabled. Other books leave the end widget hidden and read normally.
     */
    private fun handleBookModel(shouldHandleComprehension: Boolean = false) {
        val bookModel = this@SampleReaderActivity.bookResponseModel
        epub_book_end_widget.visibility = View.GONE
        if (bookModel.comprehensionOnly) {
            isComprehensionMode = true
            if (shouldHandleComprehension) {
                getQuestion()
            } else {
                showBookEndWidget(true)
            }
        }
    }

}
