/*
 * Runs the subscription purchase screen: it asks the view model for an offer keyed by the stored
 * user id and country code, shows the monthly plan and an optional annual plan, and buys the
 * chosen plan through Play Billing. When the offer arrives, its observer calls setupViewInfo,
 * which stores offerResponse and calls setSelectedPlan to set subscriptionId and rebuild the trial
 * and disclaimer text. Tapping the start button goes through loadProducts, then
 * querySkuDetailsAsync, then launchBillingFlow. Billing results come back in onPurchasesUpdated,
 * where handlePurchase logs analytics, sends the transaction to the server through the view model
 * and acknowledges the purchase. The saveSubscriptionResponse observer then opens the home screen.
 * A cancelled purchase, a purchase that is not yet PURCHASED, or a lost billing connection shows a
 * rebuttal sheet that reminds the user of the trial length.
 */
package com.garreno.readability.subscription

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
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
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.subscription.model.PlanModelInfo
import com.garreno.readability.subscription.model.ProductModel
import com.garreno.readability.subscription.model.SaveTransactionRequestModel
import com.garreno.readability.subscription.model.SaveTransactionResponseModel
import com.garreno.readability.subscription.model.SubscriptionOfferResponse
import com.garreno.readability.subscription.widget.BottomRebuttalSheet
import com.garreno.readability.subscription.widget.ProductViewWidget
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.WebViewActivity
import com.garreno.readability.ui.customviews.ClickAnimatedButton
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DeviceUtils
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.ViewUtils
import com.garreno.readability.utils.AppsFlyerEvents
import com.garreno.readability.utils.TalsanoHelper
import com.talsano.surveys.Talsano
import com.talsano.surveys.TalsanoAnswer
import com.talsano.surveys.TalsanoEventListener

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import io.branch.referral.util.BranchContentSchema
import io.branch.referral.util.BranchEvent
import io.branch.referral.util.ContentMetadata
import io.branch.referral.util.CurrencyType
import io.branch.referral.util.ProductCategory

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Acts as its own PurchasesUpdatedListener, so every billing result from the client built in
 * setupBillingClient comes to onPurchasesUpdated.
 */
class SubscriptionActivity : AuthBaseActivity(), PurchasesUpdatedListener {

    /**
     * Holds the state behind the offer request, the transaction save and the error message;
     * setObservers wires its three LiveData streams to this screen.
     */
    private val viewModel = SubscriptionViewModel()
    /**
     * Product id of the selected plan. It stays null until an offer has loaded and a plan is
     * selected, so loadProducts refuses to start billing before then.
     */
    private var subscriptionId: String? = null

    /**
     * Set only in setupViewInfo. handlePurchase, createSaveTransactionMap and showBottomRebuttal
     * read it, so they rely on the offer having loaded first.
     */
    private lateinit var offerResponse: SubscriptionOfferResponse
    override fun initViewModel(): BaseViewModel = viewModel

    /**
     * Built in onCreate through setupBillingClient and closed in onDestroy; loadProducts checks
     * isReady before each query.
     */
    lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        TrackingHelper.trackEvent("shopping_cart")
        setViewModel()

        // Name of a survey event passed in by the launching screen; a null or blank value means no
        // survey is shown.
        val surveyEvent = this.intent.getStringExtra("talsanoEvent")
        Talsano.setEventListener(object : TalsanoEventListener() {
            override fun onSurveyCompleted(s: String) {}
            override fun onSurveyClosed(s: String) {}
            override fun onSurveyDisplayed(s: String) {}
            // Only an answer whose type is "button_close" does anything: it opens the Play Store
            // review screen. The other callbacks ignore their events.
            override fun onQuestionAnswered(s: String, eventId: Long, surveicateAnswer: TalsanoAnswer) {
                if(surveicateAnswer.type == "button_close"){
                    ViewUtils.showPlayStoreReviewScreen(this@SubscriptionActivity)
                } }
        })
        // The request map carries the user id under "pid" and the country code under "cc"; the
        // offer it produces comes back through the subscriptionOffer observer set up next.
        val params = HashMap<String, Any>()
        params["pid"] = PrefsConfig.getLong("UserId")
        params["cc"] = DeviceUtils.getCountryCode(this)
        viewModel.setOfferRequestMap(params)
        setObservers()
        setupBillingClient()
        // The tap is tracked with the current subscriptionId, which is "null" in the event name if
        // no plan has been selected yet.
        findViewById<ClickAnimatedButton>(R.id.start_subscription).setOnClickListener {
            TrackingHelper.trackEvent("purchase_started_$subscriptionId")
            loadProducts() }


        // With a non-blank event, the survey is requested twice: once right away on the next line,
        // and once here after a 100 ms delay on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            delay(100)
            if(surveyEvent != null && surveyEvent.trim().isNotEmpty()) TalsanoHelper.showSurveyWithTraits(surveyEvent) }
        if(surveyEvent != null && surveyEvent.trim().isNotEmpty()) TalsanoHelper.showSurveyWithTraits(surveyEvent)
    }

    /**
     * Builds the disclaimer (with the price prefixed by a dollar sign, e.g. "$9.99") followed by
     * the terms, privacy, "and" and payment strings, and makes three of the legal parts tappable.
     * It is called again on every plan switch, so the text always shows the selected plan's price.
     */
    private fun setSubscriptionExtraInfoText(price: String) {
        val legalString = getString(R.string.terms_of_use) + getString(R.string.privacy_policy) +
                getString(R.string.and_string) + getString(R.string.payment_policy)

        val firstString = getString(R.string.subscription_disclaimer_info, "$$price")
        val extraInfoString = firstString + legalString
        val spannableString = SpannableString(extraInfoString)
        setBoldFont(spannableString, "$$price")
        // The first 14 characters get bold and 1.2x size spans whatever their text is; the string
        // must therefore be at least 14 characters long.
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(RelativeSizeSpan(1.2f), 0, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The legal links follow the disclaimer text in order: terms, privacy, "and", payment
        var currIndex = firstString.length + getString(R.string.terms_of_use).length - 1
        setSpanInfo(spannableString, firstString.length, currIndex, "https://www.learnapp.example/terms-of-use/")

        // Continuing the example: currIndex becomes 62, the true start of the privacy text (50 +
        // 12). With a 14-character privacy text, secIndex is 76.
        currIndex++
        val secIndex = currIndex + getString(R.string.privacy_policy).length
        setSpanInfo(spannableString, currIndex, secIndex, "https://www.learnapp.example/privacy-policy/")

        // The "and" text is skipped unlinked; with a 5-character "and", the payment link starts at
        // 81 and runs for the length of the payment text.
        currIndex = secIndex + getString(R.string.and_string).length
        setSpanInfo(spannableString, currIndex, currIndex + getString(R.string.payment_policy).length, "https://www.learnapp.example/payment/")

        // LinkMovementMethod is what makes the ClickableSpans respond to taps; without it the text
        // only looks like links.
        findViewById<TextView>(R.id.subscription_extra_info).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.subscription_extra_info).text = spannableString
    }

    /**
     * Bolds the first 14 characters and then the first occurrence of boldString. The price text
     * must appear in the string, because indexOf returns -1 otherwise and setSpan rejects a
     * negative start.
     */
    private fun setBoldFont(spannableString: SpannableString, boldString: String) {
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val startIndex = spannableString.indexOf(boldString)
        spannableString.setSpan(StyleSpan(Typeface.BOLD), startIndex, startIndex + boldString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Makes the range from startIndex (inclusive) to endIndex (exclusive) open the given page in
     * WebViewActivity, and styles it bold, underlined and 1.2x larger.
     */
    private fun setSpanInfo(spannable: SpannableString, startIndex: Int, endIndex: Int, urlLink: String) {
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startWebActivity(urlLink)
            }

            // The empty override keeps ClickableSpan from applying its default link colour and
            // underline, so the look comes only from the three spans added below.
            override fun updateDrawState(ds: TextPaint) {
            }
        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(UnderlineSpan(), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(RelativeSizeSpan(1.2f), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Queries the details of the single selected subscription product. Purchasing needs both a
     * ready client and a selected plan; otherwise the user only sees a toast.
     */
    private fun loadProducts() {
        if (billingClient.isReady && !subscriptionId.isNullOrEmpty()) {
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(arrayListOf(subscriptionId))
                .setType(BillingClient.SkuType.SUBS)
                .build()
            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                    proceedToPurchase(skuDetailsList)
                else Toast.makeText(this,
                    "Can't querySkuDetailsAsync, responseCode: $billingResult. Try again later",
                    Toast.LENGTH_SHORT).show()
            }
        } else
            Toast.makeText(this, "Billing Client not ready. Try again later", Toast.LENGTH_SHORT).show()
    }

    /**
     * The billing flow opens only when exactly one product detail comes back; an empty or longer
     * list does nothing and shows no message.
     */
    private fun proceedToPurchase(skuDetailsList: List<SkuDetails>) {
        if (skuDetailsList.size == 1) {
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).build()
            billingClient.launchBillingFlow(this, flowParams)
        }
    }

    /**
     * Pending purchases are enabled before build(), and this activity is the purchase listener.
     * The connection is started once here; a disconnect only logs and shows the rebuttal sheet,
     * and nothing reconnects.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).build()
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                        Timber.e( "Billing response ok")
                    else
                        Timber.e("Billing response code ${billingResult.responseCode}")
                }

                override fun onBillingServiceDisconnected() {
                    Timber.e("Billing disconnected")
                    showBottomRebuttal()
                }
            })
    }

    /**
     * OK with a list handles each purchase in turn; a user cancel shows the rebuttal sheet; any
     * other code, and OK with a null list, is only logged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases)
                handlePurchase(purchase)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            showBottomRebuttal()
            Timber.e("Billing canceled")
        } else
            Timber.e("Billing canceled unknown error")
    }

    /**
     * Only a PURCHASED state counts as a sale; a pending or unknown state shows the rebuttal sheet
     * instead. On success the attribution and tracking events are sent before the server save and
     * the acknowledgement.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            logSubscriptionEven(purchase)
            createSaveTransactionMap(purchase)
            AppsFlyerEvents.postEvent("purchased_subscription", this)
            // The trial event is tagged with the base offer's product id, even when the annual
            // plan was the one bought.
            TrackingHelper.trackTrialEvent("start_trial", offerResponse.offerData.googleproductid)

            // Acknowledgement is done only once, for purchases not yet acknowledged, using the
            // purchase token.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                CoroutineScope(Dispatchers.IO).launch {
                    withContext(Dispatchers.IO) {
                        val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {}
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(),
                            acknowledgePurchaseResponseListener)
                    }
                }
            }
        } else
            showBottomRebuttal()
    }

    /**
     * Sets the Branch identity to the stored user id and logs a standard PURCHASE event in USD.
     * Its one content item uses the order id as identifier and the first SKU as both product name
     * and SKU.
     */
    private fun logSubscriptionEven(purchase: Purchase) {
        Branch.getInstance().setIdentity(PrefsConfig.getLong("UserId").toString())

        val branchUniversalObject = BranchUniversalObject()
            .setCanonicalIdentifier(purchase.orderId)
            .setTitle("Payment done")
            .setContentMetadata(
                ContentMetadata().setProductBrand("test_prod_brand")
                    .setProductCategory(ProductCategory.APPAREL_AND_ACCESSORIES)
                    .setProductName(purchase.skus[0])
                    .setProductCondition(ContentMetadata.CONDITION.EXCELLENT).setQuantity(1.0)
                    .setSku(purchase.skus[0]).setContentSchema(BranchContentSchema.COMMERCE_PRODUCT)
            )

        BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
            .setCustomerEventAlias("Payment done")
            .setCurrency(CurrencyType.USD)
            .setDescription("Customer subscribed successful")
            .addContentItems(branchUniversalObject)
            .logEvent(this)
    }

    /**
     * Shows the loading overlay and hands the transaction to the view model. The overlay stays up
     * until the save result reaches the saveSubscriptionResponse observer.
     */
    private fun createSaveTransactionMap(purchase: Purchase) {
        findViewById<RelativeLayout>(R.id.loading).visibility = View.VISIBLE
        val saveTransactionMap = HashMap<String, Any>()
        saveTransactionMap["pid"] = PrefsConfig.getLong("UserId")
        // The first SKU is used both as the product id and as the name. The purchase's raw JSON is
        // sent along with it.
        // The title and amount are those of the plan bought (the annual one is nested in the offer).
        val plan = offerResponse.offerData.annualplan?.takeIf { it.googleproductid == purchase.skus[0] } ?: offerResponse.offerData
        val productModel = ProductModel(purchase.skus[0], purchase.skus[0], plan.title,
            purchase.originalJson, BillingClient.SkuType.SUBS)
        // The purchase time is sent as the decimal string of its millisecond value; the trial end
        // date always comes from the base offer.
        val saveRequestModal = SaveTransactionRequestModel(PrefsConfig.getLong("UserId"),
            plan.price, purchase.purchaseTime.toString(),
            purchase.purchaseToken, purchase.orderId,
            trialEndDate = offerResponse.offerData.trialenddate, product = productModel)
        saveTransactionMap["saveRequestModel"] = saveRequestModal
        viewModel.setSaveTransactionMap(saveTransactionMap)
    }

    private fun setObservers() {
        // Any value that is not a SubscriptionOfferResponse is only logged and leaves the screen
        // unchanged.
        viewModel.subscriptionOffer.observe(this) {
            Timber.e("response $it")
            when (it) {
                is SubscriptionOfferResponse -> {
                    setupViewInfo(it)
                }
            }
        }

        // A typed save response counts as success. So does a BaseModel whose statusCode is above
        // zero. Any other result shows its message and hides the loading overlay so the user can
        // try again.
        viewModel.saveSubscriptionResponse.observe(this) {
            when (it) {
                is SaveTransactionResponseModel -> {
                    Timber.e("Save transaction response: $it")
                    handleSuccessSubscription()
                }
                else -> {
                    if (it is BaseModel && it.statusCode!! > 0)
                        handleSuccessSubscription()
                    else {
                        // Reaching this branch takes a BaseModel; a value of another type would
                        // fail the cast.
                        Toast.makeText(this, (it as BaseModel).message, Toast.LENGTH_LONG).show()
                        findViewById<RelativeLayout>(R.id.loading).visibility = View.GONE
                    }
                }
            }
        }

        // Each error message opens a network error dialog, and both of its buttons only dismiss
        // it.
        viewModel.errorMessage.observe(this) {
            DialogsBuilder.buildNetworkErrorDialog(this, it, object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialog: DialogInterface?) { dialog?.dismiss() }
                override fun listenNegativeEvent(dialog: DialogInterface?) { dialog?.dismiss() }
            })
        }
    }

    /**
     * finishAffinity removes this screen and the activities below it in the task, so Back from
     * home does not return to the purchase screen.
     */
    private fun handleSuccessSubscription() {
        startActivity(Intent(this, HomeActivity::class.java))
        finishAffinity()
    }

    /**
     * With no annual plan, only the monthly widget is shown and selected and no click listeners
     * are set. With one, both are shown, each widget's listener clears the other's selection, and
     * the annual plan starts selected.
     */
    private fun setupViewInfo(offerResponse: SubscriptionOfferResponse) {
        this.offerResponse = offerResponse
        val annualPlan = offerResponse.offerData.annualplan
        val monthPlan = offerResponse.offerData

        if (annualPlan == null) {
            setSelectedPlan(monthPlan)
            findViewById<ProductViewWidget>(R.id.month_product).setProductInfo(monthPlan)
            findViewById<ProductViewWidget>(R.id.month_product).setProductSelection(true)
            findViewById<ProductViewWidget>(R.id.annual_product).visibility = View.GONE
        } else {
            findViewById<ProductViewWidget>(R.id.annual_product).setProductInfo(annualPlan)
            findViewById<ProductViewWidget>(R.id.month_product).setProductInfo(monthPlan)

            findViewById<ProductViewWidget>(R.id.annual_product)
                .setProductListener(object : ProductViewWidget.ProductClickListener {
                    override fun onProductClick(modelInfo: PlanModelInfo) {
                        findViewById<ProductViewWidget>(R.id.month_product).setProductSelection(false)
                        setSelectedPlan(modelInfo)
                    }
                })

            findViewById<ProductViewWidget>(R.id.month_product)
                .setProductListener(object : ProductViewWidget.ProductClickListener {
                    override fun onProductClick(modelInfo: PlanModelInfo) {
                        findViewById<ProductViewWidget>(R.id.annual_product).setProductSelection(false)
                        setSelectedPlan(modelInfo)
                    }
                })

            setSelectedPlan(annualPlan)
            findViewById<ProductViewWidget>(R.id.annual_product).setProductSelection(true)
        }
    }

    /**
     * Selecting a plan updates the product id used by loadProducts and rewrites the trial and
     * disclaimer text for that plan.
     */
    private fun setSelectedPlan(planModelInfo: PlanModelInfo) {
        subscriptionId = planModelInfo.googleproductid
        updateUIData(planModelInfo)
    }

    private fun updateUIData(planModelInfo: PlanModelInfo) {
        // The trial days fill the format argument of trial_info_string.
        findViewById<TextView>(R.id.trial_info).text =
            getString(R.string.trial_info_string, planModelInfo.trialdays)
        setSubscriptionExtraInfoText(planModelInfo.price)
    }

    private fun showBottomRebuttal() {
        // Runs on the main thread because it shows a fragment. The 500 ms delay comes before the
        // sheet is shown. Billing may disconnect before the offer has loaded: then there is no
        // trial to remind of, and no sheet.
        CoroutineScope(Dispatchers.Main).launch {
            delay(500)
            if (!::offerResponse.isInitialized) return@launch
            val fragmentManager = supportFragmentManager

            val args = Bundle()
            // The sheet receives the offer's trial length under the "free_trial_days" key.
            args.putInt("free_trial_days", offerResponse.offerData.trialdays)
            val newFragment = BottomRebuttalSheet.newInstance(args)
            newFragment.show(fragmentManager, newFragment.tag)
        }
    }

    /**
     * endConnection relies on billingClient having been built in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        billingClient.endConnection()
        // The Talsano listener is set globally and captures this activity. Clearing it stops
        // survey callbacks reaching a destroyed screen.
        Talsano.setEventListener(null)
    }

    /**
     * Opens WebViewActivity on the given page; the URL is passed under the "webViewUrl" extra.
     */
    private fun startWebActivity(webViewUrl: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("webViewUrl", webViewUrl)
        startActivity(intent)
    }
}
