/*
 * Shows a dialog with a support button and a close icon, and displays itself as soon as it is
 * constructed. The support button opens a page in WebViewActivity and then dismisses the dialog;
 * the close icon only dismisses.
 */
package com.garreno.readability.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import com.garreno.readability.R
import com.garreno.readability.ui.WebViewActivity
import com.garreno.readability.ui.customviews.ClickAnimatedButton

class AccountDeletedDialog(context: Context): AlertDialog(context) {

    init {
        initDialog()
    }

    private fun initDialog() {
        val view = View.inflate(context, R.layout.dialog_account_deleted, null)

        // The support page is started first, and only then is this dialog closed.
        view.findViewById<ClickAnimatedButton>(R.id.contact_us_btn).setOnClickListener {
            showContactUs()
            dismiss()
        }

        view.findViewById<ImageView>(R.id.button_close).setOnClickListener {
            dismiss()
        }

        adjustDialogWindow(view)

    }

    private fun showContactUs() {
        // The address travels to WebViewActivity under the "webViewUrl" extra key.
        val webViewIntent = Intent(context, WebViewActivity::class.java)
        webViewIntent.putExtra("webViewUrl", "https://www.app-support.example/support/")
        context.startActivity(webViewIntent)
    }

    /**
     * Clearing the window background lets the inflated layout's own shape show, instead of the
     * default dialog frame.
     */
    private fun adjustDialogWindow(view: View){
        setView(view)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        show()
    }
}
