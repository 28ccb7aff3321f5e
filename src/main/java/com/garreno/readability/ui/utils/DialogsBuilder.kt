/*
 * Builds and shows the app's dialogs: network-error and confirmation prompts through
 * TwoButtonsDialog, a closable remote-image dialog through ImageDialog, a confirmation through
 * AlertDialogBuilder, and a prompt that opens the app's system settings page. A ResponseError is
 * turned into user-facing text by getNetworkErrorMessage before it reaches a dialog. No builder
 * returns the dialog, so callers learn the user's choice only through the listener they pass in.
 */
package com.garreno.readability.ui.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.garreno.readability.R
import com.garreno.readability.infra.refactoredrepo.ResponseError
import java.net.HttpURLConnection

object DialogsBuilder {

    fun buildNetworkErrorDialog(
        context: Context, error: ResponseError,
        listener: AlertDialogBuilder.EventListener,
        buttonTextRes: Int = R.string.ok_text
    ) {
        // Passes every argument straight through, so this name and buildNewNetworkErrorDialog
        // behave the same.
        buildNewNetworkErrorDialog(context, error, listener, buttonTextRes)
    }

    fun buildNewNetworkErrorDialog(
        context: Context, error: ResponseError,
        listener: AlertDialogBuilder.EventListener,
        buttonTextRes: Int = R.string.ok_text
    ) {
        TwoButtonsDialog(
            context = context,
            message = getNetworkErrorMessage(error),
            positiveButtonText = context.getString(buttonTextRes),
            listener = listener
        )
    }

    fun buildConfirmationDialog(
        context: Context, confirmationText: String,
        listener: AlertDialogBuilder.EventListener,
        buttonTextRes: Int = R.string.ok_text
    ) {
        TwoButtonsDialog(
            context = context,
            message = confirmationText,
            positiveButtonText = context.getString(buttonTextRes),
            listener = listener
        )
    }

    fun buildCopyrightImageDialog(context: Context, imageUrl: String) {
        // With a null listener the positive button only dismisses, and cancelable = true also lets
        // a tap outside close the dialog.
        ImageDialog(
            context = context,
            imageUrl = imageUrl,
            positiveButtonText = "Close",
            listener = null,
            cancelable = true
        )
    }

    /**
     * This overload also takes a label for the negative button, which defaults to the cancel
     * string.
     */
    fun buildConfirmationDialog(
        context: Context, message: String,
        listener: AlertDialogBuilder.EventListener,
        buttonTextRes: Int = R.string.ok_text,
        negativeButtonTextRes: Int = R.string.cancel
    ) {
        val builder = AlertDialogBuilder(context)
        builder.setMessage(message).show(listener)

        builder.setPositiveButtonText(context.getString(buttonTextRes))
        builder.setNegativeButtonText(context.getString(negativeButtonTextRes))
    }

    /**
     * The error code picks the text. For example, 401 gives the authorization message and 100
     * passes the server's own errorMessage through. HTTP_NOT_FOUND (404) is shown as a
     * connectivity problem, and any other code gets the generic retry message.
     */
    private fun getNetworkErrorMessage(error: ResponseError): String {
        val errorCode = error.errorCode
        return when (errorCode) {
            401 -> ("Authorization error.")
            100 -> (error.errorMessage)
            HttpURLConnection.HTTP_NOT_FOUND -> ("Unable to connect to the Readability. Please make sure you are connected to the internet.")
            else -> ("Something went wrong, please try again!")
        }
    }

    /**
     * Cancel only dismisses. The positive button dismisses and then sends the user to this app's
     * page in system settings.
     */
    fun showSettingsDialog(activity: AppCompatActivity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.permission_rationale_denied_title)
            .setMessage(R.string.permission_rationale_message_denied)
            .setNegativeButton(android.R.string.cancel) { d, _ -> d?.dismiss() }
            .setPositiveButton("Open Settings") { d, _ ->
                d?.dismiss()
                // The "package" scheme with the activity's own package name makes the settings
                // screen open for this app and not another one.
                val intent = Intent().apply {
                    action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    data = Uri.fromParts("package", activity.packageName, null)
                }
                activity.startActivity(intent)
            }
            .show()
    }
}
