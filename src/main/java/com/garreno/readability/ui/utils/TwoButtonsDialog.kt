/*
 * Builds and immediately shows a custom AlertDialog from the two-button layout, filling in its
 * message and button labels. Button clicks go to the listener's negative or positive callback,
 * with the dialog passed along. The setter methods find the views again through the dialog, so
 * they change a dialog that is already on screen.
 */
package com.garreno.readability.ui.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.garreno.readability.R
import com.garreno.readability.ui.customviews.ClickAnimatedButton

/**
 * Only cancelable is kept as a property; the other parameters are used just once, in init.
 */
class TwoButtonsDialog(
    context: Context,
    message: String = "",
    negativeButtonText: String = "",
    positiveButtonText: String = "Ok",
    listener: AlertDialogBuilder.EventListener? = null,
    private val cancelable: Boolean = false,
) : AlertDialog(context) {

    /**
     * This is assigned after initDialog has set up the click handlers, but the handlers read it
     * only when clicked, so they still reach the listener.
     */
    private var eventListener: AlertDialogBuilder.EventListener? = null
    private var mContext: Context? = null
    /**
     * Holds this dialog, set in initDialog; the setter methods below look up their views through
     * it.
     */
    var alertDialog: TwoButtonsDialog? = null
    private var builder: Builder? = null

    init {
        initDialog(message, negativeButtonText, positiveButtonText)
        mContext = context
        eventListener = listener
    }

    private fun initDialog(message: String, negativeButtonText: String, positiveButtonText: String) {
        val view = View.inflate(context, R.layout.dialog_two_buttons, null)
        builder = AlertDialog.Builder(context)
        alertDialog = this

        // The default negative text is empty, so by default only the positive button is shown.
        if(negativeButtonText.isEmpty()) view.findViewById<ClickAnimatedButton>(R.id.negative_button).visibility = View.GONE

        view.findViewById<TextView>(R.id.dialog_message).text = message
        view.findViewById<ClickAnimatedButton>(R.id.negative_button).text = negativeButtonText
        view.findViewById<ClickAnimatedButton>(R.id.positive_button).text = positiveButtonText

        view.findViewById<ClickAnimatedButton>(R.id.negative_button).setOnClickListener {
            // Here this is the dialog, so the listener can dismiss it.
            eventListener?.listenNegativeEvent(this)
        }

        view.findViewById<ClickAnimatedButton>(R.id.positive_button).setOnClickListener {
            eventListener?.listenPositiveEvent(this)
        }

        setCancelable(cancelable)
        setView(view)
        // Makes the window background transparent so only the inflated layout draws the dialog's
        // look.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Shown from the constructor, so creating the dialog displays it.
        show()

    }

    /**
     * Returns this so calls can be chained after the constructor.
     */
    fun hideNegativeButton(): TwoButtonsDialog {
        alertDialog?.findViewById<ClickAnimatedButton>(R.id.negative_button)?.visibility = View.GONE
        return this
    }

    /**
     * Unlike setMessage, this returns nothing, so it cannot be chained.
     */
    fun setPositiveButtonText(text: String) {
        alertDialog!!.findViewById<ClickAnimatedButton>(R.id.positive_button).text = text
    }

    fun setNegativeButtonText(text: String) {
        alertDialog!!.findViewById<ClickAnimatedButton>(R.id.negative_button).text = text
    }

    fun setMessage(message: String?): TwoButtonsDialog {
        // A null message leaves the current text as it is.
        message ?: return this
        alertDialog?.findViewById<TextView>(R.id.dialog_message)?.text = message
        return this
    }
}
