/*
 * Runs a spoken reading-comprehension quiz for one book. Each question is read aloud, the child
 * answers by microphone, and the server's verdict decides whether to repeat the question, offer
 * help, move on or end. The book, the questions and the reader arrive as intent extras.
 * ComprehensionViewModel handles speech, recognition, answer posting and rewards, and reports back
 * through the LiveData observed in onCreate. The flow is driven by TTS completion: updateTooltip
 * speaks each message, and when speech ends, currentComprehensionMessage and currentQuestionStatus
 * decide whether to open the mic or call showNextStep. Help mode reads the chapter aloud through
 * ChapterReadingService with word highlighting, and the end screen shows a Talsano survey before
 * CongratsActivity.
 */
package com.garreno.readability.reading.comprehension

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.android.example.text.styling.roundedbg.RoundedBgTextView
import com.garreno.readability.R
import com.garreno.readability.bookhome.BookActivity
import com.garreno.readability.core.data.model.response_model.BookResponseContainerModel
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.core.utils.PicassoUtil
import com.garreno.readability.general.AuthAndroidBaseActivity
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.reading.comprehension.model.AnswerFeedback
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionData
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionResponse
import com.garreno.readability.reading.comprehension.model.PostAnswerFeedbackResponse
import com.garreno.readability.reading.comprehension.model.PostAnswerStatus
import com.garreno.readability.reading.comprehension.view.CompTopViewListener
import com.garreno.readability.reading.comprehension.view.ComprehensionMessage
import com.garreno.readability.reading.comprehension.view.ComprehensionTopView
import com.garreno.readability.reading.congrats.BookActionResponse
import com.garreno.readability.reading.congrats.CongratsActivity
import com.garreno.readability.storytime.ChapterReadingService
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.dialogs.GreatJobDialog
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.ScrollHelper
import com.garreno.readability.ui.utils.StringFormatUtil
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.utils.TalsanoHelper
import com.talsano.surveys.Talsano
import com.talsano.surveys.TalsanoAnswer
import com.talsano.surveys.TalsanoEventListener
import java.io.Serializable
import timber.log.Timber

/**
 * Also acts as the ChapterReadingListener for its own readingService, receiving sentence, word,
 * completion and stop callbacks while the help chapter is read aloud.
 */
class ComprehensionActivity : AuthAndroidBaseActivity(), ChapterReadingService.ChapterReadingListener {
    lateinit var viewModel: ComprehensionViewModel
    lateinit var bookResponseModel: BookResponseModel
    private lateinit var questionsResponse: ComprehensionQuestionResponse
    /**
     * Rewards response held while the survey is open; it is passed to goToCongrats when the survey
     * closes or completes, and if it is still null there the activity just finishes.
     */
    private var actionResponse: BookActionResponse? = null
    /**
     * Index into questions; starts at 0 and only grows in showNextQuestion, where reaching
     * questions.size ends the quiz.
     */
    private var currentQuestionIndex = 0
    private var questions: List<ComprehensionQuestionData> = emptyList()
    /**
     * True while the view model's speech or the help reading is playing; help button taps and mic
     * starts are ignored while it is set.
     */
    private var isTTSInProgress = false
    /**
     * Once true it stays true: later TTS completions are ignored and showCompEndScreen does its
     * work only once.
     */
    private var isComprehensionFinished = false
    private var shouldLevelUp = false
    /**
     * Last verdict from the server; null until the first answer is judged, so showNextStep does
     * nothing before then.
     */
    private var currentQuestionStatus: PostAnswerStatus? = null
    /**
     * Set when the speaker button replays the tooltip, so the matching TTS completion only reopens
     * the mic instead of advancing the flow.
     */
    private var isSpeakerClicked = false
    private var micIsOn = false
    /**
     * Number of times the current question has been asked; tellQuestion adds one and
     * showNextQuestion resets it to 0, so the first asking gives 1.
     */
    private var attempt = 0
    /**
     * Text read in help mode: the first answer detail's scope for EPUB books, otherwise the
     * question's chapter text; recomputed whenever the question changes.
     */
    private lateinit var bookChapterText: String
    private var correctCount = 0
    private var childId = 0L
    private lateinit var reader: Reader
    /**
     * True only while a QUESTION tooltip is shown; it decides whether the mic controls are visible
     * and whether a finished TTS opens the mic.
     */
    private var isQuestionMode = false
    private lateinit var micAnimationDrawable: AnimationDrawable
    private lateinit var readingService: ChapterReadingService
    /**
     * Offset in bookChapterText of the sentence being read in help mode; word offsets from the
     * reading service are added to it.
     */
    private var sentenceStart = 0
    /**
     * Set when back interrupts help, so the following stop callback returns to the question
     * instead of only clearing flags.
     */
    private var wasForceStopped = false
    private var currentComprehensionMessage: ComprehensionMessage? = null
    /**
     * Set once the survey appears; from then on the rewards reply is stored rather than navigated
     * to at once.
     */
    private var isSurveyDisplayed = false
    /**
     * Set when a survey answer has type button_close; the Play Store review screen is then shown
     * when the survey ends.
     */
    private var isUserHappy = false
    private var isEpub = false

    /**
     * Also stored in viewModel, so the observers in onCreate and the base activity share the same
     * instance.
     */
    override fun initViewModel(): AuthBaseAndroidViewModel {
        viewModel = ViewModelProvider(this)[ComprehensionViewModel::class.java]
        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comprehension)
        setViewModel()
        // Reading service for help mode; this activity serves as both its context and its
        // listener.
        readingService = ChapterReadingService(this, this, true)
        // The loader stays up until showLoaderFlag emits false, and that emission is what asks the
        // first question.
        showLoader()
        micAnimationDrawable =
            ContextCompat.getDrawable(this, R.drawable.comp_mic_animation) as AnimationDrawable
        // These as-casts throw if an extra is missing, so callers must pass bookResponseModel,
        // questionResponse and reader.
        bookResponseModel =
            intent?.getSerializableExtra("bookResponseModel") as BookResponseModel
        questionsResponse =
            intent?.getSerializableExtra("questionResponse") as ComprehensionQuestionResponse
        shouldLevelUp = intent?.getBooleanExtra("shouldLevelUp", false) ?: false
        childId = intent?.getLongExtra("childId", 0) ?: 0
        reader = intent?.getSerializableExtra("reader") as Reader
        // The questions list must be present and non-empty, since index 0 is read right below.
        questions = questionsResponse.data!!.questions!!

        viewModel.initData(
            bookResponseModel,
            questionsResponse,
            childId
        )
        isEpub = bookResponseModel.epub != null

        // For EPUB books the first answer detail is expected to be an AnswerDetailsModel; the cast
        // throws otherwise.
        bookChapterText = if(isEpub) {
            (questions[currentQuestionIndex].answerDetails[0] as ComprehensionQuestionData.AnswerDetailsModel).scope
        } else {
            questions[currentQuestionIndex].bookChapter.text
        }

        val topView = findViewById<ComprehensionTopView>(R.id.top_view)
        // Shows the first question text before the loader goes away; it is only spoken later, when
        // tellQuestion runs.
        topView.updateView(
            messageType = ComprehensionMessage.QUESTION,
            question = questions[currentQuestionIndex].question
        )
        // Sets the total count label; the current-number label and the seekbar are updated in
        // showNextQuestion and setFullProgress.
        findViewById<ComprehensionTopView>(R.id.top_view).findViewById<TextView>(R.id.total_questions_no).text = questions.size.toString()

        viewModel.getExtraWords()
        TrackingHelper.trackEvent(
            "reader_comprehension",
            reader.fullName,
            bookResponseModel.book.title
        )
        // A network error while judging an answer offers a retry that re-sends the child's answer.
        viewModel.errorMessage.observe(this) {
            showNetworkDialog(it) {
                viewModel.recheckChildAnswer()
            }
        }
        viewModel.bookInfoErrorMessage.observe(this) {
            showNetworkDialog(it) {
                viewModel.getBookInfo(bookResponseModel.book.bookId)
            }
        }
        // While a survey is shown, the comprehension voice is turned off and a rating prompt is
        // spoken. Closing or completing the survey both stop TTS, open the store review if
        // isUserHappy is set, and go on to congrats with whatever rewards reply has been stored.
        Talsano.setEventListener(object : TalsanoEventListener() {
            override fun onSurveyDisplayed(surveyId: String) {
                isSurveyDisplayed = true
                viewModel.disableComprehensionVoice()
                viewModel.startTTS("How would you rate this book?")
            }

            override fun onQuestionAnswered(
                surveyId: String,
                questionId: Long,
                answer: TalsanoAnswer
            ) {
                if (answer.type == "button_close")
                    isUserHappy = true
            }

            override fun onSurveyClosed(surveyId: String) {
                viewModel.stopTTS()
                if (isUserHappy) ViewUtils.showPlayStoreReviewScreen(this@ComprehensionActivity)
                goToCongrats(actionResponse)
            }

            override fun onSurveyCompleted(surveyId: String) {
                viewModel.stopTTS()
                if (isUserHappy) ViewUtils.showPlayStoreReviewScreen(this@ComprehensionActivity)
                goToCongrats(actionResponse)
            }
        })
        // A PostAnswerFeedbackResponse is a verdict to speak. Any other BaseModel ends the quiz,
        // and the great-job prompt is spoken first only when statusCode is positive; statusCode
        // must not be null.
        viewModel.answerFeedbackResult.observe(this) {
            if (it is PostAnswerFeedbackResponse) {
                handleFeedbackResponse(it)
            } else if (it is BaseModel) {
                if (it.statusCode!! > 0)
                    viewModel.startTTS(questions[currentQuestionIndex].comprehensionPrompt.greatJob)
                showCompEndScreen()
            }
        }

        // A stop from the view model's TTS clears the speaking flags and, if back requested it,
        // returns from help to the question.
        viewModel.isTTSStopped.observe(this) {
            isSpeakerClicked = false
            isTTSInProgress = false
            handleForceStop()
        }

        // Hiding the loader starts the quiz: each false emission asks the current question and
        // adds one to attempt.
        viewModel.showLoaderFlag.observe(this) {
            findViewById<RelativeLayout>(R.id.loading_comprehension).visibility =
                if (it) View.VISIBLE else View.GONE
            if (!it) {
                tellQuestion()
            }
        }

        viewModel.stopSttFlag.observe(this) {
            if (it)
                stopSpeechService()
        }

        // A full book reply opens BookActivity for that book and clears the task, passing the
        // reader extra through unchanged.
        viewModel.bookData.observe(this) {
            if (it is BookResponseContainerModel) {
                bookResponseModel = it.data
                val intent = Intent(this, BookActivity::class.java)
                intent.putExtra("book_id", bookResponseModel.book.bookId)
                intent.putExtra("book_name", bookResponseModel.book.title)
                intent.putExtra("reader", getIntent()?.getSerializableExtra("reader"))
                navigateTo(intent, finishAffinity = true)
            }
        }

        // Any extra-words result triggers a fresh book info fetch, which then leads to the
        // BookActivity navigation above.
        viewModel.compExtraResult.observe(this) {
            viewModel.getBookInfo(bookResponseModel.book.bookId)
        }

        findViewById<ComprehensionTopView>(R.id.top_view).setListener(object :
            CompTopViewListener {
            override fun onBackClick() {
                // While the help text is being read, back only interrupts the reading
                if (currentQuestionStatus?.status == AnswerFeedback.PRESENT_HELP.status && currentComprehensionMessage != ComprehensionMessage.QUESTION) {
                    // handleForceStop sees this flag in the stop callback (speechWasStopped or
                    // isTTSStopped) and asks the question again.
                    wasForceStopped = true
                    // Either the reading service is reading the chapter or the view model is
                    // speaking a prompt; only the source that is active gets stopped.
                    if (readingService.isTtsInProgress())
                        readingService.stopTTS()
                    else {
                        viewModel.stopTTS()
                    }
                } else {
                    onBackPressed()
                }
            }

            override fun onPositiveButtonClick() {
                handleCompHelp(true)
            }

            override fun onNegativeButtonClick() {
                handleCompHelp(false)
            }

            override fun onSpeakerClick() {
                repeatTooltipMessage()
            }
        })
        findViewById<ImageView>(R.id.mic_button).setOnClickListener {
            handleMicClick()
        }

        // When no speech is heard, the child is asked to speak louder; the current message is
        // still QUESTION, so the end of that prompt reopens the mic.
        viewModel.noAudioInput.observe(this) {
            viewModel.startTTS("I’m sorry, I didn’t hear you! Can you please speak a bit louder?")
        }

        // Main driver of the flow: false means speech has started and true means it has finished.
        // When it finishes, a speaker replay only reopens the mic; in all other cases the current
        // message decides the next step.
        viewModel.isTTSCompleted.observe(this) {
            if (isComprehensionFinished) return@observe
            isTTSInProgress = !it
            Timber.e("is tts completed $it")
            if (it) {
                findViewById<ComprehensionTopView>(R.id.top_view).stopMascotAnimation()
                Timber.e(currentComprehensionMessage.toString())
                if (isSpeakerClicked) {
                    isSpeakerClicked = false
                    if (isQuestionMode)
                        handleMicClick()
                } else {
                    when (currentComprehensionMessage) {
                        // These two messages move on at once: after QUESTION_HELP, showNextStep
                        // starts the chapter reading, and after WRONG_WITH_END it ends the quiz.
                        ComprehensionMessage.QUESTION_HELP,
                        ComprehensionMessage.WRONG_WITH_END,
                        -> {
                            showNextStep()
                            return@observe
                        }
                        // The "need help?" prompt waits for the yes or no buttons instead of
                        // moving on.
                        ComprehensionMessage.WRONG_WITH_HELP -> {
                            return@observe
                        }
                        else -> {
                            // For END_CORRECT this calls showNextStep, and the code below calls it
                            // again because a feedback message leaves isQuestionMode false.
                            if (currentQuestionStatus?.status == AnswerFeedback.END_CORRECT.status)
                                showNextStep()
                        }
                    }
                    // A spoken question opens the mic, and any spoken feedback moves the flow on.
                    // Example: REPEAT_WRONG feedback ends, showNextStep calls tellQuestion, and
                    // the end of that question opens the mic.
                    if (isQuestionMode) {
                        handleMicClick()
                    } else
                        showNextStep()
                }
            } else {
                // While speech plays, the mic controls follow isQuestionMode and the tap-to-speak
                // hint is hidden, except during a speaker replay.
                findViewById<ComprehensionTopView>(R.id.top_view).startMascotAnimation(currentComprehensionMessage)
                if (isSpeakerClicked)
                    return@observe
                handleBottomButtons(isQuestionMode)
                hideMicTooltip()
            }
        }
        // Recognised speech goes into a hidden text view, and getSubtitleText reads it back to
        // compare it with the expected answer.
        viewModel.compResult.observe(this) {
            findViewById<TextView>(R.id.input_text).text = it
        }
        findViewById<TextView>(R.id.input_text).visibility = View.GONE
        // Rewards reply: held while a survey is open, otherwise it opens congrats at once; any
        // other result closes the screen.
        viewModel.actionResponse.observe(this) {
            Timber.e("ACTION RESPONSE$it")
            if (it is BookActionResponse) {
                if (isSurveyDisplayed) {
                    actionResponse = it
                } else {
                    goToCongrats(it)
                }
            } else {
                finish()
            }
        }
    }

    /**
     * Shows the shared network error dialog. The positive button dismisses it and then runs the
     * retry; the negative button only dismisses it.
     */
    private fun showNetworkDialog(
        error : ResponseError,
        methodToCall: () -> Unit) {
        DialogsBuilder.buildNetworkErrorDialog(this, error,
            object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                    methodToCall()
                }

                override fun listenNegativeEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }
            })
    }

    /**
     * A null reply means there are no rewards, so the activity just finishes. Otherwise
     * CongratsActivity opens with the reader, the rewards and the book, and the task is cleared.
     */
    private fun goToCongrats(actionResponseData: BookActionResponse?) {
        if (actionResponseData == null) {
            finish()
            return
        }
        val intent = Intent(this, CongratsActivity::class.java)
        intent.putExtra("reader", reader as Serializable)
        intent.putExtra(
            "action_response",
            actionResponseData as Serializable
        )
        intent.putExtra("bookResponseModel", bookResponseModel as Serializable)
        intent.putExtra("has_comprehension", true)
        intent.putExtra("should_get_questions", false)
        navigateTo(intent, finishAffinity = true)
    }

    /**
     * Toggles the mic. Turning it off shows the tap-to-speak hint. Turning it on is refused while
     * any speech or a speaker replay is pending; otherwise it first stops the view model's TTS and
     * the mascot animation.
     */
    fun handleMicClick() {
        if (micIsOn) {
            stopSpeechService()
            showMicTooltip()
        } else {
            if (!isTTSInProgress && !isSpeakerClicked) {
                viewModel.stopTTS()
                hideMicTooltip()
                findViewById<ComprehensionTopView>(R.id.top_view).stopMascotAnimation()
                startSpeechService()
            }
        }
    }

    /**
     * INVISIBLE rather than GONE, so the layout keeps the mic area's space outside question mode.
     */
    private fun handleBottomButtons(isQuestion: Boolean) {
        if (isQuestion) {
            findViewById<RelativeLayout>(R.id.mic_buttons_container).visibility =
                View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.mic_buttons_container).visibility =
                View.INVISIBLE
        }
    }

    /**
     * Speaker button: replays the current tooltip unless speech is playing or loading, or the mic
     * is on. During QUESTION_HELP the flag is left unset, so the end of the replay still starts
     * the chapter reading.
     */
    private fun repeatTooltipMessage() {
        if (isTTSInProgress || micIsOn || readingService.isTtsInProgress() || readingService.isTtsLoading())
            return
        viewModel.startTTS(findViewById<ComprehensionTopView>(R.id.top_view).getTooltipStrings())
        if (currentComprehensionMessage == ComprehensionMessage.QUESTION_HELP)
            return
        if (isQuestionMode) {
            hideMicTooltip()
        }
        isSpeakerClicked = true
    }

    /**
     * Acts on the last verdict after its feedback has been spoken; before the first verdict it
     * returns at once.
     */
    private fun showNextStep() {
        currentQuestionStatus ?: return
        Timber.e(currentQuestionStatus!!.status)
        when (currentQuestionStatus!!.status) {
            AnswerFeedback.NEXT_WRONG.status,
            AnswerFeedback.NEXT_CORRECT.status,
            -> {
                showNextQuestion()
                //READ NEXT QUESTION
            }
            // If help was accepted, the chapter is read from its start with highlighting;
            // otherwise the flow goes back to the question.
            AnswerFeedback.PRESENT_HELP.status -> {
                if (currentComprehensionMessage == ComprehensionMessage.QUESTION_HELP) {
                    readingService.setChapterText(bookChapterText, true)
                    readingService.startReading()
                    isTTSInProgress = true
                    // Both the local and the shared line offsets are reset, so highlighting and
                    // scrolling start at the top of the chapter.
                    sentenceStart = 0
                    ScrollHelper.currentLine = sentenceStart
                    findViewById<ComprehensionTopView>(R.id.top_view).startMascotAnimation(
                        currentComprehensionMessage
                    )
                } else {
                    showQuestionViews()
                    tellQuestion()
                }
            }
            AnswerFeedback.REPEAT_WRONG.status -> {
                tellQuestion()
            }
            AnswerFeedback.END_CORRECT.status,
            AnswerFeedback.END_WRONG.status,
            -> {
                showCompEndScreen()
            }
        }
    }

    /**
     * Stores the new verdict and chooses the spoken feedback. The old status is checked first, so
     * a verdict that arrives after help restores the question image.
     */
    private fun handleFeedbackResponse(feedbackModel: PostAnswerFeedbackResponse) {
        if (currentQuestionStatus?.status == AnswerFeedback.PRESENT_HELP.status) {
            showQuestionViews()
        }
        currentQuestionStatus = feedbackModel.data
        Timber.e(feedbackModel.data?.status)
        when (feedbackModel.data?.status) {
            AnswerFeedback.REPEAT_WRONG.status -> {
                // attempt counts askings, so 2 means the second try; from then on a repeat also
                // states the correct answer.
                if (attempt >= 2) {
                    updateTooltip(
                        ComprehensionMessage.WRONG_WITH_ANSWER,
                        "Let's try one more time.",
                        "The correct answer is " + questions[currentQuestionIndex].mainAnswer + ".",
                        subtitleCorrectAnswer = questions[currentQuestionIndex].mainAnswer + "."
                    )
                } else {
                    updateTooltip(
                        ComprehensionMessage.WRONG_ANSWER,
                        "Uh-oh! That's not correct.",
                        "Let's try again."
                    )
                }
            }
            AnswerFeedback.END_WRONG.status -> {
                //END
                setFullProgress()
                updateTooltip(
                    ComprehensionMessage.WRONG_WITH_END,
                    "See you next time.",
                    "The correct answer was " + questions[currentQuestionIndex].mainAnswer + ".",
                    subtitleCorrectAnswer = questions[currentQuestionIndex].mainAnswer + "."
                )
            }
            AnswerFeedback.NEXT_WRONG.status -> {
                updateTooltip(
                    ComprehensionMessage.WRONG_NEXT_WITH_ANSWER,
                    "Let's go to the next question.",
                    "The correct answer was " + questions[currentQuestionIndex].mainAnswer + ".",
                    subtitleCorrectAnswer = questions[currentQuestionIndex].mainAnswer + "."
                )
            }
            // The first try gives "Wow, you got this!" and later tries give "Way to go!";
            // correctCount grows in both cases.
            AnswerFeedback.NEXT_CORRECT.status -> {
                correctCount++
                val text = getSubtitleText(attempt)
                if (attempt > 1) {
                    updateTooltip(
                        ComprehensionMessage.CORRECT_ANSWER,
                        "Way to go!",
                        text,
                        subtitleCorrectAnswer = questions[currentQuestionIndex].mainAnswer
                    )
                } else {
                    updateTooltip(
                        ComprehensionMessage.CORRECT_ANSWER,
                        "Wow, you got this!",
                        text,
                        subtitleCorrectAnswer = questions[currentQuestionIndex].mainAnswer
                    )
                }
            }
            // Same as NEXT_CORRECT, but the progress is filled first because this is the last
            // question.
            AnswerFeedback.END_CORRECT.status -> {
                correctCount++
                setFullProgress()
                val text = getSubtitleText(attempt)
                if (attempt > 1) {
                    updateTooltip(
                        ComprehensionMessage.CORRECT_ANSWER,
                        "Way to go!",
                        text,
                        subtitleCorrectAnswer = questions[currentQuestionIndex].mainAnswer
                    )
                } else {
                    updateTooltip(
                        ComprehensionMessage.CORRECT_ANSWER,
                        "Wow, you got this!",
                        text,
                        subtitleCorrectAnswer = questions[currentQuestionIndex].mainAnswer
                    )
                }
            }
            // Asks whether help is wanted; the isTTSCompleted observer then waits for the buttons.
            AnswerFeedback.PRESENT_HELP.status -> {
                updateTooltip(
                    ComprehensionMessage.WRONG_WITH_HELP,
                    "Uh-oh! That's not correct.",
                    "Do you need some help?"
                )
            }
        }
    }

    /**
     * Builds the praise subtitle. Example: mainAnswer "blue car" and the child said "the Blue
     * car"; if parseWords gives "blue" and "car", both are found ignoring case, so the result is
     * "Blue car is the correct answer." followed by the praise line. A partial match gives the
     * "sounds close" text instead.
     */
    private fun getSubtitleText(attempt: Int): String {
        val result = if (attempt > 1)
                    "You're getting better and better."
        else
                    "Seems like you’re becoming a pro."
        val mainAnswer = questions[currentQuestionIndex].mainAnswer
        val childAnswer = findViewById<TextView>(R.id.input_text).text.toString()
        // The answer counts as exact when every word of the expected answer was spoken
        val isCorrectAnswer = StringFormatUtil.parseWords(mainAnswer)
            .all { word -> childAnswer.contains(word, ignoreCase = true) }
        return if (isCorrectAnswer) {
            "${mainAnswer.replaceFirstChar { it.uppercase() }} is the correct answer. \n$result"
        } else {
            "You're getting better and better.\nThis sounds close, the right answer is ${mainAnswer.replaceFirstChar { it.uppercase() }}."
        }
    }

    /**
     * Shows the book cover and speaks the current question; each call counts as one more attempt.
     */
    private fun updateViewWithQuestionData() {
        val question = questions[currentQuestionIndex]
        val imageUrl = bookResponseModel.book.coverImageUrl
        PicassoUtil.populateUrlImage(imageUrl, R.drawable.ic_logo_no_bg, findViewById(R.id.question_image))
        updateTooltip(
            ComprehensionMessage.QUESTION,
            question = question.question
        )
        attempt++
        isQuestionMode = true
    }

    /**
     * Every tooltip change is spoken: title, subtitle and question are joined with no separator
     * and passed to startTTS. The message type is stored so the TTS completion handler knows what
     * was just said.
     */
    private fun updateTooltip(
        tooltipMessageType: ComprehensionMessage,
        title: String = "",
        subtitle: String = "",
        question: String = "",
        subtitleCorrectAnswer: String = "",
    ) {
        isQuestionMode = tooltipMessageType == ComprehensionMessage.QUESTION
        currentComprehensionMessage = tooltipMessageType
        viewModel.startTTS(title+subtitle+question)
        findViewById<ComprehensionTopView>(R.id.top_view).updateView(
            tooltipMessageType,
            title,
            subtitle,
            question,
            subtitleCorrectAnswer
        )
    }

    private fun tellQuestion() {
        updateViewWithQuestionData()
    }

    /**
     * Help buttons are ignored while speech plays. Declining help asks the question again, which
     * counts as a new attempt.
     */
    private fun handleCompHelp(needHelp: Boolean) {
        if (isTTSInProgress) return
        if (needHelp) {
            TrackingHelper.trackEvent(
                "reader_comprehension_help_taken",
                reader.fullName, bookResponseModel.book.title
            )
            showHelp()
        } else {
            showQuestionViews()
            tellQuestion()
        }
    }

    /**
     * Switches to help mode: hides the question image, shows the chapter text and image, and
     * speaks the help intro. The chapter itself is read only once that intro finishes.
     */
    private fun showHelp() {
        findViewById<ImageView>(R.id.question_image).visibility = View.GONE
        findViewById<View>(R.id.help_view).visibility = View.VISIBLE
        updateTooltip(
            ComprehensionMessage.QUESTION_HELP,
            question = "Let's read this page again to find the correct answer."
        )
        findViewById<View>(R.id.help_view).findViewById<RoundedBgTextView>(R.id.chapter_content).text =
            bookChapterText
        // The chapter image comes from bookChapter even for EPUB books, whose text comes from the
        // answer details.
        PicassoUtil.populateUrlImage(
            questions[currentQuestionIndex].bookChapter.imageUrl,
            imageView = findViewById<View>(R.id.help_view).findViewById<ImageView>(R.id.chapter_image)
        )
    }

    /**
     * Moves to the next question, or ends the quiz after the last one. Example: with 4 questions,
     * moving to index 1 sets the label to 1 and the seekbar to 1 * 100 / 4 = 25.
     */
    private fun showNextQuestion() {
        attempt = 0
        currentQuestionIndex++
        if (currentQuestionIndex >= questions.size) {
            showCompEndScreen()
        } else {
            findViewById<ComprehensionTopView>(R.id.top_view).findViewById<TextView>(R.id.current_question_no).text =
                currentQuestionIndex.toString()
            findViewById<ComprehensionTopView>(R.id.top_view).findViewById<SeekBar>(R.id.comprehension_seekbar).progress =
                currentQuestionIndex * 100 / questions.size
            viewModel.updateQuestionIndex(currentQuestionIndex)
            bookChapterText = if(isEpub) {
                (questions[currentQuestionIndex].answerDetails[0] as ComprehensionQuestionData.AnswerDetailsModel).scope
            } else {
                questions[currentQuestionIndex].bookChapter.text
            }
            tellQuestion()
        }
    }

    /**
     * Marks the mic as off, restores the still icon and the hint, then asks the view model to stop
     * recognition.
     */
    private fun stopSpeechService() {
        micIsOn = false
        stopMicAnimation()
        findViewById<ImageView>(R.id.tap_to_speak_tooltip).visibility = View.VISIBLE
        viewModel.stopSttService()
    }

    /**
     * Marks the mic as on, animates the button and hides the hint before recognition starts.
     */
    private fun startSpeechService() {
        micIsOn = true
        startMicAnimation()
        findViewById<ImageView>(R.id.tap_to_speak_tooltip).visibility = View.INVISIBLE
        viewModel.startSttService()
    }

    private fun startMicAnimation() {
        // The AnimationDrawable loaded in onCreate is set and started on every start;
        // stopMicAnimation replaces it with the still icon.
        findViewById<ImageView>(R.id.mic_button).setImageDrawable(micAnimationDrawable)
        (findViewById<ImageView>(R.id.mic_button).drawable as? AnimationDrawable)?.start()
    }

    private fun stopMicAnimation() {
        findViewById<ImageView>(R.id.mic_button).setImageResource(R.drawable.microphone_minim)
    }

    private fun hideMicTooltip() {
        Timber.e("Hide Mic")
        findViewById<ImageView>(R.id.tap_to_speak_tooltip).visibility = View.INVISIBLE
    }

    private fun showMicTooltip() {
        Timber.e("show Mic")
        findViewById<ImageView>(R.id.tap_to_speak_tooltip).visibility = View.VISIBLE
    }

    private fun showQuestionViews() {
        findViewById<ImageView>(R.id.question_image).visibility = View.VISIBLE
        findViewById<View>(R.id.help_view).visibility = View.GONE
    }

    private fun showLoader(){
        findViewById<RelativeLayout>(R.id.loading_comprehension).visibility = View.VISIBLE
    }

    /**
     * Used for the last question: the seekbar goes to 100 and the label to the question count.
     */
    private fun setFullProgress() {
        findViewById<ComprehensionTopView>(R.id.top_view).findViewById<SeekBar>(R.id.comprehension_seekbar).progress = 100
        findViewById<ComprehensionTopView>(R.id.top_view).findViewById<TextView>(R.id.current_question_no).text = questions.size.toString()
    }

    /**
     * The flag is set first so TTS completions that arrive later are ignored, and a second call (a
     * last answer's TTS completion steps on twice) asks for the rewards only once. Without a status,
     * the survey is shown with an empty event id.
     */
    private fun showCompEndScreen() {
        if (isComprehensionFinished) return
        isComprehensionFinished = true
        showLoader()
        val bookSurveyEventId = currentQuestionStatus?.bookSurveyEventId ?: ""
        TalsanoHelper.showSurveyWithTraits(bookSurveyEventId, bookResponseModel.book)
        // The rewards reply comes back through the actionResponse observer in onCreate.
        viewModel.getActionRewards(bookResponseModel.book.bookId, childId)

    }

    /**
     * Shows a great-job dialog with the given text; dismissing it finishes the activity.
     */
    fun showLevelUpDialog(text: String) {
    val dialog = GreatJobDialog(this,
      getString(R.string.great_job),
      text,
    object : GreatJobDialog.GreatJobDialogListener{
      override fun onDismiss() {
        finish()
      }
    })
    dialog.show()
  }

    /**
     * The help reading has finished, so the question is spoken again without counting an attempt
     * and the question view is restored; the end of that speech then opens the mic.
     */
    override fun textCompleted() {
        isTTSInProgress = false
        isSpeakerClicked = false
        updateTooltip(
            ComprehensionMessage.QUESTION,
            question = questions[currentQuestionIndex].question
            )
        showQuestionViews()
    }

    override fun speechStarted() {
    }

    /**
     * The help reading was stopped, for example by back; flags are cleared and handleForceStop
     * decides where to go.
     */
    override fun speechWasStopped() {
        findViewById<ComprehensionTopView>(R.id.top_view).stopMascotAnimation()
        isTTSInProgress = false
        isSpeakerClicked = false
        handleForceStop()
    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    /**
     * Acts only after a stop requested by back. In help mode it asks the question again; otherwise
     * it resumes the flow from the stored verdict.
     */
    private fun handleForceStop() {
        if (wasForceStopped) {
            wasForceStopped = false
            if (currentQuestionStatus?.status == AnswerFeedback.PRESENT_HELP.status && currentComprehensionMessage != ComprehensionMessage.QUESTION) {
                showQuestionViews()
                tellQuestion()
            } else {
                showNextStep()
            }
        }
    }

    /**
     * Searches from the current sentence start, so a repeated sentence matches its later copy. If
     * the sentence is not found, the scroll position and offset stay unchanged.
     */
    override fun updateProgress(nextSentence: String) {
        val nextSentencePosition = bookChapterText.indexOf(nextSentence, sentenceStart)
        if (nextSentencePosition < 0 || nextSentencePosition > bookChapterText.length) return
        val scrollView = findViewById<View>(R.id.help_view).findViewById<ScrollView>(R.id.help_chapter_layout)
        val textView = findViewById<View>(R.id.help_view).findViewById<RoundedBgTextView>(R.id.chapter_content)
        val currentText = bookChapterText.substring(0, nextSentencePosition)
        ScrollHelper.scrollTextView(scrollView, textView, currentText)
        sentenceStart = nextSentencePosition
    }

    /**
     * Word offsets are relative to the current sentence. Example: sentenceStart 40, wordIndex 5
     * and wordLength 4 highlight characters 45 to 49 and scroll to the text before 45. A start
     * past the end shows the plain text instead.
     */
    override fun updateSentenceProgress(wordIndex: Int, wordLength: Int) {
        val startPosition = sentenceStart + wordIndex
        val endPosition = startPosition + wordLength
        if (startPosition > bookChapterText.length) {
            findViewById<View>(R.id.help_view).findViewById<RoundedBgTextView>(R.id.chapter_content).text =
                bookChapterText
            return
        }
        val spannableWord = SpannableString(bookChapterText)
        ViewUtils.setSpanBackground(
            spannableWord,
            startPosition,
            endPosition
        )
        findViewById<View>(R.id.help_view).findViewById<RoundedBgTextView>(R.id.chapter_content).text =
            spannableWord
        val scrollView = findViewById<View>(R.id.help_view).findViewById<ScrollView>(R.id.help_chapter_layout)
        val textView = findViewById<View>(R.id.help_view).findViewById<RoundedBgTextView>(R.id.chapter_content)
        val currentText = bookChapterText.substring(0, startPosition)
        ScrollHelper.scrollTextView(scrollView, textView, currentText)
    }

    /**
     * Leaving the screen silences everything: the view model's TTS, recognition, the help reading
     * and the mascot animation.
     */
    override fun onStop() {
        super.onStop()
        viewModel.stopTTS()
        stopSpeechService()
        readingService.stopTTS()
        findViewById<ComprehensionTopView>(R.id.top_view).stopMascotAnimation()
    }

    /**
     * On return, question, help and finished states only reset the chapter text to plain text; any
     * other state continues the interrupted feedback flow through showNextStep. On the first
     * resume that call does nothing, since no verdict exists yet.
     */
    override fun onResume() {
        super.onResume()
        if(isComprehensionFinished || isQuestionMode || currentComprehensionMessage == ComprehensionMessage.QUESTION_HELP || currentComprehensionMessage == ComprehensionMessage.WRONG_WITH_HELP) {
            findViewById<View>(R.id.help_view).findViewById<RoundedBgTextView>(R.id.chapter_content).text =
                bookChapterText
        } else {
            showNextStep()
        }
    }

    /**
     * Removes the survey listener, which holds this activity, so no survey callback reaches it
     * after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        Talsano.setEventListener(null)
    }

}
