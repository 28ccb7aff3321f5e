/*
 * Restarts the reading process when the image dialog is dismissed, but only if shouldStartAfter
 * was set.
 */
package com.garreno.readability.reading

import com.garreno.readability.ui.dialogs.ImageDialog

class ReadBookImageDialogListener(val shouldStartAfter: Boolean, private val fragment: ReadBookFragment) :
    ImageDialog.ImageDialogListener {
    override fun onDismiss() {
        if (shouldStartAfter) {
            fragment.initiateProcess()
        }
    }
}
