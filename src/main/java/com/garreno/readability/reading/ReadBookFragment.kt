package com.garreno.readability.reading

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider

import com.android.example.text.styling.roundedbg.RoundedBgTextView
import com.garreno.readability.R
import com.garreno.readability.bookhome.BookActivity
import com.garreno.readability.core.data.model.BookChapterModel
import com.garreno.readability.core.data.model.DeviceDetail
import com.garreno.readability.core.data.model.STTCompletedModel
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.utils.NetworkUtils
import com.garreno.readability.core.utils.PicassoUtil
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.general.BaseAndroidAuthFragment
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.onboarding.dialogonboarding.BaseOnboardingDialog
import com.garreno.readability.reading.logs.LogsService
import com.garreno.readability.reading.model.ConfigurationResponseModel
import com.garreno.readability.reading.model.LogDataResponse
import com.garreno.readability.reading.settings.ReadingColors
import com.garreno.readability.reading.settings.ReadingFonts
import com.garreno.readability.speech.tts.TextToSpeechViewModel
import com.garreno.readability.stt.model.CountType
import com.garreno.readability.stt.services.KeenSTTService
import com.garreno.readability.subscription.model.NoVoicePrompt
import com.garreno.readability.subscription.model.VttPrompt
import com.garreno.readability.subscription.model.WrongWordsPrompt
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.customviews.ReadingBackgroundView
import com.garreno.readability.ui.dialogs.ImageDialog
import com.garreno.readability.ui.dialogs.VocabWordDialog
import com.garreno.readability.ui.longclick.LongClickLinkMovementMethod
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.CustomVttDialog
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.InfoDialog
import com.garreno.readability.ui.utils.ScrollHelper
import com.garreno.readability.ui.utils.StringFormatUtil
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.ui.utils.cleanPunctuations
import com.garreno.readability.ui.utils.toast
import com.garreno.readability.utils.SentryEventsHelper
import com.garreno.readability.vocabulary.VocabWordInfo
import com.google.gson.GsonBuilder
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.zenvovio.keenasr.KASRRecognizer
import com.zenvovio.keenasr.KASRResult

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class ReadBookFragment : BaseAndroidAuthFragment(), BaseFlow, BookActivity.TtsSttInitializer,
    KeenSTTService.SpeechResultsListener,
    BaseTextToSpeechViewModel.TextSpeechCompleted {

    /**
     * Set from the hosting activity in onCreateView; the cast means this fragment only works
     * inside ReadingActivity, which supplies the book, reader, stopwatch, speech output and a
     * possibly shared recognizer service.
     */
    lateinit var readingActivity: ReadingActivity

    /**
     * Fragment-scoped view model holding the reading state (vttMode, highlights, logs); it is
     * created in initViewModel, so nothing may use it before onCreateView has run that far.
     */
    lateinit var sttViewModel: ReadBookViewModel
    private lateinit var ttsViewModel: TextToSpeechViewModel

    /**
     * Copied from the activity in onCreateView only when the activity has one; code that may run
     * without it checks ::bookResponseModel.isInitialized first.
     */
    lateinit var bookResponseModel: BookResponseModel
    private lateinit var reader: Reader
    /**
     * Whether listening is meant to be on. stopSTT can stop the service while keeping this true,
     * so the end of speech output or a dialog can resume listening through initiateProcess.
     */
    var isSttOn = false

    /**
     * True while speech output plays; it drops further speakCorrectWord requests and stops
     * onResults from restarting the recognizer while audio is being spoken.
     */
    private var isTTSInProgress = false

    /**
     * Read from the show_animation argument; false when the argument is missing.
     */
    private var shouldShowAnimation = false

    /**
     * Either the activity's fullSttService or the KeenSTTService singleton; initiateProcess and
     * stopSTT do nothing while it is null.
     */
    private var sttService: KeenSTTService? = null
    /**
     * Polled by speechObserver for its input level; fetched again whenever a poll yields null.
     */
    private var recognizer: KASRRecognizer? = null

    /**
     * True when the page is opened for review or has just been finished; initiateProcess refuses
     * to listen while it is set, and Try again clears it.
     */
    private var historyView = false
    /**
     * Last non-zero elapsed time used by postLogData, reused when the stopwatch reads zero.
     */
    private var lastElapsedTime: Long = 0

    private lateinit var speakerAnimationDrawable: AnimationDrawable
    private var micAnimationDrawable: AnimationDrawable? = null

    /**
     * Set before a prompt or sentence is spoken so that textCompleted starts listening afterwards;
     * cleared before a vocabulary dialog so nothing starts underneath it.
     */
    private var shouldStartMic = false

    private lateinit var micToggleImage: ImageView

    /**
     * Both flags are read once when the fragment is constructed; together with logsConfig they
     * decide whether recordings are uploaded on stop, per spoken word or per wrong word.
     */
    private var shouldRecordFully = PrefsConfig.shouldRecordFully()
    private var isInTrial = PrefsConfig.isTrialRecordingEnabled()
    /**
     * When false, clickedText updates are not written into clickable_words; the speaker hint
     * clears it and a spoken correct word sets it again.
     */
    private var isWordClick = true
    /**
     * Created only when logsConfig is present with logsEnabled; every use is null-safe, so logging
     * is skipped otherwise.
     */
    private var logsService: LogsService? = null

    // VTT dialogs configurations
    private var vttPrompt = VttPrompt(NoVoicePrompt(), WrongWordsPrompt())

    /**
     * Speech-output completion callback: restores the speaker icon and starts listening when a
     * prompt or sentence was spoken with shouldStartMic set.
     */
    override fun textCompleted() {
        isTTSInProgress = false
        stopSpeakerAnimation()
        if (shouldStartMic)
            initiateProcess()
    }

    /**
     * Called when the recognizer cannot start; on the main thread it shows a toast, reports the
     * book and chapter ids and finishes the reading activity, since the page cannot be read
     * without speech input.
     */
    override fun speechInitializationFailed(error: String) {
        CoroutineScope(Dispatchers.Main).launch {
            toast("$error. Please try again!")
            SentryEventsHelper.postEvent(
                bookResponseModel.book.bookId.toString(),
                bookResponseModel.bookChapter.bookChapterId.toString()
            )
            readingActivity.finish()
        }
    }

    /**
     * Recognizer-stopped callback; clears the view model's partial result so a stale partial does
     * not carry into the next utterance.
     */
    override fun recognizerWasStopped() {
        sttViewModel.resetPartialResult()
    }

    /**
     * The stop is dispatched to the main thread because stopSTT changes views.
     */
    override fun stopMic() {
        CoroutineScope(Dispatchers.Main).launch {
            stopSTT()
        }
    }

    /**
     * The no-argument Handler uses the looper of the thread that constructs the fragment;
     * speechObserver is posted to it every 100 ms while listening.
     */
    private val speechHandler = Handler()
    /**
     * Remote logs configuration from preferences; when it is null logsService stays unset and
     * every recording upload condition fails.
     */
    private val logsConfig =
        PrefsConfig.getObject("logs_config") as ConfigurationResponseModel?

    private val speechObserver: Runnable = Runnable {
        // Each run reads the input level, reschedules itself 100 ms later through
        // resetSpeechObserver, logs the level and updates the mic icon on the main thread; the
        // loop ends only when stopSpeechObserver removes the pending run.
        val inputLevel = recognizer?.inputLevel
        Timber.e("Input level ${inputLevel}")
        resetSpeechObserver()
        logsService?.addInputLevel(inputLevel)
        CoroutineScope(Dispatchers.Main).launch { setUiBasedOnInput(inputLevel) }
    }

    /**
     * Maps an input level to one of eight mic images. A null level, which the poll gets while
     * recognizer is unset, shows the lowest image and fetches the shared instance again for the
     * next poll.
     */
    internal fun setUiBasedOnInput(inputLevel: Float?) {
        if (inputLevel == null) {
            micToggleImage.setImageResource(R.drawable.microphone_minim)
            recognizer = KASRRecognizer.sharedInstance()
            return
        }
        // Ranges share their endpoints and when takes the first match, so -60 shows
        // microphone_minim and -52 shows microphone_20; anything below -75 or above 0 falls to
        // else.
        when (inputLevel) {
            in -75f..-60f -> micToggleImage.setImageResource(R.drawable.microphone_minim)
            in -60f..-55f -> micToggleImage.setImageResource(R.drawable.microphone_10)
            in -55f..-50f -> micToggleImage.setImageResource(R.drawable.microphone_20)
            in -50f..-45f -> micToggleImage.setImageResource(R.drawable.microphone_40)
            in -45f..-40f -> micToggleImage.setImageResource(R.drawable.microphone_60)
            in -40f..-35f -> micToggleImage.setImageResource(R.drawable.microphone_70)
            in -35f..-30f -> micToggleImage.setImageResource(R.drawable.microphone_80)
            in -30f..0f -> micToggleImage.setImageResource(R.drawable.microphone_maxim)
            else -> micToggleImage.setImageResource(R.drawable.microphone_minim)
        }
    }

    /**
     * Starting is the same as rescheduling, so the first poll runs 100 ms after listening starts.
     */
    private fun startSpeechObserver() = resetSpeechObserver()

    private fun stopSpeechObserver() {
        speechHandler.removeCallbacks(speechObserver)
    }

    /**
     * Removing pending runs before posting keeps at most one poll queued however often this is
     * called.
     */
    private fun resetSpeechObserver() {
        stopSpeechObserver()
        speechHandler.postDelayed(speechObserver, 100)
    }

    /**
     * Persists the collected logs whenever the fragment leaves the foreground, passing whether the
     * page is in history view.
     */
    override fun onPause() {
        super.onPause()
        logsService?.updateToStorage(historyView)
    }

    /**
     * Builds the page and wires state in a fixed order: reader info first, since logs and tracking
     * read reader, then the book copy, view models, page UI and observers. Listening only starts
     * after onViewCreated has loaded the recognizer.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_text_to_speech, container, false)
        readingActivity = activity as ReadingActivity
        shouldShowAnimation = this.arguments?.getBoolean("show_animation") ?: false

        // disable user from moving to specific point of progress bar
        view.findViewById<SeekBar>(R.id.duration_seekbar).setOnTouchListener { v, event -> true }

        micAnimationDrawable = ContextCompat.getDrawable(
            requireContext(), R.drawable.mic_animation
        ) as AnimationDrawable

        speakerAnimationDrawable = ContextCompat.getDrawable(
            requireContext(), R.drawable.speak_animation
        ) as AnimationDrawable

        micToggleImage = view.findViewById(R.id.mic_toggle)

        // Must come before anything that reads reader, which it assigns from the activity with a
        // non-null assertion.
        setReaderInfo(view)

        readingActivity.findViewById<ReadingBackgroundView>(R.id.background_view).visibility =
            View.GONE
        // Without a book model the page UI, logs service and tracking are all skipped.
        if (readingActivity.bookResponseModel != null) {
            bookResponseModel =
                readingActivity.bookResponseModel!!

            if (logsConfig != null && logsConfig.logsEnabled) {
                logsService = LogsService(bookResponseModel, requireContext(), reader)
            }

            TrackingHelper.trackEvent(
                "reader_reading",
                reader.fullName,
                bookResponseModel.book.title
            )
        }

        readingActivity.viewModel.setTTSListener(this)
        readingActivity.findViewById<CustomTopBar>(R.id.top_bar).setChildImage(
            reader.imageurlv2, reader.firstname!!
        )

        // historyView has to be known before setUIData, which chooses between history mode and
        // starting to read.
        historyView = readingActivity.isHistoryView()
        initViewModel()
        setupViewModels()
        sttViewModel.sendLogs()

        if (::bookResponseModel.isInitialized)
            setUIData(view)

        // clickable_words gets long-click link handling, while chapter_content gets a plain
        // LinkMovementMethod in setUIData.
        view.findViewById<RoundedBgTextView>(R.id.clickable_words)
            ?.movementMethod = LongClickLinkMovementMethod()

        // Dialog texts come from preferences only when the stored object is a VttPrompt; otherwise
        // the default-constructed prompts stay.
        if (PrefsConfig.getObject("vttPrompts") is VttPrompt)
            vttPrompt = (PrefsConfig.getObject("vttPrompts") as VttPrompt)

        // Each change of the view model's highlighted chapter text replaces chapter_content.
        sttViewModel.trackingText.observe(viewLifecycleOwner) {
            view?.findViewById<RoundedBgTextView>(R.id.chapter_content)?.text = it
        }
        setObservers()
        // Opening the enlarged image pauses listening; shouldStartStt captures the state before
        // stopSTT clears isSttOn, so dismissing the dialog resumes only if listening was on.
        view.findViewById<ImageView>(R.id.chapter_image)?.setOnClickListener {
            val shouldStartStt = isSttOn
            stopSTT()
            ImageDialog(
                requireContext(),
                requireView().findViewById<ImageView>(R.id.chapter_image).drawable,
                bookResponseModel.bookChapter.imageUrl,
                object : ImageDialog.ImageDialogListener {
                    override fun onDismiss() {
                        if (shouldStartStt)
                            initiateProcess()
                    }
                }
            ).show()
        }
        return view
    }

    /**
     * Swipe navigation: left calls goToPage(true), the same as the next arrow, and is allowed only
     * in history view, after the page is finished; right goes back and only from page 2 on. Each
     * allowed swipe is tracked before navigating.
     */
    internal fun handleSwipe(left: Boolean) {
        if (!::bookResponseModel.isInitialized)
            return

        if (left) {
            if (!historyView)
                return
            else {
                TrackingHelper.trackEvent(
                    "reader_reading_swipe_used",
                    reader.fullName,
                    bookResponseModel.book.title
                )
                readingActivity.goToPage(left)
            }
        } else {
            if (bookResponseModel.bookChapter.page > 1) {
                TrackingHelper.trackEvent(
                    "reader_reading_swipe_used",
                    reader.fullName,
                    bookResponseModel.book.title
                )
                readingActivity.goToPage(left)
            }
        }
    }

    /**
     * Called from onCreateView; the view model is scoped to this fragment.
     */
    override fun initViewModel(): AuthBaseAndroidViewModel {
        sttViewModel = ViewModelProvider(this).get(ReadBookViewModel::class.java)
        return sttViewModel
    }

    /**
     * Sizing is posted so it runs after layout, when content_container has a real height;
     * recognizer loading starts right away.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.post {
            setContentViewsSizes(view)
        }

        startKeenInitialization()
    }

    /**
     * Gives the chapter image half the container height, e.g. a 1200 px container gives a 600 px
     * image, then applies the saved colours, font and text size. A zero height means layout has
     * not happened yet, so nothing changes.
     */
    private fun setContentViewsSizes(view: View?) {
        if (view == null || view.findViewById<RelativeLayout>(R.id.content_container).height == 0)
            return

        val height: Int =
            view.findViewById<RelativeLayout>(R.id.content_container).height / 2
        view.findViewById<ImageView>(R.id.chapter_image).layoutParams.height = height
        view.findViewById<ImageView>(R.id.chapter_image).requestLayout()
        updateTextFont()
        updateTextSize(readingActivity.dynamicSize)
    }

    /**
     * Stops listening and speech output when the page is no longer visible; isSttOn becomes false,
     * so nothing resumes by itself.
     */
    override fun onStop() {
        super.onStop()
        stopSTT()
        stopTTS()
    }

    /**
     * Dropping the service reference turns later initiateProcess and stopSTT calls into no-ops.
     */
    override fun onDestroy() {
        sttViewModel.stopSpeechObserver()
        sttService = null
        super.onDestroy()
    }

    /**
     * Loads speech recognition once RECORD_AUDIO is held; otherwise the permission request calls
     * this method again on grant. A service already built by the activity is reused, with the
     * loader shown and hidden through speechInitializing and speechInitialized; otherwise the
     * singleton loads a decoding graph from this chapter's phrases with this fragment as listener.
     * Both paths run on the IO dispatcher.
     */
    private fun startKeenInitialization() {
        if (ContextCompat.checkSelfPermission(
                readingActivity,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            checkRecordPermission()
        } else {
            if (readingActivity.fullSttService != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    speechInitializing()
                    sttService = readingActivity.fullSttService
                    sttService?.setResultsListener(this@ReadBookFragment)
                    speechInitialized()
                }
            } else {
                CoroutineScope(Dispatchers.IO).launch {
                    sttService = KeenSTTService.getInstance()
                    sttService?.loadGraph(
                        requireContext(),
                        this@ReadBookFragment,
                        getSentencesFromChapter(),
                        bookResponseModel.book.bookId.toInt(),
                        bookResponseModel.bookChapter.bookChapterId.toInt()
                    )
                    recognizer = KASRRecognizer.sharedInstance()
                }
            }
        }
    }

    /**
     * Builds the phrases the recognizer is loaded with: sentences parsed from the chapter text, or
     * phrases built from the spelling list when the chapter has one.
     */
    private fun getSentencesFromChapter(): Array<String> {
        val sentencesList: ArrayList<String> = ArrayList(0)
        if (bookResponseModel.bookChapter.spellingList.isNullOrEmpty())
            sentencesList.addAll(
                StringFormatUtil.parseSentencesAndClean(bookResponseModel.bookChapter.text)
            )
        else getSentencesFromSpelling(sentencesList)

        return sentencesList.toTypedArray()
    }

    /**
     * Adds one phrase per spelling entry with all of its words, then one last phrase with every
     * word. Entries with the words cat and hat, then dog, give " cat hat", " dog" and " cat hat
     * dog", each passed through cleanPunctuations. Only called when spellingList is non-empty,
     * which the non-null assertion relies on.
     */
    private fun getSentencesFromSpelling(sentencesList: ArrayList<String>) {
        var spellings = ""
        bookResponseModel.bookChapter.spellingList!!.forEach {
            var sentenceWords = ""
            it.spellingWords.forEach { letters ->
                letters.spelling.forEach { word ->
                    spellings += " $word"
                    sentenceWords += " $word"
                }
            }
            sentencesList.add(sentenceWords.cleanPunctuations())
        }

        sentencesList.add(spellings.cleanPunctuations())
    }

    /**
     * session is null when logsService is absent or has no session, and then nothing is uploaded;
     * currentWord is given only when the upload concerns one word.
     */
    private fun uploadRecording(
        session: String?,
        bookChapter: BookChapterModel,
        currentWord: String? = null
    ) {
        if (session == null)
            return

        sttViewModel.uploadRecording(session, bookChapter, currentWord)
    }

    /**
     * Fills page numbers, icons and image, hands the chapter to the view model, then enters
     * history or reading mode; the back arrow shows only from page 2.
     */
    private fun setUIData(view: View) {
        ViewUtils.setViewsVisibility(
            bookResponseModel.bookChapter.page > 1, view.findViewById(R.id.back_arrow)
        )
        view.findViewById<TextView>(R.id.current_page).text =
            bookResponseModel.bookChapter.page.toString()
        view.findViewById<TextView>(R.id.total_pages).text =
            bookResponseModel.book.pages.toString()
        micToggleImage.setImageResource(R.drawable.microphone_off)
        view.findViewById<ImageView>(R.id.speaker_toggle)
            .setImageResource(R.drawable.audio_off)
        PicassoUtil.populateUrlImage(
            bookResponseModel.bookChapter.imageUrl,
            imageView = view.findViewById(R.id.chapter_image)
        )
        // setChapterInfo has to precede setReadingMode, which may call startReading, and the
        // vttMode.currentWord read below.
        sttViewModel.setChapterInfo(bookResponseModel, reader, historyView, readingActivity.accuracy)
        setReadingMode(view)

        // A fresh page opens a log entry for its first word; history pages log nothing here.
        if (!historyView)
            logsService?.prepareNewWord(sttViewModel.vttMode.currentWord)

        view.findViewById<RelativeLayout>(R.id.next_arrow).setOnClickListener {
            readingActivity.goToPage(true)
        }
        view.findViewById<RelativeLayout>(R.id.back_arrow).setOnClickListener {
            readingActivity.goToPage(false)
        }
        // Try again leaves history view first, because initiateProcess refuses to listen while
        // historyView is true.
        view.findViewById<ImageView>(R.id.try_again_text).setOnClickListener {
            historyView = false
            handleChapterStart()
        }

        view.findViewById<RoundedBgTextView>(R.id.chapter_content).movementMethod =
            LinkMovementMethod.getInstance()
    }

    /**
     * Connects view model LiveData to views, logging and the listen and speak switches; all
     * observers use viewLifecycleOwner, so they stop with the view.
     */
    private fun setObservers() {
        // After speech output ends, listening resumes only if the stop before it kept isSttOn
        // true; otherwise the view model's observer is stopped.
        ttsViewModel.isTTSCompleted().observe(viewLifecycleOwner) {
            isTTSInProgress = false
            sttViewModel.resetClickableWords()
            stopSpeakerAnimation()
            if (isSttOn) {
                initiateProcess()
            } else sttViewModel.stopSpeechObserver()
        }

        sttViewModel.newWordsData.observe(viewLifecycleOwner) {
        }

        // isWordClick keeps a sentence hint from overwriting the clicked-word area.
        sttViewModel.clickedText.observe(viewLifecycleOwner) {
            if (isWordClick)
                view?.findViewById<RoundedBgTextView>(R.id.clickable_words)?.text = it
        }

        // Page completion: switch to history mode and post results, then send and clear the
        // collected logs.
        sttViewModel.isSTTCompleted.observe(viewLifecycleOwner) {
            handleChapterFinish(it)
            sttViewModel.sendLogs()
            logsService?.clear()
        }

        // A levelUp of 1 flags a level-up on the activity; finishing the activity's highest page
        // marks the current page completed.
        sttViewModel.logData.observe(viewLifecycleOwner) {
            if (it is LogDataResponse) {
                readingActivity.shouldLevelUp = it.data.levelUp == 1
            }
            if (readingActivity.maxPage == bookResponseModel.bookChapter.page) {
                readingActivity.isCurrentPageCompleted = true
            }
            sttViewModel.stopSpeechObserver()
        }

        // The pair is (show, noVoice). In the wrong-words case notMatched is true, so stopSTT
        // skips its full-session upload and showWrongWordsDialog decides its own upload.
        sttViewModel.showDialog.observe(viewLifecycleOwner) {
            if (it.first) {
                stopSTT(notMatched = !it.second)
                showDialog(it.second)
            }
        }

        // Only a VocabWordInfo with at least one word opens a dialog, showing the first word.
        // shouldStartMic is cleared so a pending textCompleted cannot start listening under the
        // dialog, and the listener gets the earlier isSttOn to decide about resuming.
        sttViewModel.vocabWord.observe(viewLifecycleOwner) {
            if (it !is VocabWordInfo)
                return@observe

            val vocabWord = it
            if (vocabWord.data != null && !vocabWord.data!!.words.isNullOrEmpty()) {
                val shouldStartStt = isSttOn
                shouldStartMic = false
                stopSTT()
                VocabWordDialog(requireContext(), vocabWord.data!!.words!!.first(),
                    ReadBookVocabDialogListener(shouldStartStt, this)
                )
            }
        }

        // A true value asks the service to stop and return its results.
        sttViewModel.getResultAccuracy.observe(viewLifecycleOwner) {
            if (it)
                sttService?.stopAndReturnResults()
        }

        // Network errors show a dialog whose Try again button resends the logs; the negative
        // button does nothing.
        sttViewModel.errorMessage.observe(viewLifecycleOwner) {
            DialogsBuilder.buildNetworkErrorDialog(
                requireContext(), it, object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        sttViewModel.sendLogs()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {}
                },
                R.string.try_again
            )
        }

        // Pair of the word to speak and whether listening should restart; requests arriving while
        // speech plays are dropped. stopSTT keeps isSttOn unchanged so speech completion can
        // resume listening, and passes shouldRestart as notMatched to skip the full-session
        // upload; in trial mode with recordings enabled the recording for this word is uploaded
        // here instead.
        sttViewModel.speakCorrectWord.observe(viewLifecycleOwner) { (highlighted, shouldRestart) ->
            if (isTTSInProgress) return@observe

            stopSTT(isSttOn, shouldRestart)
            isWordClick = true
            isTTSInProgress = true

            startSpeakerAnimation()
            ttsViewModel.startTTS(highlighted, "en-US-Wavenet-F", readingActivity.playbackSpeed)

            if (shouldRestart && isInTrial && logsConfig != null && logsConfig!!.recordingsEnabled) {
                val session = logsService?.getCurrentSessionId()
                uploadRecording(session, bookResponseModel.bookChapter, highlighted)
            }
        }

        // Scrolls so the text before the highlight start stays in view; the index must not exceed
        // the chapter text length or substring throws.
        sttViewModel.highlightStartIndex.observe(viewLifecycleOwner) {
            val scrollView =
                view?.findViewById<ScrollView>(R.id.chapter_content_layout)
            val textView =
                view?.findViewById<RoundedBgTextView>(R.id.chapter_content)

            val currentRead = bookResponseModel.bookChapter.text
                .substring(0, it)
            ScrollHelper.scrollTextView(scrollView, textView, currentRead)
        }

        sttViewModel.wordLog.observe(viewLifecycleOwner) {
        }

        // Read and skipped words are logged the same way, stamped with the stopwatch time in whole
        // seconds and in milliseconds.
        sttViewModel.wordToAdd.observe(viewLifecycleOwner) {
            logsService?.addWordToList(
                it.first, it.second, readingActivity.getStopWatch().getElapsedTimeSecs().toInt(),
                readingActivity.getStopWatch().getElapsedTimeMs()
            )
        }

        sttViewModel.skippedWordToAdd.observe(viewLifecycleOwner) {
            logsService?.addWordToList(
                it.first, it.second, readingActivity.getStopWatch().getElapsedTimeSecs().toInt(),
                readingActivity.getStopWatch().getElapsedTimeMs()
            )
        }

        sttViewModel.counterChangedPair.observe(viewLifecycleOwner) {
            logsService?.onCountChanged(it)
        }

        // Skip tries arrive as a bare count and are paired with CountType.SKIP_TRIES to fit the
        // same logging call.
        sttViewModel.skipTriesCounter.observe(viewLifecycleOwner) {
            logsService?.onCountChanged(Pair(it, CountType.SKIP_TRIES))
        }
    }

    /**
     * Shows reading minutes against a target. The target is reader.mpd, or the minutes already
     * read when mpd is null, which fills the bar: with mpd null and 12 minutes read, both texts
     * show 12 and the bar is full.
     */
    private fun setReaderInfo(view: View) {
        reader = readingActivity.reader!!
        val target = if (reader.mpd != null) {
            reader.mpd!!
        } else readingActivity.totalReadingMinutes.toInt()
        view.findViewById<TextView>(R.id.current_duration_text)?.text =
            getString(
                R.string.total_time_format,
                readingActivity.totalReadingMinutes.toInt()
            )
        view.findViewById<TextView>(R.id.target_duration_text)?.text =
            getString(R.string.total_time_format, target)
        view.findViewById<SeekBar>(R.id.duration_seekbar)?.max = target
        view.findViewById<SeekBar>(R.id.duration_seekbar)?.progress =
            readingActivity.totalReadingMinutes.toInt()
    }

    /**
     * Ends a page: stops listening, switches to history view with next and Try again shown, and
     * posts the result map from postLogData when a completion model and the book are present.
     */
    internal fun handleChapterFinish(it: STTCompletedModel?) {
        stopSTT()
        historyView = true
        view?.findViewById<RelativeLayout>(R.id.next_arrow)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.try_again_text)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.reading_buttons_container)?.visibility =
            View.GONE
        if (it != null && ::bookResponseModel.isInitialized) {
            sttViewModel.postLogData(postLogData(it))
        }
    }

    /**
     * Same layout as handleChapterFinish, without stopping listening or posting, for a page opened
     * in history view.
     */
    private fun handleHistoryMode(view: View) {
        view.findViewById<RelativeLayout>(R.id.next_arrow)?.visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.reading_buttons_container)?.visibility = View.GONE
        view.findViewById<ImageView>(R.id.try_again_text)?.visibility = View.VISIBLE
    }

    /**
     * Restarts the page from the top: scroll and layout reset, highlights, indexes and counters
     * cleared, reading and listening restarted, then a log entry opened for the first word.
     * Callers must clear historyView first or listening will not start.
     */
    private fun handleChapterStart() {
        ScrollHelper.resetValues()
        view?.findViewById<ScrollView>(R.id.chapter_content_layout)?.smoothScrollTo(0, 0)
        view?.findViewById<RelativeLayout>(R.id.next_arrow)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.reading_buttons_container)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.try_again_text)?.visibility = View.GONE
        sttViewModel.resetTextHighlights()
        sttViewModel.resetHighlightIndexes()
        sttViewModel.vttMode.resetCounters()
        sttViewModel.startReading()
        initiateProcess()
        logsService?.prepareNewWord(sttViewModel.vttMode.currentWord)
    }

    /**
     * Wired only in speechInitialized, so taps before the recognizer is ready do nothing.
     */
    private fun setMicListener() {
        micToggleImage.setOnClickListener {
            if (!isSttOn) {
                initiateProcess()
            } else stopSTT()
        }
    }

    /**
     * Reads the current sentence aloud: listening stops with isSttOn false, shouldStartMic makes
     * textCompleted restart it afterwards, and isWordClick false leaves the clicked-word area
     * unchanged.
     */
    private fun setSpeakerListener() {
        view?.findViewById<ImageView>(R.id.speaker_toggle)?.setOnClickListener {
            startSpeakerAnimation()
            isTTSInProgress = true
            shouldStartMic = true
            isWordClick = false
            stopSTT()
            logsService?.onHintClick()
            readingActivity.speakSentenceWithPrompt(sttViewModel.vttMode.getSentenceHighlightText())
        }
    }

    /**
     * The speech-output view model is scoped to this fragment like sttViewModel; the view model's
     * speech observer is stopped so nothing polls before listening starts.
     */
    private fun setupViewModels() {
        ttsViewModel = ViewModelProvider(this).get(TextToSpeechViewModel::class.java)
        sttViewModel.stopSpeechObserver()
    }

    /**
     * Either starts listening at once or, while the activity still wants indications, speaks the
     * chapter's start prompt, updates the activity's flag and lets textCompleted start listening
     * through shouldStartMic.
     */
    private fun tellSpeakerIndications() {
        if (!readingActivity.shouldSpeakIndications) {
            initiateProcess()
        } else {
            shouldStartMic = true
            readingActivity.speakSentence(bookResponseModel.startReadingPrompt)
            readingActivity.updateIndicationsFlag()
            startSpeakerAnimation()
        }
    }

    /**
     * Runs once the recognizer is ready. The preference holds one flag per reader chid: on the
     * first visit it is set and the onboarding dialog is shown, whose dismiss then does what later
     * visits do at once, namely speak the start prompt or click the mic. History pages never start
     * listening here.
     */
    private fun showCoachMark() {
        val shouldShowOnboarding =
            PrefsConfig.getBoolean("readingOnboarding${reader.chid!!}")
        if (shouldShowOnboarding) {
            if (::bookResponseModel.isInitialized) {
                if (bookResponseModel.startReadingPrompt.isNotEmpty() && !historyView) {
                    tellSpeakerIndications()
                    return
                }
            }
            if (!historyView)
                micToggleImage.performClick()
        } else {
            PrefsConfig.setBoolean("readingOnboarding${reader.chid!!}", true)
            showSequence()
        }
    }

    /**
     * History pages only get the finished layout; other pages start reading in the view model.
     */
    private fun setReadingMode(view: View) {
        if (historyView) {
            handleHistoryMode(view)
        } else sttViewModel.startReading()
    }

    override fun onNewRecognizerLog(logText: String) {
        logsService?.addRecognizerState(logText)
    }

    /**
     * Every result is logged, resets the view model's speech observer and goes to vttMode. After a
     * final result the service is started again for the next utterance unless speech output is
     * playing, and the recognizer state is logged.
     */
    override fun onResults(isResultFinal: Boolean, jsonResultString: String) {
        logsService?.addPartialResult(jsonResultString)
        sttViewModel.resetSpeechObserver()
        sttViewModel.vttMode.handleResults(jsonResultString, isResultFinal)
        if (isResultFinal && !isTTSInProgress) {
            Timber.e("start service")
            sttService?.startSttService()
            logsService?.addRecognizerState(
                KASRRecognizer.sharedInstance()?.recognizerState?.name
                    ?: "Recognizer or state is null!"
            )
        }
    }

    /**
     * The loader is shown on the main thread because this can be called from the IO coroutine in
     * startKeenInitialization.
     */
    override fun speechInitializing() {
        CoroutineScope(Dispatchers.Main).launch { readingActivity.showLoader() }
    }

    /**
     * Hands a completed result to vttMode together with the activity's accuracy setting.
     */
    override fun onResultWithAccuracy(result: KASRResult) {
        sttViewModel.vttMode.checkResultAccuracy(result, readingActivity.accuracy)
    }

    /**
     * Recognizer ready: the mic and speaker buttons are wired, the coach mark is posted to run
     * after this block, the loader is hidden and the decoding graph is logged.
     */
    override fun speechInitialized() {
        CoroutineScope(Dispatchers.Main).launch {
            setMicListener()
            setSpeakerListener()
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ showCoachMark() }, 0)
            readingActivity.hideLoader()
            logsService?.setDecodingGraph()
        }
    }

    /**
     * Starts listening only when the activity is not stopped, a service exists and the page is not
     * in history view; otherwise nothing changes. Speech output is stopped first, then the
     * stopwatch, service and both observers start.
     */
    override fun initiateProcess() {
        if (!readingActivity.isActivityStopped && sttService != null && !historyView) {
            stopTTS()
            isSttOn = true
            startMicAnimation()
            sttViewModel.startSpeechObserver()
            readingActivity.getStopWatch().start()
            Timber.e("start service ini")
            sttService?.startSttService()
            startSpeechObserver()
            logsService?.addRecognizerState(KASRRecognizer.sharedInstance().recognizerState.name)
            logsService?.addMicState("ON")
        }
    }


    private fun stopTTS() {
        readingActivity.stopTTS()
        stopSpeakerAnimation()
    }

    /**
     * Stops listening. shouldStart becomes the new isSttOn, so stopSTT() turns listening off while
     * stopSTT(true) pauses it for a later resume; notMatched suppresses the full-session upload.
     * With no service nothing happens, not even the flag change.
     */
    internal fun stopSTT(shouldStart: Boolean = false, notMatched: Boolean = false) {
        if (sttService != null) {
            isSttOn = shouldStart
            sttViewModel.stopSpeechObserver()
            stopMicAnimation()
            readingActivity.getStopWatch().pause()
            sttService?.stopSttService()
            stopSpeechObserver()
            logsService?.addRecognizerState(
                KASRRecognizer.sharedInstance()?.recognizerState?.name
                    ?: "Recogniser or state is null!"
            )
            logsService?.addMicState("OFF")

            // Full-session uploads need trial recording, full recording and recordingsEnabled in
            // logsConfig.
            if (isInTrial && shouldRecordFully && logsConfig != null && logsConfig!!.recordingsEnabled) {
                if (!notMatched) {
                    val session = logsService?.getCurrentSessionId()
                    uploadRecording(session, bookResponseModel.bookChapter)
                }
            }
        }
    }

    /**
     * Only sets the lowest mic image; the input-level poll then switches images as the level
     * changes.
     */
    private fun startMicAnimation() {
        micToggleImage.setImageResource(R.drawable.microphone_minim)
    }

    private fun stopMicAnimation() {
        micToggleImage.setImageResource(R.drawable.microphone_off)
    }

    /**
     * Puts the speaker animation in place and starts it when the drawable is an AnimationDrawable.
     */
    private fun startSpeakerAnimation() {
        view?.findViewById<ImageView>(R.id.speaker_toggle)
            ?.setImageDrawable(speakerAnimationDrawable)
        if (view?.findViewById<ImageView>(R.id.speaker_toggle)?.drawable is AnimationDrawable) {
            (view?.findViewById<ImageView>(R.id.speaker_toggle)?.drawable as AnimationDrawable).start()
        }
    }

    /**
     * Replacing the drawable with a static image ends the speaker animation.
     */
    private fun stopSpeakerAnimation() {
        view?.findViewById<ImageView>(R.id.speaker_toggle)
            ?.setImageResource(R.drawable.audio_off)
    }

    /**
     * Builds the page result map. Elapsed seconds come from the stopwatch, else the previous
     * value, else 60; the stopwatch is then reset and the minutes added on the activity. Word
     * count falls back to vttMode.allWords. Example: 90 s, 120 words and 6 wrong give minutes 1.5,
     * score (114 × 100) / 120 = 95 by integer division, and wcpm 120 / 1.5 = 80.
     */
    private fun postLogData(sttCompletedModel: STTCompletedModel): HashMap<String, Any> {
        val elapsedTimeSecs = if (readingActivity.getStopWatch().getElapsedTimeSecs() == 0L) {
            if (lastElapsedTime != 0L) lastElapsedTime else 60L
        } else readingActivity.getStopWatch().getElapsedTimeSecs()
        lastElapsedTime = elapsedTimeSecs
        val minutes = (elapsedTimeSecs / 60f)
        readingActivity.getStopWatch().reset()
        readingActivity.updateReadingMinutes(minutes)
        val wordCount = if (sttCompletedModel.totalWordCount == 0) {
            sttViewModel.vttMode.allWords.size
        } else sttCompletedModel.totalWordCount

        val logData = HashMap<String, Any>()
        logData["pid"] = PrefsConfig.getLong("UserId")
        logData["chid"] = reader.chid!!
        logData["clid"] = 0
        logData["bid"] = bookResponseModel.book.bookId
        logData["bcid"] = bookResponseModel.bookChapter.bookChapterId
        logData["blid"] = 1
        logData["wnew"] = wordCount
        logData["wskip"] = sttCompletedModel.wrongWordCount
        // Dividing by 1 when wordCount is zero avoids an ArithmeticException.
        logData["score"] =
            ((wordCount - sttCompletedModel.wrongWordCount) * 100) / if (wordCount != 0) wordCount else 1
        logData["device"] = 1L
        logData["devicepage"] = 1L
        // minutes stays 0 while seconds carries the elapsed time.
        logData["minutes"] = 0f
        logData["seconds"] = lastElapsedTime
        logData["wcpm"] = (wordCount / minutes).toLong()
        logData["done"] = 1L
        val gson = GsonBuilder().create()
        // readtext holds the view model's per-word status list as a JSON string; devicedetails
        // below is likewise a JSON string.
        val jsonUserReadHistory = gson.toJson(sttViewModel.wordReadingStatusList)
        logData["readtext"] = jsonUserReadHistory
        logData["log"] = 0L
        logData["attempt"] = 1L
        val deviceDetails = GsonBuilder().create().toJson(getDeviceDetails())
        logData["devicedetails"] = deviceDetails
        return logData
    }

    /**
     * Manufacturer in upper case joined by a space to the model, plus the OS release and the
     * current network type.
     */
    private fun getDeviceDetails(): DeviceDetail {
        val manufacturerWithBrandName = Build.MANUFACTURER.uppercase(Locale.getDefault()) + " " +
                Build.MODEL
        val androidVersion: String = Build.VERSION.RELEASE
        val networkType: String =
            NetworkUtils.getNetworkType(requireContext())
        return DeviceDetail(
            manufacturerWithBrandName,
            osversion = androidVersion,
            connectiontype = networkType
        )
    }

    /**
     * Shows onboarding only while the activity can still host a dialog; its dismiss starts the
     * page the same way showCoachMark does on later visits.
     */
    private fun showSequence() {
        val onboardingDialog = BaseOnboardingDialog(false)
        if (readingActivity.isFinishing || readingActivity.supportFragmentManager.isDestroyed) {
            return
        }

        onboardingDialog.show(readingActivity.supportFragmentManager, null)
        onboardingDialog.setDismissListener(object : BaseOnboardingDialog.Listener {
            override fun onDismiss() {
                if (bookResponseModel.startReadingPrompt.isNotEmpty() && !historyView) {
                    tellSpeakerIndications()
                } else if (!historyView) micToggleImage.performClick()
            }
        })
    }

    /**
     * true leads to the no-voice dialog, false to the wrong-words dialog.
     */
    private fun showDialog(noVoice: Boolean) {
        if (noVoice) {
            showNoVoiceDialog()
        } else {
            showWrongWordsDialog()
        }
    }

    /**
     * Continue resumes listening and asks the view model to speak the current word; the info
     * button opens the bullet list from the same prompt.
     */
    private fun showNoVoiceDialog() {
        CustomVttDialog(
            requireContext(),
            vttPrompt.noVoicePrompt.okButtonText,
            vttPrompt.noVoicePrompt.description,
            true,
            object : CustomVttDialog.CustomDialogListener {
                override fun onInfoClick() {
                    showInfoDialog()
                }

                override fun onContinueClick() {
                    isSttOn = true
                    initiateProcess()
                    sttViewModel.speakCurrentWord(sttViewModel.vttMode.currentWord)
                }
            }
        ).show()
    }

    /**
     * In trial mode without full recording, the wrong word's recording is uploaded before the
     * dialog, guarded by logsEnabled; Continue resumes listening.
     */
    private fun showWrongWordsDialog() {
        if (isInTrial && !shouldRecordFully && logsConfig != null && logsConfig!!.logsEnabled) {
            val session = logsService?.getCurrentSessionId()
            uploadRecording(session, bookResponseModel.bookChapter, logsService?.getCurrentWord())
        }

        CustomVttDialog(requireContext(), vttPrompt.wrongWordsPrompt.okButtonText,
            vttPrompt.wrongWordsPrompt.description, false, object :
                CustomVttDialog.CustomDialogListener {
                override fun onContinueClick() {
                    isSttOn = true
                    initiateProcess()
                }

                override fun onInfoClick() {}
            }).show()
    }

    /**
     * Bullets arrive as one string split by "|"; "a|b" becomes " • a" and " • b" on separate
     * lines.
     */
    private fun showInfoDialog() {
        val bullet = " \u2022 "
        InfoDialog(
            requireContext(),
            vttPrompt.noVoicePrompt.infoDialogDetails.header,
            bullet + vttPrompt.noVoicePrompt.infoDialogDetails.bullets.replace(
                "|",
                "\n$bullet"
            ),
            vttPrompt.noVoicePrompt.infoDialogDetails.footer
        ).show()
    }

    /**
     * Requests RECORD_AUDIO with Dexter: a rationale shows an explanation dialog, a grant re-runs
     * startKeenInitialization, and a permanent denial offers the settings dialog; a plain denial
     * does nothing.
     */
    private fun checkRecordPermission() {
        Dexter.withContext(context)
            .withPermission(Manifest.permission.RECORD_AUDIO)
            .withListener(object : PermissionListener {
                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    showPermissionRationale(token!!)
                }

                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    startKeenInitialization()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    if (response != null && response.isPermanentlyDenied) {
                        DialogsBuilder.showSettingsDialog(readingActivity)
                    }
                }
            })
            .check()
    }

    /**
     * OK continues the pending system request and Cancel cancels it; dismissing the dialog any
     * other way cancels it as well.
     */
    fun showPermissionRationale(token: PermissionToken) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.permission_rationale_title)
            .setMessage(
                R.string.permission_rationale_message_record
            )
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog?.dismiss()
                token.cancelPermissionRequest()
            }
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog?.dismiss()
                token.continuePermissionRequest()
            }
            .setOnDismissListener {
                token.cancelPermissionRequest()
            }
            .show()
    }

    /**
     * Applies the same size to the chapter text and the clicked-word area.
     */
    override fun updateTextSize(size: Float) {
        ViewUtils.setTextSize(view?.findViewById<RoundedBgTextView>(R.id.chapter_content), size)
        ViewUtils.setTextSize(view?.findViewById<RoundedBgTextView>(R.id.clickable_words), size)
    }

    /**
     * Applies the colour theme and font saved for this reader's chid, defaulting to WHITE and
     * REGULAR; the theme also sets the view model's incomplete and wrong word colours. A stored
     * tag matching no entry changes nothing. Scrolling is recalculated afterwards since text
     * layout may have changed.
     */
    override fun updateTextFont() {
        val colorTag = PrefsConfig.getString("selected_color${reader.chid}")
            ?: ReadingColors.WHITE.text
        ReadingColors.values().forEach {
            if (it.text == colorTag) {
                sttViewModel.updateIncompleteWordColor(it.incompleteColorTag)
                sttViewModel.updateWrongWordColor(it.wrongWordColorTag)
                view?.findViewById<RelativeLayout>(R.id.text_container)
                    ?.background = ContextCompat.getDrawable(requireContext(), it.colorRes)
            }
        }
        val fontTag = PrefsConfig.getString("selected_font${reader.chid}")
            ?: ReadingFonts.REGULAR.text
        ReadingFonts.values().forEach {
            if (it.text == fontTag) {
                val font = ResourcesCompat.getFont(requireContext(), it.fontRes)
                view?.findViewById<RoundedBgTextView>(R.id.clickable_words)?.typeface = font
                view?.findViewById<RoundedBgTextView>(R.id.chapter_content)?.typeface = font
            }
        }

        val scrollView =
            view?.findViewById<ScrollView>(R.id.chapter_content_layout)
        val textView =
            view?.findViewById<RoundedBgTextView>(R.id.chapter_content)

        ScrollHelper.updateScroll(scrollView, textView)
    }

    /**
     * Resumes listening through the same checks as the mic button.
     */
    override fun resumeFlow() {
        initiateProcess()
    }

    override fun setAccuracyMode(isAccuracy: Boolean) {
        sttViewModel.vttMode.setAccuracyMode(isAccuracy)
    }

    /**
     * Refreshes the view model's audio timeout and vttMode's maximum wrong tries.
     */
    override fun updateAudioTimeout() {
        sttViewModel.updateAudioTimeoutValue()
        sttViewModel.vttMode.updateMaxWrongTries()
    }

}
