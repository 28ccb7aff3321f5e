/*
 * A platform AlertDialog that shows a remote image in a custom layout and appears as soon as it is
 * constructed. The init block inflates the view, passes the URL and a loading-animation view to
 * PicassoUtil, and sets up the close and positive buttons, which both dismiss. Only the positive
 * button also reports to the optional listener.
 */
package com.garreno.readability.ui.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.garreno.readability.R
import com.garreno.readability.core.utils.PicassoUtil
import kotlinx.android.synthetic.main.dialog_image.view.*

class ImageDialog(
    context: Context,
    imageUrl: String = "",
    positiveButtonText: String = "Close",
    listener: AlertDialogBuilder.EventListener? =null,
    private val cancelable: Boolean = false//allows to cancel dialog on click outside it
) : AlertDialog(context) {
    private var eventListener: AlertDialogBuilder.EventListener? = null
    private var builder: AlertDialog.Builder? = null
    private var mContext: Context? = null
    // Points at this same instance once initDialog has run.
    var alertDialog:ImageDialog?=null

    init {
        // initDialog runs before the listener is stored. This works because the positive-button
        // handler reads eventListener only when it is clicked.
        initDialog(imageUrl, positiveButtonText)
        mContext = context
        this.eventListener = listener
    }

    private fun initDialog(imageUrl: String, positiveButtonText: String) {
        val view: View = View.inflate(context, R.layout.dialog_image, null)
        builder = AlertDialog.Builder(context)
        alertDialog = this

        PicassoUtil.populateUrlImage(imageUrl,R.color.transparent,view.dialog_image,view.image_loading_animation)

        view.positive_button.text = positiveButtonText
        view.close_button.setOnClickListener {
            dismiss()
        }
        view.positive_button.setOnClickListener {
            dismiss()
            // The dialog is dismissed first, and then the listener receives this dialog instance.
            eventListener?.listenPositiveEvent(this)
        }
        // With the default false, back presses and outside taps do not close the dialog, so only
        // the two buttons do.
        setCancelable(cancelable)
        setView(view)
        if (window != null) {
            // A transparent window background lets the inflated layout supply the visible shape.
            // It is set before show().
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        show()
    }

}
