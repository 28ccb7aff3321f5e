/*
 * Runs the subscription cancellation screen from a SubscriptionStatusResponse passed in the
 * launching intent, whose cancel UI settings supply the description, button text, reason dropdown,
 * web URL and dialog messages. The cancel button is enabled only once the phone and feedback
 * fields hold text; tapping it shows a loading view and asks the view model for a retention offer.
 * LiveData observers then branch to a rebuttal screen, a web-based cancellation, or a confirm
 * dialog that calls the cancel endpoint. A Zendesk ticket is filed from the form fields on the
 * rebuttal, web and confirmed-cancel paths. Flags set before leaving the screen are read in
 * onResume to clear the form or return home.
 */
package com.garreno.readability.subscription.cancelsubscription

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.garreno.readability.R
import com.garreno.readability.accountinfo.UserProfile
import com.garreno.readability.accountinfo.attachTextChangeAnimator
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.settings.subscription.SubscriptionSettingsActivity
import com.garreno.readability.subscription.model.CancelOfferModel
import com.garreno.readability.subscription.model.CancelProcessUI
import com.garreno.readability.subscription.model.CancelRebuttalInfoModel
import com.garreno.readability.subscription.model.SubscriptionStatusResponse
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.WebViewActivity
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.TwoButtonsDialog
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.ui.utils.afterTextChanged
import com.garreno.readability.utils.AppsFlyerEvents
import com.github.razir.progressbutton.bindProgressButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback

import kotlinx.android.synthetic.main.activity_cancel_subscription.*

import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request
import zendesk.support.Support

class CancelSubscriptionActivity : AppCompatActivity() {

    private val viewModel = CancelViewModel()
    private lateinit var subscriptionStatus: SubscriptionStatusResponse
    /**
     * Set to true right after the web cancellation page is launched; onResume resets it and sends
     * the user home, so this happens only once per launch.
     */
    private var wasTutorialShown: Boolean = false
    /**
     * Read once when the activity is constructed, and sent as "userId" in the user map and as
     * "pid" in the cancel request.
     */
    private val userId: Long = PrefsConfig.getLong("UserId")
    /**
     * Set on the web cancellation path so that onResume empties the form when the user comes back.
     */
    private var shouldClearTheParams: Boolean = false
    /**
     * Holds the cancelEventId from the offer response; after a successful cancel it is forwarded
     * to the settings screen as "talsanoEvent".
     */
    private var cancelSurvey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_subscription)

        bindProgressButton(cancel_button)
        cancel_button.attachTextChangeAnimator()

        top_bar_cancel.setTitle("Cancel Subscription")

        top_bar_cancel.findViewById<ImageView>(R.id.back_button).setOnClickListener { onBackPressed() }

        container.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                ViewUtils.hideKeyboard(view)
            }
        }
        cancellation_reason.setText("")
        val activityIntent = intent
        // subscriptionStatus is lateinit and every handler below reads it, so it must be set here;
        // the cast throws if the extra is missing or has another type.
        subscriptionStatus = activityIntent.getSerializableExtra("statusResponse") as SubscriptionStatusResponse

        val extraParams = HashMap<String, Any>()
        extraParams["userId"] = userId

        viewModel.setUserMap(extraParams)
        AppsFlyerEvents.postEvent("cancel_subscription_button_tapped", this)
        // Fills the reasons and attaches the field watchers before any click handler can run.
        updateUI(subscriptionStatus.data.authStatus.cancelUiResponse.cancelProcessUi)

        cancel_button.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("cancellation_reason", cancellation_reason.text.toString())

            FirebaseAnalytics.getInstance(this).logEvent("cancel_subscription_ticket_submitted", bundle)

            startCancelFlow()
        }
        // Sets an anonymous Zendesk identity from the user's name and email; tickets created later
        // go out under whatever identity was last set.
        viewModel.user.observe(this@CancelSubscriptionActivity) {

            val builder =
                AnonymousIdentity.Builder()
                    .withNameIdentifier(it.firstName + " " + it.lastName)
                    .withEmailIdentifier(it.email)

            Zendesk.INSTANCE.setIdentity(builder.build())

        }
        // A statusCode above zero counts as success; zero or below shows the server message; a
        // value that is not a BaseModel shows a generic toast.
        viewModel.cancelResponse.observe(this) {
            hideLoading()
            if (it is BaseModel) {
                if (it.statusCode!! > 0) {
                    handleSuccess()
                } else {
                    showError(it.message)
                }
            } else {
                Toast.makeText(this, "Something went wrong, please try again", Toast.LENGTH_SHORT).show()
            }
        }

        viewModel.errorMessage.observe(this@CancelSubscriptionActivity) { it ->
            hideLoading()

            DialogsBuilder.buildNetworkErrorDialog(
                this@CancelSubscriptionActivity,
                it,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }
                })
        }

        // A failed offer lookup falls back to the same path as having no offer.
        viewModel.cancelError.observe(this) {
            handleCancelClick()
        }

        viewModel.userProfile.observe(this) {
            when (it) {
                is UserProfile -> phone_number_edit_text.setText(it.data.phoneNumber)
            }
        }

        // Example: discountText "20% off" with an empty discountDuration opens the rebuttal
        // screen; if both are null or empty, or data is null, the normal cancel path runs.
        viewModel.cancelOffer.observe(this) {

            hideLoading()
            when (it) {
                is CancelRebuttalInfoModel -> {
                    cancelSurvey = it.cancelEventId

                    if (it.data != null && !areOfferFieldsEmpty(it.data!!)) {
                        showCancelRebuttalActivity(it)
                    } else {
                        handleCancelClick()
                    }
                }

                else -> {
                    handleCancelClick()
                }
            }
        }
    }

    /**
     * Returns true only when both fields are null or empty, so either one is enough for the offer
     * to be shown.
     */
    private fun areOfferFieldsEmpty(data: CancelOfferModel): Boolean {

        return data.discountDuration.isNullOrEmpty()
                && data.discountText.isNullOrEmpty()
    }

    private fun triggerEventAndCancel() {
        cancelSubscription()
    }

    /**
     * The ticket is created before leaving so it captures the current form fields; the offer and
     * status are forwarded for the rebuttal screen to use.
     */
    private fun showCancelRebuttalActivity(cancelRebuttalInfoModel: CancelRebuttalInfoModel) {
        val intent = Intent(this, CancelRebuttalActivity::class.java)
        createTicket()

        intent.putExtra("cancelOffer", cancelRebuttalInfoModel)
        intent.putExtra("statusResponse", subscriptionStatus)
        startActivity(intent)
        hideLoading()
    }

    private fun startCancelFlow() {
        showLoading()
        viewModel.getCancelOffer(userId, cancel_button)
    }

    override fun onResume() {
        super.onResume()
        // The clear runs before the home check, so the form is emptied even when the user is sent
        // home.
        if (shouldClearTheParams) {
            clearFields()
        }
        if (wasTutorialShown) {
            wasTutorialShown = false
            goBackToHomeScreen()
        }
    }

    private fun updateUI(cancelProcessUI: CancelProcessUI) {
        cancelProcessUI.let {
            cancel_description.text = it.description

            cancel_button.text = it.cancelButtonText

            // These watchers re-run checkFields on every edit, which keeps the button's enabled
            // state in step with the fields.
            phone_number_edit_text.afterTextChanged { _ ->
                checkFields()
            }
            feedback_edit_text.afterTextChanged { _ ->
                checkFields()
            }

            val reasons = ArrayList<String>()

            it.reasons.forEach { item ->
                reasons.add(item.text)
            }

            val arrayAdapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                reasons
            )
            cancellation_reason.setAdapter(arrayAdapter)
            // The listener ignores the focus flag, so the dropdown opens on gaining focus and
            // again on losing it.
            cancellation_reason.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
                cancellation_reason.showDropDown()
            }
        }
    }

    /**
     * The reason field is not checked, so a ticket can go out with an empty reason in its subject.
     */
    private fun checkFields() {
        cancel_button.isEnabled = phone_number_edit_text.text!!.isNotEmpty()
                && feedback_edit_text.text!!.isNotEmpty()
    }

    private fun clearFields() {
        shouldClearTheParams = false
        cancellation_reason.setSelection(0)
        phone_number_edit_text.text?.clear()
        feedback_edit_text.text?.clear()
    }

    /**
     * A non-empty paymentPlatform means cancellation is done on an external web page at
     * cancelWebViewUrl, and the ticket and completion event are sent as soon as the page opens.
     * Otherwise the user must confirm in a dialog before the cancel request is sent.
     */
    private fun handleCancelClick() {
        if (subscriptionStatus.data.paymentPlatform.isNotEmpty()) {
            startWebActivity(subscriptionStatus.data.authStatus.cancelUiResponse.cancelProcessUi.cancelWebViewUrl)
            shouldClearTheParams = true
            createTicket()
            TrackingHelper.trackEvent("parent_mode_menu_subscription_cancel_complete")
            wasTutorialShown = true
        } else {
            TwoButtonsDialog(
                this,
                subscriptionStatus.data.authStatus.cancelUiResponse.cancelProcessUi.cancelConfirmationMessage,
                "No",
                "Yes",
                object : AlertDialogBuilder.EventListener {

                    // Confirming shows loading again, because the negative branch hides it.
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                        showLoading()
                        triggerEventAndCancel()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                        hideLoading()
                    }
                },
                true)
        }
    }

    private fun showError(message: String?) {
        // Shows the server message with only an OK button; message must be non-null, or the !!
        // throws.
        val twoButtonDialog = TwoButtonsDialog(this, message!!,
            listener = object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }

                override fun listenNegativeEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }
            })
        twoButtonDialog.setMessage(message)
        twoButtonDialog.setPositiveButtonText(this.getString(R.string.ok_text))
        val alertDialog = twoButtonDialog.alertDialog
        val button = alertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)
        // The negative button is hidden, so the dialog offers a single button.
        button?.visibility = View.GONE
    }

    private fun handleSuccess() {
        val twoButtonDialog = TwoButtonsDialog(this,
            subscriptionStatus.data.authStatus.cancelUiResponse.cancelProcessUi.cancelSuccessMessage,
            listener = object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                    // Passes the event id stored from the offer response.
                    goBackToSubscriptionInfo(cancelSurvey)
                }

                override fun listenNegativeEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }
            })
        twoButtonDialog.setMessage(subscriptionStatus.data.authStatus.cancelUiResponse.cancelProcessUi.cancelSuccessMessage)
            .hideNegativeButton()
        twoButtonDialog.setPositiveButtonText(this.getString(R.string.ok_text))
        val alertDialog = twoButtonDialog.alertDialog
        val button = alertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)
        button?.visibility = View.GONE
    }

    /**
     * Example: the reason "Too expensive" gives the subject "CANCELED - Too expensive"; the
     * description is the feedback text, and the phone number goes in a custom field.
     */
    private fun createTicket() {
        val request = CreateRequest()
        request.subject = "CANCELED - " + cancellation_reason.text.toString()
        request.description = feedback_edit_text.text.toString()
        // Zendesk custom field holding the phone number
        var customPhone = CustomField(
            360024902373L,
            phone_number_edit_text.text.toString()
        )

        request.customFields = listOf(customPhone)

        // Both callbacks are empty, so a failed ticket is silently dropped; each !! throws if the
        // provider it follows is null.
        Support.INSTANCE.provider()!!.requestProvider()!!
            .createRequest(request, object : ZendeskCallback<Request>() {
                override fun onSuccess(result: Request) {

                }

                override fun onError(error: ErrorResponse) {

                }
            })
    }

    /**
     * The ticket and the tracking event are sent right after the request is issued, before its
     * result arrives through cancelResponse.
     */
    private fun cancelSubscription() {
        val extraParams = HashMap<String, Any>()
        extraParams["pid"] = userId
        extraParams["subscriptionId"] = subscriptionStatus.data.subscriptionHandle

        viewModel.cancelSubscription(extraParams)
        createTicket()
        TrackingHelper.trackEvent("parent_mode_menu_subscription_cancel_complete")
    }

    private fun showLoading() {
        cancel_loading.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        cancel_loading.visibility = View.GONE
    }

    private fun startWebActivity(url: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("webViewUrl", url)
        startActivity(intent)
    }

    /**
     * With CLEAR_TOP, if the settings screen is already in the back stack, the activities above
     * it, including this one, are closed; "checkSubscription" is always set.
     */
    private fun goBackToSubscriptionInfo(cancelEventId: String? = null) {
        val intent = Intent(this, SubscriptionSettingsActivity::class.java)
        intent.putExtra("checkSubscription", true)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The event id is added only when one was received.
        cancelEventId?.let { intent.putExtra("talsanoEvent", it) }
        startActivity(intent)
    }

    /**
     * CLEAR_TOP closes the activities above an existing home screen instead of stacking another
     * copy on top.
     */
    private fun goBackToHomeScreen() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
