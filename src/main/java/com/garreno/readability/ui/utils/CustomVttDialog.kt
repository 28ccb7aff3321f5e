/*
 * Shows a modal prompt that reads its text aloud through GoogleCloudT2S and reports button presses
 * to a CustomDialogListener. Constructing the object starts speech, inflates the layout and shows
 * the dialog at once, so no separate show call is needed. Speech runs in a coroutine on a
 * main-thread scope. stopTTS cancels that scope and startTTS replaces it, while isSoundOn tracks
 * whether the sound button has speech playing. Continue, muting and, once a dismiss listener is
 * set, dismissal all stop speech through stopTTS.
 */
package com.garreno.readability.ui.utils

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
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

class CustomVttDialog(
    context: Context,
    buttonText: String,
    dialogText: String,
    hasInfo: Boolean,
    private val listener: CustomDialogListener
) : Dialog(context), View.OnClickListener,
    GoogleCloudT2S.TTSCompletionCallback {

    /**
     * Completion is ignored, so isSoundOn and the icon stay as they are when speech ends.
     */
    override fun onCompletion() {}
    private val googleCloudT2s: GoogleCloudT2S = GoogleCloudT2S(context, this)
    private var isSoundOn = true
    private var description = ""
    /**
     * Replaced by startTTS because a cancelled scope cannot launch again.
     */
    private var scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Main)

    init {
        description = dialogText
        // Speech is launched before the view exists, but the 500 ms wait in startSpeech means it
        // is heard after initDialog has shown the dialog.
        startTTS(dialogText)
        initDialog(dialogText, buttonText, hasInfo)
    }

    interface CustomDialogListener {
        fun onContinueClick()
        fun onInfoClick()
    }

    override fun onClick(v: View?) {
        // Views are compared by identity with the ones in the content view set by initDialog.
        if (v == findViewById<ClickAnimatedButton>(R.id.dialog_button_continue)) {
            listener.onContinueClick()
            stopTTS()
            dismiss()
        } else if (v == findViewById<RelativeLayout>(R.id.sound_button)) {
            if (isSoundOn) {
                stopTTS()
            } else {
                startTTS(description)
            }
            // Muting stops and cancels speech; unmuting restarts from the beginning of
            // description, not from where it stopped.
            isSoundOn = !isSoundOn
            findViewById<ImageView>(R.id.sound_icon).isSelected = isSoundOn
        } else if (v == findViewById<ImageView>(R.id.info_button)) {
            listener.onInfoClick()
        }
    }

    private fun initDialog(dialogText: String, buttonText: String, hasInfo: Boolean) {
        val dialogView = View.inflate(context, R.layout.dialog_vtt_promt, null).apply {
            findViewById<ClickAnimatedButton>(R.id.dialog_button_continue).setOnClickListener(this@CustomVttDialog)
            findViewById<RelativeLayout>(R.id.sound_button).setOnClickListener(this@CustomVttDialog)
            findViewById<TextView>(R.id.dialog_text).text = dialogText
            findViewById<ClickAnimatedButton>(R.id.dialog_button_continue).text = buttonText
            val infoIcon = ContextCompat.getDrawable(context, R.drawable.info_icon)?.apply {
                setTint(ContextCompat.getColor(context, R.color.gray))
            }
            findViewById<ImageView>(R.id.info_button).setImageDrawable(infoIcon)
            // A hidden info button keeps its listener but cannot be clicked.
            if (!hasInfo)  findViewById<ImageView>(R.id.info_button).visibility = View.GONE
            findViewById<ImageView>(R.id.info_button).setOnClickListener(this@CustomVttDialog)

        }
        setContentView(dialogView)
        // Back presses and outside touches cannot close it, leaving continue as the exit this
        // class provides.
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        show()
    }

    private fun stopTTS() {
        googleCloudT2s.stopGoogleT2S()
        scope.cancel()
    }

    private fun startTTS(text: String) {
        scope = CoroutineScope(Job() + Dispatchers.Main)
        scope.launch {
            withContext(Dispatchers.Main) {
                ensureActive()

                startSpeech(text)
            }
        }
    }

    private suspend fun startSpeech(text: String) {
        // Cancellable wait: a stopTTS within 500 ms of startTTS stops speech before it begins.
        delay(500)

        try {
            if (text.isNotEmpty()) {
                googleCloudT2s.startGoogleT2S(
                    text,
                    "en-US-Wavenet-F",
                    "en-US",
                    0.95f
                )
            } else {
                googleCloudT2s.stopGoogleT2S()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        // The caller's listener is wrapped so speech stops on any dismissal, but only once some
        // listener has been set.
        super.setOnDismissListener { dialog ->
            // Runs when the dialog is dismissed.
            stopTTS()
            listener?.onDismiss(dialog)
        }
    }
}
