/*
 * Wraps an inner AlertDialog, built with yes and no buttons, behind a chainable API. Although the
 * class extends AlertDialog, every setter and show act on the inner alertDialog field, not on this
 * instance. Callers set the title, message and button text, then call show with an EventListener.
 * When the dialog appears, its button clicks go to that listener. The dialog is not cancelable, so
 * a back press or an outside tap does not close it.
 */
package com.garreno.readability.ui.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.garreno.readability.R

class AlertDialogBuilder : android.app.AlertDialog {
    var alertDialog: AlertDialog? = null
    private var eventListener: EventListener? = null

    private lateinit var mContext: Context
    private var builder: AlertDialog.Builder? = null

    constructor(context: Context) : super(context) {
        mContext = context
        initDialog()
    }

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context, cancelable, cancelListener) {
        mContext = context
        initDialog()
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        mContext = context
        initDialog()
    }

    private fun initDialog() {
        // The buttons get null click listeners here. The real handlers are attached in the show
        // listener, because getButton returns null until the dialog is shown.
        builder = AlertDialog.Builder(context)
        builder!!.setPositiveButton(context.getString(R.string.yes_text), null)
        builder!!.setNegativeButton(context.getString(R.string.no_text), null)
        alertDialog = builder!!.create()
        alertDialog?.setOnShowListener(DialogInterface.OnShowListener { dialog ->
            val b = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            // A plain View click listener replaces the dialog's default button handling, so a tap
            // no longer dismisses the dialog; the EventListener must dismiss it.
            b.setOnClickListener { eventListener!!.listenPositiveEvent(dialog) }
            val nb = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            nb.setOnClickListener { eventListener!!.listenNegativeEvent(dialog) }
        })
        alertDialog?.setCancelable(false)
    }

    fun hideNegativeButton(): AlertDialogBuilder {
        // Before show the button views do not exist and getButton returns null, so the button is
        // redefined with no text instead of being hidden.
        val btn = alertDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)
        if (btn != null) btn.visibility = View.GONE
        else alertDialog?.setButton(AlertDialog.BUTTON_NEGATIVE, null, null as DialogInterface.OnClickListener?)
        return this
    }
    /*
    //use when you want to change the positive button text from the default to any text
    */
    fun setPositiveButtonText(text: String?) {
        // Before show this redefines the button with the new text and a null listener. The show
        // listener still attaches the click handler afterwards.
        val btn = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
        if (btn != null) btn.text = text
        else alertDialog!!.setButton(AlertDialog.BUTTON_POSITIVE, text, null as DialogInterface.OnClickListener?)
    }

    /* //use when you want to change the negative button text from the default to any text
     */
    fun setNegativeButtonText(text: String?) {
        val btn = alertDialog!!.getButton(AlertDialog.BUTTON_NEGATIVE)
        if (btn != null) btn.text = text
        else alertDialog!!.setButton(AlertDialog.BUTTON_NEGATIVE, text, null as DialogInterface.OnClickListener?)
    }

    fun setMessage(message: String?): AlertDialogBuilder {
        alertDialog!!.setMessage(message)
        return this
    }

    fun setTitle(title: String?): AlertDialogBuilder {
        alertDialog!!.setTitle(title)
        return this
    }

    fun show(eventListener: EventListener?): AlertDialog? {
        alertDialog!!.show()
        // The listener is stored after show(), but clicks can only arrive later, so it is set
        // before any button callback reads it.
        this.eventListener = eventListener
        return alertDialog
    }

    interface EventListener {
        fun listenPositiveEvent(dialog: DialogInterface?)
        fun listenNegativeEvent(dialog: DialogInterface?)
    }
}
