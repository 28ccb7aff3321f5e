/*
 * Runs the account deletion screen, where the user picks a reason from a dropdown built from
 * DeletionReasons, may add feedback, and taps delete. That tap starts two things: it loads the
 * user through DeleteAccountViewModel.user, whose observer sets the Zendesk identity and keeps the
 * phone and email, and it calls deleteAccount. A non-negative status code in deleteResponse then
 * files a Zendesk ticket and logs out. A negative one, or a deleteErrorMessage, only shows a
 * toast. The ticket carries the captured phone and email only if the user data arrived before the
 * delete response.
 */
package com.garreno.readability.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.login.AuthLandingActivity
import com.garreno.readability.pushnotifications.NotificationHelper
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.utils.ViewUtils
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import me.ibrahimsn.lib.util.clear
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request
import zendesk.support.Support

class DeleteAccountActivity : AuthBaseActivity() {

    private lateinit var viewModel: DeleteAccountViewModel
    /**
     * Text of the chosen DeletionReasons entry. It stays empty until an item is picked, and it is
     * sent both with the delete request and in the ticket.
     */
    private var reason = ""

    /**
     * ViewModelProvider scoped to this activity hands back the same DeleteAccountViewModel
     * instance that onCreate stores in viewModel.
     */
    override fun initViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(DeleteAccountViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)

        viewModel = ViewModelProvider(this).get(DeleteAccountViewModel::class.java)
        setViewModel()

        findViewById<ImageView>(R.id.back_button).setOnClickListener { onBackPressed() }

        // Giving focus to the outer layout, or to either of the containers set up below, hides the
        // soft keyboard.
        findViewById<RelativeLayout>(R.id.contentView).setOnFocusChangeListener{ view, hasFocus ->
            if (hasFocus) {
                ViewUtils.hideKeyboard(view)
            }
        }

        // The offset is in pixels, and a negative value moves the dropdown list upward.
        findViewById<AppCompatAutoCompleteTextView>(R.id.deletion_reason).dropDownVerticalOffset = -70

        findViewById<ClickAnimatedButton>(R.id.delete_account_btn).setOnClickListener {
            // The "userId" entry must be a Long, because the view model's switchMap casts it.
            // Setting the map triggers the user load that the user observer below depends on.
            val userMap = HashMap<String, Any>()
            userMap["userId"] = PrefsConfig.getLong("UserId")
            viewModel.setUserMap(userMap)
            // Feedback is read from the field at tap time, so whatever the field holds then is
            // sent along with reason.
            viewModel.deleteAccount(reason, findViewById<TextInputEditText>(R.id.feedback_edit_text).text.toString())
        }

        // Adapter positions follow the order of DeletionReasons.values(), which the item click
        // listener relies on to map a position back to its reason.
        findViewById<AppCompatAutoCompleteTextView>(R.id.deletion_reason).apply {
            setAdapter(ArrayAdapter(
                this@DeleteAccountActivity,
                android.R.layout.simple_spinner_dropdown_item,
                getReasonsList()))
        }

        // Unlike the containers, the feedback field hides the keyboard when it loses focus, not
        // when it gains it.
        findViewById<TextInputEditText>(R.id.feedback_edit_text).setOnFocusChangeListener{ view, hasFocus ->
            if (!hasFocus) {
                ViewUtils.hideKeyboard(view)
            }
        }

        findViewById<RelativeLayout>(R.id.scroll_container).setOnFocusChangeListener{ view, hasFocus ->
            if (hasFocus) {
                ViewUtils.hideKeyboard(view)
            }
        }

        findViewById<TextInputLayout>(R.id.deletion_reason_container).setOnFocusChangeListener{ view, hasFocus ->
            if (hasFocus) {
                ViewUtils.hideKeyboard(view)
            }
        }

        // Switching to a different reason wipes earlier feedback, while picking the same reason
        // again keeps it. Any pick also enables the delete button.
        findViewById<AppCompatAutoCompleteTextView>(R.id.deletion_reason).setOnItemClickListener { parent, view, position, id ->
            if (reason != DeletionReasons.values()[position].reason) {
                findViewById<TextInputEditText>(R.id.feedback_edit_text).clear()
            }
            reason = DeletionReasons.values()[position].reason
            // Only the first and fifth reasons ask for a free-text message
            findViewById<TextInputLayout>(R.id.message_container).apply {
                // INVISIBLE, unlike GONE, keeps the message box's space in the layout, so the
                // views below it do not shift.
                visibility = if ((position == 0) || (position == 4)) View.VISIBLE
                    else View.INVISIBLE
            }
            findViewById<ClickAnimatedButton>(R.id.delete_account_btn).isEnabled = true
        }

        // Filled by the user observer and read later by the delete response observer when building
        // the ticket. Both stay empty if the user data has not arrived.
        var userPhoneNumber = ""
        var userEmail = ""
        // Each emitted user replaces the Zendesk identity with an anonymous one built from the
        // user's full name and email.
        viewModel.user.observe(this, Observer {
            val identity: AnonymousIdentity = AnonymousIdentity.Builder()
                .withNameIdentifier("${it.firstName} ${it.lastName}")
                .withEmailIdentifier(it.email)
                .build()
            Zendesk.INSTANCE.setIdentity(identity)
            userPhoneNumber = it.phoneNumber
            userEmail = it.email
        })

        viewModel.deleteResponse.observe(this, Observer {
            // Only BaseResponseModel payloads are handled. A negative statuscode is treated as a
            // failure and its message is shown, and any other value counts as success.
            if (it is BaseResponseModel) {
                if (it.statuscode < 0) {
                    Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                } else {
                    // The ticket is created before logOut, so it reads the feedback field and the
                    // captured contact details before navigating away.
                    createTicket(userPhoneNumber, userEmail)
                    logOut()
                }
            }
        })

        viewModel.deleteErrorMessage.observe(this, Observer {
            Toast.makeText(this, it.errorMessage, Toast.LENGTH_SHORT).show()
        })
    }

    private fun logOut() {
        // Notification cleanup comes first because it reads the push token and user id from
        // PrefsConfig, so it must run before the app data is cleared.
        removeNotifications()
        ReaderRepository.clearAppData()
        logoutFromSocial()
        val intent = Intent(this, AuthLandingActivity::class.java)
        intent.putExtra("fromDelete", true)
        navigateTo(intent, true)
    }

    /**
     * Ends both the Facebook login session and the Google sign-in client session on this device.
     */
    private fun logoutFromSocial() {
        LoginManager.getInstance().logOut()
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
        GoogleSignIn.getClient(this, gso).signOut()
    }

    /**
     * Unregisters the device's push token, then loads the stored readers and removes each reader's
     * notification. A failed load is ignored and leaves those notifications in place.
     */
    private fun removeNotifications() {
        val pushToken = PrefsConfig.getString("pushToken")
        viewModel.unregisterDevice(pushToken)
        ReaderRepository.getReadersFromDatabase(this, object : RestApiCallback<ReaderListResponseModel> {
            override fun onResponse(model: ReaderListResponseModel?) {
                model?.data?.forEach { reader ->
                    NotificationHelper.removeNotification(reader!!, this@DeleteAccountActivity)
                }
            }

            override fun onFailure(t: Throwable) {}

        }, PrefsConfig.getLong("UserId"))
    }

    /**
     * Builds the dropdown labels in DeletionReasons declaration order, one per enum constant, so
     * each list index equals the enum ordinal.
     */
    private fun getReasonsList(): List<String> {
        return with(ArrayList<String>()) {
            DeletionReasons.values().forEach {
                add(it.reason)
            }
            this
        }
    }

    private fun createTicket(userPhoneNumber: String, userEmail: String) {
        val createRequest = CreateRequest()
        createRequest.subject = "The user $userEmail deleted the account"
        val inputFeedback = findViewById<TextInputEditText>(R.id.feedback_edit_text).text
        // With empty feedback, the description is just "Reason: <reason>. ", and otherwise it ends
        // with "Feedback: " followed by the text.
        val feedback = if (inputFeedback.isNullOrEmpty()) "" else "Feedback: $inputFeedback"
        createRequest.description = "Reason: $reason. $feedback"
        // The custom field carries the user's phone number, which is empty if no user data
        // arrived.
        createRequest.customFields = listOf(CustomField(360024902373, userPhoneNumber))

        // Both callbacks are empty, so the ticket's outcome has no effect on the logout that
        // follows.
        Support.INSTANCE.provider()!!.requestProvider().createRequest(createRequest, object : ZendeskCallback<Request>() {
            override fun onSuccess(request: Request?) {}

            override fun onError(error: ErrorResponse?) {}
        })
    }
}
