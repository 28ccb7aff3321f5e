/*
 * Displays a drawable in a dialog with a close icon. The dialog shows itself on construction and
 * reports any dismissal to an optional ImageDialogListener.
 */
package com.garreno.readability.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.garreno.readability.R

class ImageDialog(context: Context, drawable: Drawable, imageUrl: String = "", private val dialogListener: ImageDialogListener? = null): AlertDialog(context) {

    init {
        initDialog(drawable, imageUrl)
    }

    private fun initDialog(drawable: Drawable, imageUrl: String) {
        val imageDialogView: View = View.inflate(context, R.layout.dialog_only_image,null)
        // The image comes only from the drawable argument and is set before show(), so it appears
        // with the dialog.
        imageDialogView.findViewById<ImageView>(R.id.chapter_image_view).setImageDrawable(drawable)

        imageDialogView.findViewById<ImageView>(R.id.button_close).setOnClickListener {
            dismiss()
        }

        // The one place the listener hears of the dismissal: the close button, back press or an
        // outside touch.
        setOnDismissListener {
            dialogListener?.onDismiss()
        }

        setView(imageDialogView)
        // A transparent window background replaces the default dialog frame, so the layout's own
        // shape shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        show()
    }


    /**
     * The listener is optional; when it is null, dismissals go unreported.
     */
    interface ImageDialogListener {
        fun onDismiss()
    }


}
