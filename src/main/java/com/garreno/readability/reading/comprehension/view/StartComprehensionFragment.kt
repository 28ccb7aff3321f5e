/*
 * Intro screen before the comprehension questions: it styles a white tooltip, shows a fixed title
 * and subtitle, and speaks them once through TTSService. When speech completes, textCompleted
 * rewinds the mascot and opens either the chat or the standard comprehension activity, chosen from
 * the questionResponse argument, passing all arguments on and finishing the host. isTTSInProgress
 * starts true because speech starts in onViewCreated; speaker taps replay only when it is false,
 * and onResume combines it with hasResumed to stop speech or move on when the user returns.
 */
package com.garreno.readability.reading.comprehension.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.garreno.readability.R
import com.garreno.readability.comprehension.ComprehensionChatActivity
import com.garreno.readability.reading.ReadingActivity
import com.garreno.readability.reading.comprehension.ComprehensionActivity
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionResponse
import com.garreno.readability.stt.services.TTSService

import timber.log.Timber

class StartComprehensionFragment : Fragment(), TTSService.TextToSpeechListener {
    private lateinit var ttsService: TTSService
    /**
     * Cleared by textCompleted and speechWasStopped; set again when a speaker tap replays the
     * speech.
     */
    private var isTTSInProgress = true
    /**
     * Set only when the question data's comprehensionType equals "chat", and read in
     * goToComprehensionFlow to pick the target activity.
     */
    private var showChatComprehension = false
    /**
     * Lets onResume ignore its first call, which follows view creation while the intro is
     * speaking.
     */
    private var hasResumed = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_start_comprehension, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // changeBackground is called only when the host is a ReadingActivity.
        if (activity is ReadingActivity) {
            (activity as ReadingActivity).changeBackground()
        }
        view.findViewById<ImageView>(R.id.back_button).setOnClickListener {
            requireActivity().finish()
        }

        view.findViewById<View>(R.id.tooltip_view)
            .findViewById<ImageView>(R.id.tooltip_speaker_image).setOnClickListener {
                handleSpeakerClick()
            }

        view.findViewById<View>(R.id.tooltip_view)
            .findViewById<ImageView>(R.id.speaker_question_button).setOnClickListener {
                handleSpeakerClick()
            }

        setBackgrounds(
            arrayOf(
                view.findViewById<View>(R.id.tooltip_view).findViewById<ImageView>(R.id.tooltip_arrow),
                view.findViewById<View>(R.id.tooltip_view).findViewById<RelativeLayout>(
                    R.id.tooltip_container
                ),
            ),
            R.color.white
        )

        setTextsColor(
            arrayOf(
                view.findViewById<View>(R.id.tooltip_view).findViewById<TextView>(R.id.title_text),
                view.findViewById<View>(R.id.tooltip_view)
                    .findViewById<TextView>(R.id.subtitle_text),
                view.findViewById<View>(R.id.tooltip_view).findViewById<TextView>(R.id.question_text)
            ),
            R.color.new_novel_black
        )
        // Created after the tooltip is styled and before speakSequence, which needs it; this
        // fragment is passed as the listener for completion and stop events.
        ttsService = TTSService(requireContext(), this, true)

        view.findViewById<View>(R.id.tooltip_view).findViewById<TextView>(R.id.title_text)
            .setText(getString(R.string.start_comprehension_title))

        view.findViewById<View>(R.id.tooltip_view).findViewById<TextView>(R.id.subtitle_text)
            .setText(getString(R.string.start_comprehension_subtitle))

        // Title and subtitle are spoken as one string with no separator; completion calls
        // textCompleted, which leaves this screen.
        ttsService.speakSequence(getString(R.string.start_comprehension_title) + getString(R.string.start_comprehension_subtitle))

        // requireArguments throws if the fragment has no arguments; a missing or differently typed
        // value leaves showChatComprehension false, so the standard activity opens.
        val questionResponse = requireArguments().getSerializable("questionResponse")
        if (questionResponse is ComprehensionQuestionResponse) {
            val questionData = questionResponse.data
            if (questionData?.comprehensionType == "chat") {
                showChatComprehension = true
            }
        }
    }

    private fun goToComprehensionFlow() {
        try {
            val intent = Intent(
                requireContext(),
                if (showChatComprehension) ComprehensionChatActivity::class.java else ComprehensionActivity::class.java
            )
            // Copies every fragment argument, including questionResponse, into the new activity's
            // extras.
            intent.putExtras(requireArguments())
            startActivity(intent)
            // Finishing the host means returning from the comprehension activity does not come
            // back to this intro.
            requireActivity().finish()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun handleSpeakerClick() {
        // A tap while speech is flagged as running does nothing.
        if (isTTSInProgress) return
        requireView().findViewById<LottieAnimationView>(R.id.mascot_view).playAnimation()
        requireView().findViewById<LottieAnimationView>(R.id.mascot_view).resumeAnimation()

        ttsService.speakSequence(getString(R.string.start_comprehension_title) + getString(R.string.start_comprehension_subtitle))
        isTTSInProgress = true
    }

    /**
     * Any completed speech, the first one or a replay, rewinds the mascot and navigates away.
     */
    override fun textCompleted() {
        isTTSInProgress = false
        requireView().findViewById<LottieAnimationView>(R.id.mascot_view).pauseAnimation()
        requireView().findViewById<LottieAnimationView>(R.id.mascot_view).cancelAnimation()
        requireView().findViewById<LottieAnimationView>(R.id.mascot_view).progress = 0F
        goToComprehensionFlow()
    }

    /**
     * Stops speech and mascot whenever the fragment leaves the screen; requireView is used, so
     * this relies on the view still existing at onStop.
     */
    override fun onStop() {
        super.onStop()
        ttsService.stopTTS()
        requireView().findViewById<LottieAnimationView>(R.id.mascot_view).pauseAnimation()
        requireView().findViewById<LottieAnimationView>(R.id.mascot_view).cancelAnimation()
    }

    /**
     * Clearing the flag makes the next non-first onResume navigate, and lets speaker taps replay.
     */
    override fun speechWasStopped() {
        isTTSInProgress = false
    }

    /**
     * The first resume follows the start of the intro speech and leaves it running. Later, while
     * speech is flagged as running it is stopped; once it has ended or been stopped, resuming goes
     * directly to the next activity.
     */
    override fun onResume() {
        super.onResume()
        if (!hasResumed) {
            hasResumed = true
        } else if (isTTSInProgress) {
            ttsService.stopTTS()
        } else {
            goToComprehensionFlow()
        }
    }

    /**
     * Same tinting as ComprehensionTopView, but colors resolve through requireContext, so this
     * must run while the fragment is attached.
     */
    private fun setBackgrounds(
        backgrounds: Array<View>,
        color: Int,
    ) {
        backgrounds.forEach {
            it
                .background
                .setTint(ContextCompat.getColor(requireContext(), color))
        }
    }

    /**
     * Applies one resolved color to each text; called once in onViewCreated for the tooltip's
     * title, subtitle and question.
     */
    private fun setTextsColor(
        texts: Array<TextView>,
        color: Int,
    ) {
        texts.forEach {
            it.setTextColor(ContextCompat.getColor(requireContext(), color))
        }
    }
}
