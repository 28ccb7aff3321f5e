/*
 * Shows the signed-in user's subscription details and lets a Google Play subscriber switch between
 * the monthly and annual plan. On create it connects the BillingClient, wires the views and
 * LiveData observers, then asks the view model for the status of the stored user id; the status
 * observer fills the views and either redirects to the purchase screen or shows a survey. Tapping
 * change-plan queries the opposite plan's SKU and launches a billing flow that replaces the old
 * purchase token, and onPurchasesUpdated turns each returned purchase into a save-transaction
 * request whose response triggers a fresh status fetch. The fields manageSubscriptionUiResponse
 * and subscriptionId carry state between these steps, so the status must arrive before change-plan
 * is wired, and loadProducts must run before a purchase is saved.
 */
package com.garreno.readability.settings.subscription

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.garreno.readability.R
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.core.utils.PicassoUtil
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.settings.subscription.model.PaymentStatusModel
import com.garreno.readability.subscription.SubscriptionActivity
import com.garreno.readability.subscription.cancelsubscription.CancelSubscriptionActivity
import com.garreno.readability.subscription.model.ManageSubscriptionUiResponse
import com.garreno.readability.subscription.model.ProductModel
import com.garreno.readability.subscription.model.SaveTransactionRequestModel
import com.garreno.readability.subscription.model.SaveTransactionResponseModel
import com.garreno.readability.subscription.model.SubscriptionStatusResponse
import com.garreno.readability.support.SupportActivity
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.utils.TalsanoHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.talsano.surveys.Talsano
import com.talsano.surveys.TalsanoAnswer
import com.talsano.surveys.TalsanoEventListener
import timber.log.Timber
import java.io.Serializable

/**
 * Also serves as the PurchasesUpdatedListener of its own billing client, so every billing-flow
 * result comes back to onPurchasesUpdated here.
 */
class SubscriptionSettingsActivity : AuthBaseActivity(), PurchasesUpdatedListener {
    private lateinit var viewModel: SubscriptionSettingsViewModel
    private lateinit var billingClient: BillingClient
    /**
     * Assigned only by the status observer; the change-plan click listener is installed after that
     * assignment, so the reads in loadProducts and proceedToPurchase come after it.
     */
    private lateinit var manageSubscriptionUiResponse: ManageSubscriptionUiResponse
    /**
     * The SKU being bought, always the opposite of the current plan; loadProducts sets it and
     * createSaveTransactionMap reads it again to fill the plan id and the price.
     */
    private var subscriptionId: String = ""
    /**
     * Stays null until the first successful status response; the cancel button ignores taps until
     * then.
     */
    private var subscriptionStatus: SubscriptionStatusResponse? = null
    /**
     * Survey trigger name taken from the "talsanoEvent" extra, or an empty string when the extra
     * is missing; it is either forwarded to the purchase screen or used to show the survey here.
     */
    private var talsanoEvent: String = ""

    override fun initViewModel(): BaseViewModel {
        // Scoped to this activity through ViewModelProvider, so the same instance survives
        // configuration changes.
        viewModel = ViewModelProvider(this)[SubscriptionSettingsViewModel::class.java]
        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_subscription)
        TrackingHelper.trackEvent("parent_mode_menu_subscription")
        talsanoEvent = intent.getStringExtra("talsanoEvent") ?: ""
        // Created before any view can reach loadProducts, and onDestroy relies on this lateinit
        // being set.
        setupBillingClient()
        setViewModel()

        // Only a "button_close" answer has an effect, opening the Play Store review screen; the
        // other callbacks do nothing.
        Talsano.setEventListener(object : TalsanoEventListener() {
            override fun onQuestionAnswered(surveyId: String, questionId: Long, answer: TalsanoAnswer) {
                if (answer.type == "button_close") {
                    ViewUtils.showPlayStoreReviewScreen(this@SubscriptionSettingsActivity)
                }
            }

            override fun onSurveyCompleted(surveyId: String) {

            }

            override fun onSurveyDisplayed(surveyId: String) {

            }

            override fun onSurveyClosed(surveyId: String) {

            }

        })

        findViewById<ImageView>(R.id.back_button)
            .setOnClickListener {
                onBackPressed()
            }

        // Pull-to-refresh repeats the status request; both the status and error observers clear
        // the spinner through hideRefreshIcon.
        findViewById<SwipeRefreshLayout>(R.id.subscription_swipe_container).setOnRefreshListener {
            getSubscriptionInfo()
        }

        findViewById<TextView>(R.id.contact_customer_support_text)
            .setOnClickListener {
                val intent = Intent(this@SubscriptionSettingsActivity, SupportActivity::class.java)
                startActivity(intent)
            }

        findViewById<ClickAnimatedButton>(R.id.cancel_button)
            .setOnClickListener {
                if (subscriptionStatus == null) return@setOnClickListener
                TrackingHelper.trackEvent("parent_mode_menu_subscription_cancel_start")
                // Log to Firebase Analytics
                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this@SubscriptionSettingsActivity)
                val bundle = Bundle()
                if (subscriptionStatus != null) {
                    // The safe calls can yield null values, which Bundle.putString accepts, so the
                    // event is logged even with partial data.
                    bundle.putString("payment_method", subscriptionStatus?.data?.authStatus?.cancelUiResponse?.manageSubscriptionUi?.paymentMethodDescription)
                    bundle.putString("subscription_type", subscriptionStatus?.data?.authStatus?.cancelUiResponse?.manageSubscriptionUi?.paymentType)
                }
                mFirebaseAnalytics.logEvent("cancel_subscription_button_tapped", bundle)

                val intent = Intent(this@SubscriptionSettingsActivity, CancelSubscriptionActivity::class.java)
                // The whole status response travels as a Serializable extra, so the cast relies on
                // SubscriptionStatusResponse being Serializable.
                intent.putExtra("statusResponse", subscriptionStatus as Serializable)
                startActivity(intent)
            }

        setObservers()
        getSubscriptionInfo()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing service connection. The Talsano listener is cleared because it
        // holds a reference to this activity.
        billingClient.endConnection()
        Talsano.setEventListener(null)
    }


    /**
     * Waits 100 ms on the main looper, then stops the spinner only if it is still refreshing.
     */
    private fun hideRefreshIcon() {
        Handler(Looper.getMainLooper()).postDelayed({
            if (findViewById<SwipeRefreshLayout>(R.id.subscription_swipe_container).isRefreshing) {
                findViewById<SwipeRefreshLayout>(R.id.subscription_swipe_container).isRefreshing = false
            }
        }, 100)
    }

    private fun getSubscriptionInfo() {
        // The only request parameter is "pid", the stored UserId; the result arrives through the
        // subscriptionStatus or errorMessage LiveData.
        val getParametersMap = HashMap<String, Any>()
        getParametersMap["pid"] = PrefsConfig.getLong("UserId")
        viewModel.getSubscriptionStatus(getParametersMap)
    }

    private fun setObservers() {
        viewModel.subscriptionStatus.observe(this) { response ->
            hideLoading()
            hideRefreshIcon()
            // Any other response type ends in the generic error dialog below, built with code 0
            // and an empty message.
            if (response is SubscriptionStatusResponse) {
                subscriptionStatus = response
                // Every link in this chain is read without null checks, and the other views are
                // filled from this object.
                manageSubscriptionUiResponse = response.data.authStatus.cancelUiResponse.manageSubscriptionUi
                findViewById<TextView>(R.id.type).text = manageSubscriptionUiResponse.appSubtitle
                findViewById<TextView>(R.id.price).text = manageSubscriptionUiResponse.monthlyCharge
                // Only the exact value "Monthly" gives "a monthly"; any other value, for example
                // "Annual", gives "an annual".
                findViewById<TextView>(R.id.subs_settings_plan_description).text = getString(R.string.subscription_description, if (manageSubscriptionUiResponse.paymentType == "Monthly") "a monthly" else "an annual")
                findViewById<TextView>(R.id.payment_method_title_settings).text = manageSubscriptionUiResponse.paymentMethodTitle
                findViewById<TextView>(R.id.payment_method_description).text = manageSubscriptionUiResponse.paymentMethodDescription

                // The description gets a different colour when paymentPlatform is null or empty.
                if (subscriptionStatus?.data?.paymentPlatform.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.payment_method_description).setTextColor(ContextCompat.getColor(this, R.color.payment_method_text_color))
                }

                val payPalIconUrl = manageSubscriptionUiResponse.paymentMethodIconUrl

                PicassoUtil.populateUrlImage(payPalIconUrl, imageView = findViewById<ImageView>(R.id.payment_method_icon))

                // Reveals and wires the change-plan button only for Google Play payments; see
                // showManagePlanButton.
                showManagePlanButton(manageSubscriptionUiResponse.paymentMethodDescription, manageSubscriptionUiResponse.paymentButtonTitle, manageSubscriptionUiResponse.paymentUpgradeMessage)
                // Any status other than 1 sends the user to the subscription purchase screen. The
                // talsano event is passed along so the survey can be shown there, not here.
                if (response.data.authStatus.status != 1) {
                    val intent = Intent(this, SubscriptionActivity::class.java)
                    intent.putExtra("talsanoEvent", talsanoEvent)
                    navigateTo(intent, true)
                } else {
                    TalsanoHelper.showSurveyWithTraits(talsanoEvent)
                }
            } else {
                showErrorDialog(ResponseError(0, ""))
            }
        }

        viewModel.errorMessage.observe(this) { responseError ->
            hideRefreshIcon()
            hideLoading()
            showErrorDialog(responseError)
        }

        // A SaveTransactionResponseModel, or a BaseModel with statusCode above zero, starts a new
        // status fetch whose observer hides the loading overlay; for example, statusCode 0 shows
        // the server message as a toast and hides the overlay at once.
        viewModel.saveSubscriptionResponse.observe(this) { response ->
            when (response) {
                is SaveTransactionResponseModel -> {
                    Timber.e("Save transaction response: $response")
                    getSubscriptionInfo()
                }
                else -> {
                    if (response is BaseModel && response.statusCode!! > 0) {
                        Timber.e("Save transaction response: $response")
                        getSubscriptionInfo()
                    } else {
                        Toast.makeText(this, (response as BaseModel).message, Toast.LENGTH_LONG).show()
                        hideLoading()
                    }
                }
            }
        }

        // Only PaymentStatusModel responses are handled; anything else just hides the loading
        // overlay.
        viewModel.paymentStatus.observe(this) { response ->
            hideLoading()
            if (response is PaymentStatusModel) handlePaymentStatus(response)
        }
    }

    /**
     * Returns early when data is null, and changes nothing unless setToExpire is true, so views
     * already hidden stay hidden.
     */
    private fun handlePaymentStatus(response: PaymentStatusModel) {
        val data = response.data ?: return

        if (data.setToExpire) {
            // Hide all subscription managing buttons
            findViewById<ClickAnimatedButton>(R.id.cancel_button).visibility = View.GONE
            findViewById<ClickAnimatedButton>(R.id.change_plan).visibility = View.GONE
            findViewById<TextView>(R.id.subs_settings_plan_description).visibility = View.GONE

            // Show "cancelled after" message and relevant customer support text
            findViewById<TextView>(R.id.subscription_end_info_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.contact_customer_support_text).visibility = View.VISIBLE

            // Set subscription end date
            findViewById<TextView>(R.id.subscription_end_info_text).text = getString(R.string.cancelled_subscription_info_text, data.expirationDate)
        }
    }

    /**
     * Acts only when the description equals GOOGLE_PLAY_METHOD and both the current plan id and
     * the Google token are non-empty; otherwise the change-plan container keeps its layout
     * visibility. An empty upgrade message hides the sale banner instead of showing blank text.
     */
    private fun showManagePlanButton(paymentMethodDescription: String?, buttonMessage: String?, upgradeMessage: String) {
        if (paymentMethodDescription == GOOGLE_PLAY_METHOD) {
            if (manageSubscriptionUiResponse.currentPlanId.isNotEmpty() && manageSubscriptionUiResponse.googleToken.isNotEmpty()) {
                findViewById<RelativeLayout>(R.id.change_plan_container).visibility = View.VISIBLE
                findViewById<ClickAnimatedButton>(R.id.change_plan).text = buttonMessage
                setManageButtonClickListener()

                if (upgradeMessage.isEmpty()) {
                    findViewById<RelativeLayout>(R.id.product_sale_container).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.product_sale_text).text = upgradeMessage
                }
            }


        }
    }

    private fun setManageButtonClickListener() {
        // Shows the loading overlay first, then starts the SKU query for the opposite plan.
        findViewById<ClickAnimatedButton>(R.id.change_plan).setOnClickListener {
            findViewById<RelativeLayout>(R.id.loading).visibility = View.VISIBLE
            loadProducts(manageSubscriptionUiResponse.currentPlanId)
        }
    }


    /**
     * Builds a subscription update that replaces the purchase behind the stored Google token with
     * IMMEDIATE_WITHOUT_PRORATION, so the new plan starts at once with no proration credit. Only
     * the first SkuDetails is used, matching the single SKU queried in loadProducts, and the
     * outcome arrives in onPurchasesUpdated.
     */
    private fun proceedToPurchase(skuDetailList: List<SkuDetails>) {
        val flowParams = BillingFlowParams.newBuilder()
            .setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams
                    .newBuilder()
                    .setOldSkuPurchaseToken(manageSubscriptionUiResponse.googleToken)
                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION)
                    .build()
            )
            .setSkuDetails(skuDetailList[0])
            .build()

        billingClient.launchBillingFlow(this, flowParams)
    }

    private fun loadProducts(currentSubscriptionId: String?) {
        // For example, a current plan of MONTH_SUBSCRIPTION_ID selects ANNUAL_SUBSCRIPTION_ID,
        // while any other value, including null or the annual id, selects MONTH_SUBSCRIPTION_ID.
        subscriptionId = if (currentSubscriptionId == MONTH_SUBSCRIPTION_ID) ANNUAL_SUBSCRIPTION_ID else MONTH_SUBSCRIPTION_ID
        // If the billing connection is not ready, the user gets a toast instead of a query.
        if (billingClient.isReady && subscriptionId.isNotEmpty()) {
            val skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
            val skuList: MutableList<String> = ArrayList()
            skuList.add(subscriptionId)
            skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

            // The query asks for one subscription SKU, and only an OK result with a non-null list
            // goes on to the purchase.
            billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build()) { result, skuDetailsList ->
                // Process the result.
                if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    proceedToPurchase(skuDetailsList)
                } else {
                    Toast.makeText(this, "Can't querySkuDetailsAsync, responseCode: $result. Try again later", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Toast.makeText(this, "Billing Client not ready. Try again later", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupBillingClient() {
        // Enables pending purchases and registers this activity as the purchase listener before
        // building the client.
        billingClient = BillingClient
            .newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // The setup result and any disconnection are only logged and never retried, so if setup
        // failed, isReady stays false and loadProducts shows its "not ready" toast.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Timber.e("Billing response ok")
                } else {
                    Timber.e("Billing response code ${billingResult.responseCode}")
                }
            }

            override fun onBillingServiceDisconnected() {
                Timber.e("Billing disconnected")
            }
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Each purchase in an OK result is sent separately to createSaveTransactionMap; a user
        // cancel and every other code are only logged.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase: Purchase in purchases) {
                createSaveTransactionMap(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Timber.e("Billing canceled")
        } else {
            Timber.e("Billing canceled unknown error")
        }
    }

    private fun showErrorDialog(errorObj: ResponseError) {
        // Both dialog buttons only dismiss it; nothing is retried.
        DialogsBuilder.buildNetworkErrorDialog(
            this, errorObj,
            object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }

                override fun listenNegativeEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                }
            }
        )
    }

    /**
     * Shows the loading overlay and hands the view model a map holding "pid" and the request
     * model, whose response is handled by the saveSubscriptionResponse observer.
     */
    private fun createSaveTransactionMap(purchase: Purchase) {
        findViewById<RelativeLayout>(R.id.loading).visibility = View.VISIBLE

        val paymentParamsMap: HashMap<String, Any> = hashMapOf(
            "pid" to PrefsConfig.getLong("UserId")
        )
        // The product field receives the purchase's full original JSON, not a SKU name.
        val sku = purchase.originalJson
        val currentPlanId = subscriptionId
        val coupon = ""

        // subscriptionId serves as both plan ids, with an empty coupon and the type "subs".
        val skuDetailModel = ProductModel(
            currentPlanId, currentPlanId, coupon, sku, "subs"
        )

        // Derived from subscriptionId, not from the SkuDetails: MONTH_SUBSCRIPTION_ID gives
        // "19.99", and any other id, such as ANNUAL_SUBSCRIPTION_ID, gives "139.99".
        val price = if (subscriptionId == MONTH_SUBSCRIPTION_ID) "19.99" else "139.99"

        // The purchase time goes in as its millisecond string, and trialEndDate falls back to an
        // empty string when no status has been loaded.
        val saveTransactionRequestModel = SaveTransactionRequestModel(
            PrefsConfig.getLong("UserId"), price, purchase.purchaseTime.toString(), purchase.purchaseToken, purchase.orderId,
            trialEndDate = subscriptionStatus?.data?.trialEndDate ?: "", product = skuDetailModel
        )

        paymentParamsMap["saveRequestModel"] = saveTransactionRequestModel
        viewModel.setSaveTransactionMap(paymentParamsMap)
    }

    private fun hideLoading() {
        // Fades the overlay to alpha 0 and scales it to 1.3 without changing its visibility.
        findViewById<RelativeLayout>(R.id.loading).animate().alpha(0F).scaleX(1.3F).scaleY(1.3F)
    }

    /**
     * The plan ids are compared with the server's currentPlanId and sent in the SKU query, and
     * GOOGLE_PLAY_METHOD is compared with the payment method description.
     */
    companion object {
        private const val ANNUAL_SUBSCRIPTION_ID = "annual139"
        private const val MONTH_SUBSCRIPTION_ID = "permonth29"
        private const val GOOGLE_PLAY_METHOD = "Google Play"
    }
}
