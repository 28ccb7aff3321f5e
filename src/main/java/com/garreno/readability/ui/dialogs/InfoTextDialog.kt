/*
 * Shows a text message with a close icon in a dialog that displays itself when constructed.
 * Callers can later replace the text with a string resource.
 */
package com.garreno.readability.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garreno.readability.R

class InfoTextDialog(context: Context, text: String): AlertDialog(context) {

    init {
        initDialog(text)
    }

    private fun initDialog(text: String) {
        val infoTextDialogView: View = View.inflate(context, R.layout.dialog_only_text,null)
        infoTextDialogView.findViewById<TextView>(R.id.dialog_text).text = text
        infoTextDialogView.findViewById<ImageView>(R.id.button_close).setOnClickListener {
            dismiss()
        }
        setView(infoTextDialogView)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        show()
    }

    /**
     * This works because the constructor has already called show(), so the inflated layout exists
     * for findViewById. The call replaces the text given to the constructor.
     */
    fun setTextWithRes(textRes: Int) {
        findViewById<TextView>(R.id.dialog_text).setText(textRes)
    }
}
