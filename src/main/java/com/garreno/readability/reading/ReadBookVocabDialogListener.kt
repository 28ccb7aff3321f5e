/*
 * Handles vocabulary dialog events: dismissal restarts reading only if shouldStartAfter is set,
 * and the plus button adds the word through the fragment's STT view model.
 */
package com.garreno.readability.reading

import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.dialogs.VocabWordDialog
import com.garreno.readability.vocabulary.VocabWordModel

class ReadBookVocabDialogListener(val shouldStartAfter: Boolean, private val fragment: ReadBookFragment) :
    VocabWordDialog.VocabWordDialogListener {
    override fun onDismiss() {
        if (shouldStartAfter) {
            fragment.initiateProcess()
        }
    }

    override fun onPlusClick(word: VocabWordModel) {
        fragment.sttViewModel.addWordToVocab(word)
        // Logged after the add; a missing reader yields an empty name.
        TrackingHelper.trackEvent(
            "reader_vocab_add_word",
            fragment.readingActivity.reader?.fullName ?: "",
            fragment.bookResponseModel.book.title
        )
    }
}
