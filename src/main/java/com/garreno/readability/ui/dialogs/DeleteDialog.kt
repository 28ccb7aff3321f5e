/*
 * Asks the user to confirm a deletion, showing a title and an optional subtitle, and reports the
 * choice through DeleteDialogListener. It shows itself on construction. Each button calls its
 * listener method first and dismisses afterwards, so the listener runs while the dialog is still
 * attached.
 */
package com.garreno.readability.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.ClickAnimatedButton

class DeleteDialog(context: Context, mainText: String, secondaryText: String = "", private val listener: DeleteDialogListener): AlertDialog(context) {

    init {
        initDialog(mainText, secondaryText)
    }

    private fun initDialog(mainText: String, secondaryText: String) {
        val deleteDialogView: View = View.inflate(context,R.layout.dialog_confirm_delete,null)
        deleteDialogView.findViewById<TextView>(R.id.title).text = mainText
        // With the default empty secondaryText, the subtitle view gets empty text; it is not
        // hidden.
        deleteDialogView.findViewById<TextView>(R.id.subtitle).text = secondaryText
        deleteDialogView.findViewById<ClickAnimatedButton>(R.id.cancel_bt).setOnClickListener{
            listener.onCancelClick()
            dismiss()
        }
        deleteDialogView.findViewById<ClickAnimatedButton>(R.id.confirm_bt).setOnClickListener{
            listener.onOkClick()
            dismiss()
        }
        setView(deleteDialogView)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        show()
    }

    /**
     * Only the two buttons report to this listener; a back press or an outside touch calls neither
     * method.
     */
    interface DeleteDialogListener {
        fun onCancelClick()
        fun onOkClick()

    }
}
