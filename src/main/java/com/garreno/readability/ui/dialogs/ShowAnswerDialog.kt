/*
 * Shows a full-screen, blurred dialog with the given answer and reads the answer aloud through
 * GoogleCloudT2S as soon as the dialog is built. Construction does all the work: it creates the
 * speech client, sets up the view, starts a coroutine that speaks after a short delay, and shows
 * the dialog. Dismissing stops the speech and cancels that coroutine, then calls the listener's
 * onDismiss.
 */
package com.garreno.readability.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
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

class ShowAnswerDialog(context: Context, correctAnswer: String,
                       listener: GreatJobDialog.GreatJobDialogListener) : AlertDialog(
        context, R.style.dialog_blurry_full_screen), GoogleCloudT2S.TTSCompletionCallback {

    private val googleCloudT2s: GoogleCloudT2S
    private var listener: GreatJobDialog.GreatJobDialogListener
    /**
     * Replaced in startTTS before each run, because a cancelled scope cannot launch new work.
     */
    private var scope = CoroutineScope(Job() + Dispatchers.Main)

    init{
        googleCloudT2s = GoogleCloudT2S(context, this)
        initDialog(correctAnswer)
        // Set after initDialog has run; the dismiss handler reads this property only when it
        // fires.
        this.listener = listener
    }

    private fun initDialog(correctAnswer: String) {
        val rootView = View.inflate( getContext(), R.layout.dialog_show_answer,
                null)

        val textView: TextView = rootView.findViewById(R.id.correct_answer_text)
        textView.text = correctAnswer

        startTTS(correctAnswer)

        val dismissButton : ClickAnimatedButton = rootView.findViewById(R.id.ok_button)
        dismissButton.setOnClickListener {
            dismiss()
        }

        setView(rootView)
        // Back and outside touches do not close the dialog; the OK button calls dismiss.
        setCancelable(false)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(getContext(), R.color.white_semi_transparent)))
        window?.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)

        // Speech is stopped before the listener runs, so no audio continues once the owner has
        // been told the dialog is gone.
        setOnDismissListener {
            stopTTS()

            listener.onDismiss()
        }
        show()
    }

    /**
     * Nothing happens when speech ends; the dialog stays open until OK is pressed.
     */
    override fun onCompletion() {
    }

    private fun stopTTS(){
        googleCloudT2s.stopGoogleT2S()
        scope.cancel()
    }

    private fun startTTS(wordDefinition: String){
            scope = CoroutineScope(Job() + Dispatchers.Main)

            scope.launch {
                withContext(Dispatchers.Main) {
                    ensureActive()
                    startSpeech(wordDefinition)
                }
            }
        }

    private suspend fun startSpeech(wordDefinition: String) {
        // delay is cancellable, so a dismissal within these 200 ms ends the coroutine before the
        // speech client is called.
        delay(200)
        try {
            if (wordDefinition.isNotEmpty()) {
                googleCloudT2s.startGoogleT2S(wordDefinition, "en-US-Wavenet-F", "en-US", 0.95f)
            }else{
                googleCloudT2s.stopGoogleT2S()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
