/*
 * Lets a signed-in user send a support message as a Zendesk ticket. On create it loads the
 * profile, as a child-login or regular profile depending on the saved school-login flag, to
 * prefill the phone field. Submit checks the three fields and hands the user and child ids to the
 * view model, which makes the user LiveData emit. Each emission sets an anonymous Zendesk identity
 * from the name and email and then creates a ticket. Success shows a toast and closes the screen;
 * an error shows a toast, hides the loading view and keeps the inputs.
 */
package com.garreno.readability.support

import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.Toast
import com.garreno.readability.R
import com.garreno.readability.accountinfo.UserProfile
import com.garreno.readability.accountinfo.attachTextChangeAnimator
import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.customviews.CustomTopBar
import com.github.razir.progressbutton.bindProgressButton
import com.google.android.material.textfield.TextInputEditText
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request
import zendesk.support.Support

class SupportActivity : AuthBaseActivity() {

    override fun initViewModel(): BaseViewModel = supportViewModel

    /**
     * Read once, when the activity instance is constructed, and used both for the initial profile
     * load and for submit.
     */
    private var isSchoolLogin = PrefsConfig.getBoolean("isSchoolLogin")

    private val supportViewModel = SupportViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        TrackingHelper.trackEvent("parent_mode_menu_contact")
        bindProgressButton(findViewById<ClickAnimatedButton>(R.id.submit_button))
        findViewById<ClickAnimatedButton>(R.id.submit_button).attachTextChangeAnimator()
        setViewModel()
        findViewById<CustomTopBar>(R.id.top_bar).setTitle("Contact")
        findViewById<CustomTopBar>(R.id.top_bar).setListener(object : CustomTopBar.TopBarListener {
            override fun onBackClick() {
                onBackPressed()
            }

            override fun onSettingsClick() {

            }
        })
        findViewById<ClickAnimatedButton>(R.id.submit_button).setOnClickListener {
            // Each field only has to be non-empty, so text made only of spaces passes.
            if (areFieldsSet()) {
                // The keys and the Long values must match what SupportViewModel reads and casts.
                // Any other type would throw a ClassCastException there.
                val userMap = HashMap<String, Any>()
                userMap["userId"] = PrefsConfig.getLong("UserId")
                userMap["chid"] = PrefsConfig.getLong("SelectedKidId")
                // This one call triggers two things: the user reload, whose observer creates the
                // ticket, and a profile refetch that is given the submit button.
                supportViewModel.setUserMap(userMap, isSchoolLogin, findViewById(R.id.submit_button))
            } else {
                Toast.makeText(this, "Please fill all required fields!", Toast.LENGTH_SHORT).show()
            }
        }
        // The initial load passes no button and only serves to prefill the phone field.
        if (isSchoolLogin) {
            supportViewModel.getUserChildLoginProfile(
                PrefsConfig.getLong("UserId"),
                PrefsConfig.getLong("SelectedKidId")
            )
        } else {
            supportViewModel.getUserProfile(PrefsConfig.getLong("UserId"))
        }

        // Every emission of user creates a new ticket while the activity is observing. The
        // identity is set first so that the request goes out under this user's name and email.
        supportViewModel.user.observe(this) { user: User ->
            val identity = AnonymousIdentity.Builder()
                .withNameIdentifier("${user.firstName} ${user.lastName}")
                .withEmailIdentifier(user.email)
                .build()
            Zendesk.INSTANCE.setIdentity(identity)
            createTicket()
        }
        supportViewModel.userProfile.observe(this) {
            // Only UserProfile payloads are used; any other value posted to userProfile is
            // ignored.
            when (it) {
                is UserProfile -> {
                    val phoneField = findViewById<TextInputEditText>(R.id.phone_number_edit_text)
                    // Fills the phone number only when the field is empty, so text the user has
                    // already typed is kept.
                    if (phoneField.text.isNullOrEmpty()) phoneField.setText(it.data.phoneNumber)
                }
            }
        }
    }

    private fun areFieldsSet() =
        findViewById<TextInputEditText>(R.id.phone_number_edit_text).text!!.isNotEmpty() &&
        findViewById<TextInputEditText>(R.id.subject_edit_text).text!!.isNotEmpty() &&
        findViewById<TextInputEditText>(R.id.message_edit_text).text!!.isNotEmpty()

    private fun createTicket() {
        val request = CreateRequest().apply {
            subject = findViewById<TextInputEditText>(R.id.subject_edit_text).text.toString()
            description = findViewById<TextInputEditText>(R.id.message_edit_text).text.toString()
            // The phone number goes in a custom field with the given id, alongside the subject and
            // the message.
            customFields = listOf(
                CustomField(
                360024902373L,
                findViewById<TextInputEditText>(R.id.phone_number_edit_text).text.toString()
                )
            )
        }

        val callback = object : ZendeskCallback<Request>() {
            override fun onSuccess(result: Request?) {
                Toast.makeText(
                    this@SupportActivity,
                    "Your message was sent to our support team.",
                    Toast.LENGTH_LONG
                ).show()
                // The screen closes only on success. On error the activity stays open with the
                // inputs intact so the user can resend.
                finish()
            }

            override fun onError(error: ErrorResponse?) {
                Toast.makeText(
                    this@SupportActivity,
                    "Something went wrong, please try again.",
                    Toast.LENGTH_SHORT
                ).show()
                findViewById<RelativeLayout>(R.id.loading).visibility = RelativeLayout.GONE
            }
        }
        // The !! throws a NullPointerException if the Support provider is null.
        val requestProvider = Support.INSTANCE.provider()!!.requestProvider()
        requestProvider.createRequest(request, callback)
    }
}
