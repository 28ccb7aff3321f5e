/*
 * A Dialog that shows a title, a bullet text and an optional footer, and displays itself straight
 * from init. Tapping the OK container reaches onClick, which dismisses it.
 */
package com.garreno.readability.ui.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.garreno.readability.R
import kotlinx.android.synthetic.main.dialog_info.*
import kotlinx.android.synthetic.main.dialog_info.view.*

class InfoDialog(
    context: Context,
    title: String,
    bullets: String,
    footer: String
) :
    Dialog(context), View.OnClickListener {

    init {
        initDialog(title, bullets, footer)
    }

    override fun onClick(v: View?) {
        when (v) {
            // The synthetic ok_container is found in the content view set by initDialog, so it is
            // the same view that registered this listener.
            ok_container -> {
                dismiss()
            }
        }
    }

    private fun initDialog(title: String, bullets: String, footer: String) {
        val view: View = View.inflate(context, R.layout.dialog_info, null)
        view.ok_container.setOnClickListener(this)
        view.dialog_header.text = title
        view.dialog_bullets.text = bullets
        // An empty footer hides its view completely instead of leaving a blank gap. The text is
        // still assigned below.
        if (footer.isEmpty()) {
            view.footer_text.visibility = View.GONE
        }
        view.footer_text.text = footer
        setContentView(view)
        if (window != null) {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        show()
    }
}
