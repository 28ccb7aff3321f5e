/*
 * Plays an end-of-book celebration: each earned star is shown in turn, then each earned badge
 * through a star-count animation, a gift animation and a reveal, and finally the action buttons.
 * Progress lives in starIndex and badgeIndex, which the widget callbacks, the animator listener
 * and onStop advance, while onResume restarts the sequence from wherever they point. When
 * questions are requested, the end of the sequence or the done button fetches them through the
 * view model, and a non-empty result hands off to StartComprehensionFragment. A survey follows the
 * end of speech and can lead to the store review screen.
 */
package com.garreno.readability.reading.congrats

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.booklibrary.BookLibraryActivity
import com.garreno.readability.core.data.model.response_model.BookResponseModel
import com.garreno.readability.core.data.models.datamodels.Reader
import com.garreno.readability.general.AuthAndroidBaseActivity
import com.garreno.readability.general.AuthBaseAndroidViewModel
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionResponse
import com.garreno.readability.reading.comprehension.view.StartComprehensionFragment
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.utils.BadgesEnum
import com.garreno.readability.utils.TalsanoHelper
import com.talsano.surveys.Talsano
import com.talsano.surveys.TalsanoAnswer
import com.talsano.surveys.TalsanoEventListener
import java.util.HashMap
import kotlinx.android.synthetic.main.congrats_widget.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Also receives the action widget's done, next and speech-finished events.
 */
class CongratsActivity : AuthAndroidBaseActivity(), CongratsActionWidget.BookEndButtonClickListener {
    internal lateinit var viewModel: CongratsViewModel
    private lateinit var actionResponse: BookActionResponse
    internal var bookResponseModel: BookResponseModel? = null
    /**
     * Index of the badge being animated; reaching the size of earnedBadges ends the badge part.
     */
    private var badgeIndex = 0
    /**
     * Index of the star on screen; once it reaches the size of earnedStars the flow moves on to
     * badges.
     */
    private var starIndex = 0
    private var hasComprehension = false
    /**
     * Tells the animator listener which stage just ended: false after the star-count animation,
     * true after the gift animation.
     */
    private var wasPresentShowed = false
    /**
     * Comes from the intent and is cleared when the view model delivers a result or when there is
     * no comprehension, after which the end of the flow shows the action buttons instead of asking
     * again.
     */
    private var shouldGetComprehensionQuestions = false
    private var reader: Reader? = null
    /**
     * Set when speech ended because of visibility; onResume then shows the survey instead of
     * restarting the flow, unless it was already shown.
     */
    private var wasStopped = false
    private var wasShowed = false
    /**
     * Set when the comprehension fragment takes over, so onResume stops replaying the celebration.
     */
    private var isFlowFinished = false

    val listener = object : StarFlowListener {
        // Called by the star widget when the current star is done; advancing the index and calling
        // showFlow shows the next star or, after the last, starts the badges.
        override fun goToNextStep() {
            starIndex++
            showFlow()
        }

        override fun onSpeechFinished() {
            stopMascotAnimation()
        }
    }
    private val animationListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        // Fires for both animations that share one view. Example with one badge: the star-count
        // animation ends with wasPresentShowed false, so the gift plays; when the gift ends the
        // badge is revealed, held for 3 seconds, then badgeIndex becomes 1 and showBadges ends the
        // flow.
        override fun onAnimationEnd(animation: Animator) {
            if (wasPresentShowed) {
                CoroutineScope(Dispatchers.Main).launch {
                    showUnlockedBadge()
                    delay(3000)
                    wasPresentShowed = false
                    badgeIndex++
                    showBadges()
                }
            } else showPresentAnimation()
        }

        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }

    override fun initViewModel(): AuthBaseAndroidViewModel {
        viewModel = ViewModelProvider(this).get(CongratsViewModel::class.java)
        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.congrats_widget)
        setViewModel()
        // action_response is cast to a non-null type, unlike the optional extras below.
        actionResponse = intent.getSerializableExtra("action_response") as BookActionResponse
        bookResponseModel = intent.getSerializableExtra("bookResponseModel") as BookResponseModel?
        hasComprehension = intent.getBooleanExtra("has_comprehension", false)
        shouldGetComprehensionQuestions = intent.getBooleanExtra("should_get_questions", false)
        reader = intent.getSerializableExtra("reader") as Reader?
        read_end_widget.listener = listener
        // The flow starts in onResume, which follows at once; starting it here too asked twice for the questions.

        viewModel.questionResult.observe(this) {
            // Cleared first so that any handleFlowEnd reached from here shows the action buttons
            // rather than requesting the questions again.
            shouldGetComprehensionQuestions = false
            if (it is ComprehensionQuestionResponse) {
                handleComprehensionResponse(it)
                hideLoader()
            } else {
                handleFlowEnd()
                hideLoader()
            }
        }

        // Shared by the callbacks below and only ever set to true, so one button_close answer
        // leads to the review screen when the survey is closed or completed.
        var isUserHappy = false
        Talsano.setEventListener(object : TalsanoEventListener() {
            override fun onSurveyDisplayed(surveyId: String) {
                viewModel.startTTS("How would you rate this book?")
            }

            override fun onQuestionAnswered(
                surveyId: String,
                questionId: Long,
                answer: TalsanoAnswer
            ) {
                viewModel.stopSpeech()
                if (answer.type == "button_close") {
                    isUserHappy = true
                }
            }

            override fun onSurveyClosed(surveyId: String) {
                viewModel.stopSpeech()
                if (isUserHappy) {
                    ViewUtils.showPlayStoreReviewScreen(this@CongratsActivity)
                }
            }

            override fun onSurveyCompleted(surveyId: String) {
                viewModel.stopSpeech()
                if (isUserHappy) {
                    ViewUtils.showPlayStoreReviewScreen(this@CongratsActivity)
                }
            }
        })
    }

    private fun showFlow() {
        // Stars are shown while the list exists and the index is inside it; a null list goes
        // straight to badges.
        if (actionResponse.data?.earnedStars != null && starIndex < actionResponse.data!!.earnedStars!!.size) {
            confetti_animation.playAnimation()
            val star = actionResponse.data?.earnedStars!![starIndex]
            read_end_widget.visibility = View.VISIBLE
            read_end_widget.setTexts(star.title ?: "", star.message ?: "", star.numberOfStars)
        } else showBadges()
    }

    private fun handleComprehensionResponse(it: ComprehensionQuestionResponse) {
        // A missing or empty question list ends the flow as if no questions were wanted; the flag
        // is already false here, so the action buttons appear.
        if (it.data?.questions == null || it.data.questions?.isEmpty() == true) {
            handleFlowEnd()
            return
        }
        // Marks the celebration done before the fragment covers it, so a later onResume does not
        // replay stars or badges.
        isFlowFinished = true
        start_comprehension_fragment_container.visibility = View.VISIBLE
        val bundle = Bundle()
        bundle.putSerializable("bookResponseModel", bookResponseModel)
        bundle.putSerializable("questionResponse", it)
        bundle.putBoolean("shouldLevelUp", false)
        bundle.putSerializable("reader", reader)
        bundle.putLong("childId", reader?.chid!!)
        navigateToFragment(
            StartComprehensionFragment(),
            R.id.start_comprehension_fragment_container,
            bundle
        )
    }

    private fun showBadges() {
        read_end_widget.visibility = View.GONE
        // A null list or an exhausted index ends the flow; otherwise the listener is attached
        // again, since onStop removes all listeners from this view.
        if (actionResponse.data?.earnedBadges == null || badgeIndex >= actionResponse.data!!.earnedBadges!!.size) handleFlowEnd()
        else {
            pre_badge_star_animation.addAnimatorListener(animationListener)
            CoroutineScope(Dispatchers.Main).launch {
                showTotalStars()
            }
        }
    }

    /**
     * Swaps the star-count container for the badge image, chosen from the badge order through
     * BadgesEnum.STUDENT, and the badge name.
     */
    private fun showUnlockedBadge() {
        pre_badge_container.visibility = View.GONE
        new_badge_container.visibility = View.VISIBLE
        new_badge_icon.setImageResource(
            BadgesEnum.STUDENT.getHqBadgeIconByCode(
                actionResponse.data?.earnedBadges!![badgeIndex].order
            )
        )
        new_badge_name.text = actionResponse.data?.earnedBadges!![badgeIndex].name
    }

    /**
     * Reuses the same animation view with the gift file; setting wasPresentShowed makes the next
     * animation end reveal the badge.
     */
    private fun showPresentAnimation() {
        total_stars_count_text.visibility = View.GONE
        pre_badge_star_animation.setAnimation(R.raw.gift_animation)
        pre_badge_star_animation.playAnimation()
        wasPresentShowed = true
    }

    /**
     * Plays the pre-badge star animation and labels it with the current badge's star count, for
     * example "12 stars".
     */
    private fun showTotalStars() {
        new_badge_container.visibility = View.GONE
        bear_top_animation.visibility=View.GONE
        pre_badge_container.visibility = View.VISIBLE
        pre_badge_star_animation.setAnimation(R.raw.pre_badge_star_animation)
        pre_badge_star_animation.playAnimation()
        total_stars_count_text.text =
            "${actionResponse.data?.earnedBadges!![badgeIndex].numberOfStars} stars"
    }

    private fun handleFlowEnd() {
        // With questions pending this fetches them instead; the observer or getQuestion clears the
        // flag, so the next call shows the mascot and the action widget.
        if (shouldGetComprehensionQuestions) {
            getQuestion()
            return
        }
        new_badge_container.visibility = View.GONE
        bear_top_animation.visibility=View.VISIBLE
        actions_widget.visibility = View.VISIBLE
        actions_widget.listener = this@CongratsActivity
    }

    /**
     * While questions are still pending the done button fetches them instead of leaving.
     */
    override fun onDoneClick() {
        if (shouldGetComprehensionQuestions) {
            getQuestion()
            return
        }
        onBackPressed()
    }

    /**
     * Back goes to HomeActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an
     * existing HomeActivity instance in the task.
     */
    override fun onBackPressed() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Opens the library for the same reader, clearing activities above an existing library
     * instance.
     */
    override fun onNextClick() {
        val intent = Intent(this, BookLibraryActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("reader", reader)
        navigateTo(intent)
    }

    /**
     * byVisibility true means speech was cut off, so it is stopped and the survey is deferred to
     * onResume; otherwise the survey appears now.
     */
    override fun onSpeechFinished(byVisibility: Boolean) {
        stopMascotAnimation()
        if (byVisibility) {
            viewModel.stopSpeech()
            wasStopped = true
        } else showTalsano()
    }

    private fun showTalsano() {
        TalsanoHelper.showSurveyWithTraits(
            "bookendsurvey",
            bookResponseModel?.book
        )
        // Keeps onResume from showing the survey a second time.
        wasShowed = true
    }

    /**
     * Pausing and resetting progress to 0 leaves the mascot on its first frame.
     */
    private fun stopMascotAnimation() {
        bear_top_animation.pauseAnimation()
        bear_top_animation.progress = 0f
    }

    fun getQuestion() {
        // Without comprehension the flag is cleared so the following handleFlowEnd shows the
        // action buttons rather than coming back here.
        if (!hasComprehension) {
            shouldGetComprehensionQuestions = false
            handleFlowEnd()
            return
        }
        showLoader()
        // Requests the questions for the chapter and page just read, keyed by the stored user id,
        // reader, book and chapter, with attempt sent as 0.
        val params = HashMap<String, Any>()
        params["pid"] = PrefsConfig.getLong("UserId")
        params["chid"] = reader?.chid!!
        params["bid"] = bookResponseModel!!.book.bookId
        params["bcid"] = bookResponseModel!!.bookChapter.bookChapterId
        params["page"] = bookResponseModel!!.bookChapter.page
        params["attempt"] = 0
        viewModel.getQuestion(params)
    }

    /**
     * The visibility checks make repeated show or hide calls do nothing.
     */
    private fun showLoader() {
        if (loading_congrats.visibility == View.VISIBLE) return
        loading_congrats.visibility = View.VISIBLE
    }

    private fun hideLoader() {
        if (loading_congrats.visibility == View.GONE) return
        loading_congrats.visibility = View.GONE
    }

    /**
     * Replaces whatever is in the container without adding to the back stack; the bundle, if
     * given, becomes the fragment's arguments.
     */
    fun navigateToFragment(fragment: Fragment, containerRes: Int, bundle: Bundle? = null) {
        bundle?.let {
            fragment.arguments = it
        }
        supportFragmentManager
            .beginTransaction()
            .replace(containerRes, fragment)
            .commit()
    }

    override fun onResume() {
        super.onResume()
        // Once the comprehension fragment has taken over, nothing is replayed.
        if (isFlowFinished) return
        // After speech was stopped by visibility, coming back shows the pending survey once;
        // otherwise the flow resumes at the current indexes, which onStop may have advanced.
        if (wasStopped && !wasShowed) {
            showTalsano()
            wasStopped = false
        } else showFlow()

    }

    /**
     * Example: leaving during star 1 of 2 makes starIndex 2, so onResume goes to badges; leaving
     * during badge 0 of 2 makes badgeIndex 1, so the next badge starts. Removing listeners keeps
     * an animation that ends while stopped from starting the next stage.
     */
    override fun onStop() {
        super.onStop()
        pre_badge_star_animation.removeAllAnimatorListeners()
        pre_badge_container.visibility = View.GONE
        // Advance past the star or badge step that was on screen when leaving
        if (actionResponse.data?.earnedStars != null && starIndex < actionResponse.data!!.earnedStars!!.size) {
            starIndex++
        } else if (actionResponse.data?.earnedBadges != null && badgeIndex < actionResponse.data!!.earnedBadges!!.size) {
            badgeIndex++
        }
    }
}
