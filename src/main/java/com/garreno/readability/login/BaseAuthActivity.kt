/*
 * Base for login screens: it turns a login result into a stored session and then sends the user to
 * the home screen, a payless paywall, the add-reader screen or the subscription screen. Control
 * runs through LiveData observers on LoginViewModel. A login result leads to handleSuccessLogin,
 * then the remote config check, then checkSubscription. The subscription status leads to
 * getReaderList, which either opens the paywall or reads local readers and either goes home or
 * checks Play Billing purchases, whose saved transaction returns through restorePayment.
 * handleSuccessLogin must set the user field before the checkSubscription observer fires, and
 * checkPurchasesHistory must store addReaderFlag and response before restorePayment is observed.
 * The Activity extensions at the end start the next screen and, by default, call finishAffinity.
 */
package com.garreno.readability.login

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetailsParams
import com.garreno.readability.R
import com.garreno.readability.accountinfo.UserProfile
import com.garreno.readability.addreader.AddReaderActivity
import com.garreno.readability.core.data.models.datamodels.User
import com.garreno.readability.core.data.models.responsemodels.BaseModel
import com.garreno.readability.core.data.models.responsemodels.ReaderListResponseModel
import com.garreno.readability.general.GeneralActivity
import com.garreno.readability.home.HomeActivity
import com.garreno.readability.home.ReadersModel
import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel
import com.garreno.readability.infra.apiservices.callback.RestApiCallback
import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.infra.repository.ReaderRepository
import com.garreno.readability.login.model.SocialLoginUser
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
import com.google.firebase.analytics.FirebaseAnalytics
import io.branch.referral.Branch
import io.branch.referral.util.BRANCH_STANDARD_EVENT
import io.branch.referral.util.BranchEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.app.Activity

/**
 * Subclasses supply the login UI; they must contain a ProgressBar with id loading, because several
 * observers hide it by id.
 */
abstract class BaseAuthActivity : GeneralActivity() {
    protected lateinit var viewModel: LoginViewModel
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Chooses the tracked event prefix in logLogin: "registration" when true, "login" when false.
     */
    var isSignUpFlow = false
    /**
     * Appended with no separator to the tracked event name for social logins, so a value of X
     * yields "loginX" or "registrationX".
     */
    var authPlatform: String = ""
    private var referrer: String? = ""
    private lateinit var billingClient: BillingClient
    /**
     * Overwritten by checkPurchasesHistory so the restorePayment observer can reuse it;
     * showSubscriptionFlow treats only the value 1 as a request to add a reader first.
     */
    private var addReaderFlag: Int = 3
    private lateinit var user: User
    private var response: ReaderListResponseModel? = null
    /**
     * When empty, the checkSubscription observer queries the subscription status directly;
     * otherwise startWebView first checks that this URL contains the logged-in user's email.
     */
    internal open var creditCardUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        referrer = intent.getStringExtra("referrer")
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Any value that is not a User is cast to BaseModel so its message can be shown, and the
        // spinner is hidden.
        viewModel.userModel.observe(this, { userResource ->
            run {
                when (userResource) {
                    is User -> {
                        handleSuccessLogin(userResource)
                        logLogin(userResource)
                        viewModel.checkRemoteConfig()
                    }
                    else -> {
                        Toast.makeText(
                                this,
                                (userResource as BaseModel).message,
                                Toast.LENGTH_LONG
                        ).show()
                        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    }
                }
            }
        })

        viewModel.socialUser.observe(this, { socialUserResource ->
            run {
                when (socialUserResource) {
                    is SocialLoginUser -> {
                        when {
                            // Success needs both a positive statuscode and non-null data; for
                            // example, a statuscode of 0, or 1 with null data, shows the message
                            // instead.
                            socialUserResource.statuscode > 0 && socialUserResource.data != null -> {
                                handleSuccessLogin(socialUserResource.data)
                                logLogin(socialUserResource.data, authPlatform)
                                viewModel.checkRemoteConfig()
                            }
                            else -> {
                                Toast.makeText(
                                        this,
                                        (socialUserResource as BaseResponseModel).message,
                                        Toast.LENGTH_LONG
                                ).show()
                                findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                            }
                        }
                    }
                    else -> {
                        Toast.makeText(
                                this,
                                (socialUserResource as BaseResponseModel).message,
                                Toast.LENGTH_LONG
                        ).show()
                        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    }
                }
            }
        })

        viewModel.checkSubscription.observe(this, {
            // Reads the lateinit user field, so this relies on handleSuccessLogin having run
            // first.
            if (creditCardUrl.isEmpty()) {
                checkSubscription(user.userId)
            } else {
                startWebView(user)
            }
        })

        viewModel.subscriptionStatus.observe(this, { subscriptionResponse ->
            run {
                // Subscription details go into preferences before routing; a response of any other
                // type skips reader handling and goes straight home.
                findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                when {
                    subscriptionResponse is SubscriptionStatusResponse -> {
                        // The display name is first and last name joined by a single space.
                        SmartLookHelper.setEmailAndUsername(subscriptionResponse.data.email, subscriptionResponse.data.firstName + " " + subscriptionResponse.data.lastName)
                        PrefsConfig.setInt("wrongWordsCount", subscriptionResponse.data.vttPrompt.wrongWordsPrompt.showAfterCount)
                        PrefsConfig.setTrialEndDate(subscriptionResponse.data.trialEndDate)
                        PrefsConfig.setObject("vttPrompts", subscriptionResponse.data.vttPrompt)
                        PrefsConfig.setObject("payless_model", subscriptionResponse.data.authStatus.paylessTrialModel)
                        getReaderList(subscriptionResponse.data.authStatus, subscriptionResponse.data.addReaderFlag)
                    }
                    else -> {
                        navigateTo(HomeActivity(), true)
                    }
                }
            }
        })

        viewModel.restorePayment.observe(this, { isPaymentRestored ->
            run {
                // A positive statusCode, or the saved transaction's data, means the purchase was
                // restored and the user goes home;
                // any other result shows the server message if there is one and falls back to the
                // subscription flow with the saved flag and readers.
                if (isPaymentRestored is SaveTransactionResponseModel || isPaymentRestored is BaseModel && isPaymentRestored.statusCode!! > 0) {
                    // response is the field stored by checkPurchasesHistory, not a value from this
                    // callback.
                    handleReadersResult(response)
                } else {
                    if (isPaymentRestored is BaseModel)
                        isPaymentRestored.message?.let { toast(it) }

                    showSubscriptionFlow(addReaderFlag, response)
                }
            }
        })

        viewModel.errorMessage.observe(this, { error ->
            run {
                findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                DialogsBuilder.buildNetworkErrorDialog(this, error, object : AlertDialogBuilder.EventListener {
                    override fun listenPositiveEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }

                    override fun listenNegativeEvent(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }
                })
            }
        })

        viewModel.emptyRemoteConfig.observe(this, {
            // Only a stored UserId above 0 triggers the profile fetch; otherwise nothing happens.
            if (it) {
                val userId = PrefsConfig.getLong("UserId")
                if (userId > 0)
                    viewModel.getUser(userId)
            }
        })

        viewModel.user.observe(this, {
            if (it is UserProfile) {
                // The account's creation date sets the gop_enabled analytics property to "true" or
                // "false" before the remote config is handled again.
                val isNewUser = DatesUtils.isNewUserForRemoteConfig(it.data.createdDate)
                firebaseAnalytics.setUserProperty("gop_enabled", if (isNewUser) "true" else "false")
                viewModel.handleNewRemoteConfig(null)
            }
        })
    }

    private fun getReaderList(authenticationStatus: AuthenticationStatus, addReaderFlag: Int) {
        // Only status 1 counts as an active subscription.
        val isSubscriptionActive = authenticationStatus.status == 1
        val paylessModel = authenticationStatus.paylessTrialModel
        // Opens the payless paywall when a payless model with a non-empty version exists and
        // either fewer than 1 day is left or the paywall has not been shown today. For example,
        // daysLeft 3 with the paywall already shown today falls through to the reader check, while
        // daysLeft 0 always opens the paywall.
        if (paylessModel != null && paylessModel.showPaylessVersion.isNotEmpty() && (paylessModel.daysLeft < 1 || !DatesUtils.wasPaywallShownToday())) {
            goToPaylessPaywall(paylessModel)
            return
        }

        ReaderRepository.getReadersFromDatabase(this, object : RestApiCallback<ReaderListResponseModel> {
            override fun onResponse(response: ReaderListResponseModel?) {
                // Routing is posted to the main dispatcher because it starts activities.
                CoroutineScope(Dispatchers.Main).launch {
                    if (isSubscriptionActive) {
                        handleReadersResult(response)
                    } else {
                        // Inactive users go through the Play purchase check, which may restore a
                        // purchase or show the subscription flow.
                        checkPurchasesHistory(addReaderFlag, response)
                    }
                }
            }

            override fun onFailure(t: Throwable) {
                // A failed read is handled as a null response, so routing goes on as if there were
                // no readers.
                onResponse(null)
            }

        }, PrefsConfig.getLong("UserId"), true)
    }

    private fun goToPaylessPaywall(paylessModel: PaylessTrialModel) {
        // VERSION_1 opens FreeTrialLastDayActivity; any other non-empty version opens
        // NewSubscriptionActivity.
        if (paylessModel.showPaylessVersion == PaywallVersionType.VERSION_1.version) {
            showPaywall(FreeTrialLastDayActivity(), paylessModel)
        } else
            showPaywall(NewSubscriptionActivity(), paylessModel)
    }

    fun showSubscriptionFlow(addReaderFlag: Int, response: ReaderListResponseModel?) {
        val listOfData = response?.data
        // A null response or null data counts as size 0, so with a flag of 1 and no readers the
        // user must add a reader before the paywall; any other case opens SubscriptionActivity.
        if (addReaderFlag == 1 && listOfData?.size ?: 0 < 1) {
            val addReaderIntent = Intent(this, AddReaderActivity::class.java)
            addReaderIntent.putExtra("isBeforePaywall", true)
            navigateTo(addReaderIntent, true)
        } else {
            navigateTo(SubscriptionActivity(), true)
        }
    }

    fun handleReadersResult(response: ReaderListResponseModel?) {
        // Always goes home with mode set to true; the readers extra is attached only for a
        // non-empty list.
        val homeActivity = Intent(this, HomeActivity::class.java)
        homeActivity.putExtra("mode", true)
        if (response?.data != null && response.data!!.isNotEmpty()) {
            homeActivity.putExtra("readers", ReadersModel(response.data!!))
            navigateTo(homeActivity, true)
        } else
            navigateTo(homeActivity, true)
    }

    private fun logLogin(user: User, socialMediaName: String = "") {
        // The social media name is appended with no separator, so sign-up with "" yields
        // "registration" and login with X yields "loginX".
        TrackingHelper.trackEvent(if (isSignUpFlow) "registration" + socialMediaName else "login" + socialMediaName)
        val branch = Branch.getInstance()
        // The Branch identity is the numeric user id as a string, and a standard LOGIN event is
        // then logged.
        branch.setIdentity(user.userId.toString())
        BranchEvent(BRANCH_STANDARD_EVENT.LOGIN)
                .setCustomerEventAlias("Login")
                .setDescription("User logged in")
                .logEvent(this)
    }

    private fun handleSuccessLogin(user: User) {
        // Kept for the later checkSubscription and startWebView steps, which read this field.
        this.user = user
        PrefsConfig.setString("UserToken", user.token)
        PrefsConfig.setLong("UserId", user.userId)
        PrefsConfig.setBoolean("isPhoneNumberSet", user.phoneNumber.isNotEmpty())
        PrefsConfig.setBoolean("isSchoolLogin", isSchoolLogin())
        // Stores 0 when the user has no child login.
        PrefsConfig.setLong("child_login_id", user.childLogin?.childloginid ?: 0L)

        // Registration happens only after the token and UserId are stored.
        viewModel.registerDevice()

        SmartLookHelper.updateUserIdentifier()
    }

    private fun startWebView(user: User) {
        // The email match ignores case; on a mismatch either dialog button falls back to the
        // normal subscription check, so the user cannot open the web view with another account.
        if (creditCardUrl.contains(user.email, true)) {
            val intent = Intent(this, CreditCardWebViewActivity::class.java)
            intent.putExtra("webViewUrl", creditCardUrl)
            navigateTo(intent, true)
        } else {
            val message = getString(R.string.credit_card_different_account)
            DialogsBuilder.buildConfirmationDialog(this, message, object : AlertDialogBuilder.EventListener {
                override fun listenPositiveEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                    checkSubscription(user.userId)
                }

                override fun listenNegativeEvent(dialog: DialogInterface?) {
                    dialog?.dismiss()
                    checkSubscription(user.userId)
                }
            })
        }
    }

    private fun checkSubscription(userId: Long) {
        val param = HashMap<String, Any>()
        // The status request sends the user id under the key pid.
        param["pid"] = userId
        viewModel.getSubscriptionStatus(param)
    }

    /**
     * A new BillingClient is built on each call, and its purchase-update listener ignores all
     * updates. Of the subscription purchases, only the first is saved: its SKU details are fetched
     * and sent to saveTransaction, and the result comes back through the restorePayment observer.
     * With no purchases, the subscription flow is shown on the main dispatcher.
     */
    fun checkPurchasesHistory(addReaderFlag: Int, response: ReaderListResponseModel?) {
        // These fields are read later by the restorePayment observer.
        this.addReaderFlag = addReaderFlag
        this.response = response
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener { _, _ -> }
                .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, listPurchases ->
                    if (listPurchases.isEmpty()) {
                        CoroutineScope(Dispatchers.Main).launch {
                            showSubscriptionFlow(addReaderFlag, response)
                        }
                    } else {
                        val params = SkuDetailsParams.newBuilder()
                                .setSkusList(listPurchases[0].skus)
                                .setType(BillingClient.SkuType.SUBS).build()
                        billingClient.querySkuDetailsAsync(params) { _, skuDetailsList ->
                            viewModel.saveTransaction(listPurchases[0], skuDetailsList!![0])
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // On disconnect the subscription flow is shown straight away, with no retry.
                showSubscriptionFlow(addReaderFlag, response)
            }
        })
    }

    /**
     * Subclasses override this; handleSuccessLogin stores its result as isSchoolLogin.
     */
    open fun isSchoolLogin(): Boolean {
        return false
    }
}

/**
 * Opens the paywall Activity (pass its activity object as target) with the given payless model
 * @receiver Activity
 * @param activity Activity
 */
fun Activity.showPaywall(activity: Activity, paylessModel: PaylessTrialModel){
    // Only the class of the given activity object is used to build the intent; the object itself
    // is never started.
    val intent  =  Intent(this, activity::class.java)
    intent.putExtra("paylessModel", paylessModel)
    // Uses the default finishAffinity of true, so the calling screen and the ones below it with
    // the same affinity are closed.
    navigateTo(intent)
}
fun Activity.navigateTo(activity: Activity, finishAffinity: Boolean = true) {
    // No extras are passed; callers that need extras use the Intent overload.
    this.startActivity(Intent(this, activity::class.java))
    if (finishAffinity)
        // finishAffinity closes this activity and every activity below it in the current task that
        // shares its affinity, so Back cannot return to the login flow.
        this.finishAffinity()
}

fun Activity.navigateTo(intent: Intent, finishAffinity: Boolean = true) {
    this.startActivity(intent)
    if (finishAffinity)
        this.finishAffinity()
}
