/*
 * Picks the screen to open when the app launches. onCreate reads the launch intent for deep links
 * and a credit-card link, then wires observers on SplashViewModel whose results lead one into the
 * next. A restore signal calls restore(), which opens the credit-card web view or calls
 * goToMainActivity; that either asks for remote config or sends signed-out users to onboarding.
 * The subscription status then leads to a payless paywall, to the readers from the local database,
 * or to a Play Billing purchase check. The referrer built from Branch params in onStart is passed
 * as an extra on most navigations.
 */
package com.garreno.readability.splash

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.R
import com.garreno.readability.accountinfo.UserProfile
import com.garreno.readability.addreader.AddReaderActivity
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel
import com.garreno.readability.general.AuthBaseActivity
import com.garreno.readability.general.BaseViewModel
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.home.ReadersModel
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.db.ReadabilityDatabase
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.onboarding.OnboardingActivity
import com.garreno.readability.payless.FreeTrialLastDayActivity
import com.garreno.readability.payless.NewSubscriptionActivity
import com.garreno.readability.subscription.CreditCardWebViewActivity
import com.garreno.readability.subscription.SubscriptionActivity
import com.garreno.readability.subscription.model.AuthenticationStatus
import com.garreno.readability.subscription.model.PaylessTrialModel
import com.garreno.readability.subscription.model.PaywallVersionType
import com.garreno.readability.subscription.model.SaveTransactionResponseModel
import com.garreno.readability.subscription.model.SubscriptionStatusResponse
import com.garreno.readability.tracking.TrackingHelper
import com.garreno.readability.ui.utils.AlertDialogBuilder
import com.garreno.readability.ui.utils.DatesUtils
import com.garreno.readability.ui.utils.DialogsBuilder
import com.garreno.readability.ui.utils.toast
import com.garreno.readability.utils.SmartLookHelper
import com.facebook.appevents.AppEventsLogger
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.analytics.FirebaseAnalytics
import io.branch.referral.Branch
import java.util.HashMap
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

/**
 * The activity is itself the PurchasesUpdatedListener handed to BillingClient.setListener in
 * checkPurchasesHistory.
 */
class SplashScreenActivity : AuthBaseActivity(), PurchasesUpdatedListener {

    lateinit var viewModel: SplashViewModel
    /**
     * Stays empty until a Branch callback brings campaign data; it is sent as the "referrer" extra
     * to onboarding, home, subscription and add-reader screens.
     */
    var referrer = ""
    private var sid = ""
    private var cid = ""
    /**
     * Read once when the activity is constructed, so a UserId saved later during this launch is
     * not seen by restore() or startWebView().
     */
    val pid = PrefsConfig.getLong("UserId")
    /**
     * Set only by a credit-card deep link; empty means "no pending web view", and restore(),
     * restoreStatus and goToMainActivity branch on that.
     */
    private var navigateToUrl: String = ""
    /**
     * Both fields are written by checkPurchasesHistory so the restorePayment observer, which gets
     * no arguments of its own, can reuse them.
     */
    private var addReaderFlag = 3
    private lateinit var billingClient: BillingClient
    private var response: ReaderListResponseModel? = null

    /**
     * Missing keys make JSONObject.getString throw, so each value falls back to "". Example: sid
     * "X" and only "~campaign" = "spring" gives referrer
     * "Xcampaign-name=spring&ad-set-name=&ad-name=".
     */
    private fun handleReferrer(response: JSONObject?) {
        if (response == null)
            return
        sid = try {
            response.getString("~advertising_partner_name") ?: ""
        } catch (e: Exception) {
            ""
        }
        val campaignName = try {
            response.getString("~campaign") ?: ""
        } catch (e: Exception) {
            ""
        }
        val adsetName = try {
            response.getString("~ad_set_name") ?: ""
        } catch (e: Exception) {
            ""
        }
        val adName = try {
            response.getString("~ad_name") ?: ""
        } catch (e: Exception) {
            ""
        }
        // Returns only when all three values and the stored cid are empty; once cid has been set,
        // a later callback with no campaign keys rebuilds it with empty values.
        if (campaignName.isEmpty() && adsetName.isEmpty() && adName.isEmpty() && cid.isEmpty())
            return
        cid =
            "campaign-name=$campaignName&ad-set-name=$adsetName&ad-name=$adName"
        referrer = sid + cid
    }

    private fun logAppStartedEvent() {
        val logger = AppEventsLogger.newLogger(this)
        logger.logEvent("App started")
    }

    override fun initViewModel(): BaseViewModel {
        viewModel = ViewModelProvider(this).get(SplashViewModel::class.java)
        return viewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        setViewModel()
        // Fetches the user only when the flag is true and a positive UserId is stored; the user
        // observer below finishes the remote-config step.
        viewModel.emptyRemoteConfig.observe(this) { emptyRemoteConfig ->
            if (emptyRemoteConfig) {
                val userId = PrefsConfig.getLong("UserId")
                if (userId <= 0)
                    return@observe

                viewModel.getUser(userId)

            }
        }

        viewModel.user.observe(this) {

            var result = it
            // The Firebase user property "gop_enabled" is set from the account's creation date
            // before handleNewRemoteConfig runs, so the config step sees the value already set.
            if (result is UserProfile) {

                val isNew =
                    DatesUtils.isNewUserForRemoteConfig(result.data.createdDate)
                FirebaseAnalytics.getInstance(this)
                    .setUserProperty("gop_enabled", if (isNew) "true" else "false")

                viewModel.handleNewRemoteConfig(null)
            }

        }
        // Must run before setupViewModel so navigateToUrl is set before any observer calls
        // restore() or goToMainActivity().
        this.handleIntentData(this.intent)
        logAppStartedEvent()
        setupViewModel()
        // A launcher start on top of an existing task just returns to that task
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action != null && intent.action.equals(Intent.ACTION_MAIN, false)
        ) {
            finish()
            return
        }
    }

    private fun handleIntentData(intent: Intent?) {
        // Takes the URL from the intent data first, then from the "clickAction" extra; with
        // neither, showLinkScreen is cleared and nothing else happens.
        val intentUrl = intent?.getStringExtra("clickAction")
        Timber.e("intent %s", intent?.data)
        if (intent == null && intentUrl == null) {
            this.setDefaultNavigation()
            return
        }
        val url = intent?.data?.run {
            this.toString()
        } ?: intentUrl ?: return this.setDefaultNavigation()
        when {
            /**
             * payless-trial
             */
            url == "https://links.example/payless-trial" -> {
                trackDeepLink("payless_trial")
            }
            /**
             * parent-mode
             */
            url == "https://links.example/parent-mode" -> {
                trackDeepLink("parent_mode")
            }
            //region credit card
            url.contains("https://links.example/cc") -> {
                navigateToUrl =
                    "https://portal.example/vf.aspx" + url.substringAfter("https://links.example/cc")
            }
            //endregion
            else -> {
                this.setDefaultNavigation()
            }
        }
    }

    /**
     * Stores the screen name under "showLinkScreen" and sends a "deep_link_" plus name event, so
     * "parent_mode" becomes "deep_link_parent_mode".
     */
    private fun trackDeepLink(screenToShow: String) {
        PrefsConfig.setString("showLinkScreen", screenToShow)
        TrackingHelper.trackEvent(
            "deep_link_" + screenToShow
        )
    }

    private fun setDefaultNavigation() {
        PrefsConfig.setString("showLinkScreen", "")
    }


    override fun onStart() {
        super.onStart()
        // Branch reads this.intent, so the setIntent call in onNewIntent is what lets a relaunch
        // pass the new link data here. Errors are ignored and the referrer keeps its old value.
        Branch.sessionBuilder(this).withCallback { referringParams, error ->
            if (error == null) handleReferrer(referringParams)
        }.withData(this.intent?.data).init()

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent() would still return the first launch intent to onStart and
        // to the launcher check.
        this.setIntent(intent)
        this.handleIntentData(intent)
        Timber.e("intent %s", intent)
    }

    private fun setupViewModel() {
        // The UserId is read from preferences at call time here, unlike the pid field.
        viewModel.getRecordStatus(PrefsConfig.getLong("UserId"))
        viewModel.sendLogs()

        viewModel.liveData.observe(this, {
            when (it) {
                is SplashState.MainActivity -> restore()
            }
        })

        viewModel.recordStatus.observe(this, {
            when (it) {
                is BaseResponseModel -> {
                    if (it.statuscode > 0)
                        SmartLookHelper.start()
                }
            }

        })

        // Any other value, for example an error model, sends the user straight to HomeActivity.
        // The values are stored in preferences before getReaderList runs, so the screens it opens
        // can read them.
        viewModel.subscriptionStatus.observe(this, {
            when (it) {
                is SubscriptionStatusResponse -> {
                    SmartLookHelper.setEmailAndUsername(
                        it.data.email,
                        "${it.data.firstName} ${it.data.lastName}"
                    )
                    PrefsConfig.setTrialEndDate(it.data.trialEndDate)
                    PrefsConfig.setInt(
                        "wrongWordsCount",
                        it.data.vttPrompt.wrongWordsPrompt.showAfterCount
                    )
                    PrefsConfig.setObject(
                        "vttPrompts",
                        it.data.vttPrompt
                    )
                    PrefsConfig.setObject(
                        "payless_model",
                        it.data.authStatus.paylessTrialModel
                    )
                    getReaderList(it.data.authStatus, it.data.addReaderFlag)
                }
                else -> navigateTo(HomeActivity(), false, Pair("referrer", referrer))
            }
        })

        // The positive button goes to onboarding; the negative one only dismisses, which leaves
        // the user on the splash screen.
        viewModel.errorMessage.observe(this, {
            DialogsBuilder.buildNetworkErrorDialog(this,
                it,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                        navigateTo(OnboardingActivity(), false, Pair("referrer", referrer))
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }
                })
        })
        // Clears the restore flag first so the next launch does not call viewModel.restore again,
        // then goes to the web view only if a credit-card link is pending.
        viewModel.restoreStatus.observe(this, {
            PrefsConfig.setBoolean("needsRestore", false)
            if (navigateToUrl.isEmpty())
                goToMainActivity()
            else
                startWebView()
        })

        viewModel.checkSubscription.observe(this, { checkSubscription() })
        viewModel.restoreError.observe(this, { goToMainActivity() })

        // A BaseModel with statusCode above zero, or a SaveTransactionResponseModel, counts as a
        // restored purchase and uses the stored reader list. A failed BaseModel shows its message
        // and then, like any other value, falls through to the subscription flow.
        viewModel.restorePayment.observe(this, {
            when (it) {
                is BaseModel -> {
                    if ((it.statusCode ?: 0) > 0) {
                        handleReadersResult(response)
                        return@observe
                    } else {
                        it.message?.let { message -> toast(message) }
                    }
                }
                // A saved transaction comes back as its data rather than a BaseModel: restored too.
                is SaveTransactionResponseModel -> {
                    handleReadersResult(response)
                    return@observe
                }
            }
            showSubscriptionFlow(addReaderFlag, response)
        })
    }


    /**
     * Only flag 1 with no readers opens AddReaderActivity ahead of the paywall; any other flag,
     * including the default 3, goes to SubscriptionActivity.
     */
    fun showSubscriptionFlow(addReaderFlag: Int, response: ReaderListResponseModel?) {
        val readers = response?.data ?: ArrayList()
        if (addReaderFlag == 1 && readers.size < 1) {
            val intent = Intent(this, AddReaderActivity::class.java)
            intent.putExtra("isBeforePaywall", true)
            navigateTo(intent)
            return
        }
        navigateTo(SubscriptionActivity(), true, Pair("referrer", referrer))
    }

    /**
     * A stored "UserToken" marks a signed-in user, who goes on to the remote-config check.
     * Signed-out users go to onboarding, carrying the pending credit-card URL when there is one.
     */
    fun goToMainActivity() {
        if (PrefsConfig.contains("UserToken"))
            viewModel.checkRemoteConfig()
        else if (navigateToUrl.isEmpty()) {
            navigateTo(OnboardingActivity(), false, Pair("referrer", referrer))
        } else {
            val intent = Intent(this, OnboardingActivity::class.java)
            intent.putExtra("creditCardUrl", navigateToUrl)
            navigateTo(intent)
        }

    }

    /**
     * Registers for push before fetching status; the result arrives through the subscriptionStatus
     * observer.
     */
    private fun checkSubscription() {
        val map = HashMap<String, Any>()
        map["pid"] = PrefsConfig.getLong("UserId")
        viewModel.registerDeviceForPush()
        viewModel.getSubscriptionStatus(map)
    }

    private fun getReaderList(
        authenticationStatus: AuthenticationStatus,
        addReaderFlag: Int
    ) {
        // Status 1 counts as an active subscription. The payless paywall wins whenever a version
        // is set and either no trial days are left or the paywall has not been shown today.
        // Example: daysLeft 3 with the paywall already shown today falls through to the reader
        // list.
        val isActive = authenticationStatus.status == 1
        val paywallVersion = authenticationStatus.paylessTrialModel
        if (paywallVersion?.showPaylessVersion?.isNotEmpty() == true &&
            (paywallVersion.daysLeft < 1 || !DatesUtils.wasPaywallShownToday())
        ) {
            goToPaylessPaywall(paywallVersion)
            return
        }
        ReaderRepository.getReadersFromDatabase(
            this,
            object :
                RestApiCallback<ReaderListResponseModel> {
                override fun onResponse(readersList: ReaderListResponseModel?) {
                    // The callback may come off the main thread, so navigation is moved onto
                    // Dispatchers.Main. Inactive users have their store purchases checked before
                    // reaching the paywall.
                    CoroutineScope(Dispatchers.Main).launch {
                        if (isActive) {
                            handleReadersResult(readersList)
                        } else {
                            this@SplashScreenActivity.checkPurchasesHistory(
                                addReaderFlag,
                                readersList
                            )
                        }
                    }
                }

                // On failure nothing navigates, so the splash screen stays open.
                override fun onFailure(t: Throwable?) {}
            },
            PrefsConfig.getLong("UserId"), true
        )
    }

    fun checkPurchasesHistory(
        addReaderFlag: Int,
        response: ReaderListResponseModel?
    ) {

        this.addReaderFlag = addReaderFlag
        this.response = response

        // A new client is built on each call, with this activity as the purchases listener.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                showSubscriptionFlow(addReaderFlag, response)
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {

                // Only subscriptions are queried. An empty list goes straight to the paywall flow;
                // otherwise the first purchase and the first SKU detail for its SKUs go to
                // saveTransaction, and the restorePayment observer handles the result.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, historyList ->
                    if (historyList.isEmpty()) {
                        CoroutineScope(Dispatchers.Main).launch {
                            showSubscriptionFlow(addReaderFlag, response)
                        }
                    } else {
                        val skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(historyList[0].skus)
                            .setType(BillingClient.SkuType.SUBS)
                            .build()

                        billingClient.querySkuDetailsAsync(skuDetailsParams) { _, list ->
                            viewModel.saveTransaction(historyList[0], list!![0])
                        }
                    }
                }
            }
        })

    }

    /**
     * The restore request takes priority over a pending credit-card link. The web view also needs
     * a nonzero pid, because startWebView looks the user up by it.
     */
    private fun restore() {
        if (PrefsConfig.getBoolean("needsRestore"))
            viewModel.restore(pid)
        else if (navigateToUrl.isNotEmpty() && pid != 0L)
            startWebView()
        else
            goToMainActivity()
    }

    private fun startWebView() {
        // The database read runs on Dispatchers.IO. The link is accepted only if it contains the
        // stored email, compared ignoring case.
        CoroutineScope(Dispatchers.IO).launch {
            val email = ReadabilityDatabase.getInstance(this@SplashScreenActivity)
                .userDao.getUser(pid)!!.email
            if (navigateToUrl.contains(email, true)) {
                goToCreditWebView()
            } else {
                showDifferentAccountDialog()
            }
        }
    }

    private fun showDifferentAccountDialog() {
        // Clearing the URL first makes goToMainActivity take the plain onboarding or remote-config
        // path. Both buttons do the same thing.
        navigateToUrl = ""
        CoroutineScope(Dispatchers.Main).launch {
            val message = getString(R.string.credit_card_different_account)
            DialogsBuilder.buildConfirmationDialog(
                this@SplashScreenActivity, message,
                object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                        goToMainActivity()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                        goToMainActivity()
                    }

                })
        }
    }

    private fun goToCreditWebView() {
        // Moves back to the main thread, since startWebView calls this from an IO coroutine.
        CoroutineScope(Dispatchers.Main).launch {
            val intent = Intent(
                this@SplashScreenActivity,
                CreditCardWebViewActivity::class.java
            )
            intent.putExtra("webViewUrl", navigateToUrl)
            navigateTo(intent, true)
        }
    }

    private fun goToPaylessPaywall(paylessModel: PaylessTrialModel) {
        // Only VERSION_1 opens FreeTrialLastDayActivity; any other non-empty version opens
        // NewSubscriptionActivity.
        if (paylessModel.showPaylessVersion == PaywallVersionType.VERSION_1.version)
            showPaywall(FreeTrialLastDayActivity(), paylessModel)
        else
            showPaywall(NewSubscriptionActivity(), paylessModel)
    }

    /**
     * The activity instance is used only for its class when building the Intent; the payless model
     * travels as the "paylessModel" extra.
     */
    private fun showPaywall(activity: Activity, paylessModel: PaylessTrialModel) {
        val intent = Intent(this, activity::class.java)
        intent.putExtra("paylessModel", paylessModel)
        navigateTo(intent, true)
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
    }

    fun handleReadersResult(
        response: ReaderListResponseModel?
    ) {
        // Null or empty reader data sends the user to AddReaderActivity with the referrer;
        // otherwise the list goes to HomeActivity wrapped in ReadersModel.
        val readers = response?.data
        if (!readers.isNullOrEmpty()) {
            val intent = Intent(this, HomeActivity::class.java)
            intent.putExtra("readers", ReadersModel(readers))
            navigateTo(intent)
        } else {
            navigateTo(AddReaderActivity(), false, Pair("referrer", referrer))
            return
        }
    }

}
