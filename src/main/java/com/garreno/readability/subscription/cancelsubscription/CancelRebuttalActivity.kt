/*
 * Shows a retention offer to a user who is about to cancel a subscription, and then either applies
 * the offer or carries out the cancellation. onCreate reads two serialized intent extras, fills in
 * the offer views, wires the two buttons and observes three view-model results. Accepting the
 * offer either opens a Play Store redeem link (when the processor is "google") or posts the offer
 * through CancelViewModel. Declining it either opens a web cancellation page or asks for
 * confirmation and then calls the cancel endpoint. Successful outcomes go back to
 * SubscriptionSettingsActivity, and the web path goes to HomeActivity once this screen resumes.
 */
package com.garreno.readability.subscription.cancelsubscription

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.garreno.readability.R
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.settings.subscription.SubscriptionSettingsActivity
import com.garreno.readability.subscription.model.CancelOfferModel
import com.garreno.readability.subscription.model.CancelRebuttalInfoModel
import com.garreno.readability.subscription.model.SubscriptionStatusResponse
import com.garreno.readability.subscription.model.UserOfferModel
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.WebViewActivity
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.TwoButtonsDialog
import com.talsano.surveys.Talsano
import com.talsano.surveys.TalsanoAnswer
import com.talsano.surveys.TalsanoEventListener

class CancelRebuttalActivity : AuthBaseActivity() {
    /**
     * Both models come from intent extras in onCreate, before any click listener is set, and every
     * button and observer handler dereferences them.
     */
    private lateinit var subscriptionStatus: SubscriptionStatusResponse
    private lateinit var cancelRebuttalInfoModel: CancelRebuttalInfoModel

    // Set once the web cancellation flow is opened, so returning goes to the home screen
    private var wasTutorialShown = false
    private val viewModel = CancelViewModel()
    var cancelSurvey: String? = null

    /**
     * Read from preferences once, when the activity is constructed, and used for both ids in the
     * offer request.
     */
    private val userId = PrefsConfig.getLong("UserId")

    override fun initViewModel(): BaseViewModel = viewModel

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_rebuttal)

        setViewModel()

        // The as-casts throw if an extra is missing or has another type, so callers must pass both
        // "cancelOffer" and "statusResponse".
        cancelRebuttalInfoModel =
            intent.getSerializableExtra("cancelOffer") as CancelRebuttalInfoModel
        subscriptionStatus =
            intent.getSerializableExtra("statusResponse") as SubscriptionStatusResponse

        // When the offer data is null this calls finish(), but onCreate still goes on to register
        // the listeners below.
        setUIData(cancelRebuttalInfoModel.data)

        // Every survey callback is an empty override, so registering this listener has no effect
        // of its own here.
        Talsano.setEventListener(object : TalsanoEventListener() {
            override fun onQuestionAnswered(surveyId: String, questionId: Long, answer: TalsanoAnswer) {}

            override fun onSurveyClosed(surveyId: String) {}

            override fun onSurveyCompleted(surveyId: String) {}

            override fun onSurveyDisplayed(surveyId: String) {}
        })

        findViewById<ClickAnimatedButton>(R.id.purchase_offer_btn).setOnClickListener {

            TrackingHelper.trackEvent("cancel_rebuttal_start_android")

            if (!::cancelRebuttalInfoModel.isInitialized) return@setOnClickListener

            cancelRebuttalInfoModel.data?.apply {
                // Offers processed by "google" are redeemed in the Play Store by code, and no
                // server call is made; any other processor value goes to the backend.
                if (offerProcessor == "google") {
                    showGoogleReedemScreen(cancelRebuttalInfoModel.data)
                } else {
                    val offerCode = cancelRebuttalInfoModel.data!!.offerCode
                    val subscriptionHandle = subscriptionStatus.data.subscriptionHandle

                    // The user id fills both the path argument and the first two fields of the
                    // offer model.
                    viewModel.acceptOffer(
                        userId,
                        UserOfferModel(
                            userId,
                            userId,
                            offerCode,
                            subscriptionHandle
                        )
                    )
                }
            }
        }


        viewModel.acceptOffer.observe(this) {
            // Success needs a BaseResponseModel with statuscode above zero, so a statuscode of 0,
            // a negative code or any other result type all end in the error toast.
            if (it is BaseResponseModel && it.statuscode > 0) {
                TrackingHelper.trackEvent("cancel_rebuttal_success_android")
                // Passes null as the survey id; the OK callback ignores its argument and returns
                // to settings with no "talsanoEvent" extra.
                showSuccessDialog(
                    "Your purchase was successful!",
                    {
                        goBackToSubscriptionInfo()
                    },
                    null
                )
            } else {
                TrackingHelper.trackEvent("cancel_rebuttal_error_android")
                Toast.makeText(
                    this,
                    "Something went wrong. Please try again!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        findViewById<ClickAnimatedButton>(R.id.cancel_offer_button).setOnClickListener {
            if (!::cancelRebuttalInfoModel.isInitialized) return@setOnClickListener
            // Kept so a successful cancellation passes it to the settings screen as the
            // "talsanoEvent" extra.
            cancelSurvey = cancelRebuttalInfoModel.cancelEventId
            handleCancelOfferClick()

        }

        // Reports a failed acceptOffer call with the same tracking event and toast as a
        // non-positive status.
        viewModel.acceptOfferError.observe(this) {
            TrackingHelper.trackEvent("cancel_rebuttal_error_android")
            Toast.makeText(
                this,
                "Something went wrong. Please try again!",
                Toast.LENGTH_SHORT
            ).show()
        }

        viewModel.cancelResponse.observe(this) {
            when (it) {
                is BaseModel -> {
                    // Needs a non-null statusCode. A value above zero shows the server-supplied
                    // success message, for example with cancelSurvey "abc", and OK then starts
                    // settings with "talsanoEvent" = "abc".
                    if (it.statusCode!! > 0) {
                        showSuccessDialog(
                            subscriptionStatus.data.authStatus.cancelUiResponse.cancelProcessUi.cancelSuccessMessage,
                            {
                                goBackToSubscriptionInfo(cancelSurvey)
                            },
                            cancelSurvey
                        )
                    } else
                        showError(it.message)
                }
                else -> {
                    Toast.makeText(this, "Something went wrong, please try again", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is set only in handleCancelOfferClick's web path. It is cleared before
        // navigating, so a later resume does not reopen the home screen.
        if (wasTutorialShown) {
            wasTutorialShown = false
            goBackToHomeScreen()
        }
    }

    /**
     * Used after a successful purchase or cancellation and on back press. "checkSubscription" is
     * always true, and the survey id is added only when it is non-null.
     */
    fun goBackToSubscriptionInfo(cancelEventId: String?=null) {
        val intent = Intent(this, SubscriptionSettingsActivity::class.java)
        intent.putExtra("checkSubscription", true)
        // With CLEAR_TOP, an existing SubscriptionSettingsActivity in the task has the activities
        // above it, this one included, removed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cancelEventId?.let {
            intent.putExtra("talsanoEvent", it)
        }
        startActivity(intent)
    }

    /**
     * A null offer does nothing. Tracking records success as soon as the redeem link is launched,
     * not when redemption completes.
     */
    private fun showGoogleReedemScreen(offerModel: CancelOfferModel?) {
        offerModel ?: return
        try {
            val uri = Uri.parse("https://play.google.com/redeem?code=${offerModel.offerCode}")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            TrackingHelper.trackEvent("cancel_rebuttal_success_android")
        } catch (e: ActivityNotFoundException) {
            TrackingHelper.trackEvent("cancel_rebuttal_error_android")
            finish()
        }

    }

    private fun triggerEventAndCancel() {
        cancelSubscription()
    }

    /**
     * Labels and button texts come from cancelRebuttalInfoModel.data, which is the same object
     * onCreate passes in here as data.
     */
    private fun setUIData(data: CancelOfferModel?) {
        data ?: run {
            finish()
            return
        }

        findViewById<TextView>(R.id.cancel_description).text = cancelRebuttalInfoModel.data?.offerMessage
        findViewById<ClickAnimatedButton>(R.id.cancel_offer_button).text = cancelRebuttalInfoModel.data?.cancelOfferButtonTitle
        findViewById<ClickAnimatedButton>(R.id.purchase_offer_btn).text = cancelRebuttalInfoModel.data?.applyOfferBtnText
        findViewById<TextView>(R.id.cance_product_sale_text).text = data.discountText
        findViewById<TextView>(R.id.offer_time_applicability).text = data.discountDuration

        val isProcessedFromGoogle = data.offerProcessor == "google"

        // Google-processed offers hide the payment period and sale container, and the price field
        // shows the discount text instead of a discounted price.
        if (isProcessedFromGoogle) {
            findViewById<TextView>(R.id.offer_payment_period).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.cancel_product_sale_container).visibility =
                View.GONE
        }

        findViewById<TextView>(R.id.product_offer_price).text =
            if (isProcessedFromGoogle) data.discountText else data.discountedPrice

    }


    /**
     * Reads the user id from preferences again instead of using the userId field. The request keys
     * are "pid" and "subscriptionId", and the result arrives through cancelResponse.
     */
    private fun cancelSubscription() {
        val request = HashMap<String, Any>()

        request["pid"] = PrefsConfig.getLong("UserId")
        request["subscriptionId"] = subscriptionStatus.data.subscriptionHandle
        viewModel.cancelSubscription(request)
        // This event is tracked when the request is sent, before the server answers.
        TrackingHelper.trackEvent("parent_mode_menu_subscription_cancel_complete")
    }

    private fun handleCancelOfferClick() {
        // A non-empty payment platform means cancellation happens on a web page, so this screen
        // never calls the cancel endpoint itself on that path.
        if (subscriptionStatus.data.paymentPlatform.isNotEmpty()) {
            startWebActivity(subscriptionStatus.data.authStatus.cancelUiResponse.cancelProcessUi.cancelWebViewUrl)
            TrackingHelper.trackEvent("parent_mode_menu_subscription_cancel_complete")
            // Marks that the web flow was opened, so onResume sends the user home after they
            // return.
            wasTutorialShown = true
        } else {
            val alertDialogBuilder =
                TwoButtonsDialog(
                    this,
                    subscriptionStatus.data.authStatus.cancelUiResponse.cancelProcessUi.cancelConfirmationMessage,
                    "No",
                    "Yes",
                    object : AlertDialogBuilder.EventListener {
                        // Only the positive button goes on to the cancellation request; the
                        // negative one just dismisses.
                        override fun listenPositiveEvent(dialog: DialogInterface?) {
                            dialog?.dismiss()
                            triggerEventAndCancel()
                        }

                        override fun listenNegativeEvent(dialog: DialogInterface?) {
                            dialog?.dismiss()
                        }
                    },
                    true
                )
        }
    }

    private fun startWebActivity(url: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("webViewUrl", url)
        startActivity(intent)
    }

    /**
     * super.onBackPressed() finishes this activity, and the settings screen is then started on top
     * with CLEAR_TOP.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        goBackToSubscriptionInfo()
    }

    private fun goBackToHomeScreen() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent)
    }

    /**
     * message must be non-null because of the !! below, and the negative button is hidden so only
     * OK remains.
     */
    private fun showError(message: String?) {
        val alertDialog =
            TwoButtonsDialog(
                this,
                message!!,
                listener = object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }
                }
            )
        alertDialog.setPositiveButtonText(
            getString(R.string.ok_text)
        )
        alertDialog.alertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.GONE
    }

    /**
     * The callback receives cancelSurveyId only when the positive button is pressed; dismissing by
     * other means runs nothing.
     */
    private fun showSuccessDialog(dialogMessage: String, function: (cancelSurveyId: String?) -> Unit, cancelSurveyId: String?) {
        val dialog = TwoButtonsDialog(
            this,
            dialogMessage,
            listener = object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                    function(cancelSurveyId)
                }

                override fun listenNegativeEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }
            }
        )
        // The message is set again and the negative button is hidden twice, once through the
        // builder and once through the underlying AlertDialog button.
        dialog.setMessage(dialogMessage)
            .hideNegativeButton()
        dialog.setPositiveButtonText(getString(R.string.ok_text))
        dialog.alertDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.GONE
    }
}
