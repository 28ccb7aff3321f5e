/*
 * Runs one reading session for a child. It takes the Reader and, when present, a book page model
 * from the launching intent, and shows either ReadBookFragment or the comprehension flow in a
 * single container. Page loads, comprehension questions, the recording status and rewards all go
 * through BookHomeViewModel, and its LiveData results come back into handleBookModel,
 * handleComprehensionResponse, SmartLook start/stop and the move to CongratsActivity. The methods
 * share currentPage, maxPage, bookResponseModel and the current fragment. initViewModel must run
 * before the observers are attached, and the intent must carry a Reader with chid, comprehension
 * and readingmode set.
 */
package com.garreno.readability.reading

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.core.data.model.response_model.BookResponseContainerModel
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.core.utils.Stopwatch
import com.garreno.readability.core.view_models.BookHomeViewModel
import com.garreno.readability.general.AuthAndroidBaseActivity
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionResponse
import com.garreno.readability.reading.comprehension.view.StartComprehensionFragment
import com.garreno.readability.reading.congrats.BookActionResponse
import com.garreno.readability.reading.congrats.CongratsActivity
import com.garreno.readability.reading.settings.ReadingSettingsActivity
import com.garreno.readability.speech.stt.BookEndWidget
import com.garreno.readability.stt.services.KeenSTTService
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.CustomTopBar
import com.garreno.readability.ui.customviews.ReadingBackgroundView
import com.garreno.readability.ui.dialogs.GreatJobDialog
import com.garreno.readability.ui.utils.SpeechUtils
import com.garreno.readability.utils.AppsFlyerEvents
import com.garreno.readability.utils.FirebaseHelper
import com.garreno.readability.utils.SmartLookHelper
import timber.log.Timber

open class ReadingActivity : AuthAndroidBaseActivity(), CustomTopBar.TopBarListener {
    /**
     * Read once, when the activity is constructed, and only checked for null: when it is null,
     * accuracy is forced to 0 in both onCreate and saveNewSettings.
     */
    private val readingConfig = PrefsConfig.getObject("reading_config")
    internal var bookId = 0L
    /**
     * Furthest page reached in this session. Pages below it count as history (see isHistoryView),
     * and showBookEndWidget resets it to 0.
     */
    internal var maxPage = 0
    private var childId = 0L
    internal var reader: Reader? = null
    private val stopWatch = Stopwatch()
    /**
     * Starts from reader.mpda and is written back to the reader and the database by
     * updateReadingMinutes.
     */
    internal var totalReadingMinutes = 0f
    internal var shouldSpeakIndications = false
    private var currentPage = 0
    var hasComprehension = false
    private var isStopped = false
    private var finishedComprehension = false
    /**
     * Cleared by goToPage when moving forward from the furthest page reached.
     */
    internal var isCurrentPageCompleted = false
    /**
     * A value above 0 turns on accuracy mode in BaseFlow fragments after a settings change.
     */
    internal var accuracy = 0
    var shouldLevelUp = false
    private var shouldGetComprehensionQuestions = false


    var fullSttService: KeenSTTService? = null
    internal var bookResponseModel: BookResponseModel? = null

    /**
     * Last fragment passed to navigateToFragment. dispatchTouchEvent, onSettingsClick and
     * saveNewSettings type-check it before forwarding calls to it.
     */
    private var fragment: Fragment? = null
    var dynamicSize = 20f

    internal lateinit var viewModel: BookHomeViewModel

    /**
     * The default is replaced in onCreate by getChildPlaybackSpeed.
     */
    internal var playbackSpeed: Float = 0.95f

    override fun initViewModel(): AuthBaseAndroidViewModel {
        // ViewModelProvider returns the same instance for this activity on repeated calls, so
        // calling this again does not replace the view model.
        viewModel = ViewModelProvider(this).get(BookHomeViewModel::class.java)
        return viewModel
    }

    fun getStopWatch() = stopWatch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reading)

        findViewById<CustomTopBar>(R.id.top_bar).setReadingMode()
        findViewById<CustomTopBar>(R.id.top_bar).setListener(this)

        initViewModel()

        // The reader must be in the intent: chid and comprehension are read with !!, which throws
        // when the extra is missing.
        reader = intent.getSerializableExtra("reader") as Reader?
        childId = reader?.chid!!

        // The text size is stored per child and raised to at least 20, so a missing or stored 0
        // gives 20.
        dynamicSize = PrefsConfig.getInt("textSize$childId").toFloat()
        if (dynamicSize < 20) {
            dynamicSize = 20f
        }

        totalReadingMinutes = reader?.mpda?.toFloat() ?: 0f
        // Indications are spoken only while the stored flag is false; updateIndicationsFlag stores
        // true.
        shouldSpeakIndications = PrefsConfig.getBoolean("booksIndicationsFlag$childId") == false

        if (readingConfig == null) {
            accuracy = 0
        } else {
            // A null strictness becomes "0", and a non-numeric string makes toInt throw
            // NumberFormatException.
            accuracy = (reader?.aiStrictness ?: "0").toInt()
        }
        hasComprehension = reader?.comprehension!!

        // A model passed in the intent is handled at once, with the entry animation. Otherwise
        // pages arrive through bookData after goToPage.
        if (intent.getSerializableExtra("bookResponseModel") is BookResponseModel) {
            bookResponseModel =
                intent.getSerializableExtra("bookResponseModel") as BookResponseModel

            handleBookModel(true)
        }

        getChildPlaybackSpeed()

        viewModel.getRecordStatus(PrefsConfig.getLong("UserId"))

        // Any result that is not a container closes the activity.
        viewModel.bookData.observe(this) {
            if(it is BookResponseContainerModel) {
                bookResponseModel = it.data
                handleBookModel()
            }else{
                finish()
            }
        }

        // A failed or unexpected question result goes straight to the reward request, with
        // comprehension marked as not finished.
        viewModel.questionResult.observe(this) {
            if (it is ComprehensionQuestionResponse) {
                handleComprehensionResponse(it)
            } else {
                showBookEndWidget(false)
            }
        }
        viewModel.recordStatus.observe(this) {
            if (it is BaseResponseModel) {
                // A positive statuscode starts session recording; zero or negative stops it.
                if (it.statuscode > 0) {
                    SmartLookHelper.start()
                } else {
                    SmartLookHelper.stop()
                }
            }
        }

        // A reward response counts one more book read, then hands the reader, the response, the
        // book model and the comprehension flags to CongratsActivity and finishes this activity.
        viewModel.actionResponse.observe(this) {
            Timber.e("ACTION RESPONSE" + it)
            if (it is BookActionResponse) {
                PrefsConfig.incrementBooksReadCount()
                val intent = Intent(this@ReadingActivity, CongratsActivity::class.java)
                intent.putExtra("reader", reader)
                intent.putExtra("action_response", it)
                intent.putExtra("bookResponseModel", bookResponseModel)
                intent.putExtra("has_comprehension", hasComprehension)
                intent.putExtra("should_get_questions", shouldGetComprehensionQuestions)
                navigateTo(intent, finishCurrentActivity = true)
            }
        }

        // Swallow taps so they don't reach the views behind the loader
        findViewById<RelativeLayout>(R.id.loading_reading).setOnClickListener {

        }


    }


    /**
     * Kept between touch events so one gesture can be measured from its ACTION_DOWN point.
     */
    internal var mDownX = 0f
    internal var mDownY = 0f
    internal var mSwiping = false
    internal var swipedLeft = false

    /**
     * Turns horizontal swipes into page turns, but only while ReadBookFragment is shown. For
     * example, with a down at x=500 and a move to x=250 on the same y, xDiff 250 is larger than
     * yDiff 0 and passes the threshold of 200. The move is consumed with swipedLeft true, and on
     * ACTION_UP handleSwipe(true) runs. In history view the threshold drops to 100.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let{
            if (fragment is ReadBookFragment) {
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        mDownX = ev.x
                        mDownY = ev.y
                        mSwiping = false
                    }
                    MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                        val x = it.getX()
                        val y = it.getY()
                        val xDiff = Math.abs(x - mDownX)
                        val yDiff = Math.abs(y - mDownY)

                        val threshold = if (isHistoryView()) {
                            100
                        } else {
                            200
                        }

                        if (xDiff > yDiff && xDiff > threshold) {
                            swipedLeft = x - mDownX <= 0
                            //stop the event from being processed
                            mSwiping = true
                            return true
                        }
                    }
                    // Without a detected swipe the event falls through to super, so ordinary taps
                    // still reach the views.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (mSwiping) {
                            (fragment as ReadBookFragment).handleSwipe(swipedLeft)
                            //stop the event from being processed
                            return true
                        }
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * mpda keeps the truncated total; for example, 2.7 minutes is stored as 2. The reader must be
     * non-null.
     */
    internal fun updateReadingMinutes(valueToAdd: Float) {
        totalReadingMinutes += valueToAdd
        reader?.mpda = totalReadingMinutes.toInt()
        ReaderRepository.setReaderToDatabase(reader!!, this, true)
    }

    fun updateIndicationsFlag() {
        shouldSpeakIndications = false
        // Stored per child, so later sessions for this child also start without indications.
        PrefsConfig.setBoolean("booksIndicationsFlag$childId", true)
    }


    private fun handleComprehensionResponse(response: ComprehensionQuestionResponse){
        // A null or empty question list goes to the reward path instead of the comprehension
        // screens.
        if (response.data?.questions == null || response.data.questions.isEmpty()) {
            showBookEndWidget(false)
        } else {
            hideLoader()

            val bundle = Bundle()
            bundle.putSerializable("bookResponseModel", bookResponseModel)
            bundle.putSerializable("questionResponse", response)
            bundle.putBoolean("shouldLevelUp", shouldLevelUp)
            bundle.putSerializable("reader", reader)
            bundle.putLong("childId", childId)
            navigateToFragment(StartComprehensionFragment(), R.id.reading_fragment_container, bundle)

            // The top bar stays hidden while the comprehension flow is shown.
            findViewById<CustomTopBar>(R.id.top_bar).setVisibility(View.GONE)
        }
    }

    /**
     * Decides what to show for a newly loaded page: the reading fragment, the comprehension
     * questions, or the book end.
     */
    open fun handleBookModel(showAnimation: Boolean = false) {
        if (bookResponseModel == null) {
            finish()
            return
        }

        val model = bookResponseModel!!

        // Evaluated before currentPage is updated, so it compares the previous page with maxPage.
        val alreadyVisited = isHistoryView()
        val currentP = model.bookChapter.page
        currentPage = currentP

        // Set when the page was already reached before and we are not browsing back through history
        var pageAlreadyReached = false
        // Example: in a 10-page book, with page 10 shown and maxPage 10, asking for the next page
        // reloads page 10 (see goToPage). That page is not above maxPage and the previous view was
        // not history, so pageAlreadyReached becomes true and the check below shows the book end.
        if (currentPage > maxPage) {
            maxPage = model.bookChapter.page
        } else if (!alreadyVisited) {
            pageAlreadyReached = true
        }

        findViewById<BookEndWidget>(R.id.book_end_widget).setVisibility(View.GONE)

        bookId = model.book.bookId
        // For a comprehension-only book, the first load from the intent fetches questions
        // directly. Later loads request rewards and ask CongratsActivity to fetch the questions.
        if (model.comprehensionOnly) {
            if (showAnimation) {
                getQuestion()
            } else {
                showBookEndWidget(false, true)
            }

            return
        }

        if (currentPage == model.book.pages && pageAlreadyReached) {
            showBookEndWidget(false)
        } else {
            showReadingFragment(showAnimation)
        }
    }

    open fun showReadingFragment(showAnimation: Boolean) {
        // The top bar is reset to reading mode and retitled, because the comprehension flow hides
        // it.
        findViewById<CustomTopBar>(R.id.top_bar).setReadingMode()
        findViewById<CustomTopBar>(R.id.top_bar).setTitle(bookResponseModel?.book?.title)
        if (showAnimation) {
            val bundle = Bundle()
            bundle.putBoolean("show_animation", true)
            navigateToFragment(ReadBookFragment(), R.id.reading_fragment_container, bundle)
        } else {

            navigateToFragment(ReadBookFragment(), R.id.reading_fragment_container)
        }
    }


    /**
     * The fragment is recorded before the transaction so the type checks see it at once. replace
     * is not added to the back stack, and commit runs asynchronously.
     */
    fun navigateToFragment(fragment: Fragment, containerRes: Int, bundle: Bundle? = null) {
        this.fragment = fragment
        if (bundle != null) {
            fragment.arguments = bundle
        }
        this.supportFragmentManager.beginTransaction().replace(containerRes, fragment).commit()
    }

    /**
     * An empty sentence skips both lines. Otherwise the sentence is queued, then the model's
     * prompt; bookResponseModel must be non-null.
     */
    internal fun speakSentenceWithPrompt(sentence: String) {
        if (sentence.isEmpty()) {
            return
        }


        speakSentence(sentence)
        speakSentence(bookResponseModel!!.nowYouReadPrompt)
    }


    /**
     * Speech stops and the reading stopwatch pauses whenever the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        stopTTS()
        stopWatch.pause()
    }

    internal fun speakSentence(
        sentence: String
    ) {
        Timber.e("speak this : " + sentence)
        viewModel.speakWord(sentence, playbackSpeed)
    }

    internal fun stopTTS() {
        viewModel.stopTTS()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the fragment reference so it is not held beyond the activity.
        fragment = null
        // Clears the view models tied to this activity along with it, unless it is being recreated.
        if (!isChangingConfigurations) {
            this.viewModelStore.clear()
        }
    }


    internal fun showLoader() {
        // Returning early when the loader is already visible or gone avoids redundant visibility
        // changes.
        if (findViewById<RelativeLayout>(R.id.loading_reading).visibility == View.VISIBLE) {
            return
        }

        findViewById<RelativeLayout>(R.id.loading_reading).visibility = View.VISIBLE
    }

    internal fun hideLoader() {
        if (findViewById<RelativeLayout>(R.id.loading_reading).visibility == View.GONE) {
            return
        }

        findViewById<RelativeLayout>(R.id.loading_reading).visibility = View.GONE
    }

    /**
     * Requests an adjacent page through bookData. With 10 pages: from page 4, next asks for 5 and
     * previous for 3; from page 10, next asks for 10 again, which lets handleBookModel show the
     * book end.
     */
    internal fun goToPage(nextPage: Boolean) {
        showLoader()

        // Falls back to maxPage when no model is loaded yet.
        val currentPage = bookResponseModel?.bookChapter?.page ?: maxPage

        // Moving forward from the furthest page marks the coming page as not yet completed.
        if (currentPage == maxPage && nextPage) {
            isCurrentPageCompleted = false
        }

        viewModel.getBookData(
            previousBookData(
                if (!nextPage) {
                    (currentPage - 1)
                } else {
                    currentPage + (if (bookResponseModel?.book?.pages == currentPage) 0 else 1)
                }
            )
        )
    }

    /**
     * Without comprehension the activity simply closes. Otherwise the request carries the parent,
     * child, book, chapter and page ids with attempt 0, and the result arrives through
     * questionResult.
     */
    fun getQuestion() {
        if (!hasComprehension) {
            finish()
            return
        }

        showLoader()
        val map = hashMapOf<String, Any>()

        map["pid"] = PrefsConfig.getLong("UserId")
        map["chid"] = reader?.chid!!

        val model = bookResponseModel!!

        map["bid"] = model.book.bookId
        map["bcid"] = model.bookChapter.bookChapterId

        map["page"] = model.bookChapter.page
        map["attempt"] = 0

        viewModel.getQuestion(map)
    }

    /**
     * Builds the page-load request with the stored bookId, a requested page id and fixed bcid and
     * attempt values.
     */
    private fun previousBookData(page: Int): HashMap<String, Any> {
        val map = hashMapOf<String, Any>()
        map["pid"] = PrefsConfig.getLong("UserId")
        map["chid"] = reader?.chid!!
        map["bid"] = bookId
        map["bcid"] = 0L
        map["pageid"] = page.toLong()
        map["attempt"] = 101L

        return map
    }


    /**
     *
     * Log the finished book and request the rewards for it
     *
     */
    internal fun showBookEndWidget(finishedComprehension: Boolean = true, shouldGetComprehensionQuestions: Boolean = false) {
        // Analytics for a finished book are logged only when comprehension is not marked finished.
        if (!finishedComprehension) {

            var context = this

            val bundle = Bundle()
            bundle.putString("book_title", bookResponseModel?.book?.title)
            bundle.putLong("book_id", bookResponseModel?.book?.bookId ?: 0)
            FirebaseHelper.logEvent(context, "read_book", bundle)

            AppsFlyerEvents.postEvent("book_read_complete", context)
        }

        this.shouldGetComprehensionQuestions = shouldGetComprehensionQuestions

        this.finishedComprehension = finishedComprehension
        // Resetting maxPage means no page counts as history afterwards.
        maxPage = 0

        // The rewards come back through actionResponse, which opens CongratsActivity with the
        // flags stored above.
        viewModel.getActionRewards(bookId, childId)
    }

    override fun onSettingsClick() {
        if (fragment is ReadBookFragment) {
            // Remembers whether speech recognition was running, so saveNewSettings can resume the
            // flow after the settings screen returns.
            shouldStartAfter = (fragment as ReadBookFragment).isSttOn

            (fragment as ReadBookFragment).stopSTT()
        }

        val fullName = reader?.fullName ?: ""
        val bookTitle = bookResponseModel?.book?.title ?: ""
        TrackingHelper.trackEvent(
            "reader_setting_change",
            fullName,
            bookTitle
        )

        val intent = Intent(this, ReadingSettingsActivity::class.java)
        intent.putExtra("font_size", dynamicSize)
        // The speed is sent scaled by 100; for example, 0.95 becomes 95.
        intent.putExtra("playback_speed", playbackSpeed * 100)
        intent.putExtra("reader", reader)

        startActivityForResult(intent, 0)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }

        // A new intent delivered to this activity is treated as a settings result.
        saveNewSettings(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            return
        }

        saveNewSettings(data)
    }

    /**
     *
     * Save new settings to Prefs and update everything relating to them
     *
     * @param data Data is the intent from the settings fragment
     *
     */
    internal fun saveNewSettings(data: Intent) {
        // Missing extras fall back to a speed of 0.75 and a font size of 20. The reader is
        // replaced by the one in the intent and can become null.
        playbackSpeed = data.getFloatExtra("playback_speed", 0.75f)
        reader = data.getSerializableExtra("reader") as Reader?
        dynamicSize = data.getFloatExtra("font_size", 20f)
        // Both values are stored under keys that include the child id, so each child keeps their
        // own settings.
        PrefsConfig.setObject("ttsPlaybackSpeed$childId", playbackSpeed)
        PrefsConfig.setInt("textSize$childId", dynamicSize.toInt())

        if (readingConfig == null) {
            accuracy = 0
        } else {
            accuracy = (reader?.aiStrictness ?: "0").toInt()
        }
        // Unlike in onCreate, a null comprehension value gives false here instead of throwing.
        hasComprehension = reader?.comprehension ?: false

        // Only a BaseFlow fragment receives the new settings. resumeFlow runs only when speech
        // recognition was on before the settings screen opened.
        if (fragment is BaseFlow) {
            (fragment as BaseFlow).updateAudioTimeout()
            (fragment as BaseFlow).updateTextSize(dynamicSize)
            (fragment as BaseFlow).updateTextFont()
            (fragment as BaseFlow).setAccuracyMode(accuracy > 0)

            if (shouldStartAfter) {
                (fragment as BaseFlow).resumeFlow()
            }
        }
    }

    /**
     * Set by onSettingsClick and read by saveNewSettings.
     */
    var shouldStartAfter = false

    /**
     *
     * Handle showing the level up dialog popup
     *
     *  Show the dialog on the activity with the appropriate text
     *
     */
    fun showLevelUpDialog(text: String, shouldGetComprehensionQuestions: Boolean = false) {
        var context = this
        // Closing the dialog either fetches comprehension questions or ends the activity.
        GreatJobDialog(context, getString(R.string.great_job), text, object : GreatJobDialog.GreatJobDialogListener {
            override fun onDismiss() {

                if (shouldGetComprehensionQuestions) {
                    getQuestion()
                } else {
                    finish()
                }
            }

        }).show()


    }

    /**
     *
     * Read the child's playback speed for its reading mode
     *
     */
    private fun getChildPlaybackSpeed() {
        // The reader's readingmode must be non-null.
        playbackSpeed = SpeechUtils.getPlaybackSpeed(reader?.readingmode!!, childId)
    }

    override fun onBackClick() {
        onBackPressed()
    }

    /**
     * super is not called. HomeActivity is started with FLAG_ACTIVITY_CLEAR_TOP, which removes
     * activities above an existing HomeActivity in the task, including this one.
     */
    override fun onBackPressed() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * True when the page shown is below the furthest page reached; for example, page 3 with
     * maxPage 5.
     */
    fun isHistoryView(): Boolean {
        return currentPage < maxPage
    }

    fun changeBackground() {
        findViewById<ReadingBackgroundView>(R.id.background_view).visibility = View.GONE
    }

    override fun onStop() {
        super.onStop()
        // The flag is true between onStop and the next onResume and is exposed through
        // isActivityStopped.
        isStopped = true
    }

    internal val isActivityStopped: Boolean
        get() = isStopped

    override fun onResume() {
        super.onResume()
        isStopped = false
    }

    interface TtsSttInitializer {
        fun initiateProcess()
    }
}
