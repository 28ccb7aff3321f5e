/*
 * Both buttons of this alert take the same path: they pass the current STT completion value to
 * handleChapterFinish, then dismiss the dialog.
 */
package com.garreno.readability.reading

import android.content.DialogInterface
import com.garreno.readability.ui.utils.AlertDialogBuilder

class ReadBookSttDialogListener(val fragment: ReadBookFragment) : AlertDialogBuilder.EventListener {
    override fun listenPositiveEvent(dialog: DialogInterface?) {
        fragment.handleChapterFinish(fragment.sttViewModel.isSTTCompleted.value)
        dialog?.dismiss()
    }

    override fun listenNegativeEvent(dialog: DialogInterface?) {
        fragment.handleChapterFinish(fragment.sttViewModel.isSTTCompleted.value)
        dialog?.dismiss()
    }
}
