/*
 * Shows a subscription paywall and runs the purchase through Google Play Billing. The header
 * variant and the review stickers come from a PaylessTrialModel passed in the intent. The offer is
 * loaded through SubscriptionViewModel, and the plan the user picks (monthly, or an optional
 * annual one) sets the product id, the trial days and the price shown in the disclaimer. The
 * purchase button queries SKU details for that id and launches the billing flow.
 * onPurchasesUpdated then logs the purchase to Branch and tracking, sends a save-transaction
 * request and acknowledges it, and the saved response moves the user to HomeActivity.
 * Cancellation, a purchase that is not yet completed, or a lost billing connection shows a
 * rebuttal bottom sheet instead.
 */
package com.garreno.readability.payless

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
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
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
import com.garreno.readability.infra.refactoredrepo.ResponseError
import com.garreno.readability.subscription.SubscriptionViewModel
import com.garreno.readability.subscription.model.PaylessTrialModel
import com.garreno.readability.subscription.model.PaywallVersionType
import com.garreno.readability.subscription.model.PlanModelInfo
import com.garreno.readability.subscription.model.ProductModel
import com.garreno.readability.subscription.model.SaveTransactionRequestModel
import com.garreno.readability.subscription.model.SaveTransactionResponseModel
import com.garreno.readability.subscription.model.SubscriptionOfferResponse
import com.garreno.readability.subscription.widget.BottomRebuttalSheet
import com.garreno.readability.subscription.widget.ProductViewWidget
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.WebViewActivity
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DialogsBuilder
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import io.branch.referral.util.BranchContentSchema
import io.branch.referral.util.BranchEvent
import io.branch.referral.util.ContentMetadata
import io.branch.referral.util.CurrencyType
import io.branch.referral.util.ProductCategory
import kotlinx.android.synthetic.main.activity_new_subscription.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class NewSubscriptionActivity : AuthBaseActivity(), PurchasesUpdatedListener {
    /**
     * Built and connected from onCreate with this activity as the purchases listener; onDestroy
     * ends the connection.
     */
    lateinit var billingClient: BillingClient
    /**
     * Assigned only in setupViewInfo, before any plan id is set. Because loadProducts refuses an
     * empty id, the purchase path can read it.
     */
    private lateinit var offerResponse: SubscriptionOfferResponse
    private val viewModel = SubscriptionViewModel()
    /**
     * Google product id of the selected plan. It stays empty until setSelectedPlan runs, which
     * blocks loadProducts from querying.
     */
    private var subscriptionId = ""
    /**
     * Trial length handed to the rebuttal sheet; it stays 30 until a plan is selected.
     */
    private var freeTrialDays = 30
    /**
     * Overwritten from the intent model in setTopView; it decides whether the close button is
     * shown and where back leads.
     */
    private var trialDaysLeft = 2
    override fun initViewModel(): BaseViewModel = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_subscription)
        setViewModel()
        val requestMap = hashMapOf<String, Any>()
        // The offer request is keyed by the stored user id under "pid"; the answer arrives through
        // the subscriptionOffer observer set up below.
        requestMap["pid"] = PrefsConfig.getLong("UserId")
        viewModel.setOfferRequestMap(requestMap)
        // The launching intent must carry a PaylessTrialModel under "paylessModel"; if the extra
        // is missing or of another type, this cast throws.
        val paylessTrialObj = intent.getSerializableExtra("paylessModel") as PaylessTrialModel
        setTopView(paylessTrialObj)
        setObservers()
        // Connects asynchronously, so a click on the purchase button only gets through once the
        // client reports ready.
        setupBillingClient()
        purchase_btn.setOnClickListener {
            // The event name carries the current product id, which is empty if no plan has been
            // selected yet.
            TrackingHelper.trackEvent("purchase_started_$subscriptionId")
            loadProducts()
        }
        close_image.setOnClickListener {
            onBackPressed()
        }
        setReviewsList(paylessTrialObj)
    }

    private fun setReviewsList(paylessTrialModel: PaylessTrialModel) {
        // Review stickers scroll horizontally, in list order.
        subscription_reviews_list.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        val subscriptionAdapter = ReviewsAdapter(this, paylessTrialModel.ratingStickers)
        subscription_reviews_list.adapter = subscriptionAdapter
    }

    override fun onBackPressed() {
        // With one or more trial days left, back leads to HomeActivity. At zero or fewer days (for
        // example daysLeft 0), back only finishes this screen.
        if (trialDaysLeft >= 1) {
            navigateTo(HomeActivity(), true)
        } else finish()
    }

    private fun setTopView(paylessTrialModel: PaylessTrialModel) {
        TrackingHelper.trackEvent("paylesstrial_paywall_${paylessTrialModel.showPaylessVersion}")
        trialDaysLeft = paylessTrialModel.daysLeft
        // An expired trial hides the close button. INVISIBLE still keeps its space in the layout.
        if (trialDaysLeft < 1) close_image.visibility = View.INVISIBLE
        // Only the VERSION_2 value selects v2_view; any other value, including an unknown one,
        // shows v3_view.
        if (paylessTrialModel.showPaylessVersion == PaywallVersionType.VERSION_2.version) {
            v2_view.visibility = View.VISIBLE
            v2_view.updateView(paylessTrialModel)
        } else {
            v3_view.visibility = View.VISIBLE
            v3_view.updateView(paylessTrialModel)
        }
    }

    /**
     * The disclaimer is the formatted price text followed by four concatenated link labels, and
     * each span offset is the running sum of the label lengths. With a 100-character disclaimer
     * and labels of 12, 14, 5 and 14 characters, privacy spans 112–126, the and_string gap 126–131
     * stays plain, and payment spans 131–145.
     */
    private fun setSubscriptionExtraInfoText(price: String) {
        val disclaimerLabel =
            getString(R.string.terms_of_use) + getString(R.string.privacy_policy) + getString(R.string.and_string) + getString(
                R.string.payment_policy
            )

        val disclaimerText =
            getString(R.string.new_subscription_disclaimer_info, "$$price")

        val styledText = SpannableString(disclaimerText + disclaimerLabel)

        // "$$price" is a literal dollar sign followed by the price, for example "$9.99", which
        // matches the text inserted above.
        styledText.setBoldFont("$$price")

        val termsStartIndex = disclaimerText.length

        val termsEndIndex = (termsStartIndex + getString(R.string.terms_of_use).count())

        styledText.setSpanInfo(
            termsStartIndex,
            termsEndIndex - 1,
            "https://www.company.example/terms-of-use/"
        )
        val privacyEndIndex = (termsEndIndex + getString(R.string.privacy_policy).count())
        styledText.setSpanInfo(
            termsEndIndex,
            privacyEndIndex,
            "https://www.company.example/privacy-policy/"
        )

        val paymentStartIndex = (privacyEndIndex + getString(R.string.and_string).count())
        val paymentEndIndex = (paymentStartIndex + getString(R.string.payment_policy).count())
        styledText.setSpanInfo(
            paymentStartIndex,
            paymentEndIndex,
            "https://www.company.example/payment/"
        )

        // ClickableSpan only receives taps when the TextView has a LinkMovementMethod.
        subscription_extra_info.movementMethod = LinkMovementMethod.getInstance()
        subscription_extra_info.text = styledText
    }

    private fun SpannableString.setBoldFont(price: String) {
        this.setSpan(StyleSpan(Typeface.BOLD), 0, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The price is located by text search, so only its first occurrence in the string is
        // bolded.
        val start = this.indexOf(price)
        val end = price.length + start
        this.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun SpannableString.setSpanInfo(start: Int, end: Int, url: String) {
        this.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) = startWebActivity(url)
                // The empty override keeps ClickableSpan's default link colour and underline from
                // being applied, so the look comes only from the spans added below.
                override fun updateDrawState(ds: TextPaint) {}
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Bold, underline and a 1.2× size are applied over the same range as the click target.
        this.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.setSpan(RelativeSizeSpan(1.2f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Needs both a ready client and a selected product id. It then queries a single SUBS SKU, and
     * the callback either starts the purchase or shows a toast with the billing result.
     */
    private fun loadProducts() {
        if (billingClient.isReady && subscriptionId.isNotEmpty()) {
            val params =
                SkuDetailsParams
                    .newBuilder()
                    .setSkusList(listOf(subscriptionId))
                    .setType(BillingClient.SkuType.SUBS)
                    .build()

            billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) proceedToPurchase(
                    skuDetailsList
                )
                else Toast.makeText(
                    this@NewSubscriptionActivity,
                    "Can't querySkuDetailsAsync, responseCode: $result. Try again later",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else Toast.makeText(
            this@NewSubscriptionActivity,
            "Billing Client not ready. Try again later",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun proceedToPurchase(skuDetailsList: List<SkuDetails>) {
        // Only one id was requested, so the flow launches only when exactly one SkuDetails comes
        // back; an empty list does nothing.
        if (skuDetailsList.size == 1) {
            val flowParams =
                BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).build()
            billingClient.launchBillingFlow(this, flowParams)
        }
    }

    private fun setupBillingClient() {
        // Play Billing requires pending purchases to be enabled before build(); updates go to
        // onPurchasesUpdated on this activity.
        billingClient =
            BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            // A dropped connection is reported to the user through the rebuttal sheet.
            override fun onBillingServiceDisconnected() {
                Timber.e("Billing disconnected")
                showBottomRebuttal()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The setup outcome is only logged; readiness is checked again through isReady
                // when the user taps purchase.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    Timber.e("Billing response ok")
                else Timber.e("Billing response code ${billingResult.responseCode}")
            }
        })
    }

    /**
     * OK with a list handles each purchase. USER_CANCELED shows the rebuttal sheet. Any other
     * code, or OK with a null list, is only logged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            showBottomRebuttal()
            Timber.e("Billing canceled")
        } else Timber.e("Billing canceled unknown error")
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only PURCHASED proceeds; a pending or unspecified state shows the rebuttal sheet.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            logSubscriptionEven(purchase)
            createSaveTransactionMap(purchase)
            TrackingHelper.trackTrialEvent("start_trial", offerResponse.offerData.googleproductid)
            // Play refunds subscriptions that are not acknowledged within three days, so an
            // unacknowledged purchase is acknowledged here on the IO dispatcher.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                CoroutineScope(Dispatchers.IO).launch {
                    withContext(Dispatchers.IO) {
                        billingClient.acknowledgePurchase(
                            acknowledgePurchaseParams.build()
                        ) {}
                    }
                }
            }
        } else showBottomRebuttal()
    }

    /**
     * Sets the Branch identity to the user id and logs a USD PURCHASE event whose product name and
     * SKU are the purchase's first SKU.
     */
    private fun logSubscriptionEven(purchase: Purchase) {
        Branch.getInstance().setIdentity(PrefsConfig.getLong("UserId").toString())
        val branchObj =
            BranchUniversalObject()
                .setCanonicalIdentifier(purchase.orderId)
                .setTitle("Payment done")
                .setContentMetadata(
                    ContentMetadata()
                        .setProductBrand("test_prod_brand")
                        .setProductCategory(ProductCategory.APPAREL_AND_ACCESSORIES)
                        .setProductName(purchase.skus[0])
                        .setProductCondition(ContentMetadata.CONDITION.EXCELLENT)
                        .setQuantity(1.0)
                        .setSku(purchase.skus[0])
                        .setContentSchema(BranchContentSchema.COMMERCE_PRODUCT)
                )

        BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
            .setCustomerEventAlias("Payment done")
            .setCurrency(CurrencyType.USD)
            .setDescription("Customer subscribed successful")
            .addContentItems(branchObj)
            .logEvent(this)
    }

    private fun createSaveTransactionMap(purchase: Purchase) {
        // The loader stays up until the save response: the failure branch of the observer hides
        // it, and the success branches leave this screen.
        loading.visibility = View.VISIBLE
        val requestMap = hashMapOf<String, Any>()
        requestMap["pid"] = PrefsConfig.getLong("UserId")
        // The title and amount are those of the selected plan (the annual one is nested in the offer).
        val plan = offerResponse.offerData.annualplan?.takeIf { it.googleproductid == subscriptionId } ?: offerResponse.offerData
        val productModel =
            ProductModel(
                subscriptionId,
                subscriptionId,
                plan.title,
                purchase.originalJson,
                BillingClient.SkuType.SUBS
            )
        // Purchase time is sent as epoch milliseconds in text form. The trial end date always
        // comes from the top-level offer, whichever plan was bought.
        val saveSubscriptionModel =
            SaveTransactionRequestModel(
                PrefsConfig.getLong("UserId"),
                plan.price,
                purchase.purchaseTime.toString(),
                purchase.purchaseToken,
                purchase.orderId,
                trialEndDate = offerResponse.offerData.trialenddate,
                product = productModel
            )
        requestMap["saveRequestModel"] = saveSubscriptionModel
        viewModel.setSaveTransactionMap(requestMap)
    }

    private fun setObservers() {
        // Only a SubscriptionOfferResponse sets up the plan widgets; any other payload is just
        // logged.
        viewModel.subscriptionOffer.observe(this, { response ->
            Timber.e("response $response")
            if (response is SubscriptionOfferResponse) setupViewInfo(response)
        })

        viewModel.saveSubscriptionResponse.observe(this, { response ->
            run {
                // Order of checks: a SaveTransactionResponseModel counts as success, then a
                // BaseModel with a positive statusCode (for example 1) counts as success. Anything
                // else, such as statusCode 0, shows its message and hides the loader.
                when {
                    response is SaveTransactionResponseModel -> {
                        Timber.e("Save transaction response: $response")
                        handleSuccessSubscription()
                    }
                    response is BaseModel && response.statusCode!! > 0 -> handleSuccessSubscription()
                    else -> {
                        Toast.makeText(this, (response as BaseModel).message, Toast.LENGTH_LONG).show()
                        loading.visibility = View.GONE
                    }
                }
            }
        })

        // Both dialog buttons only dismiss the dialog; nothing is retried.
        viewModel.errorMessage.observe(this, { responseError: ResponseError ->
            DialogsBuilder.buildNetworkErrorDialog(
                this, responseError, object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }
                })
        })
    }

    private fun handleSuccessSubscription() {
        startActivity(Intent(this, HomeActivity::class.java))
        // finishAffinity closes this activity and those below it in the task, so back from
        // HomeActivity does not return to the paywall.
        finishAffinity()
    }

    /**
     * The monthly plan is offerData itself, and the annual plan is nested inside it. Without an
     * annual plan, the monthly plan is preselected and the annual widget hidden. Otherwise the
     * annual plan is preselected, and tapping either widget clears the other's selection.
     */
    private fun setupViewInfo(response: SubscriptionOfferResponse) {
        offerResponse = response
        if (response.offerData.annualplan == null) {
            setSelectedPlan(response.offerData)
            month_product.setProductInfo(response.offerData)
            month_product.setProductSelection(true)
            annual_product.visibility = View.GONE
        } else {
            // The non-null assertion relies on the null check above, since annualplan is read
            // through a property.
            annual_product.setProductInfo(response.offerData.annualplan!!)
            month_product.setProductInfo(response.offerData)
            annual_product.setProductListener(object : ProductViewWidget.ProductClickListener {
                override fun onProductClick(modelInfo: PlanModelInfo) {
                    // Tapping the annual widget clears the monthly selection and makes the tapped
                    // plan current.
                    month_product.setProductSelection(false)
                    setSelectedPlan(modelInfo)
                }
            })
            month_product.setProductListener(object : ProductViewWidget.ProductClickListener {
                override fun onProductClick(modelInfo: PlanModelInfo) {
                    // Mirror of the annual listener: the annual selection is cleared.
                    annual_product.setProductSelection(false)
                    setSelectedPlan(modelInfo)
                }
            })
            setSelectedPlan(response.offerData.annualplan!!)
            annual_product.setProductSelection(true)
        }
    }

    /**
     * The only place that sets subscriptionId and freeTrialDays; the purchase, the rebuttal sheet
     * and the disclaimer all read what it stores here.
     */
    private fun setSelectedPlan(planModelInfo: PlanModelInfo) {
        subscriptionId = planModelInfo.googleproductid
        freeTrialDays = planModelInfo.trialdays
        updateUIData(planModelInfo)
    }

    private fun updateUIData(planModelInfo: PlanModelInfo) =
        setSubscriptionExtraInfoText(planModelInfo.price)


    private fun showBottomRebuttal() {
        // Runs on the main dispatcher and waits 500 ms. The sheet then gets freeTrialDays from the
        // selected plan, or 30 if no plan has been selected.
        CoroutineScope(Dispatchers.Main).launch {
            delay(500)
            val fm = supportFragmentManager
            val bundle = Bundle()
            bundle.putInt("free_trial_days", freeTrialDays)
            val bottomSheetFragment = BottomRebuttalSheet.newInstance(bundle)
            bottomSheetFragment.show(fm, bottomSheetFragment.tag)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing connection opened in setupBillingClient.
        billingClient.endConnection()
    }

    /**
     * Opens the URL in WebViewActivity under the "webViewUrl" extra; each clickable span in the
     * disclaimer calls this with its own address.
     */
    private fun startWebActivity(url: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("webViewUrl", url)
        startActivity(intent)
    }
}
