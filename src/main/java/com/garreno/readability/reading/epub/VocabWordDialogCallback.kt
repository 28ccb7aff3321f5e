/*
 * Dialog listener for vocabulary words. Dismissing the dialog restarts the reading process only
 * when shouldStartAfter is true. The plus action adds the word through the STT view model and logs
 * a tracking event with the reader's name and the book title.
 */
package com.garreno.readability.reading.epub

import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.dialogs.VocabWordDialog
import com.garreno.readability.vocabulary.VocabWordModel

class VocabWordDialogCallback(private val shouldStartAfter: Boolean, private val activity: SampleReaderActivity) :
    VocabWordDialog.VocabWordDialogListener {

    override fun onDismiss() {
        if (shouldStartAfter) {
            activity.initiateProcess()
        }
    }

    override fun onPlusClick(word: VocabWordModel) {
        activity.sttViewModel.addWordToVocab(word)
        TrackingHelper.trackEvent("reader_vocab_add_word", activity.reader.fullName, activity.bookResponseModel.book.title)
    }
}
