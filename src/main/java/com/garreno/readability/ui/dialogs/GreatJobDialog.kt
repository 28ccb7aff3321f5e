/*
 * Shows a full-screen congratulation dialog that cannot be cancelled, reads its title and text
 * aloud through GoogleCloudT2S, and closes itself when speech ends. Construction fills the texts,
 * starts speech, sets up the window and shows the dialog. GoogleCloudT2S calls back into
 * onCompletion, which dismisses; the dismiss listener then notifies GreatJobDialogListener.
 * Because back and outside touches are disabled, the completion callback and the error path in
 * startSpeech are the in-class ways it closes.
 */
package com.garreno.readability.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.ui.tts.GoogleCloudT2S
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GreatJobDialog(context: Context, dialogTitle: String = "", dialogText: String ="",
                     private val listener: GreatJobDialogListener)
    : AlertDialog(context, R.style.dialog_blurry_full_screen), GoogleCloudT2S.TTSCompletionCallback {

    private val googleCloudT2s = GoogleCloudT2S(context, this)
    /**
     * Starts on the main dispatcher. startTTS replaces it with a new IO-based scope, and stopTTS
     * cancels whichever scope is current.
     */
    private var scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Main)

    init {
        initDialog(dialogTitle, dialogText)
    }

    override fun onCompletion() {
        dismiss()
    }

    private fun stopTTS() {
        googleCloudT2s.stopGoogleT2S()
        scope.cancel()
    }

    private fun startTTS(text: String) {
        // The launched block switches to Main straight away, so the delay and the GoogleCloudT2S
        // calls run on the main thread. ensureActive aborts the block if the scope was cancelled
        // before it started.
        scope = CoroutineScope(Job() + Dispatchers.IO)
        scope.launch {
            withContext(Dispatchers.Main) {
                ensureActive()
                startSpeech(text)
            }
        }
    }


    private suspend fun startSpeech(text: String) {
        // Waits one second before speaking. If the scope is cancelled during this wait, the
        // resulting CancellationException is an Exception, so the catch below also dismisses the
        // dialog.
        delay(1000)
        try {
            // The spoken text is the title and the text joined with no separator. When both are
            // empty, nothing is spoken and the speech engine is only stopped.
            if (text.isNotEmpty()) {
                googleCloudT2s.startGoogleT2S(text, "en-US-Wavenet-F", "en-US", .95f)
            } else {
                googleCloudT2s.stopGoogleT2S()
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            onCompletion()
        }
    }

    private fun initDialog(dialogTitle: String, dialogText: String) {
        val greatJobView: View = View.inflate(context, R.layout.dialog_great_job_new,null)

        // An empty argument leaves the layout's default text in place, but speech still uses only
        // the arguments.
        if(dialogTitle.isNotEmpty())
            greatJobView.findViewById<TextView>(R.id.great_job_title).text = dialogTitle

        if(dialogText.isNotEmpty())
            greatJobView.findViewById<TextView>(R.id.great_job_text).text = dialogText

        startTTS(dialogTitle + dialogText)
        setView(greatJobView)
        setCancelable(false)

        val lp: WindowManager.LayoutParams? = window?.attributes
        lp?.gravity = Gravity.CENTER
        // The and-not clears only FLAG_DIM_BEHIND and keeps every other window flag, so the screen
        // behind is not darkened.
        if (lp != null) lp.flags = lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        window?.attributes = lp
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setOnDismissListener {
            listener.onDismiss()
        }
        show()
    }

    interface GreatJobDialogListener {
        fun onDismiss()


    }
}
