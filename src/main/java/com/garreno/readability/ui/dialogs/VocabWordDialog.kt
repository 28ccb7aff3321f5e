/*
 * Shows a word card with the pronunciation in gray, the definition and, when there is one, the
 * part of speech, plus two toggle buttons. The speaker toggle starts or stops a coroutine that
 * waits briefly and then reads "word. definition" through GoogleCloudT2S. The speech client's
 * completion callback turns that toggle back off. The plus toggle only records a flag. The word
 * reaches onPlusClick at dismissal, after onDismiss and after speech is stopped.
 */
package com.garreno.readability.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.tts.GoogleCloudT2S
import com.garreno.readability.vocabulary.VocabWordModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VocabWordDialog(context: Context, word: VocabWordModel, listener: VocabWordDialogListener?) : Dialog(context), GoogleCloudT2S.TTSCompletionCallback {

    private val googleCloudT2s: GoogleCloudT2S
    /**
     * Mirrors the plus button's selected state and is read only in the dismiss handler.
     */
    private var isAdded = false
    private var scope = CoroutineScope(Job() + Dispatchers.Main)
    private var rootView: View? = null
    private var listener: VocabWordDialogListener? = null

    init {
        googleCloudT2s = GoogleCloudT2S(context, this)

        initDialog(word)
        this.listener = listener
    }

    override fun onCompletion() {
        // Deselecting here means the next tap starts speech again instead of stopping it.
        rootView?.findViewById<ClickAnimatedButton>(R.id.speak_definition_button)?.isSelected = false
    }

    private fun initDialog(word: VocabWordModel) {
        rootView = View.inflate(getContext(), R.layout.dialog_vocab_word, null)

        var wordText = word.word
        if (word.rawpronciation.count() > 0) {
            // For word "cat" and pronunciation "kat" this gives "cat [kat]".
            wordText += " [${word.rawpronciation}]"
        }

        val spannable = SpannableStringBuilder(wordText)
        // Grays everything from the end of the word to the end of the text, e.g. indices 3 to 9 of
        // "cat [kat]"; with no pronunciation both ends equal the length and the span is empty.
        spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.gray)),
                word.word.count(), wordText.count(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )

        rootView?.findViewById<TextView>(R.id.word_text)?.text = spannable
        rootView?.findViewById<TextView>(R.id.word_definition_text)?.text = word.worddef
        // The view is only ever made visible here, so with an empty part of speech it keeps the
        // visibility set in the layout.
        if (word.partofspeech.count() > 0) {
            rootView?.findViewById<TextView>(R.id.word_speech_part)?.visibility = View.VISIBLE
            rootView?.findViewById<TextView>(R.id.word_speech_part)?.text = word.partofspeech
        }

        val plusButton: ClickAnimatedButton? = rootView?.findViewById<ClickAnimatedButton>(R.id.add_word_button)
        plusButton?.setOnClickListener {
            // Flips the flag from the button's current state, so two taps leave the word not
            // added.
            isAdded = !rootView?.findViewById<ClickAnimatedButton>(R.id.add_word_button)?.isSelected!!
            rootView?.findViewById<ClickAnimatedButton>(R.id.add_word_button)?.isSelected = isAdded
        }

        val speakerButton: ClickAnimatedButton? = rootView?.findViewById<ClickAnimatedButton>(R.id.speak_definition_button)
        speakerButton?.setOnClickListener {
            val selected = speakerButton.isSelected
            speakerButton.isSelected = !selected
            // The new selected state decides the action: true starts speech, false stops it and
            // cancels the coroutine.
            handleSpeakerSelection(speakerButton.isSelected, word.word + ". " + word.worddef)
        }

        setContentView(rootView!!)

        window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        // Runs on every dismissal, whatever closed the dialog.
        setOnDismissListener {
            listener?.onDismiss()
            stopTTS()
            if(isAdded) {
                listener?.onPlusClick(word)
            }
        }

        show()
    }

    private fun handleSpeakerSelection(speakerStarted: Boolean, wordDefinition: String){
        if (speakerStarted) {
            startTTS(wordDefinition)
        } else {
            stopTTS()
        }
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
        // The 500 ms delay is cancellable, so toggling the speaker off quickly ends the coroutine
        // before the speech client is called.
        delay(500)
        try {
            if (wordDefinition.isNotEmpty()) {
                googleCloudT2s.startGoogleT2S(wordDefinition, "en-US-Wavenet-F", "en-US", 0.95f)
            }else{
                googleCloudT2s.stopGoogleT2S()
            }
        } catch (e: Exception) {
            // Speech errors are printed and swallowed.
            e.printStackTrace()
        }
    }


    /**
     * Callbacks to the owner; onPlusClick fires only at dismissal, and only if the plus toggle is
     * on at that moment.
     */
    interface VocabWordDialogListener {
        fun onDismiss()
        fun onPlusClick(word: VocabWordModel)
    }
}
