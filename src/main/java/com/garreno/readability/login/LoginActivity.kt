/*
 * Runs the login screen: it reads the username and password fields, passes them to the inherited
 * viewModel for validation, and submits them when the observed form state comes back valid. The
 * login button and the keyboard's done action both call setFormValue, which pushes the current
 * text to formDataChanged. The userFormState observer then either calls login or shows field
 * errors. login re-checks both fields before posting the map from getFormData. onDestroy cancels
 * the view model's jobs.
 */
package com.garreno.readability.login

import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import com.garreno.readability.R
import com.garreno.readability.accountinfo.attachTextChangeAnimator
import com.garreno.readability.addreader.fragment.focus
import com.garreno.readability.ui.ForgotPasswordActivity
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.ui.utils.afterTextChanged
import com.garreno.readability.utils.SmartLookHelper
import com.github.razir.progressbutton.bindProgressButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class LoginActivity : BaseAuthActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        with(intent){
            // A missing extra stores an empty string here, not null.
            creditCardUrl = getStringExtra("creditCardUrl") ?: ""
            val userEmail = getStringExtra("user_email")
            // When an email arrives prefilled, focus jumps to the password field so only the
            // password is left to type.
            if (!userEmail.isNullOrEmpty()) {
                findViewById<TextInputEditText>(R.id.username).setText(userEmail)
                findViewById<TextInputEditText>(R.id.password).focus()
            }
        }

        // The button must be bound before viewModel.postData receives it in login.
        bindProgressButton(findViewById<ClickAnimatedButton>(R.id.login))
        findViewById<ClickAnimatedButton>(R.id.login).attachTextChangeAnimator()
        SmartLookHelper.start()

        findViewById<ImageView>(R.id.back_arrow).setOnClickListener {
            onBackPressed()
        }

        // Focus landing on a container, not an input, closes the soft keyboard.
        findViewById<LinearLayout>(R.id.login_inputs_container).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                ViewUtils.hideKeyboard(view)
            }
        }

        findViewById<RelativeLayout>(R.id.fullscreen_content).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                ViewUtils.hideKeyboard(view)
            }
        }

        viewModel.userFormState.observe(this@LoginActivity,
            Observer {
                // A null emission is ignored.
                val loginState = it ?: return@Observer
                // Submission is driven by this observer, so every valid emission posts the form
                // again.
                if (loginState.isDataValid) {
                    login()
                }
                findViewById<TextInputLayout>(R.id.username_layout).error = loginState.usernameError?.let { error -> getString(error) }
                // The password error shows only while the field is empty; any typed text sets it
                // to null, which clears it.
                findViewById<TextInputLayout>(R.id.password_layout).error = loginState.passwordError?.let { passwordError ->
                        if (findViewById<TextInputEditText>(R.id.password).text.toString().isEmpty())
                            getString(passwordError)
                        else null
                    }
            })

        findViewById<TextInputEditText>(R.id.username).afterTextChanged {
            // Any edit to either field clears both errors until the next validation.
            viewModel.resetErrors(true, true)
        }

        findViewById<TextInputEditText>(R.id.password).afterTextChanged {
            viewModel.resetErrors(true, true)
        }

        findViewById<TextInputEditText>(R.id.password)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setFormValue()
                }
                // Returning false leaves the action unconsumed, so the default done handling still
                // runs after validation starts.
                false
            }

        findViewById<ClickAnimatedButton>(R.id.login).setOnClickListener {
            setFormValue()
        }

        findViewById<TextView>(R.id.forgot_password).setOnClickListener {
            startActivity(Intent(this@LoginActivity, ForgotPasswordActivity::class.java))
        }
    }

    private fun setFormValue() {
        viewModel.formDataChanged(
            findViewById<TextInputEditText>(R.id.username).text.toString(),
            findViewById<TextInputEditText>(R.id.password).text.toString()
        )
    }

    private fun getFormData(): HashMap<String, Any> {
        return HashMap<String, Any>().apply {
            // Values are read from the fields at call time, untrimmed.
            this["username"] = findViewById<TextInputEditText>(R.id.username).text.toString()
            this["password"] = findViewById<TextInputEditText>(R.id.password).text.toString()
            this["usertype"] = 1
        }
    }

    private fun login() {
        // Whitespace-only input such as "  " fails this check and shows the toast, even if the
        // view model marked the form valid.
        if (findViewById<TextInputEditText>(R.id.username).text.toString().trim().isNotEmpty()
            && findViewById<TextInputEditText>(R.id.password).text.toString().trim().isNotEmpty() ) {
            ViewUtils.hideKeyboard(findViewById(R.id.username))
            viewModel.postData(getFormData(), findViewById(R.id.login))
        } else {
            Toast.makeText(this, getString(R.string.error_enter_credentials), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops pending view model work once the screen is gone.
        viewModel.cancelJobs()
    }

}
