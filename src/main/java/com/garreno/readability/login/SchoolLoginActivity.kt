/*
 * Drives the school login screen, where typed credentials go to the shared view model for checking
 * and a valid form state starts the request. Text edits reset errors. The Done key and the login
 * button both send the current fields through setFormValue. The userFormState observer shows field
 * errors and, when the data is valid, calls login, which trims and rejects blank values and then
 * sends the map built by getFormData. creditCardUrl is taken from the launching intent before any
 * listener is set.
 */
package com.garreno.readability.login

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.lifecycle.Observer
import com.garreno.readability.R
import com.garreno.readability.login.model.SchoolLoginModel
import com.garreno.readability.login.model.SocialMediaModel
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.ui.utils.afterTextChanged
import com.garreno.readability.utils.SmartLookHelper
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class SchoolLoginActivity : BaseAuthActivity() {

    override fun isSchoolLogin(): Boolean = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_school_login)
        val url = intent.getStringExtra("creditCardUrl")
        // A missing extra becomes an empty string, so creditCardUrl is never null here.
        creditCardUrl = url.orEmpty()
        SmartLookHelper.start()
        findViewById<ImageView>(R.id.back_arrow).setOnClickListener {
            onBackPressed()
        }

        // Whenever either background container gains focus, the keyboard is hidden.
        findViewById<RelativeLayout>(R.id.fullscreen_content).setOnFocusChangeListener { v, p1 -> if (p1) ViewUtils.hideKeyboard(v) }
        findViewById<LinearLayout>(R.id.login_inputs_container).setOnFocusChangeListener { v, p1 -> if (p1) ViewUtils.hideKeyboard(v) }
        viewModel.userFormState.observe(this, Observer {
            // A null state is skipped, so it neither starts a login nor changes the error text.
            val loginState = it ?: return@Observer
            if (loginState.isDataValid) {
                login()
            }
            // The error is a string resource id. A null id clears the shown error.
            findViewById<TextInputLayout>(R.id.username_layout).error = loginState.usernameError?.let {p-> getString(p) }
            // The password error appears only while the password box is empty. With any text
            // typed, the error is cleared even if the state still carries one.
            findViewById<TextInputLayout>(R.id.password_layout).error =
                loginState.passwordError?.let { p0 -> if (findViewById<TextInputEditText>(R.id.password).text.toString().isEmpty()) getString(p0) else null }
        })

        findViewById<TextInputEditText>(R.id.username).afterTextChanged {
            viewModel.resetErrors(true, true)
        }

        findViewById<TextInputEditText>(R.id.password).afterTextChanged {
            viewModel.resetErrors(true, true)

        }

        // Returning false leaves the action unconsumed, so the keyboard's default Done handling
        // still runs after the fields are sent for checking.
        findViewById<TextInputEditText>(R.id.password).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setFormValue()
            }
            false
        }
        findViewById<ClickAnimatedButton>(R.id.login).setOnClickListener {
            setFormValue()
        }
    }

    private fun setFormValue() {
        viewModel.formSchoolDataChanged(findViewById<TextInputEditText>(R.id.username).text.toString(), findViewById<TextInputEditText>(R.id.password).text.toString())
    }

    /**
     * The top-level username and password stay empty strings. The typed text travels inside the
     * SchoolLoginModel under child, untrimmed, so typing " ann " sends " ann ", even though login
     * checked "ann".
     */
    private fun getFormData(): HashMap<String, Any> {
        val childHashMap = HashMap<String, Any>()
        childHashMap["username"] = ""
        childHashMap["password"] = ""
        childHashMap["usertype"] = 1

        val socialMediaModel = SocialMediaModel()
        childHashMap["socialmedia"] = socialMediaModel

        val schoolLoginModel = SchoolLoginModel(findViewById<TextInputEditText>(R.id.username).text.toString(), findViewById<TextInputEditText>(R.id.password).text.toString())
        childHashMap["child"] = schoolLoginModel
        return childHashMap
    }

    private fun login() {
        val username: String = findViewById<TextInputEditText>(R.id.username).text.toString().trim()
        val password: String = findViewById<TextInputEditText>(R.id.password).text.toString().trim()
        // The trimmed values only decide whether to send. Empty values are rejected.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_enter_credentials), Toast.LENGTH_SHORT).show()
        } else {
            ViewUtils.hideKeyboard(findViewById<TextInputEditText>(R.id.username))
            // The keyboard is hidden first, and then the login button goes with the map so the
            // request can use it.
            viewModel.postData(getFormData(), findViewById<ClickAnimatedButton>(R.id.login))
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs on every destroy of the activity, including a rotation, and not only when the
        // user leaves the screen.
        viewModel.cancelJobs()
    }
}
