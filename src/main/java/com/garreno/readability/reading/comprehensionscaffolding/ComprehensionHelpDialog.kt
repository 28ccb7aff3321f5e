package com.garreno.readability.reading.comprehensionscaffolding

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.tts.GoogleCloudT2S
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a help prompt, reads its message aloud, and reports the chosen button through
 * CompHelpListener.
 */
class ComprehensionHelpDialog(context: Context, listener: CompHelpListener) : Dialog(context),
    GoogleCloudT2S.TTSCompletionCallback {

    private var positiveClicked: Boolean = false
    private val googleCloudT2s: GoogleCloudT2S = GoogleCloudT2S(context, this)
    /**
     * Replaced in startTTS, because stopTTS cancels it and a cancelled scope cannot launch again.
     */
    private var scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Main)
    private var listener: CompHelpListener? = listener

    init {
        initDialog()
    }

    private fun initDialog() {
        // inflate layout with the ID
        val rootView = View.inflate(context, R.layout.dialog_comprehension_help, null)

        // on click stop text to speech handler: the dismiss listener below does it and reports the
        // negative callback
        rootView.findViewById<ClickAnimatedButton>(R.id.negative_button).setOnClickListener {
            dismiss()
        }
        rootView.findViewById<ClickAnimatedButton>(R.id.positive_button).setOnClickListener {
            // Set before dismiss() so the dismiss listener skips the negative callback.
            positiveClicked = true
            dismiss()
            stopTTS()
            listener?.onPositiveButtonClick()
        }

        //start tts
        startTTS(rootView.findViewById<TextView>(R.id.dialog_message).text.toString())

        this.apply {
            setContentView(rootView) // inflated layout we created
            //  onDismiss function will be called when dialog is closed
            setOnDismissListener {
                // the positive button already handled its own action, so skip the negative callback
                if (positiveClicked)
                    return@setOnDismissListener
                onDismiss()
            }
            window?.run {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            show()
        }

    }

    private fun onDismiss() {
        stopTTS()
        listener?.onNegativeButtonClick()
    }

    private fun stopTTS() {
        googleCloudT2s.stopGoogleT2S()
        scope.cancel()
    }

    private fun startTTS(text: String) {
        // make new instance on main thread
        // because the previous scope may already be cancelled
        scope = CoroutineScope(Job() + Dispatchers.Main)
        scope.launch {
            withContext(Dispatchers.Main) {
                // Throws CancellationException if stopTTS cancelled the scope before this ran, so
                // nothing is spoken.
                ensureActive()
                startSpeech(text)
            }
        }
    }

    // Speak the given text
    private suspend fun startSpeech(text: String) {
        // short delay before speaking
        delay(200)
        try {
            if (text.isNotEmpty()) {
                googleCloudT2s.startGoogleT2S(
                    text,
                    "en-US-Wavenet-F",
                    "en-US",
                    0.95f
                )
            }
            /**
             * if text is empty then previous tts should be stop.
             **/
            else {
                // With empty text, any speech still playing is stopped instead of starting new
                // speech.
                googleCloudT2s.stopGoogleT2S()
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    override fun onCompletion() {
    }

    interface CompHelpListener {
        fun onNegativeButtonClick()
        fun onPositiveButtonClick()
    }
}
