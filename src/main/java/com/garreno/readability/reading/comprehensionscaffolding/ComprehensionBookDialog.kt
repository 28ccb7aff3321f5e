/*
 * Shows a dialog with a comprehension question and its book chapter, and reads them aloud through
 * TTSService as soon as it is constructed. The init block runs initDialog, which inflates the
 * layout and fills in the title, chapter text and image. It then queues the spoken instructions
 * and the chapter, wires the buttons and shows the dialog. startTTS and stopTTS pair each speech
 * call with the speaker icon, swapping between the animated drawable and the static audio_off
 * image, while the service callbacks reset the icon and isTtsOn when speech ends. Closing the
 * dialog notifies BookDialogListener and stops speech.
 */
package com.garreno.readability.reading.comprehensionscaffolding

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.android.example.text.styling.roundedbg.RoundedBgTextView
import com.garreno.readability.R
import com.garreno.readability.core.utils.PicassoUtil
import com.garreno.readability.reading.comprehension.model.ComprehensionQuestionData
import com.garreno.readability.stt.services.TTSService
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ComprehensionBookDialog(
    context: Context,
    question: ComprehensionQuestionData,
    listener: BookDialogListener
) : Dialog(context) {

    private var rootView: View? = null
    private lateinit var speakerAnimationDrawable: AnimationDrawable
    /**
     * Flipped by each tap on the speaker icon and cleared by the service callbacks; initDialog
     * starts speech without setting it, so it is false right after the dialog opens.
     */
    private var isTtsOn = false;

    // Listen for on completion event on text-to-speech service
    private val ttsService = TTSService( // text to speech service
        context, object : TTSService.TextToSpeechListener {
            override fun textCompleted() {
                stopSpeakerAnimation()
                isTtsOn = false
            }

            override fun speechWasStopped() {
                // Work inside this coroutine runs on the main thread, where the speaker ImageView
                // is changed.
                CoroutineScope(Dispatchers.Main).launch {
                    // set icon on ui thread
                    stopSpeakerAnimation()
                    isTtsOn = false
                }
            }
        })

    private var listener: BookDialogListener? = listener

    init {
        initDialog(question)
    }

    private fun initDialog(question: ComprehensionQuestionData) {
        // inflate layout with the ID
        rootView = View.inflate(context, R.layout.dialog_book_comprehension, null)
        // Must be assigned before the startTTS calls below, because startSpeakerAnimation puts
        // this lateinit drawable on the speaker icon.
        speakerAnimationDrawable =
            ContextCompat.getDrawable(context, R.drawable.speak_animation) as AnimationDrawable


        rootView?.apply {
            // update book details
            findViewById<TextView>(R.id.comp_book_title).text = question.question
            findViewById<RoundedBgTextView>(R.id.chapter_content).text = question.bookChapter.text
            PicassoUtil.populateUrlImage(
                question.bookChapter.imageUrl,
                imageView = findViewById(R.id.chapter_image)
            )

            // set text to speech for instructions and book chapter
            startTTS(
                "Let’s review this page to find the correct answer. When you are ready to answer, tap on Go.",
                false
            )
            // The chapter is spoken with a 500 ms delay, after the instruction sentence above,
            // which is spoken with none.
            startTTS(question.bookChapter.text, true)

            findViewById<ClickAnimatedButton>(R.id.close_button).setOnClickListener {
                dismiss()
            }
            //TTS toggle
            findViewById<ImageView>(R.id.speaker_toggle).setOnClickListener {
                // With isTtsOn false, a tap starts the chapter again from its beginning; with it
                // true, a tap stops speech and the animation.
                if (isTtsOn)
                    stopTTS()
                else {
                    startTTS(question.bookChapter.text)
                }
                isTtsOn = !isTtsOn
            }
        }

        this.apply {
            // Dismiss dialog when clicked outside of dialog
            setOnDismissListener { onDismiss() }
            setCancelable(true)
            // rootView was assigned at the top of this method, so the non-null assertion holds
            // here.
            setContentView(rootView!!) // inflated layout we created
            window?.run {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            // Showing happens during construction, so the dialog is already on screen once the
            // constructor returns.
            show()
        }
    }

    /**
     * Reached from the dismiss listener, which the close button also triggers. The listener is
     * notified before speech is stopped.
     */
    private fun onDismiss() {
        listener?.onDismiss()
        stopTTS()
        dismiss()
    }

    /**
     * Stop the speaker animation and stop tts
     */
    private fun stopTTS() {
        stopSpeakerAnimation()
        ttsService.stopTTS()
    }

    /**
     * Start the speaker animation and start tts
     */
    private fun startTTS(text: String, insertDelay: Boolean = false) {
        startSpeakerAnimation()
        if (insertDelay)
            ttsService.speakSequence(text, delay = 500L)
        else
            ttsService.speakSequence(text)
    }

    /**
     * Start the speaker animation
     */
    private fun startSpeakerAnimation() {
        rootView?.findViewById<ImageView>(R.id.speaker_toggle)?.setImageDrawable(speakerAnimationDrawable)
        val currentDrawable = rootView?.findViewById<ImageView>(R.id.speaker_toggle)?.drawable
        // The drawable is read back from the view and started only when it is an
        // AnimationDrawable.
        if (currentDrawable != null && currentDrawable is AnimationDrawable)
            currentDrawable.start()
    }

    /**
     * Stop the speaker animation
     */
    internal fun stopSpeakerAnimation() {
        // Replacing the drawable with the static audio_off image ends the visible animation; the
        // AnimationDrawable itself is not stopped here.
        rootView?.findViewById<ImageView>(R.id.speaker_toggle)
            ?.setImageResource(R.drawable.audio_off)
    }

    /**
     * Implemented by the caller to learn when the dialog has been dismissed, whether by the close
     * button or by cancelling the dialog.
     */
    interface BookDialogListener {
        fun onDismiss()
    }
}
