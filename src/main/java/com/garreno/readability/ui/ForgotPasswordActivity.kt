/*
 * Runs the password reset screen. A submit tap or the keyboard's Done action passes the typed
 * username to ForgotPasswordViewModel.formDataChanged, and the request is sent only from the
 * userFormState observer, once that state reports valid data. forgotPassword then posts the
 * username with a fixed usertype and passes the button along with the map. The outcome comes back
 * either through userModel, shown in a one-button dialog, or through errorMessage, shown as a
 * network error dialog; onDestroy cancels the view model's jobs.
 */
package com.garreno.readability.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.accountinfo.attachTextChangeAnimator
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.core.view_models.ForgotPasswordViewModel
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.customviews.CustomEditText
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.TwoButtonsDialog
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.ui.utils.afterTextChanged
import com.github.razir.progressbutton.bindProgressButton

class ForgotPasswordActivity : AppCompatActivity() {
    lateinit var viewModel: ForgotPasswordViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        val owner = this
        val btnForgotPassword = findViewById<ClickAnimatedButton>(R.id.forgot_password)
        // Binds the button to this activity's lifecycle so the progress button library can draw
        // progress on it.
        owner.bindProgressButton(btnForgotPassword)
        val button = findViewById<ClickAnimatedButton>(R.id.forgot_password)
        button.attachTextChangeAnimator()

        val loading = findViewById<ProgressBar>(R.id.loading)
        val formContainer = findViewById<LinearLayout>(R.id.sign_in_container)
        val username = findViewById<CustomEditText>(R.id.username)
        val forgotPasswordBtn = findViewById<ClickAnimatedButton>(R.id.forgot_password)
        // Tapping the form container acts like the back button.
        formContainer.setOnClickListener {
            onBackPressed()
        }
        viewModel = ViewModelProvider(this)
            .get(
                ForgotPasswordViewModel::class.java
            )

        viewModel.userFormState.observe(owner, Observer {
            // A null state is ignored. Otherwise a valid state triggers the request, and a
            // username error is shown on the field.
            val loginState = it ?: return@Observer

            if (loginState.isDataValid) {
                forgotPassword()
            }

            if (loginState.usernameError != null) {
                username.error = getString(loginState.usernameError!!)
            }
        })
        viewModel.userModel.observe(owner, Observer {
            // The spinner is hidden first, whatever the response says.
            loading.visibility = View.GONE
            println("DEBUG: ${it}")
            val model = (it as BaseModel)
            // Falls back to the generic forgot_password_alert text when the response has no
            // message.
            val msg = model.message ?: getString(R.string.forgot_password_alert)
            TwoButtonsDialog(this,
                msg,
                listener = object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                        // Only a positive status code closes the screen; otherwise the user stays
                        // to correct the username.
                        if (model.statusCode!! > 0) {
                            finish()
                        }
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }

                }).apply {
                setPositiveButtonText(getString(R.string.ok_text))
                // Hiding the negative button leaves a single OK button.
                alertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.GONE
            }
        })

        viewModel.errorMessage.observe(owner, Observer {
            DialogsBuilder.buildNetworkErrorDialog(this, it,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }

                })
        })

        username.afterTextChanged {
            // Each edit asks the view model to reset its errors.
            viewModel.resetErrors(true)
        }

        username.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE ->
                    viewModel.formDataChanged(
                        username.text.toString()
                    )
            }
            // Returning false leaves the Done event unconsumed, so the keyboard's default handling
            // still runs.
            false
        }

        forgotPasswordBtn.setOnClickListener {
            viewModel.formDataChanged(
                username.text.toString()
            )
        }


    }

    private fun getFormData(): HashMap<String, Any> {
        val formDataMap: HashMap<String, Any> = hashMapOf()
        // The username is read fresh from the field on each call, so the request carries the
        // current text.
        formDataMap["username"] = findViewById<CustomEditText>(R.id.username).text.toString()
        // usertype is always sent as 1.
        formDataMap["usertype"] = 1
        return formDataMap
    }

    private fun forgotPassword() {
        ViewUtils.hideKeyboard(findViewById<CustomEditText>(R.id.username))
        val button = findViewById<ClickAnimatedButton>(R.id.forgot_password)
        viewModel.postData(getFormData(), button)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Jobs are cancelled here, in onDestroy, so they end together with this activity.
        viewModel.cancelJobs()
    }
}
