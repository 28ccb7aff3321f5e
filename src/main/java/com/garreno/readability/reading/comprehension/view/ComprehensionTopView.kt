/*
 * Inflates the comprehension top bar, forwards its button clicks to one registered listener, and
 * redraws a speech-bubble tooltip and a Lottie mascot for each message state. Callers set the
 * listener, call updateView to fill and tint the bubble, and start or stop the mascot separately.
 * startMascotAnimation reloads the Lottie file only when the chosen animation differs from the one
 * already loaded, tracked in lastAnimationRes. getTooltipStrings reads back whatever text the last
 * updateView placed, so it reflects that call.
 */
package com.garreno.readability.reading.comprehension.view

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.customviews.CoolBackgroundColorSpan

class ComprehensionTopView(
    context: Context,
    attrs: AttributeSet?,
) : RelativeLayout(context, attrs) {
    /**
     * Stays null until setListener is called, so clicks before that do nothing.
     */
    private var listener: CompTopViewListener? = null
    private var lastComprehensionMessage: ComprehensionMessage = ComprehensionMessage.QUESTION

    /**
     * Inflating with this view as root attaches the layout's children directly, which is why later
     * findViewById calls on this view find them.
     */
    init {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.comprehension_top_view, this)
        this.findViewById<ImageView>(R.id.back_button).setOnClickListener {
            listener?.onBackClick()
        }
        this.findViewById<ClickAnimatedButton>(R.id.comp_negative_click).setOnClickListener {
            listener?.onNegativeButtonClick()
        }
        this.findViewById<ClickAnimatedButton>(R.id.comp_positive_click).setOnClickListener {
            listener?.onPositiveButtonClick()
        }
        // The tooltip's speaker image and its question speaker button both report onSpeakerClick,
        // so the listener cannot tell which one was tapped.
        this.findViewById<View>(R.id.tooltip_layout)
            .findViewById<ImageView>(R.id.tooltip_speaker_image).setOnClickListener {
                listener?.onSpeakerClick()
            }
        this.findViewById<View>(R.id.tooltip_layout)
            .findViewById<ImageView>(R.id.speaker_question_button).setOnClickListener {
                listener?.onSpeakerClick()
            }
    }

    fun setListener(listener: CompTopViewListener) {
        this.listener = listener
    }

    /**
     * Raw resource id of the animation currently loaded into the mascot; 0 means none yet, so the
     * first startMascotAnimation call always loads one.
     */
    private var lastAnimationRes = 0

    /**
     * Pauses, cancels and rewinds progress to 0, leaving the mascot on its first frame.
     */
    fun stopMascotAnimation() {
        this.findViewById<LottieAnimationView>(R.id.mascot_view).pauseAnimation()
        this.findViewById<LottieAnimationView>(R.id.mascot_view).cancelAnimation()
        this.findViewById<LottieAnimationView>(R.id.mascot_view).progress = 0f
    }

    /**
     * A null argument is stored as QUESTION and takes the default branch below, just like
     * QUESTION.
     */
    fun startMascotAnimation(messageType: ComprehensionMessage? = ComprehensionMessage.QUESTION) {
        this.lastComprehensionMessage = messageType ?: ComprehensionMessage.QUESTION
        when (messageType) {
            ComprehensionMessage.WRONG_ANSWER,
            ComprehensionMessage.WRONG_WITH_END,
            ComprehensionMessage.WRONG_NEXT_WITH_ANSWER,
            ComprehensionMessage.WRONG_WITH_HELP,
            -> {
                // Loads the file only on a switch, so consecutive wrong answers keep the animation
                // already loaded; speed 1 is set only at load time.
                if (lastAnimationRes != R.raw.top_mascot_animation) {
                    this.findViewById<LottieAnimationView>(R.id.mascot_view)
                        .setAnimation(R.raw.top_mascot_animation)
                    lastAnimationRes = R.raw.top_mascot_animation
                    this.findViewById<LottieAnimationView>(R.id.mascot_view).speed = 1F
                }
            }

            else -> {
                // Default branch for QUESTION, QUESTION_HELP, CORRECT_ANSWER, WRONG_WITH_ANSWER
                // and null, played at 0.7 speed.
                if (lastAnimationRes != R.raw.mascot_animation) {
                    this.findViewById<LottieAnimationView>(R.id.mascot_view)
                        .setAnimation(R.raw.mascot_animation)
                    lastAnimationRes = R.raw.mascot_animation
                    this.findViewById<LottieAnimationView>(R.id.mascot_view).speed = .7F
                }
            }
        }

        // Runs on every call, whether or not a new file was loaded above.
        this.findViewById<LottieAnimationView>(R.id.mascot_view).resumeAnimation()
        this.findViewById<LottieAnimationView>(R.id.mascot_view).playAnimation()
    }

    /**
     * @param title Text shown in the title.
     * @param subtitle Text shown below title. Will be colored as the current messageType.
     * @param question Text of the question.
     * @param subtitleCorrectAnswer Part of [subtitle] highlighted with the messageType color and white text.
     */
    fun updateView(
        messageType: ComprehensionMessage,
        title: String = "",
        subtitle: String = "",
        question: String = "",
        subtitleCorrectAnswer: String = "",
    ) {
        this.findViewById<TextView>(R.id.title_text)
            .text = title

        // Built before any visibility change; the subtitle's color comes entirely from this span,
        // not from setTextsColor.
        val subtitleSpan = getSubtitleSpan(subtitle, subtitleCorrectAnswer, messageType)

        this.findViewById<TextView>(R.id.subtitle_text)
            .text = subtitleSpan

        // The question is prefixed with eight spaces, and getTooltipStrings returns it with that
        // padding.
        this.findViewById<TextView>(R.id.question_text).text = "        $question"

        // Help buttons appear only for WRONG_WITH_HELP; every other state hides them.
        this.findViewById<LinearLayout>(R.id.need_help_buttons_container).visibility =
            if (messageType == ComprehensionMessage.WRONG_WITH_HELP) View.VISIBLE else View.GONE

        // Tints the existing background drawables of the arrow and container, so both views need a
        // background in the layout.
        setBackgrounds(
            arrayOf(
                this.findViewById<ImageView>(R.id.tooltip_arrow),
                this.findViewById<RelativeLayout>(
                    R.id.tooltip_container
                )
            ),
            messageType.backgroundColor
        )
        setTextsColor(
            arrayOf(
                this.findViewById<TextView>(R.id.title_text),
                this.findViewById<TextView>(R.id.question_text)
            ),
            messageType.textColor
        )

        // Question states show only the question box; all others show title and subtitle and hide
        // it, even though all three texts were set above.
        when (messageType) {
            ComprehensionMessage.QUESTION, ComprehensionMessage.QUESTION_HELP -> {
                this.findViewById<LinearLayout>(R.id.title_container).visibility =
                    View.GONE
                this.findViewById<TextView>(R.id.subtitle_text).visibility =
                    View.GONE
                this.findViewById<RelativeLayout>(R.id.question_container).visibility =
                    View.VISIBLE
            }

            else -> {
                this.findViewById<LinearLayout>(R.id.title_container).visibility =
                    View.VISIBLE
                this.findViewById<TextView>(R.id.subtitle_text).visibility =
                    View.VISIBLE
                this.findViewById<RelativeLayout>(R.id.question_container).visibility =
                    View.GONE
            }
        }
    }

    /**
     * Colors the whole subtitle with the message's text color and, when an answer is given,
     * overlays a rounded highlight on its first occurrence.
     */
    private fun getSubtitleSpan(
        subtitle: String,
        subtitleCorrectAnswer: String,
        messageType: ComprehensionMessage,
    ): SpannableStringBuilder {
        // An empty subtitle gives a span from 0 to 0.
        val coloredSubtitle =
            SpannableString(subtitle).apply {
                setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            context,
                            messageType.textColor
                        )
                    ),
                    0,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

        val subtitleSpan = SpannableStringBuilder()

        // if there is no answer, show just the subtitle
        if (subtitleCorrectAnswer.isEmpty()) {
            subtitleSpan.append(coloredSubtitle)
            return subtitleSpan
        }

        // The match ignores case and takes the first occurrence; e.g. subtitle "The answer is
        // Blue" with answer "blue" gives start 14 and end 18. The answer must occur in the
        // subtitle, since indexOf returns -1 otherwise and that becomes the span start.
        val spanStartIndex = subtitle.indexOf(subtitleCorrectAnswer, ignoreCase = true)
        // The highlight uses the message's text color as its fill, white text and 10-unit corners,
        // layered over the foreground span set above.
        coloredSubtitle.setSpan(
            CoolBackgroundColorSpan(
                backgroundColor = ContextCompat.getColor(context, messageType.textColor),
                textColor = ContextCompat.getColor(context, R.color.white),
                cornerRadiusLeftTop = 10F,
                cornerRadiusRightTop = 10F,
                cornerRadiusLeftBottom = 10F,
                cornerRadiusRightBottom = 10F,
            ),
            spanStartIndex,
            spanStartIndex + subtitleCorrectAnswer.length,
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        subtitleSpan.append(coloredSubtitle)
        return subtitleSpan
    }

    /**
     * Resolves the color resource each call and tints each view's current background drawable.
     */
    private fun setBackgrounds(
        backgrounds: Array<View>,
        color: Int,
    ) {
        backgrounds.forEach {
            it
                .background
                .setTint(ContextCompat.getColor(context, color))
        }
    }

    private fun setTextsColor(
        texts: Array<TextView>,
        color: Int,
    ) {
        texts.forEach {
            it.setTextColor(ContextCompat.getColor(context, color))
        }
    }

    /**
     * Joins title, subtitle and question text in that order with no separator, including text in
     * hidden views and the question's leading spaces.
     */
    fun getTooltipStrings(): String {
        return "".plus(this.findViewById<TextView>(R.id.title_text).text)
            .plus(this.findViewById<TextView>(R.id.subtitle_text).text)
            .plus(this.findViewById<TextView>(R.id.question_text).text)
    }
}
