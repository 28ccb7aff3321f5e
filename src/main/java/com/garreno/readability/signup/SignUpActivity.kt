/*
 * Drives the email sign-up screen, from form validation through account creation to the next
 * screen. Pressing the button or the keyboard's Done action sends the four fields to
 * SignUpViewModel, and the activity watches its LiveData outputs in a fixed chain. A valid form
 * state triggers the post; a returned User is stored in preferences, logged to analytics and
 * followed by device registration and a remote config check. That check leads either to a profile
 * fetch and config update, or to checkSubscription, which opens the reader or subscription screen.
 * A "This email is already in use" response instead opens a sheet that links to login.
 */
package com.garreno.readability.signup

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.accountinfo.UserProfile
import com.garreno.readability.accountinfo.attachTextChangeAnimator
import com.garreno.readability.addreader.AddReaderActivity
import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.general.GeneralActivity
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.login.LoginActivity
import com.garreno.readability.subscription.SubscriptionActivity
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DatesUtils
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.StringFormatUtil
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.ui.utils.afterTextChanged
import com.garreno.readability.utils.AppsFlyerEvents
import com.garreno.readability.utils.SmartLookHelper
import com.github.razir.progressbutton.bindProgressButton
import com.google.firebase.analytics.FirebaseAnalytics
import io.branch.referral.Branch
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import io.branch.referral.util.BranchEvent
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_signup.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SignUpActivity : GeneralActivity(), View.OnClickListener {
    private lateinit var viewModel: SignUpViewModel
    private lateinit var ageEditText: EditText
    private lateinit var alertDialog: AlertDialog
    private var referrer: String? = null
    /**
     * Handle to the delayed coroutine that opens the used-email sheet; onDestroy cancels it
     * because its scope is not tied to the activity lifecycle.
     */
    private var usedEmailSheetJob: Job? = null

    /**
     * Set only when userModel emits a User; the checkSubscription observer reads it, so that
     * observer relies on a successful registration having happened first.
     */
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        bindProgressButton(sign_up)
        sign_up.attachTextChangeAnimator()
        back_arrow.setOnClickListener {
            onBackPressed()
        }
        // Tapping background containers moves focus to them, and that focus change is used to
        // dismiss the soft keyboard.
        fullscreen_content.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {

                ViewUtils.hideKeyboard(view)
            }
        }
        container.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                ViewUtils.hideKeyboard(view)
            }
        }
        // Returning false leaves each touch unconsumed, so the scroll view still scrolls normally.
        scroll_view_container.setOnTouchListener { _: View?, _: MotionEvent? -> false }

        viewModel = ViewModelProvider(this).get(SignUpViewModel::class.java)
        referrer = intent.getStringExtra("referrer")


        handleRegistrationInput()

        // Hides the loading view for every result, whether success or failure, before branching on
        // the result's type.
        viewModel.userModel.observe(this) {
            loading.visibility = View.GONE
            if (it is User) {
                user = it
                // Token and id are saved before the follow-up calls below, which may read them
                // back from preferences; the emptyRemoteConfig observer reads UserId.
                PrefsConfig.setString("UserToken", it.token)
                PrefsConfig.setLong("UserId", it.userId)
                AppsFlyerEvents.postEvent(
                    "sign_up_with_email", this
                )
                logRegistration(it)
                viewModel.registerDevice()
                viewModel.checkRemoteConfig()
                SmartLookHelper.updateUserIdentifier()
            } else if (it is BaseModel) {
                if (it.message != null) {
                    val message = it.message
                    // Matching is a case-insensitive substring test on the server message; a match
                    // shows the sign-in sheet and the return skips the toast.
                    if (message!!.contains(
                            "This email is already in use",
                            ignoreCase = true
                        )
                    ) {
                        showUsedEmailSheet()
                        return@observe
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(
                        this, "Something went wrong. Please try again!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                Toast.makeText(
                    this, "Something went wrong. Please try again!",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // The emitted value is ignored; the user's showReader flag picks the destination, and
        // finishAffinity then closes this activity and the ones below it in the task.
        viewModel.checkSubscription.observe(this) {
            showSubscriptionFlow(user.showReader)
            finishAffinity()
        }


        viewModel.errorMessage.observe(this) {
            DialogsBuilder.buildNetworkErrorDialog(this, it, object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }

                override fun listenNegativeEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }
            })
        }

        // When the remote config comes back empty, the profile is fetched using the id stored
        // during registration; a stored id of zero or below stops the chain here.
        viewModel.emptyRemoteConfig.observe(this) {
            if (it) {
                val userId: Long = PrefsConfig.getLong("UserId")
                if (userId <= 0L)
                    return@observe
                viewModel.getUser(userId)
            }
        }
        viewModel.user.observe(this) {
            when (it) {
                is UserProfile -> {
                    // The profile's creation date decides the "gop_enabled" user property, which
                    // is sent as the string "true" or "false" before the config is applied with a
                    // null argument.
                    val isNewUserForGOPRemoteConfig: Boolean =
                        DatesUtils.isNewUserForRemoteConfig(it.data.createdDate)
                    FirebaseAnalytics.getInstance(this@SignUpActivity).setUserProperty(
                        "gop_enabled",
                        if (isNewUserForGOPRemoteConfig) "true" else "false"
                    )
                    viewModel.handleNewRemoteConfig(null)
                }
            }
        }
        // Editing any of the three name or email fields clears all three errors; the password
        // error is only refreshed by the next validation.
        first_name.afterTextChanged {
            viewModel.resetErrors(username = true, firstName = true, lastName = true)
        }

        last_name.afterTextChanged {
            viewModel.resetErrors(username = true, firstName = true, lastName = true, )
        }


        username.afterTextChanged {
            viewModel.resetErrors(username = true, firstName = true, lastName = true)
        }

        username.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setFormValue()
            }
            // Returning false leaves the Done action unconsumed, so the keyboard's default
            // handling still runs after validation starts.
            false
        }
        sign_up.setOnClickListener { setFormValue() }
    }

    private fun showUsedEmailSheet() {
        // The email is read now, before the delay, so the login screen gets the address that
        // caused the error.
        val emailEntered = username.text.toString()
        usedEmailSheetJob = CoroutineScope(Dispatchers.Main).launch {
            // Waits half a second before adding the sheet, and commitAllowingStateLoss lets the
            // transaction go through even if the activity state has already been saved.
            delay(500)
            val fragmentManager: FragmentManager = supportFragmentManager
            val existingEmailSheet = EmailAlreadyUsedSheet.newInstance(Bundle())
            fragmentManager.beginTransaction()
                .add(existingEmailSheet, existingEmailSheet.tag)
                .commitAllowingStateLoss()
            // The listener is attached after the add is committed; on sign-in it opens
            // LoginActivity with the email prefilled, closes this screen and dismisses the sheet.
            existingEmailSheet.setListener(object : EmailAlreadyUsedSheet.EmailUsedListener {
                override fun onSignInClick() {
                    val intent = Intent(
                        this@SignUpActivity,
                        LoginActivity::class.java
                    ).apply {
                        putExtra("user_email", emailEntered)
                    }
                    this@SignUpActivity.navigateTo(intent, finishCurrentActivity = true)
                    existingEmailSheet.dismiss()
                }
            })
        }
        }

    private fun logRegistration(model: User) {

        TrackingHelper.trackEvent("registration")



        // The numeric user id, as a string, serves as both the Branch identity and the alias on
        // the registration event.
        Branch.getInstance().setIdentity(model.userId.toString())



        BranchEvent(BRANCH_STANDARD_EVENT.COMPLETE_REGISTRATION)
            .setCustomerEventAlias(model.userId.toString())
            .setDescription("User created an account")
            .logEvent(this)

    }

    private fun handleRegistrationInput() {
        viewModel.userFormState.observe(this) {
            // Null states are ignored. A valid state starts the request right away, and every
            // state then rewrites all four field errors, where null clears an error.
            val loginState = it ?: return@observe

            if (loginState.isDataValid) {
                signUp()
            }
            first_name_layout.error = loginState.firstNameError?.let { firstName -> getString(firstName) }
            last_name_layout.error = loginState.lastNameError?.let { lastName -> getString(lastName) }
            username_layout.error = loginState.usernameError?.let { username -> getString(username) }
            password_layout.error = loginState.passwordError?.let { password -> getString(password) }
        }
    }

    private fun setFormValue() {
        viewModel.formDataChanged(
            first_name.text.toString(),
            last_name.text.toString(),
            username.text.toString(),
            password.text.toString()
        )
    }

    /**
     * Builds the request body from the form, sending the email address under both "emailaddress"
     * and "company".
     */
    private fun getFormData(): HashMap<String, Any> {
        val hashMap = HashMap<String, Any>()
        hashMap["firstname"] = first_name.text.toString()
        hashMap["lastname"] = last_name.text.toString()
        hashMap["emailaddress"] = username.text.toString()
        hashMap["password"] = password.text.toString()
        hashMap["agenttype"] = 1
        hashMap["company"] = username.text.toString()

        val ref = referrer
        // Without a referrer, the referrer, sid and cid keys are still sent, as empty strings;
        // otherwise sid and cid are both derived from the same referrer string.
        if (ref.isNullOrEmpty()) {
            hashMap["referrer"] = ""
            hashMap["sid"] = ""
            hashMap["cid"] = ""
        } else {
            hashMap["referrer"] = ref
            hashMap["sid"] = StringFormatUtil.getSid(ref)
            hashMap["cid"] = StringFormatUtil.getCid(ref)
        }
        return hashMap
    }

    private fun signUp() {
        ViewUtils.hideKeyboard(username)
        // Passes the sign_up button, which onCreate bound with bindProgressButton, along with the
        // form map.
        viewModel.postData(getFormData(), sign_up)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.cancelJobs()
        usedEmailSheetJob?.cancel()
    }


    override fun onClick(view: View) {
        when (view.id) {
            R.id.okButton -> {
                // An empty year field shows a prompt; otherwise the text is converted to an Int
                // and checked by confirmAge.
                if (ageEditText.text.toString().isNotEmpty()) {
                    confirmAge(ageEditText.text.toString().toInt())
                } else {
                    Toast.makeText(this, getString(R.string.please_enter_year_of_birth), Toast.LENGTH_SHORT)
                        .show()
                }
            }
            R.id.cancelButton -> {
                alertDialog.dismiss()
                finish()
            }
        }
    }

    /**
     * A value of exactly 1 opens AddReaderActivity flagged as before the paywall; any other value
     * opens SubscriptionActivity with the referrer, or an empty string when there is none.
     */
    private fun showSubscriptionFlow(value: Int) {

        if (value == 1) {
            val intent = Intent(this, AddReaderActivity::class.java).apply {
                putExtra("isBeforePaywall", true)
            }
            navigateTo(intent, true)
        } else {
            navigateTo(SubscriptionActivity(), true, stringExtraPair = "referrer" to referrer.orEmpty())
        }
    }

    // The entered value is a birth year; the resulting age must be 21 to 100
    private fun confirmAge(ageEntered: Int) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        // A birth year after the current year is rejected outright. Otherwise the age is the
        // current year minus the entered year, so a year 21 or 100 years back passes and one 20
        // years back shows the age message.
        if (year < ageEntered) {
            Toast.makeText(this, getString(R.string.please_enter_valid_year_of_birth), Toast.LENGTH_SHORT).show()
        } else if (c.get(Calendar.YEAR) - ageEntered in 21..100) {
            alertDialog.dismiss()
        } else {
            Toast.makeText(this, getString(R.string.age_validation_message), Toast.LENGTH_SHORT).show()
        }
    }
}
